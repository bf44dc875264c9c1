// Stand-in for Google Play services (com.google.android.gms), which no registry serves as a jar.
// It keeps what the app gives it so tests can read it back, and draws no map tiles.

package com.google.android.gms.maps.model;

/** A marker on the map, made by GoogleMap.addMarker from a copy of its options. */
public final class Marker {

	private LatLng position;
	private final String title;
	private String snippet;
	private final BitmapDescriptor icon;

	/** Used by GoogleMap.addMarker; not a public constructor of the real API. */
	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
		icon = options.getIcon();
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	// Read-back getters for tests.

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The icon, or null for the plain default marker; its hue is getIcon().getHue(). */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
