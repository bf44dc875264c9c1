/*
 * Exercises the map screen from each screen that opens it (Localizza, element editing, Segnala and
 * the three management levels) and through direct intents, checking centre, zoom, taps, dialogs
 * and the result handed back. Before each test the network is connected, the GPS provider is on
 * and the last known position is LAT, LON. Screen changes go through apri, which builds the
 * activity last started and stores its intent in richiesta, and through ritorna, which delivers
 * the child's result against an intent. Each ritorna therefore needs the intent saved right after
 * the matching apri. What the map draws is captured by rendering the MapView on a Tela, whose
 * recorded texts, bitmaps, circles, lines and paths the rule tests compare with projected points.
 */
package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The map screen (MappaActivity and its scale bar), reached from the screens that open it. */
@RunWith(RobolectricTestRunner.class)
public class MappaTest {

	/** Where the user is: the phone's last fix. */
	static final double LAT = 44.49378, LON = 11.34299;

	/** Local project "Parco": lat, lon, group, title, group icon, element icon. */
	static final Object[][] PARCO = {
			{ 44.4950, 11.3440, "Querce", "Quercia grande", 2, 3 },
			{ 44.4960, 11.3455, "Querce", "Quercia piccola", 2, 4 },
			{ 44.4945, 11.3465, "Tigli", "Tiglio", 5, 6 } };

	/**
	 * Intent of the screen built by the latest apri; tests copy it into a local before the next
	 * apri overwrites it.
	 */
	private Intent richiesta;

