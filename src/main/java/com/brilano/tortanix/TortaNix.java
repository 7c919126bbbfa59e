package com.brilano.tortanix;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilano.crosspromotion.ZenCrossPromotionGameInfo;
import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.brilano.paymentsmall.ZenPaymentChannelManagerConfig;
import com.brilano.tracking.ITrackingProvider;
import com.brilano.tracking.ZenTrackingManager;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;

import net.brilano.GameApplication;
import net.brilano.ZNativeUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The wrapper's hub between the game and Android: it runs the game's calls on the UI or the GL
 * thread, and hands the game activity's lifecycle on to the SDK and the tracking providers.
 */
public class TortaNix {
	private static final String TAG = "TortaNix";
	private static final int REQUEST_ACCOUNT_PICKER = 9365691;
	private static final String LOCAL_PREFS = "tortanix_local_prefs";
	private static final String ACCOUNT_PREFS = "tortanix_accounts";
	private static final String KEY_PICKED_ACCOUNT = "picked_account";
	private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());
	private static final List<Runnable> pendingGLRunnables = new ArrayList<>();
	private static Cocos2dxActivity gameActivity = null;

	public static Activity getActivity() {
		return gameActivity;
	}

	public static void AsyncRunOnUiThread(Runnable runnable) {
		uiHandler.post(runnable);
	}

	public static void AsyncRunOnUiThreadDelayed(Runnable runnable, long delayMillis) {
		uiHandler.postDelayed(runnable, delayMillis);
	}

	/**
	 * Until the game activity exists there is no GL thread: the runnables wait, in order, and run
	 * on it once the activity is created.
	 */
	public static void AsyncRunOnGLThread(Runnable runnable) {
		synchronized (pendingGLRunnables) {
			if (gameActivity == null) {
				pendingGLRunnables.add(runnable);
				return;
			}
		}
		gameActivity.runOnGLThread(runnable);
	}

	/**
	 * A debuggable build runs the SDK in its debug (non-production) mode.
	 */
	public static boolean isProduction(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	public static void AddTrackingProviders(List<ITrackingProvider> providers) {
		for (ITrackingProvider provider : providers) {
			ZenTrackingManager.getInstance().RegisterTrackingProvider(provider);
		}
	}

	public static String getAndroidId() {
		Context context = appContext();
		return context == null ? null : ZenApp.INSTANCE.getAndroidId(context);
	}

	/**
	 * The game activity is created: the SDK's modules, the tracking providers and the payment
	 * channels of the app's channel config start with it, and the GL runnables that waited for it run.
	 */
	public static void onCreate(Cocos2dxActivity activity, Bundle savedInstanceState) {
		List<Runnable> pending;
		synchronized (pendingGLRunnables) {
			gameActivity = activity;
			pending = new ArrayList<>(pendingGLRunnables);
			pendingGLRunnables.clear();
		}
		for (Runnable runnable : pending) {
			activity.runOnGLThread(runnable);
		}
		ZenApp.INSTANCE.initOnMainActivityCreated(activity);
		ZenTrackingManager.getInstance().onCreate(savedInstanceState);

		ZenPaymentChannelManagerConfig paymentConfig = new ZenPaymentChannelManagerConfig();
		paymentConfig.context = activity;
		paymentConfig.channel_configs = Collections.singletonList(GameApplication.getChannelConfig());
		paymentConfig.enable = true;
		ZenPaymentChannelManager.getInstance().createChannelsFromConfig(paymentConfig);
		ZenPaymentChannelManager.getInstance().onCreate(savedInstanceState);
	}

	public static void onStart() {
		ZenTrackingManager.getInstance().onStart();
		ZenPaymentChannelManager.getInstance().onStart();
	}

	public static void onStop() {
		ZenTrackingManager.getInstance().onStop();
		ZenPaymentChannelManager.getInstance().onStop();
	}

	public static void onResume() {
		ZenTrackingManager.getInstance().onResume();
		ZenPaymentChannelManager.getInstance().onResume();
	}

	public static void onPause() {
		ZenTrackingManager.getInstance().onPause();
		ZenPaymentChannelManager.getInstance().onPause();
	}

	public static void onDestory() {
		ZenTrackingManager.getInstance().onDestroy();
		ZenPaymentChannelManager.getInstance().onDestory();
		synchronized (pendingGLRunnables) {
			gameActivity = null;
		}
	}

	public static void onNewIntent(Intent intent) {
		ZenApp.INSTANCE.onNewIntent(gameActivity, intent);
		ZenPaymentChannelManager.getInstance().onNewIntent(intent);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		ZenApp.INSTANCE.onActivityResult(requestCode, resultCode, data);
		ZenPaymentChannelManager.getInstance().onActivityResult(requestCode, resultCode, data);
		ZenImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == Activity.RESULT_OK && data != null) {
			String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			appContext().getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).edit()
					.putString(KEY_PICKED_ACCOUNT, account).apply();
		}
	}

	private static Context appContext() {
		return ZenApp.INSTANCE.getApplication();
	}

	public static String getAppPackageName() {
		return appContext().getPackageName();
	}

	/**
	 * The device's first IPv4 address that is not a loopback one; "" when it has none.
	 */
	public static String getIp() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getIp failed: " + e);
		}
		return "";
	}

	/**
	 * The Google advertising id; "" when it can't be read.
	 */
	public static String getGaid() {
		String gaid = ZenRuntimeProperties.getGpsAdid();
		return gaid == null ? "" : gaid;
	}

	/**
	 * The Adjust id; "" until Adjust has given it.
	 */
	public static String getAdid() {
		return ZenRuntimeProperties.getAdjustId();
	}

	/**
	 * The account that the player picked in the account chooser (tryAccountPicker); "" before one
	 * is picked.
	 */
	public static String getAccounts() {
		return appContext().getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).getString(KEY_PICKED_ACCOUNT, "");
	}

	public static void tryAccountPicker() {
		Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
		if (gameActivity == null) {
			Log.e(TAG, "tryAccountPicker: no game activity");
			return;
		}
		gameActivity.startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
	}

	public static String GetDeepLinkURL() {
		return ZNativeUtil.getDeepLinkUrl();
	}

	public static void SetDeepLinkURL(String url) {
		ZNativeUtil.setDeepLinkUrl(url);
	}

	/**
	 * The game's own values, kept across restarts; "" for a key never written.
	 */
	public static String readFromLocalPrefs(String key) {
		return localPrefs().getString(key, "");
	}

	public static void writeToLocalPrefs(String key, String value) {
		localPrefs().edit().putString(key, value).apply();
	}

	private static SharedPreferences localPrefs() {
		return appContext().getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE);
	}

	public static ZenPackageInfo FetchPackageInfo() {
		ZenPackageInfo info = new ZenPackageInfo();
		info.packageName = getAppPackageName();
		try {
			PackageInfo packageInfo = appContext().getPackageManager().getPackageInfo(info.packageName, 0);
			info.versionName = packageInfo.versionName;
			info.versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			Log.e(TAG, "FetchPackageInfo failed: " + e);
		}
		return info;
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * Offers the text to the apps that share text, in the system's chooser.
	 */
	public static void share(String info) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, info);
		startFromGame(Intent.createChooser(send, null));
	}

	public static void openUrl(String url) {
		startFromGame(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private static void startFromGame(Intent intent) {
		if (gameActivity == null) {
			Log.e(TAG, "no game activity to start " + intent);
			return;
		}
		gameActivity.startActivity(intent);
	}

	/**
	 * The game names the path that the picked image is saved to; ZenImagePicker answers through
	 * its OnImageSaved.
	 */
	public static void tryShowImagePicker(String imagePath) {
		ZenImagePicker.getInstance().show(gameActivity, imagePath);
	}

	public static void downloadAllCrossPromotionImages(String[] imageUrls) {
		downloadCrossPromotionImages(imageUrls);
	}

	public static void downloadSpecificCpImages(String[] imageUrls) {
		downloadCrossPromotionImages(imageUrls);
	}

	/**
	 * Each image goes to the files folder under the MD5 of its URL, where the dialogs find it.
	 */
	private static void downloadCrossPromotionImages(final String[] imageUrls) {
		if (gameActivity == null || imageUrls == null) {
			return;
		}
		new ZenDownloadFileTask(gameActivity, new ZenDownloadFileTask.IPostExecute() {
			public void execute() {
				Log.i(TAG, imageUrls.length + " cross promotion images downloaded");
			}
		}).execute(imageUrls);
	}

	/**
	 * With isPopupNeeded the game is shown in a dialog whose button opens its store page;
	 * otherwise the store page opens at once.
	 */
	public static void showCrossPromotionMainGameDialog(boolean isPopupNeeded, final ZenCrossPromotionGameInfo mainGameInfo,
			String rewardDownloadImageUrl, String downloadImageUrl, String moreGamesOrGotoButtonName, String title) {
		if (gameActivity == null || mainGameInfo == null) {
			return;
		}
		if (!isPopupNeeded) {
			openStorePage(mainGameInfo);
			return;
		}
		new AlertDialog.Builder(gameActivity)
				.setTitle(title)
				.setMessage(mainGameInfo.name)
				.setView(crossPromotionImages(rewardDownloadImageUrl, downloadImageUrl))
				.setPositiveButton(moreGamesOrGotoButtonName, (dialog, which) -> openStorePage(mainGameInfo))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * The games in a list: tapping one opens its store page.
	 */
	public static void showCrossPromotionMoreGamesDialog(final ZenCrossPromotionGameInfo[] moreGamesInfos,
			String rewardDownloadImageUrl, String downloadImageUrl, String moreGamesOrGotoButtonName, String title,
			boolean isCurrentGamePackageNameNil) {
		if (gameActivity == null || moreGamesInfos == null) {
			return;
		}
		String[] names = new String[moreGamesInfos.length];
		for (int i = 0; i < moreGamesInfos.length; i++) {
			names[i] = moreGamesInfos[i].name;
		}
		new AlertDialog.Builder(gameActivity)
				.setTitle(title)
				.setView(crossPromotionImages(rewardDownloadImageUrl, downloadImageUrl))
				.setItems(names, (dialog, which) -> openStorePage(moreGamesInfos[which]))
				.setPositiveButton(moreGamesOrGotoButtonName, null)
				.show();
	}

	private static void openStorePage(ZenCrossPromotionGameInfo game) {
		openUrl(STORE_PAGE + game.packageName);
	}

	/**
	 * The downloaded images of these URLs, one under the other; null when none is downloaded.
	 */
	private static LinearLayout crossPromotionImages(String... imageUrls) {
		LinearLayout images = new LinearLayout(gameActivity);
		images.setOrientation(LinearLayout.VERTICAL);
		for (String url : imageUrls) {
			File file = url == null ? null : new File(ZenUtils.getFilePath(gameActivity, ZenUtils.getMd5(url)));
			if (file != null && file.exists()) {
				ImageView image = new ImageView(gameActivity);
				image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				images.addView(image);
			}
		}
		return images.getChildCount() == 0 ? null : images;
	}
}
