/*
 * Fans Android activity lifecycle callbacks out to every registered social SDK adapter, in
 * registration order, and hands runnables to the game listener's GL thread. A lazily created
 * singleton owns the adapter list and the listener, so adapters must be registered before the
 * callbacks they need to receive. onDestroy forwards first and then drops the static instance, so
 * the next getInstance builds a fresh manager with no adapters and no listener. init does nothing
 * here.
 */
package com.brilano.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brilano.tortanix.ZenGameListener;

import java.util.ArrayList;
import java.util.List;

public class ZenSocialManager implements ZenSocialSDKAdapter {
	private static ZenSocialManager mInstance = null;
	/**
	 * Duplicates are kept, so an adapter registered twice gets each callback twice.
	 */
	private List<ZenSocialSDKAdapter> mSocialManagers = new ArrayList<ZenSocialSDKAdapter>();
	private ZenGameListener mGameListener = null;

	private ZenSocialManager() {
	}

	public static ZenSocialManager getInstance() {
		if (mInstance == null) {
			mInstance = new ZenSocialManager();
		}

		return mInstance;
	}

	public void RegisterSocialManager(ZenSocialSDKAdapter manager) {
		mSocialManagers.add(manager);
	}

	public void setGameListener(ZenGameListener gameListener) {
		mGameListener = gameListener;
	}

	/**
	 * With no listener set, the runnable is dropped and never runs.
	 */
	public void runOnGLThread(Runnable r) {
		if (mGameListener != null) {
			mGameListener.runOnGLThread(r);
		}
	}

	public void init(ZenSocialSDKAdapterConfig config, Activity activity) {
		// empty implementation since it has nothing to do.
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A for-each loop, so registering an adapter from inside a callback throws
		// ConcurrentModificationException, and an exception from one adapter skips the adapters
		// after it.
		for (ZenSocialSDKAdapter instance : mSocialManagers) {
			instance.onCreate(savedInstanceState);
		}
	}

	@Override
	public void onDestroy() {
		for (ZenSocialSDKAdapter instance : mSocialManagers) {
			instance.onDestroy();
		}

		// Cleared after forwarding so that the adapters still see onDestroy, while later
		// getInstance calls start over empty.
		mInstance = null;
	}

	@Override
	public void onStart() {
		for (ZenSocialSDKAdapter instance : mSocialManagers) {
			instance.onStart();
		}
	}

	@Override
	public void onStop() {
		for (ZenSocialSDKAdapter instance : mSocialManagers) {
			instance.onStop();
		}
	}

	@Override
	public void onPause() {
		for (ZenSocialSDKAdapter instance : mSocialManagers) {
			instance.onPause();
		}
	}

	@Override
	public void onResume() {
		for (ZenSocialSDKAdapter instance : mSocialManagers) {
			instance.onResume();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (ZenSocialSDKAdapter instance : mSocialManagers) {
			instance.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		for (ZenSocialSDKAdapter instance : mSocialManagers) {
			instance.onNewIntent(intent);
		}
	}
}
