/*
 * Keeps a process-wide registry of ad channels by name and forwards calls to them. Registration
 * reports each new channel to native code, and lifecycle and orientation events go to every
 * channel. showAdByEcpms merges all channels' loaded units to choose which unit to show. The
 * manager also holds shared settings exposed through getters: the shown unit id, a Facebook native
 * click-area flag, a time-metric sampling switch, an optional Facebook native loading ad and an
 * AOL site id passed once to the Millennial Media SDK.
 */
package com.brilano.ad;

import android.app.Activity;

import com.millennialmedia.AppInfo;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.torreno.ad.ZenInterstitialAdListener;
import com.torreno.ad.ZenShowAdProtocal;
import com.brilano.ad.loading.fbnative.ZenFbNativeLoadingAd;
import com.brilano.types.ZEN_AD_SHOW_RESULTS;
import com.brilano.tortanix.ZenConstants;
import com.brilano.tortanix.ZenLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ZenAdManager {
	private static ZenAdManager mInstance = null;

	private static String TAG = "admanager";

    /**
     * Keyed by channel name; HashMap iteration order is unspecified, so the loops below visit
     * channels in no fixed order.
     */
    private Map<String, TortaNixAdChannel> m_adChannels = new HashMap<String,TortaNixAdChannel>();
    /**
     * Set just before each doShowAd in showAdByEcpms; null until the first show.
     */
    private String m_unitIdOfAdShown = null;
	private boolean m_smallClickableAreaForFacebookNativeAd = true;
	private boolean m_reportTimeMatrics = false;
	
	private ZenFbNativeLoadingAd m_fbnativeLoadingAd = null;
	
	private String m_isReadyFrom = "";

	private boolean m_hasAolSiteIdBeenSet = false;
	
	/**
	 * Implemented natively; called once for each channel accepted by registerAdChannel.
	 */
	native private static void OnRegisterAdChannel(String channelName, int iWeight, boolean crossPromoteSupported, boolean isSlot);
	
	native public static boolean CanShowAdImmediately();
	
    private ZenAdManager() {
    	
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static ZenAdManager getInstance() {
        if (mInstance == null) {
        	mInstance = new ZenAdManager();
        }

        return mInstance;
    }

	/**
	 * A name already present is rejected and the first channel kept, so each name reaches
	 * OnRegisterAdChannel at most once through this method.
	 */
	public void registerAdChannel(TortaNixAdChannel adChannel, int iWeight, boolean isSlot) {
		String adChannelName = adChannel.getChannelName();
		ZenLog.print(TAG, "register ad channel \""+adChannelName+"\".");
		if (m_adChannels.containsKey(adChannelName)) {
			ZenLog.print(TAG, "failed to register ad channel \""+adChannelName+"\", 'cause there has already exist one with such name");
		} else {
			m_adChannels.put(adChannel.getChannelName(), adChannel);
			OnRegisterAdChannel(adChannel.getChannelName(), iWeight, adChannel.isCrossPromoteSupported(), isSlot);
		}
	}

	/**
	 * Logs and returns null for an unknown name.
	 */
	public TortaNixAdChannel getAdChannel(String adChannel) {
		TortaNixAdChannel ret = null;
		if (!m_adChannels.containsKey(adChannel)) {
			ZenLog.print(TAG, "ad channel \""+adChannel+"\" does not exist!");
		} else {
			ret = m_adChannels.get(adChannel);
		}
		return ret;
	}
	
	/**
	 * Returns the first ready channel in map iteration order, which need not be registration
	 * order, or null if none is ready.
	 */
	public TortaNixAdChannel trySelectAdReadyChannel() {
		TortaNixAdChannel retChannel = null;
        Iterator<TortaNixAdChannel> it = m_adChannels.values().iterator();
        while (it.hasNext()) {
        	TortaNixAdChannel adChannel = it.next();
        	if (adChannel != null && adChannel.isAdReady()) {
        		retChannel = adChannel;
        		break;
        	}
        }
        return retChannel;
	}

	public void loadAdInAllChannels() {
        Iterator<Map.Entry<String, TortaNixAdChannel>> it = m_adChannels.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry<String, TortaNixAdChannel> entry = it.next();
        	ZenLog.print(TAG, "load ad in channel \""+entry.getKey()+"\"");
            if (entry.getValue() == null) {
            	ZenLog.print(TAG, "failed to load ad in channel \""+entry.getKey()+"\"");
            } else {
            	entry.getValue().loadAd();
            }
        }
    }

    public void onOrientationChanged() {
        Iterator<Map.Entry<String, TortaNixAdChannel>> it = m_adChannels.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry<String, TortaNixAdChannel> entry = it.next();
        	ZenLog.print(TAG, "change orientation in channel \""+entry.getKey()+"\"");
            if (entry.getValue() == null) {
            	ZenLog.print(TAG, "failed to change orientation in channel \""+entry.getKey()+"\"");
            } else {
            	entry.getValue().onOrientationChanged();
            }
        }

        if(m_fbnativeLoadingAd!=null){
        	m_fbnativeLoadingAd.onOrientationChanged();
        }

    }

    /**
     * Every channel is told, whichever one showed the ad.
     */
    public void informChannelIfShowAdFailed(int iFlag) {
    	for (TortaNixAdChannel adChannel : m_adChannels.values()) {
    		if (adChannel != null) {
    			adChannel.onShowAdFailed(iFlag);
    		}
    	}
    }

    /**
     * A registered slot name is handled by that channel alone. For any other name, the notice goes
     * to each channel whose key contains "channel_".
     */
    public void informChannelIfShowAdFailed(String adSlot, int iFlag) {
    	TortaNixAdChannel slotChannel = m_adChannels.get(adSlot);

    	if(slotChannel!=null) {
    		slotChannel.onShowAdFailed(adSlot, iFlag);
    	}
    	else {
    		Iterator<Map.Entry<String, TortaNixAdChannel>> it = m_adChannels.entrySet().iterator();
        	while (it.hasNext()) {
        		Map.Entry<String, TortaNixAdChannel> entry = it.next();
        		if(entry.getKey().contains("channel_")&&entry.getValue()!=null) {
        			TortaNixAdChannel channel = entry.getValue();
        			channel.onShowAdFailed(adSlot, iFlag);
        		}
        	}
    	}

    }

    public void reloadAllOutOfDateAds(int percentage) {
    	for (TortaNixAdChannel adChannel : m_adChannels.values()) {
    		if (adChannel != null) {
    			ZenLog.print(TAG, "try reload out-of-date ads, channel: "+adChannel.getChannelName());
    			adChannel.reloadOutOfDateAds(percentage);
    		}
    	}
    }

    /**
     * Appends each channel's key set, so a unit id loaded in two channels appears twice; the array
     * is empty when nothing is loaded.
     */
    public String[] getLoadedAdUnitIds() {
    	ArrayList<String> allLoadedAdUnitIds = new ArrayList<String>();
    	for (TortaNixAdChannel adChannel : m_adChannels.values()) {
    		if (adChannel != null) {
    			HashMap<String,ZenShowAdProtocal> loadedAdUnits = adChannel.getLoadedAdUnits();
    			for (String key : loadedAdUnits.keySet()) {
    				allLoadedAdUnitIds.add(key);
    			}
    		}
    	}

    	String[] ret = new String[allLoadedAdUnitIds.size()];
    	for (int i=0;i<allLoadedAdUnitIds.size();i++) {
    		ret[i] = allLoadedAdUnitIds.get(i);
    	}
    	return ret;
    }

    /**
     * adUnitIds is searched in the order given. When r is 0, or no listed id is loaded, a
     * uniformly random loaded unit is shown instead. When channels share an id, the channel
     * iterated later overwrites the earlier one in the merge. informChannelIfShowAdFailed runs
     * after every path, including the not-ready one.
     */
    public void showAdByEcpms(String[] adUnitIds, int iFlag) {
    	HashMap<String,ZenShowAdProtocal> allLoadedAdUnits = new HashMap<String,ZenShowAdProtocal>();
    	for (TortaNixAdChannel adChannel : m_adChannels.values()) {
    		if (adChannel != null) {
    			HashMap<String,ZenShowAdProtocal> loadedAdUnits = adChannel.getLoadedAdUnits();
    			allLoadedAdUnits.putAll(loadedAdUnits);
    		}
    	}

    	boolean shouldBreak = false;

    	// 约99%概率选择eCPM最高的广告。
    	int r = (int)(100*Math.random());
    	if (r > 0) {
    		// 对于每个ad unit，按照eCPM由高到低的顺序判断，如果在加载好的广告队列里有，则展示它。
    		ZenShowAdProtocal showAdProtocal;
    		for (String adUnitId : adUnitIds) {
    			showAdProtocal = allLoadedAdUnits.get(adUnitId);
    			if (showAdProtocal != null) {
    				m_unitIdOfAdShown = adUnitId;
    				ZenLog.print("showAdByEcpms", "found the most valuable ad unit (id: "+m_unitIdOfAdShown+"), show it.");
    				showAdProtocal.doShowAd(iFlag);
    				shouldBreak = true;
    				break;
    			}
    		}

    		if (shouldBreak) {
    			// 先设置了m_unitIdOfAdShown：doShowAd会用到。但也许由于外界原因，不能展示广告，这是自己通知那些渠道展示广告失败即可。
    			informChannelIfShowAdFailed(iFlag);
    			return;
    		}
    	}

    	// 如果广告队列为空：通知OnAdFinished函数和onShowAdFailed函数
    	if (allLoadedAdUnits.size() == 0){
    		// 广告尚未准备好，没有广告可以选择展示，立刻返回结果并通知：展示失败。
    		TortaNixAdChannel.Notify_OnAdFinished(ZenConstants.getAdChannelNameInvalid(), iFlag, ZEN_AD_SHOW_RESULTS.ZEN_AD_NOT_READY);
    		ZenInterstitialAdListener.onShowAdFailed(ZenConstants.getAdChannelNameInvalid(), iFlag);
    	} else {
    		// 队列不为空：随机选择一种广告展示
    		int randPos = (int)(allLoadedAdUnits.size()*Math.random());
    		// randPos lies in 0..size-1 and the key array has size entries, so the index is always
    		// in range here.
    		m_unitIdOfAdShown = (String)allLoadedAdUnits.keySet().toArray()[randPos];
    		ZenShowAdProtocal showAdProtocal = allLoadedAdUnits.get(m_unitIdOfAdShown);
    		ZenLog.print("showAdByEcpms", "didn't find the most valuable ad unit, pick up a random ad unit (id: "+m_unitIdOfAdShown+"), show it.");
    		showAdProtocal.doShowAd(iFlag);
    	}

    	// 先设置了m_unitIdOfAdShown：doShowAd会用到。但也许由于外界原因，不能展示广告，这是自己通知那些渠道展示广告失败即可。
    	informChannelIfShowAdFailed(iFlag);
    }

    public String getUnitIdOfAdShown() {
    	return m_unitIdOfAdShown;
    }

	/**
	 * Each lifecycle method below forwards to every non-null channel in map order.
	 */
	public void onStart() {
    	for (TortaNixAdChannel adChannel : m_adChannels.values()) {
    		if (adChannel != null) {
    			adChannel.onStart();
    		}
    	}
	}

	public void onResume() {
    	for (TortaNixAdChannel adChannel : m_adChannels.values()) {
    		if (adChannel != null) {
    			adChannel.onResume();
    		}
    	}
	}

	public void onPause() {
    	for (TortaNixAdChannel adChannel : m_adChannels.values()) {
    		if (adChannel != null) {
    			adChannel.onPause();
    		}
    	}
	}

	public void onStop() {
    	for (TortaNixAdChannel adChannel : m_adChannels.values()) {
    		if (adChannel != null) {
    			adChannel.onStop();
    		}
    	}
	}

	public void onDestroy() {
    	for (TortaNixAdChannel adChannel : m_adChannels.values()) {
    		if (adChannel != null) {
    			adChannel.onDestroy();
    		}
    	}
	}

	public void onBackPressed() {
    	for (TortaNixAdChannel adChannel : m_adChannels.values()) {
    		if (adChannel != null) {
    			adChannel.onBackPressed();
    		}
    	}
	}

	public void setSmallClickableAreaForFacebookNativeAd(boolean smallArea) {
		m_smallClickableAreaForFacebookNativeAd = smallArea;
	}

	public boolean getSmallClickableAreaForFacebookNativeAd() {
		return m_smallClickableAreaForFacebookNativeAd;
	}

	public void setReportTimeMatrics(boolean report) {
		m_reportTimeMatrics = report;
	}

	/**
	 * r is 0..99 and the result is true when r is below the configured percentage, so 10 passes
	 * about one call in ten; when reporting is off the result is always false.
	 */
	public boolean shouldReportTimeMatrics() {
		boolean ret=false;
		if(m_reportTimeMatrics){
			int r = (int)(100*Math.random());
	    	if(r<ZenConstants.getPercentageReportAdTimeMatrics()){
	    		ret = true;
	    	}
		}
		return ret;
	}
	
	/**
	 * Replaces any earlier loading ad. destroyFbNativeLoadingAd only drops the reference, after
	 * which the orientation and loading-done calls skip it.
	 */
	public void createFbNativeLoadingAd(Activity activity, String unitId, String skipButtonText, int skipButtonDelay, boolean needLoadAd) {
		m_fbnativeLoadingAd = new ZenFbNativeLoadingAd(activity, unitId, skipButtonText, skipButtonDelay, needLoadAd);
	}
	
	public void destroyFbNativeLoadingAd() {
		m_fbnativeLoadingAd = null;
	}

	public void informFbNativeLoadingAdLoadingDone() {
		if (m_fbnativeLoadingAd != null) {
			m_fbnativeLoadingAd.onLoadingDone();
		}
	}
	
	public void setIsReadyFrom(String from) {
		m_isReadyFrom = from;
	}
	
	public String getIsReadyFrom() {
		return m_isReadyFrom;
	}

	/**
	 * Only the first call has any effect. The flag is set before the SDK call, so if that call
	 * throws MMException, later calls do not retry it.
	 */
	public void setAolSiteId(String AolSiteId) {
		if (!m_hasAolSiteIdBeenSet) {
			m_hasAolSiteIdBeenSet = true;

			try {
				AppInfo appInfo = new AppInfo();
				appInfo.setSiteId(AolSiteId);
				MMSDK.setAppInfo(appInfo);
			} catch (MMException e) {
				e.printStackTrace();
			}
		}
	}
}
