// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
// It draws no map tiles.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A point with a title, a snippet and an optional marker of its own. */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Sets this item's marker. Its bounds are taken relative to the item's point. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** The item's own marker, or null when the overlay's default is used. */
	Drawable getMarker() {
		return marker;
	}
}
