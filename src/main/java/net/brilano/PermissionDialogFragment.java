/*
 * Builds an alert dialog titled with the app's label whose positive button opens the system screen
 * for granting exact-alarm scheduling. The negative button only dismisses it. The activity passed
 * to the constructor supplies the dialog's context, label and package name.
 */
package net.brilano;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

/**
 * Asks the player to allow exact alarms, which the game's local notifications need, and opens the
 * system's setting for it.
 */
public class PermissionDialogFragment extends DialogFragment {
	private final AppCompatActivity activity;

	public PermissionDialogFragment(AppCompatActivity activity) {
		this.activity = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(activity)
				.setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
				.setMessage("Allow alarms and reminders so that the game can remind you on time.")
				.setPositiveButton("Allow", (dialog, which) -> {
					// The package: URI aims the settings screen at this app alone, not at a list
					// of every app.
					Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
							Uri.parse("package:" + activity.getPackageName()));
					activity.startActivity(intent);
				})
				.setNegativeButton("Not now", null)
				.create();
	}
}
