/*
 * Holds one lazily created shared instance that forwards activity lifecycle events to an optional
 * adapter and, for resume and pause, to IronSource with the activity saved by initialize.
 */
package com.brilano.rewardedvideo;

import android.app.Activity;
import android.os.Bundle;

import com.ironsource.mediationsdk.IronSource;

public class ZenRewardedVideoManager {
    private final String  TAG = getClass().getSimpleName(); 
    private static ZenRewardedVideoManager mInstance;
    private ZenRewardedVideoAdapter mAdapter = null;

    private Activity m_activity = null;
    public static ZenRewardedVideoManager getInstance(){
        if (mInstance == null){
            mInstance = new ZenRewardedVideoManager();
        }
        return mInstance;
    }

    private ZenRewardedVideoManager(){
    }
    public void setAdapter(ZenRewardedVideoAdapter adapter) {
        mAdapter = adapter;
    }

    public void initialize(Activity activity) {
        m_activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mAdapter != null) {
            mAdapter.onCreate(savedInstanceState);
        }
    }

    public void onResume() {
        if (mAdapter != null) {
            mAdapter.onResume();
        }
        // IronSource is called even when no adapter is set, and it receives null if initialize has
        // not run yet.
        IronSource.onResume(m_activity);
    }

    public void onPause() {
        if (mAdapter != null) {
            mAdapter.onPause();
        }
        IronSource.onPause(m_activity);
    }

    /**
     * Only the adapter is notified on destroy; IronSource gets no call here.
     */
    public void onDestory() {
        if (mAdapter != null) {
            mAdapter.onDestory();
        }
    }
}
