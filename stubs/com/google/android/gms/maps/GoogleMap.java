// Stand-in for Google Play services (com.google.android.gms), which no registry serves as a jar.
// It keeps what the app gives it so tests can read it back, and draws no map tiles.

package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Map state of a SupportMapFragment: markers, polylines, camera target and zoom, map type and
 * the my-location flag, all kept for reading back. Camera updates apply at once, animated or not.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	/** Receives the map image made by {@link GoogleMap#snapshot}. */
	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private final SupportMapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private LatLng cameraTarget = new LatLng(0, 0);
	private float zoom = 2f;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void animateCamera(CameraUpdate update) {
		apply(update);
	}

	public void moveCamera(CameraUpdate update) {
		apply(update);
	}

	private void apply(CameraUpdate update) {
		switch (update.kind) {
			case ZOOM_TO:
				zoom = update.zoom;
				break;
			case ZOOM_BY:
				zoom += update.zoom;
				break;
			case NEW_LAT_LNG:
				cameraTarget = update.target;
				break;
			case NEW_LAT_LNG_BOUNDS:
				cameraTarget = new LatLng(
						(update.bounds.southwest.latitude + update.bounds.northeast.latitude) / 2,
						(update.bounds.southwest.longitude + update.bounds.northeast.longitude) / 2);
				break;
		}
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	/**
	 * Draws the fragment's map view into a bitmap of the view's size (at least 1x1) and hands it
	 * to the callback before returning.
	 */
	public void snapshot(SnapshotReadyCallback callback) {
		View view = fragment.getView();
		int width = view != null ? Math.max(1, view.getWidth()) : 1;
		int height = view != null ? Math.max(1, view.getHeight()) : 1;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (view != null) {
			view.draw(new Canvas(bitmap));
		}
		callback.onSnapshotReady(bitmap);
	}

	// Read-back getters for tests.

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getZoom() {
		return zoom;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}
}
