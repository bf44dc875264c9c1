/*
 * Walks the Gestisci screens of the launcher in Robolectric, from the root list through project or
 * year, then group or month, down to the edit screen. Data is written straight through DbInterface
 * before each walk. Each screen is started for a result, so the helpers take the pending intent
 * from the parent's shadow and build the child with it. When the child finishes, they hand its
 * result code and intent back and pause and resume the parent. The asserts read list rows built by
 * each adapter, toasts, dialogs, and the launcher's photo and map views.
 */
package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Gestisci (Button5) dal menu principale: progetti, gruppi, elementi e tracce. */
@RunWith(RobolectricTestRunner.class)
public class GestisciTest {

	@Before
	public void consensoGiaDato() {
		// memorCode 1 marks the consent as already given, and chiedi_votazione is set false, so no
		// start-up dialog covers the screens under test.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("memorCode", 1).putBoolean("chiedi_votazione", false).commit();
	}

	/** Job 1: Progetti → gruppo → elemento; "+ Foto" con la fotocamera, "Modifica"; si torna con le liste aggiornate. */
	@Test
	public void gestisciProgetti() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		// Both elements share one project and one group, so the root shows one project with 2
		// elementi and the project screen shows one group with 2.
		elemento("Parco", "Querce", "Quercia grande", 0, 18);
		elemento("Parco", "Querce", "Quercia piccola", 0, 18);
		// scendi goes down through the first row of each list, so c holds the root, project, group
		// and edit controllers in that order.
		ActivityController<?>[] c = scendi(menu, R.id.button_sx, 0);
		assertEquals("PROGETTO LOCALE: 1\nParco    ( 2 elementi)", riga(c[0].get(), 0, R.id.lineView));
		assertEquals("GRUPPO LOCALE: 1\nQuerce    ( 2 elementi)", riga(c[1].get(), 0, R.id.lineView));
		assertEquals("ELEMENTO: 1\nQuercia grande", riga(c[2].get(), 0, R.id.lineView));
		GestisciEditActivity edit = (GestisciEditActivity) c[3].get();
		assertEquals("Quercia grande", testo(edit, R.id.edit_titolo));
		assertEquals("Descrizione di Quercia grande", testo(edit, R.id.edit_descrizione));

