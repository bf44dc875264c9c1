// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
// It draws no map tiles.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between screen pixels and points with the Web Mercator projection. At zoom level z the
 * whole world is 256 * 2^z pixels wide and high. The map centre sits at the view's middle pixel
 * (getWidth() / 2, getHeight() / 2), which is (0, 0) before layout. It reads the view's current
 * centre and zoom on every call, so one Projection stays valid after the map moves or zooms.
 */
public final class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/** The point under the pixel (x, y) of the view. */
	public GeoPoint fromPixels(int x, int y) {
		double worldSize = worldSize();
		GeoPoint centre = mapView.getCenter();
		double worldX = worldX(centre, worldSize) + x - mapView.getWidth() / 2;
		double worldY = worldY(centre, worldSize) + y - mapView.getHeight() / 2;
		double longitude = (worldX / worldSize - 0.5) * 360.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY / worldSize))));
		return new GeoPoint(toInt(latitude * 1E6), toInt(longitude * 1E6));
	}

	/** The pixel of the view where the point lies, stored in out (or a new Point if out is null). */
	public Point toPixels(GeoPoint point, Point out) {
		double worldSize = worldSize();
		GeoPoint centre = mapView.getCenter();
		double x = worldX(point, worldSize) - worldX(centre, worldSize) + mapView.getWidth() / 2;
		double y = worldY(point, worldSize) - worldY(centre, worldSize) + mapView.getHeight() / 2;
		Point result = out != null ? out : new Point();
		result.set(toInt(x), toInt(y));
		return result;
	}

	private double worldSize() {
		return 256.0 * (1 << mapView.getZoomLevel());
	}

	private static double worldX(GeoPoint point, double worldSize) {
		return (point.getLongitudeE6() / 1E6 / 360.0 + 0.5) * worldSize;
	}

	private static double worldY(GeoPoint point, double worldSize) {
		double latitude = Math.toRadians(point.getLatitudeE6() / 1E6);
		double mercator = Math.log(Math.tan(Math.PI / 4 + latitude / 2));
		return (0.5 - mercator / (2 * Math.PI)) * worldSize;
	}

	private static int toInt(double value) {
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(value)));
	}
}
