// Stand-in for Google Play services (com.google.android.gms), which no registry serves as a jar.
// It keeps what the app gives it so tests can read it back, and draws no map tiles.

package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A line on the map, made by GoogleMap.addPolyline from a copy of its options. */
public final class Polyline {

	private final List<LatLng> points;
	private final float width;
	private final int color;

	/** Used by GoogleMap.addPolyline; not a public constructor of the real API. */
	public Polyline(PolylineOptions options) {
		points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
		width = options.getWidth();
		color = options.getColor();
	}

	// Read-back getters for tests.

	public List<LatLng> getPoints() {
		return points;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}
}
