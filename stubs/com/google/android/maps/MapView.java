// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
// It draws no map tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map with no tiles: it keeps a centre, a zoom level and the satellite flag, draws its overlays
 * in list order, and offers a tap to the overlays from the top-most (last) down until one takes it.
 */
public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private GeoPoint centre = new GeoPoint(0, 0);
	private int zoomLevel = MIN_ZOOM;
	private boolean satellite;
	private float downX;
	private float downY;
	private boolean tapPending;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
		invalidate();
	}

	/** Read-back of {@link #setSatellite(boolean)}. */
	public boolean isSatellite() {
		return satellite;
	}

	/** The overlays, bottom first. The list is live: changes to it change the map. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/** A projection that follows this view's current centre and zoom. */
	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/** The point shown at the middle of the view. */
	public GeoPoint getMapCenter() {
		return centre;
	}

	GeoPoint getCenter() {
		return centre;
	}

	void setCenter(GeoPoint point) {
		centre = point;
		invalidate();
	}

	/** Sets the zoom, clamped to MIN_ZOOM..MAX_ZOOM; returns whether it changed. */
	boolean setZoom(int level) {
		int clamped = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		boolean changed = clamped != zoomLevel;
		zoomLevel = clamped;
		invalidate();
		return changed;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			tapPending = true;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (tapPending && movedTooFar(event)) {
				tapPending = false;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (tapPending && !movedTooFar(event)) {
				tapPending = false;
				dispatchTap((int) event.getX(), (int) event.getY());
			}
			tapPending = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			tapPending = false;
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private boolean movedTooFar(MotionEvent event) {
		float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		float dx = event.getX() - downX;
		float dy = event.getY() - downY;
		return dx * dx + dy * dy > slop * slop;
	}

	private void dispatchTap(int x, int y) {
		GeoPoint point = projection.fromPixels(x, y);
		List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
		for (int i = snapshot.size() - 1; i >= 0; i--) {
			if (snapshot.get(i).onTap(point, this)) {
				return;
			}
		}
	}
}
