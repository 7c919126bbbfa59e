/*
 * Lets native game code pick an image from the device and saves it as a JPEG at a path that the
 * native code supplies. show checks its arguments, keeps the activity and destination in the
 * singleton, and starts a picker, first ACTION_PICK on external images and then a GET_CONTENT
 * chooser. The pick returns through onActivityResult, which the hosting activity must call with
 * its results. That method resolves a file path, decodes a downsampled bitmap, rotates it by its
 * EXIF tag and writes it out. Each outcome reaches native OnImageSaved on the GL thread: 0
 * success, -1 failure or no picker, -2 no activity, -3 no path.
 */
package com.brilano.tortanix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class ZenImagePicker {
	/**
	 * Request code that tags this picker's result; other request codes are ignored in
	 * onActivityResult.
	 */
	private final static int OPEN_IMAGE_RESULT = 9365690;

	private static ZenImagePicker instance = null;

	/**
	 * Set by show and read when the result arrives, so a second show before the first returns
	 * redirects the save to the newer path.
	 */
	private Activity mActivity = null;
	private String mImagePath = null;

	private static final String IMAGE_TYPE = "image/*";

	private ZenImagePicker() {

	}

	public static ZenImagePicker getInstance() {
		if (instance == null) {
			instance = new ZenImagePicker();
		}

		return instance;
	}

	public void show(Activity activity, String imagePath) {
		if (activity == null) {
			sendResult(-2, "TortaNix, Internal error, activity not initialized.");
			return;
		}

		if (imagePath == null) {
			sendResult(-3, "Invalid parameter: imagePath");
			return;
		}

		mActivity = activity;
		mImagePath = imagePath;
		openPhotos();
	}

	/**
	 * resultCode is not checked. A null data intent, as from a cancelled pick, ends without any
	 * callback to native code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case OPEN_IMAGE_RESULT:
			if (data == null) {
				break;
			}

			try {
				String filePath = getPhotoPathByLocalUri(data);
				Bitmap image = compressImageFromPath(filePath);
				// Runs after downsampling, so the rotation works on the smaller bitmap.
				image = autoFixOrientation(image, filePath);

				saveMyBitmap(image);

				sendResult(0, "success");
			} catch (Exception e) {
				e.printStackTrace();
				sendResult(-1, e.toString());
			}
		}
	}

	/**
	 * Posts to the GL thread so native code is called there rather than on the caller's thread.
	 */
	private void sendResult(final int status, final String msg) {
		TortaNix.AsyncRunOnGLThread(new Runnable() {
			@Override
			public void run() {
				OnImageSaved(status, msg);
			}
		});
	}

	private void saveMyBitmap(Bitmap bitmap) throws Exception {
		// Opens the destination for overwrite, replacing any earlier file at mImagePath.
		FileOutputStream fOut = new FileOutputStream(new File(mImagePath));
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
			fOut.flush();
		} finally {
			fOut.close();
		}
	}

	private void openPhotos() {
		// The browser chooser is tried only when no activity handles the direct pick.
		if (!openPhotosNormal()) {
			if (!openPhotosBrowser()) {
				sendResult(-1, "Photos Browser Not Found!");
			}
		}
	}

	private boolean openPhotosNormal() {
		Intent i = new Intent(Intent.ACTION_PICK, null);
		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_TYPE);
		try {
			ZenImagePicker.safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(mActivity, i, OPEN_IMAGE_RESULT);
			return true;
		} catch (ActivityNotFoundException ex) {
			return false;
		}
	}

	private boolean openPhotosBrowser() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType(IMAGE_TYPE);

		// Shows a system chooser over every app that handles GET_CONTENT for images.
		final Intent chooserIntent = Intent.createChooser(i, null);
		try {
			ZenImagePicker.safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(mActivity, chooserIntent, OPEN_IMAGE_RESULT);
			return true;
		} catch (ActivityNotFoundException ex) {
			return false;
		}
	}

	private String getPhotoPathByLocalUri(final Intent data) throws Exception {
		String absolutePicPath = "";

		final String[] filePathColumn = { MediaStore.MediaColumns.DATA };
		// Asks the content resolver for the DATA column of the chosen URI, which yields a file
		// path when the provider supplies one.
		Uri selectedImage = data.getData();
		Cursor cursor = mActivity.getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
		// part of the image selected cannot use general method
		if (cursor == null) {
			Uri uri = data.getData();
			if (uri == null) {
				throw new Exception("Failed to get uri data");
			}
			// Without a cursor the URI's own path is used, and an empty path is an error.
			absolutePicPath = uri.getPath();
			if (absolutePicPath.length() <= 0) {
				throw new Exception(
						"Failed to get photo path from external photo browsers");
			}
		} else {
			// general method
			try {
				cursor.moveToFirst();
				final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// getColumnIndex returns -1 when the provider has no DATA column.
				if (columnIndex < 0)
					throw new Exception("Invalid index, failed to get picture path.");

				absolutePicPath = cursor.getString(columnIndex);
			} finally {
				cursor.close();
			}
		}
		return absolutePicPath;
	}
	
	/**
	 * Logs the call, does nothing for a null intent, and otherwise starts the activity for a
	 * result with the given request code.
	 */
	public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity main, Intent i, int op){
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (i == null)
			return;
		main.startActivityForResult(i, op);
	}

	private Bitmap compressImageFromPath(String imagePath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// decrease memory, use 16-bit pixels
		newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		// decrease memory, do not load pixel memory
		newOpts.inJustDecodeBounds = true;

		// First pass reads only outWidth and outHeight; no pixels are allocated.
		BitmapFactory.decodeFile(imagePath, newOpts);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager w = mActivity.getWindowManager();
		w.getDefaultDisplay().getMetrics(metrics);

		// get screen width and height
		float screenWidth = metrics.widthPixels;
		float screenHeight = metrics.heightPixels;

		// get bitmap width and height
		int imageWidth = newOpts.outWidth;
		int imageHeight = newOpts.outHeight;

		int sampleSize = 1;
		// Example: a 4000x3000 image with widthPixels 1080 and heightPixels 1920 gives
		// widthRatio = 4000/1620 = 2 and heightRatio = 3000/2880 = 1, so sampleSize = 2.
		int widthRatio = (int) (imageWidth / (screenWidth * 1.5));
		int heightRatio = (int) (imageHeight / (screenHeight * 1.5));

		// The larger ratio wins, but only when the smaller is at least 1. A 3000x1000 image on a
		// 1080x1920 screen gives widthRatio 1 and heightRatio 0, so sampleSize stays 1.
		if (heightRatio > widthRatio && widthRatio >= 1) {
			sampleSize = heightRatio;
		} else if (widthRatio >= heightRatio && heightRatio >= 1) {
			sampleSize = widthRatio;
		}

		newOpts.inSampleSize = sampleSize;

		// Second pass decodes the pixels at the chosen sample size with 16-bit RGB_565.
		newOpts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imagePath, newOpts);
	}

	private Bitmap autoFixOrientation(final Bitmap bitmap, final String imagePath)
			throws Exception {
		final ExifInterface exif = new ExifInterface(imagePath);
		// A missing orientation tag counts as normal orientation.
		final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		int rotateAngle = 0;
		// The EXIF orientations ROTATE_180, ROTATE_90 and ROTATE_270 turn the image by 180, 90 and
		// 270 degrees. Any other value keeps it as is.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotateAngle = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotateAngle = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotateAngle = 270;
			break;
		default:
			break;
		}
		final Matrix matrix = new Matrix();
		matrix.preRotate(rotateAngle);
		// The bitmap is always rebuilt through the matrix, with filtering, even when rotateAngle
		// is 0.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * Implemented in native code and called on the GL thread with a status code and a message.
	 */
	private native static void OnImageSaved(int resultFlag, String description);
}
