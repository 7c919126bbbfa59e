// Stand-in for the AppLovin SDK, which can't be had here: the type of the video playback listener
// of an incentivized show. The callers pass null and the stand-in plays no video, so it has no
// methods.
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
}
