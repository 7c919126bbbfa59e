/*
 * Game activity on top of Cocos2dxActivity that forwards each lifecycle and activity-result
 * callback to TortaNix after the framework has handled it, logging each one at verbose level. Most
 * forwards sit in a try block that prints and swallows any exception. onNewIntent has no such
 * block, so its exceptions reach the caller. Every touch event is reported to DetectTouchUtils
 * before normal dispatch.
 */
package com.brilano.tortanix;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ZenCocos2dxActivity extends Cocos2dxActivity {
	private static final String TAG = "ZenCocos2dxActivity";

	/**
	 * Written whenever the orientation changes but never read in this class.
	 */
	private int mLastOrientation = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mLastOrientation != newConfig.orientation) {
			mLastOrientation = newConfig.orientation;
		}
	}

	protected void onStart() {
		Log.v(TAG, "activity onStart");
		// super runs before TortaNix. An exception from either is printed and swallowed, and one
		// thrown by super skips the TortaNix call.
		try {
			super.onStart();
			TortaNix.onStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onStop() {
		Log.v(TAG, "activity onStop");
		try {
			super.onStop();
			TortaNix.onStop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "activity onResume");
		try {
			super.onResume();
			TortaNix.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		Log.v(TAG, "activity onPause");
		try {
			super.onPause();
			TortaNix.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "activity onDestroy");
		try {
			super.onDestroy();
			TortaNix.onDestory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return this new intent rather than the launch
		// intent.
		super.onNewIntent(intent);
		this.setIntent(intent);
		TortaNix.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "activity onActivityResult");
		try {
			super.onActivityResult(requestCode, resultCode, data);
			TortaNix.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent me){
		// Reporting happens first, and the return value is whatever normal dispatch returns.
		DetectTouchUtils.activityOnTouch("org.coco2dx", me);
		return super.dispatchTouchEvent(me);
	}
}
