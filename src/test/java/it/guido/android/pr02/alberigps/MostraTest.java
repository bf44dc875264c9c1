/*
 * Walks the Mostra screens from the main menu on Robolectric, with items written straight into
 * DbInterface. Button6 opens GestisciRootActivity, and a row is clicked at each level. Each next
 * activity is built from the intent the previous one started, down to GestisciSchedaActivity,
 * whose texts and photo are checked. Projects open into groups and then into elements ordered by
 * distance from the user, which needs a known position; tracks open into year, then month, then
 * the track itself.
 */
package it.guido.android.pr02.alberigps;

import static it.guido.android.pr02.alberigps.GestisciTest.apri;
import static it.guido.android.pr02.alberigps.GestisciTest.clicca;
import static it.guido.android.pr02.alberigps.GestisciTest.riga;
import static it.guido.android.pr02.alberigps.GestisciTest.righe;
import static it.guido.android.pr02.alberigps.GestisciTest.testo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Mostra (Button6) dal menu principale: progetti remoti e locali fino alla scheda, tracce fino alla loro scheda. */
@RunWith(RobolectricTestRunner.class)
public class MostraTest {

	/**
	 * A fixed update time stored with the local elements; the expected card text formats it with
	 * the same DateFormat, so the check holds in any locale and time zone.
	 */
	private static final long AGGIORNATO = 1700000000000L;

	@Before
	public void consensoGiaDato() {
		// Consent is given and the vote question is turned off, so neither dialog covers the menu
		// during the walk.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("memorCode", 1).putBoolean("chiedi_votazione", false).commit();
	}

	/** Job 3: Progetti (remoti e locali) → gruppo → elementi dal più vicino → la scheda dell'elemento. */
	@Test
	public void mostraProgetti() {
		MenuPrincipaleActivity menu = menuInPosizione(44.5, 11.3);
		DbInterface db = new DbInterface(menu);
		// addEvent stores a remote project element; createTableCustomlocs is called before the two
		// addAlarm calls that store the local ones.
		db.addEvent(new DbCommonlocTrace(44.5, 11.31, "GiardiniBO", "Aiuole", "Tiglio", "Tiglio del viale", null, 1, 1, 1, 0L));
		db.createTableCustomlocs();
		db.addAlarm(new DbCustomlocTrace(44.52, 11.3, "Parco", "Querce", "Quercia lontana", "Sul colle", null, 0, 18, 18, AGGIORNATO));
		// Only the nearer element has a photo, so its card is the one whose image is checked.
		db.addAlarm(new DbCustomlocTrace(44.501, 11.3, "Parco", "Querce", "Quercia vicina", "Accanto al viale", foto(), 0, 18, 18, AGGIORNATO));
		db.close();

		Activity root = mostra(menu, R.id.button_sx);
		// Row 0 is the remote project and row 1 the local one; each row shows its count in
		// singular or plural.
		assertEquals("PROGETTO REMOTO: 1\nGiardiniBO    ( 1 elemento)", riga(root, 0, R.id.lineView));
		assertEquals("PROGETTO LOCALE: 1\nParco    ( 2 elementi)", riga(root, 1, R.id.lineView));
		clicca(root, 1);
		Activity progetto = apri(root, GestisciProjectActivity.class).get();
		assertEquals("GRUPPO LOCALE: 1\nQuerce    ( 2 elementi)", riga(progetto, 0, R.id.lineView));
		clicca(progetto, 0);
		Activity gruppo = apri(progetto, GestisciGroupActivity.class).get();
		// The farther oak was stored first but is listed second, because the rows are ordered by
		// distance from the position set in menuInPosizione.
		assertEquals("≅191 m\nQuercia vicina", riga(gruppo, 0, R.id.lineView));
		assertEquals("≅2,304 m\nQuercia lontana", riga(gruppo, 1, R.id.lineView));
		clicca(gruppo, 0);
		Activity scheda = scheda(gruppo);
		// Runs of spaces and no-break spaces collapse to one space, so the check does not depend
		// on the padding the card uses.
		String dati = testo(scheda, R.id.titoloView).replaceAll("[ \u00a0]+", " ");
		String data = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(AGGIORNATO);
		assertEquals("Progetto: Parco\nGruppo: Querce\nAggiornamento: " + data + "\nCoordinate: 44.50100°N 11.30000°E\nQuercia vicina", dati);
		assertEquals(View.VISIBLE, scheda.findViewById(R.id.result).getVisibility());
		// la foto 40x30 larga il 90% dello schermo di 320 px, alta in proporzione
		View foto = scheda.findViewById(R.id.result);
		// 288 is 90% of 320, and 216 keeps the 40:30 ratio: 288 * 30 / 40.
		assertEquals(288, foto.getWidth());
		assertEquals(216, foto.getHeight());
		assertEquals("Accanto al viale", testo(scheda, R.id.descrizioneView));
	}

