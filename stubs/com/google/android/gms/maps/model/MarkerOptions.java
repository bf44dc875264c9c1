// Stand-in for Google Play services (com.google.android.gms), which no registry serves as a jar.
// It keeps what the app gives it so tests can read it back, and draws no map tiles.

package com.google.android.gms.maps.model;

/** What a marker is made from; the setters chain. */
public final class MarkerOptions {

	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The icon, or null for the plain default marker. */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