		edit.findViewById(R.id.button_con_foto).performClick();
		ActivityController<ScattoActivity> scatto = apri(edit, ScattoActivity.class);
		// The photo screen asks for ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT URI. scatta
		// registers an image at that URI so reading it back succeeds. The OK result is then
		// delivered with no data intent, as a camera does when it writes to EXTRA_OUTPUT.
		Intent fotocamera = shadowOf(scatto.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, fotocamera.getAction());
		scatta((Uri) fotocamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(scatto.get()).receiveResult(fotocamera, Activity.RESULT_OK, null);
		// Handing the photo screen's result to the edit controller and resuming it brings up the
		// image view and ticks its checkbox.
		torna(scatto.get(), c[3], null);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.image_photo).getVisibility());
		assertTrue(((CheckBox) edit.findViewById(R.id.checkBoxImage)).isChecked());

		((EditText) edit.findViewById(R.id.edit_titolo)).setText("quercia secolare");
		// The title is typed in lower case and comes back as "Quercia secolare" in the list, so
		// saving capitalises the first letter.
		edit.findViewById(R.id.button_modifica).performClick();
		assertEquals("AGGIORNATO ELEMENTO", ShadowToast.getTextOfLatestToast());
		torna(edit, c[2], null);
		assertEquals("ELEMENTO: 1\nQuercia secolare", riga(c[2].get(), 0, R.id.lineView));
		indietro(c[2].get(), c[1], null);
		indietro(c[1].get(), c[0], null);
		assertEquals("PROGETTO LOCALE: 1\nParco    ( 2 elementi)", riga(c[0].get(), 0, R.id.lineView));
		// Back from the root returns straight to the launcher, with no controller to resume.
		indietro(c[0].get(), null, menu);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.image_photo).getVisibility());
	}

	/** Job 2: Tracce → anno → mese → traccia: distanze, tempi e velocità; "Modifica" salva titolo e descrizione. */
	@Test
	public void gestisciTracce() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		// Two traces in May 2024 at 10:30 give one year row and one month row holding two traces.
		traccia(2024, Calendar.MAY, 3, 1500f, 3600000L);
		traccia(2024, Calendar.MAY, 20, 500f, 1800000L);
		ActivityController<?>[] c = scendi(menu, R.id.button_dx, 0);
		assertEquals("Anno\n2024", riga(c[0].get(), 0, R.id.lineView));
		// The month name comes from DateFormatSymbols of the default locale, so the check follows
		// the locale of the JVM running the test.
		assertEquals("Mese\n" + new DateFormatSymbols().getMonths()[Calendar.MAY], riga(c[1].get(), 0, R.id.lineView));
		assertEquals(2, righe(c[2].get()));
		// traccia always stamps 10:30, which shows as the row time, and trim drops padding around
		// the row text.
		assertEquals("Giorno 03\nore 10:30", riga(c[2].get(), 0, R.id.lineView).trim());
		GestisciEditActivity edit = (GestisciEditActivity) c[3].get();
		String fissi = testo(edit, R.id.fissiView);
		// Worked example: 1500 m in 3600000 ms is 1.5 km in one hour, so the speed is 1.5 Km/h.
		// The 60000 ms stop from traccia gives 00:01:00, for a total of 01:01:00.
		assertTrue(fissi, fissi.contains("Tragitto, tempo, velocità: 1.5 km; 01:00:00; 1.5 Km/h"));
		assertTrue(fissi, fissi.contains("Tempo di sosta, tempo totale: 00:01:00; 01:01:00"));

		((EditText) edit.findViewById(R.id.edit_titolo)).setText("giro del parco");
		((EditText) edit.findViewById(R.id.edit_descrizione)).setText("con sosta");
		edit.findViewById(R.id.button_modifica).performClick();
		assertEquals("AGGIORNATA TRACCIA", ShadowToast.getTextOfLatestToast());
		torna(edit, c[2], null);
		// After saving, the edit screen is reopened from the same row to confirm that the title
		// and description were stored, each with a capital first letter.
		clicca(c[2].get(), 0);
		edit = apri(c[2].get(), GestisciEditActivity.class).get();
		assertEquals("Giro del parco", testo(edit, R.id.edit_titolo));
		assertEquals("Con sosta", testo(edit, R.id.edit_descrizione));
	}

	/** Job 4: senza dati, Progetti e Tracce di Gestisci e Progetti di Mostra dicono "ARCHIVI VUOTI". */
	@Test
	public void archiviVuoti() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		// Each pair is a launcher button (Gestisci or Mostra) followed by a root button (Progetti
		// or Tracce). Both launcher buttons lead to GestisciRootActivity.
		for (int[] scelta : new int[][] { { R.id.Button5, R.id.button_sx }, { R.id.Button5, R.id.button_dx }, { R.id.Button6, R.id.button_sx } }) {
			// Reset so each pass reads only its own toast.
			ShadowToast.reset();
			menu.findViewById(scelta[0]).performClick();
			Intent i = shadowOf(menu).getNextStartedActivity();
			GestisciRootActivity root = Robolectric.buildActivity(GestisciRootActivity.class, i).setup().get();
			root.findViewById(scelta[1]).performClick();
			assertEquals("ARCHIVI VUOTI", ShadowToast.getTextOfLatestToast());
			assertEquals(0, righe(root));
		}
	}

	/** Conti e icone: il progetto con la sua icona e il totale, ogni gruppo con la sua icona, il suo cerchio e il suo conto. */
	@Test
	public void contiEIconePerProgettoEGruppo() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		elemento("Parco", "Querce", "Quercia grande", 0, 18);
		elemento("Parco", "Querce", "Quercia piccola", 0, 18);
		elemento("Parco", "Tigli", "Tiglio", 0, 8);
		elemento("Orto", "Erbe", "Basilico", 9, 23);
		// Row 1 is chosen at the root because projects are listed by name, which puts Orto before
		// Parco even though Parco was saved first.
		ActivityController<?>[] c = scendi(menu, R.id.button_sx, 1);
		Activity root = c[0].get(), progetto = c[1].get(), gruppo = c[2].get();
		assertEquals("PROGETTO LOCALE: 1\nOrto    ( 1 elemento)", riga(root, 0, R.id.lineView));
		assertEquals(CommVariables.getIcons()[9], icona(root, 0, R.id.gestisci_icona));
		assertEquals("PROGETTO LOCALE: 2\nParco    ( 3 elementi)", riga(root, 1, R.id.lineView));
		// Parco shows icon 0, the project icon stored with its elements, and its count adds both
		// groups to 3.
		assertEquals(CommVariables.getIcons()[0], icona(root, 1, R.id.gestisci_icona));
		assertEquals("GRUPPO LOCALE: 1\nQuerce    ( 2 elementi)", riga(progetto, 0, R.id.lineView));
		assertEquals("GRUPPO LOCALE: 2\nTigli    ( 1 elemento)", riga(progetto, 1, R.id.lineView));
		for (int r = 0; r < 2; r++) {
			// Each group row carries its own element icon (18 for Querce, 8 for Tigli) and a
			// circle chosen by row index. In the Querce screen, every element shows icon 18 and
			// circle 0.
			assertEquals(CommVariables.getIcons()[r == 0 ? 18 : 8], icona(progetto, r, R.id.gestisci_icona));
			assertEquals(CommVariables.getCircles()[r], icona(progetto, r, R.id.gestisci_cerchio));
			assertEquals(CommVariables.getIcons()[18], icona(gruppo, r, R.id.gestisci_icona));
			assertEquals(CommVariables.getCircles()[0], icona(gruppo, r, R.id.gestisci_cerchio));
		}
	}

	/** Somme per anno e per mese, e barre in proporzione al massimo (45% dello schermo, 6 px almeno). */
	@Test
	public void sommeEBarreDiAnniEMesi() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		traccia(2023, Calendar.JULY, 1, 10f, 3600000L);
		traccia(2024, Calendar.MARCH, 2, 1000f, 3600000L);
		traccia(2024, Calendar.MARCH, 15, 1000f, 3600000L);
		traccia(2024, Calendar.MAY, 1, 500f, 14400000L);
		ActivityController<?>[] c = scendi(menu, R.id.button_dx, 1);
		Activity root = c[0].get(), anno = c[1].get();
		// piena is the full bar width, 45% of the screen width in pixels.
		int piena = menu.getResources().getDisplayMetrics().widthPixels * 45 / 100;
		// Year 2023 holds 10 m, shown in metres. 2024 sums 1000 + 1000 + 500 m to 2.5 km and 1 + 1
		// + 4 hours to 06:00:00.
		assertEquals("10.0 m", riga(root, 0, R.id.distView).trim());
		assertEquals("01:00:00", riga(root, 0, R.id.elapsView));
		assertEquals("2.5 km", riga(root, 1, R.id.distView).trim());
		assertEquals("06:00:00", riga(root, 1, R.id.elapsView));
		// Bars scale against the largest row. 10 m against 2500 m would be under 6 px, so the 6 px
		// floor applies. 1 h against 6 h gives piena / 6.
		assertEquals(6, barra(root, 0, R.id.barrauno));
		assertEquals(Math.round(piena / 6f), barra(root, 0, R.id.barradue));
		assertEquals(piena, barra(root, 1, R.id.barrauno));
		assertEquals(piena, barra(root, 1, R.id.barradue));
		assertEquals(2, righe(anno));
		assertEquals("2.0 km", riga(anno, 0, R.id.distView).trim());
		assertEquals("02:00:00", riga(anno, 0, R.id.elapsView));
		// Within 2024, March has 2 km in 2 h and May has 500 m in 4 h. March's distance bar is
		// full and its time bar half; May's distance bar is a quarter and its time bar full.
		assertEquals(piena, barra(anno, 0, R.id.barrauno));
		assertEquals(Math.round(piena / 2f), barra(anno, 0, R.id.barradue));
		assertEquals("500 m", riga(anno, 1, R.id.distView).trim());
		assertEquals(Math.round(piena / 4f), barra(anno, 1, R.id.barrauno));
		assertEquals(piena, barra(anno, 1, R.id.barradue));
		assertEquals(2, righe(c[2].get()));
	}

	/** "Cancella" chiede conferma; cancellato l'ultimo elemento di un progetto, se ne va anche il progetto. */
	@Test
	public void cancellatoLUltimoElementoSeNeVaIlProgetto() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		elemento("Orto", "Erbe", "Basilico", 9, 23);
		elemento("Parco", "Querce", "Quercia", 0, 18);
		// Row 1 is Parco, whose single Quercia is the element opened for deletion.
		ActivityController<?>[] c = scendi(menu, R.id.button_sx, 1);
		Activity edit = c[3].get();
		edit.findViewById(R.id.button_delete).performClick();
		Dialog conferma = ShadowDialog.getLatestDialog();
		// Annulla closes the confirmation without deleting, so the edit screen stays open. The
		// second press of delete confirms with OK.
		conferma.findViewById(R.id.dialogButtonAnnulla).performClick();
		assertFalse(conferma.isShowing());
		assertFalse(edit.isFinishing());
		edit.findViewById(R.id.button_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("CANCELLATO ELEMENTO", ShadowToast.getTextOfLatestToast());
		torna(edit, c[2], null);
		// The deleted element was the last in its group, so the group list shows ARCHIVIO VUOTO
		// with no rows, and the project list then shows ARCHIVI VUOTI.
		assertEquals("ARCHIVIO VUOTO", ShadowToast.getTextOfLatestToast());
		assertEquals(0, righe(c[2].get()));
		indietro(c[2].get(), c[1], null);
		assertEquals("ARCHIVI VUOTI", ShadowToast.getTextOfLatestToast());
		assertEquals(0, righe(c[1].get()));
		indietro(c[1].get(), c[0], null);
		// Only Orto remains at the root, now numbered 1.
		assertEquals(1, righe(c[0].get()));
		assertEquals("PROGETTO LOCALE: 1\nOrto    ( 1 elemento)", riga(c[0].get(), 0, R.id.lineView));
	}

	/** "Modifica": un campo vuoto non salva l'elemento ("Annulla" esce); una traccia senza cambi resta com'è. */
	@Test
	public void modificaConCampoVuotoOSenzaCambi() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		elemento("Parco", "Querce", "Quercia", 0, 18);
		traccia(2024, Calendar.MAY, 3, 1500f, 3600000L);
		Activity edit = scendi(menu, R.id.button_sx, 0)[3].get();
		((EditText) edit.findViewById(R.id.edit_gruppo)).setText("");
		edit.findViewById(R.id.button_modifica).performClick();
		assertEquals("DATI INCOMPLETI O MANCANTI", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		edit.findViewById(R.id.button_annulla).performClick();
		assertTrue(edit.isFinishing());
		edit = scendi(menu, R.id.button_dx, 0)[3].get();
		// Saving a trace with its title and description unchanged only shows DATI INVARIATI and
		// keeps the screen open.
		edit.findViewById(R.id.button_modifica).performClick();
		assertEquals("DATI INVARIATI", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	/** GAPS §6.3: foto e mappa del menu tornano intatte da Gestisci. */
	@Test
	public void fotoEMappaDelMenuSopravvivonoAGestisci() {
		// Starts from a launcher whose photo and map views were filled by a Segnala result, then
		// checks that both survive a visit to Gestisci and back.
		MenuPrincipaleActivity menu = menuConFotoEMappa();
		menu.findViewById(R.id.Button5).performClick();
		ActivityController<GestisciRootActivity> root = apri(menu, GestisciRootActivity.class);
		indietro(root.get(), null, menu);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.image_photo).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.image_shot).getVisibility());
	}

	/** GAPS §6.4: la foto del menu torna intatta passando per gli anni e i mesi delle tracce. */
	@Test
	public void fotoDelMenuSopravviveAlleTracce() {
		MenuPrincipaleActivity menu = menuConFotoEMappa();
		traccia(2024, Calendar.MAY, 3, 1500f, 3600000L);
		menu.findViewById(R.id.Button5).performClick();
		ActivityController<GestisciRootActivity> root = apri(menu, GestisciRootActivity.class);
		root.get().findViewById(R.id.button_dx).performClick();
		clicca(root.get(), 0);
		// For traces, the project screen lists the months of the chosen year and the group screen
		// lists the traces of one month. Backing out of each in turn returns to the launcher.
		ActivityController<GestisciProjectActivity> anno = apri(root.get(), GestisciProjectActivity.class);
		clicca(anno.get(), 0);
		indietro(apri(anno.get(), GestisciGroupActivity.class).get(), anno, null);
		indietro(anno.get(), root, null);
		indietro(root.get(), null, menu);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.image_photo).getVisibility());
		assertNotNull(((ImageView) menu.findViewById(R.id.image_photo)).getDrawable());
	}

	/** Aperto con extra ma senza modo, lo schermo dei progetti esterni resta in Importa. */
	@Test
	public void progettiEsterniSenzaModoSonoImportati() {
		// Only Value3 is passed, with no mode extra, and the screen shows its import header.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GestisciExternalActivity.class).putExtra("Value3", "content://foto/1");
		GestisciExternalActivity esterni = Robolectric.buildActivity(GestisciExternalActivity.class, i).setup().get();
		assertEquals("Importazione effettuata", ((TextView) esterni.findViewById(R.id.testataView)).getText().toString());
	}

	/** GAPS §6.13: cancellata l'ultima traccia di un mese e di un anno, quelle liste restano vuote, non rotte. */
	@Test
	public void cancellataLUltimaTracciaLeListeDiMeseEAnnoRestanoVuote() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		// Years are listed in ascending order, so scendi with row 0 opens the 2023 trace. Deleting
		// it empties its month and year lists and leaves 2024 as the only root row.
		traccia(2023, Calendar.MARCH, 5, 800f, 900000L);
		traccia(2024, Calendar.MAY, 3, 1500f, 3600000L);
		ActivityController<?>[] c = scendi(menu, R.id.button_dx, 0);
		Activity edit = c[3].get();
		edit.findViewById(R.id.button_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("CANCELLATA TRACCIA", ShadowToast.getTextOfLatestToast());
		torna(edit, c[2], null);
		assertEquals("ARCHIVI VUOTI", ShadowToast.getTextOfLatestToast());
		assertEquals(0, righe(c[2].get()));
		// Reset so the month list's own ARCHIVI VUOTI toast is checked, not the one left over from
		// the trace list.
		ShadowToast.reset();
		indietro(c[2].get(), c[1], null);
		assertEquals("ARCHIVI VUOTI", ShadowToast.getTextOfLatestToast());
		assertEquals(0, righe(c[1].get()));
		indietro(c[1].get(), c[0], null);
		assertEquals(1, righe(c[0].get()));
		assertEquals("Anno\n2024", riga(c[0].get(), 0, R.id.lineView));
	}

	// ------------------------------------------------------------------ aiuti

	/** Dal menu: Gestisci → bottone (Progetti o Tracce) → la riga data, poi la prima di ogni lista, fino alla modifica. */
	static ActivityController<?>[] scendi(Activity menu, int bottone, int riga) {
		// Button5 opens Gestisci, and the bottone argument then picks Progetti (button_sx) or
		// Tracce (button_dx).
		menu.findViewById(R.id.Button5).performClick();
		ActivityController<GestisciRootActivity> root = apri(menu, GestisciRootActivity.class);
		root.get().findViewById(bottone).performClick();
		clicca(root.get(), riga);
		ActivityController<GestisciProjectActivity> progetto = apri(root.get(), GestisciProjectActivity.class);
		clicca(progetto.get(), 0);
		ActivityController<GestisciGroupActivity> gruppo = apri(progetto.get(), GestisciGroupActivity.class);
		clicca(gruppo.get(), 0);
		// Only the root row is chosen by the caller, and every lower level takes row 0.
		return new ActivityController<?>[] { root, progetto, gruppo, apri(gruppo.get(), GestisciEditActivity.class) };
	}

	/** Il menu avviato, con foto e mappa ricevute come le restituisce Segnala (Back). */
	private static MenuPrincipaleActivity menuConFotoEMappa() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		menu.findViewById(R.id.Button4).performClick();
		// Segnala is started for a result. The reply carries the photo and map URIs as strings in
		// Value3 and Value4, each backed by an image registered through scatta.
		Intent segnala = shadowOf(menu).getNextStartedActivityForResult().intent;
		Intent esito = new Intent().putExtra("Value3", scatta(Uri.parse("content://media/external/images/media/901")).toString())
				.putExtra("Value4", scatta(Uri.parse("content://media/external/images/media/902")).toString());
		shadowOf(menu).receiveResult(segnala, Activity.RESULT_OK, esito);
		// Both image views must be visible once the result is handled.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.image_shot).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.image_photo).getVisibility());
		return menu;
	}

	/** La fotocamera (o la galleria) scrive un'immagine all'indirizzo dato. */
	static Uri scatta(Uri uri) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			// A blank 60x40 RGB PNG is enough for any reader that decodes the stream.
			// ImageIO.write declares IOException, so it is rethrown as an AssertionError.
			ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		byte[] dati = png.toByteArray();
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(dati));
		return uri;
	}

	/** Un elemento salvato come lo salva Memorizza (addAlarm): icona del progetto, del gruppo e dell'elemento. */
	static void elemento(String progetto, String gruppo, String titolo, int iconaProgetto, int iconaGruppo) {
		DbInterface db = new DbInterface(RuntimeEnvironment.getApplication());
		db.createTableCustomlocs();
		// The group icon is also stored as the element icon, which is what the icon checks in
		// contiEIconePerProgettoEGruppo rely on.
		db.addAlarm(new DbCustomlocTrace(44.5, 11.3, progetto, gruppo, titolo, "Descrizione di " + titolo, null,
				iconaProgetto, iconaGruppo, iconaGruppo, 1700000000000L));
		db.close();
	}

	/** Una traccia salvata come la salva la schermata Traccia (addCammin). */
	static void traccia(int anno, int mese, int giorno, float metri, long millis) {
		Calendar c = Calendar.getInstance();
		// Every trace is stamped 10:30 on the given day, in local time.
		c.set(anno, mese, giorno, 10, 30, 0);
		DbInterface db = new DbInterface(RuntimeEnvironment.getApplication());
		// Title and description are empty, start and end points are fixed, and each trace carries
		// a 60000 ms stop.
		db.addCammin(new DbCamminlocTrace(c.getTimeInMillis(), "", "", 44.49, 11.34, 44.5, 11.35, metri, millis, 60000L, null));
		db.close();
	}

	/** Apre la schermata che l'altra ha appena avviato per un risultato, con il suo intent. */
	static <T extends Activity> ActivityController<T> apri(Activity da, Class<T> cls) {
		// Takes the oldest pending started-for-result intent, so the calls must follow the order
		// in which screens were started.
		Intent i = shadowOf(da).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** Tocca la riga della lista della schermata. */
	static void clicca(Activity a, int riga) {
		ListView lista = (ListView) a.findViewById(R.id.mainListView);
		// The row view is built fresh from the adapter and passed with an id equal to its
		// position.
		lista.performItemClick(lista.getAdapter().getView(riga, null, lista), riga, riga);
	}

	/** Il testo della vista id nella riga della lista. */
	static String riga(Activity a, int riga, int id) {
		// Non-breaking spaces in the rows are turned into plain spaces, so the expected strings
		// can be written with ordinary spaces.
		return ((TextView) vista(a, riga, id)).getText().toString().replace('\u00a0', ' ');
	}

	/** La risorsa dell'immagine id nella riga della lista. */
	static int icona(Activity a, int riga, int id) {
		// getCreatedFromResId gives the drawable resource the image was loaded from, which is
		// compared with entries of the CommVariables arrays.
		return shadowOf(((ImageView) vista(a, riga, id)).getDrawable()).getCreatedFromResId();
	}

	/** La larghezza della barra id nella riga della lista. */
	static int barra(Activity a, int riga, int id) {
		// Reads the width set in the layout params rather than a measured width, because rows
		// built here are never laid out.
		return vista(a, riga, id).getLayoutParams().width;
	}

	static View vista(Activity a, int riga, int id) {
		ListView lista = (ListView) a.findViewById(R.id.mainListView);
		// getView with a null convertView inflates a new row on each call.
		return lista.getAdapter().getView(riga, null, lista).findViewById(id);
	}

	/** Le righe che la lista mostra (nessuna se nascosta). */
	static int righe(Activity a) {
		ListView lista = (ListView) a.findViewById(R.id.mainListView);
		// A hidden list, or one with no adapter, counts as zero rows, which is how empty archives
		// show.
		return lista.getVisibility() == View.VISIBLE && lista.getAdapter() != null ? lista.getAdapter().getCount() : 0;
	}

	static String testo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Back sul figlio; il risultato torna al padre. */
	static void indietro(Activity figlio, ActivityController<?> padre, Activity menu) {
		// Only the key-down event is sent, and torna then asserts that the screen finished on it.
		figlio.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		torna(figlio, padre, menu);
	}

	/** Il figlio si è chiuso: il suo risultato torna al padre (una schermata, che riprende, o il menu). */
	static void torna(Activity figlio, ActivityController<?> padre, Activity menu) {
		assertTrue(figlio.isFinishing());
		Activity p = padre != null ? padre.get() : menu;
		// Delivers the child's result code and intent to the parent, using the child's own
		// starting intent as the request.
		shadowOf(p).receiveResult(figlio.getIntent(), shadowOf(figlio).getResultCode(), shadowOf(figlio).getResultIntent());
		// Pause and resume let the parent refresh as after a real return, while the launcher gets
		// no such cycle.
		if (padre != null) padre.pause().resume();
	}
}
