// Stand-in for the Vungle SDK, which can't be had here: the play options of an ad. The callers
// pass null, so it holds nothing.
package com.vungle.warren;

public final class AdConfig {
}
