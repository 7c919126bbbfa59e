package net.brilano;

import android.content.Intent;
import android.os.Bundle;

import com.brilano.tortanix.TortaNix;
import com.brilano.tortanix.ZenCocos2dxActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's launcher activity.
 */
public class ZenGameActivity extends ZenCocos2dxActivity {
	/**
	 * The running game activity; null before it is created and after it is destroyed.
	 */
	public static ZenGameActivity app = null;

	private static final String[] LAUNCH_EXTRAS = {"extra_tid", "extra_notificationTime", "extra_launchTime", "extra_isLaunchFromThis"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		readLaunch(getIntent());
		TortaNix.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readLaunch(intent);
	}

	/**
	 * What launched the game, for ZNativeUtil to report: the deep link it was opened with, and the
	 * extras of a tapped local notification (AlarmReceiver) as a JSON object.
	 */
	private static void readLaunch(Intent intent) {
		if (intent == null) {
			return;
		}
		if (intent.getData() != null) {
			ZNativeUtil.setDeepLinkUrl(intent.getData().toString());
		}
		if ("true".equals(intent.getStringExtra("extra_isLaunchFromThis"))) {
			JSONObject launch = new JSONObject();
			try {
				for (String extra : LAUNCH_EXTRAS) {
					launch.put(extra, intent.getStringExtra(extra));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ZNativeUtil.setLaunchNotification(launch.toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app == this) {
			app = null;
		}
	}
}
