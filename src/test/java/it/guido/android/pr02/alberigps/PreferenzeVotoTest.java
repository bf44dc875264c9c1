/*
 * Checks Strumenti → Preferenze, the database's move to external storage and back, the rating
 * dialog and the main menu's double Back, all through the activities' own code on Robolectric.
 * Preferences are read back from the default SharedPreferences. The rating tests set the launch
 * counter and the first-launch time there before each start, and read the counter afterwards.
 */
package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Strumenti → Preferenze, the archives' move to SD and back, the "Vota" dialog and the double Back of the main menu. */
@RunWith(RobolectricTestRunner.class)
public class PreferenzeVotoTest {

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
	 */
	private static final long GIORNO = 24L * 60 * 60 * 1000;

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Clicks the row of the preference {@code chiave} in the settings list; on a list, picks entry {@code voce} of its dialog. */
	private static void scegli(PreferenzeActivity p, String chiave, int voce) {
		// Every row of the settings list is a Preference, and the one whose key is chiave gets
		// clicked.
		ListView lista = p.getListView();
		for (int i = 0; i < lista.getAdapter().getCount(); i++)
			if (chiave.equals(((Preference) lista.getAdapter().getItem(i)).getKey())) lista.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
		// A negative voce is for check-box preferences, which toggle on click and open no dialog;
		// otherwise entry voce of the list dialog is picked.
		if (voce >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(voce);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void preferenzeSalvaLeSceltePerChiLeLegge() {
		PreferenzeActivity p = AiutoTest.apri(AiutoTest.apri(AiutoTest.menu(), R.id.Button9, MenuToolsActivity.class), R.id.Button7, PreferenzeActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// Six rows, one for each key set below.
		assertEquals(6, p.getListView().getAdapter().getCount());

		// Entry indexes count from zero and the stored values from one: 2 for misura is saved as
		// "3", 1 for tipoSosta as "2", and 3 for dimensioneFoto as "4".
		scegli(p, "misura", 2);
		scegli(p, "accuratezza", 2);
		scegli(p, "tipoSosta", 1);
		scegli(p, "dimensioneFoto", 3);
		scegli(p, "bootSD", -1);
		scegli(p, "isRosaventi", -1);

		Map<String, ?> salvate = prefs().getAll();
		assertEquals("3", salvate.get("misura"));
		assertEquals("3", salvate.get("accuratezza"));
		assertEquals("2", salvate.get("tipoSosta"));
		assertEquals("4", salvate.get("dimensioneFoto"));
		assertEquals(true, salvate.get("bootSD"));
		assertEquals(true, salvate.get("isRosaventi"));
		// With misura "3", distances read in nautical miles: 5000 m / 1852 is about 2.70, printed
		// as "2.7 nm" once trimmed.
		assertEquals("2.7 nm", CommInterface.distFloat(5000, p).trim());
	}

	@Test
	public void archiviSuSdEDiNuovoInterniConIDati() {
		AiutoTest.menu();
		DbInterface db = new DbInterface(RuntimeEnvironment.getApplication());
		db.addAlarm(new DbCustomlocTrace(44.5, 11.3, "Parco", "Querce", "Farnia", "", null, 1, 2, 3, 0));
		db.close();
		File interno = RuntimeEnvironment.getApplication().getDatabasePath(CommVariables.DATABASE_NAME);
		File suSd = new File(Environment.getExternalStorageDirectory(), "databases/" + CommVariables.DATABASE_NAME);
		// The internal file's size is kept to check that the copy on external storage has the same
		// length.
		long dimensione = interno.length();

		prefs().edit().putBoolean("bootSD", true).commit();
		// A new start follows each change of bootSD, and the move is checked right after that
		// start.
		Avvio.avvia();
		assertEquals("GLI ARCHVI ORA SONO SU SD", ShadowToast.getTextOfLatestToast());
		assertFalse(interno.exists());
		assertEquals(dimensione, suSd.length());
		// While the archive is on external storage getDbase returns the full path; once it is back
		// inside, it returns only the database name.
		assertEquals(suSd.getPath(), CommVariables.getDbase());
		// The row added before the move can still be read, so the data moved with the file.
		assertEquals("Farnia", new DbInterface(RuntimeEnvironment.getApplication()).getAllCustomlocs(false).get(0).getPal5());

		prefs().edit().putBoolean("bootSD", false).commit();
		Avvio.avvia();
		assertEquals("GLI ARCHVI ORA SONO SU MEMORIA INTERNA", ShadowToast.getTextOfLatestToast());
		assertFalse(suSd.exists());
		assertEquals(CommVariables.DATABASE_NAME, CommVariables.getDbase());
		assertEquals("Farnia", new DbInterface(RuntimeEnvironment.getApplication()).getAllCustomlocs(false).get(0).getPal5());
	}

	private MenuPrincipaleActivity menu;

	/** Starts the launcher on the given launch, the first one that many days ago; the vote dialog it shows, or null. */
	private Dialog avviaDopo(int giorni, int lancio) {
		// numero_lanci is set to lancio - 1, so this start counts as launch number lancio; the
		// first launch is dated giorni days plus half a day ago, away from a whole-day edge.
		prefs().edit().putInt("memorCode", 1).putInt("numero_lanci", lancio - 1)
				.putLong("data_primolancio", System.currentTimeMillis() - giorni * GIORNO - GIORNO / 2).commit();
		// The dialog found before the start is kept, so an older dialog still reported as latest
		// is not taken for this start's own.
		Dialog prima = ShadowDialog.getLatestDialog();
		menu = Avvio.avvia().get();
		Dialog d = ShadowDialog.getLatestDialog();
		return d != prima && d.isShowing() ? d : null;
	}

	private static void premi(Dialog d, int bottone) {
		d.findViewById(bottone).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void votaApreIlMarketEPoiChiedeLaTraduzione() {
		Dialog vota = avviaDopo(10, 17);
		assertEquals("Vota Gps Natura", shadowOf(vota).getTitle().toString());
		assertEquals("Si, ora voto!", ((Button) vota.findViewById(R.id.dialogButtonElenca)).getText().toString());

		premi(vota, R.id.dialogButtonElenca);
		Intent market = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=it.guido.android.pr02.alberigps"), market.getData());
		// The market activity returns canceled, after which the menu asks for a translation.
		shadowOf(menu).receiveResult(market, Activity.RESULT_CANCELED, null);

		Dialog traduci = ShadowDialog.getLatestDialog();
		assertTrue(traduci.isShowing());
		assertEquals("Traduci Gps Natura", shadowOf(traduci).getTitle().toString());
		premi(traduci, R.id.dialogButtonMostra);
		// "Mostra" on the translation dialog turns off the question for good.
		assertFalse(prefs().getBoolean("chiedi_votazione", true));
	}

	@Test
	public void votoChiestoSoloOltreLeSoglieEFinoAlNo() {
		// Each pair brackets the limit expected at its age: 17 against 16 launches after 10 days,
		// and 16 against 15 after 30 days; 9 days with 100 launches and 29 days with 29 launches
		// must not ask.
		assertTrue(avviaDopo(10, 17) != null);		// 17/11 = 1.55 a day
		assertTrue(avviaDopo(10, 16) == null);		// 16/11 = 1.45
		assertTrue(avviaDopo(9, 100) == null);
		assertTrue(avviaDopo(30, 16) != null);		// 16/31 = 0.52
		assertTrue(avviaDopo(30, 15) == null);		// 15/31 = 0.48
		assertTrue(avviaDopo(29, 29) == null);

		// "Più avanti" closes the dialog but keeps chiedi_votazione true, so a later start can ask
		// again.
		premi(avviaDopo(30, 16), R.id.dialogButtonMostra);		// "Più avanti"
		assertTrue(prefs().getBoolean("chiedi_votazione", true));
		// After "No, grazie!" the question is not asked even at 40 launches, and the counter read
		// back is 39, the value written before that start.
		premi(avviaDopo(30, 17), R.id.dialogButtonAnnulla);		// "No, grazie!"
		assertTrue(avviaDopo(30, 40) == null);
		assertEquals(39, prefs().getInt("numero_lanci", 0));
	}

	@Test
	public void indietroDueVolteEsce() throws Exception {
		MenuPrincipaleActivity menu = AiutoTest.menu();
		// Sleeps 3.1 s of real time after the start before pressing Back; the two presses then
		// follow each other at once.
		Thread.sleep(3100);
		KeyEvent indietro = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// The first press only warns with a toast, and the second, right after it, finishes the
		// menu.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, indietro);
		assertEquals("Per uscire premi di nuovo...", ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isFinishing());
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, indietro);
		assertTrue(menu.isFinishing());
	}
}
