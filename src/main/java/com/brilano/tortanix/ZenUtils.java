package com.brilano.tortanix;

import android.app.Activity;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ZenUtils {
	/**
	 * A file of that name in the app's files folder.
	 */
	public static String getFilePath(Activity activity, String fileName) {
		return new File(activity.getFilesDir(), fileName).getAbsolutePath();
	}

	/**
	 * The MD5 of the text as 32 lower-case hex digits.
	 */
	public static String getMd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
