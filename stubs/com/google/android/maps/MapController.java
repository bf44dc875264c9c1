// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
// It draws no map tiles.
package com.google.android.maps;

/** Moves and zooms its {@link MapView}. Changes apply at once; nothing is animated. */
public final class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on the point. */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Sets the zoom level, clamped to the map's range. */
	public void setZoom(int zoomLevel) {
		mapView.setZoom(zoomLevel);
	}

	/** Zooms in one level; returns false when already at the highest level. */
	public boolean zoomIn() {
		return mapView.setZoom(mapView.getZoomLevel() + 1);
	}

	/** Zooms out one level; returns false when already at the lowest level. */
	public boolean zoomOut() {
		return mapView.setZoom(mapView.getZoomLevel() - 1);
	}
}
