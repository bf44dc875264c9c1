/*
 * Drives the app's first launch under Robolectric. A GPS fix is planted in the shadow location
 * manager, the main menu is built through Avvio, and the tests read back the ten button labels,
 * the position in the monitor view and the consent dialog. Accepting stores memorCode 1 in the
 * default shared preferences and a welcome dialog follows; a later launch then shows no dialog.
 * Refusing finishes the menu and writes nothing.
 */
package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The first start: the main menu with its ten buttons, the last known position and the consent dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PrimoAvvioTest {

	@Test
	public void primoAvvioAccettoPoiNessunDialogo() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		// The provider must be enabled as well as given a last fix, and the fix is stamped with
		// the current time rather than left at zero.
		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(44.49381);
		fix.setLongitude(11.33875);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		slm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		// avvia().get() gives the menu activity once it is built, with the consent dialog already
		// raised during its start.
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		String[] attesi = { "Localizza", "Traccia (β test)", "Memorizza", "Segnala", "Gestisci", "Mostra", "Bussola", "Sole", "Strumenti", "?" };
		// Labels and ids are paired by index, so both arrays must keep the same order and the same
		// length of ten.
		int[] id = { R.id.Button1, R.id.Button2, R.id.Button3, R.id.Button4, R.id.Button5, R.id.Button6, R.id.Button7, R.id.Button8, R.id.Button9, R.id.Button10 };
		for (int i = 0; i < id.length; i++)
			assertEquals(attesi[i], ((Button) menu.findViewById(id[i])).getText().toString());
		String monitor = ((TextView) menu.findViewById(R.id.monitorView)).getText().toString();
		// The expected values use the %9.5f format, then get trimmed: 11.33875 is padded to width
		// 9 with one leading space, and trim removes it, so the padding used in the monitor text
		// does not matter.
		assertTrue(monitor, monitor.contains(String.format("%9.5f", 44.49381).trim()) && monitor.contains(String.format("%9.5f", 11.33875).trim()));

		AlertDialog consenso = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Avvertenze e Privacy", shadowOf(consenso).getTitle().toString());
		// The dialog cannot be cancelled, so only its buttons can close it.
		assertFalse(shadowOf(consenso).isCancelable());
		consenso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted, so the preference and the next
		// dialog exist before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The 0 default makes a missing key read as "not accepted".
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(menu).getInt("memorCode", 0));
		AlertDialog benvenuto = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Presentazione dell'App", shadowOf(benvenuto).getTitle().toString());
		assertTrue(benvenuto.isShowing());

		// The shadow's record of dialogs is cleared before relaunching. With memorCode now 1,
		// neither consent nor welcome is shown, so the latest dialog stays null.
		ShadowAlertDialog.reset();
		Avvio.avvia();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rifiutoChiudeLApp() {
		MenuPrincipaleActivity menu = Avvio.avvia().get();
		// No fix is set in this test. The latest dialog is the consent one, and its negative
		// button refuses.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.isFinishing());
		// Refusal writes no preference, so the key still reads as its 0 default.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(menu).getInt("memorCode", 0));
	}
}
