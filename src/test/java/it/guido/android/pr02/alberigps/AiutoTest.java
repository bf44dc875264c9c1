/*
 * Drives the launcher's help menu through Robolectric. Each test opens the launcher with consent
 * already stored and clicks Button10 to reach MenuHelpActivity. It then clicks one of that
 * screen's buttons and builds the started screen from the recorded intent. The checks read the
 * visible text of the resulting screens, the web view's loaded URLs and dialogs, and the options
 * menu of the three menus. The static helpers menu and apri are also called from other test
 * classes.
 */
package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/** The "?" menu (Guida, Info, App sul web, Dispositivo) and the options menu of the three menus. */
@RunWith(RobolectricTestRunner.class)
public class AiutoTest {

	/** The launcher after the consent was given once. */
	static MenuPrincipaleActivity menu() {
		// Storing memorCode 1 makes the launcher start as after the consent was given once. commit
		// writes synchronously, so the value is in place before the launcher reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("memorCode", 1).commit();
		return Avvio.avvia().get();
	}

	/** Clicks a button of a screen and opens the screen it started. */
	static <T extends Activity> T apri(Activity da, int bottone, Class<T> cls) {
		((Button) da.findViewById(bottone)).performClick();
		// performClick only records the start request in the shadow, and nothing runs until this
		// intent is taken and built into a new activity.
		Intent i = shadowOf(da).getNextStartedActivity();
		// Fails at once if the button started a different screen, instead of building the wrong
		// class.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible, so the returned screen has its
		// views already filled.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static String testo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void dispositivoMostraLeMisureVere() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
		Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(s).setName("Accelerometro");
		shadowOf(sm).addSensor(s);
		// Registers the data directory with 1000000 blocks, of which 600000 are free and
		// available. The 4096 multiplied in below is the block size the shadow reports, so the
		// expected free space is 600000 * 4096 bytes.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 600000, 600000);
		MenuHelpActivity aiuto = apri(menu(), R.id.Button10, MenuHelpActivity.class);
		// Creates the local table before the device screen opens, so a database exists for the DB
		// line checked at the end.
		new DbInterface(aiuto).createTableCustomlocs();

		DispositivoActivity d = apri(aiuto, R.id.Button4, DispositivoActivity.class);

		String t = testo(d, R.id.descrizioneView);
		// Reads the first line of the host's /proc/meminfo, for example "MemTotal:  16384000 kB".
		// Splitting on whitespace gives field 1 in kB, and multiplying by 1024 converts it to
		// bytes.
		BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"));
		long ram = Long.parseLong(r.readLine().split("\\s+")[1]) * 1024;
		r.close();
		// The expected prefix pins the package name, the app name with its version and API level
		// 35, in this order.
		assertTrue(t, t.startsWith("PACKAGE it.guido.android.pr02.alberigps\nAPP Gps Natura Versione 1.0\nANDROID Livello 35"));
		assertTrue(t, t.contains("SENSORI:\nAccelerometro\n"));
		assertTrue(t, t.contains("RAM TOT-FREE " + Formatter.formatFileSize(d, ram) + "-"));
		// The dash before the maximum heap and the newline after it tie each value to its place at
		// the end of the RAM line and the start of the next line.
		assertTrue(t, t.contains("-" + Formatter.formatFileSize(d, Runtime.getRuntime().maxMemory()) + "\nMEMORIA INTERNA FREE " + Formatter.formatFileSize(d, 600000L * 4096)));
		assertTrue(t, t.contains("\nDB SU MEMORIA INTERNA: "));
	}

	@Test
	public void guidaSpiegaOgniFunzione() {
		GuidaActivity g = apri(apri(menu(), R.id.Button10, MenuHelpActivity.class), R.id.Button1, GuidaActivity.class);

		assertEquals("Guida", testo(g, R.id.testataView));
		String t = testo(g, R.id.descrizioneView);
		// A label passes if it starts the text or follows a newline, which covers the first entry,
		// since it has no br before it.
		for (String f : new String[] { "Localizza", "Traccia", "Memorizza", "Segnala", "Gestisci", "Mostra", "Bussola", "Sole", "Strumenti", "?" })
			assertTrue(f, t.contains("\n" + f + ": ") || t.startsWith(f + ": "));
	}

	@Test
	public void infoMostraNomeVersioneECopyright() {
		InfoActivity info = apri(apri(menu(), R.id.Button10, MenuHelpActivity.class), R.id.Button2, InfoActivity.class);

		// fromHtml turns the br into a newline and drops the bold, so the view holds the plain
		// name, a newline, then the version.
		assertEquals("Gps Natura\nVersione 1.0", testo(info, R.id.VersioneView));
		assertTrue(((ImageView) info.findViewById(R.id.biglogo)).getDrawable() != null);
		ArrayList<View> copyright = new ArrayList<>();
		// findViewsWithText searches the whole window for views whose text contains the string,
		// and exactly one match is required.
		info.getWindow().getDecorView().findViewsWithText(copyright, info.getString(R.string.copyright_app), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, copyright.size());
	}

	@Test
	public void appSulWebTieneILinkEChiudeSenzaRete() {
		AppActivity app = apri(apri(menu(), R.id.Button10, MenuHelpActivity.class), R.id.Button3, AppActivity.class);
		WebView web = (WebView) app.findViewById(R.id.webview);
		ShadowWebView sw = shadowOf(web);
		// The loading dialog must already exist right after the screen is created, before any page
		// callback fires.
		AlertDialog attesa = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Caricamento in corso ...", shadowOf(attesa).getMessage().toString());
		assertEquals("http://www.support-site.example/android/supporto.php", sw.getLastLoadedUrl());

		// Simulates a completed load of the first page, so the client callbacks run as they would
		// on a device.
		sw.performSuccessfulPageLoadClientCallbacks();
		// A true return from shouldOverrideUrlLoading means the client loads the link itself.
		// After the looper runs, the view holds the new URL and the waiting dialog is gone.
		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.support-site.example/android/faq.php"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://www.support-site.example/android/faq.php", sw.getLastLoadedUrl());
		assertFalse(attesa.isShowing());

		// A host lookup failure stands for having no network. The screen answers with an error
		// dialog whose Chiudi button finishes the activity once the looper has run.
		sw.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://www.support-site.example/android/faq.php");
		AlertDialog errore = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connessione internet non disponibile", shadowOf(errore).getMessage().toString());
		Button chiudi = errore.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Chiudi", chiudi.getText().toString());
		chiudi.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void menuOpzioniApreGuidaInfoDispositivoPreferenze() {
		MenuPrincipaleActivity menu = menu();
		Activity[] menus = { menu, apri(menu, R.id.Button9, MenuToolsActivity.class), apri(menu, R.id.Button10, MenuHelpActivity.class) };
		String[] voci = { "Guida", "Info", "Dispositivo", "Preferenze" };
		Class<?>[] schermi = { GuidaActivity.class, InfoActivity.class, DispositivoActivity.class, PreferenzeActivity.class };
		for (Activity a : menus) {
			// RoboMenu is a fake menu that collects the items the activity adds to it.
			RoboMenu opzioni = new RoboMenu(a);
			assertTrue(a.onCreateOptionsMenu(opzioni));
			assertEquals(4, opzioni.size());
			for (int k = 0; k < 4; k++) {
				assertEquals(voci[k], opzioni.getItem(k).getTitle().toString());
				// Each item is selected through onMenuItemSelected with the options-panel feature.
				// The started intent is consumed before the next item, so each check sees only its
				// own screen.
				assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, opzioni.getItem(k)));
				assertEquals(schermi[k].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}
}
