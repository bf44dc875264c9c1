/*
 * Drives the Localizza screen through Robolectric, either started from the main menu or built
 * directly, and checks the header and monitor texts after each action. GPS readings are pushed
 * through the shadow LocationManager prepared in dispositivo. Each child screen's result is handed
 * back by hand with receiveResult, so every step builds the next activity from the intent the
 * previous one started. The helpers fix, indietro, testo and contiene each turn a reading, a Back
 * press or a text check into one call; testo and contiene are package-visible for other tests.
 */
package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Localizza from the main menu: provisional fix, Gps search, Immetti, Località, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocalizzaTest {

	/**
	 * The shadowed location service, fetched before each test; fix pushes readings through it and
	 * accuratezza reads the requests recorded on it.
	 */
	private LocationManager gps;

	@Before
	public void dispositivo() {
		Context app = RuntimeEnvironment.getApplication();
		// consent already given, as after the first run
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("memorCode", 1).commit();
		gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Every test starts with the GPS provider reported as enabled on this shadow.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void localizzaConGps() throws InterruptedException {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		menu.findViewById(R.id.Button1).performClick();
		// The menu starts Localizza for a result; its intent is kept as avvio so the answer can
		// later be delivered against the same request.
		Intent avvio = shadowOf(menu).getNextStartedActivityForResult().intent;
		// With no last known position, the screen opens on the Bologna coordinates as its
		// provisional position.
		LocatorActivity loc = Robolectric.buildActivity(LocatorActivity.class, avvio).setup().get();
		contiene(testo(loc, R.id.testataView), "Impostate coordinate di Bologna");
		contiene(testo(loc, R.id.monitorView), "44.49378°N");

		// Threads alive before the search starts, so that those spawned by the search can be told
		// apart below.
		Set<Thread> prima = Thread.getAllStackTraces().keySet();
		loc.findViewById(R.id.Button1).performClick();
		assertEquals(View.VISIBLE, loc.findViewById(R.id.progressbar_Horizontal).getVisibility());
		// A 20 m reading does not end the search, so the header still reports the search while the
		// monitor already shows this reading.
		fix(44.50000, 11.35000, 20f, 1000);
		contiene(testo(loc, R.id.testataView), "ricerca in corso");
		contiene(testo(loc, R.id.monitorView), "44.50000°N");
		// The 3 m reading ends the search: its coordinates are shown and the progress bar is
		// hidden.
		fix(44.51234, 11.36789, 3f, 2000);
		contiene(testo(loc, R.id.testataView), "ottenuto Fix");
		contiene(testo(loc, R.id.monitorView), "44.51234°N");
		assertEquals(View.GONE, loc.findViewById(R.id.progressbar_Horizontal).getVisibility());
		// the progress ticker ends with the search
		int ticker = 0;
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// Counts only threads born after the click whose stack mentions LocatorActivity; each
			// must end within six seconds of waiting.
			if (prima.contains(t.getKey()) || !Arrays.toString(t.getValue()).contains(LocatorActivity.class.getName())) continue;
			ticker++;
			t.getKey().join(6000);
			assertFalse(t.getKey().isAlive());
		}
		assertEquals(1, ticker);

		// Back closes Localizza, and its result passed to the menu must show the last reading in
		// both coordinates.
		ShadowActivity esito = indietro(loc);
		shadowOf(menu).receiveResult(avvio, esito.getResultCode(), esito.getResultIntent());
		contiene(testo(menu, R.id.monitorView), "44.51234°N");
		contiene(testo(menu, R.id.monitorView), "11.36789°E");
	}

	@Test
	public void immettiDaLocalizza() {
		// A fresh 30 m reading stored as last known, which the menu shows as soon as it starts.
		Location ultima = new Location(LocationManager.GPS_PROVIDER);
		ultima.setLatitude(45.07000);
		ultima.setLongitude(7.68000);
		ultima.setAccuracy(30f);
		ultima.setTime(System.currentTimeMillis());
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, ultima);
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		contiene(testo(menu, R.id.monitorView), "45.07000°N");
		menu.findViewById(R.id.Button1).performClick();
		Intent avvio = shadowOf(menu).getNextStartedActivityForResult().intent;
		LocatorActivity loc = Robolectric.buildActivity(LocatorActivity.class, avvio).setup().get();
		// the menu's position, held
		contiene(testo(loc, R.id.testataView), "Fix rapido in memoria");
		contiene(testo(loc, R.id.monitorView), "7.68000°E");

		loc.findViewById(R.id.Button3).performClick();
		Intent richiesta = shadowOf(loc).getNextStartedActivityForResult().intent;
		ImmettiActivity imm = Robolectric.buildActivity(ImmettiActivity.class, richiesta).setup().get();
		contiene(testo(imm, R.id.edit_lat_view), "45.07000");
		// A latitude of 95 is out of range: the screen toasts and stays open.
		scrivi(imm, "95", "7.5");
		assertEquals("COORDINATE INVALIDE", ShadowToast.getTextOfLatestToast());
		assertFalse(imm.isFinishing());
		// A valid pair closes Immetti; once Localizza gets that result it shows the typed values,
		// with the negative latitude printed as a signed number before the N suffix.
		scrivi(imm, "-33.86785", "151.20732");
		assertTrue(imm.isFinishing());
		shadowOf(loc).receiveResult(richiesta, shadowOf(imm).getResultCode(), shadowOf(imm).getResultIntent());
		contiene(testo(loc, R.id.testataView), "dati immessi manualmente");
		contiene(testo(loc, R.id.monitorView), "-33.86785°N");

		ShadowActivity esito = indietro(loc);
		shadowOf(menu).receiveResult(avvio, esito.getResultCode(), esito.getResultIntent());
		contiene(testo(menu, R.id.monitorView), "-33.86785°N");
		contiene(testo(menu, R.id.monitorView), "151.20732°E");

		// Localizza again: the typed position is held, and Back hands it back unchanged
		menu.findViewById(R.id.Button1).performClick();
		avvio = shadowOf(menu).getNextStartedActivityForResult().intent;
		loc = Robolectric.buildActivity(LocatorActivity.class, avvio).setup().get();
		contiene(testo(loc, R.id.testataView), "Fix rapido in memoria");
		contiene(testo(loc, R.id.monitorView), "-33.86785°N");
		// Back with no new search returns the held position as the doubles Value1 and Value2; a
		// delta of 0 asks for exact equality.
		Intent dati = indietro(loc).getResultIntent();
		assertEquals(-33.86785, dati.getDoubleExtra("Value1", 0), 0);
		assertEquals(151.20732, dati.getDoubleExtra("Value2", 0), 0);
	}

	@Test
	public void annullaTieneLaPosizione() {
		// Built without the menu's intent, so the screen starts on its provisional Bologna
		// position.
		LocatorActivity loc = Robolectric.buildActivity(LocatorActivity.class).setup().get();
		loc.findViewById(R.id.Button3).performClick();
		Intent richiesta = shadowOf(loc).getNextStartedActivityForResult().intent;
		ImmettiActivity imm = Robolectric.buildActivity(ImmettiActivity.class, richiesta).setup().get();
		imm.findViewById(R.id.button_annulla).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(imm).getResultCode());
		// A cancelled result changes only the header; the position returned on Back is still
		// Bologna's.
		shadowOf(loc).receiveResult(richiesta, shadowOf(imm).getResultCode(), shadowOf(imm).getResultIntent());
		contiene(testo(loc, R.id.testataView), "annullata immissione manuale dati");
		Intent dati = indietro(loc).getResultIntent();
		assertEquals(44.49378, dati.getDoubleExtra("Value1", 0), 0);
		assertEquals(11.34299, dati.getDoubleExtra("Value2", 0), 0);
	}

	@Test
	@Config(shadows = LocalizzaTest.GeocoderProva.class)
	public void localitaConESenzaRete() {
		// Two address lines, which the monitor must join with " - ".
		Address indirizzo = new Address(Locale.ITALY);
		indirizzo.setAddressLine(0, "Piazza Maggiore 1");
		indirizzo.setAddressLine(1, "40124 Bologna");
		// Static and read by the shadow on every call, so it must be set before the button asks
		// for the address.
		GeocoderProva.indirizzi = Arrays.asList(indirizzo);
		LocatorActivity loc = Robolectric.buildActivity(LocatorActivity.class).setup().get();
		loc.findViewById(R.id.Button4).performClick();
		contiene(testo(loc, R.id.monitorView), "Località approssimativa:");
		contiene(testo(loc, R.id.monitorView), "Piazza Maggiore 1 - 40124 Bologna");

		ConnectivityManager rete = (ConnectivityManager) loc.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection: the same button then only toasts.
		shadowOf(rete).setActiveNetworkInfo(null);
		loc.findViewById(R.id.Button4).performClick();
		assertEquals("LA LOCALITA' E' DISPONIBILE SOLO IN PRESENZA DELLA CONNESSIONE", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accuratezza() {
		// setting: pause between fixes (ms), samples, worst accepted accuracy (m) just missed and just met
		String[] scelta = { "1", "2", "3" };
		long[] pausa = { 0, 500, 1000 };
		int[] campioni = { 25, 50, 100 };
		float[] manca = { 5f, 4f, 3f };
		float[] basta = { 4f, 3f, 2f };
		// Reading times keep growing, one second apart, across all settings and searches, so each
		// reading is newer than the one before.
		long tempo = 0;
		for (int i = 0; i < scelta.length; i++) {
			impostaAccuratezza(scelta[i]);
			// A new screen is built after each preference write and torn down at the end of its
			// round.
			ActivityController<LocatorActivity> c = Robolectric.buildActivity(LocatorActivity.class).setup();
			LocatorActivity loc = c.get();
			loc.findViewById(R.id.Button1).performClick();
			// The first GPS request recorded on the shadow carries this setting's pause as its
			// interval, e.g. 500 ms for setting "2".
			assertEquals(pausa[i], shadowOf(gps).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
			// samples worse than the target go on up to the limit; the best one stays, the next reading ends
			fix(40.00000, 10.00000, manca[i], tempo += 1000);
			for (int k = 1; k < campioni[i]; k++) fix(41.00000, 11.00000, manca[i] + 5, tempo += 1000);
			contiene(testo(loc, R.id.testataView), "(" + campioni[i] + ")");
			fix(42.00000, 12.00000, manca[i] + 5, tempo += 1000);
			contiene(testo(loc, R.id.testataView), "ottenuto Fix");
			contiene(testo(loc, R.id.monitorView), "40.00000°N");
			// a new search: a reading as good as the target ends it at once
			loc.findViewById(R.id.Button1).performClick();
			fix(43.00000, 13.00000, basta[i], tempo += 1000);
			contiene(testo(loc, R.id.testataView), "ottenuto Fix");
			contiene(testo(loc, R.id.monitorView), "43.00000°N");
			c.pause().stop().destroy();
		}
		// "4" is none of the three settings: the screen finishes as soon as it is created.
		impostaAccuratezza("4");
		assertTrue(Robolectric.buildActivity(LocatorActivity.class).create().get().isFinishing());
	}

	/** The device's geocoder, answering with the addresses the test gives. */
	@Implements(Geocoder.class)
	public static class GeocoderProva {
		static List<Address> indirizzi;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// Returns the shared list as it is, whatever the coordinates and limit.
			return indirizzi;
		}
	}

	private static void impostaAccuratezza(String valore) {
		// commit writes synchronously, so the next screen built reads the new choice.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("accuratezza", valore).commit();
	}

	private static void scrivi(ImmettiActivity imm, String lat, String lon) {
		((EditText) imm.findViewById(R.id.edit_lat_view)).setText(lat);
		((EditText) imm.findViewById(R.id.edit_long_view)).setText(lon);
		// Immetti validates both fields only when this button is pressed.
		imm.findViewById(R.id.button_immetti).performClick();
	}

	/** A GPS reading, as the receiver hands it on. */
	private void fix(double lat, double lon, float accuratezza, long tempo) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuratezza);
		l.setTime(tempo);
		// Elapsed realtime is in nanoseconds, so the millisecond time is scaled by 10^6: 2000 ms
		// becomes 2,000,000,000 ns.
		l.setElapsedRealtimeNanos(tempo * 1000000);
		shadowOf(gps).simulateLocation(l);
		// Runs what the delivery posted on the main looper, so the screen has handled the reading
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowActivity indietro(Activity a) {
		// Only the key-down event is sent; the screen must finish on it, and the returned shadow
		// then gives its result code and intent.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		return shadowOf(a);
	}

	static String testo(Activity a, int id) {
		// Works only on TextView ids; any other view type throws ClassCastException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void contiene(String testo, String parte) {
		// The failure message shows the whole text and the part missing from it.
		assertTrue("<" + testo + "> senza <" + parte + ">", testo.contains(parte));
	}
}
