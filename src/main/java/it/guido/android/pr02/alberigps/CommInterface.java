/*
 * Static helpers that format distances and speeds according to the "misura" preference, compute
 * the distance between two coordinates, and convert bitmaps to and from Base64 text. The
 * preference value "1" means kilometres, "2" statute miles and "3" nautical miles; any other value
 * leaves metres. Each formatter reads the default preferences, takes metres, converts them to the
 * chosen unit, then picks the number format by magnitude.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import net.iharder.Base64;

/**
 * Applicazioni comuni utili
 */
public class CommInterface extends Activity {

	/**
	 * Metres added by distanza when prec is false.
	 */
	public final static double accy = 80;
    /**
     * Possible values of the "misura" preference, which defaults to "1".
     */
    public final static String CHILOMETRI = "1";
    public final static String MIGLIA = "2";
    public final static String MIGLIA_NAUTICHE = "3";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	// Distanza con decimali
	public static String distFloat(float dist, Context context) {
		
		float d0 = dist;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		String misura = prefs.getString("misura", "1");

        // The absolute value makes a negative distance print as positive.
        double d1 = Math.abs(d0);
         
        float cd0 = (float) d1;
        String umi = "m";
        // Kilometres are used only above 1000 m, so 1500 m gives 1.5 km while exactly 1000 stays
        // in metres. The mile modes switch to feet below one mile, so 500 m gives 1640.4 ft.
        if (misura.equals(CHILOMETRI)) {			// Chilometri
            if (d1 > 1000) {
            	umi = "km";
            	cd0 = cd0 / 1000;
            } 
        } else if (misura.equals(MIGLIA)) {	// Miglia terrestri
            if (d1 >= 1609.344 ) {
            	umi = "mi";
               	cd0 = (float) (d1 / 1609.344);
               } else {
                cd0 = (float) (d1 * 3.2808399);
                umi = "ft";
               }
        } else if (misura.equals(MIGLIA_NAUTICHE)) {    // Miglia nautiche
            if (d1 >= 1852 ) {
            	umi = "nm";
               	cd0 = (float) (d1 / 1852);
               } else {
                cd0 = (float) (d1 * 3.2808399);
                umi = "ft";
               }
        } 
        
        // Values above 100 print without decimals, padded to width 9. For example, 1.5 km prints
        // as "      1.5 km".
        if (cd0 > 100) {
        	return (String.format(Locale.getDefault(), "%9.0f",cd0) + " " + umi);
    		} else {
            	return (String.format(Locale.getDefault(), "%9.1f",cd0) + " " + umi);
        }
		
	}
	
	// Velocita' 
	public static String velFloat(float dist, long tempo, Context context) {
		
		float d0 = dist;
		// tempo is in milliseconds and is converted to seconds here.
		float t0 = tempo / 1000f;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		String misura = prefs.getString("misura", "1");

        double d1 = Math.abs(d0);
         
        float cd0 = (float) d1;
        String umi = "m/s";
        float ct0 = t0;
        // Example: 1000 m over 360000 ms gives t0 = 360 s and ct0 = 0.1 h, so 1 km / 0.1 h = 10.0
        // Km/h. Without a matching unit the result stays in m/s.
        if (misura.equals(CHILOMETRI)) {			// Chilometri
        		umi = "Km/h";
        	    cd0 = cd0 / 1000;
            	ct0 = t0 / 3600;
         } else if (misura.equals(MIGLIA)) {	// Miglia terrestri
        	 umi = "mi/h";
            cd0 = (float) (d1 / 1609.344);
            ct0 = t0 / 3600;
         } else if (misura.equals(MIGLIA_NAUTICHE)) {    // Miglia nautiche
        	 umi = "nm/h";
 	         cd0 = cd0 / 1852;
          	 ct0 = t0 / 3600;
        } 
       
        // Float division: a tempo of 0 yields Infinity, or NaN when the distance is also 0, rather
        // than an exception.
        cd0 = cd0 / ct0;
        if (cd0 > 100) {
        	return (String.format(Locale.getDefault(), "%9.0f",cd0) + " " + umi);
    		} else {
            	return (String.format(Locale.getDefault(), "%9.1f",cd0) + " " + umi);
        }
		
	}
	
