package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Localizza from the main menu: provisional fix, Gps search, Immetti, Località, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocalizzaTest {

	private LocationManager gps;

	@Before
	public void dispositivo() {
		Context app = RuntimeEnvironment.getApplication();
		// consent already given, as after the first run
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("memorCode", 1).commit();
		gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void localizzaConGps() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		menu.findViewById(R.id.Button1).performClick();
		Intent avvio = shadowOf(menu).getNextStartedActivityForResult().intent;
		LocatorActivity loc = Robolectric.buildActivity(LocatorActivity.class, avvio).setup().get();
		contiene(testo(loc, R.id.testataView), "Impostate coordinate di Bologna");
		contiene(testo(loc, R.id.monitorView), "44.49378°N");

		loc.findViewById(R.id.Button1).performClick();
		assertEquals(View.VISIBLE, loc.findViewById(R.id.progressbar_Horizontal).getVisibility());
		fix(44.50000, 11.35000, 20f, 1000);
		contiene(testo(loc, R.id.testataView), "ricerca in corso");
		contiene(testo(loc, R.id.monitorView), "44.50000°N");
		fix(44.51234, 11.36789, 3f, 2000);
		contiene(testo(loc, R.id.testataView), "ottenuto Fix");
		System.out.println(testo(loc, R.id.monitorView));
		contiene(testo(loc, R.id.monitorView), "44.51234°N");
		assertEquals(View.GONE, loc.findViewById(R.id.progressbar_Horizontal).getVisibility());

		ShadowActivity esito = indietro(loc);
		shadowOf(menu).receiveResult(avvio, esito.getResultCode(), esito.getResultIntent());
		contiene(testo(menu, R.id.monitorView), "44.51234°N");
		contiene(testo(menu, R.id.monitorView), "11.36789°E");
	}

	/** A GPS reading, as the receiver hands it on. */
	private void fix(double lat, double lon, float accuratezza, long tempo) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuratezza);
		l.setTime(tempo);
		shadowOf(gps).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowActivity indietro(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		return shadowOf(a);
	}

	static String testo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void contiene(String testo, String parte) {
		assertTrue("<" + testo + "> senza <" + parte + ">", testo.contains(parte));
	}
}
