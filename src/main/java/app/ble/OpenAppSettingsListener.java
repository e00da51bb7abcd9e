/*
 * Dialog button handler that opens the system app-details settings screen for the activity's own
 * package; which button was clicked is not consulted.
 */
package app.ble;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class OpenAppSettingsListener implements DialogInterface.OnClickListener {
	public final Activity activity;

	public OpenAppSettingsListener(Activity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialogInterface, int which) {
		Activity activity = this.activity;
		Intrinsics.checkNotNullParameter(activity, "$activity");
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}
}
