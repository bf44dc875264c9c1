/*
 * Tests the tools menu. It covers export to a local ServerArchivio and to a file in Download,
 * import from either, mailing that file, and deleting the remote and local tables. Every AsyncTask
 * runs on the PausedExecutorService sfondo, so nothing in the background runs until a test drains
 * it. attendi does so together with the main looper, and a test can also change the database
 * between two blocks of an export. Each test starts the server on port 80 and chiudi stops it.
 * Local projects (custom locations) and remote ones (common locations) are seeded and read back
 * through DbInterface by the helpers at the end.
 */
package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import archivio.ServerArchivio;

/** Strumenti: export and import by server, file and e-mail, and deleting the projects. */
@RunWith(RobolectricTestRunner.class)
public class StrumentiTest {

	/**
	 * Tests that stop the server early set this to null, so chiudi does not stop it again.
	 */
	private ServerArchivio server;
	/**
	 * Queued tasks run only when runAll is called, either directly or through attendi.
	 */
	private final PausedExecutorService sfondo = new PausedExecutorService();

	@Before
	public void prepara() throws Exception {
		// memorCode 1 means consent is already given, so the menu shows no consent dialog.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("memorCode", 1).commit();
		CommVariables.setDbaseDisc(false);
		// This must be installed before any screen starts a task; otherwise that task would not
		// queue on sfondo.
		ShadowPausedAsyncTask.overrideExecutor(sfondo);
		// Port 80 is also where rispostaCortaDelServer binds its own server after stopping this
		// one.
		server = ServerArchivio.avvia(80);
	}

	@After
	public void chiudi() {
		if (server != null) server.ferma();
		// shutdownNow drops any tasks a test left unrun.
		sfondo.shutdownNow();
	}

	// ---- the jobs, from the main menu's "Strumenti" ----

