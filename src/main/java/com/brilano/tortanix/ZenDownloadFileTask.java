/*
 * Downloads each given URL on a background thread into a local file whose path ZenUtils builds
 * from the MD5 of the URL, and skips URLs whose file already exists. The first IOException stops
 * the remaining downloads and makes the result false. onPostExecute then runs the callback on the
 * UI thread only when every URL was downloaded or skipped. Each response is buffered fully in
 * memory before it is written.
 */
package com.brilano.tortanix;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class ZenDownloadFileTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = "ZenDownloadFileTask";
	private Activity m_activity = null;
	private IPostExecute m_postExecute = null;

	public ZenDownloadFileTask(Activity activity, IPostExecute postExecute) {
		m_activity = activity;
		m_postExecute = postExecute;
	}

	@Override
	protected Boolean doInBackground(String... url) {

		Boolean result = Boolean.TRUE;

		try {
			// Sequential, so with three URLs and a failure on the second one, the third is never
			// attempted.
			for (int i = 0; i < url.length; ++i) {
				downloadFile(url[i],
						ZenUtils.getFilePath(m_activity, ZenUtils.getMd5(url[i])));
			}
		} catch (IOException e) {
			result = Boolean.FALSE;
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A null callback means success passes unreported; failure never calls back.
		if (result && m_postExecute != null) {
			m_postExecute.execute();
		}
	}

	private void downloadFile(String urlString, String filename)
			throws IOException {
		URL url = new URL(urlString);

		// check if file exists
		File file = new File(filename);

		// Existence alone counts as done; size and content are not checked.
		if (file.exists())
			return;

		long startTime = System.currentTimeMillis();
		ZenLog.print(TAG, "begin downloading url (" + url + ").");

		URLConnection uConn = url.openConnection();
		InputStream is = uConn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		// 50 is only the starting capacity; the buffer grows as bytes are appended.
		ByteArrayBuffer baf = new ByteArrayBuffer(50);
		int current = 0;
		try {
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
		} finally {
			bis.close();
		}

		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(baf.toByteArray());
		} catch (IOException e) {
			// A partial file would be taken for a finished download later.
			file.delete();
			throw e;
		} finally {
			fos.close();
		}

		long endTime = System.currentTimeMillis();

		// Integer division, so a download of 1999 ms is logged as 1s and one under a second as 0s.
		ZenLog.print(TAG, "url (" + url + ") was downloaded in "
				+ ((endTime - startTime) / 1000) + "s");
	}

	/**
	 * Callback run on the UI thread after every URL has succeeded or been skipped.
	 */
	public interface IPostExecute {
		void execute();
	}
}
