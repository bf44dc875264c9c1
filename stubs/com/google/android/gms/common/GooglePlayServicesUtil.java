// Stand-in for Google Play services (com.google.android.gms), which no registry serves as a jar.
// It keeps what the app gives it so tests can read it back, and draws no map tiles.

package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Availability check that always finds Play services present. */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** Always answers {@link ConnectionResult#SUCCESS}. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** A dialog naming the error, or null when the code is SUCCESS (nothing to resolve). */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	/**
	 * A PendingIntent opening the Play services store page, or null when the code is SUCCESS
	 * (nothing to resolve).
	 */
	public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.google.android.gms"));
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}
}
