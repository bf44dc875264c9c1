/*
 * Shows a selection screen whose behaviour depends on the "Value1" extra (Gestisci, Trova, Importa
 * or Esporta). Two side buttons pick a source, and a builder method then fills one shared ListView
 * with database projects, import candidates, or tracks grouped by year. Each builder overwrites
 * the parallel htm* arrays and installs an item-click listener that reads those arrays by row
 * position, so the arrays and the listener always belong to the last list built. Tapping a row
 * starts a detail or import activity for a result; onActivityResult stores what comes back, and
 * onResume, which runs after it, uses value2 to rebuild the Gestisci list. Back returns value3,
 * when set, to the caller, and the inner MobileArrayAdapter draws per-year track rows with bars
 * scaled to the yearly maxima.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.format.Formatter;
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

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GestisciRootActivity extends Activity {


    Context mContext;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult: REQUEST_SHOT
     * for the global map, REQUEST_GESTISCI for project and track details, REQUEST_SERVER and
     * REQUEST_ARCHIVE for the two import screens.
     */
    private static final int REQUEST_FOTO = 2;
    private static final int REQUEST_GESTISCI = 5;

    private static final int REQUEST_SERVER = 14;
    private static final int REQUEST_ARCHIVE = 15;
    private static final int REQUEST_SHOT = 13;

    /**
     * elapsedTime holds one track's time while tracks are grouped; htmElapsedTime holds the
     * per-year sums, and htmTimMax the largest sum, which is the denominator for the time bar in
     * MobileArrayAdapter.
     */
    private long elapsedTime, htmElapsedTime[];
    private long htmTimMax;
    /**
     * value1 picks the mode and is checked by every click handler and by onResume; value2 is the
     * "Value2" returned by a detail screen; value3 comes from the caller, is refreshed by child
     * results, and is sent down as "Value7" and back on exit.
     */
    private String annoExtr, meseExtr, value1, value2, value3, value7;
    private int heightScreen, widthScreen;

	private Button buttonMapglobal, buttonSx, buttonDx;
	private ListView listView; 
    private TextView testataTrovaView;
	/**
	 * Parallel arrays indexed by list row: htmlist holds the styled row text, htmDettTab holds
	 * "Common" or "Custom", htmDettOgg holds a project or file name, and htmDettNumAlb holds an
	 * icon index (for download rows, the icon resource itself). Every builder reallocates them, so
	 * a row position is valid only for the list currently shown.
	 */
	private CharSequence[] htmlist;
	private String[] htmDettTab, htmDettOgg, htmTrace, htmAnno;
	/**
	 * htmContrec holds the element counts of import rows; only the server and download lists fill
	 * it.
	 */
	private int[] htmDettNumAlb, htmContrec, htmDettInd;
    /**
     * totDistance holds one track's distance during grouping; htmTotDistance holds the per-year
     * sums, and htmDistMax the largest sum, used to scale the distance bars.
     */
    private float totDistance, htmTotDistance[], htmDistMax;
    /**
     * Coordinates read from the caller's extras with a default of 360, which fails the range
     * checks, so an absent value is never shown. They are forwarded to child screens as
     * Value5/Value6, or Value7/Value8 for the map.
     */
    private double latitudine, longitudine;
    /**
     * Position of the last tapped row, used to index the htm* arrays when the child intent is
     * built.
     */
    private int value4, numevento;

	/**
	 * Wires the header, the buttons and the list, then configures labels and click handlers from
	 * the extras; no list is filled here, only by a button click or by onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.gestisci); // layout
        mContext = this;
        testataTrovaView = (TextView) findViewById(R.id.testataView);
        testataTrovaView.setVisibility(View.VISIBLE);
		buttonMapglobal = (Button) findViewById(R.id.button_mapglobal);
		buttonSx = (Button) findViewById(R.id.button_sx);
		buttonDx = (Button) findViewById(R.id.button_dx);
        // The side buttons and the list stay hidden until a mode below shows the buttons or a
        // builder fills the list.
        buttonSx.setVisibility(View.GONE);
        buttonDx.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.mainListView);
		listView.setVisibility(View.GONE);

        // Without extras, or without "Value1", no click listener is attached and value1 stays
        // null.
        Bundle extras = getIntent().getExtras();              // il richiamante prende Bundle contenuto in Intent
        if (extras != null){
            value1 = extras.getString("Value1");
            value3 = extras.getString("Value3"); // chiamante

            if (value1 != null) {

                // Gestisci and Trova set the same header and button labels; they differ only in
                // what the button handlers below do.
                if (value1.equals("Gestisci")) {
                    buttonMapglobal.setVisibility(View.GONE);
                    testataTrovaView.setText(Html.fromHtml("<font color='#0000'>Scegli progetti o tracce</font>"));
                    buttonSx.setText(Html.fromHtml("<font color='#026C27'>Progetti</font>"));
                    buttonDx.setText(Html.fromHtml("<font color='#a46323'>Tracce</font>"));
                    buttonSx.setVisibility(View.VISIBLE);
                    buttonDx.setVisibility(View.VISIBLE);
                } else if (value1.equals("Trova")) {
                    buttonMapglobal.setVisibility(View.GONE);
                    testataTrovaView.setText(Html.fromHtml("<font color='#0000'>Scegli progetti o tracce</font>"));
                    buttonSx.setText(Html.fromHtml("<font color='#026C27'>Progetti</font>"));
                    buttonDx.setText(Html.fromHtml("<font color='#a46323'>Tracce</font>"));
                    buttonSx.setVisibility(View.VISIBLE);
                    buttonDx.setVisibility(View.VISIBLE);
                } else if (value1.equals("Importa")) {
                    testataTrovaView.setText(Html.fromHtml("<font color='#000000'>Scegli Sorgente Importazione </font>"));
                    buttonMapglobal.setVisibility(View.GONE);
                    buttonSx.setText(Html.fromHtml("<font color='#026C27'>Server</font>"));
                    buttonDx.setText(Html.fromHtml("<font color='#a46323'>Download</font>"));
                    buttonSx.setVisibility(View.VISIBLE);
                    buttonDx.setVisibility(View.VISIBLE);
                } else if (value1.equals("Esporta")) {
                    testataTrovaView.setText(Html.fromHtml("<font color='#000000'>Scegli Progetto da Esportare</font>"));
                    buttonMapglobal.setText(Html.fromHtml("Esporta tutti i progetti"));
                    buttonMapglobal.setVisibility(View.GONE);
                }

                // "Value3" is read here as a double with default 360. Only when both values fall
                // in the latitude and longitude ranges is a coordinate line added; for example,
                // 45.0 formats with "%9.5f" as " 45.00000", padded to nine characters.
                latitudine = extras.getDouble("Value3", 360);
                longitudine = extras.getDouble("Value4", 360);
                if (((latitudine >= -90.00000) && (latitudine <= 90.00000)) && ((longitudine >= -180.00000) && (longitudine <= 180.00000))) {
                    String coordText = "<font color='#026C27'><b>" + String.format("%9.5f", latitudine)
                            + "\u00b0N&nbsp;&nbsp;&nbsp;" + String.format("%9.5f", longitudine) + "\u00b0E</b></font>";
                    // Concatenating getText() with a String uses the header's plain text, so only
                    // the appended part carries HTML styling.
                    testataTrovaView.setText(Html.fromHtml(testataTrovaView.getText()
                            + "<br /><small><small><small><small>" + coordText));
                }

                // The global-map button acts only in Trova mode; in the other modes a click does
                // nothing.
                buttonMapglobal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (value1.equals("Gestisci")) {
                                ;
                            } else if (value1.equals("Trova")) {
                                // Sets the shared tour flag in CommVariables before the map
                                // activity is started.
                                CommVariables.setTour(true);

                                // Opens the map with "Global" and "Tutti" filters and the
                                // coordinates as Value7/Value8. The button is hidden while the map
                                // is open and shown again when REQUEST_SHOT returns.
                                Intent i = new Intent(getBaseContext(), MappaActivity.class);
                                i.putExtra("Value1", "Global");
                                i.putExtra("Value2", "Tutti");
                                i.putExtra("Value3", "Tutti");
                                i.putExtra("Value4", "Tutti");
                                i.putExtra("Value5", value4);
                                i.putExtra("Value6", 0);
                                i.putExtra("Value7", latitudine);
                                i.putExtra("Value8", longitudine);
                                buttonMapglobal.setVisibility(View.GONE);
                                startActivityForResult(i, REQUEST_SHOT);

                            } else if (value1.equals("Importa")) {
                                ;
                            }
                        }
                    });


                // Left button: Gestisci lists local projects, Trova lists remote and local
                // projects and shows the map button, and Importa lists the server projects.
                buttonSx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (value1.equals("Gestisci")) {
                            testataTrovaView.setText(Html.fromHtml("Gestisci per progetto"));
                            buttonMapglobal.setVisibility(View.GONE);
                            buttonSx.setVisibility(View.GONE);
                            buttonDx.setVisibility(View.GONE);
                            customGruppi();
                        } else if (value1.equals("Trova")) {
                            testataTrovaView.setText(Html.fromHtml("Mostra per progetto"));
                            // The setText above replaced the header, so the coordinate line is
                            // appended again here, when the coordinates are valid.
                            String coordText = "<font color='#026C27'><b>" + String.format("%9.5f", latitudine)
                                    + "\u00b0N&nbsp;&nbsp;&nbsp;" + String.format("%9.5f", longitudine) + "\u00b0E</b></font>";
                            // The check repeats the ranges used in onCreate, so the default 360 is
                            // excluded here as well.
                            if (latitudine >= -90 && latitudine <= 90 && longitudine >= -180 && longitudine <= 180)
                                testataTrovaView.setText(Html.fromHtml(testataTrovaView.getText()
                                        + "<br /><small><small><small><small>" + coordText));
                            buttonMapglobal.setText(Html.fromHtml("Mappa tutti i progetti"));
                            buttonMapglobal.setVisibility(View.VISIBLE);
                            buttonSx.setVisibility(View.GONE);
                            buttonDx.setVisibility(View.GONE);
                            // The map button was made visible just above, before tuttiGruppi; when
                            // both archives are empty, tuttiGruppi hides it again.
                            tuttiGruppi();
                        } else if (value1.equals("Importa")) {
                            serverGruppi();
                        }

                    }
                });

                // Right button: Gestisci and Trova list tracks grouped by year, with different
                // hint text, and Importa lists the files in the Download folder.
                buttonDx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (value1.equals("Gestisci")) {
                            testataTrovaView.setText(Html.fromHtml("Tutte le tracce"));
                            // The second setText appends a grey hint line to the title set just
                            // before it.
                            testataTrovaView.setText(Html.fromHtml(testataTrovaView.getText()
                                    + "<br /><small><small><font color='#5a5d63'>Seleziona per ulteriori scelte</font></small></small>"));
                            buttonMapglobal.setVisibility(View.GONE);
                            buttonSx.setVisibility(View.GONE);
                            buttonDx.setVisibility(View.GONE);
                            tutteTracce();

                        } else if (value1.equals("Trova")) {
                            testataTrovaView.setText(Html.fromHtml("Tutte le tracce"));
                            testataTrovaView.setText(Html.fromHtml(testataTrovaView.getText()
                                    + "<br /><small><small><font color='#5a5d63'>Seleziona per ulteriori dettagli</font></small></small>"));
                            buttonMapglobal.setVisibility(View.GONE);
                            buttonSx.setVisibility(View.GONE);
                            buttonDx.setVisibility(View.GONE);
                            tutteTracce();

                        } else if (value1.equals("Importa")) {
                            downloadGruppi();
                        }
                    }
                });

            } // exit if non nullo value1

        } /// exit if extras non nullo
	}
	
	
	/**
	 * Runs after onCreate and again after every return from a child activity, which happens after
	 * onActivityResult. In Gestisci it rebuilds the list chosen by value2 so that changes made in
	 * the detail screen appear; value2 is null at first start, so nothing is built until a button
	 * is pressed. Esporta rebuilds the local project list each time, including the first display.
	 * Trova and Importa keep the list they already show.
	 */
	@Override
	protected void onResume() {
        super.onResume();

		if (value1.equals("Gestisci")) {
            if (value2 != null) {
                // "Trace" is the Value2 that tutteTracce sends to the detail screen, so a screen
                // that echoes it back leads to the track list being rebuilt; any other returned
                // value rebuilds the local projects.
                if (value2.equals("Trace")) {
                    tutteTracce();
                } else {
                    customGruppi();
                }
            }
		}
		else  if (value1.equals("Trova")){
			} 
		else  if (value1.equals("Importa")) {
        }		 
		else  if (value1.equals("Esporta")) {
			customGruppi();
			} 
		}

	
	/**
	 * Back finishes the activity with RESULT_OK and puts value3 under "Value3" when it is not
	 * null. It returns true so the default back handling does not also run; other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean baseHandling;
		
			if (keyCode == KeyEvent.KEYCODE_BACK) {
    			Intent i = new Intent();
                if(value3 != null) {i.putExtra("Value3", value3.toString());}
    	        setResult(Activity.RESULT_OK, i);
                finish();
    			baseHandling = true;

			}
			else {
				baseHandling = super.onKeyDown(keyCode, event);
			}
			return baseHandling;

		}
	
	/**
	 * Each case copies the returned strings only for RESULT_OK with non-null data, so a cancelled
	 * child keeps the earlier values. getStringExtra yields null for a missing key, so value3 can
	 * become null here.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_SHOT:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        value3 = data.getStringExtra("Value3");
                    }
                }
                // Shown again whatever the result, because the button was hidden just before the
                // map was started.
                buttonMapglobal.setVisibility(View.VISIBLE);
                break;
            case REQUEST_GESTISCI:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // value2 is read by onResume, which runs next, to choose between the track
                        // list and the project list.
                        value2 = data.getStringExtra("Value2");
                        value3 = data.getStringExtra("Value3");
                    }
                }
                break;
            case REQUEST_FOTO:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        value3 = data.getStringExtra("Value3");
                    }
                }
                break;
            case REQUEST_SERVER:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        value3 = data.getStringExtra("Value3");
                    }
                }
                break;
            case REQUEST_ARCHIVE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        value3 = data.getStringExtra("Value3");
                    }
                }
                break;
        }
	}
	   
    /**
     * Lists remote ("Common") projects first and local ("Custom") ones after them in one list. The
     * database is closed before any row is built. k runs over both groups and indexes the arrays,
     * while pro restarts so each group is numbered from 1. It returns false, hiding the list and
     * the map button, when both queries are empty.
     */
    public boolean tuttiGruppi() {

        DbInterface db = new DbInterface(getBaseContext());
        List<DbCommonlocTrace> events = db.getProjectCommonlocs();
        int j = events.size();
        // createTableCustomlocs is called before the custom query, as in every method here that
        // reads custom rows.
        db.createTableCustomlocs();
        List<DbCustomlocTrace> alarms = db.getProjectCustomlocs();
        int r = alarms.size();
        db.close();

        if ((j >= 1) || (r >= 1)) {
            int k = 0, pro=0;

            // The arrays are sized j + r so that both loops fit; k ends at j + r - 1.
            htmlist = new CharSequence[j + r];
            htmDettTab = new String[j + r];
            htmDettOgg = new String[j + r];
            htmDettNumAlb = new int[j + r];

            List<HashMap<String, CharSequence>> aList = new ArrayList<HashMap<String, CharSequence>>();

            for (DbCommonlocTrace cn : events) {
                // More than one element gets the plural "elementi"; a count of 0 or 1 gets the
                // singular "elemento".
                if (cn.getContrec() > 1) {
                    // The row colour is the base value plus k*256, written in hex without leading
                    // zeros, so row 0 uses the base and row 2 adds 0x200.
                    htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(13573405 + k * 256) +
                                                "'>PROGETTO REMOTO: " + (pro+1) + "<b></font><br /><font color='#026C27'>" +
                                                cn.getPar3() + "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " +
                                                cn.getContrec() + " elementi)</font>");
                } else {
                    htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(13573405 + k * 256) +
                                                "'>PROGETTO REMOTO: " + (pro+1) + "<b></font><br /><font color='#026C27'>" +
                                                cn.getPar3() + "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " +
                                                cn.getContrec() + " elemento)</font>");
                }
                htmDettTab[k] = "Common";
                htmDettOgg[k] = cn.getPar3();
                // par8 is used as an index into CommVariables.getIcons(), so it must lie inside
                // that array or the lookup below throws.
                htmDettNumAlb[k] = cn.getPar8();
                HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
                hm.put("listext", htmlist[k]);
                // The icon's resource id is stored as a decimal string; for the ImageView,
                // SimpleAdapter parses it as an image resource.
                hm.put("tree", Integer.toString(CommVariables.getIcons()[htmDettNumAlb[k]]));
                aList.add(hm);
                pro++;
                k++;
            }

            // pro restarts so local projects are numbered from 1, while k keeps going so their
            // slots and colours follow the remote rows.
            pro=0;
            for (DbCustomlocTrace cn : alarms) {
                if (cn.getContlec() > 1) {
                    htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(13573405 + k * 256) +
                                                "'>PROGETTO LOCALE: " + (pro+1) + "<b></font><br /><font color='#a46323'>" +
                                                cn.getPal3() + "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " +
                                                cn.getContlec() + " elementi)</font>");
                } else {
                    htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(13573405 + k * 256) +
                                                "'>PROGETTO LOCALE: " + (pro+1) + "<b></font><br /><font color='#a46323'>" +
                                                cn.getPal3() + "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " +
                                                cn.getContlec() + " elemento)</font>");
                }
                htmDettTab[k] = "Custom";
                htmDettOgg[k] = cn.getPal3();
                htmDettNumAlb[k] = cn.getPal8();
                HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
                hm.put("listext", htmlist[k]);
                hm.put("tree", Integer.toString(CommVariables.getIcons()[htmDettNumAlb[k]]));
                aList.add(hm);
                pro++;
                k++;
            }

			// from and to pair each map key with a view in gestisci_listitemfig: the icon with
			// gestisci_icona and the text with lineView.
			String[] from = {"tree", "listext"}; // immagine e stringa, colonna di sinistra
            int[] to = {R.id.gestisci_icona, R.id.lineView};
            SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.gestisci_listitemfig, from, to);

            // The binder sets CharSequence values on TextViews directly, keeping the Html spans
            // that SimpleAdapter's default text binding would lose by calling toString. For the
            // ImageView it returns false, so the default image binding still applies.
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (data instanceof CharSequence && view instanceof TextView){
                    ((TextView)view).setText((CharSequence)data);
                    return true;
                }
                return false;
			}
			}); 

 		listView.setClickable(true);
		// The listener reads the fields when clicked, so the position indexes the arrays built by
		// this call. It passes the table, the project name, the icon index, the coordinates and
		// value3 to GestisciProjectActivity.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView < ? > parent, View view, int position, long id) {

            numevento = position;

            Intent i = new Intent(getBaseContext(), GestisciProjectActivity.class);
            i.putExtra("Value1", value1);
            i.putExtra("Value2", htmDettTab[numevento]); // tabella Common o Custom
            i.putExtra("Value3", htmDettOgg[numevento]);  // progetto
            i.putExtra("Value4", htmDettNumAlb[numevento]);  // numalb
            i.putExtra("Value5", latitudine);
            i.putExtra("Value6", longitudine);
            i.putExtra("Value7", value3);
            startActivityForResult(i, REQUEST_GESTISCI);
		}
		});
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);

		}
		else {
            // With both archives empty, a toast is shown and the list and the map button are
            // hidden.
            Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
            listView.setVisibility(View.GONE);
            buttonMapglobal.setVisibility(View.GONE);
            return false;
        }

        return true;
    }

    /**
     * Builds an import list of two fixed projects, both tagged "Common", with fixed names, element
     * counts and icon indexes. A tap opens ServerImportActivity under REQUEST_SERVER with the same
     * extras layout as the project lists.
     */
    public boolean serverGruppi() {

        int j = 2;

        if (j == 0) {
            Toast.makeText(getBaseContext(), Html.fromHtml("Nessun Progetto Importabile dal Server Web"), Toast.LENGTH_LONG).show();
            listView.setVisibility(View.GONE);
        } else {
            Toast.makeText(getBaseContext(), Html.fromHtml("Scegli il Progetto da Importare"), Toast.LENGTH_LONG).show();
            htmlist = new CharSequence[j];
            htmDettTab = new String[j];
            htmDettOgg = new String[j];
            htmDettNumAlb = new int[j];
            htmContrec = new int[j];

            List<HashMap<String, CharSequence>> aList = new ArrayList<HashMap<String, CharSequence>>();

            int k = 0;
            // The two entries use icon indexes 1 and 0, looked up in CommVariables.getIcons() like
            // the database rows.
            htmDettNumAlb[k] = 1;
            htmDettOgg[k] = "GiardiniBO";
            htmContrec[k] = 10;
            htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(13573405 + k * 256) +
                    "'>PROGETTO nel SERVER: " + (k+1) + "<b></font><br /><font color='#026C27'>" + htmDettOgg[k] +
                    "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + htmContrec[k] + " elementi)</font>");
            htmDettTab[k] = "Common";
            HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
            hm.put("listext", htmlist[k]);
            hm.put("tree", Integer.toString(CommVariables.getIcons()[htmDettNumAlb[k]]));
            aList.add(hm);
            k++;
            htmDettNumAlb[k] = 0;
            htmDettOgg[k] = "GiardiniMargherita";
            htmContrec[k] = 8;
            htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(13573405 + k * 256) +
                    "'>PROGETTO nel SERVER: " + (k+1) + "<b></font><br /><font color='#026C27'>" + htmDettOgg[k] +
                    "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + htmContrec[k] + " elementi)</font>");
            htmDettTab[k] = "Common";
            HashMap<String, CharSequence> hm1 = new HashMap<String, CharSequence>();
            hm1.put("listext", htmlist[k]);
            hm1.put("tree", Integer.toString(CommVariables.getIcons()[htmDettNumAlb[k]]));
            aList.add(hm1);


            String[] from = {"tree", "listext"}; // immagine e stringa, colonna di sinistra
            int[] to = {R.id.gestisci_icona, R.id.lineView};
            SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.gestisci_listitemfig, from, to);

            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (data instanceof CharSequence && view instanceof TextView) {
                        ((TextView) view).setText((CharSequence) data);
                        return true;
                    }
                    return false;
                }
            });

            listView.setClickable(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    numevento = position;

                    Intent i = new Intent(getBaseContext(), ServerImportActivity.class);
                    i.putExtra("Value1", value1);
                    i.putExtra("Value2", htmDettTab[numevento]); // tabella Common o Custom
                    i.putExtra("Value3", htmDettOgg[numevento]);  // progetto
                    i.putExtra("Value4", htmDettNumAlb[numevento]);  // numalb
                    i.putExtra("Value5", latitudine);
                    i.putExtra("Value6", longitudine);
                    i.putExtra("Value7", value3);
                    startActivityForResult(i, REQUEST_SERVER);
                }
            });
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
        }

        return true;
    }

    /**
     * Lists the files in the Download folder under external storage whose names start with "proj_"
     * and do not end with "journal". Each row shows the file name, its modification date and its
     * size; a tap opens ArchiveImportActivity under REQUEST_ARCHIVE. It always returns true, even
     * when nothing is found.
     */
    public boolean downloadGruppi() {
        final String addedDir= "Download";
        FilenameFilter filter;
        List<HashMap<String, CharSequence>> aList = new ArrayList<HashMap<String, CharSequence>>();
        File[] files;
        File direct = new File(Environment.getExternalStorageDirectory() + File.separator + addedDir);
        filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Both tests use the lower-cased name, so "PROJ_Parco.db" is accepted and
                // "proj_parco.db-journal" is rejected.
                return name.toLowerCase().startsWith("proj_") && !name.toLowerCase().endsWith("journal");
            }
        };
        files = direct.listFiles(filter);
        // listFiles restituisce null se la cartella non esiste o non è leggibile
        int j = (files == null) ? 0 : files.length;
        // j is 0 both for an empty folder and for a null listing, and both cases lead to the toast
        // in the else branch.
        if (j != 0) {

            Toast.makeText(getBaseContext(), Html.fromHtml("Scegli il Progetto da Importare"), Toast.LENGTH_LONG).show();
            htmlist = new CharSequence[j];
            htmDettTab = new String[j];
            htmDettOgg = new String[j];
            htmDettNumAlb = new int[j];
            htmContrec = new int[j];

            // Applied to each file's lastModified milliseconds, this gives a day/month/year
            // creation line.
            SimpleDateFormat datait = new SimpleDateFormat("dd/MM/yyyy");

            for (int i=0; i < files.length; i++) {
                // Unlike the project lists, the archive icon value is used directly as the image
                // resource at the "tree" key, not as an index into getIcons(), and it is sent as
                // Value4.
                htmDettNumAlb[i] = CommVariables.getArchIcon();
                htmDettOgg[i] = files[i].getName();
                // Counts are set to 0 and are not shown in download rows.
                htmContrec[i] = 0;
                htmDettTab[i] = "Custom";
                htmlist[i] = Html.fromHtml("<font color='#" + Integer.toHexString(13573405 + i * 256) +
                        "'>PROGETTO nella Cartella DOWNLOAD: " + (i+1) + "<b></font><br /><font color='#a46323'>" + htmDettOgg[i] +
                        "</font><br /><font color='#5a5d63'>data creaz.: " + datait.format(files[i].lastModified()) +
                        "<br />dimensioni: " + Formatter.formatFileSize(this,files[i].length()) + "</font>");
                HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
                hm.put("listext", htmlist[i]);
                hm.put("tree", Integer.toString(htmDettNumAlb[i]));
                aList.add(hm);
            }

            String[] from = {"tree", "listext"}; // immagine e stringa, colonna di sinistra
            int[] to = {R.id.gestisci_icona, R.id.lineView};
            SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.gestisci_listitemfig, from, to);

            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (data instanceof CharSequence && view instanceof TextView) {
                        ((TextView) view).setText((CharSequence) data);
                        return true;
                    }
                    return false;
                }
            });

            listView.setClickable(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    numevento = position;

                    // ArchiveImportActivity receives the file name, not a project name, under
                    // Value3.
                    Intent i = new Intent(getBaseContext(), ArchiveImportActivity.class);
                    i.putExtra("Value1", value1);
                    i.putExtra("Value2", htmDettTab[numevento]); // tabella Custom
                    i.putExtra("Value3", htmDettOgg[numevento]);  // nome del file
                    i.putExtra("Value4", htmDettNumAlb[numevento]);  // numalb
                    i.putExtra("Value5", latitudine);
                    i.putExtra("Value6", longitudine);
                    i.putExtra("Value7", value3);
                    startActivityForResult(i, REQUEST_ARCHIVE);
                }
            });
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);

        } else {
            Toast.makeText(getBaseContext(), Html.fromHtml("Nessun Progetto Importabile dalla Cartella Download"), Toast.LENGTH_LONG).show();
            listView.setVisibility(View.GONE);
        }
        return true;
    }

	/**
	 * Same list building as the remote half of tuttiGruppi, restricted to "Common" rows. On an
	 * empty result it hides only the list, not the map button, and returns false.
	 */
	public boolean commonGruppi() {
		
		DbInterface db= new DbInterface(getBaseContext());
		List<DbCommonlocTrace> events = db.getProjectCommonlocs();
		int j=events.size();
		db.close();
		if (j >= 1) {
			int k=0, pro=0;
			
			htmlist = new CharSequence[j]; 
			htmDettTab = new String[j];
			htmDettOgg = new String[j];
			htmDettNumAlb = new int[j];
	        

	        List<HashMap<String, CharSequence>> aList = new ArrayList<HashMap<String, CharSequence>>();

		   for(DbCommonlocTrace cn : events) {	
            if (cn.getContrec() > 1) {
                htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(13573405 + k * 256) +
                        "'>PROGETTO REMOTO: " + (pro+1) + "<b></font><br /><font color='#026C27'>" + cn.getPar3() +
                        "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContrec() +
                        " elementi)</font>");
            } else {
                htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(13573405 + k * 256) +
                        "'>PROGETTO REMOTO: " + (pro + 1) + "<b></font><br /><font color='#026C27'>" + cn.getPar3() +
                        "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContrec() +
                        " elemento)</font>");
            }

			htmDettTab[k]="Common";
			htmDettOgg[k]=cn.getPar3();
			htmDettNumAlb[k]=cn.getPar8();
	        HashMap<String, CharSequence> hm=new HashMap<String, CharSequence>();				    
	        hm.put("listext", htmlist[k]);
	        hm.put("tree", Integer.toString(CommVariables.getIcons()[htmDettNumAlb[k]]));
	        aList.add(hm);
	
            k++;
            pro++;
		   }


			String[] from={"tree","listext"}; // immagine e stringa, colonna di sinistra
			int[] to={R.id.gestisci_icona,R.id.lineView};			  
			SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.gestisci_listitemfig, from, to);
			  
			adapter.setViewBinder(new SimpleAdapter.ViewBinder(){
		   	@Override
		   	public boolean setViewValue(View view, Object data,
		   	String textRepresentation) {
			    if(data instanceof CharSequence && view instanceof TextView){
			    	((TextView)view).setText((CharSequence)data);
			    	return true;
			    }
			    return false;
		   	} 
		   	}); 
		   			 			 
	 		listView.setClickable(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView < ? > parent, View view, int position, long id) {
		
                    numevento = position;
                    Intent i = new Intent(getBaseContext(), GestisciProjectActivity.class);
                    i.putExtra("Value1", value1);
                    i.putExtra("Value2", htmDettTab[numevento]); // tabella Common
                    i.putExtra("Value3", htmDettOgg[numevento]);  //progetto
                    i.putExtra("Value4", htmDettNumAlb[numevento]);  //numalb
                    i.putExtra("Value5",  latitudine);
                    i.putExtra("Value6",  longitudine);
                    i.putExtra("Value7", value3);
                    startActivityForResult(i, REQUEST_GESTISCI);
				}
			});
            listView.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);

		}
		else {
            Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
            listView.setVisibility(View.GONE);
            return false;
		}

		return true;
	}
	
	/**
	 * Lists only local ("Custom") projects. It is used by the Gestisci left button and by onResume
	 * in Gestisci and Esporta. Each row opens GestisciProjectActivity with value1, so the detail
	 * screen receives the current mode.
	 */
	public boolean customGruppi() {

        DbInterface db= new DbInterface(getBaseContext());
        db.createTableCustomlocs();
        List<DbCustomlocTrace> alarms = db.getProjectCustomlocs();
        int r=alarms.size();
        db.close();

        if (r >= 1) {
            int k=0, pro=0;
			htmlist = new CharSequence[r]; 
			htmDettTab = new String[r];
			htmDettOgg = new String[r];
			htmDettNumAlb = new int[r];

            List<HashMap<String, CharSequence>> aList = new ArrayList<HashMap<String, CharSequence>>();

		   for(DbCustomlocTrace cn : alarms) {
			   if (cn.getContlec() > 1) {
                   htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(13573405 + k * 256) +
                           "'>PROGETTO LOCALE: " + (pro+1) + "<b></font><br /><font color='#a46323'>" + cn.getPal3() +
                           "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContlec() + " elementi)</font>");
               } else {
                   htmlist[k] = Html.fromHtml("<font color='#" + Integer.toHexString(13573405 + k * 256) +
                           "'>PROGETTO LOCALE: " + (pro+1) + "<b></font><br /><font color='#a46323'>" + cn.getPal3() +
                           "</font> &nbsp;&nbsp; <font color='#5a5d63'>( " + cn.getContlec() + " elemento)</font>");
               }
			   	htmDettTab[k]="Custom";
			    htmDettOgg[k]=cn.getPal3();
			    htmDettNumAlb[k]=cn.getPal8();
			    HashMap<String, CharSequence> hm=new HashMap<String, CharSequence>();				    
			    hm.put("listext", htmlist[k]);
			    hm.put("tree", Integer.toString(CommVariables.getIcons()[htmDettNumAlb[k]]));
			    aList.add(hm);

                k++;
                pro++;
		   }		   
		   
			  String[] from={"tree","listext"}; // immagine e stringa, colonna di sinistra
			  int[] to={R.id.gestisci_icona,R.id.lineView};			  
			  SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.gestisci_listitemfig, from, to);
			  
			  adapter.setViewBinder(new SimpleAdapter.ViewBinder(){
		   	   @Override
		   	   public boolean setViewValue(View view, Object data,
		   	   String textRepresentation) {
			    if(data instanceof CharSequence && view instanceof TextView){
			    	((TextView)view).setText((CharSequence)data);
			    	return true;
			    }
			    return false;
		   	   } 
		   	   }); 
		   
	 		listView.setClickable(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView < ? > parent, View view, int position, long id) {
		
                    numevento = position;

                    Intent i = new Intent(getBaseContext(), GestisciProjectActivity.class);
                    i.putExtra("Value1", value1);
                    i.putExtra("Value2", htmDettTab[numevento]); // tabella Custom
                    i.putExtra("Value3", htmDettOgg[numevento]);  //progetto
                    i.putExtra("Value4", htmDettNumAlb[numevento]);  //numalb
                    i.putExtra("Value5",  latitudine);
                    i.putExtra("Value6",  longitudine);
                    i.putExtra("Value7", value3);
                    startActivityForResult(i, REQUEST_GESTISCI);
				}
			});
            listView.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);
		
		}
		else {
            Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
            listView.setVisibility(View.GONE);
			return false;
		}

		return true;	 
	}

    /**
     * Looks up a project's group rows in the table named by swit and returns Par1 or Pal1
     * truncated to int, but only when exactly one row matches. With zero or several matches, or a
     * swit that is neither "Common" nor "Custom", it returns 0.
     */
    public int estraiIconaProgetto (String swit, String myProject) {

        int numIcon=0;

        if (swit.equals("Common")){
            DbInterface db= new DbInterface(getBaseContext());
            List<DbCommonlocTrace> events = db.getOnlygroCommonlocs(myProject,"0000",false);

            int j=events.size();
            db.close();
            if (j == 1){
                for(DbCommonlocTrace cn : events) {
                    numIcon = (int) cn.getPar1();
                }
                return numIcon;
            }
        } else if (swit.equals("Custom")){
            DbInterface db= new DbInterface(getBaseContext());
            db.createTableCustomlocs();
            List<DbCustomlocTrace> alarms = db.getOnlygroCustomlocs(myProject,"0000",false);
            int r=alarms.size();
            db.close();
            if (r == 1){
                for(DbCustomlocTrace cn : alarms) {
                    numIcon = (int) cn.getPal1();
                }
                return numIcon;
            }
        }
        return numIcon;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds: 3725000 gives 1 h, 2 min, 5 s, shown as
     * "01:02:05". Hours do not wrap at 24, so 90000000 gives "25:00:00", and %02d only pads, so
     * 100 hours print as "100:00:00".
     */
    private static String formatElapsed(long millis) {
        long hr = TimeUnit.MILLISECONDS.toHours(millis);
        long min = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hr));
        long sec = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
        return String.format("%02d:%02d:%02d", hr, min, sec);
    }

    /**
     * Reads every track and merges consecutive tracks that share the year of getPat1, summing
     * distance (getPat8) and time (getPat9) per year. It also records the largest yearly sums for
     * bar scaling and shows one row per year through MobileArrayAdapter. A tap sends "Trace" and
     * the year to GestisciProjectActivity. It returns false and hides the list and the map button
     * when there are no tracks.
     */
    public boolean tutteTracce() {

        DbInterface db= new DbInterface(getBaseContext());
        List<DbCamminlocTrace> track = db.getAllCamminlocs(false);
        int j=track.size();
        db.close();

        if (j != 0){

            // Sized to the track count, which bounds the number of year groups; only slots 0..k
            // are filled.
            htmTrace = new String[j];
            htmTotDistance = new float[j];
            htmElapsedTime = new long[j];
            int k=0;

            List<HashMap<String, CharSequence>> aList = new ArrayList<HashMap<String, CharSequence>>();
            SimpleDateFormat data = new SimpleDateFormat("dd/MM/yyyy '<br />ore' kk:mm");
            SimpleDateFormat dataeora = new SimpleDateFormat("dd/MM/yy");
            SimpleDateFormat ora = new SimpleDateFormat("kk:mm");
            // The year is taken from getPat1 as milliseconds, wrapped in a java.sql.Date, which
            // SimpleDateFormat formats like any java.util.Date.
            SimpleDateFormat annoit = new SimpleDateFormat("yyyy");
            SimpleDateFormat meseit = new SimpleDateFormat("MM");
            htmDistMax=0f;
            htmTimMax=0;

            // raggruppa le tracce per anno sommando distanza e tempo
            htmTrace[k]="";
            // Slot 0 starts as the empty string, so the first track fills it without moving k, and
            // each later change of year moves k on by one. Only adjacent tracks merge, so the
            // order matters: years A, A, B with distances 3, 4, 5 give two groups, 7 and 5; A, B,
            // A gives three rows, with A twice.
            for(DbCamminlocTrace cn : track) {
                    totDistance = cn.getPat8();
                    elapsedTime = cn.getPat9();
                    annoExtr = annoit.format(new Date(cn.getPat1()));

                    if (!annoExtr.equals(htmTrace[k])){
                        if (htmTrace[k]=="") {
                        } else {
                            k++;
                        }
                        htmTrace[k]=annoExtr;
                        htmTotDistance[k] = totDistance;
                        htmElapsedTime[k] = elapsedTime;
                    } else {
                        htmTotDistance[k] = htmTotDistance[k] + totDistance;
                        htmElapsedTime[k] = htmElapsedTime[k] + elapsedTime;
                    }

                    // The maxima are checked after every update, so they end as the largest group
                    // totals and are used as denominators in getView.
                    if (htmDistMax < htmTotDistance[k]){
                        htmDistMax=htmTotDistance[k];
                    }
                    if (htmTimMax < htmElapsedTime[k]){
                        htmTimMax=htmElapsedTime[k];
                    }
                }

            // htmAnno has exactly k+1 labels, one per group, so the list shows year rows, not
            // tracks, and row positions match htmTrace indexes.
            htmAnno = new String[k+1];
            for (int m=0; m <= k; m++) {
                htmAnno[m] = "Anno<br />" + htmTrace[m];
            }

            listView.setClickable(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView < ? > parent, View view, int position, long id) {

                    numevento = position;
                    Intent i = new Intent(getBaseContext(), GestisciProjectActivity.class);
                    i.putExtra("Value1", value1);
                    i.putExtra("Value2", "Trace");
                    // The year string of the tapped group is sent as Value3; no coordinates are
                    // passed for tracks.
                    i.putExtra("Value3", htmTrace[numevento]);  //anno
                    i.putExtra("Value7", value3);
                    startActivityForResult(i, REQUEST_GESTISCI);
                }
            });

            // The same button views are looked up again, and the side buttons are hidden while the
            // year list is shown.
            buttonMapglobal = (Button) findViewById(R.id.button_mapglobal);
            buttonSx = (Button) findViewById(R.id.button_sx);
            buttonDx = (Button) findViewById(R.id.button_dx);
            buttonSx.setVisibility(View.GONE);
            buttonDx.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // The adapter reads htmTotDistance, htmElapsedTime and both maxima from the activity
            // while drawing, so those fields must stay filled while this list is on screen.
            listView.setAdapter(new MobileArrayAdapter(this, htmAnno));

        }else {
            Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
            listView.setVisibility(View.GONE);
            buttonMapglobal.setVisibility(View.GONE);
            return false;
        }
        return true;
    }

    // Estende ArrayAdapter con metodo getView per personalizzare View per ogni entry
    public class MobileArrayAdapter extends ArrayAdapter<String> {
        /**
         * Context used to obtain the LayoutInflater, and the label array drawn as row text; row
         * positions index both values and the activity's per-year arrays.
         */
        private final Context context;
        private final String[] values;

        /**
         * The layout given to the superclass is the same one getView inflates; getView builds
         * every row itself.
         */
        public MobileArrayAdapter(Context context, String[] values) {
            super(context, R.layout.gestisci_listitemtracce, values);
            this.context = context;
            this.values = values;
        }

        /**
         * Inflates a new row on every call without reusing convertView. It fills in the year
         * label, the walking icon, the distance and time texts, and sets two bar widths relative
         * to the screen width.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Ottiene gestisci_listitemtracce xml e lo rende un View
            View rowView = inflater.inflate(R.layout.gestisci_listitemtracce, parent, false);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.gestisci_icona);
            TextView textView = (TextView) rowView.findViewById(R.id.lineView);
            TextView distView = (TextView) rowView.findViewById(R.id.distView);
            View barunoView = rowView.findViewById(R.id.barrauno);
            TextView elapsView = (TextView) rowView.findViewById(R.id.elapsView);
            View bardueView = rowView.findViewById(R.id.barradue);

            textView.setText(Html.fromHtml(values[position]));
            imageView.setImageResource(CommVariables.getWalkIcon());

            // The screen size is read on every call and stored in the activity's fields.
            widthScreen = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
            heightScreen = getApplicationContext().getResources().getDisplayMetrics().heightPixels;

            // Each ratio compares this year with the largest year, so the largest year gets a
            // full-length bar. If a maximum is 0, the ratio is 0/0, which is NaN; Math.round then
            // yields 0, and the minimum width below applies.
            float prdist= htmTotDistance[position]/htmDistMax;  //parte in [0,1]
            float prelap= (float) htmElapsedTime[position]/htmTimMax;  //parte in [0,1]

            // larghezza delle barre proporzionale al 45% dello schermo
            int widthDist= Math.round((widthScreen*45)/100*prdist);
            // The integer part is computed first: a 1080-pixel screen gives 1080*45/100 = 486, and
            // a ratio of 0.5 then gives a 243-pixel bar.
            int widthElap= Math.round((widthScreen*45)/100*prelap);
            // A 6-pixel minimum keeps a bar visible for very small years and for the NaN case.
            if (widthDist < 6) { widthDist= 6; }
            if (widthElap < 6) { widthElap= 6; }

            // The distance text comes from CommInterface.distFloat and is parsed as HTML.
            distView.setText(Html.fromHtml(CommInterface.distFloat(htmTotDistance[position],getBaseContext())));

            elapsView.setText(Html.fromHtml(formatElapsed(htmElapsedTime[position])));

            // The bars' layout params are cast to RelativeLayout.LayoutParams, so the bar views
            // must sit in a RelativeLayout in gestisci_listitemtracce; only the width is changed.
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)
                    barunoView.getLayoutParams();
            params1.width = widthDist;
            barunoView.setLayoutParams(params1);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)
                    bardueView.getLayoutParams();
            params2.width = widthElap;
            bardueView.setLayoutParams(params2);

            return rowView;
        }


    }

	
}
