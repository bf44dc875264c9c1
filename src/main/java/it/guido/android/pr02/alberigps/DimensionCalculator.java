package it.guido.android.pr02.alberigps;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DimensionCalculator {
	private static DimensionCalculator mInstance = null;
	private int mScreenWidth;
	private int mTileWidth;
	/**
	 * The holder class is initialised on the first call, and JVM class initialisation makes that
	 * single creation thread-safe.
	 */
	public static DimensionCalculator getInstance() {
		return SingletonHolder.instance;
	}

	public DimensionCalculator() {
		// Obtain display info from device.
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		// Using the shorter side gives the same tile width in portrait and landscape. For example,
		// 1080 gives (1080 - 8) / 3 = 357, and integer division drops the remainder.
		mScreenWidth = Math.min(dm.widthPixels, dm.heightPixels);
		// Fit three tiles next to each other on the shorter screen side,
		//  with tiny margins between them.
		
		int numTiles = 3;
		mTileWidth = (mScreenWidth - 8) / numTiles; // margin 8 = 4 * 2
	}
	private static class SingletonHolder {
		public final static DimensionCalculator instance = new DimensionCalculator();
	}
	public int getTileWidth() {
		return mTileWidth;
	}

}
