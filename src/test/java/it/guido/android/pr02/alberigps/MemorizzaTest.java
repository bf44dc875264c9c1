/*
 * Drives the store flow from start to end on Robolectric. The main menu gets a position from a
 * faked Localizza answer, and Button3 opens MemorizzaActivity. The project and group dialogs are
 * filled, and a photo comes from playing both ScattoActivity and the camera. "Salva" writes an
 * element that is read back through DbInterface. The static helpers hold steps that other tests
 * share, and the instance fields tie each MemorizzaActivity to the request the menu started. No
 * result moves between activities by itself: each hop is taken from a shadow and delivered with
 * receiveResult.
 */
package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Memorizza (Button3) with "+ Foto" (ScattoActivity and the camera), from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MemorizzaTest {

	/** The main menu, the consent of a former start already given. */
	static MenuPrincipaleActivity menu() {
		// Storing memorCode 1 before launch makes the menu start as it does after an earlier
		// consent, so no first-run dialog covers the buttons.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("memorCode", 1).commit();
		return Avvio.avvia().get();
	}

	/** The main menu after Localizza returned a position. */
	static MenuPrincipaleActivity menuConPosizione() {
		MenuPrincipaleActivity menu = menu();
		localizza(menu);
		return menu;
	}

	/** Localizza (Button1), answered as LocatorActivity answers a fix. */
	static void localizza(MenuPrincipaleActivity menu) {
		menu.findViewById(R.id.Button1).performClick();
		// Localizza starts its locator for result, and this request intent is kept because
		// receiveResult must get the same intent to reach the matching request.
		Intent locator = shadowOf(menu).getNextStartedActivityForResult().intent;
		Intent posizione = new Intent();
		// Value1 carries the latitude and Value2 the longitude; the tests below find 44.49381 and
		// 11.33875 again in the gallery entry and in the stored element.
		posizione.putExtra("Value1", 44.49381);
		posizione.putExtra("Value2", 11.33875);
		shadowOf(menu).receiveResult(locator, Activity.RESULT_OK, posizione);
	}

	/** Plays "+ Foto": ScattoActivity asks the camera, which writes a w x h photo into the gallery entry. */
	static void scatta(Activity chiamante, int w, int h) {
		// The caller must already have started ScattoActivity for result, as "+ Foto" does; the
		// helper fails if the next pending request is anything else.
		IntentForResult perScatto = shadowOf(chiamante).getNextStartedActivityForResult();
		assertEquals(ScattoActivity.class.getName(), perScatto.intent.getComponent().getClassName());
		ScattoActivity scatto = Robolectric.buildActivity(ScattoActivity.class, perScatto.intent).setup().get();
		Intent camera = shadowOf(scatto).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// ScattoActivity supplies the output uri itself, and the test writes into it as a camera
		// app would.
		Uri uscita = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = scatto.getContentResolver().openOutputStream(uscita)) {
			// Only the size of this blank bitmap matters to the assertions, not its pixels.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Robolectric's BitmapFactory shadow takes these hints as the decoded size of uscita, so
		// they are set before the result below lets any decoding happen.
		ShadowBitmapFactory.provideWidthAndHeightHints(uscita, w, h);
		// The camera answers RESULT_OK with an empty intent, because with EXTRA_OUTPUT the photo
		// is already in the uri.
		shadowOf(scatto).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(scatto.isFinishing());
		// ScattoActivity's own result code and intent are forwarded to the caller's pending
		// request, which completes the round trip the framework would make.
		shadowOf(chiamante).receiveResult(perScatto.intent, shadowOf(scatto).getResultCode(), shadowOf(scatto).getResultIntent());
	}

	/** Fills the open "Nuovo Progetto" / "Nuovo Gruppo" dialog and presses "Imposta". */
	static void imposta(String titolo, String nome, int icona) {
		// Idling the main looper runs posted work, so a dialog shown from a posted Runnable is on
		// screen before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		assertTrue(dialogo.isShowing());
		assertTrue(shadowOf(dialogo).getTitle().toString().contains(titolo));
		((EditText) dialogo.findViewById(R.id.edit_proj)).setText(nome);
		((Spinner) dialogo.findViewById(R.id.icon_spin_italic)).setSelection(icona);
		// Presses Imposta with the name and the icon index just set; the tests expect
		// CommVariables.getOrderIcons()[icona] back in the stored element.
		dialogo.findViewById(R.id.dialogButtonOK).performClick();
		// Idles again, so whatever the OK button posts, such as the next dialog, has run before
		// the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads every stored element through a fresh DbInterface and closes it at once; the tests rely
	 * on the list coming back in saving order.
	 */
	static List<DbCustomlocTrace> archivio(Activity a) {
		DbInterface db = new DbInterface(a);
		List<DbCustomlocTrace> elementi = db.getAllCustomlocs(true);
		db.close();
		return elementi;
	}

	/**
	 * Each test sets menu before calling apri; richiesta holds the last request apri took, which
	 * ritorna answers.
	 */
	private MenuPrincipaleActivity menu;
	private IntentForResult richiesta;

	private MemorizzaActivity apri() {
		menu.findViewById(R.id.Button3).performClick();
		richiesta = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(MemorizzaActivity.class.getName(), richiesta.intent.getComponent().getClassName());
		// visible() attaches the activity's window, so its views are laid out and clickable as on
		// screen.
		return Robolectric.buildActivity(MemorizzaActivity.class, richiesta.intent).setup().visible().get();
	}

	/** Title and text, a w x h photo from "+ Foto" when w > 0, then "Salva". */
	private void salva(MemorizzaActivity mem, String titolo, int w, int h) {
		((EditText) mem.findViewById(R.id.edit_titolo)).setText(titolo);
		((EditText) mem.findViewById(R.id.edit_descrizione)).setText("vicino alla fontana");
		// A width of 0 means no photo: "+ Foto" is not pressed and the element is saved without an
		// image.
		if (w > 0) {
			mem.findViewById(R.id.button_con_foto).performClick();
			scatta(mem, w, h);
		}
		mem.findViewById(R.id.button_archivia).performClick();
	}

	private void ritorna(MemorizzaActivity mem) {
		// Hands MemorizzaActivity's result to the menu's request, where the menu shows the
		// thumbnail of the saved photo.
		shadowOf(menu).receiveResult(richiesta.intent, shadowOf(mem).getResultCode(), shadowOf(mem).getResultIntent());
	}

	private static String scelto(MemorizzaActivity mem, int spinner) {
		// The project and group spinners hold maps, and the label shown is the value under "Name".
		return ((Map<?, ?>) ((Spinner) mem.findViewById(spinner)).getSelectedItem()).get("Name").toString();
	}

	@Test
	public void memorizzaConFotoDalMenu() {
		menu = menuConPosizione();
		MemorizzaActivity mem = apri();
		// With an empty archive, opening Memorizza asks first for a new project and then for a new
		// group.
		imposta("Nuovo Progetto", "giardini", 2);
		imposta("Nuovo Gruppo", "tigli", 5);
		((EditText) mem.findViewById(R.id.edit_titolo)).setText("tiglio grande");
		((EditText) mem.findViewById(R.id.edit_descrizione)).setText("vicino alla fontana");
		mem.findViewById(R.id.button_con_foto).performClick();
		scatta(mem, 800, 600);
		// The first insert on the content resolver is the gallery entry for the photo, and it must
		// carry the position from Localizza.
		ContentValues galleria = shadowOf(mem.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(44.49381, galleria.getAsDouble(MediaStore.Images.ImageColumns.LATITUDE), 0);
		assertEquals(11.33875, galleria.getAsDouble(MediaStore.Images.ImageColumns.LONGITUDE), 0);
		CheckBox foto = mem.findViewById(R.id.checkBoxImage);
		assertTrue(foto.isChecked());
		assertEquals("foto", foto.getText().toString());
		assertEquals(View.VISIBLE, mem.findViewById(R.id.image_photo).getVisibility());

		mem.findViewById(R.id.button_archivia).performClick();
		assertEquals("SALVATAGGIO con immagine EFFETTUATO REGOLARMENTE", ShadowToast.getTextOfLatestToast());
		assertTrue(mem.isFinishing());
		List<DbCustomlocTrace> elementi = archivio(mem);
		assertEquals(1, elementi.size());
		DbCustomlocTrace e = elementi.get(0);
		// Names and texts come back with the first letter in upper case: "giardini" becomes
		// "Giardini" and "tiglio grande" becomes "Tiglio grande".
		assertEquals("Giardini", e.getPal3());
		// getPal8 and getPal9 hold the icons chosen by spinner index, 2 for the project and 5 for
		// the group.
		assertEquals(CommVariables.getOrderIcons()[2], e.getPal8());
		assertEquals("Tigli", e.getPal4());
		assertEquals(CommVariables.getOrderIcons()[5], e.getPal9());
		assertEquals("Tiglio grande", e.getPal5());
		assertEquals("Vicino alla fontana", e.getPal6());
		assertEquals(44.49381, e.getPal1(), 1e-9);
		assertEquals(11.33875, e.getPal2(), 1e-9);
		// getPal7 is the stored photo, present here because one was taken.
		assertNotNull(e.getPal7());

		// Once the result reaches the menu, the menu's own image_photo shows the saved photo.
		ritorna(mem);
		ImageView miniatura = menu.findViewById(R.id.image_photo);
		assertEquals(View.VISIBLE, miniatura.getVisibility());
		assertNotNull(miniatura.getDrawable());
	}

	@Test
	public void laSecondaVoltaProgettoEGruppoSonoPreselezionati() {
		menu = menuConPosizione();
		MemorizzaActivity mem = apri();
		imposta("Nuovo Progetto", "giardini", 2);
		imposta("Nuovo Gruppo", "tigli", 5);
		// Saved without a photo, so the toast lacks "con immagine".
		salva(mem, "primo", 0, 0);
		assertEquals("SALVATAGGIO EFFETTUATO REGOLARMENTE", ShadowToast.getTextOfLatestToast());
		ritorna(mem);

		mem = apri();
		// No dialog opens on the second visit, because the existing project and group are
		// preselected in their spinners.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Giardini", scelto(mem, R.id.project_spin));
		assertEquals("Tigli", scelto(mem, R.id.group_spin));
		((EditText) mem.findViewById(R.id.edit_titolo)).setText("secondo");
		((EditText) mem.findViewById(R.id.edit_descrizione)).setText("senza foto");
		mem.findViewById(R.id.button_con_foto).performClick();
		scatta(mem, 800, 600);
		// A photo is taken and then dropped by unchecking the box, so the element must be stored
		// with a null photo and the plain toast.
		mem.findViewById(R.id.checkBoxImage).performClick();	// la foto non va
		mem.findViewById(R.id.button_archivia).performClick();
		assertEquals("SALVATAGGIO EFFETTUATO REGOLARMENTE", ShadowToast.getTextOfLatestToast());
		assertTrue(mem.isFinishing());

		List<DbCustomlocTrace> elementi = archivio(mem);
		assertEquals(2, elementi.size());
		DbCustomlocTrace secondo = elementi.get(1);
		assertEquals("Secondo", secondo.getPal5());
		assertEquals("Giardini", secondo.getPal3());
		assertEquals(CommVariables.getOrderIcons()[2], secondo.getPal8());
		assertEquals("Tigli", secondo.getPal4());
		assertEquals(CommVariables.getOrderIcons()[5], secondo.getPal9());
		assertNull(secondo.getPal7());
	}

	@Test
	public void senzaPosizioneOConUnCampoVuotoNonSalva() {
		menu = menu();
		// Without Localizza the activity refuses at once with a toast and finishes.
		MemorizzaActivity mem = apri();
		assertEquals("MANCANO LE TUE COORDINATE: SELEZIONA LA FUNZIONE LOCALIZZA", ShadowToast.getTextOfLatestToast());
		assertTrue(mem.isFinishing());

		localizza(menu);
		mem = apri();
		imposta("Nuovo Progetto", "giardini", 2);
		imposta("Nuovo Gruppo", "tigli", 5);
		// An empty title is enough to refuse saving: the activity stays open and nothing is
		// written.
		salva(mem, "", 0, 0);
		assertEquals("DATI INCOMPLETI O MANCANTI", ShadowToast.getTextOfLatestToast());
		assertFalse(mem.isFinishing());
		assertTrue(archivio(mem).isEmpty());
	}

	/** dimensioneFoto "1", "2", "3", "4": the longer side of the stored photo at most 360, 400, 460, 520 px. */
	@Test
	public void laFotoSalvataHaLaDimensioneScelta() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		menu = menuConPosizione();
		// The preference is written after the menu starts and before each apri, so each
		// MemorizzaActivity reads the size in force when it opens.
		prefs.edit().putString("dimensioneFoto", "1").commit();
		MemorizzaActivity mem = apri();
		imposta("Nuovo Progetto", "giardini", 2);
		imposta("Nuovo Gruppo", "tigli", 5);
		// Only the first visit fills the dialogs; from "b" on, apri gives an activity with project
		// and group already chosen.
		salva(mem, "a", 600, 800);
		salva(apri(), "b", 300, 200);
		prefs.edit().putString("dimensioneFoto", "2").commit();
		salva(apri(), "c", 800, 600);
		prefs.edit().putString("dimensioneFoto", "3").commit();
		salva(apri(), "d", 920, 690);
		prefs.edit().putString("dimensioneFoto", "4").commit();
		salva(apri(), "e", 1040, 780);

		List<DbCustomlocTrace> elementi = archivio(mem);
		// In each expected size the longer side is scaled to the limit and the ratio is kept:
		// 600x800 at 360 gives 270x360, 800x600 at 400 gives 400x300, 920x690 at 460 gives
		// 460x345, and 1040x780 at 520 gives 520x390; 300x200 is already under 360 and stays
		// unchanged.
		int[][] misure = { { 270, 360 }, { 300, 200 }, { 400, 300 }, { 460, 345 }, { 520, 390 } };
		for (int k = 0; k < misure.length; k++) {
			assertEquals(misure[k][0], elementi.get(k).getPal7().getWidth());
			assertEquals(misure[k][1], elementi.get(k).getPal7().getHeight());
		}
	}
}
