/*
 * Combines the AdMob, Facebook and AOL-with-floors channels of one named slot into a single
 * channel that the manager can drive like any other. The constructor parses a JSON config and
 * builds each sub-channel through addAdChannelBase, which reads unit ids, cache strategy and
 * per-unit interval and count. addAdChannel ranks the sub-channels by the "priority" object, and
 * initAdChannels copies that order into m_adChannels. showAd uses the first ready channel in that
 * order, while loading, reloading, failure notices and loaded-unit queries go to every
 * sub-channel.
 */
package com.brilano.ad;

import android.app.Activity;
import android.util.Pair;

import com.torreno.ad.ZenInterstitialAdListener;
import com.torreno.ad.ZenShowAdProtocal;
import com.brilano.types.ZEN_AD_SHOW_RESULTS;
import com.brilano.tortanix.ZenConstants;
import com.brilano.tortanix.ZenLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenAdChannelSlot extends TortaNixAdChannel implements ZenShowAdProtocal {

	private Activity m_activity = null;
	private final String m_channelName;
	/**
	 * Sub-channels ordered from highest to lowest slot priority; filled once by initAdChannels and
	 * then only read.
	 */
	private ArrayList<TortaNixAdChannel> m_adChannels= new ArrayList<TortaNixAdChannel>();

	/**
	 * "admob", "facebook" and "aol_with_floors" must each be present: a missing one throws into
	 * the catch below, skipping the later sub-channels and initAdChannels, so the slot ends up
	 * with no channels. "loadOnce" and each "priority" entry are optional.
	 */
	public ZenAdChannelSlot(Activity activity, String slotName, String jsonConfig) {
		m_activity = activity;
		m_channelName = slotName;
		try {
			JSONObject slot = new JSONObject(jsonConfig);

			try {
				ArrayList<Pair<TortaNixAdChannel,Integer>> pairAdChannelAndPri = new ArrayList<Pair<TortaNixAdChannel,Integer>>();

				boolean loadOnce = false;
				try {
					loadOnce = slot.getBoolean("loadOnce");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				int admobPri, fbPri, aolWithFloorsPri;

				// AdMob config.
			    JSONObject admob = slot.getJSONObject("admob");
			    // Without a "priority" object the defaults 100, 99 and 98 rank AdMob, then
			    // Facebook, then AOL; a configured value replaces only its own channel's default.
			    admobPri = 100;
			    try {
			    	admobPri = slot.getJSONObject("priority").getInt("admob");
			    } catch (JSONException e) {
			    	e.printStackTrace();
			    }
			    addAdChannelAdmob(pairAdChannelAndPri, admob, admobPri, loadOnce);

			    // Facebook config.
				JSONObject facebook = slot.getJSONObject("facebook");
				fbPri = 99;
			    try {
			    	fbPri = slot.getJSONObject("priority").getInt("facebook");
			    } catch (JSONException e) {
			    	e.printStackTrace();
			    }
				addAdChannelFacebook(pairAdChannelAndPri, facebook, fbPri, loadOnce);

				// AOL config.
				JSONObject aolWithFloors = slot.getJSONObject("aol_with_floors");
				aolWithFloorsPri = 98;
			    try {
			    	aolWithFloorsPri = slot.getJSONObject("priority").getInt("aol_with_floors");
			    } catch (JSONException e) {
			    	e.printStackTrace();
			    }
			    addAdChannelAolWithFloors(pairAdChannelAndPri, aolWithFloors, aolWithFloorsPri, loadOnce);

			    // Init ad channels.
			    initAdChannels(pairAdChannelAndPri);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initAdChannels(ArrayList<Pair<TortaNixAdChannel,Integer>> pairAdChannelAndPri) {
		for (Pair<TortaNixAdChannel,Integer> pair : pairAdChannelAndPri) {
			m_adChannels.add(pair.first);
		}
	}

	/**
	 * Sorts the keys of an id-to-priority map by descending priority. Each id goes after every
	 * entry whose priority is greater than or equal to its own, so ties keep iteration order: keys
	 * a:5, b:9, c:5 give b, a, c. A key whose value is not an int is dropped.
	 */
	private ArrayList<String> getAdIds(JSONObject adIds) {
		ArrayList<Pair<String,Integer>> adIdsData = new ArrayList<Pair<String,Integer>>();
		String adId;
		int priority, index;
		Iterator<String> adIdsIterator = adIds.keys();
		while (adIdsIterator.hasNext()) {
		    adId = adIdsIterator.next();
		    try {
		    	priority = adIds.getInt(adId);

		    	index = 0;
		    	while (index < adIdsData.size()) {
		    		if (adIdsData.get(index).second >= priority) {
		    			index++;
		    		} else {
		    			break;
		    		}
		    	}

		    	Pair<String,Integer> pair = new Pair<String,Integer>(adId,priority);
		    	adIdsData.add(index, pair);
		    } catch (JSONException e) {
		    	e.printStackTrace();
		    }
		}

		ArrayList<String> ret = new ArrayList<String>();
		for (Pair<String,Integer> pair : adIdsData) {
			ret.add(pair.first);
		}
		return ret;
	}

	/**
	 * Keeps array order; an element that getString rejects is skipped, so later ids move up one
	 * place.
	 */
	private ArrayList<String> getAdIds(JSONArray adIds) {
		ArrayList<String> ret = new ArrayList<String>();

	    for (int i =0;i<adIds.length();i++){
	    	try{
	            String adId = adIds.getString(i);
				ret.add(adId);
	    	} catch (JSONException e) {
		    	e.printStackTrace();
		    }
	    }

		return ret;
	}

	/**
	 * Reads "interval" from each "androidParams" object, then pads with the default up to the
	 * unit-id count so addAdChannelBase can index every position. An unreadable entry is skipped,
	 * not filled, shifting later values: three ids with params [{interval:5},{},{interval:7}] give
	 * 5, 7, default.
	 */
	private ArrayList<Integer> getAdDelaysToNextCache(JSONArray adConfigs, int length) {
		ArrayList<Integer> ret = new ArrayList<Integer>();

	    int i, delayToNextCache;
	    for (i=0;i<adConfigs.length();i++){
	    	try {
				JSONObject adConfig = adConfigs.getJSONObject(i);
				delayToNextCache = adConfig.getInt("interval");
				ret.add(delayToNextCache);
	    	} catch (JSONException e) {
		    	e.printStackTrace();
		    }
	    }

	    // If delay-to-next-cache's are not found in JSON file for some of the ad units, then set them to default values.
	    if (length > ret.size()) {
	    	for (i=ret.size();i<length;i++) {
	    		ret.add(ZenConstants.getDefaultValueDelayToNextCache());
	    	}
	    }

		return ret;
	}

	/**
	 * Same scheme as getAdDelaysToNextCache, using "count" and the default try-cache count.
	 */
	private ArrayList<Integer> getAdTryCacheTimes(JSONArray adConfigs, int length) {
		ArrayList<Integer> ret = new ArrayList<Integer>();

	    int i, tryCacheTimes;
	    for (i=0;i<adConfigs.length();i++){
	    	try {
				JSONObject adConfig = adConfigs.getJSONObject(i);
				tryCacheTimes = adConfig.getInt("count");
				ret.add(tryCacheTimes);
	    	} catch (JSONException e) {
		    	e.printStackTrace();
		    }
	    }

	    // If try-cache-times's are not found in JSON file for some of the ad units, then set them to default values.
	    if (length > ret.size()) {
	    	for (i=ret.size();i<length;i++) {
	    		ret.add(ZenConstants.getDefaultValueTryCacheTimes());
	    	}
	    }

		return ret;
	}

	private void addAdChannelAdmob(ArrayList<Pair<TortaNixAdChannel,Integer>> pairAdChannelAndPri, JSONObject admob, int priority, boolean loadOnce) {
		ZenAdChannelAdMob adChannelAdmob = new ZenAdChannelAdMob(m_channelName, loadOnce);
		addAdChannelBase(pairAdChannelAndPri, adChannelAdmob, admob, priority);
	}
	
	private void addAdChannelFacebook(ArrayList<Pair<TortaNixAdChannel,Integer>> pairAdChannelAndPri, JSONObject facebook, int priority, boolean loadOnce) {
		ZenAdChannelFacebook adChannelFacebook = new ZenAdChannelFacebook(m_channelName, loadOnce);
		addAdChannelBase(pairAdChannelAndPri, adChannelFacebook, facebook, priority);
	}
	
	/**
	 * Without "android"."siteId" the AOL channel is logged and not added; the other sub-channels
	 * are unaffected.
	 */
	private void addAdChannelAolWithFloors(ArrayList<Pair<TortaNixAdChannel,Integer>> pairAdChannelAndPri, JSONObject aolWithFloors, int priority, boolean loadOnce) {
		String siteId;
		try {
			siteId = aolWithFloors.getJSONObject("android").getString("siteId");
		} catch (JSONException e) {
			e.printStackTrace();
			ZenLog.print(getChannelName(), "the site id of the aol ad is not configured correctly.");
			return;
		}

		ZenAdChannelAolWithFloors adChannelAolWithFloors = new ZenAdChannelAolWithFloors(siteId, m_channelName, loadOnce);
		addAdChannelBase(pairAdChannelAndPri, adChannelAolWithFloors, aolWithFloors, priority);
	}
	
	/**
	 * Unit ids are tried in three forms: "android" as an object with a "placementIds" array,
	 * "android" as an id-to-priority object, or "android" as a plain array. If none fits, or
	 * "androidParams" is missing, the channel is never added.
	 */
	private void addAdChannelBase(ArrayList<Pair<TortaNixAdChannel,Integer>> pairAdChannelAndPri, ZenAdChannelBase adChannel, JSONObject jsonAdChannel, int priority) {
		ArrayList<String> unitIds;
		try {
			JSONObject adIds = jsonAdChannel.getJSONObject("android");
			try {
				JSONArray adIdArray = adIds.getJSONArray("placementIds");
				unitIds = getAdIds(adIdArray);
			} catch (JSONException e) {
				unitIds = getAdIds(adIds);
			}
		} catch (JSONException e) {
			try {
				JSONArray adIds = jsonAdChannel.getJSONArray("android");
				unitIds = getAdIds(adIds);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
		}

		try {
			int cacheStrategy = 4;
			try {
				cacheStrategy = jsonAdChannel.getInt("cacheStrategy");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONArray adConfigs = jsonAdChannel.getJSONArray("androidParams");
			ArrayList<Integer> delaysToNextCache = getAdDelaysToNextCache(adConfigs, unitIds.size());
			ArrayList<Integer> tryCacheTimes = getAdTryCacheTimes(adConfigs, unitIds.size());

			adChannel.setInterstitialAdCacheStrategy(cacheStrategy);
			
			// Ids are inserted from last to first with rising priority, so the first configured id
			// gets the highest value: x, y, z become z:0, y:1, x:2. The interval and count lists
			// share these indices, which is why they were padded.
			int currentPriority = 0;
			for (int i=unitIds.size()-1;i>=0;i--) {
				adChannel.insertInterstitialController(m_activity, unitIds.get(i), delaysToNextCache.get(i), tryCacheTimes.get(i), currentPriority);
				currentPriority++;
			}

			addAdChannel(pairAdChannelAndPri, adChannel, priority);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts after every entry with an equal or higher priority: if Facebook were also given 100,
	 * it would follow AdMob.
	 */
	private void addAdChannel(ArrayList<Pair<TortaNixAdChannel,Integer>> pairAdChannelAndPri, TortaNixAdChannel adChannel, int priority) {
		String adChannelName = adChannel.getChannelName();
		ZenLog.print(getChannelName(), "add ad channel \"" + adChannelName + "\" to " + getChannelName() + ".");
		
		int index = 0;
		while (index < pairAdChannelAndPri.size()) {
			if (pairAdChannelAndPri.get(index).second >= priority) {
				index++;
			} else {
				break;
			}
		}

		Pair<TortaNixAdChannel,Integer> pair = new Pair<TortaNixAdChannel,Integer>(adChannel,priority);
		pairAdChannelAndPri.add(index, pair);
	}
	
	@Override
	public void doShowAd(int iFlag) {
		showAd(iFlag);
	}

	@Override
	public String getChannelName() {
		return m_channelName;
	}

	/**
	 * True if any sub-channel has an ad ready; false for an empty slot.
	 */
	@Override
	public boolean isAdReady() {
		for (TortaNixAdChannel adChannel : m_adChannels) {
			if (adChannel.isAdReady()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isCrossPromoteSupported() {
		return false;
	}

	/**
	 * A lower-priority channel is used only when every channel above it is not ready; if none is
	 * ready nothing happens.
	 */
	@Override
	public void showAd(int iFlag) {
		for (TortaNixAdChannel adChannel : m_adChannels) {
			if (adChannel.isAdReady()) {
				adChannel.showAd(iFlag);
				break;
			}
		}
	}

	/**
	 * Picks a sub-channel uniformly at random, ignoring priority and readiness;
	 * (int)(size*random()) lies in 0..size-1.
	 */
	@Override
	public void showAdWhenReady(int iFlag) {
		int sizeOfAdChannels = m_adChannels.size();
		int randAdChannelIndex = (int)(sizeOfAdChannels*Math.random());
		TortaNixAdChannel adChannel = m_adChannels.get(randAdChannelIndex);
		adChannel.showAdWhenReady(iFlag);
	}

	@Override
	public void showCrossPromoteAd(int iFlag) {
		// Does nothing but announcing show ad result - failed.
		Notify_OnAdFinished(m_channelName, iFlag, ZEN_AD_SHOW_RESULTS.ZEN_AD_SHOW_FAILED);
		ZenInterstitialAdListener.onShowAdFailed(m_channelName, iFlag);
	}

	/**
	 * Every sub-channel loads, so lower-priority ones can already hold an ad when showAd falls
	 * back to them.
	 */
	@Override
	public void loadAd() {
		for (TortaNixAdChannel adChannel : m_adChannels) {
			adChannel.loadAd();
		}
	}

	@Override
	public void reloadAd() {
		for (TortaNixAdChannel adChannel : m_adChannels) {
			adChannel.reloadAd();
		}
	}
	
	/**
	 * Only interstitials are handled: banner readiness is false, the banner calls below do
	 * nothing, and queryBannerAdStateByChannel returns null.
	 */
	@Override
	public boolean isBannerAdReady() {
		return false;
	}

	@Override
	public void showBannerAd(boolean landscapeBannerAdSupported, boolean portraitBannerAdSupported) {
	}

	@Override
	public void hideBannerAd() {
	}

	@Override
	public void setBannerAnimationInterval(int iMilliSecond) {
	}

	@Override
	public void setBannerPosition(int iPos) {
	}

	@Override
	public int[] queryBannerAdStateByChannel() {
		return null;
	}

	@Override
	public void onOrientationChanged() {
	}

	/**
	 * Every sub-channel is told, since the slot keeps no record of which one showed.
	 */
	@Override
	public void onShowAdFailed(int iFlag) {
		for (TortaNixAdChannel adChannel : m_adChannels) {
			adChannel.onShowAdFailed(iFlag);
		}
	}
	
	@Override
	public void onShowAdFailed(String slotName, int iFlag) {
		for (TortaNixAdChannel adChannel : m_adChannels) {
			adChannel.onShowAdFailed(slotName, iFlag);
		}
	}
	
	@Override
	public String getInvalidAdUnitId() {
		return "";
	}
	
	/**
	 * If two channels report the same unit id, the later channel in priority order wins.
	 */
	@Override
	public HashMap<String,ZenShowAdProtocal> getLoadedAdUnits() {
		HashMap<String,ZenShowAdProtocal> ret = new HashMap<String,ZenShowAdProtocal>();
		for (TortaNixAdChannel adChannel : m_adChannels) {
			ret.putAll(adChannel.getLoadedAdUnits());
		}
		return ret;
	}
	
	@Override
	public void reloadOutOfDateAds(int percentage) {
		for (TortaNixAdChannel adChannel : m_adChannels) {
			adChannel.reloadOutOfDateAds(percentage);
		}
	}
}