	@Before
	public void prepara() {
		Context app = RuntimeEnvironment.getApplication();
		// The same stored value LocalizzaTest writes before each of its tests.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("memorCode", 1).commit();
		rete(true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// A 5 m reading stamped now, which the menu shows as the user's position.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void localizzaMappaImpostaLePosizioneToccata() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		menu.findViewById(R.id.Button1).performClick();
		LocatorActivity localizza = apri(menu, LocatorActivity.class);
		// Saved now, since the next apri replaces richiesta.
		Intent aLocalizza = richiesta;
		localizza.findViewById(R.id.Button2).performClick();
		MappaActivity mappa = apri(localizza, MappaActivity.class);
		Intent aMappa = richiesta;

		MapView v = (MapView) mappa.findViewById(R.id.mapview);
		// The map opens on the user's position at zoom 20, with the user's own marker titled "Mi
		// trovo qui".
		assertEquals(new GeoPoint(e6(LAT), e6(LON)), v.getMapCenter());
		assertEquals("Mi trovo qui", qui(v).createItem(0).getTitle());
		assertEquals(20, v.getZoomLevel());

		// 100 px east of the centre at zoom 20 is 100 * 360 / 2^28 degrees further east.
		tocca(v, v.getWidth() / 2 + 100, v.getHeight() / 2);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Rilevamento", shadowOf(d).getTitle().toString());
		// 100 * 360 / 2^28 is about 0.000134°, so 11.34299 becomes 11.34312 while the latitude
		// stays 44.49378.
		assertTrue(testo(d, R.id.text).contains("44.49378\u00b0N 11.34312\u00b0E"));
		// Annulla closes only the dialog; a second tap on the same spot, confirmed with OK,
		// accepts the point and closes the map.
		d.findViewById(R.id.dialogButtonAnnulla).performClick();
		assertFalse(d.isShowing());
		assertFalse(mappa.isFinishing());

		tocca(v, v.getWidth() / 2 + 100, v.getHeight() / 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertTrue(mappa.isFinishing());
		ritorna(mappa, localizza, aMappa);
		assertTrue(testo(localizza, R.id.testataView).contains("dati immessi da selezione su mappa"));
		assertTrue(testo(localizza, R.id.monitorView).contains("44.49378\u00b0N 11.34312\u00b0E"));
		// 0.000134° of longitude at 44.5° N is about 111320 m * 0.713 * 0.000134 ≈ 10.6 m, shown
		// as 11 m.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("COORDINATE SPOSTATE DI\\s+11 m"));

		localizza.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on Localizza hands the point chosen on the map on to the menu.
		ritorna(localizza, menu, aLocalizza);
		assertTrue(testo(menu, R.id.monitorView).contains("44.49378\u00b0N 11.34312\u00b0E"));
	}

	@Test
	public void gestisciMiglioraSpostaLElemento() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		semina();
		menu.findViewById(R.id.Button5).performClick();
		GestisciRootActivity radice = apri(menu, GestisciRootActivity.class);
		radice.findViewById(R.id.button_sx).performClick();
		scegli(radice, 0);
		GestisciProjectActivity progetto = apri(radice, GestisciProjectActivity.class);
		scegli(progetto, 1);
		GestisciGroupActivity gruppo = apri(progetto, GestisciGroupActivity.class);
		scegli(gruppo, 0);
		GestisciEditActivity scheda = apri(gruppo, GestisciEditActivity.class);
		scheda.findViewById(R.id.button_migliora).performClick();
		MappaActivity mappa = apri(scheda, MappaActivity.class);
		Intent aMappa = richiesta;

		MapView v = (MapView) mappa.findViewById(R.id.mapview);
		// Migliora opens the map centred on the element being edited, the Tiglio at 44.4945,
		// 11.3465.
		assertEquals(new GeoPoint(e6(44.4945), e6(11.3465)), v.getMapCenter());
		// 100 px north of the centre at zoom 20.
		tocca(v, v.getWidth() / 2, v.getHeight() / 2 - 100);
		// At this latitude 100 px north at zoom 20 is about 0.0001°, so 44.4945 becomes 44.49460
		// and the longitude stays.
		assertTrue(testo(ShadowDialog.getLatestDialog(), R.id.text).contains("44.49460\u00b0N 11.34650\u00b0E"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		ritorna(mappa, scheda, aMappa);
		// (?s) lets .* run across line breaks, so the toast must give the 11 m shift and later
		// also Modifica.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("(?s)COORDINATE SPOSTATE DI\\s+11 m.*Modifica"));
		assertTrue(testo(scheda, R.id.view_coordinate).contains("44.49460\u00b0N 11.34650\u00b0E"));
		// the map answers OK with no point (its saved shot): the position shown stays
		shadowOf(scheda).receiveResult(aMappa, Activity.RESULT_OK, new Intent().putExtra("Value1", "content://media/external/images/media/1"));

		// Saving writes the moved position to the database; the loop checks the Tiglio row to
		// within 1e-5 degrees.
		scheda.findViewById(R.id.button_modifica).performClick();
		assertEquals("AGGIORNATO ELEMENTO", ShadowToast.getTextOfLatestToast());
		for (DbCustomlocTrace e : db().getAllCustomlocs(false)) {
			if (e.getPal5().equals("Tiglio")) {
				// as shown, to five decimals
				assertEquals(44.49460, e.getPal1(), 1e-5);
				assertEquals(11.34650, e.getPal2(), 1e-5);
			}
		}
	}

	@Test
	public void segnalaMappaScrShotSalvaNellaGalleria() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		menu.findViewById(R.id.Button4).performClick();
		SegnalaActivity segnala = apri(menu, SegnalaActivity.class);
		Intent aSegnala = richiesta;
		segnala.findViewById(R.id.button_con_mappa).performClick();
		MappaActivity mappa = apri(segnala, MappaActivity.class);
		Intent aMappa = richiesta;

		MapView v = (MapView) mappa.findViewById(R.id.mapview);
		tocca(v, v.getWidth() / 2 + 100, v.getHeight() / 2);
		// On a map opened from Segnala a tap opens no dialog; only the shot button does.
		assertNull(ShadowDialog.getLatestDialog());
		mappa.findViewById(R.id.scr).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Immagine", shadowOf(d).getTitle().toString());
		d.findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("Mappa salvata nella Galleria", ShadowToast.getTextOfLatestToast());
		assertTrue(mappa.isFinishing());
		// The result carries the saved image as a content URI string in Value1.
		assertTrue(shadowOf(mappa).getResultIntent().getStringExtra("Value1").startsWith("content://media/external/images/media/"));

		ritorna(mappa, segnala, aMappa);
		CheckBox spunta = (CheckBox) segnala.findViewById(R.id.checkBoxShot);
		// Back in Segnala the shot is ticked, labelled "mappa" and previewed, and after Back the
		// menu shows the preview too.
		assertTrue(spunta.isChecked());
		assertEquals("mappa", spunta.getText().toString());
		assertEquals(View.VISIBLE, segnala.findViewById(R.id.image_shot).getVisibility());

		segnala.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ritorna(segnala, menu, aSegnala);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.image_shot).getVisibility());
	}

