// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
// It draws no map tiles.
package com.google.android.maps;

import android.app.Activity;

/** An activity that shows a {@link MapView}. */
public abstract class MapActivity extends Activity {

	/** Whether the activity is showing route information. */
	protected abstract boolean isRouteDisplayed();
}
