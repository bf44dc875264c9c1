/*
 * Shows a list of stored projects, chosen by the mode string in the "Value1" extra, and lets the
 * user open one. onCreate reads the mode and optional coordinates, sets the header and the map
 * button, and hides the list. onResume then calls tuttiGruppi for "Trova", commonGruppi for
 * "Importa", or customGruppi for "Gestisci" and "Esporta", and each reads projects through
 * DbInterface and fills the ListView. Each loader writes the parallel arrays htmlist, htmDettTab,
 * htmDettOgg and htmDettNumAlb so that one list position indexes the same project in all four, and
 * the row click listener reads them to start GestisciProjectActivity.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GestisciExternalActivity extends Activity {

	/**
	 * Request code for the global map opened from the header button; REQUEST_CODE (10) is used
	 * when a single project is opened from the list, so the two launches carry different codes.
	 */
	private static final int REQUEST_SHOT = 3;
	private static final int REQUEST_CODE = 10;

	/**
	 * Mode string that picks the header text, the button behaviour and the loader onResume calls;
	 * it stays "Importa" when the intent carries no value for it.
	 */
	private String value1;
	private String value2;
	private String value3;
	private int value4;
	private String value7;

	// use a ListView object for displaying the rows of data
	private ListView listView;
	/**
	 * Parallel arrays rebuilt by each loader and indexed by list position: icon index, project
	 * name, source tag ("Common" or "Custom") and rendered row text. They must keep the same order
	 * as the adapter rows, because the click listener reads them by position.
	 */
	private int[] htmDettNumAlb;
	private String[] htmDettOgg;
	private String[] htmDettTab;
	private CharSequence[] htmlist;
	private TextView testataTrovaView;
	private Button buttonMapglobal;
	private Button buttonSx;
	private Button buttonDx;
	/**
	 * Position of the last clicked row, used at once to pick entries from the parallel arrays.
	 */
	private int numevento;

	/**
	 * Filled from the "Value3" and "Value4" extras; when these are absent, the default 360 is
	 * outside both valid ranges, so no position line is added to the header.
	 */
	private double latitudine;
	private double longitudine;

	// Variabili quasi globali della Activity
	Context mContext;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gestisci);

		mContext = this;

		// //////////////////////////////////////////
		// Options a default da abilitare:
		value1="Importa";

		testataTrovaView = (TextView) findViewById(R.id.testataView);
		testataTrovaView.setVisibility(View.VISIBLE);

		buttonMapglobal = (Button) findViewById(R.id.button_mapglobal);
		buttonSx = (Button) findViewById(R.id.button_sx);
		buttonDx = (Button) findViewById(R.id.button_dx);

		buttonSx.setVisibility(View.GONE);
		buttonDx.setVisibility(View.GONE);
		
		listView = (ListView) findViewById(R.id.mainListView);
		listView.setVisibility(View.GONE);
		
		// Without extras, value1 keeps "Importa", no click listener is attached to the map button,
		// and onResume loads only the common projects.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// The two-argument getString keeps "Importa" when the key is missing. An unknown mode
			// leaves the header as laid out, and onResume then loads nothing.
			value1 = extras.getString("Value1", value1);
			value3 = extras.getString("Value3");

			if (value1 != null) {

				// "Gestisci" and "Esporta" give the button a label but hide it at once, so only
				// "Trova" leaves it visible.
				if (value1.equals("Gestisci")) {
					testataTrovaView.setText(Html.fromHtml("Gestisci per progetto"));
					buttonMapglobal.setText(Html.fromHtml("Esporta tutti i progetti"));
					buttonMapglobal.setVisibility(View.GONE);
				} else if (value1.equals("Trova")) {
					testataTrovaView.setText(Html.fromHtml("Mostra per progetto"));
					buttonMapglobal.setText(Html.fromHtml("Mappa tutti i progetti"));
				} else if (value1.equals("Importa")) {
					testataTrovaView.setText(Html.fromHtml("<font color='#000000'>Importazione </font><font color='#5a5d63'>effettuata</font>"));
					buttonMapglobal.setVisibility(View.GONE);
				} else if (value1.equals("Esporta")) {
					testataTrovaView.setText(Html.fromHtml("<font color='#000000'>Scegli Progetto da Esportare</font>"));
					buttonMapglobal.setText(Html.fromHtml("Esporta tutti i progetti"));
					buttonMapglobal.setVisibility(View.GONE);
				}

				latitudine = extras.getDouble("Value3", 360);
				longitudine = extras.getDouble("Value4", 360);

				// Both values must be in range. For example, 45.46 and 9.19 pass and append a
				// padded "45.46000°N" and "9.19000°E" in small bold green text on a new header
				// line. A negative longitude is printed with its minus sign and still labelled °E.
				if (latitudine >= -90 && latitudine <= 90 && longitudine >= -180 && longitudine <= 180) {
					String puntCardHtml = ("<font color='#026C27'><b>" + String.format("%9.5f", latitudine) + "°N"
							+ "&nbsp;&nbsp;&nbsp;" + String.format("%9.5f", longitudine) + "°E" + "</b></font>");
					testataTrovaView.setText(Html.fromHtml(testataTrovaView.getText() + "<br /><small><small><small><small>" + puntCardHtml));
				}

				// The listener reads value1 when clicked, not when attached; the visible button
				// exists only in "Trova" mode.
				buttonMapglobal.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View view) {

						if (value1.equals("Gestisci")) {
							return;
						}
						if (value1.equals("Trova")) {
							// Sets the shared tour flag and opens MappaActivity in "Global" mode
							// with "Tutti" for all three filters and the current coordinates. The
							// button is then hidden and no code in this activity shows it again,
							// so it works once per creation.
							CommVariables.setTour(true);
							String sh = "Tutti";
							Intent intent = new Intent(getBaseContext(), MappaActivity.class);
							intent.putExtra("Value1", "Global");
							intent.putExtra("Value2", sh);
							intent.putExtra("Value3", sh);
							intent.putExtra("Value4", sh);
							intent.putExtra("Value5", value4);
							intent.putExtra("Value6", 0);
							intent.putExtra("Value7", latitudine);
							intent.putExtra("Value8", longitudine);
							buttonMapglobal.setVisibility(View.GONE); // una volta cliccato lo rendo invisibile
							startActivityForResult(intent, REQUEST_SHOT);
						} else if (value1.equals("Importa")) {

						}
					}

				});

			}
		}

	}

	/**
	 * Runs after onCreate and again each time the user comes back from a launched activity, so the
	 * list is rebuilt from the database and shows changes made there.
	 */
	protected void onResume() {
		super.onResume();

		if (value1.equals("Gestisci")) {
			customGruppi();
		} else if (value1.equals("Trova")) {
			tuttiGruppi();
		} else if (value1.equals("Importa")) {
			commonGruppi();
		} else if (value1.equals("Esporta")) {
			customGruppi();
		}

	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Carica i progetti Common e Custom e li mostro sulla listView
	public boolean tuttiGruppi() {

		// Lists common projects first and custom projects after them in one ListView. Returns true
		// when at least one project exists, false after showing the empty-archive toast.
		String tempString;

		// Estrai la lista dei progetti Common
		DbInterface db = new DbInterface(getBaseContext());
		List<DbCommonlocTrace> events = db.getProjectCommonlocs();
		int j = events.size();

		db.createTableCustomlocs(); // Se non esiste abbiamo problemi: lo ricreo (setup)
		List<DbCustomlocTrace> alarms = db.getProjectCustomlocs();
		int r = alarms.size();

		// The database is closed before any row is built; both result lists are already held in
		// memory.
		db.close();

		if (j >= 1 || r >= 1) {

			// The arrays hold both sets, and klist runs on across both loops, so custom projects
			// start at index j and every index matches its list position.
			htmlist = new CharSequence[j + r];
			htmDettTab = new String[j + r];
			htmDettOgg = new String[j + r];
			htmDettNumAlb = new int[j + r];

			int klist = 0;

			List<HashMap<String, CharSequence>> aList = new ArrayList<HashMap<String, CharSequence>>();

			int numProj = 0;

			for (DbCommonlocTrace cn : events) {
				if (cn.getContrec() > 1) {
					// The label colour is 13573405 plus 256 per row, written in hex. Row 0 gives
					// cf1d1d and row 1 gives cf1e1d, so the middle byte grows by one per row. A
					// count above 1 takes the plural "elementi", while 0 and 1 take "elemento".
					tempString = ("<font color='#" + Integer.toHexString((13573405 + (256 * klist)))
							+ "'>PROGETTO REMOTO: " + (numProj + 1) + "<b></font><br /><font color='#026C27'>" + cn.getPar3()
							+ "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContrec() + " elementi)</font>");
				} else {
					tempString = ("<font color='#" + Integer.toHexString((13573405 + (256 * klist)))
							+ "'>PROGETTO REMOTO: " + (numProj + 1) + "<b></font><br /><font color='#026C27'>" + cn.getPar3()
							+ "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContrec() + " elemento)</font>");
				}

				htmlist[klist] = Html.fromHtml(tempString);
				htmDettTab[klist] = "Common";
				htmDettOgg[klist] = cn.getPar3();
				// getPar8 is used as an index into CommVariables.getIcons(), so it must be a valid
				// position in that array or the row cannot be built.
				htmDettNumAlb[klist] = cn.getPar8();

				HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
				hm.put("listext", htmlist[klist]);
				// The icon resource id is stored as a String. SimpleAdapter binds a String to an
				// ImageView by reading it as a resource number.
				hm.put("tree", Integer.toString(CommVariables.getIcons()[htmDettNumAlb[klist]]));
				aList.add(hm);

				numProj++;
				klist++;
			}

			// Local projects are numbered from 1 again, while klist keeps counting, so the list
			// index is not reset.
			numProj = 0;

			for (DbCustomlocTrace cn : alarms) {
				if (cn.getContlec() > 1) {
					tempString = ("<font color='#" + Integer.toHexString((13573405 + (256 * klist)))
							+ "'>PROGETTO LOCALE: " + (numProj + 1) + "<b></font><br /><font color='#a46323'>" + cn.getPal3()
							+ "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContlec() + " elementi)</font>");
				} else {
					tempString = ("<font color='#" + Integer.toHexString((13573405 + (256 * klist)))
							+ "'>PROGETTO LOCALE: " + (numProj + 1) + "<b></font><br /><font color='#a46323'>" + cn.getPal3()
							+ "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContlec() + " elemento)</font>");
				}

				htmlist[klist] = Html.fromHtml(tempString);
				htmDettTab[klist] = "Custom";
				htmDettOgg[klist] = cn.getPal3();
				htmDettNumAlb[klist] = cn.getPal8();

				HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
				hm.put("listext", htmlist[klist]);
				hm.put("tree", Integer.toString(CommVariables.getIcons()[htmDettNumAlb[klist]]));
				aList.add(hm);

				numProj++;
				klist++;
			}

			String[] from = { "tree", "listext" };
			int[] to = { R.id.gestisci_icona, R.id.lineView };

			// prepare the list of all records
			SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.gestisci_listitemfig, from, to);

			// TextViews get the Spanned row text directly, so its colours and bold survive;
			// default binding would use only the plain textRepresentation. The icon value is a
			// String, which is also a CharSequence, but its view is not a TextView, so this
			// returns false and the default image binding runs.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				public boolean setViewValue(View view, Object data, String textRepresentation) {
					boolean processed = false;
					if ((data instanceof CharSequence) && (view instanceof TextView)) {
						TextView textView = (TextView) view;
						CharSequence charSequence = (CharSequence) data;
						textView.setText(charSequence);
						processed = true;
					}
					return processed;
				}

			});

			listView.setClickable(true);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					// Rows were added to aList in the same order as the arrays were filled, so the
					// clicked position selects that project's entries.
					numevento = position;

					Intent intent = new Intent(getBaseContext(), GestisciProjectActivity.class);
					// Passes the mode, source tag, project name, icon index, current coordinates
					// and the raw "Value3" string to the detail screen.
					intent.putExtra("Value1", value1);
					intent.putExtra("Value2", htmDettTab[numevento]);
					intent.putExtra("Value3", htmDettOgg[numevento]);
					intent.putExtra("Value4", htmDettNumAlb[numevento]);
					intent.putExtra("Value5", latitudine); // posizione corrente
					intent.putExtra("Value6", longitudine); // posizione corrente
					intent.putExtra("Value7", value3);
					startActivityForResult(intent, REQUEST_CODE);

				}
			});

			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);

			return true;
		} else {

			// With no projects of either kind there is nothing to map, so the global map button is
			// hidden as well.
			Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
			listView.setVisibility(View.GONE); // elimino visibilità listView
			buttonMapglobal.setVisibility(View.GONE);

			return false;
		}

	}
	
	// ///////////////////////////////////////////////////////////////////////////////
	// Carica i progetti common e li mostro sulla listView
	// ///////////////////////////////////////////////////////////////////////////////
	public boolean commonGruppi() {

		// Same row building as the common part of tuttiGruppi, with only common projects and
		// indices starting at 0. The map button is left alone, since "Importa" mode already hides
		// it.
		String tempString;

		// Estrai la lista dei progetti Common
		DbInterface db = new DbInterface(getBaseContext());
		List<DbCommonlocTrace> events = db.getProjectCommonlocs();
		int j = events.size();

		db.close();

		// An empty common table gives the toast and a hidden list, and the method returns false.
		if (j >= 1) {

			htmlist = new CharSequence[j];
			htmDettTab = new String[j];
			htmDettOgg = new String[j];
			htmDettNumAlb = new int[j];

			int klist = 0;

			List<HashMap<String, CharSequence>> aList = new ArrayList<HashMap<String, CharSequence>>();

			int numProj = 0;

			for (DbCommonlocTrace cn : events) {
				if (cn.getContrec() > 1) {
					tempString = ("<font color='#" + Integer.toHexString((13573405 + (256 * klist)))
							+ "'>PROGETTO REMOTO: " + (numProj + 1) + "<b></font><br /><font color='#026C27'>" + cn.getPar3()
							+ "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContrec() + " elementi)</font>");
				} else {
					tempString = ("<font color='#" + Integer.toHexString((13573405 + (256 * klist)))
							+ "'>PROGETTO REMOTO: " + (numProj + 1) + "<b></font><br /><font color='#026C27'>" + cn.getPar3()
							+ "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContrec() + " elemento)</font>");
				}

				htmlist[klist] = Html.fromHtml(tempString);
				htmDettTab[klist] = "Common";
				htmDettOgg[klist] = cn.getPar3();
				htmDettNumAlb[klist] = cn.getPar8();

				HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
				hm.put("listext", htmlist[klist]);
				hm.put("tree", Integer.toString(CommVariables.getIcons()[htmDettNumAlb[klist]]));
				aList.add(hm);

				numProj++;
				klist++;
			}

			String[] from = { "tree", "listext" };
			int[] to = { R.id.gestisci_icona, R.id.lineView };

			// prepare the list of all records
			SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.gestisci_listitemfig, from, to);

			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				public boolean setViewValue(View view, Object data, String textRepresentation) {
					boolean processed = false;
					if ((data instanceof CharSequence) && (view instanceof TextView)) {
						TextView textView = (TextView) view;
						CharSequence charSequence = (CharSequence) data;
						textView.setText(charSequence);
						processed = true;
					}
					return processed;
				}

			});

			listView.setClickable(true);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					numevento = position;

					Intent intent = new Intent(getBaseContext(), GestisciProjectActivity.class);
					intent.putExtra("Value1", value1);
					intent.putExtra("Value2", htmDettTab[numevento]);
					intent.putExtra("Value3", htmDettOgg[numevento]);
					intent.putExtra("Value4", htmDettNumAlb[numevento]);
					intent.putExtra("Value5", latitudine); // posizione corrente
					intent.putExtra("Value6", longitudine); // posizione corrente
					intent.putExtra("Value7", value3);
					startActivityForResult(intent, REQUEST_CODE);

				}
			});

			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);

			return true;
		} else {

			Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
			listView.setVisibility(View.GONE); // elimino visibilità listView
			return false;
		}

	}
	
	// ///////////////////////////////////////////////////////////////////////////////
	// Carica i progetti Custom e li mostro sulla listView
	// ///////////////////////////////////////////////////////////////////////////////
	public boolean customGruppi() {

		// Used by "Gestisci" and "Esporta" to list only local projects, tagged "Custom" with the
		// project name in brown. The table-create call comes before the query, so the read finds a
		// table.
		String tempString;

		DbInterface db = new DbInterface(getBaseContext());
		db.createTableCustomlocs(); // Se non esiste lo ricreo (setup)
		List<DbCustomlocTrace> alarms = db.getProjectCustomlocs();
		int r = alarms.size();

		db.close();

		// With no local projects, the arrays from an earlier load are kept but the list is hidden,
		// so no stale row can be clicked.
		if (r >= 1) { // controlla se non c'è niente

			htmlist = new CharSequence[r]; // testo html delle righe
			htmDettTab = new String[r];
			htmDettOgg = new String[r];
			htmDettNumAlb = new int[r];

			int klist = 0;

			List<HashMap<String, CharSequence>> aList = new ArrayList<HashMap<String, CharSequence>>();

			int numProj = 0;

			// ////////////////////////////////////////////////////////////
			// setup listView with items from sqlite database
			for (DbCustomlocTrace cn : alarms) {
				if (cn.getContlec() > 1) {
					// The same colour formula as the other loaders applies; here klist starts at
					// 0, so the first local row is cf1d1d.
					tempString = ("<font color='#" + Integer.toHexString((13573405 + (256 * klist)))
							+ "'>PROGETTO LOCALE: " + (numProj + 1) + "<b></font><br /><font color='#a46323'>" + cn.getPal3()
							+ "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContlec() + " elementi)</font>");
				} else {
					tempString = ("<font color='#" + Integer.toHexString((13573405 + (256 * klist)))
							+ "'>PROGETTO LOCALE: " + (numProj + 1) + "<b></font><br /><font color='#a46323'>" + cn.getPal3()
							+ "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContlec() + " elemento)</font>");
				}

				htmlist[klist] = Html.fromHtml(tempString);
				htmDettTab[klist] = "Custom";
				htmDettOgg[klist] = cn.getPal3();
				htmDettNumAlb[klist] = cn.getPal8();

				HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
				hm.put("listext", htmlist[klist]);
				// getPal8 must be a valid index into CommVariables.getIcons(), like getPar8 for
				// common rows.
				hm.put("tree", Integer.toString(CommVariables.getIcons()[htmDettNumAlb[klist]]));
				aList.add(hm);

				numProj++;
				klist++;
			}

			String[] from = { "tree", "listext" };
			int[] to = { R.id.gestisci_icona, R.id.lineView };

			// prepare the list of all records
			SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.gestisci_listitemfig, from, to);

			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				public boolean setViewValue(View view, Object data, String textRepresentation) {
					boolean processed = false;
					if ((data instanceof CharSequence) && (view instanceof TextView)) {
						TextView textView = (TextView) view;
						CharSequence charSequence = (CharSequence) data;
						textView.setText(charSequence);
						processed = true;
					}
					return processed;
				}

			});

			listView.setClickable(true);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					numevento = position;

					Intent intent = new Intent(getBaseContext(), GestisciProjectActivity.class);
					intent.putExtra("Value1", value1);
					intent.putExtra("Value2", htmDettTab[numevento]);
					intent.putExtra("Value3", htmDettOgg[numevento]);
					intent.putExtra("Value4", htmDettNumAlb[numevento]);
					intent.putExtra("Value5", latitudine); // posizione corrente
					intent.putExtra("Value6", longitudine); // posizione corrente
					intent.putExtra("Value7", value3);
					startActivityForResult(intent, REQUEST_CODE);

				}
			});

			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);

			return true;
		} else {

			Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
			listView.setVisibility(View.GONE); // elimino visibilità listView
			return false;
		}

	}
	
	// ////////////////////////////////////////////////////////
	// Estrai icona del progetto
	// ////////////////////////////////////////////////////////
	public int estraiIconaProgetto(String swit, String myProject) {

		// Returns the icon number of project myProject, read from getPar1 or getPal1 of the rows
		// fetched with "0000" and false. A result comes back only when exactly one row matches;
		// zero rows, several rows, or a swit other than "Common" or "Custom" all return 0.
		int numIcon = 0;

		if (swit.equals("Common")) {

			DbInterface db = new DbInterface(getBaseContext());
			List<DbCommonlocTrace> events = db.getOnlygroCommonlocs(myProject, "0000", false);
			int j = events.size();
			db.close();

			// With exactly one row the loop runs once, and the cast drops any fractional part of
			// the stored value.
			if (j == 1) {
				for (DbCommonlocTrace cn : events) {
					numIcon = (int) cn.getPar1();
				}

				return numIcon;
			}

		} else if (swit.equals("Custom")) {

			DbInterface db = new DbInterface(getBaseContext());
			// The custom table is ensured before the query, as in the list loaders, so the lookup
			// runs even when the table has not been set up yet.
			db.createTableCustomlocs(); // Se non esiste, lo ricreo (setup)
			List<DbCustomlocTrace> alarms = db.getOnlygroCustomlocs(myProject, "0000", false);
			int j = alarms.size();
			db.close();

			if (j == 1) {
				for (DbCustomlocTrace cn : alarms) {
					numIcon = (int) cn.getPal1();
				}

				return numIcon;
			}

		}

		// Reached only when no branch returned early, so numIcon here is still 0.
		return (numIcon);
	}

}