	@Test
	public void mostraMappeDiTuttiDelProgettoDelGruppo() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		semina();
		menu.findViewById(R.id.Button6).performClick();
		GestisciRootActivity radice = apri(menu, GestisciRootActivity.class);
		radice.findViewById(R.id.button_sx).performClick();
		assertEquals("Mappa tutti i progetti", testo(radice, R.id.button_mapglobal));
		radice.findViewById(R.id.button_mapglobal).performClick();
		// Fitting 250 m by 170 m into 95% x 80% of a 320 x 470 screen needs zoom 17 at 44.5 N.
		punti(apri(radice, MappaActivity.class), 17, 44.49525, 11.34525, Color.RED, Color.RED, Color.BLUE);

		scegli(radice, 0);
		GestisciProjectActivity progetto = apri(radice, GestisciProjectActivity.class);
		assertEquals("Mappa questo progetto", testo(progetto, R.id.button_mapglobal));
		progetto.findViewById(R.id.button_mapglobal).performClick();
		punti(apri(progetto, MappaActivity.class), 17, 44.49525, 11.34525, Color.RED, Color.RED, Color.BLUE);

		scegli(progetto, 1);
		GestisciGroupActivity gruppo = apri(progetto, GestisciGroupActivity.class);
		assertEquals("Mappa questo gruppo", testo(gruppo, R.id.button_mapglobal));
		gruppo.findViewById(R.id.button_mapglobal).performClick();
		MappaActivity mappa = apri(gruppo, MappaActivity.class);
		// The group map holds only the Tiglio, so the zeros skip the two Querce, and a single
		// point gives zoom 20 centred on it.
		MapView v = punti(mappa, 20, 44.4945, 11.3465, 0, 0, Color.BLUE);

