/*
 * Turns a dialog button press into one action fixed at construction, ignoring which button was
 * pressed; a missing settings screen is silently ignored.
 */
package app.backup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.norrotra.ayar.MainActivity;

// Dialog button actions: 0 opens the app details settings, 1 calls
// MainActivity.logout(), anything else opens the unknown app sources setting.
public final class SettingsClickListener implements DialogInterface.OnClickListener {
	public final int action;
	public final Activity activity;
	public SettingsClickListener(Activity activity, int action) { this.action = action; this.activity = activity; }
	/**
	 * The which argument is never read, so every button of the dialog runs the same action.
	 */
	@Override public final void onClick(DialogInterface dialog, int which) {
		switch (action) {
		case 0: {
			// Cases 0 and 1 require the activity to be a MainActivity, else the cast throws
			// ClassCastException.
			MainActivity host = (MainActivity) activity;
			// The package URI points the settings screen at this app.
			try { host.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
				Uri.parse("package:" + host.getPackageName()))); }
			catch (ActivityNotFoundException e) { }
		} break;
		case 1: { MainActivity host = (MainActivity) activity; host.logout(); } break;
		default: {
			// Works with any Activity, since no cast is needed.
			Activity target = this.activity;
			try { target.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
				Uri.parse("package:" + target.getPackageName()))); }
			catch (ActivityNotFoundException e) { }
		} }
	}
}
