/*
 * Shows a map around a position passed in by the launching intent. Depending on the mode extras,
 * it also plots stored points from the Common and Custom tables, rings coloured by group, and lets
 * a tap either return coordinates or open a record card. onCreate reads the extras, places the
 * own-position marker and picks one loader. medieCoord then computes the bounding box and centre
 * of the loaded points, and onCreate's zoom loop compares that box with screenSize. The loaders
 * fill the parallel htmDett* arrays in the same order as the overlay items, and ColorOverlay,
 * medieCoord and the card dialog all read them by that index. Results reach the caller through
 * setResult, either a tapped coordinate pair or a saved image URI.
 */
package it.guido.android.pr02.alberigps;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MappaActivity extends MapActivity {
	private String			value1;
	private String			value2;
	private String			value3;
	private String			value4;
	private int				value5;
	/**
	 * Used by ColorOverlay as an index into CommVariables.getColors() when value4 is not "Tutti",
	 * so the caller must send a value within that array.
	 */
	private int				value6;
	private String			value9;
	private Uri				imageUri;

	private int				width;
	private int				height;

	/**
	 * Screen density factor that multiplies spessCirc and dimensCirc, so rings keep their physical
	 * size; at density 2 the ring radius is 3*2 = 6 px with a 4 px stroke.
	 */
	private float			ds;
	private float			spessCirc;
	private float			dimensCirc;
	/**
	 * Defaults to 360 when the extra is missing, a value outside every valid coordinate that
	 * onCreate's range check rejects.
	 */
	private double			miaLatitude;
	private double			miaLongitude;
	/**
	 * After medieCoord, the midpoint of the points' bounding box, which is also the map centre and
	 * the end of MyOverlay's line.
	 */
	private double			mediaLat;
	private double			mediaLon;
	private double			minLat;
	private double			maxLat;
	private double			minLon;
	private double			maxLon;
	/**
	 * Scratch locations shared by medieCoord and screenSize; every use sets all four coordinates
	 * before calling distanceTo, so no value carries over between measurements.
	 */
	private Location		measureFrom;
	private Location		measureTo;
	/**
	 * Metres spanned by the screen across its middle row and down its middle column at the current
	 * zoom, refreshed by screenSize.
	 */
	private float			screenLarg;
	private float			screenLung;
	/**
	 * Metres spanned by the points' bounding box east–west and north–south; they stay 0 until
	 * medieCoord runs, so with no points the zoom loop stops at level 20.
	 */
	private float			objLarg;
	private float			objLung;
	/**
	 * Parallel arrays: entry k describes the record shown by overlayItem[k], which is also item k
	 * of itemizedOverlay, so a tap index reads the matching record.
	 */
	private String[]		htmDettTab;
	private int[]			htmDettInd;
	private double[]		htmDettLat;
	private double[]		htmDettLon;
	private String[]		htmDettProj;
	private String[]		htmDettGru;
	private String[]		htmDettTit;
	private String[]		htmDettDes;
	private double			medpesLat;
	private double			medpesLon;
	private int				numIcon;
	private int				numGru;
	private String			mioname;
	private String			miadesc;
	private String			misura;
	/**
	 * Unit codes stored in the "misura" preference, with kilometres as the default.
	 */
	public static final String	CHILOMETRI		= "1";
	public static final String	MIGLIA			= "2";
	public static final String	MIGLIA_NAUTICHE	= "3";

	private MapView		mapView;
	private Projection	projection;
	private MapController controller;
	private OverlayItem[] 		overlayItem;
	private OverlayItem 		overlayMioItem;
	private List<Overlay>		mapOverlays;
	private Drawable			drawableMio;
	private MappaOverlay 		itemizedOverlay;
	private MappaOverlay 		itemizedQuiOverlay;
	private MyOverlay			myoverlay;
	private SharedPreferences 	prefs;
	
	private Button				plusButton;
	private Button				minusButton;
	private Button				satButton;
	private Button				scrButton;
	/**
	 * True while the street map is shown; satButton flips it together with the map mode and its
	 * own label.
	 */
	private boolean				isSatOff = true;
	
	private Context 		mContext;
	private String addstr;
	/**
	 * Request code used when the card activity is started from DialogScheda.
	 */
	private static final int REQUEST_MOSTRA = 6;
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Anchors the drawable's bottom centre on the map point: a 32x40 icon gets bounds
	 * (-16,-40,16,0), so the icon stands above the point.
	 */
	public static Drawable boundCenter(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(width / -2, -height, width / 2, 0);
        return drawable;
    }
	
	/**
	 * Confirms a tapped coordinate pair; "Imposta" returns it as doubles under Value1 and Value2
	 * with RESULT_OK and closes the activity, while "Annulla" only closes the dialog.
	 */
	private void DialogCoordinate(final double latitud, final double longitud, String addstr) {
	      final Dialog dialog = new Dialog(mContext);
	      final double lati = latitud;
	      final double longi = longitud;
	      dialog.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog);
	      dialog.setContentView(R.layout.dialog_map);
	      dialog.setTitle(Html.fromHtml("<font color='#026C27'><big><b>Rilevamento</b></big></font>"));
	      TextView text=(TextView) dialog.findViewById(R.id.text);
	      // %9.5f keeps five decimals, so 45.1234567 is shown as " 45.12346".
	      String info=  "<big>Localizzato sulla mappa: <br /><b>"+
	    		  String.format("%9.5f", latitud)+
	    		  "\u00b0N&nbsp;&nbsp;&nbsp;"+String.format("%9.5f", longitud)+
	    		  "\u00b0E</b></big><br />";

	      // imageUri comes from the Value9 extra; the dialog mentions it so the choice is made
	      // knowing an image is already attached.
	      if (imageUri != null) {
	    	  info = info + "<br /><font color='#ff0000'>Presente immagine: "+imageUri.toString() +"</font>";
	      }
	      text.setText(Html.fromHtml(info));
	      
	      Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonOK);
	      dialogButton1.setText("Imposta");
	      Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonAnnulla);
	      dialogButton2.setText("Annulla");


	      // if button is clicked, close the custom dialog
	      dialogButton1.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
		    	  Intent i=new Intent(); 
		    		  i.putExtra("Value1", lati);
		    		  i.putExtra("Value2", longi);
		    		    // The result is set before finish so the caller receives the coordinates
		    		    // when this activity closes.
		    		    setResult(RESULT_OK,i);
		            finish();
	              dialog.dismiss();
	          }
	      });
	      dialogButton2.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	              dialog.dismiss();
	          }
	      });

	      dialog.show();
	   }
	
	/**
	 * Offers to save the map as an image; "Salva" lets screenshot set the result before finishing,
	 * and "Annulla" finishes with no result set, which the caller sees as RESULT_CANCELED.
	 */
	private void DialogShot() {
	      final Dialog dialog = new Dialog(mContext);
	      dialog.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog);
	      dialog.setContentView(R.layout.dialog_map);
	      dialog.setTitle(Html.fromHtml("<font color='#026C27'><big><b>Immagine</b></big></font>"));
	      TextView text=(TextView) dialog.findViewById(R.id.text);
	      String info=  "<big>Richiesta immagine della mappa</big><br />";
	      text.setText(Html.fromHtml(info));
	      
	      Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonOK);
	      dialogButton1.setText("Salva");
	      Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonAnnulla);
	      dialogButton2.setText("Annulla");


	      // if button is clicked, close the custom dialog
	      dialogButton1.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
		    	  screenshot();
		            finish();
	              dialog.dismiss();
	          }
	      });
	      dialogButton2.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  finish();
	              dialog.dismiss();
	          }
	      });
	      dialog.show();
	   }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);	
    	misura = prefs.getString("misura", CHILOMETRI);
		// Ring stroke and radius in density-independent units, scaled by ds in ColorOverlay.
		spessCirc = 2;
		dimensCirc = 3;

		// The provider name is irrelevant: these objects only hold coordinates for distanceTo.
		measureFrom = new Location("none");
		measureTo = new Location("none");

		ds = getApplicationContext().getResources().getDisplayMetrics().density;
		
		// finish only schedules the close, so the rest of onCreate still runs after this toast.
		if (!checkNetwork()) {
            Toast.makeText(getBaseContext(), 
            		"LA MAPPA E' DISPONIBILE SOLO IN PRESENZA DELLA CONNESSIONE", 
            		Toast.LENGTH_LONG).show();
			finish();
		}

		// Both layouts must define the plus, minus, sat, scr and mapview ids looked up below.
		if (CommVariables.getDebug())		
			setContentView(R.layout.mappa_prova);
		else
			setContentView(R.layout.mappa_produzione);
		
		
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			value1 = extras.getString("Value1");
			value2 = extras.getString("Value2");
			value3 = extras.getString("Value3");
			value4 = extras.getString("Value4");
			value5 = extras.getInt("Value5");
			value6 = extras.getInt("Value6");
			miaLatitude = extras.getDouble("Value7",360);
			miaLongitude = extras.getDouble("Value8",360);
			value9 = extras.getString("Value9");
			// Value9, when present, is the string form of an image URI.
			if (value9 != null)
				imageUri = Uri.parse(value9);
			
			// Only the else branch acts: a latitude outside -90..90 or a longitude outside
			// -180..180, including the 360 default, ends the activity.
			if (miaLatitude >= -90 && miaLatitude <= 90 && miaLongitude >= -180 && miaLongitude <= 180) {} else {
				Toast.makeText(getBaseContext(), 
						"MANCANO LE TUE COORDINATE: " +
						"SELEZIONA LA FUNZIONE LOCALIZZA", Toast.LENGTH_LONG).show();
				finish();	
			}
			mioname = "Mi trovo qui";
			miadesc = "Coordinate attuali";

		}

		plusButton = (Button) findViewById(R.id.plus);
        plusButton.setText(Html.fromHtml("<font color='#fb170c'><b>&plus;</b></font>"));
		minusButton = (Button) findViewById(R.id.minus);
		minusButton.setText(Html.fromHtml("<font color='#fb170c'><b>&minus;</b></font>"));
		satButton = (Button) findViewById(R.id.sat);
		satButton.setText(Html.fromHtml("<font color='#fb170c'><b>Sat ON</b></font>"));
		scrButton = (Button) findViewById(R.id.scr);
		// value1 is the mode and is read with no null check, so the intent must carry Value1; only
		// the Shot and Trova modes get the screenshot button.
		if (value1.equals("Shot")||value1.equals("Trova"))
			scrButton.setText(Html.fromHtml("<font color='#fb170c'><b>Scr Shot</b></font>"));
		else
			scrButton.setVisibility(View.GONE);
        
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setSatellite(false);
		// Overlays are drawn in list order, so the scale bar added first lies beneath every marker
		// added later.
		mapView.getOverlays().add(new MappaFattoreScalaOverlay(this));
	    controller = mapView.getController();
	    projection = mapView.getProjection();
		
	    // il segno del mio posto !!!
		if (value1.equals("Localizza")||value1.equals("Migliora")||value1.equals("Shot"))
			controller.animateTo(new GeoPoint((int) (miaLatitude*1E6), (int) (miaLongitude*1E6)));
		
		mapOverlays = mapView.getOverlays();
		drawableMio = getResources().getDrawable(R.drawable.simbolo_posto);
		    	    	
    	// The own marker lives in its own overlay so onTap can tell it from stored points and
    	// screenshot can clear it alone; creating a MappaOverlay also sets mContext, which every
    	// dialog needs.
    	itemizedQuiOverlay = new MappaOverlay(drawableMio,this);
    	overlayMioItem = new OverlayItem(new GeoPoint((int) (miaLatitude*1E6), 
    			(int) (miaLongitude*1E6)),mioname , miadesc);
    	itemizedQuiOverlay.addOverlay(overlayMioItem);							
    	mapView.getOverlays().add(itemizedQuiOverlay);
    	mapOverlays.add(itemizedQuiOverlay);


    	// il mio progetto
		if (CommVariables.getTour()) {
			if(value1.equals("Trova") && value2.equals("Common") && value4.equals("Tutti")) {
				mappaProgettoRemoto(value3);
				medieCoord();  
			}
			else if(value1.equals("Trova") && value2.equals("Custom") && value4.equals("Tutti")) {
				mappaProgettoLocale(value3);
				medieCoord();  
			}
	 			// ricerca con livello tour SOLO COMUNI PER GRUPPO
			else if(value1.equals("Trova") && value2.equals("Common")) {
				mappaGruppoRemoto(value3,value4);
				medieCoord();   
			}
			else if(value1.equals("Trova") && value2.equals("Custom")) {
				mappaGruppoLocale(value3,value4);
				medieCoord();   		    	
			}
			else if(value2.equals("Tutti") && mappaTuttiProgetti())
		    	medieCoord();
		}

	    // Starts at the closest zoom and steps out until the box fits with a margin: at a level
	    // where the screen spans 1000 m across, 950 > 800 m lets an 800 m wide box stop the loop.
	    // If no level fits, the map ends at level 1.
	    controller.setZoom(20);
	    mapView.invalidate();
	    for(int i = 20; i > 0; i--) {
	    	controller.setZoom(i);
	    	screenSize();
	    	if ((screenLarg*0.95) > objLarg && (screenLung*0.80) > objLung)
	    		break;
	    }
	    mapView.invalidate();
	    
	    // CONTROLLI
	    plusButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
		    	mapView.getController().zoomIn();
	        }
	    });
	    minusButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
		    	mapView.getController().zoomOut();
	        }
	    });
	    satButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
			    if (isSatOff) {
		    		mapView.setSatellite(true);
			    	mapView.invalidate();
			        satButton.setText(Html.fromHtml("<font color='#fb170c'><b>Sat OFF</b></font>"));
			        isSatOff = false;
			    } else {
		    		mapView.setSatellite(false);
			    	mapView.invalidate();
			        satButton.setText(Html.fromHtml("<font color='#fb170c'><b>Sat ON</b></font>"));
			        isSatOff = true;
			    }	        	
	        }
	    });
	    scrButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Repeats the mode test because the button is hidden in every other mode.
	        	if (value1.equals("Shot")||value1.equals("Trova"))
	        		DialogShot();
	        }
	    });

	}

	/**
	 * Loads every Common record of the project in value3 into the parallel arrays and the marker
	 * overlay, then adds the ring and marker overlays. With no records the arrays are empty, which
	 * medieCoord reports. It always returns true.
	 */
	public boolean mappaProgettoRemoto(String myProject) {
    	// SI CARICA TUTTI I PUNTI remoti DEL PROGETTO SELEZIONATO E SE CE NE SONO PIANTA
		Drawable drawableAltri = getResources().getDrawable(R.drawable.simbolo_trealberi);
    	itemizedOverlay = new MappaOverlay(drawableAltri,this);
		DbInterface db = new DbInterface(this.getBaseContext());
		List<DbCommonlocTrace> events = db.getOnlyprojCommonlocs(value3,false);	
		int j=events.size();
		db.close();
		overlayItem = new OverlayItem[j];
		htmDettTab = new String[j];
		htmDettInd = new int[j];
		htmDettLat = new double[j];
		htmDettLon = new double[j];
		htmDettProj = new String[j];
		htmDettGru = new String[j];
		htmDettTit = new String[j];
		htmDettDes = new String[j];
		int k=0;
		for (DbCommonlocTrace cn : events) {
			htmDettTab[k] = "Common";							
			htmDettInd[k] = cn.getID();								
			htmDettLat[k] = cn.getPar1();
			htmDettLon[k] = cn.getPar2();
			htmDettProj[k] = cn.getPar3(); 
			htmDettGru[k] = cn.getPar4();
			htmDettTit[k] = cn.getPar5();
			htmDettDes[k] = cn.getPar6();
			overlayItem[k] = new OverlayItem(new GeoPoint((int) (htmDettLat[k]*1E6), 
					(int) (htmDettLon[k]*1E6)),htmDettTit[k] , htmDettDes[k]);		        			
			// getPar10 indexes CommVariables.getIcons(), so stored values must be within that
			// array.
			injectIcon(cn.getPar10(),k);
			itemizedOverlay.addOverlay(overlayItem[k]);

			k=k+1;
		}
		mapView.getOverlays().add(itemizedOverlay);
    	mapOverlays.add(new ColorOverlay());
		mapOverlays.add(itemizedOverlay);

		return true;
    }

	/**
	 * Same flow as mappaProgettoRemoto over the Custom table; htmDettTab marks each row "Custom"
	 * so the card activity knows which table the id refers to.
	 */
	public boolean mappaProgettoLocale(String myProject) {
    	// SI CARICA TUTTI I PUNTI locali DEL PROGETTO SELEZIONATO E SE CE NE SONO PIANTA
		Drawable drawableAltri = getResources().getDrawable(R.drawable.simbolo_trealberi);
    	itemizedOverlay = new MappaOverlay(drawableAltri,this);
		DbInterface db = new DbInterface(this.getBaseContext());
		List<DbCustomlocTrace> alerts = db.getOnlyprojCustomlocs(value3,false);
	    int j = alerts.size();
		db.close();
		overlayItem = new OverlayItem[j];
		htmDettTab = new String[j];
		htmDettInd = new int[j];
		htmDettLat = new double[j];
		htmDettLon = new double[j];
		htmDettProj = new String[j];
		htmDettGru = new String[j];
		htmDettTit = new String[j];
		htmDettDes = new String[j];
		int k=0;
		for (DbCustomlocTrace cn : alerts) {
			htmDettTab[k] = "Custom";							
			htmDettInd[k] = cn.getIDP();							
			htmDettLat[k] = cn.getPal1(); 
			htmDettLon[k] = cn.getPal2();
			htmDettProj[k] = cn.getPal3(); 
			htmDettGru[k] = cn.getPal4(); 
			htmDettTit[k] = cn.getPal5(); 
			htmDettDes[k] = cn.getPal6();
			overlayItem[k] = new OverlayItem(new GeoPoint((int) (htmDettLat[k]*1E6), 
							(int) (htmDettLon[k]*1E6)),htmDettTit[k] , htmDettDes[k]);
			injectIcon(cn.getPal10(),k);
			itemizedOverlay.addOverlay(overlayItem[k]);
			k=k+1;
		}
		mapView.getOverlays().add(itemizedOverlay);
    	mapOverlays.add(new ColorOverlay());
		mapOverlays.add(itemizedOverlay);

		return true;
    }
	
	/**
	 * Like mappaProgettoRemoto but limited to one group of the project, using the myProject and
	 * myGroup arguments.
	 */
	public boolean mappaGruppoRemoto(String myProject, String myGroup) {
    	// SI CARICA TUTTI I PUNTI remoti DEL GRUPPO DEL PROGETTO SELEZIONATO E SE CE NE SONO PIANTA
		Drawable drawableAltri = getResources().getDrawable(R.drawable.simbolo_trealberi);
    	itemizedOverlay = new MappaOverlay(drawableAltri,this);
		DbInterface db = new DbInterface(this.getBaseContext());
		List<DbCommonlocTrace> events = db.getOnlygroCommonlocs(myProject,myGroup,true);	
		int j=events.size();
		db.close();
		overlayItem = new OverlayItem[j];
		htmDettTab = new String[j];
		htmDettInd = new int[j];
		htmDettLat = new double[j];
		htmDettLon = new double[j];
		htmDettProj = new String[j];
		htmDettGru = new String[j];
		htmDettTit = new String[j];
		htmDettDes = new String[j];
		int k=0;
		for (DbCommonlocTrace cn : events) {
			htmDettTab[k] = "Common";							
			htmDettInd[k] = cn.getID();								
			htmDettLat[k] = cn.getPar1();
			htmDettLon[k] = cn.getPar2();
			htmDettProj[k] = cn.getPar3(); 
			htmDettGru[k] = cn.getPar4();
			htmDettTit[k] = cn.getPar5();
			htmDettDes[k] = cn.getPar6();
				
			overlayItem[k] = new OverlayItem(new GeoPoint((int) (htmDettLat[k]*1E6), 
					(int) (htmDettLon[k]*1E6)),htmDettTit[k] , htmDettDes[k]);						

			injectIcon(cn.getPar10(),k);
			itemizedOverlay.addOverlay(overlayItem[k]);

			k=k+1;
		}
		mapView.getOverlays().add(itemizedOverlay);
    	mapOverlays.add(new ColorOverlay());
		mapOverlays.add(itemizedOverlay);

		return true;
    }

	/**
	 * Custom-table counterpart of mappaGruppoRemoto, filtered by project and group.
	 */
	public boolean mappaGruppoLocale(String myProject, String myGroup) {
    	// SI CARICA TUTTI I PUNTI locali DEL GRUPPO DEL PROGETTO SELEZIONATO E SE CE NE SONO PIANTA
		Drawable drawableAltri = getResources().getDrawable(R.drawable.simbolo_trealberi);
    	itemizedOverlay = new MappaOverlay(drawableAltri,this);
		DbInterface db = new DbInterface(this.getBaseContext());
		List<DbCustomlocTrace> alerts = db.getOnlygroCustomlocs(myProject,myGroup,true);
	    int j = alerts.size();
		db.close();
		overlayItem = new OverlayItem[j];
		htmDettTab = new String[j];
		htmDettInd = new int[j];
		htmDettLat = new double[j];
		htmDettLon = new double[j];
		htmDettProj = new String[j];
		htmDettGru = new String[j];
		htmDettTit = new String[j];
		htmDettDes = new String[j];
		int k=0;
		for (DbCustomlocTrace cn : alerts) {
			htmDettTab[k] = "Custom";							
			htmDettInd[k] = cn.getIDP();							
			htmDettLat[k] = cn.getPal1(); 
			htmDettLon[k] = cn.getPal2();
			htmDettProj[k] = cn.getPal3(); 
			htmDettGru[k] = cn.getPal4(); 
			htmDettTit[k] = cn.getPal5(); 
			htmDettDes[k] = cn.getPal6();
			overlayItem[k] = new OverlayItem(new GeoPoint((int) (htmDettLat[k]*1E6), 
							(int) (htmDettLon[k]*1E6)),htmDettTit[k] , htmDettDes[k]);		     			
			injectIcon(cn.getPal10(),k);
			itemizedOverlay.addOverlay(overlayItem[k]);
			k=k+1;
		}
		mapView.getOverlays().add(itemizedOverlay);
    	mapOverlays.add(new ColorOverlay());
		mapOverlays.add(itemizedOverlay);

		return true;
    }
	 
	/**
	 * Loads both tables. Common rows fill indices 0..j-1 and Custom rows follow, so with j=3 and
	 * r=2 the arrays hold 5 entries with Custom at 3 and 4. With both tables empty it shows a
	 * toast, leaves the arrays and overlays untouched and returns false.
	 */
	public boolean mappaTuttiProgetti() {
    	// SI CARICA TUTTI I PUNTI DI TUTTI I PROGETTI E SE CE NE SONO PIANTA
		Drawable drawableAltri = getResources().getDrawable(R.drawable.simbolo_trealberi);
    	itemizedOverlay = new MappaOverlay(drawableAltri,this);
		DbInterface db = new DbInterface(this.getBaseContext());
		List<DbCommonlocTrace> events = db.getAllCommonlocs(true);	
		int j=events.size();
		List<DbCustomlocTrace> alerts = db.getAllCustomlocs(true);
		int r=alerts.size();
		db.close();
		if (j >= 1 || r >= 1) {
			overlayItem = new OverlayItem[j+r];
			htmDettTab = new String[j+r];
			htmDettInd = new int[j+r];
			htmDettLat = new double[j+r];
			htmDettLon = new double[j+r];
			htmDettProj = new String[j+r];
			htmDettGru = new String[j+r];
			htmDettTit = new String[j+r];
			htmDettDes = new String[j+r];
			int k=0;
	    	for (DbCommonlocTrace cn : events) {
				htmDettTab[k] = "Common";							// tipo della tabella
				htmDettInd[k] = cn.getID();								// id record
				htmDettLat[k] = cn.getPar1();
				htmDettLon[k] = cn.getPar2();
				htmDettProj[k] = cn.getPar3(); 
				htmDettGru[k] = cn.getPar4();

				htmDettTit[k] = cn.getPar5();
				htmDettDes[k] = cn.getPar6();
				overlayItem[k] = new OverlayItem(new GeoPoint((int) (htmDettLat[k]*1E6), 
						(int) (htmDettLon[k]*1E6)),htmDettTit[k] , htmDettDes[k]);
				injectIcon(cn.getPar10(),k);
				itemizedOverlay.addOverlay(overlayItem[k]);
				k=k+1;
	    	}
	    	for (DbCustomlocTrace cn : alerts) {
				htmDettTab[k] = "Custom";							
				htmDettInd[k] = cn.getIDP();							
				htmDettLat[k] = cn.getPal1(); 
				htmDettLon[k] = cn.getPal2();
				htmDettProj[k] = cn.getPal3(); 
				htmDettGru[k] = cn.getPal4(); 
				htmDettTit[k] = cn.getPal5(); 
				htmDettDes[k] = cn.getPal6();
				overlayItem[k] = new OverlayItem(new GeoPoint((int) (htmDettLat[k]*1E6), 
								(int) (htmDettLon[k]*1E6)),htmDettTit[k] , htmDettDes[k]);
				injectIcon(cn.getPal10(),k);
				itemizedOverlay.addOverlay(overlayItem[k]);
				k=k+1;
	    	}
			mapView.getOverlays().add(itemizedOverlay);
        	mapOverlays.add(new ColorOverlay());
			mapOverlays.add(itemizedOverlay);

		} else {
            Toast.makeText(getBaseContext(), "ARCHIVI VUOTI",
    				   Toast.LENGTH_LONG).show();
		       		return false;
			 
		}
		return true;
	 			 
    }
	 
	/**
	 * Replaces the default marker of item k with the icon at index contGru, anchored by
	 * boundCenter; overlayItem[k] must already exist.
	 */
	private void injectIcon(int contGru, int k) {
		overlayItem[k].setMarker(boundCenter(getResources().getDrawable(CommVariables.getIcons()[contGru])));
	}

	/**
	 * True only if there is an active network that is both available and connected;
	 * getActiveNetworkInfo gives null when there is none.
	 */
	public boolean checkNetwork() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo tele = conMgr.getActiveNetworkInfo();
        if ((tele != null) && tele.isAvailable() && tele.isConnected()) {
			return true;
        } else {
			return false;
		}
	}
	
	public void medieCoord() {
		// No points loaded: nothing to centre on, as mappaTuttiProgetti says.
		if (htmDettLat.length == 0) {
			Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
			return;
		}
		// calcolo le medie per centrare i punti
		mediaLat = 0;
		mediaLon = 0;
		// 360 and -360 lie beyond any valid coordinate, so the first point always replaces the
		// starting minimum and maximum.
		minLat = 360;
		minLon = 360;
		maxLat = -360;
		maxLon = -360;
		for(int i = 0; i < htmDettLat.length; i++) {
			mediaLat += htmDettLat[i];
			if (htmDettLat[i] < minLat)
				minLat = htmDettLat[i];
			if (htmDettLat[i] > maxLat)
				maxLat = htmDettLat[i];
			
			mediaLon += htmDettLon[i];
			if (htmDettLon[i] < minLon)
				minLon = htmDettLon[i];
			if (htmDettLon[i] > maxLon)
				maxLon = htmDettLon[i];
		}
		medpesLat = medpesLat / htmDettLat.length;
		medpesLon = medpesLon / htmDettLat.length;
		// The centre is the midpoint of the extremes, not the mean: latitudes 45.0, 45.01 and 45.2
		// give 45.1.
		mediaLat = (minLat + maxLat) / 2;
		mediaLon = (minLon + maxLon) / 2;
		
		// Width is measured along the middle latitude from minLon to maxLon, and height along the
		// middle longitude from minLat to maxLat, both in metres for the zoom loop.
		measureFrom.setLatitude(mediaLat);
		measureFrom.setLongitude(minLon);
		measureTo.setLatitude(mediaLat);
		measureTo.setLongitude(maxLon);
		objLarg = measureFrom.distanceTo(measureTo);
		measureFrom.setLatitude(minLat);
		measureFrom.setLongitude(mediaLon);
		measureTo.setLatitude(maxLat);
		measureTo.setLongitude(mediaLon);
		objLung = measureFrom.distanceTo(measureTo);
		controller.animateTo(new GeoPoint((int)(mediaLat*1E6),(int)(mediaLon*1E6)));
		
		// Adds the line from the own position to this centre; each call adds another MyOverlay.
		myoverlay = new MyOverlay();
		mapOverlays.add(myoverlay);

	}
	
	/**
	 * Saves the rendered map as a JPEG in the shared image store and returns its URI to the
	 * caller. Any failure in inserting or writing leaves uri null and shows the failure toast
	 * instead.
	 */
	private void screenshot() {
		// remove the overlays since we don't want to store them in the image
		if (value1.equals("Trova")) {
	    	itemizedQuiOverlay.clear();
	    	mapOverlays.remove(myoverlay);
		}
        mapView.setDrawingCacheEnabled(true);
    	// Copies the drawing cache, so the bitmap stays valid after the cache is disabled below.
    	Bitmap b = Bitmap.createBitmap(mapView.getDrawingCache());
		String filename = String.valueOf(System.currentTimeMillis());
		ContentValues values = new ContentValues();
		OutputStream outStream = null;
		values.put(MediaStore.Images.Media.TITLE, filename);
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = null;
		try {
			uri = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values);
			}
		catch (UnsupportedOperationException e) {} 
		catch (IllegalStateException e) {} 
		catch (Exception e) {} 
		if (uri != null) {
			try {
			// now we write the image to the data storage	       
				outStream = getContentResolver().openOutputStream(uri);          
				// JPEG quality 50 of 100 keeps the file small.
				b.compress(Bitmap.CompressFormat.JPEG,50, outStream);
				outStream.flush();
				outStream.close();
			} 
			catch (IOException e) {
				uri = null;
			} 
			catch (Exception e) {
				uri = null;
			} 
		}
		mapView.setDrawingCacheEnabled(false);

 	   Intent i=new Intent();

   		  if (uri != null) {
   			  // The URI goes back as a string under Value1; imageUri is cleared because the new
   			  // image replaces any earlier one.
   			  i.putExtra("Value1", uri.toString());
   		    setResult(RESULT_OK,i);
   			imageUri = null;
	     	Toast.makeText(getApplicationContext(),"Mappa salvata nella Galleria", Toast.LENGTH_LONG).show();
   		  }
   		  else {
		      Toast.makeText(getApplicationContext(),"Salvataggio mappa non riuscito", Toast.LENGTH_LONG).show();
   		  }
   		  
	}

	/**
	 * Converts the screen's middle row and middle column to map coordinates at the current zoom
	 * and measures them in metres. It uses the display size, not the map view size, and must be
	 * called after each setZoom.
	 */
	private void screenSize() {

		width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		height = getApplicationContext().getResources().getDisplayMetrics().heightPixels;

		GeoPoint g0 = mapView.getProjection().fromPixels(0, height/2);
		GeoPoint g1 = mapView.getProjection().fromPixels(width, height/2);
		measureFrom.setLatitude(g0.getLatitudeE6()/1E6);  
		measureFrom.setLongitude(g0.getLongitudeE6()/1E6);  
		measureTo.setLatitude(g1.getLatitudeE6()/1E6);
		measureTo.setLongitude(g1.getLongitudeE6()/1E6);
		screenLarg = measureFrom.distanceTo(measureTo);

		g0 = mapView.getProjection().fromPixels(width/2, 0);
		g1 = mapView.getProjection().fromPixels(width/2, height);
		measureFrom.setLatitude(g0.getLatitudeE6()/1E6);  
		measureFrom.setLongitude(g0.getLongitudeE6()/1E6);  
		measureTo.setLatitude(g1.getLatitudeE6()/1E6);
		measureTo.setLongitude(g1.getLongitudeE6()/1E6);
		screenLung = measureFrom.distanceTo(measureTo);
	}

	/**
	 * Marker overlay backed by its own list; populate must follow every change so ItemizedOverlay
	 * rebuilds its items through createItem and size.
	 */
	public class MappaOverlay extends ItemizedOverlay<OverlayItem> {
	    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	    
	    public MappaOverlay(Drawable defaultMarker, Context context) {
	    	// The default marker is anchored at its bottom centre; items given their own marker
	    	// through injectIcon use boundCenter instead.
	    	super(boundCenterBottom(defaultMarker));
	  	    mContext = context;
	    }
	
		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			populate();
		}
	
		public void clear() {
		    mOverlays.clear();
		    populate();
		}
	
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}
	
		public int size() {
			return mOverlays.size();
		}
	    
		@Override
		protected boolean onTap(int index) {
		  super.onTap(index);
			// The user's own mark is no element, so it opens no card.
			if (CommVariables.getTour() && this != itemizedQuiOverlay){
			  OverlayItem item = mOverlays.get(index);
			  DialogScheda(index, item.getTitle(), item.getSnippet());
			}
			return true;
		}

	    @Override
	    public boolean onTap(GeoPoint p, MapView mapView) {
			super.onTap(p, mapView);
			if (CommVariables.getTour()||value1.equals("Shot")) {
 			  // in pratica non fare niente!
		  	} else {
      	  		addstr = "";
            	if (p != null) {
            		double taplat = p.getLatitudeE6()/1E6;
            		double taplon = p.getLongitudeE6()/1E6;
			  		DialogCoordinate(taplat, taplon, addstr);
            	} else {
            		return false;
            	}
	  		}
	  		return true;
	    }

		/**
		 * Asks whether to open the tapped record's card, with the title in green for Common and
		 * brown for Custom; in "Tutti" mode the colour follows each record's htmDettTab entry. OK
		 * passes the record's table, id, position, project, group and title to
		 * GestisciSchedaActivity.
		 */
		private void DialogScheda(final int indice, final String titolo, String descrizione) {
	      final int numposiz = indice;
	      final String dettTit = titolo;
	      final Dialog dialog = new Dialog(mContext);
	      dialog.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog);
	      dialog.setContentView(R.layout.dialog_map);
	      dialog.setTitle(Html.fromHtml("<font color='#026C27'><big><b>Consultazione</b></big></font>"));
	      TextView text=(TextView) dialog.findViewById(R.id.text);
	      String info=  "";
    	  if (value2.equals("Common")) {
    	      info = "Hai selezionato:<br /><br /><big><b><font color='#026C27'>"+titolo+"</font></b></big>"+
    	    		  "<br /><br /><big><b>Vuoi vedere la scheda?</b></big>";
    	  } else if (value2.equals("Custom")) {
    	      info = "Hai selezionato:<br /><br /><big><b><font color='#a46323'>"+titolo+"</font></b></big>"+
    	    		  "<br /><br /><big><b>Vuoi vedere la scheda?</b></big>";
    	  } else if (value2.equals("Tutti")) {
    	    if (htmDettTab[numposiz].equals("Common"))
      	      info = "Hai selezionato:<br /><br /><big><b><font color='#026C27'>"+titolo+"</font></b></big>"+
        	    		  "<br /><br /><big><b>Vuoi vedere la scheda?</b></big>";
    	    else
      	      info = "Hai selezionato:<br /><br /><big><b><font color='#a46323'>"+titolo+"</font></b></big>"+
        	    		  "<br /><br /><big><b>Vuoi vedere la scheda?</b></big>";    		  
    	  }
    	  text.setText(Html.fromHtml(info));
	      
	      Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonOK);
	      dialogButton1.setText("OK");
	      Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonAnnulla);
	      dialogButton2.setText("Annulla");


	      // if button is clicked, close the custom dialog
	      dialogButton1.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	    		Intent i=new Intent(getBaseContext(), GestisciSchedaActivity.class);
	    		i.putExtra("Value1", htmDettTab[numposiz]);
	    		i.putExtra("Value2", htmDettInd[numposiz]);
	    		i.putExtra("Value3", htmDettLat[numposiz]);
	    		i.putExtra("Value4", htmDettLon[numposiz]);
	    		i.putExtra("Value5", htmDettProj[numposiz]);
	    		i.putExtra("Value6", htmDettGru[numposiz]);
	    		i.putExtra("Value7", dettTit);
	    		startActivityForResult(i,REQUEST_MOSTRA);
        		  
	              dialog.dismiss();
	          }
	      });
	      dialogButton2.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	              dialog.dismiss();
	          }
	      });

	      dialog.show();
	   }

	}
	
	/**
	 * Draws a line from the own position to the bounding-box centre with a dot at the centre,
	 * converting both points to pixels on every draw so the line follows pans and zooms.
	 */
	class MyOverlay extends Overlay {
	    
	    public MyOverlay() {
	    }
	    
		@Override
		public void draw(Canvas canvas, MapView mapv, boolean shadow) {  
			super.draw(canvas, mapv, shadow);

		    //Convert Geopoints to pixel points  
			Paint mPaint;
			mPaint = new  Paint();
		    mPaint.setAntiAlias(true);
		    // Colour in ARGB form with a fully opaque alpha byte.
		    mPaint.setColor(0xff8b7803);
		    mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		    mPaint.setStrokeWidth(1f);

			GeoPoint gP1 = new GeoPoint((int)(miaLatitude*1E6),(int)(miaLongitude*1E6)); //mia posizione
			GeoPoint gP2 = new GeoPoint((int)(mediaLat*1E6),(int)(mediaLon*1E6)); //baricentro
			  Point p1 = new Point();
			  Point p2 = new Point();
			  
			  Path path = new Path();
			  // Uses the projection taken in onCreate; the map view keeps it current as the view
			  // moves.
			  projection.toPixels(gP1, p1);
			  projection.toPixels(gP2, p2);
			  
			  path.moveTo(p2.x, p2.y);
			  path.lineTo(p1.x, p1.y);
			  
			  canvas.drawPath(path, mPaint);
		      canvas.drawCircle(p2.x, p2.y, 1, mPaint);
		}
	}

	
	/**
	 * Draws a ring around every loaded point. In single-group mode every ring uses colour value6.
	 * In "Tutti" mode the colour advances whenever the group differs from the previous record, so
	 * groups A, A, B, A get colours 0, 0, 1, 2, wrapping to 0 past the palette end.
	 */
	class ColorOverlay extends Overlay {
	    
	    public ColorOverlay() {
	    }
	    
	    @Override
		public void draw(Canvas canvas, MapView mapv, boolean shadow) {  
			super.draw(canvas, mapv, shadow);
		    //Convert Geopoints to pixel points  
			
			
			Paint	mPaint;
			mPaint = new Paint();
		    mPaint.setAntiAlias(true);
		    mPaint.setStyle(Paint.Style.STROKE);
		    mPaint.setStrokeWidth(spessCirc*ds);
		    
		    // Reset on every draw so colours are assigned the same way each frame.
		    numGru=0;
		    String memoGru = "";
    		for(int k=0;k < htmDettLat.length; k++) {
     			// htmDettGru entries are compared with equals, so each record must have a non-null
     			// group.
     			if (!htmDettGru[k].equals(memoGru)) {
     				memoGru = htmDettGru[k];
     				if (value4.equals("Tutti")) {
     	    			mPaint.setColor(CommVariables.getColors()[numGru]);
     				}
     				else {
     					mPaint.setColor(CommVariables.getColors()[value6]);
     				}
     				numGru = numGru +1;
     				if (numGru >= CommVariables.getColors().length)
     					numGru=0;
     			}
    			GeoPoint gP1 = new GeoPoint((int)(htmDettLat[k]*1E6),(int)(htmDettLon[k]*1E6));

    			Point p1 = new Point();
    			  
    			projection.toPixels(gP1, p1);
    			canvas.drawCircle(p1.x, p1.y, dimensCirc*ds, mPaint);
    		}
		}
	}
	
}
