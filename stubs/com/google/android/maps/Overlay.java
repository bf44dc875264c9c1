// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
// It draws no map tiles.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over a {@link MapView}, which may also answer taps. */
public abstract class Overlay {

	/** Draws this overlay. The map view calls it with shadow false, in list order. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Offered a tap on the map; returning true stops the tap from reaching lower overlays. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
