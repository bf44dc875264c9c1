/*
 * Starts the launcher inside Robolectric the way a device would, then prints its visible views and
 * any dialog to standard output. avvia calls firma first, so the package carries a signing
 * certificate before the launcher is created. The other test classes reuse avvia, so they all
 * start from this same signed launcher. stampa walks the view tree depth first and skips hidden
 * branches.
 */
package it.guido.android.pr02.alberigps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start in Robolectric, the app's host: opens the launcher as Android does and prints what the
 * screen shows. Run it with: mvn -q test -Dtest=Avvio
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

	/** A self-signed release certificate (DER, hex), as every installed app carries one. */
	static final String CERTIFICATO = "308201bc30820161a00302010202143c3de0d2908d90eb3faa4b1d1bdc8bc50bd76bc3300a06082a8648ce3d0403023032310e300c060355"
			+ "04030c05477569646f31133011060355040a0c0a477073204e6174757261310b30090603550406130249543020170d323631323137303330"
			+ "3433305a180f32313236313132333033303433305a3032310e300c06035504030c05477569646f31133011060355040a0c0a477073204e61"
			+ "74757261310b30090603550406130249543059301306072a8648ce3d020106082a8648ce3d0301070342000403b11b922b89426b6ece566d"
			+ "421baef9389500cda4bdf3940d8e12f138542356890bb329aa81e0aa95e7e32ab356c9264100390a3eb079137d80e6066544408aa3533051"
			+ "301d0603551d0e0416041466c61aac51ea8e636c04eb3c5ec9a483ef5ddc13301f0603551d2304183016801466c61aac51ea8e636c04eb3c"
			+ "5ec9a483ef5ddc13300f0603551d130101ff040530030101ff300a06082a8648ce3d0403020349003046022100aae91eff0f147753157937"
			+ "b392c3d48b52cad8ad1a36ddf4806997e3111a23a80221008338a41a2332dec773b47efcb5015e8224ff963338ad389274b4d15b0d44b58f";

	/** Signs the package as every device does (Robolectric leaves the signatures empty). */
	static void firma() {
		// Writes into the package manager's own mutable PackageInfo, so later getPackageInfo calls
		// made by the app see this signature.
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(pkg).signatures = new Signature[] { new Signature(CERTIFICATO) };
	}

	/** Opens the launcher: created, started, resumed, visible. */
	static ActivityController<MenuPrincipaleActivity> avvia() {
		// The signature is set before create, so it is already there when the launcher runs its
		// lifecycle.
		firma();
		// Unlike setup, this chain has no postCreate step and stops once the window is visible.
		return Robolectric.buildActivity(MenuPrincipaleActivity.class).create().start().resume().visible();
	}

	@Test
	public void avvio() {
		MenuPrincipaleActivity menu = avvia().get();
		System.out.println("== " + menu.getTitle());
		stampa(menu.getWindow().getDecorView());
		// The cast assumes the latest dialog, if there is one, is an AlertDialog. A null result
		// means the launcher showed none.
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialogo != null && dialogo.isShowing()) {
			System.out.println("== Dialogo: " + shadowOf(dialogo).getTitle());
			System.out.println(shadowOf(dialogo).getMessage());
			// Buttons are printed in positive, neutral, negative order, and only those that exist
			// and are visible.
			for (int b : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button bottone = dialogo.getButton(b);
				if (bottone != null && bottone.getVisibility() == View.VISIBLE) System.out.println("[" + bottone.getText() + "]");
			}
		}
	}

	static void stampa(View v) {
		// A view that is not visible hides its whole subtree, so returning here also skips all its
		// children.
		if (v.getVisibility() != View.VISIBLE) return;
		// Button extends TextView, so it is tested first to print it in brackets rather than as
		// plain text.
		if (v instanceof Button) System.out.println("[" + ((Button) v).getText() + "]");
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
		// Recurses into ViewGroup children in index order, and leaf views end the recursion.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) stampa(((ViewGroup) v).getChildAt(i));
	}
}
