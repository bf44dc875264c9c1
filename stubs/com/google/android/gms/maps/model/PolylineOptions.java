// Stand-in for Google Play services (com.google.android.gms), which no registry serves as a jar.
// It keeps what the app gives it so tests can read it back, and draws no map tiles.

package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a polyline is made from; the setters chain. */
public final class PolylineOptions {

	private final List<LatLng> points = new ArrayList<>();
	private float width = 10f;
	private int color = 0xff000000;

	public PolylineOptions() {
	}

	public PolylineOptions add(LatLng... added) {
		Collections.addAll(points, added);
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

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
