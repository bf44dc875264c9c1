/*
 * Imports a project archive from the download folder into the current database, then removes
 * duplicate records. onCreate checks the network, takes the archive name from the intent extras,
 * requires the "Proj_" prefix, calls mergeDbImage and finishes. mergeDbImage saves the database
 * path held in CommVariables and points it at the archive while one DbInterface checks and
 * upgrades the custom table's column count. It then restores the saved path before opening the
 * DbInterface that merges. That order matters: each handle is opened only after the path it should
 * see has been set.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * Importazione dati archivio
 */
public class ArchiveImportActivity extends Activity {

	private String addedDs;												// archivio
	private SharedPreferences prefs;
	/**
	 * The archive name must contain this prefix, and the project name is cut from its first
	 * occurrence onward.
	 */
	private static String ADDED_PREFIX ="Proj_";
	/**
	 * Folder under external storage where the archive file is read from.
	 */
	private static String ADDED_DIR ="Download";
	private static String BLOC_IMPORT ="200000";
	private String bloccoMinimo;
	private TextView outputView;
	private TextView testataView;
	private EditText opzioni;
	private int indSegment;
	private ListView listView;
	private String[] record;
	private Button notifica;
	private String datiOpzionali;
	private String project;
	private String value1;
	private String value2;
	private String value3;
	private boolean dettaglio;
	private CharSequence[] htmlist;
	private Bitmap dettImm;
	private String numeroOrdine;
	/**
	 * Created in onCreate, shown by mergeDbImage and dismissed in onDestroy.
	 */
	private ProgressDialog Dialog;
	/**
	 * Read only by mergeDbImage to choose the dialog text: 0 names the project, 1 uses the
	 * singular, 2 or more the plural.
	 */
	private int numElem = 0;
	private int numevento;
	private String[][] campo;
	
	// ---------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_export);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Se no network...
        if (!checkNetwork())  {
        	Toast.makeText(getBaseContext(), "L' IMPORTAZIONE E' POSSIBILE SOLO IN PRESENZA DELLA CONNESSIONE",Toast.LENGTH_LONG).show();
        	finish();
        	return;
		}
      
        Dialog = new ProgressDialog(this);

        indSegment = 0;
        
        testataView = (TextView) findViewById(R.id.testataView);
		testataView.setText(Html.fromHtml("<font color='#000000'>Importazione</font>"));

		outputView = (TextView) findViewById(R.id.outputView); 
		
	    listView = (ListView) findViewById(R.id.mainListView);
	    opzioni = (EditText) findViewById(R.id.edit_opzioni);
	    opzioni.setVisibility(View.GONE);						// area dati opzionali
	    
