/*
 * Finds and shows the device's position, starting with a quick estimate and then refining it with
 * GPS readings. At creation it takes coordinates passed in by the caller or, failing that, the
 * last known location of the enabled providers (with fixed fallback coordinates), drawn in grey.
 * The Gps button registers a GPS listener that keeps the most accurate reading until one is
 * accurate enough or the sample limit set by the accuracy preference is reached. Meanwhile a
 * worker thread drives a progress bar through a static Handler, sharing static counters with the
 * listener. Coordinates can also come from the map or manual-entry screens, can be
 * reverse-geocoded online, and go back to the caller on Back.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocatorActivity extends Activity {

	/**
	 * Request codes that onActivityResult tells apart; the settings screen opened from abilitaGps
	 * uses code 0, which the switch does not handle.
	 */
	private static final int REQUEST_MAPPA = 2;
	private static final int REQUEST_IMMETTI = 3;
	
	private SharedPreferences prefs;	
	/**
	 * Accepted values of the "accuratezza" preference; onCreate maps each to a sampling profile
	 * and calls finish() for any other value.
	 */
	private static final String ACCURATEZZA_BASSA = "1";
	private static final String ACCURATEZZA_MEDIA = "2";
	private static final String ACCURATEZZA_ALTA = "3";
	private String sceltaAccy;

	private TextView testataView;
	private TextView monitorView;	
	private String coordNullText;
	private String coordText;
	private String coordBaseText;	
	private String finalText;	
	private String addstr = "";
	
	private LocationManager mlocManager = null;
	private LocationListener mlocListener;

	private boolean isSetterGps = false;
	
	private boolean isStart = false;
	/**
	 * 360.0 lies outside both valid ranges, so it marks "no coordinate"; every place that passes
	 * coordinates on checks the ranges first.
	 */
	private double latitudine = 360.0;
	private double longitudine = 360.0;
	double altitudine;
	private double accuracy;
	
	/**
	 * Position before a map selection, kept only to report how far the selection moved it.
	 */
	private double latiold = 360.0;
	private double longiold = 360.0;	
	
	private String providerOptimum;
	
	/**
	 * Starting value for accOld, large enough that the first reading of a search is kept as the
	 * best one.
	 */
	private static int ACC_MAX = 9999;
	
	/**
	 * Smallest accuracy radius, in metres, kept so far in the current search; a reading replaces
	 * the shown position only if it is no worse than this.
	 */
	double accOld;
	
	int hdop;
	
	/**
	 * maxAccy is the accuracy in metres that ends sampling; distanSegnal and millisecPause are the
	 * minimum distance and interval passed to requestLocationUpdates.
	 */
	double maxAccy;
	long distanSegnal;
	long millisecPause;
	
    /**
     * Static so that the static CustomHandler and the worker runnable can read them: nFix and
     * myProgress drive the first half of the bar, nCamp and maxCamp the second.
     */
    private static int nFix;
    private static int myProgress;
    private static int nCamp;
    private static int maxCamp;   
    
	/**
	 * Time in milliseconds of the last accepted fix; primeCoord turns it into an age in minutes.
	 */
	long timestamp;    
	
	private Uri imageUri;
	
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;	
	private Button button5;
	private Button button6;	
	
    /**
     * Static because the static nested handler must reach it; onCreate assigns it, so no tick may
     * run before then.
     */
    private static ProgressBar myProgressBar;
    private static Handler mHandler;

    /**
     * Maps progress to the bar. While no sample has been counted, each tick adds one up to 50.
     * After that the bar shows nCamp*50/maxCamp+50 with integer division: with nCamp 10 and
     * maxCamp 25 that is 10*50/25+50 = 70. With nCamp still 0 at 50, the else branch keeps it at
     * 50.
     */
    private static class CustomHandler extends Handler {
    	  @Override
    	  public void handleMessage(Message msg) {
    	    // Update the progress bar
    		  if ((myProgress < 50) && (nCamp == 0)) {
    			  // barraWait zeroes nFix and myProgress together and they only move together
    			  // here, so this check holds on each early tick.
    			  if (myProgress == nFix) {
    				  nFix = nFix + 1;
    				  myProgress = nFix;
    			  }
    		  } else {
    			  myProgress = (nCamp * 50 / maxCamp) + 50;
    		  	}
      		myProgressBar.setProgress(myProgress);
    	  }
    }
	
    /**
     * Posts one tick every 5 s to the handler. The loop ends once myProgress reaches 100 or the
     * search ends (mlocManager cleared), and any Throwable, including an interrupt, is swallowed
     * so the loop keeps going.
     */
    private Runnable myThread = new Runnable() {
    	@Override
    	public void run() {
	    	// Only resettaGps and onProviderDisabled clear mlocManager, so ending the search is
	    	// what stops this loop.
	    	while (myProgress < 100 && mlocManager != null){
	    		try {
	    			mHandler.sendMessage(mHandler.obtainMessage());
	    			Thread.sleep(5000);
	    		} catch (Throwable t) {
	    	  
	    		}
	    	}
	    }
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locator);

        // Built on the UI thread inside onCreate, so its messages run there and the worker thread
        // can safely change the progress bar through it.
        mHandler = new CustomHandler();
        
        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        
        sceltaAccy = prefs.getString("accuratezza", ACCURATEZZA_BASSA);
        
        // Each profile gets stricter than the previous one: more samples allowed (25, 50, 100), a
        // tighter target (4.5, 3.5, 2.5 m) and a longer interval between updates. After finish()
        // the rest of onCreate still runs.
        if (sceltaAccy.equals(ACCURATEZZA_BASSA)) {
        	distanSegnal = 0L;
        	millisecPause = 0L;
        	maxCamp = 25;
        	maxAccy = 4.5;
        } else if (sceltaAccy.equals(ACCURATEZZA_MEDIA)) {
        	distanSegnal = 0L;
        	millisecPause = 500L;
        	maxCamp = 50;
        	maxAccy = 3.5;
        } else if (sceltaAccy.equals(ACCURATEZZA_ALTA)) {
        	distanSegnal = 0L;
        	millisecPause = 1000L;
        	maxCamp = 100;
        	maxAccy = 2.5;
        } else { finish(); } 
        
        testataView = (TextView) findViewById(R.id.testataView);
        testataView.setText(Html
				.fromHtml("Localizza"));        
       
        monitorView = (TextView) findViewById(R.id.monitorView);
        monitorView.setText(Html
				.fromHtml("Occorre selezionare <font color='#026C27'><b>Gps</b></font> " +
						"per ottenere le proprie coordinate."));
        
        button1 = (Button) findViewById(R.id.Button1);
        button2 = (Button) findViewById(R.id.Button2);
        button3 = (Button) findViewById(R.id.Button3);
        button4 = (Button) findViewById(R.id.Button4);
        button5 = (Button) findViewById(R.id.Button5);
        button5.setVisibility(View.GONE);
        button6 = (Button) findViewById(R.id.Button6);
        button6.setVisibility(View.GONE);

        myProgressBar = (ProgressBar) findViewById(R.id.progressbar_Horizontal);  
        myProgressBar.setVisibility(View.GONE);
        
        // Placeholder shown until a position is known; extraCoord falls back to it when
        // coordBaseText is empty.
        coordNullText = "<b><big>Coordinate<br />da determinare</b></big>";
        coordText = coordNullText;
        addstr = "";
        finalText = coordText +
        		"<br /><small><small>" + addstr + "<br />"
        		+ "</small></small>";
		monitorView.setText(Html.fromHtml(finalText));
		
		nCamp = 0;
		
		// A caller may pass a starting position as Value1/Value2; missing keys default to 360.0,
		// so the range check below fails and coordBaseText stays empty.
		Bundle extras = getIntent().getExtras();
		if (extras !=null) {
			latitudine = extras.getDouble("Value1",360.0);
			longitudine = extras.getDouble("Value2",360.0);
		}
		if ((latitudine >= -90.0) && (latitudine <= 90.0)
				&& (longitudine >= -180.0) && (longitudine <= 180.0)) {
			// At this point altitudine and accuracy still hold their field defaults unless
			// something set them earlier, and those decide whether the altitude and accuracy line
			// is added.
			if ((altitudine > 0.0) || (accuracy > 0.0)) {
				coordBaseText =	"<big><b>"
		    		+ String.format("%9.5f\u00b0N",latitudine) + "</b></big>&nbsp;&nbsp;&nbsp;"
		    		+ "<big><b>"
		    		+ String.format("%9.5f\u00b0E",longitudine) + "</b></big>"
		    		+ "<br />"
		    		+ "<big><b>"
		    		+ String.format("%9.0fm s.l.m.",altitudine) + "</b></big>"
		    		+ "&nbsp;&nbsp;&nbsp;"
		    		+ "<big><b>&plusmn"
		    		+ String.format("%9.0f",accuracy) + "m</b></big>";
			} else {
				coordBaseText =	"<big><b>"
		    		+ String.format("%9.5f\u00b0N",latitudine) + "</b></big>&nbsp;&nbsp;&nbsp;"
		    		+ "<big><b>"
		    		+ String.format("%9.5f\u00b0E",longitudine) + "</b></big>";
			}
			addstr = "";
	        // The monitor still shows the placeholder coordText; the formatted coordBaseText
	        // mainly tells primeCoord to reuse these coordinates instead of asking the providers.
	        finalText = coordText +
	        		"<br /><small><small>" + addstr +
	        		"</small></small>";
			monitorView.setText(Html.fromHtml(finalText)); 
		} else { coordBaseText = ""; }
	
        primeCoord();
        
        button1.setText(Html.fromHtml("Gps"));
        // Starts a GPS search. extraCoord assigns mlocManager before barraWait starts the worker,
        // whose loop needs a non-null mlocManager; in the other order the thread could exit at
        // once.
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	button1.setVisibility(View.VISIBLE);
            	button3.setVisibility(View.VISIBLE);
            	monitorView.setVisibility(View.VISIBLE);                
            	button1.setEnabled(false);                
            	button1.setTextColor(Color.GRAY);
            	button1.setBackgroundResource(R.drawable.shapes_generic_disabled);
            	isSetterGps = false;	            		
        		extraCoord();
        		barraWait();                
        	}
        });
	            
        // Value7/Value8 carry the current coordinates, which may still be the 360.0 marker if none
        // were ever set.
        button2.setText("Mappa");
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CommVariables.setTour(false);
            	Intent i = new Intent(getBaseContext(), MappaActivity.class);
				i.putExtra("Value1","Localizza");
				i.putExtra("Value2","Tutti");
				i.putExtra("Value3","Tutti");
				i.putExtra("Value4","Tutti");				
				i.putExtra("Value5",0);
				i.putExtra("Value6",0);
				i.putExtra("Value7",latitudine);
				i.putExtra("Value8",longitudine);
				if (imageUri != null) i.putExtra("Value9",imageUri.toString());
				startActivityForResult(i, REQUEST_MAPPA);
        	}
        });
        
        button3.setText("Immetti");
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Coordinates are attached only when valid, so the entry screen receives no
            	// Value1/Value2 otherwise.
            	Intent i = new Intent(getBaseContext(), ImmettiActivity.class);
            	if ((latitudine >= -90.0) && (latitudine <= 90.0)
        				&& (longitudine >= -180.0) && (longitudine <= 180.0)) {
            		i.putExtra("Value1",latitudine);
            		i.putExtra("Value2",longitudine);
    			}
            	if (imageUri != null) i.putExtra("Value3",imageUri.toString());
            	startActivityForResult(i, REQUEST_IMMETTI);
        	}
        });    
        
        button4.setText("Localit\u00e0");
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (checkNetwork()) {
        			Geocoder geo = new Geocoder(getBaseContext(), Locale.getDefault());		
		    			List<Address> list = null;
		    			try {
		    				list = geo.getFromLocation(latitudine, longitudine, 1);
		    				if(list != null && list.size()> 0) addstr = "<font color='#200194'>Localit\u00e0 approssimativa:<br/>" + list.get(0).getAddressLine(0) + " - " + list.get(0).getAddressLine(1) + "</font>";
		    			} catch (IOException e) { }
		    			finalText = coordText +
    	            		"<br /><small>" + addstr + "</small>";
		    			monitorView.setText(Html.fromHtml(finalText));
        		} else { Toast.makeText(getBaseContext(), "LA LOCALITA' E' DISPONIBILE SOLO IN PRESENZA DELLA CONNESSIONE", Toast.LENGTH_LONG).show(); }
        	}
        });
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
	
    @Override
    protected void onStop() {
    	// Stops GPS updates whenever the activity is no longer visible; onResume restarts a search
    	// only in the return-from-settings case.
    	super.onStop();
    	resettaGps();
    }
    
	@Override
	protected void onDestroy(){
		super.onDestroy();
		resettaGps();
	}
	
    @Override
    protected void onPause() {
       	super.onPause();
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
		// Set only when the user opened the location settings from abilitaGps; it is cleared
		// first, so the search restarts once per trip to the settings.
		if (isSetterGps){
			isSetterGps = false;
			extraCoord();
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    
    // Back returns RESULT_OK with the coordinates only when they are valid; otherwise finish()
    // leaves the default cancelled result.
    if (keyCode == KeyEvent.KEYCODE_BACK)
       {
    	   Intent i = new Intent();
    	   if ((latitudine >= -90.0) && (latitudine <= 90.0)
      				&& (longitudine >= -180.0) && (longitudine <= 180.0)) {
    		   i.putExtra("Value1",latitudine);
    		   i.putExtra("Value2",longitudine);
    		   setResult(RESULT_OK, i);
    	   }
    	   finish();
           return true;
       }

      return super.onKeyDown(keyCode, msg);
    } 
    
    public  void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);   
       
        // A valid result from either screen replaces the coordinates and breaks out early. Any
        // other outcome falls through to the cancellation header and hides the progress bar.
        switch(requestCode){
          case REQUEST_MAPPA:
            if(resultCode == RESULT_OK && data!=null) {            	
            	// Saved before being overwritten so that CommInterface.distanza can report the
            	// displacement from the previous position.
            	latiold = latitudine;
				longiold = longitudine;
				
            	latitudine =  data.getDoubleExtra("Value1",360.0);
            	longitudine =  data.getDoubleExtra("Value2",360.0);
            	if ((latitudine >= -90.0) && (latitudine <= 90.0)
           				&& (longitudine >= -180.0) && (longitudine <= 180.0)) {	
            		testataView.setText(Html
    						.fromHtml("Gps<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;dati immessi da selezione su mappa</font></font></small></small>"));
            		coordText = "<big><b>" + String.format("%9.5f",latitudine) + "\u00b0N" + "</b></big>"
	        		+ "&nbsp;&nbsp;&nbsp;"
	        		+ "<big><b>" + String.format("%9.5f",longitudine) + "\u00b0E" + "</b></big>";
            		addstr = "";
            		finalText = coordText +
                    		"<br /><small><small>" + addstr +
                    		"</small></small>";
    			monitorView.setText(Html.fromHtml(finalText));            		
    			Toast.makeText(getBaseContext(), Html.fromHtml("<font color='#42ff00'>" + "COORDINATE SPOSTATE DI " + 
    					"<b>" + CommInterface.distanza(latiold,longiold,latitudine,longitudine,true,this) + "</b>" +
    							"</font>"), Toast.LENGTH_LONG).show();
    			break;
            	}
            }
            testataView.setText(Html
					.fromHtml("Gps<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;annullata immissione dati da mappa</font></font></small></small>"));
            myProgressBar.setVisibility(View.GONE); 
            break;
          case REQUEST_IMMETTI:
        	  if(resultCode == RESULT_OK && data!=null) {
        		  	latitudine =  data.getDoubleExtra("Value1",360.0);
                	longitudine =  data.getDoubleExtra("Value2",360.0);
                	if ((latitudine >= -90.0) && (latitudine <= 90.0)
               				&& (longitudine >= -180.0) && (longitudine <= 180.0)) {	
                		testataView.setText(Html
        						.fromHtml("Gps<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;dati immessi manualmente</font></font></small></small>"));
                		coordText = "<big><b>" + String.format("%9.5f",latitudine) + "\u00b0N" + "</b></big>"
    	        		+ "&nbsp;&nbsp;&nbsp;"
    	        		+ "<big><b>" + String.format("%9.5f",longitudine) + "\u00b0E" + "</b></big>";
                		addstr = "";
                		finalText = coordText +
                        		"<br /><small><small>" + addstr +
                        		"</small></small>";
        			monitorView.setText(Html.fromHtml(finalText));
        			break;
                	}
            }
        	  testataView.setText(Html
  					.fromHtml("Gps<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;annullata immissione manuale dati</font></font></small></small>"));
        	  myProgressBar.setVisibility(View.GONE); 
        	  break;    
        }
    }
	
	 /**
	  * Shows a dialog that cannot be cancelled. Its settings button sets isSetterGps and opens the
	  * system location settings, so onResume starts a new search on return; its cancel button
	  * closes the activity.
	  */
	 public void abilitaGps(){
		 final Dialog dialog = new Dialog(this);
		 
		 testataView.setText(Html
					.fromHtml("Gps"));		 	
		 
		 dialog.setContentView(R.layout.gps);
		 dialog.setTitle("Abilitazione");
		 dialog.setCancelable(false);
		 dialog.show();
		 
		 Button gpsSettings = (Button) dialog.findViewById(R.id.gps_sett_button);           
	     gpsSettings.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	isSetterGps = true;	            		
	        		dialog.dismiss();
	        		startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),0);				
	        		testataView.setText(Html
	    					.fromHtml("Gps<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;riprova di nuovo...</font></small></small>"));
	        		
	        	}
	        });
		 
		 Button gpsCancel = (Button) dialog.findViewById(R.id.gps_cancel_button);           
		 gpsCancel.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	dialog.dismiss();
	            	finish();
	            	}
		 	});	
	 }
	 
	/**
	 * Prepares and starts a GPS search. Runs primeCoord first so a greyed estimate is on screen,
	 * sets isStart so the listener samples, and keeps the screen on until the listener reports a
	 * fix.
	 */
	private void extraCoord() {

		primeCoord();
		isStart = true;
		button1.setEnabled(false);        
		button1.setTextColor(Color.GRAY);
		button1.setBackgroundResource(R.drawable.shapes_generic_disabled);
		
		testataView.setText(Html
				.fromHtml("Gps<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;attesa per il Fix...</font></small></small>"));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		
		if (coordBaseText!="") {
			coordText = "<font color='#646464'>" + coordBaseText + "</font>";
		} else { coordText = coordNullText; }
        addstr = "";
        finalText = coordText +
        		"<br /><small><small>" + addstr +
        		"</small></small>";
		monitorView.setText(Html.fromHtml(finalText));

        nCamp = 0;
        // Reset after primeCoord, which may have lowered accOld, so that the first GPS reading
        // always beats the cached estimate.
        accOld = ACC_MAX;
        
        // Registered from the UI thread, so callbacks arrive on its looper and the listener can
        // touch views directly.
        mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationListener();        
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
        		millisecPause, distanSegnal, mlocListener);
	}
	
	/**
	 * Handles GPS callbacks for a search. It counts samples, keeps the most accurate position and
	 * colours it by accuracy, and on the first reading that does not qualify as a sample it
	 * restores the UI and unregisters itself through resettaGps.
	 */
	public class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
				if (loc != null) {
					// Rounded to whole metres with round-half-even: a reading of 4.5 becomes 4.0,
					// which is within the low profile's 4.5 and ends the search.
					accuracy = Math.rint(loc.getAccuracy());
						// Sampling goes on while fewer than maxCamp samples have been taken, the
						// reading is worse than maxAccy, and isStart is set. Any other reading
						// takes the final branch, which ends the search; while isStart is set it
						// is first kept, when better, as a sample is.
						boolean campiona = (nCamp < maxCamp) && (accuracy > maxAccy) && (isStart);
						if (isStart)  {
							// Only readings that qualify as samples are counted; the reading that
							// ends the search adds nothing to nCamp.
							if (campiona) nCamp = nCamp + 1;
							if (nCamp > 0) {
								testataView.setText(Html
										.fromHtml("Gps<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;ricerca in corso ... </font><font color'#c9c9c9'><small>(" + nCamp  + ")</small></font></small></small>"));
								button1.setEnabled(false);	                            
								button1.setTextColor(Color.GRAY);
								button1.setBackgroundResource(R.drawable.shapes_generic_disabled);
							}	
							// Uses <= so a later reading of equal accuracy replaces the earlier
							// one.
							if (accuracy <= accOld) {	               	
								// Rounds to five decimals: 44.123456 becomes 4412345.6, then
								// 4412346, then 44.12346.
								latitudine = Math.rint(loc.getLatitude()*100000)/100000;
				           		longitudine = Math.rint(loc.getLongitude()*100000)/100000;
				           		altitudine = Math.rint(loc.getAltitude()*100000)/100000;
				           		timestamp = loc.getTime();
								accOld = accuracy;
				           		if ((altitudine > 0.0) || (accuracy > 0.0)) {
		               			coordBaseText =	"<big><b>"
		            		    		+ String.format("%9.5f",latitudine) + "\u00b0N</b></big>&nbsp;&nbsp;&nbsp;"
		            		    		+ "<big><b>"
		            		    		+ String.format("%9.5f",longitudine) + "\u00b0E</b></big>"
		            		    		+ "<br />"
		            		    		+ "<big><b>"
		            		    		+ String.format("%9.0f",altitudine) + "m s.l.m.</b></big>"
		            		    		+ "&nbsp;&nbsp;&nbsp;"
		            		    		+ "<big><b>&plusmn"
		            		    		+ String.format("%9.0f",accuracy) + "m</b></big>";
				           		} else { 
				           			coordBaseText =	"<big><b>"
				        		    		+ String.format("%9.5f",latitudine) + "\u00b0N</b></big>&nbsp;&nbsp;&nbsp;"
				        		    		+ "<big><b>"
				        		    		+ String.format("%9.5f",longitudine) + "\u00b0E</b></big>";
				           			
				           		}					            
				           		// Colour bands by rounded accuracy: above 15 m red, above 8 up to
				           		// 15 m orange, 8 m or less green.
				           		if (accuracy > 15) {	            		    								
									coordText =	"<font color='#ff0000'>" + coordBaseText + "</font>";
								} else {
									if (accuracy > 8) {
										coordText =	"<font color='#bf7307'>" + coordBaseText + "</font>";
									} else { coordText = "<font color='#026c27'>" + coordBaseText + "</font>"; }
								}	            		
				           		addstr = "";
								finalText = coordText +
		    	            		"<br /><small><small>" + addstr +
		    	            		"</small></small>";
								monitorView.setText(Html.fromHtml(finalText));	
							}
					}
					// Ends the search. It redraws the best kept coordText, restores the Gps
					// button, clears the keep-screen-on flag and hides the bar; resettaGps then
					// removes updates and clears mlocManager, which also stops the progress
					// thread.
					if (!campiona) {
						isStart = false;
						
						addstr = "";
						finalText = coordText +
		            		"<br /><small><small>" + addstr +
		            		"</small></small>";
						monitorView.setText(Html.fromHtml(finalText));
						
						testataView.setText(Html
								.fromHtml("Gps<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;ottenuto Fix</font></small></small>"));
						
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						
						myProgressBar.setVisibility(View.GONE);
				        button1.setEnabled(true);
				        button1.setTextColor(Color.BLACK);
				        button1.setBackgroundResource(R.drawable.shapes_generic);
	        			nCamp = 0;
	        			button1.setText("Gps");
	        			resettaGps();                 	
	        		}
				}
		}
			
			@Override
	        public void onProviderDisabled(String provider) {
				// Unregisters the listener and clears mlocManager, which stops the progress loop;
				// unlike resettaGps it leaves nCamp, accOld and the Gps button as they are.
				if (mlocManager!= null) {
					if (mlocListener!= null) {
						try {
				    		mlocManager.removeUpdates(mlocListener);
				    		mlocManager = null;
				    	} catch (Exception e) {}
					}
				}
	        }

	        @Override
	        public void onProviderEnabled(String provider) {
	        	Toast.makeText(getApplicationContext(), 
	    				"Abilitato Gps", 
	    				Toast.LENGTH_LONG
	    				).show();
	        }

	        @Override
	        public void onStatusChanged(String provider, int status, Bundle extras) {
	        }
	}
	
	/**
	 * Stops the search and re-enables the Gps button. The whole body is guarded by a non-null
	 * mlocManager, so a second call, as when onDestroy follows onStop, does nothing. If
	 * removeUpdates throws, mlocManager stays set.
	 */
	private void resettaGps() {
		if (mlocManager!= null) {
			if (mlocListener!= null) {
				try {
		    		mlocManager.removeUpdates(mlocListener);	    		
		    		mlocManager = null;
		    	} catch (Exception e) {}
			}
        	nCamp = 0;
        	accOld = ACC_MAX;
        	button1.setEnabled(true);
	        button1.setTextColor(Color.BLACK);
	        button1.setBackgroundResource(R.drawable.shapes_generic);
		}
	}
	
    /**
     * Zeroes the progress counters before starting a new worker thread, so the handler's first
     * branch starts counting from 0.
     */
    private void barraWait () {
    	nFix = 0;
        myProgress = 0;
        myProgressBar.setVisibility(View.VISIBLE); 
  
        Thread myNuovoThread = new Thread(myThread);
        myNuovoThread.start();
    }
	
    /**
     * Builds the quick estimate. If no coordinates exist yet, it scans the last known location of
     * each enabled provider; otherwise it reuses coordBaseText. With no location from any provider
     * it sets fixed fallback coordinates, and in every case it draws the result in grey.
     */
    private void primeCoord () {
        	if (coordBaseText == "") {
	        	accOld = ACC_MAX;
	        	
	        	String locContext = Context.LOCATION_SERVICE;
	 	        if( mlocManager == null ) mlocManager = (LocationManager)getSystemService(locContext);
	        	
	        	Location loc;
	        	List<String> listaProviders = mlocManager.getProviders(true);
	        	for (int l = 0; l < listaProviders.size(); l++) {  
	        		loc = mlocManager.getLastKnownLocation(listaProviders.get(l));
	        		if (loc != null) {
	        			testataView.setText(Html
	    							.fromHtml("Localizza<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Fix rapido da " + listaProviders.get(l) +  "</font></small></small>"));
	        			// Accepts a location that beats the best accuracy or when the last
	        			// accepted fix is under ten minutes old, using integer minutes. timestamp
	        			// starts at 0, so the first test depends on accuracy only. Once a fix
	        			// taken 9.9 minutes ago is accepted (age 9), later providers are accepted
	        			// whatever their accuracy, so the last one listed wins.
	        			if ((loc.getAccuracy() < accOld) || (((new Date().getTime() - timestamp) / (60 * 1000)) < 10L)) {
	        				latitudine = loc.getLatitude();
	        				longitudine = loc.getLongitude();
	        				altitudine = loc.getAltitude();
	        				accuracy = loc.getAccuracy();
	        				timestamp = loc.getTime();
	        				providerOptimum = listaProviders.get(l);
	        				accOld = accuracy;	            				
	        			   	coordBaseText = "<big><b>" + String.format("%9.5f",latitudine) + "\u00b0N" + "</b></big>"
				                    	+ "&nbsp;&nbsp;&nbsp;"
				                    	+ "<big><b>" + String.format("%9.5f",longitudine) + "\u00b0E" + "</b></big>";
				                    if ((altitudine > 0.0) || (accuracy > 0.0)) {
				                    	coordBaseText = coordBaseText
				                    	+ "<br />"
				                    	+ "<big><b>" + String.format("%9.0f",altitudine) + "m s.l.m.</b></big>"
				                    	+ "&nbsp;&nbsp;&nbsp;"
				                    	+ "<big><b>" + "&plusmn" + String.format("%9.0f",accuracy) + "m" + "</b></big>";
				                    }
				                    // Adds the fix age in whole minutes: 125000 ms old gives
				                    // 125000/60000 = 2, shown as " (2')".
				                    coordBaseText = coordBaseText
				                    	+ " (" + ((new Date().getTime() - timestamp) / (60 * 1000)) + "')";                
				        		}
							}
	        		}
	            	if (coordBaseText !="") {
	        			coordText = "<font color='#646464'>" + coordBaseText + "</font>";
	        			testataView.setText(Html
		    						.fromHtml("Gps<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;ottenuto Fix rapido da " + providerOptimum +  "</font></small></small>"));	        			
	        		} else {
	        			// no last known location: fall back to Bologna
    					latitudine = 44.49378;
    					longitudine = 11.34299;
	        			coordBaseText =
	        				"<big><b>" + String.format("%9.5f",latitudine) + "\u00b0N" + "</b></big>"
	                    	+ "&nbsp;&nbsp;&nbsp;"
	                    	+ "<big><b>" + String.format("%9.5f",longitudine) + "\u00b0E" + "</b></big>";
	        			coordText = "<font color='#646464'>" + coordBaseText + "</font>";
	        				testataView.setText(Html
		    							.fromHtml("Gps<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;non ottenuto Fix rapido</font><br />&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color='#646464'>" + "Impostate coordinate di Bologna" + "</font></small></small>"));
	                }
	        	} else {
	        		coordText = "<font color='#646464'>" + coordBaseText + "</font>";
        			testataView.setText(Html
	    						.fromHtml("Gps<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Fix rapido in memoria</font></small></small>"));
	        	}
        	addstr = "";
			finalText = coordText +
        		"<br /><small><small>"  + addstr +
        		"</small></small>";
        	monitorView.setText(Html.fromHtml(finalText));
        }
    
	/**
	 * Returns true only when an active network exists and reports both available and connected;
	 * button4 uses it to decide whether to try geocoding.
	 */
	public boolean checkNetwork() {
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
	    NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isAvailable()&& networkInfo.isConnected()) { return true; }
    	return false;
	}
}
