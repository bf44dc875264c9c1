package it.guido.android.pr02.alberigps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Traccia (MappaV2Activity) from the main menu's "Traccia (β test)" button. Fixes and sensor
 * readings are fed as the device would; the screen times the fixes with the device clock, so
 * time passes between them for real (short sleeps).
 */
@RunWith(RobolectricTestRunner.class)
public class TracciaTest {

	private static final double LAT = 44.49, LON = 11.34;	// Bologna
	private Context app;
	private LocationManager lm;
	private MenuPrincipaleActivity menu;
	private Intent avvio;
	private MappaV2Activity mappa;
	private GoogleMap carta;

	@Before
	public void prepara() {
		app = RuntimeEnvironment.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void primoFixEPercorso() throws Exception {
		apri(null);
		fix(0, 0, 0);
		assertEquals(1, carta.getMarkers().size());
		Marker inizio = carta.getMarkers().get(0);
		assertEquals("INIZIO", inizio.getTitle());
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, inizio.getIcon().getHue(), 0);
		assertEquals("Primo fix...", cruscotto());

		fix(30, 40, 1100);	// 50 m in a little over a second
		assertEquals(1, carta.getPolylines().size());
		Marker fine = carta.getMarkers().get(1);
		assertEquals("FINE", fine.getTitle());
		assertEquals(BitmapDescriptorFactory.HUE_ROSE, fine.getIcon().getHue(), 0);
		assertTrue(fine.getSnippet(), fine.getSnippet().replaceAll(" +", " ").endsWith("\npercorsi 50.0 m in 00:00:01"));

		fix(90, 120, 0);
		assertEquals(2, carta.getPolylines().size());
		assertEquals(2, carta.getMarkers().size());
		assertEquals(punto(90, 120), fine.getPosition());
		assertEquals(punto(90, 120), carta.getCameraTarget());
		assertEquals("percorsi 150 m in 00:00:01", fine.getSnippet().replaceAll(" +", " "));
		assertTrue(cruscotto(), cruscotto().matches("150 m\n00:00:01\n\\d+\\.\\d Km/h"));
		assertEquals(R.drawable.circoloverdedx24, pallino());
	}

	@Test
	public void sostaManuale() throws Exception {
		apri(null);
		Button pausa = (Button) mappa.findViewById(R.id.pause);
		assertEquals(View.VISIBLE, pausa.getVisibility());
		fix(0, 0, 0);
		fix(50, 0, 0);
		pausa.performClick();
		assertEquals("Ripartenza", pausa.getText().toString());
		assertEquals(R.drawable.circolorossodx24, pallino());
		fix(50, 0, 1100);
		assertEquals(R.drawable.circolorossodx24, pallino());
		assertEquals(1, carta.getPolylines().size());

		pausa.performClick();
		assertEquals("Pausa", pausa.getText().toString());
		fix(100, 0, 0);
		assertEquals(R.drawable.circoloverdedx24, pallino());
		Marker sosta = carta.getMarkers().get(2);
		assertEquals("PAUSA", sosta.getTitle());
		assertEquals(BitmapDescriptorFactory.HUE_YELLOW, sosta.getIcon().getHue(), 0);
		assertEquals(punto(50, 0), sosta.getPosition());
		assertEquals("durata sosta 00:00:01", sosta.getSnippet());
	}

	@Test
	public void salvaMappa() throws Exception {
		apri(null);
		fix(0, 0, 0);
		fix(50, 0, 0);
		indietro();
		premi(R.id.dialogButtonElenca, "Mappa");
		assertTrue(mappa.isFinishing());
		assertEquals("Mappa salvata nella Galleria", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
		List<DbCamminlocTrace> tracce = new DbInterface(app).getAllCamminlocs(true);
		assertEquals(1, tracce.size());
		assertNotNull(tracce.get(0).getPat11());

		rientra();
		ImageView shot = (ImageView) menu.findViewById(R.id.image_shot);
		assertEquals(View.VISIBLE, shot.getVisibility());
		assertNotNull(shot.getDrawable());
	}

	@Test
	public void gpsSpentoEComandiMappa() throws Exception {
		for (String p : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(p, false);
		apri(null);
		Dialog abilita = ShadowDialog.getLatestDialog();
		assertTrue(abilita.isShowing());
		assertEquals("Abilitazione", shadowOf(abilita).getTitle().toString());
		abilita.findViewById(R.id.gps_sett_button).performClick();
		assertFalse(abilita.isShowing());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(mappa).getNextStartedActivity().getAction());

		float zoom = carta.getZoom();
		mappa.findViewById(R.id.plus).performClick();
		assertEquals(zoom + 1, carta.getZoom(), 0);
		mappa.findViewById(R.id.minus).performClick();
		mappa.findViewById(R.id.minus).performClick();
		assertEquals(zoom - 1, carta.getZoom(), 0);
		Button sat = (Button) mappa.findViewById(R.id.sat);
		sat.performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, carta.getMapType());
		assertEquals("Sat OFF", sat.getText().toString());
		sat.performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, carta.getMapType());
		assertEquals("Sat ON", sat.getText().toString());