	@Test
	public void esportaSuServer() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		giardini();
		// In the tools menu, Button2 opens the export project list, and on the project screen
		// button_sx picks the server export.
		GestisciRootActivity radice = strumenti(menu, R.id.Button2);
		riga(radice, 0);
		GestisciProjectActivity progetto = apri(radice, GestisciProjectActivity.class);
		progetto.findViewById(R.id.button_sx).performClick();
		ServerExportActivity esporta = apri(progetto, ServerExportActivity.class);
		// Draining the tasks sends both seeded elements; the screen toasts the count and finishes.
		attendi();
		assertEquals("Esportato Progetto GiardiniBO con 2 elementi", ShadowToast.getTextOfLatestToast().toString());
		assertTrue(esporta.isFinishing());
	}

	@Test
	public void importaDaServerEMostra() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		giardini();
		esporta("GiardiniBO");
		// Button1 opens the import list, and button_sx lists the server's projects, where
		// GiardiniBO now sits.
		GestisciRootActivity radice = strumenti(menu, R.id.Button1);
		radice.findViewById(R.id.button_sx).performClick();
		assertTrue(testo(radice, 0).contains("GiardiniBO"));
		riga(radice, 0);
		ServerImportActivity ricevi = apri(radice, ServerImportActivity.class);
		attendi();
		assertEquals("Importati 2 elementi: con la funzione MOSTRA potrai vedere tutti i dettagli!",
				ShadowToast.getTextOfLatestToast().toString());
		assertTrue(ricevi.isFinishing());

		// Main-menu Button6 shows the imported data as remote project 1, holding 2 elements.
		menu.findViewById(R.id.Button6).performClick();
		GestisciRootActivity mostra = apri(menu, GestisciRootActivity.class);
		mostra.findViewById(R.id.button_sx).performClick();
		assertTrue(testo(mostra, 0).startsWith("PROGETTO REMOTO: 1\nGiardiniBO"));
		assertTrue(testo(mostra, 0).endsWith("( 2 elementi)"));
		riga(mostra, 0);
		GestisciProjectActivity progetto = apri(mostra, GestisciProjectActivity.class);
		assertTrue(testo(progetto, 0).contains("Tigli"));
		riga(progetto, 0);
		GestisciGroupActivity gruppo = apri(progetto, GestisciGroupActivity.class);
		// Rows 0 and 1 are joined because the order of the two elements is not asserted.
		String elementi = testo(gruppo, 0) + testo(gruppo, 1);
		assertTrue(elementi, elementi.contains("Tiglio 1") && elementi.contains("Tiglio 2"));
	}

	@Test
	public void esportaSuFileEdEmail() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		giardini();
		GestisciRootActivity radice = strumenti(menu, R.id.Button2);
		riga(radice, 0);
		GestisciProjectActivity progetto = apri(radice, GestisciProjectActivity.class);
		// button_dx picks the file export. Setup alone writes Download/Proj_GiardiniBO on external
		// storage, with no task to drain.
		progetto.findViewById(R.id.button_dx).performClick();
		ArchiveExportActivity file = apri(progetto, ArchiveExportActivity.class);
		File proj = new File(Environment.getExternalStorageDirectory(), "Download/Proj_GiardiniBO");
		assertTrue(proj.length() > 0);
		String testata = ((TextView) file.findViewById(R.id.testataView)).getText().toString();
		assertTrue(testata, testata.contains("Completata estrazione del Progetto GiardiniBO con 2 elementi nel file Proj_GiardiniBO"));

		((EditText) file.findViewById(R.id.edit_titolo)).setText("");
		// An empty subject blocks sending with a toast. Once a subject is set, the chooser starts
		// with the file attached.
		file.findViewById(R.id.button_send_email).performClick();
		assertEquals("CAMPO OGGETTO MANCANTE", ShadowToast.getTextOfLatestToast());
		((EditText) file.findViewById(R.id.edit_titolo)).setText("Giardini");
		file.findViewById(R.id.button_send_email).performClick();
		Intent scelta = shadowOf(file).getNextStartedActivity();
		Intent email = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Giardini", email.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> allegati = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The attachment's path ends with the exported file's path.
		assertTrue(allegati.get(0).getPath().endsWith(proj.getPath()));
		assertEquals("Email predisposta", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importaDaDownload() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		giardini();
		// The file is written directly, and the local table is then emptied so the import has
		// something to restore.
		schermo(ArchiveExportActivity.class, "Esporta", "GiardiniBO");
		svuotaLocali();
		GestisciRootActivity radice = strumenti(menu, R.id.Button1);
		// button_dx lists the files in Download, where Proj_GiardiniBO now is.
		radice.findViewById(R.id.button_dx).performClick();
		assertTrue(testo(radice, 0).contains("Proj_GiardiniBO"));
		riga(radice, 0);
		ArchiveImportActivity importa = apri(radice, ArchiveImportActivity.class);
		// This import completes during setup, with no background task to run.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Importazione effettuata con successo"));
		assertTrue(importa.isFinishing());
		assertEquals(2, locali("GiardiniBO").size());
	}

	@Test
	public void eliminaProgetti() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		giardini();
		DbInterface db = new DbInterface(menu);
		// addEvent puts one row in the remote table, next to the two local ones.
		db.addEvent(new DbCommonlocTrace(44.5, 11.3, "GiardiniMargherita", "Querce", "Quercia", "", null, 0, 0, 0, 0L));
		db.close();
		menu.findViewById(R.id.Button9).performClick();
		MenuToolsActivity strumenti = apri(menu, MenuToolsActivity.class);
		// Button3 deletes the remote data and Button5 the local data, each after a confirmation
		// dialog.
		int[] bottoni = { R.id.Button3, R.id.Button5 };
		for (int bottone : bottoni) {
			strumenti.findViewById(bottone).performClick();
			Dialog conferma = ShadowDialog.getLatestDialog();
			// Annulla in either dialog leaves both tables as they were.
			conferma.findViewById(R.id.dialogButtonAnnulla).performClick();
			assertEquals(1, remoti().size());
			assertEquals(2, locali("GiardiniBO").size());
		}
		strumenti.findViewById(R.id.Button3).performClick();
		// OK on Button3 empties only the remote table; the local rows stay.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertEquals(0, remoti().size());
		assertEquals(2, locali("GiardiniBO").size());
		strumenti.findViewById(R.id.Button5).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertEquals(0, locali("GiardiniBO").size());
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void recordAndataERitornoDalServer() {
		// An all-red 8 by 6 photo lets the round trip check both the size and a pixel.
		Bitmap foto = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		foto.eraseColor(Color.RED);
		// Negative coordinates, accented letters, a comma, a percent sign and unmatched brackets
		// must all survive export and import.
		locale(-33.86785, -151.20732, "GiardiniBO", "Città", "Quercia è", "più alta, 30% [circa)", foto, 100L);
		locale(44.5, 11.3, "GiardiniBO", "Tigli", "Tiglio", "", null, 200L);
		esporta("GiardiniBO");
		importa("GiardiniBO");
		List<DbCommonlocTrace> r = remoti();
		assertEquals(2, r.size());
		// The rows may come back in any order, so the Quercia row is found by its title.
		DbCommonlocTrace q = r.get(0).getPar5().equals("Quercia è") ? r.get(0) : r.get(1);
		DbCommonlocTrace t = (q == r.get(0)) ? r.get(1) : r.get(0);
		assertEquals(-33.86785, q.getPar1(), 0);
		assertEquals(-151.20732, q.getPar2(), 0);
		// Project, group, title and description, then the integers 1, 2 and 3 that locale gives
		// every element.
		assertEquals("GiardiniBO|Città|Quercia è|più alta, 30% [circa)|1|2|3",
				q.getPar3() + "|" + q.getPar4() + "|" + q.getPar5() + "|" + q.getPar6() + "|" + q.getPar8() + "|" + q.getPar9() + "|" + q.getPar10());
		assertEquals(8, q.getPar7().getWidth());
		assertEquals(Color.RED, q.getPar7().getPixel(3, 3));
		assertEquals("Tiglio", t.getPar5());
		assertEquals("", t.getPar6());
	}

	@Test
	public void progettoGrandeABlocchi() {
		// With descriptions of 70000 characters, four elements go out in two posts, and the import
		// asks for two pages.
		String lunga = "x".repeat(70000);
		for (int i = 1; i <= 4; i++) locale(44.5, 11.3, "GiardiniBO", "Tigli", "Tiglio " + i, lunga, null, i);
		assertEquals(2, esporta("GiardiniBO"));
		assertEquals("Esportato Progetto GiardiniBO con 4 elementi", ShadowToast.getTextOfLatestToast().toString());
		assertEquals(2, importa("GiardiniBO"));
		assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Importati 4 elementi"));
		List<DbCommonlocTrace> r = remoti();
		assertEquals(4, r.size());
		for (int i = 1; i <= 4; i++) {
			boolean c = false;
			// At least one returned row must carry this title together with the full-length
			// description.
			for (DbCommonlocTrace e : r) c |= e.getPar5().equals("Tiglio " + i) && e.getPar6().equals(lunga);
			assertTrue("Tiglio " + i, c);
		}
	}

	@Test
	public void elementoToltoDuranteLEsportazioneSiSalta() {
		String lunga = "x".repeat(70000);
		for (int i = 1; i <= 5; i++) locale(44.5, 11.3, "GiardiniBO", "Tigli", "Tiglio " + i, lunga, null, i);
		// Only setup runs here; the export's remaining work stays queued on sfondo while the
		// fourth element is deleted.
		ServerExportActivity esporta = schermo(ServerExportActivity.class, "Esporta", "GiardiniBO");
		// after the first block of three was taken, the fourth goes
		DbInterface db = new DbInterface(RuntimeEnvironment.getApplication());
		for (DbCustomlocTrace e : locali("GiardiniBO")) if (e.getPal5().equals("Tiglio 4")) db.deleteCustomloc(e.getIDP());
		db.close();
		// At most five rounds of tasks and looper, stopping as soon as a round runs nothing. The
		// export skips the deleted element and finishes, so four elements reach the server.
		for (int giro = 0; giro < 5 && sfondo.runAll() > 0; giro++) shadowOf(Looper.getMainLooper()).idle();
		assertTrue(esporta.isFinishing());
		importa("GiardiniBO");
		assertEquals(4, remoti().size());
	}

	@Test
	public void rispostaErroreFermaLEsportazione() {
		// For this element the server replies with an error. The output shows it in red, no toast
		// appears, the screen stays open, and the later import finds nothing.
		locale(44.5, 11.3, "GiardiniBO", "Tigli", "Tiglio", "nota [1]", null, 100L);
		ServerExportActivity esporta = schermo(ServerExportActivity.class, "Esporta", "GiardiniBO");
		attendi();
		Spanned uscita = (Spanned) ((TextView) esporta.findViewById(R.id.outputView)).getText();
		assertTrue(uscita.toString().contains("error"));
		// The first ForegroundColorSpan in the output must be red.
		assertEquals(Color.RED, uscita.getSpans(0, uscita.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(esporta.isFinishing());
		importa("GiardiniBO");
		assertEquals("NESSUN ELEMENTO PRESENTE", ShadowToast.getTextOfLatestToast().toString());
		assertTrue(remoti().isEmpty());
	}

	@Test
	public void serverIrraggiungibile() {
		// With the server stopped the connection fails. The import toasts, stays open, and its
		// latest dialog is no longer showing.
		server.ferma();
		server = null;
		ServerImportActivity importa = schermo(ServerImportActivity.class, "Importa", "GiardiniBO");
		attendi();
		assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("IMPORTAZIONE NON RIUSCITA"));
		assertFalse(importa.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(remoti().isEmpty());
	}

	@Test
	public void rispostaCortaDelServer() throws Exception {
		server.ferma();
		server = null;
		// A plain JDK server on the same address answers every path with status 200 and the two
		// bytes "KO". The import quotes that body in its toast and finishes.
		HttpServer corto = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		corto.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("KO".getBytes());
			ex.close();
		});
		corto.start();
		try {
			ServerImportActivity importa = schermo(ServerImportActivity.class, "Importa", "GiardiniBO");
			attendi();
			assertEquals("ERRORE NEI DATI IMPORTATI: KO", ShadowToast.getTextOfLatestToast().toString());
			assertTrue(importa.isFinishing());
		} finally {
			// Stopped in finally, so the port is freed even when an assertion fails.
			corto.stop(0);
		}
	}

	@Test
	public void fusioneSenzaDoppioniTieneIlPiuRecente() {
		locale(44.5, 11.3, "GiardiniBO", "Tigli", "Tiglio 1", "nuova", null, 200L);
		locale(44.6, 11.4, "GiardiniBO", "Tigli", "Tiglio 2", "vecchia", null, 100L);
		schermo(ArchiveExportActivity.class, "Esporta", "GiardiniBO");
		svuotaLocali();
		// The file holds Tiglio 1 at 200 and Tiglio 2 at 100. The local table holds Tiglio 1 at
		// 50, Tiglio 2 at 300, and Tiglio 3 only locally. Merging by the later date keeps "nuova"
		// for both shared elements and keeps Tiglio 3 as well.
		locale(44.5, 11.3, "GiardiniBO", "Tigli", "Tiglio 1", "vecchia", null, 50L);
		locale(44.6, 11.4, "GiardiniBO", "Tigli", "Tiglio 2", "nuova", null, 300L);
		locale(44.7, 11.5, "GiardiniBO", "Tigli", "Tiglio 3", "sola", null, 10L);
		// Importing twice must still leave three rows, none of them with the "vecchia"
		// description, so a repeat adds no duplicates.
		for (int volta = 0; volta < 2; volta++) {
			schermo(ArchiveImportActivity.class, "Importa", "Proj_GiardiniBO");
			List<DbCustomlocTrace> l = locali("GiardiniBO");
			assertEquals(3, l.size());
			for (DbCustomlocTrace e : l) assertFalse(e.getPal5(), e.getPal6().equals("vecchia"));
		}
	}

	@Test
	public void senzaReteOSenzaProgettoNienteImportazione() {
		giardini();
		esporta("GiardiniBO");
		schermo(ArchiveExportActivity.class, "Esporta", "GiardiniBO");
		svuotaLocali();
		// With the network off, both the server import and the file import refuse with the same
		// message.
		MappaTest.rete(false);
		ServerImportActivity ricevi = schermo(ServerImportActivity.class, "Importa", "GiardiniBO");
		attendi();
		assertEquals("L' IMPORTAZIONE E' POSSIBILE SOLO IN PRESENZA DELLA CONNESSIONE", ShadowToast.getTextOfLatestToast().toString());
		assertTrue(ricevi.isFinishing());
		assertTrue(remoti().isEmpty());
		ArchiveImportActivity importa = schermo(ArchiveImportActivity.class, "Importa", "Proj_GiardiniBO");
		assertEquals("L' IMPORTAZIONE E' POSSIBILE SOLO IN PRESENZA DELLA CONNESSIONE", ShadowToast.getTextOfLatestToast().toString());
		assertTrue(importa.isFinishing());
		assertTrue(locali("GiardiniBO").isEmpty());
		// With the network back on, importing a name that is not in Download (no Proj_ prefix)
		// gives no toast and creates no such file.
		MappaTest.rete(true);
		ShadowToast.reset();
		schermo(ArchiveImportActivity.class, "Importa", "GiardiniBO");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/GiardiniBO").exists());
	}

	// ---- helpers ----

	/** Two elements of the local project GiardiniBO, group Tigli. */
	private static void giardini() {
		locale(44.5, 11.3, "GiardiniBO", "Tigli", "Tiglio 1", "vecchio", null, 100L);
		locale(44.6, 11.4, "GiardiniBO", "Tigli", "Tiglio 2", "giovane", null, 200L);
	}

	/**
	 * Every element gets 1, 2 and 3 as its three integer fields, and the table is created before
	 * each row is added.
	 */
	private static void locale(double lat, double lon, String progetto, String gruppo, String titolo, String descrizione, Bitmap foto, long data) {
		DbInterface db = new DbInterface(RuntimeEnvironment.getApplication());
		db.createTableCustomlocs();
		db.addAlarm(new DbCustomlocTrace(lat, lon, progetto, gruppo, titolo, descrizione, foto, 1, 2, 3, data));
		db.close();
	}

	private static List<DbCustomlocTrace> locali(String progetto) {
		DbInterface db = new DbInterface(RuntimeEnvironment.getApplication());
		List<DbCustomlocTrace> l = db.getOnlyprojCustomlocs(progetto, true);
		db.close();
		return l;
	}

	private static List<DbCommonlocTrace> remoti() {
		DbInterface db = new DbInterface(RuntimeEnvironment.getApplication());
		db.createTableCommonlocs();
		List<DbCommonlocTrace> l = db.getAllCommonlocs(true);
		db.close();
		return l;
	}

	private static void svuotaLocali() {
		DbInterface db = new DbInterface(RuntimeEnvironment.getApplication());
		// Leaves the local table empty, as the checks that follow expect.
		db.createdropTableCustomlocs();
		db.close();
	}

	/** Opens an export or import screen on a project (or file) as the project screens do. */
	private static <T extends Activity> T schermo(Class<T> classe, String operazione, String nome) {
		// Value1 carries the operation word, and Value3 carries the project name or file name.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), classe).putExtra("Value1", operazione).putExtra("Value3", nome);
		return Robolectric.buildActivity(classe, i).setup().get();
	}

	/** Exports a local project to the server; returns the number of posts. */
	private int esporta(String nome) {
		schermo(ServerExportActivity.class, "Esporta", nome);
		return attendi();
	}

	/** Imports a project from the server; returns the number of pages asked. */
	private int importa(String nome) {
		schermo(ServerImportActivity.class, "Importa", nome);
		return attendi();
	}

	/** Main menu, "Strumenti", then one of its buttons, which opens the project screen. */
	private static GestisciRootActivity strumenti(MenuPrincipaleActivity menu, int bottone) {
		menu.findViewById(R.id.Button9).performClick();
		MenuToolsActivity strumenti = apri(menu, MenuToolsActivity.class);
		strumenti.findViewById(bottone).performClick();
		return apri(strumenti, GestisciRootActivity.class);
	}

	private static <T extends Activity> T apri(Activity da, Class<T> classe) {
		Intent i = shadowOf(da).getNextStartedActivity();
		assertEquals(classe.getName(), i.getComponent().getClassName());
		// setup takes the started screen through create, start and resume.
		return Robolectric.buildActivity(classe, i).setup().get();
	}

	private static void riga(Activity a, int pos) {
		ListView l = a.findViewById(R.id.mainListView);
		// The row view comes from the adapter rather than from the list's children, and the click
		// passes that row's position and id.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getItemIdAtPosition(pos));
	}

	private static String testo(Activity a, int pos) {
		ListView l = a.findViewById(R.id.mainListView);
		// Each row's text is in its lineView.
		return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(R.id.lineView)).getText().toString();
	}

	/** Runs the screens' background tasks and the main looper until nothing is left; returns the tasks run. */
	private int attendi() {
		int n, tutti = 0;
		do {
			// runAll returns how many tasks ran. Idling the looper afterwards handles whatever
			// they posted, which can queue more work, such as the next block of an export. The
			// loop ends after a round that runs nothing.
			n = sfondo.runAll();
			tutti += n;
			shadowOf(Looper.getMainLooper()).idle();
		} while (n > 0);
		return tutti;
	}
}
