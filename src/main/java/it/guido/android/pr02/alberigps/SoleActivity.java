package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SoleActivity extends Activity {
	private TextView testata, txtRawData, txtDirection;
	private Bitmap myImg;
	private ImageView bussola;
	private int[] orbitaSole;
	private String nazioneFuso, luce;
	private double latitudine = 360;
	private double longitudine = 360;
	private static double ANGOLO_ALBA_TRAMONTO = 90;
	private String[] settimana = new String[]{"domenica", "lunedì", "martedì", "mercoledì", "giovedì", "venerdi", "sabato"}; 

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sole);
        
        Calendar cal = Calendar.getInstance();
        nazioneFuso = cal.getTimeZone().getDisplayName();

        // resolve views from resources
        testata = (TextView)findViewById(R.id.testataView);
        testata.setText(Html.fromHtml("Soleggiamento"));
    	
        txtRawData = (TextView)findViewById(R.id.txt_info);
        txtDirection = (TextView)findViewById(R.id.txt_direction);
        bussola = (ImageView)findViewById(R.id.sole);
        txtRawData.setText("");
        txtDirection.setText("");
        

        
        Bundle extras = getIntent().getExtras();					
    	if (extras != null) {
    		latitudine = extras.getDouble("Value1", 360);
    		longitudine = extras.getDouble("Value2", 360);
       	}
   		// The 360 defaults lie outside both coordinate ranges, so a missing extra or a missing
   		// Bundle always ends up in this branch.
   		if(!(latitudine >= -90 && latitudine <= 90) || !(longitudine >= -180 && longitudine <= 180)) {
   			Toast.makeText(getBaseContext(), "MANCANO LE TUE COORDINATE: SELEZIONA LA FUNZIONE LOCALIZZA", Toast.LENGTH_LONG).show();
   			finish();
    	}
    	// immagini della posizione del sole
    	orbitaSole = new int[] {	R.drawable.sole1, 	R.drawable.sole2, R.drawable.sole3, R.drawable.sole4,
    							R.drawable.sole5, 	R.drawable.sole6, R.drawable.sole7, R.drawable.sole8,
    							R.drawable.sole9, R.drawable.sole10, R.drawable.sole11, R.drawable.sole12,
    							R.drawable.sole13};

     
        //prendo data odierna e tempo griunwitch
        Date oggi = new Date(); 
        long oggiLong = oggi.getTime();
        //prendo alba, tramonto e differenza
        Date albaDate = getAlbaTramonto(latitudine, longitudine, (new Date()), ANGOLO_ALBA_TRAMONTO, cal.getTimeZone(), true);
        Date tramontoDate = getAlbaTramonto(latitudine, longitudine, (new Date()), ANGOLO_ALBA_TRAMONTO, cal.getTimeZone(), false);
        // Polar day or night: there is no sunrise or sunset to show on this date.
        if (albaDate == null || tramontoDate == null) {
        	txtDirection.setText(Html.fromHtml("Latitudine: <b>" + String.format("%9.5f", latitudine) + "°N</b><br />"
        			+ convertDataCompleta(oggiLong) + "<br />Oggi il sole non sorge né tramonta"));
        	return;
        }
        //stabilisco formattazione d prendo sotto forma di stringa i dati con il fuso orawrio naturale 			         
	    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	    String alba = sdf.format(albaDate);
	    String tramonto = sdf.format(tramontoDate);
        //passo a numeri
        long albaLong = albaDate.getTime();
        long tramontoLong = tramontoDate.getTime();
        //calcolo differenze
        long diffLong = tramontoLong - albaLong;
        //divide l'intervallo fra alba e tramonto in 10 segmenti
        float segment = diffLong/10;
        //trovo a quale posizione sono arrivato
        float oggiSegmLong = oggiLong - albaLong;
        // For example, with sunrise at 06:00 and sunset at 18:00, one segment is 72 minutes. At
        // 09:36, 216 minutes have passed, and 216/72 gives index 3. The value is negative before
        // sunrise and above 10 after sunset.
        int quale = Math.round(oggiSegmLong/segment);
        //calcolo ore di sole
        String oreSole = convertHHMM(diffLong);

        String coord = "Latitudine: <b>" + String.format("%9.5f", latitudine) + "°N</b><br />" +
        				"Longitudine: <b>" + String.format("%9.5f", longitudine) + "°E</b>";
        luce = "Alba: <b>" + alba + "</b><br />"
			 + "Tramonto: <b>" + tramonto + "</b><br />"
			 + "Ore luce: <b>" + oreSole + "</b> ";

        String zoneUguali = "";
        Calendar date = Calendar.getInstance();
        for (String zone: getAllTimeZones(date))
        	{zoneUguali += zone;}
		
        //correggo entro limiti calcolati
        if (quale<1) {quale = 0;}
        if (quale>9) {quale = 10;}
        // These checks run after the 0..10 clamp and override it. The 30-minute checks come after
        // the 5-minute ones, so a larger gap always ends at index 12. Indices 11 and 12 select the
        // last two images.
        if (albaLong - oggiLong > 300000) {quale = 11;} // più di 5 minuti prima dell'alba
        if (albaLong - oggiLong > 1800000) {quale = 12;} // più di 30 minuti prima dell'alba
        if (oggiLong - tramontoLong > 300000) {quale = 11;} // più di 5 minuti dopo il tramonto
        if (oggiLong - tramontoLong > 1800000) {quale = 12;} // più di 30 minuti dopo il tramonto
		myImg = BitmapFactory.decodeResource(getResources(), orbitaSole[quale]);
		bussola.setImageBitmap(myImg);
		
        String responso = "";
        // Exactly one case applies. Sunrise and sunset both count as daylight, because the middle
        // test is inclusive.
        if ((oggiLong < albaLong) && (oggiLong < tramontoLong)) {
        	responso = "Il sole sorgerà fra <b>" + convertHHMMDiscorso(albaLong - oggiLong) + "</b>"; 
        }
        if ((oggiLong >= albaLong) && (oggiLong <= tramontoLong)) {
        	responso = "Il sole tramonterà fra <b>" + convertHHMMDiscorso(tramontoLong - oggiLong) + "</b>"; 
        }
        if ((oggiLong > albaLong) && (oggiLong > tramontoLong)) {
        	responso = "Il sole è tramontato da <b>" + convertHHMMDiscorso(oggiLong - tramontoLong) + "</b>"; 
        }

        txtDirection.setText(Html.fromHtml(coord + "<br />" + convertDataCompleta(oggiLong) + "<br />" + luce + "<br />" + responso));

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();   
	}


	/**
	 * Formatta data, ora e fuso orario per la visualizzazione
	 */
	private String convertDataCompleta(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		//formattatore
		DecimalFormat fmt = new DecimalFormat("+#,##0.00;-#"); 
		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes settimana, which starts at
		// domenica.
		return "Data odierna: <b>" + settimana[ (cal.get(Calendar.DAY_OF_WEEK) - 1) ] + " " + cal.get(Calendar.DAY_OF_MONTH)  + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR) + "</b><br />" +
				"Sono le: <b>" + cal.get(Calendar.HOUR_OF_DAY) + ":" + MessageFormat.format("{0,number,#00}", cal.get(Calendar.MINUTE)) + "</b><br />" +
				"Fuso: GMT " + fmt.format(cal.get(Calendar.ZONE_OFFSET)/3600000.) + " Ora legale: " + fmt.format(cal.get(Calendar.DST_OFFSET)/3600000.);
	}
	/**
	 * Toglie decimali e converte in ora convenzionale
	 */
	private String convertHHMM(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone(nazioneFuso));
		cal.setTimeInMillis(time);
	    return cal.get(Calendar.HOUR_OF_DAY) + ":" + MessageFormat.format("{0,number,#00}", cal.get(Calendar.MINUTE));
	}

	
	
	
	public String convertHHMMDiscorso(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone(nazioneFuso));
		cal.setTimeInMillis(time);
		String oreDiscorso;
		// Under one hour, only minutes are shown, with the singular form used for exactly one
		// minute.
		if (cal.get(Calendar.HOUR_OF_DAY)>0) {
			oreDiscorso = cal.get(Calendar.HOUR_OF_DAY) + ":" + MessageFormat.format("{0,number,#00}", cal.get(Calendar.MINUTE)) + " ore";
		} else {
			if (cal.get(Calendar.MINUTE) == 1) {
				oreDiscorso = cal.get(Calendar.MINUTE) + " minuto";
			} else {
				oreDiscorso = cal.get(Calendar.MINUTE) + " minuti";
				}
		}
	    return oreDiscorso;
	}

	/**
	 * Calcola l'ora di alba o tramonto per la data e la posizione indicate.
	 * Restituisce null se il sole non sorge o non tramonta in quel giorno.
	 */
	public Date getAlbaTramonto(double latitude, double longitude, Date date, double zenith, TimeZone tz, boolean isSunrise)
	{
		//COSTANTI
		double PiOver180 = Math.PI / 180;
		double One80OverPi = 180 / Math.PI;

		// ottieni il giorno dellanno, l'anno, le ore oe la longitudine in ore - PASSO 2
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.setTime(date);
		// The day of year and the year are read in tz, so the date used is the local date, not the
		// UTC date.
		calendar.setTimeZone(tz);
		
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		int year = calendar.get(Calendar.YEAR);	
		
		// The Earth turns 15 degrees per hour. For example, a longitude of 12° gives 0.8 h.
		double longitudeHour = longitude/15;

		// applica un tempo approssimativo per ogni alba e tramonto - PASSO3
		double risingTime = dayOfYear + ((6 - longitudeHour) / 24);
		double settingTime = dayOfYear + ((18 - longitudeHour) / 24); 

		// sceglie il tempo approssimativo di alba o tramonto - PASSO 4
		double t = isSunrise ? risingTime : settingTime;

		//  calcola l'angolo anomalia media solare - PASSO 5
		double sunMeanAnomaly = (0.9856003 * t) - 3.289;
		
		// calcola la longitudine per il sole - PASSO6
		double sunTrueLongitude = sunMeanAnomaly 
				+ (1.916 * Math.sin(sunMeanAnomaly * PiOver180))
				+ (0.020 * Math.sin(2 * sunMeanAnomaly * PiOver180)) 
				+ 282.634;
		// Keeps the true longitude within 0..360 degrees.
		if (sunTrueLongitude < 0) sunTrueLongitude += 360;
		if (sunTrueLongitude > 360) sunTrueLongitude -= 360;
		
		// calculate the sun's right ascension - PASSO 7
		double sunRightAscension = One80OverPi * Math.atan(0.91764 * Math.tan(sunTrueLongitude * PiOver180));
		if (sunRightAscension < 0) sunRightAscension += 360;
		if (sunRightAscension > 360) sunRightAscension -= 360;

		// porta l'AR nello stesso quadrante della longitudine e la converte in ore
		double sunTrueLongitudeQuadrant = (Math.floor(sunTrueLongitude/90)) * 90;
		double sunRightAscensionQuadrant = (Math.floor(sunRightAscension/90)) * 90;
		sunRightAscension = (sunRightAscension + (sunTrueLongitudeQuadrant - sunRightAscensionQuadrant)) / 15;
		
		// calcola la declinazione del sole - PASSO8
		double sinDeclination = 0.39782 * Math.sin(sunTrueLongitude * PiOver180);
		// The declination stays within ±90°, so its cosine is never negative.
		double cosDeclination = Math.cos(Math.asin(sinDeclination));
		
		// calcola l'angolo orario locale del sole - PASSO9
		double cosHour = (-0.01454 - (sinDeclination * Math.sin(latitude * PiOver180)))
						  / (cosDeclination * Math.cos(latitude * PiOver180));
		
		// If the absolute value of cosHour is above 1, there is no hour angle for that day and
		// latitude. The caller then gets null instead of a time.
		if (cosHour >  1) 
			return null;		// the sun never rises on this location (on the specified date)
		if (cosHour < -1) 
			return null;		// the sun never sets on this location (on the specified date)

		// converti l'angolo orario in ore - PASSO10
		double localHourAngle = 0;
		if (isSunrise)
			localHourAngle = 360 - (One80OverPi * Math.acos(cosHour));
		else 
			localHourAngle = One80OverPi * Math.acos(cosHour);
		
		// Degrees to hours, at 15 degrees per hour.
		localHourAngle /= 15;
		
		//calcola lora locale media del tramonto - PASSO 11
		double localMeanTime = localHourAngle + sunRightAscension - (0.06571 * t) - 6.622;
		
		// regola per il fuso orario - PASSO12
		double utcTime = localMeanTime - longitudeHour;
		// Wraps the UTC time back into the range 0..24 hours.
		if (utcTime < 0) utcTime += 24;
		if (utcTime > 24) utcTime -= 24;

		// Converts hours to milliseconds. For example, 5.5 h becomes 19,800,000 ms. The largest
		// value, 24 h, is 86,400,000 ms, which fits in an int.
		int returnTime = (int)(Math.floor(utcTime * 60 * 60 * 1000)) ;

		//reset - add local time - add day of year & year in case it's the next day - PASSO 13
		calendar.clear();
		calendar.setTimeZone(tz);
		calendar.add(Calendar.MILLISECOND, returnTime);
		// returnTime is a UTC time of day. Adding the zone's offset on the requested date, daylight
		// saving time included, turns it into the local time of day.
		calendar.add(Calendar.MILLISECOND, tz.getOffset(date.getTime()));
		
		// The day and year of the requested date are restored after the clear(). The time of day
		// computed above is kept.
		calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
		calendar.set(Calendar.YEAR, year);

		return calendar.getTime();
	}
	
	private List<String> getAllTimeZones(Calendar date) {
	     List<String> ret = new ArrayList<String>();
	     String[] timezones = TimeZone.getAvailableIDs();
	     for (String timezone : timezones) {
	            Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone(timezone));

	            Integer zoneHour = currentTime.get(Calendar.HOUR_OF_DAY);
	            Integer dateHour = date.get(Calendar.HOUR_OF_DAY);
	            if (zoneHour.equals(dateHour)) {
	                  ret.add(timezone);
	            }
	     }
	     return ret;
	}
}
