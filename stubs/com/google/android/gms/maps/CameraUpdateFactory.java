// Stand-in for Google Play services (com.google.android.gms), which no registry serves as a jar.
// It keeps what the app gives it so tests can read it back, and draws no map tiles.

package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes the camera changes the app uses. */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(CameraUpdate.Kind.ZOOM_TO, zoom, null, null, 0);
	}

	public static CameraUpdate zoomIn() {
		return new CameraUpdate(CameraUpdate.Kind.ZOOM_BY, 1f, null, null, 0);
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate(CameraUpdate.Kind.ZOOM_BY, -1f, null, null, 0);
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(CameraUpdate.Kind.NEW_LAT_LNG, 0f, latLng, null, 0);
	}

	/** Moves the target to the centre of the bounds; the zoom is left as it is. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(CameraUpdate.Kind.NEW_LAT_LNG_BOUNDS, 0f, null, bounds, padding);
	}
}
