package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
		Intent locator = shadowOf(menu).getNextStartedActivityForResult().intent;
		Intent posizione = new Intent();
		posizione.putExtra("Value1", 44.49381);
		posizione.putExtra("Value2", 11.33875);
		shadowOf(menu).receiveResult(locator, Activity.RESULT_OK, posizione);
	}

	/** Plays "+ Foto": ScattoActivity asks the camera, which writes a w x h photo into the gallery entry. */
	static void scatta(Activity chiamante, int w, int h) {
		IntentForResult perScatto = shadowOf(chiamante).getNextStartedActivityForResult();
		assertEquals(ScattoActivity.class.getName(), perScatto.intent.getComponent().getClassName());
		ScattoActivity scatto = Robolectric.buildActivity(ScattoActivity.class, perScatto.intent).setup().get();
		Intent camera = shadowOf(scatto).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri uscita = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = scatto.getContentResolver().openOutputStream(uscita)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		ShadowBitmapFactory.provideWidthAndHeightHints(uscita, w, h);
		shadowOf(scatto).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(scatto.isFinishing());
		shadowOf(chiamante).receiveResult(perScatto.intent, shadowOf(scatto).getResultCode(), shadowOf(scatto).getResultIntent());
	}

	/** Fills the open "Nuovo Progetto" / "Nuovo Gruppo" dialog and presses "Imposta". */
	static void imposta(String titolo, String nome, int icona) {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		assertTrue(dialogo.isShowing());
		assertTrue(shadowOf(dialogo).getTitle().toString().contains(titolo));
		((EditText) dialogo.findViewById(R.id.edit_proj)).setText(nome);
		((Spinner) dialogo.findViewById(R.id.icon_spin_italic)).setSelection(icona);
		dialogo.findViewById(R.id.dialogButtonOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<DbCustomlocTrace> archivio(Activity a) {
		DbInterface db = new DbInterface(a);
		List<DbCustomlocTrace> elementi = db.getAllCustomlocs(true);
		db.close();
		return elementi;
	}

	@Test
	public void memorizzaConFotoDalMenu() {
		MenuPrincipaleActivity menu = menuConPosizione();
		menu.findViewById(R.id.Button3).performClick();
		IntentForResult perMemorizza = shadowOf(menu).getNextStartedActivityForResult();
		MemorizzaActivity mem = Robolectric.buildActivity(MemorizzaActivity.class, perMemorizza.intent).setup().visible().get();

		imposta("Nuovo Progetto", "giardini", 2);
		imposta("Nuovo Gruppo", "tigli", 5);
		((EditText) mem.findViewById(R.id.edit_titolo)).setText("tiglio grande");
		((EditText) mem.findViewById(R.id.edit_descrizione)).setText("vicino alla fontana");
		mem.findViewById(R.id.button_con_foto).performClick();
		scatta(mem, 800, 600);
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
		assertEquals("Giardini", e.getPal3());
		assertEquals("Tigli", e.getPal4());
		assertEquals("Tiglio grande", e.getPal5());
		assertEquals("Vicino alla fontana", e.getPal6());
		assertEquals(44.49381, e.getPal1(), 1e-9);
		assertEquals(400, e.getPal7().getWidth());
		assertEquals(300, e.getPal7().getHeight());

		shadowOf(menu).receiveResult(perMemorizza.intent, shadowOf(mem).getResultCode(), shadowOf(mem).getResultIntent());
		ImageView miniatura = menu.findViewById(R.id.image_photo);
		assertEquals(View.VISIBLE, miniatura.getVisibility());
		assertNotNull(miniatura.getDrawable());
	}
}
