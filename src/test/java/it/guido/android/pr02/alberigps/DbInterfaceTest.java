/*
 * Checks the local archive through DbInterface on the application's database file. Elements added
 * with addAlarm come back from the project and group queries with their icons and time. Counts per
 * project drop to zero when the last element is deleted. A trace added with addCammin returns from
 * getAllCamminlocs. Each test switches CommVariables off the disc before opening a new
 * DbInterface.
 */
package it.guido.android.pr02.alberigps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The archive rules the jobs rest on, on the app's real database file.
 */
@RunWith(RobolectricTestRunner.class)
public class DbInterfaceTest {
	private DbInterface db;

	@Before
	public void apri() {
		// Called before the DbInterface is built, so the choice is already in place when it opens
		// its database.
		CommVariables.setDbaseDisc(false);
		db = new DbInterface(RuntimeEnvironment.getApplication());
	}

	private void aggiungi(String proj, String gro, String titolo, Bitmap foto, int iconaElemento) {
		// Coordinates, description and time are fixed. The project and group icons are always the
		// first two entries of getIcons, and only the element icon varies.
		db.addAlarm(new DbCustomlocTrace(44.49, 11.34, proj, gro, titolo, "descrizione", foto,
				CommVariables.getIcons()[0], CommVariables.getIcons()[1], iconaElemento, 1000L));
	}

	@Test
	public void unElementoTornaNeiSuoiElenchiConLeIcone() {
		aggiungi("Parco", "Tigli", "Tiglio grande", null, CommVariables.getIcons()[5]);
		aggiungi("Parco", "Tigli", "Tiglio con foto", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), CommVariables.getIcons()[6]);

		List<DbCustomlocTrace> progetto = db.getOnlyprojCustomlocs("Parco", true);
		// Elements come back in the order they were added, so index 0 is the one saved without an
		// image.
		assertEquals(2, progetto.size());
		// without an image the icons keep their columns
		assertEquals("Tiglio grande", progetto.get(0).getPal5());
		// getPal7 holds the image, which stays null for an element added without one.
		assertNull(progetto.get(0).getPal7());
		assertEquals(CommVariables.getIcons()[0], progetto.get(0).getPal8());
		assertEquals(CommVariables.getIcons()[1], progetto.get(0).getPal9());
		assertEquals(CommVariables.getIcons()[5], progetto.get(0).getPal10());
		assertNotNull(progetto.get(1).getPal7());
		assertEquals(CommVariables.getIcons()[6], progetto.get(1).getPal10());

		List<DbCustomlocTrace> gruppo = db.getOnlygroCustomlocs("Parco", "Tigli", true);
		assertEquals(CommVariables.getIcons()[5], gruppo.get(0).getPal10());
		assertEquals(1000L, gruppo.get(0).getPal11());
		assertEquals(CommVariables.getIcons()[5], db.getOnlygroCustomlocs("Parco", "Tigli", false).get(0).getPal10());
	}

	@Test
	public void contaEdEliminaLUltimoElementoTogliendoIlProgetto() {
		aggiungi("Parco", "Tigli", "Tiglio", null, CommVariables.getIcons()[5]);
		aggiungi("Orto", "Erbe", "Salvia", null, CommVariables.getIcons()[7]);
		assertEquals(1, db.getProjCustomlocsCount("Parco"));
		// A project that does not exist counts zero rather than failing.
		assertEquals(0, db.getProjCustomlocsCount("Assente"));

		// Deletes the only Parco element by its IDP, which leaves Orto as the sole project listed.
		db.deleteCustomloc(db.getOnlyprojCustomlocs("Parco", false).get(0).getIDP());
		assertEquals(0, db.getProjCustomlocsCount("Parco"));
		List<DbCustomlocTrace> progetti = db.getProjectCustomlocs();
		assertEquals(1, progetti.size());
		assertEquals("Orto", progetti.get(0).getPal3());
	}

	@Test
	public void unaTracciaTornaDaGetAllCamminlocs() {
		db.addCammin(new DbCamminlocTrace(1700000000000L, "Giro", "Nel parco", 44.49, 11.34, 44.50, 11.35, 1234.5f, 600000L, 60000L, null));
		List<DbCamminlocTrace> tracce = db.getAllCamminlocs(false);
		assertEquals(1, tracce.size());
		assertEquals("Giro", tracce.get(0).getPat2());
		// The distance is a float, so it is compared with a tolerance of 0.01.
		assertEquals(1234.5f, tracce.get(0).getPat8(), 0.01f);
		assertEquals(600000L, tracce.get(0).getPat9());
		// The ID is assigned by the database on insert, so any positive value passes.
		assertTrue(tracce.get(0).getIDT() > 0);
	}
}
