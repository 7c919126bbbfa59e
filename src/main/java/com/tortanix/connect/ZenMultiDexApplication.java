/*
 * Bridges native SDK events into the Cocos2d-x JavaScript layer once the app starts. onCreate asks
 * ZenApp to initialise its SDK modules. Only when ZenApp reports completion does it install the
 * deeplink listener, an extra tracking provider and four ad listeners: app-open, interstitial,
 * rewarded and banner. Each installed callback builds a JavaScript call string from its arguments
 * and runs it with Cocos2dxJavascriptJavaBridge.evalString inside a TortaNix.AsyncRunOnGLThread
 * runnable. Open, failure, banner and deeplink events reach that runnable through a fresh Thread,
 * while close events first pass through a delayed UI-thread post.
 */
package com.tortanix.connect;

import androidx.multidex.MultiDexApplication;

import com.velsavan.ad.AdBannerListener;
import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.tracking.provider.adjust.TKAdjustListener;
import com.velsavan.tracking.provider.adjust.TKProviderAdjust;
import com.brilano.tracking.ITrackingProvider;
import com.brilano.tortanix.TortaNix;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ZenMultiDexApplication extends MultiDexApplication {
    /**
     * Log tag shared by every message this class writes, including those from the anonymous
     * listeners.
     */
    private static final String TAG = "ZAPP";

    @Override
    public void onCreate() {
        // Base MultiDexApplication setup runs first, before any SDK work starts.
        super.onCreate();

        // The production flag is read from TortaNix for this context and handed to ZenApp. All
        // listener setup waits for onComplete, so none of the bridges exist until ZenApp reports
        // that its SDK modules are ready.
        ZenApp.INSTANCE.init(this, TortaNix.isProduction(this), new ZenApp.SDKInitListener() {
            @Override
            public void onComplete(List<? extends SDKModule> sdkModules) {
                // A single try covers every step. If any setup call throws, the remaining steps
                // are skipped and only an error log is left; for example, a throw inside
                // setupAdInterListener leaves the rewarded and banner listeners unregistered.
                try {
                    // Installed before the tracking provider and ad listeners, so deeplink
                    // responses have a handler from the earliest point in this sequence.
                    setupTKAdjustListener();

                    // The list holds a single TrackingWrapper and is passed to TortaNix in one
                    // call.
                    List<ITrackingProvider> providers = new ArrayList<>();
                    providers.add(new TrackingWrapper());
                    TortaNix.AddTrackingProviders(providers);

                    // Only the four ad listener registrations are timed; the tracking setup above
                    // falls outside the measured window.
                    long tikStart = System.currentTimeMillis();
                    setupAdAppOpenListener();
                    setupAdInterListener();
                    setupAdRewardListener();
                    setupAdBannerListener();
                    long tikEnd = System.currentTimeMillis();
                    // Elapsed wall-clock time: a start of 1000 and an end of 1012 logs "init ad
                    // used: 12 ms".
                    LogTool.i(TAG, "init ad used: %d ms", (tikEnd - tikStart));
                } catch (Exception e) {
                    // Only the exception message is logged; the stack trace is not kept.
                    LogTool.e(TAG, "CocosWrapper init AdManager failed with error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Registers the deeplink listener on TKProviderAdjust. Each response is forwarded to the
     * script function onZenTrackingAdjustDeeplinkResponse as a quoted string argument.
     */
    private static void setupTKAdjustListener() {
        LogTool.d(TAG, "setTKAdjustListener");

        TKProviderAdjust.setTkAdjustListener(new TKAdjustListener() {
            @Override
            public void onDeeplinkResponse(final String deeplink) {
                LogTool.d(TAG, "onDeeplinkResponse : " + deeplink);
                // The deeplink comes from outside; escape it before placing it inside a JS string literal.
                final String safeDeeplink = deeplink != null ? deeplink.replace("\\", "\\\\").replace("\"", "\\\"") : null;
                // The escaping above doubles backslashes before escaping quotes. For a"b\c it
                // yields a\"b\\c, whereas escaping quotes first would give a\\"b\\c and end the JS
                // literal early. A null deeplink stays null and String.format prints it as the
                // text null. The listener returns right after t.start(), and the new thread only
                // posts the evaluation onto the GL thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The value sits inside double quotes, so the script receives
                                    // a string. The else branch logs through cc.log when the
                                    // callback is not set.
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenTrackingAdjustDeeplinkResponse) onZenTrackingAdjustDeeplinkResponse(\"%s\"); else cc.log(\"JS callback failed because onZenTrackingAdjustDeeplinkResponse does not exist\");", safeDeeplink));
                                } catch (Exception e) {
                                    // Evaluation errors are logged and swallowed here, so they do
                                    // not propagate out of the GL-thread runnable.
                                    LogTool.e(TAG, "Exception in CocosWrapper onDeeplinkResponse: " + e.toString());
                                }
                            }
                        });
                    }
                });
                t.start();
            }
        });

    }

    /**
     * Forwards banner height changes to onZenAd3BannerAdHeightChanged and registers the listener
     * with the AdManager singleton.
     */
    private static void setupAdBannerListener() {
        AdBannerListener listener = new AdBannerListener() {
            @Override
            public void onAdHeightChanged(final int height) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // %d sits inside quotes, so the height arrives in script as a
                                    // string: a height of 50 becomes
                                    // onZenAd3BannerAdHeightChanged("50").
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenAd3BannerAdHeightChanged) onZenAd3BannerAdHeightChanged(\"%d\"); else cc.log(\"JS callback failed because onZenAd3BannerAdHeightChanged does not exist\");", height));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper Banner onAdHeightChanged: " + e.toString());
                                }
                            }
                        });
                    }
                });
                t.start();
            }
        };

        AdManager.getInstance().addBannerListener(listener);
    }

    /**
     * Rewarded-video listener. Its open, open-failed and close events each call a script function
     * named onZenAd3RewardedVideoAd followed by the event, passing the ad name and token as string
     * arguments.
     */
    private static void setupAdRewardListener() {
        AdListener listener = new AdListener() {
            @Override
            public void onAdOpened(final String adName, final String adjustToken) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only double quotes in the token are escaped, and a null
                                    // token becomes an empty string. A token ab"c is sent as
                                    // ab\"c, and a null token arrives as "". adName is inserted
                                    // unchanged.
                                    String formattedToken = adjustToken != null ? adjustToken.replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenAd3RewardedVideoAdOpened) onZenAd3RewardedVideoAdOpened(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenAd3RewardedVideoAdOpened does not exist\");", adName, formattedToken));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper RewardedVideo onAdOpened: " + e.toString());
                                }
                            }
                        });
                    }
                });
                t.start();
            }

            @Override
            public void onAdOpenFailed(final String adName, final String adjustToken) {
                // Logged at error level on the calling thread before the hand-off, so the failure
                // is recorded even if the script call never runs.
                LogTool.e(TAG, "onAdOpenFailed from ad:" + adName);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String formattedToken = adjustToken != null ? adjustToken.replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenAd3RewardedVideoAdOpenFailed) onZenAd3RewardedVideoAdOpenFailed(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenAd3RewardedVideoAdOpenFailed does not exist\");", adName, formattedToken));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper RewardedVideo onAdOpenFailed: " + e.toString());
                                }
                            }
                        });
                    }
                });
                t.start();
            }

            @Override
            public void onAdClosed(final String adName, final String adjustToken, final boolean earnedReward) {
                LogTool.e(TAG, "onAdClosed from ad:" + adName);
                // Close events take a different path: a delayed post to the UI thread, with a
                // delay of 300 in whatever unit TortaNix.AsyncRunOnUiThreadDelayed uses, then a
                // second hop to the GL thread. The script therefore sees the close only after that
                // delay.
                TortaNix.AsyncRunOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String formattedToken = adjustToken != null ? adjustToken.replace("\"", "\\\"") : "";
                                    // earnedReward is written as a bare true or false with no
                                    // quotes, so the script receives a boolean while the first two
                                    // arguments stay strings.
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenAd3RewardedVideoAdClosed) onZenAd3RewardedVideoAdClosed(\"%s\", \"%s\", %s); else cc.log(\"JS callback failed because onZenAd3RewardedVideoAdClosed does not exist\");", adName, formattedToken, earnedReward ? "true" : "false"));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper RewardedVideo onAdClosed: " + e.toString());
                                }
                            }
                        });
                    }
                }, 300);
            }
        };

        // Registered through addRewardedVideoListener. The three AdListener setups differ only in
        // the script function names, some log texts and the AdManager method used.
        AdManager.getInstance().addRewardedVideoListener(listener);
    }

    /**
     * App-open ad listener with the same three-event shape as the rewarded one, calling the
     * onZenAd3AppOpenAd functions and registered through addAppOpenListener.
     */
    private static void setupAdAppOpenListener() {
        AdListener listener = new AdListener() {
            @Override
            public void onAdOpened(final String adName, final String adjustToken) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String formattedToken = adjustToken != null ? adjustToken.replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenAd3AppOpenAdOpened) onZenAd3AppOpenAdOpened(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenAd3AppOpenAdOpened does not exist\");", adName, formattedToken));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onAdOpened: " + e.toString());
                                }
                            }
                        });
                    }
                });
                t.start();
            }

            @Override
            public void onAdOpenFailed(final String adName, final String adjustToken) {
                // Same early error log as the rewarded open-failed path, written before the thread
                // is started.
                LogTool.e(TAG, "onAdOpenFailed from ad:" + adName);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String formattedToken = adjustToken != null ? adjustToken.replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenAd3AppOpenAdOpenFailed) onZenAd3AppOpenAdOpenFailed(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenAd3AppOpenAdOpenFailed does not exist\");", adName, formattedToken));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onAdOpenFailed: " + e.toString());
                                }
                            }
                        });
                    }
                });
                t.start();
            }

            @Override
            public void onAdClosed(final String adName, final String adjustToken, final boolean earnedReward) {
                LogTool.e(TAG, "onAdClosed from ad:" + adName);
                // Same delayed UI-thread then GL-thread path as the rewarded close. For ad name x,
                // token t and no reward, the script runs onZenAd3AppOpenAdClosed("x", "t", false).
                TortaNix.AsyncRunOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String formattedToken = adjustToken != null ? adjustToken.replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenAd3AppOpenAdClosed) onZenAd3AppOpenAdClosed(\"%s\", \"%s\", %s); else cc.log(\"JS callback failed because onZenAd3AppOpenAdClosed does not exist\");", adName, formattedToken, earnedReward ? "true" : "false"));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onAdClosed: " + e.toString());
                                }
                            }
                        });
                    }
                }, 300);
            }
        };

        AdManager.getInstance().addAppOpenListener(listener);
    }

    /**
     * Interstitial listener following the same pattern, calling the onZenAd3InterstitialAd
     * functions.
     */
    private static void setupAdInterListener() {
        AdListener listener = new AdListener() {
            @Override
            public void onAdOpened(final String adName, final String adjustToken) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String formattedToken = adjustToken != null ? adjustToken.replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenAd3InterstitialAdOpened) onZenAd3InterstitialAdOpened(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenAd3InterstitialAdOpened does not exist\");", adName, formattedToken));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onAdOpened: " + e.toString());
                                }
                            }
                        });
                    }
                });
                t.start();
            }

            @Override
            public void onAdOpenFailed(final String adName, final String adjustToken) {
                LogTool.e(TAG, "onAdOpenFailed from ad:" + adName);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String formattedToken = adjustToken != null ? adjustToken.replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenAd3InterstitialAdOpenFailed) onZenAd3InterstitialAdOpenFailed(\"%s\", \"%s\"); else cc.log(\"JS callback failed because onZenAd3InterstitialAdOpenFailed does not exist\");", adName, formattedToken));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onAdOpenFailed: " + e.toString());
                                }
                            }
                        });
                    }
                });
                t.start();
            }

            @Override
            public void onAdClosed(final String adName, final String adjustToken, final boolean earnedReward) {
                LogTool.e(TAG, "onAdClosed from ad:" + adName);
                // As in the other close handlers, the delay applies only here. Open and failure
                // events go out through a new thread without it, so a close can reach the script
                // later than an open sent around the same time.
                TortaNix.AsyncRunOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TortaNix.AsyncRunOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String formattedToken = adjustToken != null ? adjustToken.replace("\"", "\\\"") : "";
                                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onZenAd3InterstitialAdClosed) onZenAd3InterstitialAdClosed(\"%s\", \"%s\", %s); else cc.log(\"JS callback failed because onZenAd3InterstitialAdClosed does not exist\");", adName, formattedToken, earnedReward ? "true" : "false"));
                                } catch (Exception e) {
                                    LogTool.e(TAG, "Exception in CocosWrapper onAdClosed: " + e.toString());
                                }
                            }
                        });
                    }
                }, 300);
            }
        };

        // Added through addInterstitialListener. In onComplete the listeners are set up in the
        // order app-open, interstitial, rewarded, then banner.
        AdManager.getInstance().addInterstitialListener(listener);
    }
}