		// A tap 10 px above the Tiglio opens its Consultazione card; OK then opens the element's
		// sheet.
		tocca(v, v.getWidth() / 2, v.getHeight() / 2 - 10);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Consultazione", shadowOf(d).getTitle().toString());
		assertTrue(testo(d, R.id.text).contains("Tiglio"));
		d.findViewById(R.id.dialogButtonOK).performClick();
		GestisciSchedaActivity scheda = apri(mappa, GestisciSchedaActivity.class);
		assertTrue(testo(scheda, R.id.titoloView).contains("Tiglio"));
	}

	@Test
	public void piuMenoSatelliteEScala() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		menu.findViewById(R.id.Button1).performClick();
		LocatorActivity localizza = apri(menu, LocatorActivity.class);
		localizza.findViewById(R.id.Button2).performClick();
		MappaActivity mappa = apri(localizza, MappaActivity.class);
		MapView v = (MapView) mappa.findViewById(R.id.mapview);

		mappa.findViewById(R.id.plus).performClick();
		// Each plus or minus moves one level: 20 to 21, then twice down to 19.
		assertEquals(21, v.getZoomLevel());
		mappa.findViewById(R.id.minus).performClick();
		mappa.findViewById(R.id.minus).performClick();
		assertEquals(19, v.getZoomLevel());
		mappa.findViewById(R.id.sat).performClick();
		assertTrue(v.isSatellite());
		// The button label names the next action, so it reads "Sat OFF" while the satellite view
		// is on.
		assertEquals("Sat OFF", testo(mappa, R.id.sat));
		mappa.findViewById(R.id.sat).performClick();
		assertFalse(v.isSatellite());
		assertEquals("Sat ON", testo(mappa, R.id.sat));

		// 320 px at zoom 19 and 44.5 N span 68 m; a quarter of it, rounded down, is 10 m.
		Tela t = disegna(v);
		assertEquals(List.of("10 m"), t.testi);
		// The bar text is drawn in black with alpha 180.
		assertEquals(Color.argb(180, 0, 0, 0), (int) t.coloriTesti.get(0));
	}

	@Test
	public void legendaDelProgettoDopoScrShot() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		semina();
		menu.findViewById(R.id.Button6).performClick();
		GestisciRootActivity radice = apri(menu, GestisciRootActivity.class);
		radice.findViewById(R.id.button_sx).performClick();
		scegli(radice, 0);
		GestisciProjectActivity progetto = apri(radice, GestisciProjectActivity.class);
		progetto.findViewById(R.id.button_mapglobal).performClick();
		// The map button stays hidden while the project map is open and reappears once the map's
		// result arrives.
		assertEquals(View.GONE, progetto.findViewById(R.id.button_mapglobal).getVisibility());
		MappaActivity mappa = apri(progetto, MappaActivity.class);
		Intent aMappa = richiesta;

		mappa.findViewById(R.id.scr).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("Mappa salvata nella Galleria", ShadowToast.getTextOfLatestToast());
		ritorna(mappa, progetto, aMappa);
		// Saving a shot of a project map also makes the project screen save its legend.
		assertEquals("Legenda del progetto salvata nella Galleria", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, progetto.findViewById(R.id.button_mapglobal).getVisibility());
		assertTrue(testo(progetto, R.id.testataView).startsWith("Progetto Parco"));
	}

	@Test
	public void senzaPosizioneESenzaRete() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With no last known position, a map of all projects has no start point and closes at once
		// with a toast.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		semina();
		menu.findViewById(R.id.Button6).performClick();
		GestisciRootActivity radice = apri(menu, GestisciRootActivity.class);
		radice.findViewById(R.id.button_sx).performClick();
		radice.findViewById(R.id.button_mapglobal).performClick();
		MappaActivity mappa = apri(radice, MappaActivity.class);
		assertEquals("MANCANO LE TUE COORDINATE: SELEZIONA LA FUNZIONE LOCALIZZA", ShadowToast.getTextOfLatestToast());
		assertTrue(mappa.isFinishing());

		// With the network off, the map opened from Localizza closes at once, and Localizza gets
		// its result as a cancelled map entry.
		rete(false);
		menu.findViewById(R.id.Button1).performClick();
		LocatorActivity localizza = apri(menu, LocatorActivity.class);
		localizza.findViewById(R.id.Button2).performClick();
		mappa = apri(localizza, MappaActivity.class);
		assertEquals("LA MAPPA E' DISPONIBILE SOLO IN PRESENZA DELLA CONNESSIONE", ShadowToast.getTextOfLatestToast());
		assertTrue(mappa.isFinishing());
		ritorna(mappa, localizza, richiesta);
		assertTrue(testo(localizza, R.id.testataView).contains("annullata immissione dati da mappa"));
	}

	// ---------------------------------------------------------------- rules

	/** Points south of the equator and west of Greenwich: centre on their box, zoom to fit them. */
	@Test
	public void centroEZoomPerPuntiOvunque() {
		// These flags are set on CommVariables before the map is built, because mappa passes only
		// extras.
		CommVariables.setDbaseDisc(false);
		DbInterface db = db();
		db.addAlarm(new DbCustomlocTrace(-34.60, -58.38, "Pampa", "Ombu", "Uno", "d", null, 1, 2, 3, 0));
		db.addAlarm(new DbCustomlocTrace(-34.62, -58.40, "Pampa", "Ombu", "Due", "d", null, 1, 2, 3, 0));
		db.addAlarm(new DbCustomlocTrace(-34.58, -58.42, "Pampa", "Ombu", "Tre", "d", null, 1, 2, 3, 0));
		CommVariables.setTour(true);
		// Latitudes span -34.62 to -34.58, centred on -34.60; longitudes span -58.42 to -58.38,
		// centred on -58.40.
		MapView v = (MapView) mappa("Trova", "Custom", "Pampa", "Tutti").findViewById(R.id.mapview);
		assertEquals(-34.60, v.getMapCenter().getLatitudeE6() / 1E6, 2e-6);
		assertEquals(-58.40, v.getMapCenter().getLongitudeE6() / 1E6, 2e-6);
		// 3.7 km by 4.4 km fit 95% x 80% of 320 x 470 px at zoom 13 (15.7 m/px), not at 14.
		assertEquals(13, v.getZoomLevel());
	}

	/** The bar: a quarter of the screen width rounded down to its leading digit, in the chosen unit. */
	@Test
	public void scalaNelleTreUnita() {
		// unit, text at zoom 20, its length in metres, text at zoom 5
		Object[][] casi = { { "1", "8 m", 8.0, "200 km" }, { "2", "20 ft", 6.096, "100 mi" }, { "3", "20 ft", 6.096, "100 nm" } };
		for (Object[] caso : casi) {
			// Each case writes the unit preference and opens the map from LAT, LON at zoom 20.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("misura", (String) caso[0]).commit();
			CommVariables.setTour(false);
			MapView v = (MapView) mappa("Localizza", "Tutti", "Tutti", "Tutti").findViewById(R.id.mapview);
			Tela t = disegna(v);
			// At zoom 20 and 44.5° N a pixel is about 0.107 m, so a quarter of 320 px is about 8.5
			// m: "8 m" in metres, or 27.9 ft rounded down to "20 ft", which is 6.096 m.
			assertEquals(List.of(caso[1]), t.testi);
			assertEquals(Color.argb(180, 0, 0, 0), (int) t.coloriTesti.get(0));
			float[] barra = t.linee.get(0);
			// The first recorded line's ends are turned back into map points; their distance must
			// match the printed length within 3%.
			GeoPoint a = v.getProjection().fromPixels((int) barra[0], (int) barra[1]);
			GeoPoint b = v.getProjection().fromPixels((int) barra[2], (int) barra[3]);
			float[] metri = new float[1];
			Location.distanceBetween(a.getLatitudeE6() / 1E6, a.getLongitudeE6() / 1E6, b.getLatitudeE6() / 1E6, b.getLongitudeE6() / 1E6, metri);
			assertEquals((Double) caso[2], metri[0], 0.03 * (Double) caso[2]);

			v.getController().setZoom(5);
			t = disegna(v);
			// At zoom 5 "al centro" is drawn first, and the scale text comes second, in red with
			// alpha 180.
			assertEquals(List.of("al centro", caso[3]), t.testi);
			assertEquals(Color.argb(180, 255, 0, 0), (int) t.coloriTesti.get(1));
		}
	}

	/** A tap goes to the top-most marker under it; in tour mode a tap elsewhere picks nothing. */
	@Test
	public void toccoAlSegnoPiuInAlto() {
		CommVariables.setDbaseDisc(false);
		DbInterface db = db();
		db.addAlarm(new DbCustomlocTrace(44.49400, 11.34300, "Orto", "Siepi", "Primo", "d", null, 1, 2, 3, 0));
		// Secondo lies a millionth of a degree from Primo and Terzo lies far off, which sets a
		// zoom where the first two nearly overlap.
		db.addAlarm(new DbCustomlocTrace(44.49401, 11.34301, "Orto", "Siepi", "Secondo", "d", null, 1, 2, 4, 0));
		db.addAlarm(new DbCustomlocTrace(44.52000, 11.40000, "Orto", "Siepi", "Terzo", "d", null, 1, 2, 6, 0));
		CommVariables.setTour(true);
		MapView v = (MapView) mappa("Global", "Tutti", "Tutti", "Tutti").findViewById(R.id.mapview);
		Point primo = v.getProjection().toPixels(new GeoPoint(e6(44.49400), e6(11.34300)), null);
		Point secondo = v.getProjection().toPixels(new GeoPoint(e6(44.49401), e6(11.34301)), null);
		// The two markers are less than 4 px apart, so a tap near one hits both.
		assertTrue(Math.abs(primo.x - secondo.x) < 4 && Math.abs(primo.y - secondo.y) < 4);

		// The tap 8 px above Primo's point lands on both markers, and the card shown is Secondo's,
		// the one added last.
		tocca(v, primo.x, primo.y - 8);
		assertTrue(testo(ShadowDialog.getLatestDialog(), R.id.text).contains("Secondo"));
		ShadowDialog.getLatestDialog().dismiss();
		// A corner far from all three markers opens no card.
		tocca(v, 5, 5);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// the user's own mark is no element: no card for it
		qui(v).onTap(0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// a project with no points left: nothing to centre on
		mappa("Trova", "Custom", "Vuoto", "Tutti");
		assertEquals("ARCHIVI VUOTI", ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- helpers

	/** Stores the project PARCO as Memorizza does. */
	private static void semina() {
		// Each row becomes one element of project Parco, with its group and element icon indices
		// from PARCO and the current time.
		for (Object[] p : PARCO) {
			db().addAlarm(new DbCustomlocTrace((Double) p[0], (Double) p[1], "Parco", (String) p[2], (String) p[3], "Descrizione",
					null, 1, (Integer) p[4], (Integer) p[5], System.currentTimeMillis()));
		}
	}

	private static DbInterface db() {
		// Opens a new DbInterface on the application context on each call.
		return new DbInterface(RuntimeEnvironment.getApplication());
	}

	/** The map opened directly, as the launcher's screens open it, from the user's position. */
	private static MappaActivity mappa(String v1, String v2, String v3, String v4) {
		// Value5 and Value6 are 0; Value7 and Value8 carry LAT and LON as doubles, the user's
		// position.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MappaActivity.class).putExtra("Value1", v1)
				.putExtra("Value2", v2).putExtra("Value3", v3).putExtra("Value4", v4).putExtra("Value5", 0)
				.putExtra("Value6", 0).putExtra("Value7", LAT).putExtra("Value8", LON);
		return Robolectric.buildActivity(MappaActivity.class, i).setup().get();
	}

	/** Builds the screen that da started last, as Android does; its intent goes to richiesta. */
	private <T extends Activity> T apri(Activity da, Class<T> cls) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// screen is opened only once; the class check catches a button that started another
		// screen.
		richiesta = shadowOf(da).getNextStartedActivity();
		assertEquals(cls.getName(), richiesta.getComponent().getClassName());
		return Robolectric.buildActivity(cls, richiesta).setup().get();
	}

	/** Hands the result the closed screen set back to the screen that started it. */
	private static void ritorna(Activity figlio, Activity padre, Intent inizio) {
		// The child's own result code and intent are delivered as if Android returned them.
		shadowOf(padre).receiveResult(inizio, shadowOf(figlio).getResultCode(), shadowOf(figlio).getResultIntent());
	}

	private static void scegli(Activity a, int riga) {
		// Clicks the row at that position in the screen's main list.
		shadowOf((ListView) a.findViewById(R.id.mainListView)).performItemClick(riga);
	}

	private static void tocca(MapView v, int x, int y) {
		// A down and an up on the same spot, 50 ms apart, so the map gets a tap with no movement.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void rete(boolean connessa) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network, or null for no active network.
		shadowOf(cm).setActiveNetworkInfo(connessa ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private static MappaActivity.MappaOverlay qui(MapView v) {
		// The first overlay of the MappaOverlay type, or null if the map has none.
		for (Object o : v.getOverlays()) if (o instanceof MappaActivity.MappaOverlay) return (MappaActivity.MappaOverlay) o;
		return null;
	}

	/**
	 * Checks the map: zoom, centre, each point of PARCO with a colour drawn with its element's
	 * icon and circled in that colour (0: not on this map), the line from the user ending at the
	 * centre.
	 */
	private static MapView punti(MappaActivity m, int zoom, double lat, double lon, int... colori) {
		MapView v = (MapView) m.findViewById(R.id.mapview);
		assertEquals(zoom, v.getZoomLevel());
		assertEquals(lat, v.getMapCenter().getLatitudeE6() / 1E6, 2e-6);
		assertEquals(lon, v.getMapCenter().getLongitudeE6() / 1E6, 2e-6);
		Tela t = disegna(v);
		for (int k = 0; k < PARCO.length; k++) {
			// A colour of 0 means that point is not on this map and is skipped.
			if (colori[k] == 0) continue;
			Point p = v.getProjection().toPixels(new GeoPoint(e6((Double) PARCO[k][0]), e6((Double) PARCO[k][1])), null);
			Bitmap icona = ((BitmapDrawable) m.getResources().getDrawable(CommVariables.getIcons()[(Integer) PARCO[k][5]])).getBitmap();
			int volte = 0;
			// Every bitmap drawn at the point's pixel must be that element's icon, and at least
			// one must be.
			for (int i = 0; i < t.icone.size(); i++) {
				if (t.posti.get(i).equals(p)) {
					assertSame(icona, t.icone.get(i));
					volte++;
				}
			}
			assertTrue(volte > 0);
			// The point must also have a radius-3 circle in its colour.
			assertTrue(t.cerchi.contains(List.of(p.x, p.y, 3, colori[k])));
		}
		Point c = v.getProjection().toPixels(v.getMapCenter(), null);
		// The centre has a radius-1 circle in the colour 0xff8b7803, and at least one path is
		// drawn in that colour.
		assertTrue(t.cerchi.contains(List.of(c.x, c.y, 1, 0xff8b7803)));
		assertTrue(t.percorsi > 0);
		return v;
	}

	private static int e6(double gradi) {
		// Truncates toward zero instead of rounding; the 2e-6 tolerance on centres absorbs the
		// one-unit differences this causes.
		return (int) (gradi * 1E6);
	}

	/** The text of a view as read: spaces of any kind as one. */
	private static String testo(Activity a, int id) {
		return leggi((TextView) a.findViewById(id));
	}

	private static String testo(Dialog d, int id) {
		return leggi((TextView) d.findViewById(id));
	}

	private static String leggi(TextView t) {
		return t.getText().toString().replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
	}

	private static Tela disegna(View v) {
		Tela t = new Tela();
		// draw routes the view's drawing calls through Tela's overrides, which record them.
		v.draw(t);
		return t;
	}

	/** A canvas that keeps what the map draws on it. */
	static class Tela extends Canvas {
		/**
		 * Parallel lists: icone[i] was drawn at posti[i], and testi[i] in colour coloriTesti[i].
		 */
		final List<String> testi = new ArrayList<>();
		final List<Integer> coloriTesti = new ArrayList<>();
		final List<Bitmap> icone = new ArrayList<>();
		final List<Point> posti = new ArrayList<>();
		final List<List<Integer>> cerchi = new ArrayList<>();
		final List<float[]> linee = new ArrayList<>();
		int percorsi;
		private int x, y;

		Tela() {
			// Backed by a 320 x 470 bitmap, the screen size the zoom and scale comments reckon
			// with.
			super(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void translate(float dx, float dy) {
			// Keeps only the latest offset, not a running sum; drawBitmap records it as the icon's
			// place.
			x = (int) dx;
			y = (int) dy;
		}

		@Override
		public void drawBitmap(Bitmap b, Rect da, Rect a, Paint p) {
			icone.add(b);
			posti.add(new Point(x, y));
		}

		@Override
		public void drawBitmap(Bitmap b, float sx, float sy, Paint p) {
			// Forwards to the Rect variant, so icons drawn either way are recorded once, at the
			// current offset.
			drawBitmap(b, null, (Rect) null, p);
		}

		@Override
		public void drawCircle(float cx, float cy, float r, Paint p) {
			// Centre and radius are cut to int pixels and stored with the paint colour, the form
			// punti looks up.
			cerchi.add(List.of((int) cx, (int) cy, (int) r, p.getColor()));
		}

		@Override
		public void drawPath(Path path, Paint p) {
			// Only paths in this colour are counted.
			if (p.getColor() == 0xff8b7803) percorsi++;
		}

		@Override
		public void drawText(String s, float tx, float ty, Paint p) {
			testi.add(s);
			coloriTesti.add(p.getColor());
		}

		@Override
		public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
			// Each line is kept as x0, y0, x1, y1.
			linee.add(new float[] { x0, y0, x1, y1 });
		}
	}
}
