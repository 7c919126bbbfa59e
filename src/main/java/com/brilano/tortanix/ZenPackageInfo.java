package com.brilano.tortanix;

/**
 * The app's package, as the game reads it through FetchPackageInfo.
 */
public class ZenPackageInfo {
	public String packageName;
	public String versionName;
	public int versionCode;
}
