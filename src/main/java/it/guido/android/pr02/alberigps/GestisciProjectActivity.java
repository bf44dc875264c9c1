/*
 * Shows either one project's groups or one year's walking traces grouped by month as a list, and
 * leads the user on to the activities that manage, map, import or export them. onCreate reads the
 * mode (Value1), the data kind (Value2), the project or year (Value3) and the coordinates from the
 * intent, then shows or relabels the three buttons to suit the mode. onResume rebuilds the list
 * through commonGruppi, customGruppi or tracceAnno, chosen by Value2. Those builders fill arrays
 * indexed by list position, which the row-click listeners read to start GestisciGroupActivity.
 * Returning results update value7, which is passed on to child activities and returned to the
 * caller on Back; a successful map result saves a screenshot of the list to the gallery.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GestisciProjectActivity extends Activity {
	/**
	 * Intent extras copied in onCreate: value1 selects the mode (Gestisci, Trova, Importa,
	 * Esporta), value2 the data kind (Common, Custom, Trace), and value3 is the project name or
	 * year passed to the queries.
	 */
	private String				value1					= null;
	private String				value2					= null;
	private String				value3					= null;
	/**
	 * String that child activities may replace through Value7 in their results; it is forwarded to
	 * them as Value9 and returned to the caller as Value3 on Back.
	 */
	private String				value7					= null;
	/**
	 * Project coordinates; when the extras lack them the default 360 is outside both valid ranges,
	 * so no coordinate line is added to the header.
	 */
	private double				latitudine;
	private double				longitudine;
	private int					value4;
	private Button				buttonMapglobal;
	private Button				buttonSx;
	private Button				buttonDx;

	private RelativeLayout		rootView;
	private TextView			testataTrovaView;
	private ListView			listView;
	private View				finalSeparator;

	/**
	 * Parallel arrays filled by commonGruppi or customGruppi, one entry per list row, so the click
	 * listener can rebuild a group's extras from the clicked position alone.
	 */
	private CharSequence[]		htmlist;
	private String[]			htmDettTab;
	private String[]			htmDettOgg;
	private int[]				htmDettNumAlb;
	private int[]				htmDettNumGru;
	private String[]			htmMese;
	private String[]			htmAnno;
	/**
	 * Month strings ("01" to "12") of the traced year, one per row built by tracceAnno; htmAnno
	 * keeps only the filled entries for the adapter.
	 */
	private String[]			htmTrace;
	/**
	 * Position of the last clicked row.
	 */
	private int					numevento;

	private int					widthScreen;
	private int					heightScreen;
	private float				totDistance;

	private String				annoExtr;					// appoggio per step
	private String				meseExtr;					// appoggio per step
	private long				elapsedTime;
	/**
	 * Per-row totals of distance and elapsed milliseconds, with their maxima, used by
	 * MobileArrayAdapter to scale the two bars of each row.
	 */
	private float[]				htmTotDistance;
	private float				htmDistMax;
	private long[]				htmElapsedTime;
	private long				htmTimMax;
	private String				htmTraceAnno;

	/**
	 * Request codes matched by onActivityResult; REQUEST_SHOT marks the return from the map, which
	 * triggers the screenshot.
	 */
	private static final int	REQUEST_FOTO		= 2;
	private static final int	REQUEST_GESTISCI	= 5;
	private static final int	REQUEST_MOSTRA		= 6;
	private static final int	REQUEST_SHOT		= 13;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gestisci);

		rootView = (RelativeLayout) findViewById(R.id.linearLayout1);
		testataTrovaView = (TextView) findViewById(R.id.testataView);
		buttonMapglobal = (Button) findViewById(R.id.button_mapglobal);
		listView = (ListView) findViewById(R.id.mainListView);
		finalSeparator = findViewById(R.id.separator3);

		buttonSx = (Button) findViewById(R.id.button_sx);
		buttonDx = (Button) findViewById(R.id.button_dx);

		// --------------- init variables from calling activity
		Bundle extras = getIntent().getExtras();
		// Every button listener is installed only inside this block, so without extras the buttons
		// do nothing when tapped.
		if (extras != null) {
			value1 = extras.getString("Value1"); // valore passato da altra
													// eventuale activity
													// chiamante sull'intent
			value2 = extras.getString("Value2"); // valore passato da altra
													// eventuale activity
													// chiamante sull'intent
			value3 = extras.getString("Value3"); // valore passato da altra
													// eventuale activity
													// chiamante sull'intent
			value4 = extras.getInt("Value4"); // valore passato da altra
												// eventuale activity
												// chiamante sull'intent
			latitudine = extras.getDouble("Value5", 360.); // valore passato da
															// altra eventuale
															// activity chiamante
															// sull'intent
			longitudine = extras.getDouble("Value6", 360.); // valore passato da
															// altra eventuale
															// activity chiamante
															// sull'intent
			value7 = extras.getString("Value7"); // valore passato da altra
													// eventuale activity
													// chiamante sull'intent
			if (value1 != null && value2 != null && value3 != null) {
				// Gestisci hides all three buttons, so the list rows are the only way forward.
				if (value1.equals("Gestisci")) {
					buttonMapglobal.setText(Html.fromHtml("Esporta questo progetto"));
					buttonMapglobal.setVisibility(View.GONE);
					buttonSx.setVisibility(View.GONE);
					buttonDx.setVisibility(View.GONE);
				} else if (value1.equals("Trova")) {
					// Trova hides the side buttons and keeps the map button only for project
					// lists, not for traces.
					if (value2.equals("Trace")) {
						buttonMapglobal.setVisibility(View.GONE);
					} else {
						buttonMapglobal.setText(Html.fromHtml("Mappa questo progetto"));
					}
					buttonSx.setVisibility(View.GONE);
					buttonDx.setVisibility(View.GONE);
				} else if (value1.equals("Importa")) {
					// Importa keeps the two side buttons with their layout labels; they lead to
					// server or file import.
					buttonMapglobal.setVisibility(View.GONE);

				} else if (value1.equals("Esporta")) {
					// Esporta relabels the side buttons for the two export targets and hides the
					// map button.
					buttonSx.setText(Html.fromHtml("su Server"));
					buttonDx.setText(Html.fromHtml("su File Locale"));
					buttonMapglobal.setVisibility(View.GONE);
				}
			}

			// --------se il progetto ha coordinate valide le aggiunge alla testata
			if (latitudine >= -90.0 && latitudine <= 90.0 && longitudine >= -180.0 && longitudine <= 180.0) {
				// Only in-range coordinates reach this point, so the 360 default is never shown.
				// Each value gets five decimals in a field nine characters wide, so 45.4642
				// becomes " 45.46420".
				String coordApp = "<font color='#026C27'><b>" + String.format("%9.5f", latitudine) + "\u00B0N&nbsp;&nbsp;&nbsp;" + String.format("%9.5f", longitudine) + "\u00B0E</b></font>";
				testataTrovaView.setText(Html.fromHtml(testataTrovaView.getText() + "<br /><small><small><small><small>" + coordApp));
			}

			// Button "buttonMapglobal"
			buttonMapglobal.setOnClickListener(new View.OnClickListener() {

				// Only the Trova branch does anything; the other modes leave the click without
				// effect.
				public void onClick(View v) {
					if (value1.equals("Gestisci")) {
					} else if (value1.equals("Trova")) {
						// Sets the shared tour flag, then opens the map for this project with
						// Value4 set to "Tutti". The button stays hidden until the REQUEST_SHOT
						// case of onActivityResult makes it visible again.
						CommVariables.setTour(true);
						Intent intent = new Intent(getBaseContext(), MappaActivity.class);
						intent.putExtra("Value1", value1);
						intent.putExtra("Value2", value2);
						intent.putExtra("Value3", value3);
						intent.putExtra("Value4", "Tutti");
						intent.putExtra("Value5", value4);
						intent.putExtra("Value6", 0);
						intent.putExtra("Value7", latitudine);
						intent.putExtra("Value8", longitudine);
						buttonMapglobal.setVisibility(View.GONE);
						startActivityForResult(intent, REQUEST_SHOT);
					} else if (value1.equals("Importa")) {
					} else if (value1.equals("Esporta")) {
					}
				}
			});

			// Button "buttonSx"
			buttonSx.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Export and import both go to the server activities. They are started without
					// a request code, so onActivityResult never sees their return.
					if (value1.equals("Esporta")) {
						Intent intent = new Intent(getBaseContext(), ServerExportActivity.class);
						intent.putExtra("Value1", value1);
						intent.putExtra("Value2", value2);
						intent.putExtra("Value3", value3);
						intent.putExtra("Value4", value4);
						intent.putExtra("Value5", latitudine);
						intent.putExtra("Value6", longitudine);
						startActivity(intent);
					} else if (value1.equals("Importa")) {
						Intent intent = new Intent(getBaseContext(), ServerImportActivity.class);
						intent.putExtra("Value1", value1);
						intent.putExtra("Value2", value2);
						intent.putExtra("Value3", value3);
						intent.putExtra("Value4", value4);
						intent.putExtra("Value5", latitudine);
						intent.putExtra("Value6", longitudine);
						startActivity(intent);
					}
				}
			});

			// Button "buttonDx"
			buttonDx.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Sends the same extras as the left button, but to the local-archive export
					// and import activities.
					if (value1.equals("Esporta")) {
						Intent intent = new Intent(getBaseContext(), ArchiveExportActivity.class);
						intent.putExtra("Value1", value1);
						intent.putExtra("Value2", value2);
						intent.putExtra("Value3", value3);
						intent.putExtra("Value4", value4);
						intent.putExtra("Value5", latitudine);
						intent.putExtra("Value6", longitudine);
						startActivity(intent);
					} else if (value1.equals("Importa")) {
						Intent intent = new Intent(getBaseContext(), ArchiveImportActivity.class);
						intent.putExtra("Value1", value1);
						intent.putExtra("Value2", value2);
						intent.putExtra("Value3", value3);
						intent.putExtra("Value4", value4);
						intent.putExtra("Value5", latitudine);
						intent.putExtra("Value6", longitudine);
						startActivity(intent);
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so changes made in a child activity appear as soon
		// as the user comes back.
		if (value2.equals("Common")) {
			testataTrovaView.setText(Html.fromHtml("Progetto  <font color='#026C27'>" + value3 + "</font>"));
			commonGruppi();
		} else if (value2.equals("Custom")) {
			// In Esporta mode the header and the map button text name the export instead of the
			// plain project.
			if (value1.equals("Esporta")) {
				testataTrovaView.setText(Html.fromHtml("Esporta Progetto  <font color='#a46323'>" + value3 + "</font>"));
				buttonMapglobal.setText(Html.fromHtml("Esporta questo progetto"));
			} else {
				testataTrovaView.setText(Html.fromHtml("Progetto  <font color='#a46323'>" + value3 + "</font>"));
			}
			customGruppi();
		} else if (value2.equals("Trace")) {
			if (value1.equals("Gestisci")) {
				testataTrovaView.setText(Html.fromHtml("Tracce dell'anno  <font color='#a46323'>" + value3
						+ "</font><br /><small><small><font color='#5a5d63'>Seleziona per ulteriori scelte</font></small></small>"));
				tracceAnno(value3);
			} else if (value1.equals("Trova")) {
				testataTrovaView.setText(Html.fromHtml("Tracce dell'anno  <font color='#a46323'>" + value3
						+ "</font><br /><small><small><font color='#5a5d63'>Seleziona per ulteriori dettagli</font></small></small>"));
				tracceAnno(value3);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button: return the result to the caller
		boolean handled = false;
		// Back always finishes with RESULT_OK, sending value2 and, when it is set, value7 back to
		// the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			if (value7 != null) {
				intent.putExtra("Value3", value7.toString());
			}
			intent.putExtra("Value2", value2);
			setResult(RESULT_OK, intent);
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The three non-map requests only take over Value7 from a successful result with data; a
		// cancelled or empty result keeps the current value7.
		switch (requestCode) {
			case REQUEST_GESTISCI:
				if (resultCode == RESULT_OK) {
					if (intent != null) {
						value7 = intent.getStringExtra("Value7");
					}
				}
				break;
			case REQUEST_FOTO:
				if (resultCode == RESULT_OK) {
					if (intent != null) {
						value7 = intent.getStringExtra("Value7");
					}
				}
				break;
			case REQUEST_MOSTRA: // ritorno da mostrare mappa in mappa di tutto
									// o coordinate
				if (resultCode == RESULT_OK) {
					if (intent != null) {
						value7 = intent.getStringExtra("Value7");
					}
				}
				break;
			case REQUEST_SHOT:
				if (resultCode == RESULT_OK) {
					// The header is prefixed with "Legenda" so the prefix appears in the captured
					// image; the saved text is put back after the save.
					CharSequence salvaTesto = testataTrovaView.getText();
					testataTrovaView.setText(Html.fromHtml("<i>Legenda</i> <small>" + salvaTesto + "</small>"));
					// The drawing cache provides a bitmap of the whole layout; it is switched off
					// again after the save, whether or not the save succeeded.
					rootView.setDrawingCacheEnabled(true);

					int startX = 0;
					int startY = 0;
					int widthX = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
					int heightY = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
					int sizeY = listView.getHeight();
					int visSizeY = listView.getBottom();
					int testaHeight = testataTrovaView.getHeight();
					int finalX = widthX;
					// screenshot from the top down to the final separator
					int finalY = finalSeparator.getBottom();
					// The crop starts at the top-left corner and spans the full screen width.
					Bitmap b = Bitmap.createBitmap(rootView.getDrawingCache(), startX, startY, finalX, finalY);

					// The current time in milliseconds serves as the image title.
					String filename = String.valueOf(System.currentTimeMillis());
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, filename);
					values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					Uri uri = null;
					// Any failure to create the gallery entry leaves uri null, which later selects
					// the failure toast.
					try {
						uri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					} catch (UnsupportedOperationException ex) {
						uri = null;
					} catch (IllegalStateException ex) {
						uri = null;
					} catch (Exception ex) {
						uri = null;
					}

					if (uri != null) {
						try {
							OutputStream outStream = getContentResolver().openOutputStream(uri);
							// JPEG at quality 50. A write error clears the uri, so the failure is
							// reported.
							b.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
							outStream.flush();
							outStream.close();
						} catch (java.io.FileNotFoundException ex) {
							uri = null;
						} catch (IOException ex) {
							uri = null;
						} catch (Exception ex) {
							uri = null;
						}
					}
					rootView.setDrawingCacheEnabled(false);

					testataTrovaView.setText(Html.fromHtml("" + salvaTesto));
					// The toast reports success when the gallery entry was created and
					// written, and failure otherwise.
					if (uri != null) {
						Toast.makeText(getBaseContext(), "Legenda del progetto salvata nella Galleria", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), "Salvataggio legenda non riuscito", Toast.LENGTH_LONG).show();
					}
				}
				// The button is shown again after any map return, including a cancelled one, which
				// skips the screenshot.
				buttonMapglobal.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	/**
	 * Lists the shared groups of the project. When there are none it shows a toast, hides the list
	 * and returns false; otherwise it installs the adapter and click handler and returns true.
	 */
	public boolean commonGruppi() {

		DbInterface db = new DbInterface(getBaseContext());
		// Groups of the project named by value3. The connection is closed before the rows are
		// built, because only the returned list is used.
		List<DbCommonlocTrace> contacts = db.getOnlyprojgruCommonlocs(value3);
		int j = contacts.size();
		db.close();
		if (j < 1) {
			Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
			listView.setVisibility(View.GONE);
			return false;
		}
		htmlist = new CharSequence[j];
		htmDettTab = new String[j];
		htmDettOgg = new String[j];
		htmDettNumAlb = new int[j];
		htmDettNumGru = new int[j];

		// ***************************
		List<HashMap<String, CharSequence>> aList = new ArrayList<HashMap<String, CharSequence>>();
		int k = 0;
		int numgru = 0;
		for (DbCommonlocTrace cn : contacts) {
			// Counts above one use the plural "elementi"; any other count uses the singular.
			if (cn.getContrec() > 1) {
				// The text colour changes per row by adding k to the green byte: k=0 gives cf1d1d
				// and k=2 gives cf1f1d.
				htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(0xcf1d1d + (k * 256)) + "'>GRUPPO REMOTO: " + (numgru + 1) + "<b></font><br /><font color='#026C27'>"
						+ cn.getPar4() + "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContrec() + " elementi)</font>");
			} else {
				htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(0xcf1d1d + (k * 256)) + "'>GRUPPO REMOTO: " + (numgru + 1) + "<b></font><br /><font color='#026C27'>"
						+ cn.getPar4() + "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContrec() + " elemento)</font>");
			}
			htmDettTab[k] = "Common";
			htmDettOgg[k] = cn.getPar4();
			htmDettNumAlb[k] = cn.getPar9();
			htmDettNumGru[k] = numgru;

			HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
			// Icon ids are stored as strings, and SimpleAdapter's default binding turns them back
			// into image resources for the ImageViews. getPar9 must be a valid index into the icon
			// table.
			hm.put("tree", Integer.toString(CommVariables.getIcons()[cn.getPar9()]));
			hm.put("cerchio", Integer.toString(CommVariables.getCircles()[numgru]));
			hm.put("listext", htmlist[k]);
			aList.add(hm);
			k++;
			// numgru returns to 0 once it reaches the number of circle icons, so the index stays
			// in range. With 4 circles, the fifth group reuses circle 0 and shows group number 1
			// again.
			numgru++;
			if (numgru >= CommVariables.getCircles().length) {
				numgru = 0;
			}
		}

		// Keys used in Hashmap
		String[] from = { "tree", "cerchio", "listext" };
		// Ids of views in listview_layout
		int[] to = { R.id.gestisci_icona, R.id.gestisci_cerchio, R.id.lineView };
		// Instantiating an adapter to store each items
		// R.layout.gestisci_listitemfig defines the layout of each item
		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.gestisci_listitemfig, from, to);
		// Only CharSequence data bound to a TextView is handled here, which keeps the HTML spans.
		// Returning false leaves the image views to the default binding.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean result = false;
				// Data passato all'adapter costruito con CharSequence o Drawable;
				if ((data instanceof CharSequence) && (view instanceof TextView)) {
					TextView tv = (TextView) view;
					tv.setText((CharSequence) data);
					result = true;
				}
				return result;
			}
		});
		listView.setClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View selectedItemView, int position, long id) {
				// The clicked position indexes the arrays built above, giving the group's kind,
				// name, icon index and circle number.
				numevento = position;
				Intent intent = new Intent(getBaseContext(), GestisciGroupActivity.class);
				intent.putExtra("Value1", value1);
				intent.putExtra("Value2", htmDettTab[numevento]);
				intent.putExtra("Value3", value3);
				intent.putExtra("Value4", htmDettOgg[numevento]);
				intent.putExtra("Value5", htmDettNumAlb[numevento]);
				intent.putExtra("Value6", htmDettNumGru[numevento]);
				intent.putExtra("Value7", latitudine);
				intent.putExtra("Value8", longitudine);
				intent.putExtra("Value9", value7);
				startActivityForResult(intent, REQUEST_GESTISCI);
			}
		});
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		return true;
	}

	// ***************************************************************
	// ***************************************************************
	public boolean customGruppi() {
		// Follows the same flow as commonGruppi, over the local groups; createTableCustomlocs is
		// called before the query.
		DbInterface db = new DbInterface(getBaseContext());
		db.createTableCustomlocs();
		List<DbCustomlocTrace> contacts = db.getOnlyprojgruCustomlocs(value3);
		int j = contacts.size();
		db.close();
		if (j < 1) {
			Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
			listView.setVisibility(View.GONE);
			return false;
		}
		// ***************************
		htmlist = new CharSequence[j];
		htmDettTab = new String[j];
		htmDettOgg = new String[j];
		htmDettNumAlb = new int[j];
		htmDettNumGru = new int[j];

		List<HashMap<String, CharSequence>> aList = new ArrayList<HashMap<String, CharSequence>>();
		int k = 0;
		int numgru = 0;
		for (DbCustomlocTrace cn : contacts) {
			if (cn.getContlec() > 1) {
				htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(0xcf1d1d + (k * 256)) + "'>GRUPPO LOCALE: " + (numgru + 1) + "<b></font><br /><font color='#a46323'>"
						+ cn.getPal4() + "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContlec() + " elementi)</font>");
			} else {
				htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(0xcf1d1d + (k * 256)) + "'>GRUPPO LOCALE: " + (numgru + 1) + "<b></font><br /><font color='#a46323'>"
						+ cn.getPal4() + "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContlec() + " elemento)</font>");
			}
			htmDettTab[k] = "Custom";
			htmDettOgg[k] = cn.getPal4();
			htmDettNumAlb[k] = cn.getPal9();
			htmDettNumGru[k] = numgru;

			HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
			hm.put("tree", Integer.toString(CommVariables.getIcons()[cn.getPal9()]));
			hm.put("cerchio", Integer.toString(CommVariables.getCircles()[numgru]));
			hm.put("listext", htmlist[k]);
			aList.add(hm);
			k++;
			numgru++;
			if (numgru >= CommVariables.getCircles().length) {
				numgru = 0;
			}
		}

		// Keys used in Hashmap
		String[] from = { "tree", "cerchio", "listext" };
		// Ids of views in listview_layout
		int[] to = { R.id.gestisci_icona, R.id.gestisci_cerchio, R.id.lineView };
		// Instantiating an adapter to store each items
		// R.layout.gestisci_listitemfig defines the layout of each item
		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.gestisci_listitemfig, from, to);
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean result = false;
				// Data passato all'adapter costruito con CharSequence o Drawable;
				if ((data instanceof CharSequence) && (view instanceof TextView)) {
					TextView tv = (TextView) view;
					tv.setText((CharSequence) data);
					result = true;
				}
				return result;
			}
		});
		listView.setClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View selectedItemView, int position, long id) {
				// In Esporta mode groups cannot be opened; the toast points the user to the two
				// export buttons instead.
				if (value1.equals("Esporta")) {
					Toast.makeText(getBaseContext(), Html.fromHtml("I Gruppi che compongono il Progetto non sono selezionabili:<br />SCEGLI ESPORTAZIONE <font color='#42ff00'>SU SERVER</font> O <font color='#42ff00'>SU FILE LOCALE</font>"),
							Toast.LENGTH_LONG).show();
				} else {
					numevento = position;
					Intent intent = new Intent(getBaseContext(), GestisciGroupActivity.class);
					intent.putExtra("Value1", value1);
					intent.putExtra("Value2", htmDettTab[numevento]);
					intent.putExtra("Value3", value3);
					intent.putExtra("Value4", htmDettOgg[numevento]);
					intent.putExtra("Value5", htmDettNumAlb[numevento]);
					intent.putExtra("Value6", htmDettNumGru[numevento]);
					intent.putExtra("Value7", latitudine);
					intent.putExtra("Value8", longitudine);
					intent.putExtra("Value9", value7);
					startActivityForResult(intent, REQUEST_GESTISCI);
				}
			}
		});
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		return true;
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds, so 3725000 ms gives "01:02:05". Hours
	 * are not wrapped, so 100 hours print as three digits.
	 */
	private static String formatElapsed(long millis) {
		long hr = TimeUnit.MILLISECONDS.toHours(millis);
		long min = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hr));
		long sec = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
		return String.format("%02d:%02d:%02d", hr, min, sec);
	}

	/**
	 * Builds one row per month of year yearf from all walking traces, adding up the distance
	 * (getPat8) and elapsed time (getPat9) of consecutive traces in the same month. Returns false
	 * with the empty toast when there are no traces at all or none in that year.
	 */
	public boolean tracceAnno(String yearf) {
		DbInterface db = new DbInterface(getBaseContext());
		// All traces are loaded and filtered by year in memory. j is a safe size for the arrays,
		// because each trace opens at most one new month slot.
		List<DbCamminlocTrace> contactscammin = db.getAllCamminlocs(false);
		int j = contactscammin.size();
		db.close();
		if (j == 0) {
			Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
			listView.setVisibility(View.GONE);
			buttonMapglobal.setVisibility(View.GONE);
			return false;
		}
		// ***************************
		htmTrace = new String[j];
		htmTotDistance = new float[j];
		htmElapsedTime = new long[j];
		int k = 0;

		SimpleDateFormat daysit = new SimpleDateFormat("dd/MM/yyyy '<br />ore' kk:mm");
		SimpleDateFormat dayshort = new SimpleDateFormat("dd/MM/yy");
		SimpleDateFormat hh = new SimpleDateFormat("kk:mm");
		SimpleDateFormat annoit = new SimpleDateFormat("yyyy");
		SimpleDateFormat meseit = new SimpleDateFormat("MM");

		htmDistMax = 0;
		htmTimMax = 0;
		// Slot 0 starts empty so that the first matching trace fills it without advancing k.
		htmTrace[k] = "";
		// accumulate distance and time per month of the requested year
		for (DbCamminlocTrace cn : contactscammin) {
			totDistance = cn.getPat8();
			elapsedTime = cn.getPat9();
			annoExtr = annoit.format(new Date(cn.getPat1()));
			meseExtr = meseit.format(new Date(cn.getPat1()));
			// Only traces whose year, formatted in the default time zone, equals yearf are
			// counted.
			if (annoExtr.equals(yearf)) {
				// A month different from the current slot's month opens a new slot, so traces are
				// summed only while they arrive one after another in the same month. For example,
				// months 03, 03, 04 give two rows, the first holding the sum of two traces.
				if (!meseExtr.equals(htmTrace[k])) {
					if (htmTrace[k] != "") {
						k++;
					}
					htmTrace[k] = meseExtr;
					htmTotDistance[k] = totDistance;
					htmElapsedTime[k] = elapsedTime;
				} else {
					htmTotDistance[k] = htmTotDistance[k] + totDistance;
					htmElapsedTime[k] = htmElapsedTime[k] + elapsedTime;
				}
				// Running maxima over the monthly totals act as the full-length reference for the
				// bars.
				if (htmDistMax < htmTotDistance[k]) {
					htmDistMax = htmTotDistance[k];
				}
				if (htmTimMax < htmElapsedTime[k]) {
					htmTimMax = htmElapsedTime[k];

				}
			}
		}
		// No trace in the requested year: the same empty case as above.
		if (htmTrace[k] == "") {
			Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
			listView.setVisibility(View.GONE);
			buttonMapglobal.setVisibility(View.GONE);
			return false;
		}
		// Copies the k+1 filled slots so the adapter sees no empty trailing entries.
		htmAnno = new String[k + 1];
		for (int m = 0; m <= k; m++) {
			htmAnno[m] = htmTrace[m];
		}

		listView.setClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View selectedItemView, int position, long id) {
				// The month string of the clicked row, together with the year in value3, tells the
				// group activity which traces to show.
				numevento = position;
				Intent intent = new Intent(getBaseContext(), GestisciGroupActivity.class);
				intent.putExtra("Value1", value1);
				intent.putExtra("Value2", "Trace");
				intent.putExtra("Value3", value3);
				intent.putExtra("Value4", htmTrace[numevento]);
				intent.putExtra("Value9", value7);
				startActivityForResult(intent, REQUEST_GESTISCI);
			}
		});
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(new MobileArrayAdapter(this, htmAnno));
		return true;
	}

	/**
	 * Row adapter for the month list. It reads the activity's totals and maxima by position, so it
	 * only works after tracceAnno has filled them.
	 */
	public class MobileArrayAdapter extends ArrayAdapter<String> {
		private final Context	context;
		private final String[]	values;

		public MobileArrayAdapter(Context context, String[] values) {
			super(context, R.layout.gestisci_listitemtracce, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.gestisci_listitemtracce, parent, false);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.gestisci_icona);
			TextView textView = (TextView) rowView.findViewById(R.id.lineView);
			TextView distView = (TextView) rowView.findViewById(R.id.distView);
			View barunoView = rowView.findViewById(R.id.barrauno);
			TextView elapsView = (TextView) rowView.findViewById(R.id.elapsView);
			View bardueView = rowView.findViewById(R.id.barradue);

			// Months are stored as "01" to "12"; subtracting one gives the index into the locale's
			// month names, so "03" selects the third name.
			String mesestr = new DateFormatSymbols().getMonths()[Integer.parseInt(values[position])-1];
			textView.setText(Html.fromHtml("Mese<br />" + mesestr));
			imageView.setImageResource(CommVariables.getWalkIcon());
			widthScreen = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
			heightScreen = getApplicationContext().getResources().getDisplayMetrics().heightPixels;

			// bar lengths proportional to the monthly maximum, up to 45% of the screen width
			float p = htmTotDistance[position]/htmDistMax;
			float q = (float) htmElapsedTime[position]/htmTimMax;

			// The width factor is computed in integer arithmetic before it is multiplied by the
			// ratio. On a 1080-pixel screen, 1080*45/100 is 486, so a month with half the maximum
			// distance gets a 243-pixel bar.
			int propP = Math.round(widthScreen * 45 / 100 * p);
			int propQ = Math.round(widthScreen * 45 / 100 * q);
			if (propP<6) { propP = 6;} // larghezza minima visibile
			if (propQ<6) { propQ = 6;}

			// Both labels go through Html.fromHtml; the distance text comes from
			// CommInterface.distFloat and the time from formatElapsed.
			String distText = CommInterface.distFloat(htmTotDistance[position], getBaseContext());
 			distView.setText(Html.fromHtml(distText));
			String elapText = formatElapsed(htmElapsedTime[position]);
			elapsView.setText(Html.fromHtml(elapText));

			// The widths are set on the bar views' existing RelativeLayout parameters, so both
			// bars must sit in a RelativeLayout in the row layout for the casts to succeed.
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) barunoView.getLayoutParams();
			params1.width = propP;
			barunoView.setLayoutParams(params1);
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bardueView.getLayoutParams();
			params2.width = propQ;
			bardueView.setLayoutParams(params2);

			return rowView;
		}
	}
}
