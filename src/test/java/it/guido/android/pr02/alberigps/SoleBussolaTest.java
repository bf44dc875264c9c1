package it.guido.android.pr02.alberigps;

import static it.guido.android.pr02.alberigps.LocalizzaTest.contiene;
import static it.guido.android.pr02.alberigps.LocalizzaTest.testo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sole and Bussola from the main menu, and the rules of the sun's phases and of the winds. */
@RunWith(RobolectricTestRunner.class)
public class SoleBussolaTest {

	private final TimeZone fusoDellaMacchina = TimeZone.getDefault();
	private LocationManager gps;

	@Before
	public void dispositivo() {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("memorCode", 1).commit();
		gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void ripristina() {
		TimeZone.setDefault(fusoDellaMacchina);
	}

	@Test
	public void soleDalMenu() {
		// Rome, and Los Angeles far west of UTC: the device's clock is in the place's zone
		soleA("Europe/Rome", 41.89000, 12.49000, "Fuso: GMT +1");
		soleA("America/Los_Angeles", 34.05000, -118.24000, "Fuso: GMT -8");
	}

	private void soleA(String fuso, double lat, double lon, String fusoMostrato) {
		TimeZone.setDefault(TimeZone.getTimeZone(fuso));
		Location ultima = new Location(LocationManager.GPS_PROVIDER);
		ultima.setLatitude(lat);
		ultima.setLongitude(lon);
		ultima.setAccuracy(10f);
		ultima.setTime(System.currentTimeMillis());
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, ultima);
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		menu.findViewById(R.id.Button8).performClick();
		Intent avvio = shadowOf(menu).getNextStartedActivity();
		SoleActivity sole = Robolectric.buildActivity(SoleActivity.class, avvio).setup().get();
		String t = testo(sole, R.id.txt_direction);
		System.out.println(t);
		Calendar oggi = Calendar.getInstance();
		contiene(t, String.format("%9.5f°N", lat).trim());
		contiene(t, " " + oggi.get(Calendar.DAY_OF_MONTH) + "/" + (oggi.get(Calendar.MONTH) + 1) + "/" + oggi.get(Calendar.YEAR));
		contiene(t, fusoMostrato);
		int alba = minuti(t, "Alba: (\\d+):(\\d\\d)");
		int tramonto = minuti(t, "Tramonto: (\\d+):(\\d\\d)");
		int ora = minuti(t, "Sono le: (\\d+):(\\d\\d)");
		int luce = minuti(t, "Ore luce: (\\d+):(\\d\\d)");
		assertTrue(t, alba < tramonto);
		assertTrue(t, Math.abs(tramonto - alba - luce) <= 1);
		// the sentence agrees with the times shown
		contiene(t, ora < alba ? "Il sole sorgerà fra" : ora <= tramonto ? "Il sole tramonterà fra" : "Il sole è tramontato da");
		assertTrue(immagineDelSole(sole) > 0);
	}

	@Test
	public void senzaPosizione() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		menu.findViewById(R.id.Button8).performClick();
		SoleActivity sole = Robolectric.buildActivity(SoleActivity.class, shadowOf(menu).getNextStartedActivity()).create().get();
		assertEquals("MANCANO LE TUE COORDINATE: SELEZIONA LA FUNZIONE LOCALIZZA", ShadowToast.getTextOfLatestToast());
		assertTrue(sole.isFinishing());
	}

	private static int minuti(String testo, String modello) {
		Matcher m = Pattern.compile(modello).matcher(testo);
		assertTrue(testo + " senza " + modello, m.find());
		return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
	}

	private static int immagineDelSole(SoleActivity sole) {
		ImageView iv = (ImageView) sole.findViewById(R.id.sole);
		return shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getCreatedFromResId();
	}
}
