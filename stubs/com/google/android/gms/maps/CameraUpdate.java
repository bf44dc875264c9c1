// Stand-in for Google Play services (com.google.android.gms), which no registry serves as a jar.
// It keeps what the app gives it so tests can read it back, and draws no map tiles.

package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera change made by CameraUpdateFactory and applied by GoogleMap. */
public final class CameraUpdate {

	enum Kind { ZOOM_TO, ZOOM_BY, NEW_LAT_LNG, NEW_LAT_LNG_BOUNDS }

	final Kind kind;
	final float zoom;
	final LatLng target;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(Kind kind, float zoom, LatLng target, LatLngBounds bounds, int padding) {
		this.kind = kind;
		this.zoom = zoom;
		this.target = target;
		this.bounds = bounds;
		this.padding = padding;
	}
}
