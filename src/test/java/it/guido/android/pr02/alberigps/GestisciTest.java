package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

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

/** Gestisci (Button5) dal menu principale: progetti, gruppi, elementi, tracce. */
@RunWith(RobolectricTestRunner.class)
public class GestisciTest {

	@Before
	public void consensoGiaDato() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("memorCode", 1).putBoolean("chiedi_votazione", false).commit();
	}

	/** GAPS §6.3: foto e mappa del menu tornano intatte da Gestisci. */
	@Test
	public void fotoEMappaDelMenuSopravvivonoAGestisci() {
		MenuPrincipaleActivity menu = menuConFotoEMappa();
		menu.findViewById(R.id.Button5).performClick();
		ActivityController<GestisciRootActivity> root = apri(menu, GestisciRootActivity.class);
		indietro(root.get(), null, menu);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.image_photo).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.image_shot).getVisibility());
	}

	/** GAPS §6.4: la foto del menu torna intatta passando per gli anni delle tracce. */
	@Test
	public void fotoDelMenuSopravviveAlleTracce() {
		MenuPrincipaleActivity menu = menuConFotoEMappa();
		traccia(2024, Calendar.MAY, 3, 1500f, 3600000L);
		menu.findViewById(R.id.Button5).performClick();
		ActivityController<GestisciRootActivity> root = apri(menu, GestisciRootActivity.class);
		root.get().findViewById(R.id.button_dx).performClick();
		clicca(root.get(), 0);
		ActivityController<GestisciProjectActivity> anno = apri(root.get(), GestisciProjectActivity.class);
		indietro(anno.get(), root, null);
		indietro(root.get(), null, menu);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.image_photo).getVisibility());
		assertNotNull(((ImageView) menu.findViewById(R.id.image_photo)).getDrawable());
	}


	/** Job 2: Gestisci → Tracce → anno → mese → traccia: i dati fissi, poi Modifica salva titolo e testo. */
	@Test
	public void gestisciTracce() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		traccia(2024, Calendar.MAY, 3, 1500f, 3600000L);
		traccia(2024, Calendar.MAY, 20, 500f, 1800000L);
		menu.findViewById(R.id.Button5).performClick();
		ActivityController<GestisciRootActivity> root = apri(menu, GestisciRootActivity.class);
		root.get().findViewById(R.id.button_dx).performClick();
		assertEquals("Anno\n2024", riga(root.get(), 0, R.id.lineView));
		assertEquals("2.0 km", riga(root.get(), 0, R.id.distView).trim());
		assertEquals("01:30:00", riga(root.get(), 0, R.id.elapsView));
		clicca(root.get(), 0);
		ActivityController<GestisciProjectActivity> anno = apri(root.get(), GestisciProjectActivity.class);
		assertEquals("Mese\n" + new DateFormatSymbols().getMonths()[Calendar.MAY], riga(anno.get(), 0, R.id.lineView));
		clicca(anno.get(), 0);
		ActivityController<GestisciGroupActivity> mese = apri(anno.get(), GestisciGroupActivity.class);
		assertEquals(2, righe(mese.get()));
		assertEquals("Giorno 03\nore 10:30", riga(mese.get(), 0, R.id.lineView).trim());
		clicca(mese.get(), 0);
		GestisciEditActivity edit = apri(mese.get(), GestisciEditActivity.class).get();
		String fissi = ((TextView) edit.findViewById(R.id.fissiView)).getText().toString();
		assertTrue(fissi, fissi.contains("1.5 km; 01:00:00; 1.5 Km/h"));
		assertTrue(fissi, fissi.contains("00:01:00; 01:01:00"));
		((EditText) edit.findViewById(R.id.edit_titolo)).setText("giro del parco");
		((EditText) edit.findViewById(R.id.edit_descrizione)).setText("con sosta");
		edit.findViewById(R.id.button_modifica).performClick();
		assertEquals("AGGIORNATA TRACCIA", ShadowToast.getTextOfLatestToast());
		torna(edit, mese, null);
		clicca(mese.get(), 0);
		edit = apri(mese.get(), GestisciEditActivity.class).get();
		assertEquals("Giro del parco", ((EditText) edit.findViewById(R.id.edit_titolo)).getText().toString());
		assertEquals("Con sosta", ((EditText) edit.findViewById(R.id.edit_descrizione)).getText().toString());
	}

	/** GAPS §6.13: cancellata l'ultima traccia di un mese e di un anno, quelle liste restano vuote, non rotte. */
	@Test
	public void cancellataLUltimaTracciaLeListeDiMeseEAnnoRestanoVuote() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		traccia(2023, Calendar.MARCH, 5, 800f, 900000L);
		traccia(2024, Calendar.MAY, 3, 1500f, 3600000L);
		menu.findViewById(R.id.Button5).performClick();
		ActivityController<GestisciRootActivity> root = apri(menu, GestisciRootActivity.class);
		root.get().findViewById(R.id.button_dx).performClick();
		clicca(root.get(), 0);
		ActivityController<GestisciProjectActivity> anno = apri(root.get(), GestisciProjectActivity.class);
		clicca(anno.get(), 0);
		ActivityController<GestisciGroupActivity> mese = apri(anno.get(), GestisciGroupActivity.class);
		clicca(mese.get(), 0);
		GestisciEditActivity edit = apri(mese.get(), GestisciEditActivity.class).get();
		edit.findViewById(R.id.button_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("CANCELLATA TRACCIA", ShadowToast.getTextOfLatestToast());
		torna(edit, mese, null);
		assertEquals("ARCHIVI VUOTI", ShadowToast.getTextOfLatestToast());
		assertEquals(0, righe(mese.get()));
		ShadowToast.reset();
		indietro(mese.get(), anno, null);
		assertEquals("ARCHIVI VUOTI", ShadowToast.getTextOfLatestToast());
		assertEquals(0, righe(anno.get()));
		indietro(anno.get(), root, null);
		assertEquals(1, righe(root.get()));
		assertEquals("Anno\n2024", riga(root.get(), 0, R.id.lineView));
	}

	// ------------------------------------------------------------------ aiuti

	/** Il menu avviato, con foto e mappa ricevute come le restituisce Segnala (Back). */
	private static MenuPrincipaleActivity menuConFotoEMappa() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		menu.findViewById(R.id.Button4).performClick();
		Intent segnala = shadowOf(menu).getNextStartedActivityForResult().intent;
		Intent esito = new Intent().putExtra("Value3", immagine(1).toString()).putExtra("Value4", immagine(2).toString());
		shadowOf(menu).receiveResult(segnala, Activity.RESULT_OK, esito);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.image_shot).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.image_photo).getVisibility());
		return menu;
	}

	/** Un'immagine nella galleria, come la lascia la fotocamera. */
	static Uri immagine(int n) {
		Uri uri = Uri.parse("content://media/external/images/media/" + (900 + n));
		BufferedImage bi = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(bi, "png", png);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		byte[] dati = png.toByteArray();
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(dati));
		return uri;
	}

	/** Una traccia salvata come la salva la schermata Traccia (addCammin). */
	static void traccia(int anno, int mese, int giorno, float metri, long millis) {
		Calendar c = Calendar.getInstance();
		c.set(anno, mese, giorno, 10, 30, 0);
		DbInterface db = new DbInterface(RuntimeEnvironment.getApplication());
		db.addCammin(new DbCamminlocTrace(c.getTimeInMillis(), "", "", 44.49, 11.34, 44.5, 11.35, metri, millis, 60000L, null));
		db.close();
	}

	/** Apre la schermata che l'altra ha appena avviato, con il suo intent. */
	static <T extends Activity> ActivityController<T> apri(Activity da, Class<T> cls) {
		Intent i = shadowOf(da).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** Tocca la riga della lista della schermata. */
	static void clicca(Activity a, int riga) {
		ListView lista = (ListView) a.findViewById(R.id.mainListView);
		lista.performItemClick(lista.getAdapter().getView(riga, null, lista), riga, riga);
	}

	/** Il testo della vista id nella riga della lista. */
	static String riga(Activity a, int riga, int id) {
		ListView lista = (ListView) a.findViewById(R.id.mainListView);
		return ((TextView) lista.getAdapter().getView(riga, null, lista).findViewById(id)).getText().toString();
	}

	/** Le righe che la lista mostra (nessuna se nascosta). */
	static int righe(Activity a) {
		ListView lista = (ListView) a.findViewById(R.id.mainListView);
		return lista.getVisibility() == View.VISIBLE && lista.getAdapter() != null ? lista.getAdapter().getCount() : 0;
	}

	/** Back sul figlio; il risultato torna al padre, che riprende (onResume). */
	static void indietro(Activity figlio, ActivityController<?> padre, Activity menu) {
		figlio.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		torna(figlio, padre, menu);
	}

	/** Il figlio si è chiuso: il suo risultato torna al padre (controller o menu). */
	static void torna(Activity figlio, ActivityController<?> padre, Activity menu) {
		assertTrue(figlio.isFinishing());
		Activity p = padre != null ? padre.get() : menu;
		shadowOf(p).receiveResult(figlio.getIntent(), shadowOf(figlio).getResultCode(), shadowOf(figlio).getResultIntent());
		if (padre != null) padre.pause().resume();
	}
}
