/*
 * Tests the sun screen and the compass screen, both opened from the main menu or built directly
 * from an intent with latitude in Value1 and longitude in Value2. The sun tests change the JVM
 * default time zone and read times back from the screen text with regular expressions.
 * fusoDellaMacchina keeps the starting zone, and ripristina restores it after every test. The
 * compass receives synthetic accelerometer and magnetometer events built from a heading and a
 * tilt. Its header, readout and the drawing description of the compass view are then checked.
 * Before each test, dispositivo marks consent as given and enables GPS.
 */
package it.guido.android.pr02.alberigps;

import static it.guido.android.pr02.alberigps.LocalizzaTest.contiene;
import static it.guido.android.pr02.alberigps.LocalizzaTest.testo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Sole and Bussola from the main menu, and the rules of the sun's phases and of the winds. */
@RunWith(RobolectricTestRunner.class)
public class SoleBussolaTest {

	/**
	 * Captured when JUnit creates the test instance, before any test changes the default zone, so
	 * ripristina can put it back.
	 */
	private final TimeZone fusoDellaMacchina = TimeZone.getDefault();
	private LocationManager gps;

	@Before
	public void dispositivo() {
		Context app = RuntimeEnvironment.getApplication();
		// With memorCode 1 the menu opens without the consent dialog.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("memorCode", 1).commit();
		gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Only the provider is enabled here; tests that need a position set a last fix themselves.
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
		// The zone is set before the screen is built, so the device clock runs in the place's
		// zone.
		TimeZone.setDefault(TimeZone.getTimeZone(fuso));
		Location ultima = new Location(LocationManager.GPS_PROVIDER);
		ultima.setLatitude(lat);
		ultima.setLongitude(lon);
		ultima.setAccuracy(10f);
		ultima.setTime(System.currentTimeMillis());
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, ultima);
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		// Button8 starts the sun screen, and the intent the menu started is used to build it.
		menu.findViewById(R.id.Button8).performClick();
		Intent avvio = shadowOf(menu).getNextStartedActivity();
		SoleActivity sole = Robolectric.buildActivity(SoleActivity.class, avvio).setup().get();
		String t = testo(sole, R.id.txt_direction);
		// Calendar uses the zone just set, so its day is the place's day. The month is zero-based,
		// hence the +1, and neither day nor month is padded.
		Calendar oggi = Calendar.getInstance();
		contiene(t, String.format("%9.5f°N", lat).trim());
		contiene(t, " " + oggi.get(Calendar.DAY_OF_MONTH) + "/" + (oggi.get(Calendar.MONTH) + 1) + "/" + oggi.get(Calendar.YEAR));
		contiene(t, fusoMostrato);
		// Each time becomes minutes of the day: "6:07" gives 6*60+7 = 367.
		int alba = minuti(t, "Alba: (\\d+):(\\d\\d)");
		int tramonto = minuti(t, "Tramonto: (\\d+):(\\d\\d)");
		int ora = minuti(t, "Sono le: (\\d+):(\\d\\d)");
		int luce = minuti(t, "Ore luce: (\\d+):(\\d\\d)");
		assertTrue(t, alba < tramonto);
		// Rounding may make the hours of light differ from sunset minus sunrise by one minute.
		assertTrue(t, Math.abs(tramonto - alba - luce) <= 1);
		assertTrue(immagineDelSole(sole) > 0);
		// In the very minute of sunrise or sunset either sentence is valid, so the remaining
		// checks are skipped.
		if (ora == alba || ora == tramonto) return; // within the minute of the event: either sentence
		// the sentence agrees with the times shown
		contiene(t, ora < alba ? "Il sole sorgerà fra" : ora < tramonto ? "Il sole tramonterà fra" : "Il sole è tramontato da");
		// The delay reads either "H:MM ore" (groups 1 and 2) or a count of minutes (group 3),
		// which covers both "minuto" and "minuti".
		Matcher quanto = Pattern.compile("(?:fra|da) (?:(\\d+):(\\d\\d) ore|(\\d+) minut)").matcher(t);
		assertTrue(t, quanto.find());
		int durata = quanto.group(1) != null ? Integer.parseInt(quanto.group(1)) * 60 + Integer.parseInt(quanto.group(2))
				: Integer.parseInt(quanto.group(3));
		// Example: ora 300 and alba 367 give an expected 67, which the screen shows as "1:07 ore".
		// One minute of slack is allowed.
		assertTrue(t, Math.abs(durata - (ora < alba ? alba - ora : ora < tramonto ? tramonto - ora : ora - tramonto)) <= 1);
	}

	@Test
	public void senzaPosizione() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		menu.findViewById(R.id.Button8).performClick();
		// Only create runs: with no position the screen toasts and finishes from there.
		SoleActivity sole = Robolectric.buildActivity(SoleActivity.class, shadowOf(menu).getNextStartedActivity()).create().get();
		assertEquals("MANCANO LE TUE COORDINATE: SELEZIONA LA FUNZIONE LOCALIZZA", ShadowToast.getTextOfLatestToast());
		assertTrue(sole.isFinishing());
	}

	@Test
	public void fasiDelSole() {
		// at the equator, with the clock on the place's solar time
		SoleActivity sole = soleAlle(3 * 60);
		String t = testo(sole, R.id.txt_direction);
		contiene(t, "Il sole sorgerà fra");
		assertEquals(R.drawable.sole13, immagineDelSole(sole));
		int alba = minuti(t, "Alba: (\\d+):(\\d\\d)");
		int tramonto = minuti(t, "Tramonto: (\\d+):(\\d\\d)");
		// The times read at 3:00 place the next probes. Fifteen minutes before sunrise and after
		// sunset both show sole12, and the midpoint shows sole6.
		sole = soleAlle(alba - 15);
		contiene(testo(sole, R.id.txt_direction), "Il sole sorgerà fra");
		assertEquals(R.drawable.sole12, immagineDelSole(sole));
		// The midpoint of the two times: for example, 360 and 1080 give 720.
		sole = soleAlle((alba + tramonto) / 2);
		contiene(testo(sole, R.id.txt_direction), "Il sole tramonterà fra");
		assertEquals(R.drawable.sole6, immagineDelSole(sole));
		sole = soleAlle(tramonto + 15);
		contiene(testo(sole, R.id.txt_direction), "Il sole è tramontato da");
		assertEquals(R.drawable.sole12, immagineDelSole(sole));

		// how long until (or since): minutes under an hour, hours beyond
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		// A screen in Rome's zone, built only to call convertHHMMDiscorso, which takes
		// milliseconds. 60000 is one minute (singular), 15*60000 stays in minutes, and 185*60000
		// becomes 3 hours 5 minutes.
		sole = Robolectric.buildActivity(SoleActivity.class, new Intent().putExtra("Value1", 41.9).putExtra("Value2", 12.5)).setup().get();
		assertEquals("1 minuto", sole.convertHHMMDiscorso(60000));
		assertEquals("15 minuti", sole.convertHHMMDiscorso(15 * 60000));
		assertEquals("3:05 ore", sole.convertHHMMDiscorso(185 * 60000));
	}

	/** Sunrise and sunset in the zone's own time on the day asked, summer time included. */
	@Test
	public void albaETramontoConLOraLegale() {
		assertEquals("05:34 20:48", albaTramonto("Europe/Rome", 41.89, 12.49, Calendar.JUNE, 21));
		// A southern-hemisphere case, where December falls in that zone's summer time.
		assertEquals("05:38 20:03", albaTramonto("Australia/Sydney", -33.87, 151.21, Calendar.DECEMBER, 17));
		// no summer time in December: the times stay as they were
		assertEquals("07:31 16:40", albaTramonto("Europe/Rome", 41.89, 12.49, Calendar.DECEMBER, 17));
	}

	/** At the pole the sun neither rises nor sets on any day: Sole says so. */
	@Test
	public void alPoloNessunaAlba() {
		// Latitude 90 at longitude 0 makes the screen say the sun neither rises nor sets, and it
		// still prints the latitude with five decimals.
		SoleActivity sole = Robolectric.buildActivity(SoleActivity.class, new Intent().putExtra("Value1", 90.0).putExtra("Value2", 0.0)).setup().get();
		contiene(testo(sole, R.id.txt_direction), "Oggi il sole non sorge né tramonta");
		contiene(testo(sole, R.id.txt_direction), "Latitudine: 90.00000°N");
	}

	private static String albaTramonto(String fuso, double lat, double lon, int mese, int giorno) {
		// The zone is set first, so both the screen and the Calendar below use it.
		TimeZone.setDefault(TimeZone.getTimeZone(fuso));
		Intent i = new Intent().putExtra("Value1", lat).putExtra("Value2", lon);
		SoleActivity sole = Robolectric.buildActivity(SoleActivity.class, i).setup().get();
		Calendar data = Calendar.getInstance();
		// Noon on the chosen day in that zone. Fixing year, day and hour keeps the expected times
		// stable.
		data.set(2026, mese, giorno, 12, 0, 0);
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		// getAlbaTramonto gets the position, the date, 90, the zone, and true for sunrise or false
		// for sunset. Both results are formatted as HH:mm in the default zone.
		return hm.format(sole.getAlbaTramonto(lat, lon, data.getTime(), 90, TimeZone.getDefault(), true)) + " "
				+ hm.format(sole.getAlbaTramonto(lat, lon, data.getTime(), 90, TimeZone.getDefault(), false));
	}

	/** Opens Sole on the equator where the local clock now reads the given minute of the day. */
	private static SoleActivity soleAlle(int minutoLocale) {
		// The UTC minute of the day comes from epoch milliseconds, divided by 60000 and taken
		// modulo 1440.
		int minutoUtc = (int) (System.currentTimeMillis() / 60000 % 1440);
		// The offset in minutes, folded into -720..719. Example: wanted 180 with UTC at 1000 gives
		// floorMod(-100, 1440) = 1340, minus 720 = 620, and 1000+620 = 1620, which is 180 modulo
		// 1440.
		int scarto = Math.floorMod(minutoLocale - minutoUtc + 720, 1440) - 720;
		// A fixed zone with no summer time, named "Prova".
		TimeZone.setDefault(new SimpleTimeZone(scarto * 60000, "Prova"));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SoleActivity.class)
				.putExtra("Value1", 0.0).putExtra("Value2", scarto / 4.0);
		return Robolectric.buildActivity(SoleActivity.class, i).setup().get();
	}

	@Test
	public void bussolaDalMenu() {
		// Both sensors are registered before the screen is built.
		SensorManager sensori = sensori();
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		menu.findViewById(R.id.Button7).performClick();
		RosaVentiPictoricActivity bussola = Robolectric.buildActivity(RosaVentiPictoricActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		// Before any event, the header reads north.
		contiene(testo(bussola, R.id.testataView), "N Tramontana");
		// The drawing names the compass image. With isRosaventi set, as in ventiERosa, it names
		// the wind rose instead.
		contiene(disegno(bussola), "bussola");

		orienta(sensori, 90, 0);
		contiene(testo(bussola, R.id.testataView), "E Levante");
		contiene(testo(bussola, R.id.txt_direction), "N magn.: 90\nIncl.front.: 0\nIncl.lat.: 0");
		// Heading 90 rotates the drawing by -90: the rose turns against the heading.
		contiene(disegno(bussola), "rotate=-90.0 ");
		// The heading steps from 90 to 10 and then to -10. The rose ends at rotate=10.0 and the
		// readout at -10, not at 350.
		orienta(sensori, 10, 0);
		// through north: the rose turns and the readout follows
		orienta(sensori, -10, 0);
		contiene(disegno(bussola), "rotate=10.0 ");
		contiene(testo(bussola, R.id.txt_direction), "N magn.: -10\n");
		// the top raised, the heading the same
		orienta(sensori, -10, 20);
		// Raising the top by 20 shows as a front tilt of -20, while the heading stays the same.
		contiene(testo(bussola, R.id.txt_direction), "N magn.: -10\nIncl.front.: -20\nIncl.lat.: 0");
	}

	@Test
	public void ventiERosa() {
		// isRosaventi switches the drawing from the compass to the wind rose.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isRosaventi", true).commit();
		SensorManager sensori = sensori();
		RosaVentiPictoricActivity bussola = Robolectric.buildActivity(RosaVentiPictoricActivity.class).setup().get();
		contiene(disegno(bussola), "rosaventi");
		// each wind's sector, edge by edge (each step more than a degree from the last)
		Object[] venti = { 21, "N Tramontana", -23, "NW Maestrale", 22, "NE Grecale", -22, "N Tramontana",
				66, "NE Grecale", -67, "NW Maestrale", 67, "E Levante", -68, "W Ponente", 111, "E Levante",
				-112, "W Ponente", 112, "SE Scirocco", -113, "SW Libeccio", 156, "SE Scirocco",
				-157, "SW Libeccio", 157, "S Ostro", -158, "S Ostro" };
		// The array holds pairs of heading and expected header. Eastern edges lie between 21 and
		// 22, 66 and 67, 111 and 112, and 156 and 157. Western edges lie one degree further out:
		// between -22 and -23, -67 and -68, -112 and -113, and -157 and -158.
		for (int v = 0; v < venti.length; v += 2) {
			orienta(sensori, (Integer) venti[v], 0);
			contiene(testo(bussola, R.id.testataView), (String) venti[v + 1]);
		}
	}

	private static SensorManager sensori() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Every orienta call sends one event of each type, so both sensor types must exist.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		return sm;
	}

	/** The phone faces the given heading, its top raised by the given tilt (degrees). */
	private static void orienta(SensorManager sm, double rotta, double inclinazione) {
		double r = Math.toRadians(rotta), i = Math.toRadians(inclinazione);
		// Gravity of 9.81 is split between y and z by the tilt, so lying flat gives (0, 0, 9.81).
		invia(sm, Sensor.TYPE_ACCELEROMETER, 0, 9.81 * Math.sin(i), 9.81 * Math.cos(i));
		// A field of strength 30 is turned by the heading and tilted like gravity. Heading 0 lying
		// flat gives (0, 30, 0); heading 90 gives (-30, 0, 0).
		invia(sm, Sensor.TYPE_MAGNETIC_FIELD, -30 * Math.sin(r), 30 * Math.cos(r) * Math.cos(i), -30 * Math.cos(r) * Math.sin(i));
	}

	private static void invia(SensorManager sm, int tipo, double x, double y, double z) {
		// The event goes to the listeners registered on the shadow manager, stamped with the
		// current nanoTime.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(tipo))
				.setValues(new float[] { (float) x, (float) y, (float) z }).setTimestamp(System.nanoTime()).build());
	}

	/** What the compass view draws. */
	private static String disegno(RosaVentiPictoricActivity bussola) {
		// Robolectric records the draw calls on this 480 by 480 canvas as text, which the tests
		// search for "rotate=" values and image names.
		Canvas tela = new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
		bussola.findViewById(R.id.mycompassview).draw(tela);
		return shadowOf(tela).getDescription();
	}

	private static int minuti(String testo, String modello) {
		Matcher m = Pattern.compile(modello).matcher(testo);
		assertTrue(testo + " senza " + modello, m.find());
		// Hours times 60 plus minutes. If the pattern does not match, the failure message shows
		// the text and the pattern.
		return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
	}

	private static int immagineDelSole(SoleActivity sole) {
		ImageView iv = (ImageView) sole.findViewById(R.id.sole);
		// The resource id the shown bitmap was created from tells which sun image is on screen. It
		// is above zero only when the bitmap came from a resource.
		return shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getCreatedFromResId();
	}
}
