/*
 * Holds a metres-per-mile factor and a few shared static values.
 */
package it.guido.android.pr02.alberigps;

public final class Constants {
	private Constants() {}
	public static final float METERS_PER_MILE = 1609.344f;
	public static String DBNAME;
	public static final int SOME_NUMBER = 5;
	public static String SOME_STRING = "0.04";
}
