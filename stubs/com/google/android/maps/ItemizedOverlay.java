// Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
// It draws no map tiles.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items, each drawn as a marker at its point. A marker's bounds are relative to the
 * point. Subclasses call {@link #populate()} after every change to what size() and createItem()
 * answer.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so the drawable is centred across the point and ends at it at the bottom. */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int width = Math.max(0, drawable.getIntrinsicWidth());
		int height = Math.max(0, drawable.getIntrinsicHeight());
		int left = -width / 2;
		drawable.setBounds(left, -height, left + width, 0);
		return drawable;
	}

	/** Rebuilds the items from createItem(0) .. createItem(size() - 1). */
	protected final void populate() {
		items.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
	}

	protected abstract Item createItem(int index);

	public abstract int size();

	/** Called when the item at index is tapped; the answer is the tap's. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Draws the markers in item order, so the last item is on top. Draws no shadow. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Point pixel = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			mapView.getProjection().toPixels(item.getPoint(), pixel);
			int saved = canvas.save();
			canvas.translate(pixel.x, pixel.y);
			marker.draw(canvas);
			canvas.restoreToCount(saved);
		}
	}

	/**
	 * Finds the top-most item whose marker bounds, placed at the item's pixel, hold the tapped
	 * pixel (edges included), and answers onTap(index). False when no marker is hit.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		if (point == null) {
			return false;
		}
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(point, null);
		Point itemPixel = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Drawable marker = markerOf(items.get(i));
			if (marker == null) {
				continue;
			}
			projection.toPixels(items.get(i).getPoint(), itemPixel);
			Rect bounds = marker.getBounds();
			int dx = tap.x - itemPixel.x;
			int dy = tap.y - itemPixel.y;
			if (dx >= bounds.left && dx <= bounds.right && dy >= bounds.top && dy <= bounds.bottom) {
				return onTap(i);
			}
		}
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable own = item.getMarker();
		return own != null ? own : defaultMarker;
	}
}
