// Stand-in for Google Play services (com.google.android.gms), which no registry serves as a jar.
// It keeps what the app gives it so tests can read it back, and draws no map tiles.

package com.google.android.gms.common;

/** Result codes of the Play services availability check; only SUCCESS is used. */
public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