 	/* 
 	 * distanza in metri, con gestione opzione in Km o miglia
 	 */
	public static String distanza(double lat1, double longit1, double lat2, double longit2, boolean prec, Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		String misura = prefs.getString("misura", "1");
	
		double lat1_r = radianti(lat1);
		double longit1_r = radianti(longit1);
		double lat2_r = radianti(lat2);
		double longit2_r = radianti(longit2);
		
		double dist_long = longit2_r - longit1_r;
		// Earth radius is in kilometres; the result is multiplied by 1000 to get metres.
		double raggio = 6372;
		double pezzo1 = Math.cos(lat2_r) * Math.sin(dist_long);
		pezzo1 = pezzo1 * pezzo1;	
		
		double pezzo2 = Math.cos(lat1_r) * Math.sin(lat2_r) - Math.sin(lat1_r) * Math.cos(lat2_r) * Math.cos(dist_long);
		pezzo2 = pezzo2 * pezzo2;	
		
		double pezzo3 = Math.sin(lat1_r) * Math.sin(lat2_r) + Math.cos(lat1_r) * Math.cos(lat2_r) * Math.cos(dist_long);
		
		// The central angle comes from the tangent ratio of the pieces computed above; Math.abs on
		// the next line keeps the distance non-negative.
		double arc = Math.atan(Math.sqrt(pezzo1 + pezzo2) / pezzo3); 
		double distmetri = Math.abs(arc * raggio * 1000);
        double d1 = distmetri;
        
        // senza scala completa si aggiunge accy
        if (!prec) {
        	d1 = distmetri + accy;
	    }

        double cd0 = d1;
        String umi = "m";
        if (misura.equals(CHILOMETRI)) {			// Chilometri
            if (d1 > 1000 && prec) {
            	umi = "km";
            	cd0 = d1 / 1000;
            } 
        } else if (misura.equals(MIGLIA)) {	// Miglia terrestri
            if (d1 >= 1609.344  && prec) {
            	umi = "mi";
               	cd0 = (float) (d1 / 1609.344);
               } else {
                cd0 = (float) (d1 * 3.2808399);
                umi = "ft";
               }
        } else if (misura.equals(MIGLIA_NAUTICHE)) {    // Miglia nautiche
            if (d1 >= 1852 && prec) {
            	umi = "nm";
               	cd0 = (float) (d1 / 1852);
               } else {
                cd0 = (float) (d1 * 3.2808399);
                umi = "ft";
               }
        } 
        
        // Formatting uses the default locale. An imprecise result joins number and unit with "_",
        // for example 1000 m gives "     1080_m".
        if (prec) {
        	return (String.format("%9.0f",cd0) + " " + umi);
    		} else {
            	return (String.format("%9.0f",cd0) + "_" + umi);
        }
	}
	
	// Converte gradi in radianti
	
	public static double radianti (double gradi_dec) {
		
		return Math.PI * gradi_dec / 180;
	}
	
	// bitmap to string
	public static String convertBitmapString(Bitmap bm) {
	    // A null bitmap gives null.
	    if (bm == null) {
	      return null;
	    }
	    else {
	      ByteArrayOutputStream baos = new ByteArrayOutputStream();
	      // PNG is lossless, so the quality value 100 has no effect; the bytes are then
	      // Base64-encoded.
	      bm.compress(Bitmap.CompressFormat.PNG, 100, baos); //bm is the bitmap object   
	      byte[] b = baos.toByteArray();   
	      return Base64.encodeBytes(b);
	    }
	}
	
	// string to bitmap
	public static Bitmap convertStringBitmap(String myImageData) {
		Bitmap result = null;
		// Strings shorter than 4 characters, or that fail to decode, give null; BitmapFactory also
		// returns null for bytes that are not an image.
		if (myImageData.length() >= 4)
	    {
			byte[] imageAsBytes = null;
			try {
				imageAsBytes = Base64.decode(myImageData.getBytes());
			} catch (IOException e) {
				return result;
			} catch (IllegalArgumentException e) {
				return result;
			}
	        result = BitmapFactory.decodeByteArray(
	        imageAsBytes, 0, imageAsBytes.length);
	    }

	    return result;
	}
	

}
