package net.brilano;

import android.os.Bundle;

import com.brilano.tortanix.TortaNix;
import com.brilano.tortanix.ZenCocos2dxActivity;

/**
 * The game's launcher activity.
 */
public class ZenGameActivity extends ZenCocos2dxActivity {
	/**
	 * The running game activity; null before it is created and after it is destroyed.
	 */
	public static ZenGameActivity app = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		TortaNix.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app == this) {
			app = null;
		}
	}
}
