/*
 * Tests the report screen opened by the main menu's fourth button. The menu starts it for a
 * result, and the test builds it from that same intent and adds a photo and a map shot. It then
 * presses Email and inspects the ACTION_SEND_MULTIPLE intent wrapped in a chooser. The fields menu
 * and richiesta carry state between the helpers: each test sets menu, apri sets richiesta, and
 * ritorna answers that request with the report's result so the menu's thumbnails can be checked.
 * Menus with or without a position, and the photo capture, come from MemorizzaTest helpers.
 */
package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** Segnala (Button4): a report by e-mail with the photo and the map shot, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SegnalaTest {

	private MenuPrincipaleActivity menu;
	/**
	 * Kept so that ritorna can deliver the report's result against the very request the menu made.
	 */
	private IntentForResult richiesta;

	private SegnalaActivity apri() {
		menu.findViewById(R.id.Button4).performClick();
		// This recorded intent is used twice: to build the report here, and later in ritorna to
		// send its result back.
		richiesta = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(SegnalaActivity.class.getName(), richiesta.intent.getComponent().getClassName());
		// setup runs create, start and resume, and visible then shows the window before the test
		// clicks its views.
		return Robolectric.buildActivity(SegnalaActivity.class, richiesta.intent).setup().visible().get();
	}

	/** "+ Mappa" answered as MappaActivity answers: a map shot saved in the gallery, its URI in "Value1". */
	private Uri mappa(SegnalaActivity seg) {
		seg.findViewById(R.id.button_con_mappa).performClick();
		IntentForResult perMappa = shadowOf(seg).getNextStartedActivityForResult();
		// The report asks the map screen for a shot by putting "Shot" in Value1.
		assertEquals("Shot", perMappa.intent.getStringExtra("Value1"));
		// An empty image row is inserted in the media store and a real JPEG is written to it, so
		// the URI opens like a gallery image.
		Uri shot = seg.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		try (OutputStream out = seg.getContentResolver().openOutputStream(shot)) {
			Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Without these hints Robolectric's decoder would not report the bitmap as 480 by 800.
		ShadowBitmapFactory.provideWidthAndHeightHints(shot, 480, 800);
		// Answers as the map screen does: RESULT_OK, with the shot's URI as a string in Value1.
		shadowOf(seg).receiveResult(perMappa.intent, Activity.RESULT_OK, new Intent().putExtra("Value1", shot.toString()));
		return shot;
	}

	/** Presses Email and returns the mail handed to the chooser (null if none). */
	private Intent email(SegnalaActivity seg) {
		// Earlier starts are cleared, so the next started activity can only come from this press.
		// A null therefore means nothing was sent.
		shadowOf(seg).clearNextStartedActivities();
		seg.findViewById(R.id.button_send_email).performClick();
		Intent scelta = shadowOf(seg).getNextStartedActivity();
		if (scelta == null) return null;
		assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
		return scelta.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private void ritorna(Activity seg) {
		// Hands the report's own result code and data to the menu as if the report had just
		// returned.
		shadowOf(menu).receiveResult(richiesta.intent, shadowOf(seg).getResultCode(), shadowOf(seg).getResultIntent());
	}

	private void miniatureVisibili() {
		// Both the photo thumbnail and the map-shot thumbnail must be visible and must hold an
		// image.
		for (int id : new int[] { R.id.image_photo, R.id.image_shot }) {
			ImageView miniatura = menu.findViewById(id);
			assertEquals(View.VISIBLE, miniatura.getVisibility());
			assertNotNull(miniatura.getDrawable());
		}
	}

	@Test
	public void segnalaConFotoEMappaDalMenu() {
		menu = MemorizzaTest.menuConPosizione();
		SegnalaActivity seg = apri();
		// The coordinate line shows the latitude with five decimals followed by the degree sign
		// and N.
		assertTrue(((TextView) seg.findViewById(R.id.view_coordinate)).getText().toString().contains("44.49381\u00B0N"));
		assertEquals("Segnalazione natura", ((EditText) seg.findViewById(R.id.edit_titolo)).getText().toString());
		seg.findViewById(R.id.button_con_foto).performClick();
		// The photo request is answered through MemorizzaTest.scatta, with 800 and 600 as its size
		// arguments.
		MemorizzaTest.scatta(seg, 800, 600);
		Uri shot = mappa(seg);
		((EditText) seg.findViewById(R.id.edit_descrizione)).setText("una grande quercia");

		Intent mail = email(seg);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("Segnalazione natura", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body must match exactly: two spaces before and after each coordinate, then the
		// description after a newline.
		assertEquals("Presso  44.49381\u00B0N  11.33875\u00B0E si trova:\nuna grande quercia", mail.getStringExtra(Intent.EXTRA_TEXT));
		List<?> allegati = (List<?>) mail.getExtras().get(Intent.EXTRA_STREAM);
		// The photo is the first attachment and the map shot is the second.
		assertEquals(2, allegati.size());
		assertEquals(shot, allegati.get(1));
		assertEquals("Email predisposta", ShadowToast.getTextOfLatestToast());

		// Annulla finishes the report, and once its result reaches the menu, both thumbnails are
		// shown there.
		seg.findViewById(R.id.button_annulla).performClick();
		assertTrue(seg.isFinishing());
		ritorna(seg);
		miniatureVisibili();
	}

	@Test
	public void senzaPosizioneOSenzaOggetto() {
		menu = MemorizzaTest.menu();
		SegnalaActivity seg = apri();
		// With no position the report does not stay open: it toasts and finishes at once.
		assertEquals("MANCANO LE TUE COORDINATE: SELEZIONA LA FUNZIONE LOCALIZZA", ShadowToast.getTextOfLatestToast());
		assertTrue(seg.isFinishing());

		// Once localizza gives the same menu a position, a fresh report opens normally.
		MemorizzaTest.localizza(menu);
		seg = apri();
		((EditText) seg.findViewById(R.id.edit_titolo)).setText("");
		// With an empty subject no chooser is started, a toast explains why, and the screen stays
		// open.
		assertNull(email(seg));
		assertEquals("CAMPO OGGETTO MANCANTE", ShadowToast.getTextOfLatestToast());
		assertFalse(seg.isFinishing());
	}

	@Test
	public void vannoSoloGliAllegatiSpuntati() {
		menu = MemorizzaTest.menuConPosizione();
		SegnalaActivity seg = apri();
		seg.findViewById(R.id.button_con_foto).performClick();
		MemorizzaTest.scatta(seg, 800, 600);
		Uri shot = mappa(seg);

		// Unticking the photo leaves only the map shot attached. Unticking the shot as well
		// removes EXTRA_STREAM altogether.
		seg.findViewById(R.id.checkBoxImage).performClick();
		assertEquals(Arrays.asList(shot), email(seg).getExtras().get(Intent.EXTRA_STREAM));
		seg.findViewById(R.id.checkBoxShot).performClick();
		assertFalse(email(seg).hasExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void dopoEmailEIndietroIlMenuTieneFotoEMappa() {
		menu = MemorizzaTest.menuConPosizione();
		SegnalaActivity seg = apri();
		seg.findViewById(R.id.button_con_foto).performClick();
		MemorizzaTest.scatta(seg, 800, 600);
		mappa(seg);
		assertNotNull(email(seg));
		// Sending mail does not close the report, yet its current result already gives the menu
		// both thumbnails.
		assertFalse(seg.isFinishing());
		ritorna(seg);
		miniatureVisibili();

		// The Back key, sent straight to onKeyDown, finishes the report. A second delivery of its
		// result must leave the thumbnails in place.
		seg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(seg.isFinishing());
		ritorna(seg);
		miniatureVisibili();
	}
}
