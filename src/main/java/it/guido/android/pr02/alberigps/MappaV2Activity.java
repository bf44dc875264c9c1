/*
 * Records a route on a Google Map from location fixes and saves a summary of it when the user
 * leaves. onCreate reads the stop-detection mode and photo size from preferences, sets up the map
 * and buttons, and asks for a location provider. onResume then starts accelerometer and location
 * updates. Each fix reaching onLocationChanged either anchors the start, counts as stop time, or
 * adds distance and time and draws one route segment; the accelerometer handler keeps a rolling
 * average that the movement mode reads. The back key opens exit dialogs that stop location updates
 * and may store a record through DbInterface, optionally with a map snapshot, before finishing.
 */
package it.guido.android.pr02.alberigps;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MappaV2Activity extends FragmentActivity implements LocationListener, SensorEventListener {

	/**
	 * Request code that onActivityResult checks to show a toast.
	 */
	private static final int REQUEST_IMPOSTA_GPS = 16;
	/**
	 * Location source for the whole activity; terminaGps and onProviderDisabled set it to null,
	 * after which activateListener registers nothing.
	 */
	private LocationManager mlocManager;
	private double minLat, minLon, maxLat, maxLon; // Limiti coordinate GPS
	private double mediaLat, mediaLon;
	/**
	 * Collects every fix, stops included, so the Mappa exit can frame the whole route with one
	 * bounds update.
	 */
	private LatLngBounds.Builder build = new LatLngBounds.Builder();
	private LatLngBounds bounds;
	/**
	 * lastLocationLoc is the previous fix, used for per-step distance; lastLocationLine is the
	 * last fix taken while moving, where the next drawn segment starts; medLocationLoc starts each
	 * averaging window; pauseLocationLoc is where the last stop ended.
	 */
	private Location l0, l1, lastLocationLoc, lastLocationLine, medLocationLoc, pauseLocationLoc;
	/**
	 * isGpsActive gates onLocationChanged, isFixed is true while the track counts as stopped, and
	 * isReqPause is the manual stop toggle.
	 */
	private boolean isSatOff = true, isGpsActive, isFixed, isPause, isReqPause;
	private DateFormat formdata;
	/**
	 * campion counts fixes that passed the isGpsActive gate; 0 marks the next fix as the first
	 * sample.
	 */
	private long campion, dataInizLong;
	/**
	 * Minimum interval in milliseconds and minimum distance in metres passed to
	 * requestLocationUpdates.
	 */
	private long millisec=10000;
	private float minDistance=0;
	/**
	 * campionAccel sets how many accelerometer samples above the noise level are summed per
	 * average, and campionVelocita sets how many fixes make one averaged speed window.
	 */
	private int campionAccel=30, campionVelocita=5;
	/**
	 * Pairs of thresholds for a hysteresis switch: on entering a stop the active thresholds become
	 * accPauseMov and velPauseMov, and on moving they become accMovPause and velMovPause. For
	 * example, while moving in position mode a window speed of 0.3 km/h (below 0.36) starts a
	 * stop, and movement resumes only once it reaches 2.16.
	 */
	private double moveThreshold = 0.6, accPauseMov=1, accMovPause=0.3, velPauseMov=2.16, velMovPause=0.36, moveAccThreshold, moveVelThreshold;
	private LatLng iniLatLng, thisLatLng, lastLatLng;
	/**
	 * Distances are in metres; totDistance grows only on fixes judged as movement.
	 */
	private float totDistance=0, parzDistance=0, medDistance=0, pauseDist, accuratezza, accRate;
	private long parzTime;
	/**
	 * elapsedTime holds moving time only, pauseTime the stop in progress, and totPauseTime the
	 * closed stops, all in milliseconds.
	 */
	private long elapsedTime=0, pauseTime=0, totPauseTime=0;
	/**
	 * prima is the time of the previous accepted fix and dopo that of the current one; their
	 * difference is the step time.
	 */
	private Date prima = new Date(), dopo = new Date();	
	private long sumTime=0;
	/**
	 * Preference values for photo size, mapped to dimensioneMassima in onCreate.
	 */
	private String DIMENSIONEFOTO_BASSA = "1";
	private String DIMENSIONEFOTO_MEDIA = "2";
	private String DIMENSIONEFOTO_ALTA = "3";
	private String DIMENSIONEFOTO_MOLTOALTA = "4";
	/**
	 * Preference values for the stop mode: manual button, averaged position speed, or
	 * accelerometer movement.
	 */
	private String SOSTA_MANUALE = "1";
	private String SOSTA_POSIZIONE = "2";
	private String SOSTA_MOVIMENTO = "3";
	private String dimensionFoto, sceltaSosta;
	private int dimensioneMassima;
	private int width;
	private int height;
	private float limDistIni=30;
	private String dataIniz, latIniz, lonIniz;
	private double latInizDouble, lonInizDouble, latFineDouble, lonFineDouble;
	private String accum = "", msg, provider;
	private SharedPreferences prefs;
	private TextView tvLocation, cruscotto;
	private float parzVelocita, medVelocita, totVelocita, sumVelocita=0;
	private MarkerOptions markerIni, markerFin, markerWait;
	private Marker ini, fin, wait;
	private Button plusButton, minusButton, satButton, pauseRestartButton;
	private ImageView imageview;
	private PolylineOptions rectLine;
	private GoogleMap googleMap;
	private Location location;
	/**
	 * sumDistance and sumTime build the current speed window, and holdDistance keeps the last
	 * completed window's sum.
	 */
	private float sumDistance=0, holdDistance=0, shortDistance=0;
	private SensorManager sensorMan;
	private Sensor accelerometer;
	private float[] mGravity;
	/**
	 * mAccel is the filtered change in acceleration magnitude; mAccelCurrent and mAccelLast are
	 * the last two raw magnitudes.
	 */
	private float mAccel;
	private float mAccelCurrent;
	private float mAccelLast;
	/**
	 * medSavAccel and maxSavAccel keep the last completed window's average and peak, and the other
	 * two build the window in progress.
	 */
	private float sumAccel, medSavAccel, maxAccel, maxSavAccel;
	private int indAccel = 0;
	private int indVelocita = 0;
	/**
	 * Exactly one of these is set in onCreate and decides which test in onLocationChanged marks a
	 * stop.
	 */
	private boolean isAccDriven, isReqDriven, isVelDriven;
	private Uri imageUri;
	private Bitmap immagine, immagineRidotta;
	private View root;
	private float objLung, objLarg, screenLung, screenLarg;

	/**
	 * Runs once per instance; it wires the views and reads the preferences. Location updates start
	 * later in onResume, and only when Play Services are available, because otherwise mlocManager
	 * and sensorMan stay null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mappa_v2);

		formdata = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

		// Tieni accesa la schermata 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Root
		root = findViewById(R.id.RootView);
		
		// Debug
		tvLocation = (TextView) findViewById(R.id.tv_location);

		// Bottoni
		plusButton = (Button) findViewById(R.id.plus);
		// Html.fromHtml renders the HTML entity for the glyph, giving the button a coloured bold
		// symbol.
		plusButton.setText(Html.fromHtml("<font color='#fb170c'><b>" + "&plus" + ";" + "</b></font>"));
		minusButton = (Button) findViewById(R.id.minus);
		minusButton.setText(Html.fromHtml("<font color='#fb170c'><b>" + "&minus" + ";" + "</b></font>"));
		satButton = (Button) findViewById(R.id.sat);
		satButton.setText(Html.fromHtml("<font color='#fb170c'><b>" + "Sat ON" + "</b></font>"));

		// Cruscotto
		cruscotto = (TextView) findViewById(R.id.cruscotto);
		cruscotto.setGravity(Gravity.LEFT);
		cruscotto.setText(Html.fromHtml("<font color='#d85126'><b><big><big><b>Attesa fix..." + "</b></big></big></font>"));

		// Qui utilizzo due bottoni, uno di background
		// Il pulsante pausa/ripartenza
		pauseRestartButton = (Button) findViewById(R.id.pause);
		pauseRestartButton.setText(Html.fromHtml("<font color='#fb170c'><b>" + "Pausa" + "</b></font>"));
		// L'immagine di background
		imageview = (ImageView) findViewById(R.id.image_pauserestart);

		// Tipo sosta
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored string picks the mode; an unknown value closes the activity, but finish()
		// only schedules that, so the rest of onCreate still runs.
		sceltaSosta = prefs.getString("tipoSosta", SOSTA_MANUALE);
		isReqPause = false;
		// Green indicator means the track is counted as moving; onLocationChanged and the pause
		// button switch it to red and back.
		imageview.setImageDrawable(getResources().getDrawable(R.drawable.circoloverdedx24));
		if (sceltaSosta.equals(SOSTA_MANUALE)) {
			isReqDriven = true;
			isAccDriven = false;
			isVelDriven = false;
			pauseRestartButton.setVisibility(View.VISIBLE);
		} else if (sceltaSosta.equals(SOSTA_POSIZIONE)) {
			isReqDriven = false;
			isAccDriven = false;
			isVelDriven = true;
			pauseRestartButton.setVisibility(View.GONE);
		} else if (sceltaSosta.equals(SOSTA_MOVIMENTO)) {
			isReqDriven = false;
			isAccDriven = true;
			isVelDriven = false;
			pauseRestartButton.setVisibility(View.GONE);
		} else {
			finish();
		}

		// Debug ON/OFF
		tvLocation.setVisibility(View.GONE);
		plusButton.setVisibility(View.VISIBLE);
		minusButton.setVisibility(View.VISIBLE);
		satButton.setVisibility(View.VISIBLE);
		cruscotto.setVisibility(View.VISIBLE);
		// The stored size string picks dimensioneMassima; as with the stop mode, an unknown value
		// finishes the activity.
		dimensionFoto = prefs.getString("dimensioneFoto", DIMENSIONEFOTO_MEDIA);
		if (dimensionFoto.equals(DIMENSIONEFOTO_BASSA)) {
			dimensioneMassima = 360;
		} else if (dimensionFoto.equals(DIMENSIONEFOTO_MEDIA)) {
			dimensioneMassima = 400;
		} else if (dimensionFoto.equals(DIMENSIONEFOTO_ALTA)) {
			dimensioneMassima = 460;
		} else if (dimensionFoto.equals(DIMENSIONEFOTO_MOLTOALTA)) {
			dimensioneMassima = 520;
		} else {
			finish();
		}

		// Azzera variabili globali
		campion = 0L;
		// Starting as stopped means the first moves must pass the higher pause-to-move thresholds.
		isFixed = true;
		isGpsActive = false;
		totDistance=0;
		parzDistance=0;
		elapsedTime=0;
		accum = "";
		l0 = new Location("none");
		l1 = new Location("none");

		// Azzera valori registrati
		mediaLat = 0;
		mediaLon = 0;
		minLat = 360;
		minLon = 360;
		maxLat = 0;
		maxLon = 0;
		indAccel = 0;
		sumAccel = 0;
		maxAccel = 0;
		indVelocita = 0;
		sumVelocita = 0;

		// When Play Services are missing the map is hidden and none of the map, sensor or button
		// listeners below are installed.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		// Check Google Play availability
		if (status != ConnectionResult.SUCCESS) {

			findViewById(R.id.map).setVisibility(View.GONE);
			showErrorMessage(status);

		} else {

			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			// googleMap is used by every later step that draws or moves the camera, so this branch
			// must run before any fix arrives.
			googleMap = fm.getMap();
			googleMap.setMyLocationEnabled(false);
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setCompassEnabled(false);
			googleMap.getUiSettings().setMyLocationButtonEnabled(false);				
			googleMap.getUiSettings().setRotateGesturesEnabled(false);
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(1));
			// Chooses the provider before onResume registers updates with it.
			preListener();

			// Accelerometro
			sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);
			accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mAccel = 0.00f;
			// Both magnitudes start at standard gravity, so the first sensor delta measures the
			// change from rest rather than from zero.
			mAccelCurrent = SensorManager.GRAVITY_EARTH;
			mAccelLast = SensorManager.GRAVITY_EARTH;

			plusButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					googleMap.animateCamera(CameraUpdateFactory.zoomIn());
				}
			});

			minusButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					googleMap.animateCamera(CameraUpdateFactory.zoomOut());
				}
			});

			// Toggles between satellite and normal map types; isSatOff stores which label the
			// button should show next.
			satButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (isSatOff) {
						googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						satButton.setText(Html.fromHtml("<font color='#fb170c'><b>" + "Sat OFF" + "</b></font>"));
						isSatOff = false;
					} else {
						googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						satButton.setText(Html.fromHtml("<font color='#fb170c'><b>" + "Sat ON" + "</b></font>"));
						isSatOff = true;
					}
				}
			});

			// The button only flips isReqPause and the indicator; the stop is applied to distance
			// and time on the next fix in onLocationChanged.
			pauseRestartButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (isReqPause) {
						gotoMovement();
					} else {
						gotoPause();
					}
				}
			});
		}			
	}

	/**
	 * Shows a toast only for REQUEST_IMPOSTA_GPS; other request codes do nothing here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case(REQUEST_IMPOSTA_GPS):
			Toast.makeText(getApplicationContext(), "Ritorno da opzioni localizzazione", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Pairs with onPause for the accelerometer; activateListener runs on every resume, so the
	 * location request is made again each time.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Accelerometro
		if (sensorMan!=null)
			sensorMan.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);                                                               

		activateListener();
	}

	@Override
	protected void onPause() {
		// Location updates are not removed here, so tracking continues while the activity is in
		// the background. terminaGps, onDestroy and onProviderDisabled remove them.
		super.onPause();

		// Accelerometro
		if (sensorMan!=null)
			sensorMan.unregisterListener(this);

	}

	@Override
	protected void onDestroy() {
		// Removes location updates before the activity goes away; terminaGps does nothing if they
		// were already removed.
		terminaGps();
		super.onDestroy();
	}

	/**
	 * Back asks for confirmation: with a recorded distance the user can also choose what to save,
	 * otherwise there is only the plain exit dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Tasto indietro: chiede conferma dell'uscita
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (totDistance > 0) {
				dialogShot();
			} else {
				dialogEsci();
			}			
			// Returning true consumes the key, so the activity is closed only by the dialog
			// buttons.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Turns raw accelerometer readings into a rolling average of movement strength for the
	 * accelerometer stop mode.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = event.values.clone();
			// Shake detection
			float x = mGravity[0];
			float y = mGravity[1];
			float z = mGravity[2];
			mAccelLast = mAccelCurrent;
			// Magnitude of the acceleration vector, including gravity, so device orientation does
			// not change it.
			mAccelCurrent = FloatMath.sqrt(x*x + y*y + z*z);
			float delta = mAccelCurrent - mAccelLast;
			// Each sample keeps 90% of the old value plus the new change. For example, from 0 a
			// jump from 9.81 to 10.31 gives 0.5, and an unchanged next reading decays it to 0.45.
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			// Only samples above 0.10 are counted, so while the device lies still medSavAccel
			// keeps its last saved value.
			if (mAccel > 0.10) {
				indAccel++;
				if (maxAccel < mAccel) {
					maxAccel = mAccel;
				}
				sumAccel = sumAccel + mAccel;
				// After campionAccel + 1 counted samples the sum is divided by campionAccel and
				// saved, together with the peak, and the window starts again.
				if (indAccel > campionAccel) {
					medSavAccel = sumAccel / campionAccel;
					maxSavAccel = maxAccel;
					indAccel = 0;
					sumAccel = 0;
					maxAccel = 0;
				}

			}
		}
	}

	/**
	 * Removes updates and drops the manager, so later resumes register no listener until a new
	 * instance is created.
	 */
	public void onProviderDisabled(String provider) {
		Toast.makeText(getApplicationContext(), "Disabilitato Gps", Toast.LENGTH_LONG).show();
		if (mlocManager != null) {
			try {
				mlocManager.removeUpdates(this);					
				mlocManager = null;
			} catch (Exception e) {
			}
		}
	}	

	public void onProviderEnabled(String provider) {
		Toast.makeText(getApplicationContext(), "Abilitato Gps", Toast.LENGTH_LONG).show();
		// Setting this lets fixes through the gate in onLocationChanged, for example after the
		// user enabled GPS from the abilitaGps dialog.
		isGpsActive = true;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Core of the tracking: the first accepted fix anchors the start marker and all reference
	 * locations, and each later fix is judged as stop or movement by the current mode. Only
	 * movement adds to distance, time and the drawn route.
	 */
	public void onLocationChanged(Location location) {

		// Fixes are ignored until GPS is known to be enabled, so nothing is counted while the
		// enable dialog is showing.
		if (!isGpsActive) {
			return;
		}

		// Posizione corrente
		dopo = new Date();
		thisLatLng = locationToLatLng(location);
		// Added before the stop check, so stop positions also widen the final camera frame.
		build.include(thisLatLng);

		// campion is 0 only on the first accepted fix, which takes the else branch below.
		if (lastLocationLoc != null && campion >= 1) {

			// Dopo il primo fix lo schermo puo' spegnersi
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// Calcolo parziali
			parzDistance = (location.distanceTo(lastLocationLoc));
			parzTime = dopo.getTime() - prima.getTime();

			// Controllo accuratezza  
			accuratezza = (location.getAccuracy());
			accRate = accuratezza / parzDistance;

			// Velocita' in km/h (metri e millisecondi)
			parzVelocita = parzDistance * 3600 / parzTime;
			indVelocita++;
			sumDistance = sumDistance + parzDistance;
			sumTime = sumTime + parzTime;
			// After campionVelocita + 1 fixes the window speed is taken from the straight-line
			// distance from the window's start, not from the summed steps. For example, 60 m over
			// 60000 ms gives 3.6 km/h.
			if (indVelocita > campionVelocita) {
				shortDistance = location.distanceTo(medLocationLoc);
				medVelocita = shortDistance * 3600 / sumTime;
				holdDistance = sumDistance;
				sumDistance = 0;
				sumTime = 0;
				indVelocita = 0;
				medLocationLoc = location;
			}

			// Se la posizione corrente e' una sosta
			// Oppure se la sosta forzata
			if ((isAccDriven && (medSavAccel < moveAccThreshold))
					|| (isVelDriven && (medVelocita < moveVelThreshold))
					|| (isReqDriven && isReqPause)) {

				// Aumenta la distanza di sosta
				// Aggiunge il tempo trascorso al tempo di sosta
				pauseDist = location.distanceTo(pauseLocationLoc);
				// Stop time is not added to elapsedTime, so averages and the dashboard reflect
				// moving time only.
				pauseTime += parzTime;

				imageview.setImageDrawable(getResources().getDrawable(R.drawable.circolorossodx24));

				// Se non era in sosta prima il segno di inizio della sosta
				if (!isFixed) {
					isFixed = true;
					moveAccThreshold = accPauseMov;
					moveVelThreshold = velPauseMov;
				}

			} else { // Altrimenti gestisce il movimento

				imageview.setImageDrawable(getResources().getDrawable(R.drawable.circoloverdedx24));
				lastLatLng = locationToLatLng(lastLocationLine);

				// Calcola i valori totali della corsa
				totDistance = totDistance + parzDistance;
				elapsedTime = elapsedTime + parzTime;
				// Average speed in km/h over moving time only, with the same unit conversion as
				// the step speed.
				totVelocita = totDistance * 3600 / elapsedTime;

				// Riporta al centro dello schermo
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(thisLatLng));

				// Se era in sosta prima la cancella
				if (isFixed) {						
					isFixed = false;
					moveAccThreshold = accMovPause;
					moveVelThreshold = velMovPause;

					// Marker pausa - solo se la sosta non coincide con la posizione precedente
					if (lastLocationLine.distanceTo(pauseLocationLoc) > 0) {
						markerWait = new MarkerOptions().position(lastLatLng).title("PAUSA").snippet(("durata sosta " + formatElapsed(pauseTime)));
						markerWait.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
						wait = googleMap.addMarker(markerWait);							
					}						
					totPauseTime += pauseTime;
					pauseTime = 0;
					// The next stop's marker test compares against the point where this stop was
					// closed.
					pauseLocationLoc = lastLocationLine;
				}

				// Marker fine
				if (fin != null) {
					fin.setPosition(thisLatLng);
					fin.setSnippet("percorsi " + CommInterface.distFloat(totDistance, MappaV2Activity.this) + " in " + formatElapsed(elapsedTime));
				} else {
					markerFin = new MarkerOptions().position(thisLatLng).title("FINE").snippet(formdata.format(dopo) + "\n" + "percorsi " + CommInterface.distFloat(totDistance, MappaV2Activity.this) + " in " + formatElapsed(elapsedTime));
					markerFin.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
					fin = googleMap.addMarker(markerFin);
				}

				// Linea di tracciamento
				lastLatLng = locationToLatLng(lastLocationLine);
				// Each segment joins the last moving point to the current one, so positions
				// reported during a stop are skipped and the line jumps across the stop.
				rectLine = new PolylineOptions();
				rectLine.add(lastLatLng, thisLatLng);
				rectLine.width(5);
				// The step speed in km/h picks the colour band of this segment.
				if (parzVelocita < 0.1)
					rectLine.color(0x9088a09d); // Alpha, Red, Green, Blue
				else if (parzVelocita < 0.2)
					rectLine.color(0x901afbd3); // Alpha, Red, Green, Blue
				else if (parzVelocita < 0.4)
					rectLine.color(0x901a99fb); // Alpha, Red, Green, Blue
				else if (parzVelocita < 0.8)
					rectLine.color(0x901a24fb); // Alpha, Red, Green, Blue
				else if (parzVelocita < 1.6)
					rectLine.color(0x90b31afb); // Alpha, Red, Green, Blue
				else 
					rectLine.color(0x9056007e); // Alpha, Red, Green, Blue

				googleMap.addPolyline(rectLine);

				// Aggiorna il valore rispetto al quale calcolare la posizione attuale
				lastLocationLine = location;
			}

			// Set on every fix, stop or not, so the next step distance is measured from here.
			lastLocationLoc = location;
			// The last fix is kept as the route end that the exit dialogs save.
			latFineDouble = location.getLatitude();
			lonFineDouble = location.getLongitude(); 
			prima = dopo;

			// The dashboard shows figures only once some moving distance and time exist, so it
			// never shows a speed computed from zero moving time.
			if (totDistance > 0 && elapsedTime > 0) {

				cruscotto.setGravity(Gravity.RIGHT);
				String distanceString = CommInterface.distFloat(totDistance, MappaV2Activity.this);
				cruscotto.setText(Html.fromHtml("<font color='#d85126'><big><big><b>" + distanceString + "<br />" + formatElapsed(elapsedTime) + "<br />" + String.format("%.1f Km/h", totVelocita) + "</big></big></font></b>"));

			}

		} else { // primo campione
			// Starts as stopped with the higher thresholds and anchors all four reference
			// locations to the first fix, so the next fix has valid distances to every one of
			// them.
			isFixed = true;
			moveAccThreshold = accPauseMov;
			moveVelThreshold = velPauseMov;
			lastLocationLoc = location;
			lastLocationLine = location;
			pauseLocationLoc = location;
			medLocationLoc = location;
			prima = dopo;
			iniLatLng = thisLatLng;
			if (ini != null) {
				ini.setPosition(thisLatLng);
			} else {
				// The start time and coordinates are kept both as numbers for the database record
				// and as text for the marker and the final dashboard.
				dataInizLong = dopo.getTime();
    			dataIniz = formdata.format(dopo);
				latInizDouble = location.getLatitude();
				latIniz = String.format("%9.5f" + "\u00B0N", location.getLatitude());
				lonInizDouble = location.getLongitude();
				lonIniz = String.format("%9.5f" + "\u00B0E", location.getLongitude());
				markerIni = new MarkerOptions().position(thisLatLng).title("INIZIO").snippet(dataIniz + "\n" + latIniz + "  " + lonIniz);
				markerIni.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				ini = googleMap.addMarker(markerIni);
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(thisLatLng));
				googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
			}

			cruscotto.setText(Html.fromHtml("<font color='#d85126'><b><big><big><b>Primo fix..." + "</b></big></big></font>"));

		}		

		// Counted only for fixes past the isGpsActive gate, so the first-fix branch runs on the
		// first fix that passed it.
		campion += 1;

	}

	/**
	 * Returns null for a null location instead of failing.
	 */
	public static LatLng locationToLatLng(Location loc) {
		return (loc != null) ? new LatLng(loc.getLatitude(), loc.getLongitude()) : null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.layout.menu_hard, menu);
		return true;
	}

	/**
	 * While GPS is off, shows a dialog that cannot be dismissed by tapping outside it: one button
	 * opens the system location settings, the other closes the activity. isGpsActive stays false
	 * until onProviderEnabled fires.
	 */
	public void abilitaGps() {

		if (!isGpsActive) {

			// custom dialog
			final Dialog dialog = new Dialog(MappaV2Activity.this);
			dialog.setContentView(R.layout.gps);
			dialog.setTitle("Abilitazione");
			dialog.setCancelable(false);
			dialog.show();

			Button gpsSettings = (Button) dialog.findViewById(R.id.gps_sett_button);
			// if button is clicked, close the custom dialog
			gpsSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent panSettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(panSettings);
				}
			});

			Button gpsCancel = (Button) dialog.findViewById(R.id.gps_cancel_button);
			// if button is clicked, close the custom dialog
			gpsCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});

		}
	}

	/**
	 * Picks the provider and passes the last known location through onLocationChanged, which
	 * ignores it unless isGpsActive is already true.
	 */
	private void preListener() { // Listener statico eseguito in fase di onCreate

		if (mlocManager == null)
			mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Get the location manager
		Criteria criteria = new Criteria();
		// With enabledOnly true, only a provider that is currently on is returned, and it need not
		// be GPS. With none on, GPS is asked, so updates start once the user enables it.
		provider = mlocManager.getBestProvider(criteria, true);
		if (provider == null) provider = LocationManager.GPS_PROVIDER;

		location = mlocManager.getLastKnownLocation(provider);
		if (location != null) {
			onLocationChanged(location);
		}
	}

	/**
	 * Called from onResume; it shows the enable dialog when the GPS provider is off and requests
	 * updates from the chosen provider either way.
	 */
	private void activateListener() { // Attivazione listener al restart o riabilitato GPS

		if (mlocManager != null) {

			if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// custom dialog
				abilitaGps();
			} else {
				isGpsActive = true;
			}

			// Register the listener with the Location Manager to receive location updates
			mlocManager.requestLocationUpdates(provider, millisec, minDistance, this);

		}
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds by subtracting each larger unit first.
	 * For example, 3725000 ms gives 01:02:05; hours are not wrapped, so 25 hours shows as 25.
	 */
	private static String formatElapsed(long duration) {

		long hr = TimeUnit.MILLISECONDS.toHours(duration);
		long min = TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(hr));
		long sec = TimeUnit.MILLISECONDS.toSeconds(duration - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
		return String.format("%02d:%02d:%02d", hr, min, sec);
	}

	/**
	 * Three-way exit used when distance was recorded: Mappa saves a snapshot and a record, Dati
	 * saves the record without an image, and Annulla keeps tracking.
	 */
	private void dialogShot() {
		
		// custom dialog
		final Dialog dialog = new Dialog(MappaV2Activity.this);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog);
		dialog.setContentView(R.layout.dialog_gest);
		dialog.setTitle(Html.fromHtml("<font color='#026C27'><big><b>" + "Uscita" + "</b></big></font>"));

		TextView text = (TextView) dialog.findViewById(R.id.text);
		String info = "<big>" 
				+ "Richiesta uscita, scegli se uscire salvando anche la <font color='#026C27'>" + "mappa" + "</font>, "
				+ "salvando solo i <font color='#026C27'>" + "dati" + "</font> del percorso oppure "
				+ "<font color='#026C27'>" + "annullare" + "</font>" + " l'uscita." 
				+ "</big>";
		text.setText(Html.fromHtml(info));

		// if buttonOK is clicked, close the custom dialog
		Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonElenca);
		dialogButton1.setText("Mappa");

		Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonMostra);
		dialogButton2.setText("Dati");

		Button dialogButton3 = (Button) dialog.findViewById(R.id.dialogButtonAnnulla);
		dialogButton3.setText("Annulla");

		dialogButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ferma GPS
				terminaGps();
				dialog.dismiss();

				// Sparisci dati evolutivi
				plusButton.setVisibility(View.GONE);
				minusButton.setVisibility(View.GONE);
				satButton.setVisibility(View.GONE);
				pauseRestartButton.setVisibility(View.GONE);
				imageview.setVisibility(View.GONE);
				cruscotto.setGravity(Gravity.LEFT);
				// The start date and coordinates are placed above the current dashboard text, so
				// they appear in the captured image.
				cruscotto.setText(Html.fromHtml("<font color='#d85126'><big><big><b>" + dataIniz + "<br />" + latIniz + "&nbsp;&nbsp;" + lonIniz+ "<br />" + cruscotto.getText() + "</b></big></big></font>"));

				// Inquadra tutto il percorso
				bounds = build.build();
				int padding = 50; // offset from edges of the map in pixels
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
				googleMap.moveCamera(cu);

				// Ora chiama lo screenshot		
				captureMapScreen();		

			}
		});

		dialogButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Ferma GPS
				terminaGps();
				dialog.dismiss();
				
				// Adds the stop still open at exit, which onLocationChanged has not yet moved into
				// totPauseTime.
				totPauseTime += pauseTime;
				
				DbInterface db = new DbInterface(getBaseContext());          
				// Same record as the Mappa path, but with a null image.
				db.addCammin(new DbCamminlocTrace(
						dataInizLong, 
						"",
						"",
						latInizDouble,
						lonInizDouble,
						latFineDouble,
						lonFineDouble,
						totDistance,
						elapsedTime,
						totPauseTime,						
						null));
				db.close();
				
				finish();

			}
		});

		dialogButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Plain exit confirmation used when no distance was recorded; Esci stops updates and closes,
	 * and Annulla only dismisses.
	 */
	private void dialogEsci() {
		
		// custom dialog
		final Dialog dialog = new Dialog(MappaV2Activity.this);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog);
		dialog.setContentView(R.layout.dialog_map);
		dialog.setTitle(Html.fromHtml("<font color='#026C27'><big><b>" 
	    + "Uscita" + "</b></big></font>"));

		TextView text = (TextView) dialog.findViewById(R.id.text);
		String info = "<big>" 
		+ "Richiesta uscita" 
		+ "</big>" + "<br />";
		text.setText(Html.fromHtml(info));

		// if buttonOK is clicked, close the custom dialog
		Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonOK);
		dialogButton1.setText("Esci");

		Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonAnnulla);
		dialogButton2.setText("Annulla");

		dialogButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ferma GPS
				terminaGps();
				dialog.dismiss();
				finish();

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
	 * Clears the manual stop request and restores the Pausa label and green indicator; the next
	 * fix then counts as movement.
	 */
	private void gotoMovement() {

		pauseRestartButton.setText(Html.fromHtml("<font color='#fb170c'><b>" + "Pausa" + "</b></font>"));
		pauseRestartButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.regis_sbarre_azzurredx24, 0);
		imageview.setImageDrawable(getResources().getDrawable(R.drawable.circoloverdedx24));
		isReqPause = false;
	}

	/**
	 * Requests a manual stop; the next fix adds its time to pauseTime instead of elapsedTime.
	 */
	private void gotoPause() {
		
		pauseRestartButton.setText(Html.fromHtml("<font color='#fb170c'><b>" + "Ripartenza" + "</b></font>"));
		pauseRestartButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.regis_freccia_azzurradx24, 0);
		imageview.setImageDrawable(getResources().getDrawable(R.drawable.circolorossodx24));
		isReqPause = true;
	}

	/**
	 * Removes updates and drops the manager; because it nulls the field, repeated calls from the
	 * dialogs and onDestroy do nothing after the first.
	 */
	private void terminaGps() {
		if (mlocManager != null) {
			try {
				mlocManager.removeUpdates(this);					
				mlocManager = null;
			} catch (Exception e) {
			}
		}
	}

	//Fotografa in una unica immagine il contenuto della mappa + root
	public void captureMapScreen() {
		// Runs when the map snapshot is ready; it composes the image, saves it, stores the record
		// and closes the activity.
		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

			@Override
			public void onSnapshotReady(Bitmap snapshot) {

				//capture root layout
				root.setDrawingCacheEnabled(true);
				// The drawing cache renders the activity's views, including the dashboard, over
				// the map area.
				Bitmap backBitmap = root.getDrawingCache();
				
				immagine = Bitmap.createBitmap(backBitmap.getWidth(), backBitmap.getHeight(), backBitmap.getConfig());

				Uri uri = null;
				if (immagine != null) {
					Canvas canvas = new Canvas(immagine);
					Matrix m = new Matrix();
					// The map is drawn first and the view layer on top, so the map shows through
					// transparent parts of the layout.
					canvas.drawBitmap(snapshot, m, null);
					canvas.drawBitmap(backBitmap, 0, 0, null);
					String filename = String.valueOf(System.currentTimeMillis());
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, filename);
					values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");            	

					try {
						// Failures are swallowed and uri stays null; the write below then fails
						// inside its own catch, and no result is returned to the caller.
						uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					} catch (UnsupportedOperationException e) {
					} catch (IllegalStateException e) {
					} catch (Exception e) {
					}

					try {
						OutputStream outstream = getContentResolver().openOutputStream(uri);
						// JPEG at quality 50 goes to the gallery entry created above.
						immagine.compress(Bitmap.CompressFormat.JPEG, 50, outstream);
						outstream.flush();
						outstream.close();
					} catch (Exception e) { }
			        
			        // Ridimensiona la mappa al 90%
			        int width = immagine.getWidth();
			        int height = immagine.getHeight();
			        // The database copy is 90% of each side, using integer division; for example,
			        // 1080 x 1920 becomes 972 x 1728.
			        immagineRidotta = Bitmap.createScaledBitmap(
			        		immagine, width * 9 / 10, height * 9 / 10, true);
			        
				} else {
					immagineRidotta = null;
				}
				immagine = null;

				// Fine salvataggio immagine e invio file a quella precedente
				final Intent i = new Intent();
				if (uri != null) {
					// The caller receives the gallery URI as text under the key Value4, only when
					// the gallery entry was created.
					i.putExtra("Value4", uri.toString());
					setResult(RESULT_OK, i);
					imageUri = null;
					Toast.makeText(getApplicationContext(), "Mappa salvata nella Galleria", Toast.LENGTH_LONG).show();
				}				
				
				// Registra il percorso sul database
				totPauseTime += pauseTime;
				
				DbInterface db = new DbInterface(getBaseContext());          
				db.addCammin(new DbCamminlocTrace(
						dataInizLong, 
						"",
						"",
						latInizDouble,
						lonInizDouble,
						latFineDouble,
						lonFineDouble,
						totDistance,
						elapsedTime,
						totPauseTime,						
						immagineRidotta));
				db.close();
				
				finish();
				
			} // Fine onSnapshotReady

		}; // fine classe interna
		googleMap.snapshot(callback);
	}
	
	/**
	 * Explains that Google Play Services must be updated: Aggiorna sends Play Services' resolution
	 * intent for the status code, and Esci closes the activity.
	 */
	private void showErrorMessage(final int statusCode) {
		boolean useGoogleDialog = false;
		// With useGoogleDialog false, the custom dialog below is the one shown.
		if (useGoogleDialog) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(statusCode, this, 0);
			errorDialog.show();
		} else {
			final Dialog dialog = new Dialog(this);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog);
			dialog.setContentView(R.layout.dialog_map);
			dialog.setTitle(Html.fromHtml("<font color='#026C27'><big><b>" 
					+ "Aggiorna Google Play Services" 
					+ "</b></big></font>"));

			TextView text = (TextView) dialog.findViewById(R.id.text);
			String info = "<big>" 
					+ "L'App non funzioner\u00e0 se non aggiorni Google Play Services" 
					+ "</big>" + "<br />";
			text.setText(Html.fromHtml(info));

			Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonOK);
			dialogButton1.setText("Aggiorna");

			Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonAnnulla);
			dialogButton2.setText("Esci");

			dialogButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The PendingIntent comes from Play Services for this status; a cancelled
						// intent is ignored and the dialog is closed anyway.
						GooglePlayServicesUtil.getErrorPendingIntent(statusCode, getBaseContext(), 0).send();
					} catch (PendingIntent.CanceledException e) {}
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
	}	

}