	/** Job 3: Tracce → anno → mese → la scheda della traccia con distanza, tempi, velocità e il disegno del percorso. */
	@Test
	public void mostraTracce() {
		// Tracks need no position, so this menu starts without one.
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		Calendar inizio = Calendar.getInstance();
		inizio.set(2024, Calendar.MAY, 3, 10, 30, 0);
		DbInterface db = new DbInterface(menu);
		// A track of 1500 m with 3600000 ms moving (one hour), 600000 ms stopped (ten minutes) and
		// a 40x30 drawing.
		db.addCammin(new DbCamminlocTrace(inizio.getTimeInMillis(), "Giro del parco", "", 44.49, 11.34, 44.5, 11.35, 1500f, 3600000L, 600000L, foto()));
		db.close();

		Activity root = mostra(menu, R.id.button_dx);
		clicca(root, 0);
		Activity anno = apri(root, GestisciProjectActivity.class).get();
		clicca(anno, 0);
		Activity mese = apri(anno, GestisciGroupActivity.class).get();
		clicca(mese, 0);
		Activity scheda = scheda(mese);
		String dati = testo(scheda, R.id.titoloView).replaceAll("[ \u00a0]+", " ");
		assertTrue(dati, dati.startsWith("Traccia: 03/05/2024 ore 10:30\nGiro del parco\nDa coordinate: 44.49000°N 11.34000°E\n"));
		// 1500 m in one hour gives 1.5 km and 1.5 km/h; the total 01:10:00 is the hour moving plus
		// the ten minutes stopped.
		assertTrue(dati, dati.contains("Tragitto, tempo, velocità: 1.5 km; 01:00:00; 1.5 Km/h\nTempo di sosta, tempo totale: 00:10:00; 01:10:00"));
		assertEquals(View.VISIBLE, scheda.findViewById(R.id.result).getVisibility());
		assertNotNull(((ImageView) scheda.findViewById(R.id.result)).getDrawable());
	}

	/** Senza la posizione dell'utente gli elementi di un gruppo non si mostrano: serve Localizza. */
	@Test
	public void senzaCoordinateIlGruppoSiChiude() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		GestisciTest.elemento("Parco", "Querce", "Quercia", 0, 18);
		Activity root = mostra(menu, R.id.button_sx);
		clicca(root, 0);
		Activity progetto = apri(root, GestisciProjectActivity.class).get();
		clicca(progetto, 0);
		Activity gruppo = apri(progetto, GestisciGroupActivity.class).get();
		// The group list finds no user position, so it warns and closes itself instead of listing
		// the elements.
		assertEquals("MANCANO LE TUE COORDINATE: SELEZIONA LA FUNZIONE LOCALIZZA", ShadowToast.getTextOfLatestToast());
		assertTrue(gruppo.isFinishing());
	}

	// ------------------------------------------------------------------ aiuti

	/** Il menu avviato quando il GPS conosce già la posizione dell'utente. */
	private static MenuPrincipaleActivity menuInPosizione(double lat, double lon) {
		// The GPS provider is enabled and given a last known fix, with current time and 10 m
		// accuracy, before the menu starts, so the position already exists on its first screen.
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		return Avvio.avvia().get();
	}

	/** Mostra dal menu, poi Progetti o Tracce. */
	private static Activity mostra(Activity menu, int bottone) {
		menu.findViewById(R.id.Button6).performClick();
		// GestisciRootActivity is started without a request code, so it is taken from
		// getNextStartedActivity and not from the for-result list.
		Intent i = shadowOf(menu).getNextStartedActivity();
		ActivityController<GestisciRootActivity> root = Robolectric.buildActivity(GestisciRootActivity.class, i).setup();
		// bottone picks the branch: button_sx for projects and button_dx for tracks in the tests
		// above.
		root.get().findViewById(bottone).performClick();
		return root.get();
	}

	/** La scheda aperta dalla lista, visibile. */
	private static Activity scheda(Activity lista) {
		// The card is started for result from the list; visible() lays it out, so the width and
		// height of its photo are real values.
		Intent i = shadowOf(lista).getNextStartedActivityForResult().intent;
		assertEquals(GestisciSchedaActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(GestisciSchedaActivity.class, i).setup().visible().get();
	}

	/** Una foto ridotta, come la salvano Memorizza e Traccia. */
	private static Bitmap foto() {
		return Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
	}
}
