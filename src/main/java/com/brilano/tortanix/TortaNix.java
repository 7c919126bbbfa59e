package com.brilano.tortanix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.brilano.paymentsmall.ZenPaymentChannelManagerConfig;
import com.brilano.tracking.ITrackingProvider;
import com.brilano.tracking.ZenTrackingManager;
import com.velsavan.core.ZenApp;

import net.brilano.GameApplication;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The wrapper's hub between the game and Android: it runs the game's calls on the UI or the GL
 * thread, and hands the game activity's lifecycle on to the SDK and the tracking providers.
 */
public class TortaNix {
	private static final String TAG = "TortaNix";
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
		Context context = ZenApp.INSTANCE.getApplication();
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
		paymentConfig.channel_configs = Collections.singletonList(GameApplication.getChanelConfig());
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
	}
}