	    notifica = (Button) findViewById(R.id.notifica);
	    notifica.setText("Importa");
	    notifica.setVisibility(View.GONE);
		notifica.setFocusableInTouchMode(true);
		notifica.requestFocus();
	    
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			value1 = extras.getString("Value1");
			value2 = extras.getString("Value3");
			value3 = extras.getString("Value3");
		}

		// The archive file name comes from the Value3 extra.
		if (value3 != null) {
			addedDs = value3;
		}

		// Verifico il nome del progetto
		int delim = addedDs.indexOf(ADDED_PREFIX);
		// For example "backup_Proj_Boschi.db" gives project "Proj_Boschi.db"; a name without the
		// prefix ends the activity with no import.
		if (delim < 0)  {
			finish();
			return;
		} else {
			project = addedDs.substring(delim);
		}

        Toast.makeText(getBaseContext(),Html.fromHtml("In corso importazione del <font color='#42ff00'>Progetto "
            		+ project + "</font>"),Toast.LENGTH_LONG).show();
		    	        
		// The hidden options field holds the archive name.
		opzioni.setText(addedDs);

        // effettua l'importazione
	    mergeDbImage(project, ADDED_DIR, addedDs);
        
        // The merge above has already completed in this method, so the activity closes at once and
        // onDestroy removes the dialog.
        finish();

	}
	  
	@Override
	protected void onStart() {
	    super.onStart();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
        if (Dialog != null && Dialog.isShowing()) {
            Dialog.dismiss();
        }
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean gestito = false;
		// Back in detail mode restores the list, hides the button and output, and consumes the
		// event; any other key goes to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dettaglio)  {	
				listView.setVisibility(View.VISIBLE);
				notifica.setVisibility(View.GONE);
				outputView.setVisibility(View.GONE);
				dettaglio = false;
				return true;				// Se gestito l' evento here....
			}
		}	
		if (!gestito) {
			gestito = super.onKeyDown(keyCode, event);
		}
        return gestito;
    }	

	/** Check della rete
	 * 
	 * @return
	 */
	
	public boolean checkNetwork()  {
		boolean result = false;
				
		ConnectivityManager conMgr =  (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo tele = conMgr.getActiveNetworkInfo();
		// Gives true only when an active network exists and is both available and connected; no
		// active network gives false.
		if (tele != null  && tele.isAvailable() && tele.isConnected())  {
				result = true;
		} else {
				result = false;
		}
		return result;
	}
	
	/** check livello Database
	 * 
	 */
    public void verifyDbLevel() {
		// check livello DB nella IMPORT
		DbInterface db = new DbInterface(this);
	    // Shows the level reported by a fresh DbInterface.
	    Toast.makeText(getBaseContext(), "Livello: " + db.level(),Toast.LENGTH_LONG).show();
 }
	
	/**
	 * Richiamo del Analisi archivio con progress bar
	 */

	public void mergeDbImage(String project, String addedDir, String addedDs) {
        // The message is set before show, so the dialog appears with the right singular or plural
        // text.
        if (numElem < 1)  {
            Dialog.setMessage(Html.fromHtml("In corso importazione del progetto <font color='#a46323'>" + project +
                    "</font> ..."));
        } else if (numElem < 2) {
            Dialog.setMessage(Html.fromHtml("Importazione in corso  di <font color='#42ff00'>" + numElem +
                    "</font> elemento..."));
        } else {
            Dialog.setMessage(Html.fromHtml("Importazione in corso  di <font color='#42ff00'>" + numElem +
                    "</font> elementi..."));
        }
        // The dialog is indeterminate and cancelable; everything after it runs synchronously in
        // this method.
        Dialog.setIndeterminate(true);
        Dialog.setCancelable(true);
        Dialog.show();
 
        // Salva Dbase attuale
        String dbAttuale = CommVariables.getDbase();

        // Tasforma il nuovo nome con il percorso
       	CommVariables.setDbaseAux(addedDir, addedDs);
       
       	// check livello DB nella IMPORT
		DbInterface db = new DbInterface(this);
	    // This handle is opened after the path points at the archive. Fewer than 12 custom columns
	    // triggers one downloadUpdate and a recount.
	    int fieldNumber = db.getTableCustomFieldsCount();
	    if (fieldNumber < 12) {
	    	db.downloadUpdate();
	    	fieldNumber = db.getTableCustomFieldsCount();		// Rilegge il numero di colonne
	    }
	    // Closed before the saved path is restored, so the merge uses a new handle.
	    db.close();
	    
        // ricupera Dbase rispetto al backup
       	CommVariables.setDbase(dbAttuale);
       
       	// lancia il merge
	    db = new DbInterface(this);
	    
        // Only exactly 12 columns is accepted. For example, 11 upgraded to 12 merges, while 13 is
        // refused with a toast.
        if (fieldNumber == 12) {
        	// To SDcard
        	db.mergeDb(Environment.getExternalStorageDirectory() + File.separator + addedDir + File.separator + addedDs);
        	Toast.makeText(getBaseContext(),Html.fromHtml("Importazione effettuata con successo: "
        			+ "con <font color='#42ff00'>la funzione MOSTRA</font> potrai vedere tutti i dettagli!"),Toast.LENGTH_LONG).show();
        } else {
        	 Toast.makeText(getBaseContext(),Html.fromHtml("Importazione non effettuabile"),Toast.LENGTH_LONG).show();
        }
        db.close();

       	// Rimuove duplicati
    	db = new DbInterface(this);
	    // All custom records are fetched with the false flag for the duplicate pass.
	    List<DbCustomlocTrace> events = db.getAllCustomlocs(false);
	    db.close();

	    // Empty keys and date 0 start the pass. The first record is deleted only if its three keys
	    // are empty strings and its date is 0 or less.
	    String oldDettProj = "";
	    String oldDettGru = "";
	    String oldDettTit = "";
	    int DettInd;
		String DettProj;
		String DettGru;
		String DettTit;
		long DettDatagg = 0;	
		long oldDettDatagg=0;

	    // Each record is compared only with the last record kept. Example: kept (P,G,T,500), then
	    // (P,G,T,400) is deleted, and (P,G,T,600) is kept and becomes the new reference.
	    for (DbCustomlocTrace cn : events) {
				DettInd = cn.getIDP();
				DettProj = cn.getPal3();
				DettGru = cn.getPal4();
				DettTit = cn.getPal5();
				DettDatagg = cn.getPal11();

				if (oldDettProj.equals(DettProj)  && oldDettGru.equals(DettGru) && oldDettTit.equals(DettTit)
						 && oldDettDatagg >= DettDatagg) {
						db.deleteCustomloc(DettInd);
				} else {
					oldDettProj = DettProj;
					oldDettGru = DettGru;
					oldDettTit = DettTit;
					oldDettDatagg = DettDatagg;
					// A kept record with date 0 gets its date set through updateDateCustomloc.
					if (DettDatagg == 0) {
						db.updateDateCustomloc(DettInd);
					}
				}
		}
 	}
	
}