		// The other way out: the dialog's cancel button closes the screen.
		MappaV2Activity altra = Robolectric.buildActivity(MappaV2Activity.class, avvio).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.gps_cancel_button).performClick();
		assertTrue(altra.isFinishing());
	}

	@Test
	public void tracciaNegliElenchi() throws Exception {
		apri(null);
		fix(0, 0, 0);
		fix(50, 0, 1100);
		indietro();
		premi(R.id.dialogButtonElenca, "Mappa");
		rientra();
		String anno = new SimpleDateFormat("yyyy").format(new Date());

		menu.findViewById(R.id.Button5).performClick();	// Gestisci
		GestisciRootActivity gestisci = Robolectric.buildActivity(GestisciRootActivity.class,
				shadowOf(menu).getNextStartedActivityForResult().intent).setup().get();
		gestisci.findViewById(R.id.button_dx).performClick();	// Tracce
		View riga = riga(gestisci, 0);
		assertEquals("Anno\n" + anno, testo(riga, R.id.lineView));
		assertEquals("50.0 m", testo(riga, R.id.distView));
		assertEquals("00:00:01", testo(riga, R.id.elapsView));

		menu.findViewById(R.id.Button6).performClick();	// Mostra
		GestisciRootActivity mostra = Robolectric.buildActivity(GestisciRootActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		mostra.findViewById(R.id.button_dx).performClick();	// Tracce
		Activity mesi = scegli(mostra, 0, GestisciProjectActivity.class);
		Activity giorni = scegli(mesi, 0, GestisciGroupActivity.class);
		riga = riga(giorni, 0);
		assertEquals(new SimpleDateFormat("'Giorno 'dd\n'ore 'kk:mm").format(new Date()), testo(riga, R.id.lineView));
		assertEquals("50.0 m", testo(riga, R.id.distView));
		assertEquals("00:00:01", testo(riga, R.id.elapsView));
	}

	// ---------------------------------------------------------------- rules

	/** Back: with distance the save dialog (Annulla stays, Dati saves without image), else Esci/Annulla. */
	@Test
	public void usciteSenzaMappa() throws Exception {
		apri(null);
		indietro();
		premi(R.id.dialogButtonAnnulla, "Annulla");
		assertFalse(mappa.isFinishing());
		indietro();
		premi(R.id.dialogButtonOK, "Esci");
		assertTrue(mappa.isFinishing());
		assertEquals(0, new DbInterface(app).getAllCamminlocs(false).size());

		mappa = Robolectric.buildActivity(MappaV2Activity.class, avvio).setup().get();
		fix(0, 0, 0);
		fix(50, 0, 0);
		indietro();
		premi(R.id.dialogButtonAnnulla, "Annulla");
		assertFalse(mappa.isFinishing());
		indietro();
		premi(R.id.dialogButtonMostra, "Dati");
		assertTrue(mappa.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mappa).getResultCode());
		List<DbCamminlocTrace> tracce = new DbInterface(app).getAllCamminlocs(true);
		assertEquals(1, tracce.size());
		assertNull(tracce.get(0).getPat11());

		// closed by the system: its GPS listener goes with it
		ActivityController<MappaV2Activity> chiusa = Robolectric.buildActivity(MappaV2Activity.class, avvio).setup();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(chiusa.get()));
		chiusa.destroy();
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(chiusa.get()));
	}

	/** Speed counts the fractions of a second, also under one. */
	@Test
	public void velocitaConFrazioniDiSecondo() {
		assertEquals("360 Km/h", CommInterface.velFloat(50, 500, app).trim());
		assertEquals("120 Km/h", CommInterface.velFloat(50, 1500, app).trim());
	}

	/** Distance and moving time count only moving segments; stop time goes to the pause. */
	@Test
	public void sommeDiDistanzaETempi() throws Exception {
		apri(null);
		Button pausa = (Button) mappa.findViewById(R.id.pause);
		fix(0, 0, 0);
		fix(30, 0, 200);
		pausa.performClick();
		fix(40, 0, 900);	// walked 10 m during the stop: not counted
		pausa.performClick();
		fix(60, 0, 200);
		Polyline dopo = carta.getPolylines().get(1);
		assertEquals(punto(30, 0), dopo.getPoints().get(0));
		indietro();
		premi(R.id.dialogButtonMostra, "Dati");
		DbCamminlocTrace t = new DbInterface(app).getAllCamminlocs(false).get(0);
		assertEquals(dist(0, 30) + dist(40, 60), t.getPat8(), 0.01);
		assertTrue("moving " + t.getPat9(), t.getPat9() >= 400 && t.getPat9() < 900);
		assertTrue("stop " + t.getPat10(), t.getPat10() >= 900 && t.getPat10() < 1400);
		assertEquals(punto(0, 0), new LatLng(t.getPat4(), t.getPat5()));
		assertEquals(punto(60, 0), new LatLng(t.getPat6(), t.getPat7()));
	}

	/** Segment colours by speed bands 0.1, 0.2, 0.4, 0.8, 1.6 km/h (each fix timed over 800 ms). */
	@Test
	public void coloriPerVelocita() throws Exception {
		apri(null);
		fix(0, 0, 0);
		double nord = 0;
		fix(nord, 0, 20);	// standing still
		double[] kmh = { 0.14, 0.28, 0.57, 1.13 };	// middle of each band (by a factor of 1.41)
		for (double v : kmh) {
			nord += v * 800 / 3600;
			fix(nord, 0, 800);
		}
		fix(nord + 50, 0, 0);
		int[] attesi = { 0x9088a09d, 0x901afbd3, 0x901a99fb, 0x901a24fb, 0x90b31afb, 0x9056007e };
		for (int k = 0; k < attesi.length; k++) {
			assertEquals("segment " + k, Integer.toHexString(attesi[k]),
					Integer.toHexString(carta.getPolylines().get(k).getColor()));
		}
	}

	/**
	 * tipoSosta "2": the average speed over six fixes decides; a stop ends above 2.16 km/h and
	 * begins below 0.36 km/h, so 1.5 km/h keeps whichever state is in force.
	 */
	@Test
	public void sostaPerVelocita() throws Exception {
		apri("2");
		assertEquals(View.GONE, mappa.findViewById(R.id.pause).getVisibility());
		fix(0, 0, 0);
		double nord = 0;
		nord = sestina(nord, 60, 0);	// fast: moving from the sixth fix
		assertEquals(R.drawable.circoloverdedx24, pallino());
		assertEquals(1, carta.getPolylines().size());
		nord = sestina(nord, 1.5 * 300 / 3600, 300);	// 1.5 km/h: still moving
		assertEquals(R.drawable.circoloverdedx24, pallino());
		nord = sestina(nord, 0, 60);	// standing: stop
		assertEquals(R.drawable.circolorossodx24, pallino());
		int linee = carta.getPolylines().size();
		nord = sestina(nord, 1.5 * 300 / 3600, 300);	// 1.5 km/h: still stopped
		assertEquals(R.drawable.circolorossodx24, pallino());
		assertEquals(linee, carta.getPolylines().size());
		sestina(nord, 60, 0);
		assertEquals(R.drawable.circoloverdedx24, pallino());
		assertEquals("PAUSA", carta.getMarkers().get(2).getTitle());
	}

	/**
	 * tipoSosta "3": the accelerometer's filtered shake, averaged over 30 readings, decides; a
	 * stop ends at 1 and begins below 0.3, so a medium shake keeps whichever state is in force.
	 */
	@Test
	public void sostaPerAccelerometro() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		apri("3");
		fix(0, 0, 0);
		scuoti(sm, acc, 4f);	// strong (about 2): moving
		fix(20, 0, 0);
		assertEquals(R.drawable.circoloverdedx24, pallino());
		scuoti(sm, acc, 1.2f);	// medium (about 0.65): still moving
		fix(40, 0, 0);
		assertEquals(R.drawable.circoloverdedx24, pallino());
		scuoti(sm, acc, 0.3f);	// weak (about 0.16): stop
		fix(50, 0, 0);
		assertEquals(R.drawable.circolorossodx24, pallino());
		scuoti(sm, acc, 1.2f);	// medium: still stopped
		fix(60, 0, 0);
		assertEquals(R.drawable.circolorossodx24, pallino());
		assertEquals(2, carta.getPolylines().size());
		scuoti(sm, acc, 4f);
		fix(80, 0, 0);
		assertEquals(R.drawable.circoloverdedx24, pallino());
		assertEquals("PAUSA", carta.getMarkers().get(2).getTitle());
	}

	// ---------------------------------------------------------------- helpers

	/** Opens Traccia from the main menu (consent already given), with the stop mode if given. */
	private void apri(String tipoSosta) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("memorCode", 1);
		if (tipoSosta != null) e.putString("tipoSosta", tipoSosta);
		e.commit();
		menu = Avvio.avvia().get();
		menu.findViewById(R.id.Button2).performClick();
		avvio = shadowOf(menu).getNextStartedActivityForResult().intent;
		mappa = Robolectric.buildActivity(MappaV2Activity.class, avvio).setup().get();
		carta = ((SupportMapFragment) mappa.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** A GPS fix the given metres north and east of the start, after waiting ms. */
	private void fix(double nord, double est, long ms) throws InterruptedException {
		if (ms > 0) Thread.sleep(ms);
		// the device clock moves past the 10 s the screen asks between updates
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		LatLng p = punto(nord, est);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(p.latitude);
		l.setLongitude(p.longitude);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		shadowOf(getMainLooper()).idle();
	}

	/** Six fixes going north passo metres each, the first after waiting ms; returns where they end. */
	private double sestina(double nord, double passo, long ms) throws InterruptedException {
		for (int k = 0; k < 6; k++) {
			nord += passo / 6;
			fix(nord, 0, k == 0 ? ms : 0);
		}
		return nord;
	}

	/** 140 accelerometer readings whose magnitude swings between g and g + ampiezza. */
	private void scuoti(SensorManager sm, Sensor acc, float ampiezza) {
		for (int k = 0; k < 140; k++) {
			float z = SensorManager.GRAVITY_EARTH + (k % 2 == 0 ? ampiezza : 0);
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(acc).setValues(new float[] { 0, 0, z }).setTimestamp(k).build());
		}
	}

	private static LatLng punto(double nord, double est) {
		return new LatLng(LAT + nord / 111122.0, LON + est / 79547.0);	// metres a degree there
	}

	private static float dist(double da, double a) {
		Location l0 = new Location("t"), l1 = new Location("t");
		l0.setLatitude(punto(da, 0).latitude);
		l0.setLongitude(LON);
		l1.setLatitude(punto(a, 0).latitude);
		l1.setLongitude(LON);
		return l0.distanceTo(l1);
	}

	private String cruscotto() {
		return ((TextView) mappa.findViewById(R.id.cruscotto)).getText().toString();
	}

	/** The resource shown by the moving/stopped dot. */
	private int pallino() {
		return shadowOf(((ImageView) mappa.findViewById(R.id.image_pauserestart)).getDrawable()).getCreatedFromResId();
	}

	private void indietro() {
		mappa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mappa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Clicks the button of the latest dialog, checking the word it shows. */
	private void premi(int id, String parola) {
		Button b = (Button) ShadowDialog.getLatestDialog().findViewById(id);
		assertEquals(parola, b.getText().toString());
		b.performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Hands Traccia's result back to the main menu. */
	private void rientra() {
		shadowOf(menu).receiveResult(avvio, shadowOf(mappa).getResultCode(), shadowOf(mappa).getResultIntent());
	}

	private static View riga(Activity a, int pos) {
		ListView lista = (ListView) a.findViewById(R.id.mainListView);
		shadowOf(getMainLooper()).idle();
		return lista.getAdapter().getView(pos, null, lista);
	}

	/** Clicks row pos of a list screen and opens the screen it starts. */
	private static <T extends Activity> T scegli(Activity a, int pos, Class<T> cls) {
		ListView lista = (ListView) a.findViewById(R.id.mainListView);
		lista.performItemClick(riga(a, pos), pos, pos);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
