/*
 * Static holder for app-wide values: icon resource ids with their descriptions and display order,
 * circle drawables with matching colours, debug and tour flags, and the current database path. The
 * getters hand out the shared arrays themselves, so a write into one changes it for every caller.
 * The path in _dbase can be swapped by setDbaseAux or setDbaseDisc and put back with setDbase, as
 * the archive import does.
 */
package it.guido.android.pr02.alberigps;

import android.graphics.Color;
import android.os.Environment;

import java.io.File;

/**
 * Applicazioni comuni utili
 */

public class CommVariables {

	// Eventi
	public static final int walkIcon = R.drawable.camm01;						// Trip-Walk
    public static final int archIcon = R.drawable.arf01;						// Archivio

	// Ordinamenti
	public static final int[] orderIcons = {
		0, 18, 19, 20, 21, 8, 9, 23, 1, 2, 22,								// Alberi, Erbe, Funghi,
		3, 4, 5, 7, 24, 6, 10, 11, 12, 13, 14, 15, 16, 17};					// Animali/altre eme
	
	// Pinnini
	public static final int newIcon = R.drawable.int01;						
    /**
     * Parallel to descIcons with 25 entries each, so index i of one describes index i of the
     * other. orderIcons lists each index 0 to 24 exactly once, giving the display order.
     */
    public static final int[] selectedIcons = {R.drawable.alb01, R.drawable.gia06,
				R.drawable.fun01, R.drawable.ins01, R.drawable.far01, R.drawable.ucc01, R.drawable.pes01,
			    R.drawable.ret01,R.drawable.arb01, R.drawable.erb01, R.drawable.fos01, 
			    R.drawable.min01, R.drawable.gen01, R.drawable.gen02, R.drawable.gen03, R.drawable.gen04, 
			    R.drawable.gen05, R.drawable.gen06, R.drawable.alb02, R.drawable.alb03, R.drawable.alb04,
			    R.drawable.alb05, R.drawable.fun02, R.drawable.erb02, R.drawable.mam01
    };
    public static final String[] descIcons = {"Albero1", "Giardino", "Fungo1", "Insetto", "Farfalla", 
    		"Uccello", "Pesce", "Rettile", "Arbusto", "Erba1", "Fossile", "Minerale",
    		"Indicatore", "Segnaposto", "Quadrato", "Cerchio", "Triangolo", "Rombo",
    		"Albero2", "Albero3", "Albero4", "Albero5", "Fungo2", "Erba2", "Mammifero"};
	
	// Colori
	public static final int[] selectedCircles = {
		R.drawable.shapes_circle_rosso, R.drawable.shapes_circle_blu, R.drawable.shapes_circle_verde, 
		R.drawable.shapes_circle_azzurro, R.drawable.shapes_circle_viola, R.drawable.shapes_circle_giallo,
		R.drawable.shapes_circle_marrone, R.drawable.shapes_circle_bluscuro, R.drawable.shapes_circle_verdescuro, 
		R.drawable.shapes_circle_azzurroscuro, R.drawable.shapes_circle_violascuro, 
		R.drawable.shapes_circle_gialloscuro    	};

	/**
	 * Matches selectedCircles entry for entry, 12 each: six bright colours followed by their
	 * darker versions.
	 */
	public static final int[] selectedColors = {
		Color.RED, Color.BLUE, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.YELLOW, 
		0xff7f0000, 0xff00007f, 0xff007f00, 0xff007f7f, 0xff7f007f, 0xff7f7f00    	};
	
	// Global holder Object
	public void commVariables() {

    }
	
	// Recupera ICONE, tutti Colori, Pittogrammi
	public static int[] getOrderIcons() {
		// Returns the shared array, not a copy.
		return orderIcons;
	}	
	// Recupera ICONE, tutti Colori, Pittogrammi
	public static int getNewIcon() {
		return newIcon;
	}	
	// Recupera ICONE, tutti Colori, Pittogrammi
	public static int getArchIcon() {
		return archIcon;
	}	
	// Recupera ICONE, tutti Colori, Pittogrammi
	public static int getWalkIcon() {
		return walkIcon;
	}	
	// Recupera ICONE, tutti Colori, Pittogrammi
	public static int[] getIcons() {
		return selectedIcons;
	}	
	// Descrizione ICONE
	public static String[] getDescIcons() {
		return descIcons;
	}	
	// Recupera ICONE, tutti Colori, Pittogrammi
	public static int[] getColors() {
		return selectedColors;
	}	
	// Recupera Cerchioline Colore
	public static int[] getCircles() {
		return selectedCircles;
	}	
	
	// Funzioni di interrogazione per solo debug o test tour ------------------------
	
	public static boolean _debug = false;
	/**
	 * Flags read and written only through the getters and setters below.
	 */
	public static boolean _tour = false;
	
	public static boolean getDebug() {
		return _debug;
	}
	public static void setDebug(boolean debug) {
		_debug = debug;
	}
	
	public static boolean getTour() {
		return _tour;
	}
	public static void setTour(boolean tour) {
		_tour = tour;
	}
	
	// Database name
	public static final String DATABASE_NAME = "locsRepository";
	
	// Database name
	public static String _dbase;
	
	public static String getDbaseName() {
		return DATABASE_NAME;
	}
	/**
	 * Null until one of the setters has run.
	 */
	public static String getDbase() {
		return _dbase;
	}
	public static void setDbase(String dbname) {
		_dbase = dbname;
	}
	
	// Allieneamento eventuale database in altro file
	public static void setDbaseAux(String auxdir, String dbname) {
		// For example, ("Download", "Proj_X.db") gives <external storage>/Download/Proj_X.db.
		_dbase = Environment.getExternalStorageDirectory() + File.separator + auxdir + File.separator + dbname;
	}
	
	// Relocate disc management
	public static void setDbaseDisc(boolean qua) {
        // true places the database in a "databases" folder on external storage; false uses the
        // bare name.
        if (qua)  {
        	_dbase = Environment.getExternalStorageDirectory() + File.separator + "databases"+ File.separator + DATABASE_NAME;
        } else {	
        	_dbase = DATABASE_NAME;
        } 
	}		

}
