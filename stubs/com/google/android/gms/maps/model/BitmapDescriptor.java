// Stand-in for Google Play services (com.google.android.gms), which no registry serves as a jar.
// It keeps what the app gives it so tests can read it back, and draws no map tiles.

package com.google.android.gms.maps.model;

/** A marker icon; the stand-in only knows the default marker tinted with a hue. */
public final class BitmapDescriptor {

	private final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}

	/** Read-back getter for tests: the hue given to defaultMarker, in degrees. */
	public float getHue() {
		return hue;
	}
}
