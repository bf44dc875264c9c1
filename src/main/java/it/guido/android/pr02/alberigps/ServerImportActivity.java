/*
 * Downloads the records of a named project from a remote script, block by block, and stores them
 * in the local commonlocs table. primaImportazione sends the project name, a block size and the
 * progress token "0000". DownloadWebPageTask posts these and passes the reply to presentaz. A
 * reply headed NUMORD=dddd; stores its records and requests the next block with dddd as the new
 * token. TOTREC=dddd; stores the last block and reports the total, while NORECS; or any other
 * reply ends the import; each of these endings opens GestisciRootActivity with Value1 "Importa"
 * and finishes. visualizator and onKeyDown offer a list and a detail view over the same parsed
 * arrays.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

// CODICE JAVA: ServerImportActivtity

public class ServerImportActivity extends Activity {
	
	/**
	 * Block size sent as bloccoMinimo; it is kept as text because it is only ever sent as a form
	 * value.
	 */
	private static String BLOC_IMPORT = "200000";	// Blocco dimensionale importazione
	
	private String value1;					// acquisito da precedente activity
	/**
	 * Project name from the Value3 extra; it replaces the default text of the field.
	 */
	private String value3;					// acquisito da precedente activity
	private String datiOpzionali;			// progetto da importare
	private String bloccoMinimo;			// dimensione massima di importazione
	/**
	 * Four-character progress token: "0000" for the first request, then the digits of the latest
	 * NUMORD header.
	 */
	private String numeroOrdine;			// numero progressione importazione
	
    private Button notifica;
	private EditText opzioni;
	/**
	 * Bitmap decoded from field 6 of the record being stored; each record overwrites it.
	 */
	private Bitmap dettImm;					// dettaglio immagine
	
	private TextView testataView, outputView;
	private ListView listView;
	
	private String[] record;
	/**
	 * Records of the last parsed reply and their ']'-split fields. ripristinaGruppoLocale and
	 * visualizator both overwrite these arrays, and the list click listener reads them.
	 */
	private String[][] campo;				// array di stringhe dei dati di un elemento
    /**
     * Count read from the latest NUMORD or TOTREC header.
     */
    private int numElem;					// numero elemento importati
	/**
	 * Replies handled since onCreate. primaImportazione does not reset it; it decides whether the
	 * dialog is shown and caps the chain at 1000 replies.
	 */
	private int indSegment;					// segmento (ramificazioni) della importazione
    /**
     * List position of the record shown in the detail view.
     */
    private int numevento;					// numero dell'evento
	private CharSequence[] htmlist;
	/**
	 * True while a detail is open; it makes the back key return to the list.
	 */
	private boolean dettaglio;				// Flag dettaglio acceso
	
	private ProgressDialog Dialog;	// Barra di avanzamento

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_export);
        
        // Without a connected network the activity closes before the dialog and views are set up.
        if (!checkNetwork()){
        	Toast.makeText(getBaseContext(),
        			"L' IMPORTAZIONE E' POSSIBILE SOLO IN PRESENZA DELLA CONNESSIONE",
        			Toast.LENGTH_LONG).show();
        	finish();
        	return;
        }
        
//        Barra di avanzamento
        Dialog = new ProgressDialog(ServerImportActivity.this);
        
//      segmento (ramificazioni)
        indSegment = 0;

//      Crea DB se non esistente
		DbInterface db = new DbInterface(this);
		// Makes sure commonlocs exists before any block is written to it.
		db.createTableCommonlocs(); 
		db.close();
		
	    testataView = (TextView) findViewById(R.id.testataView);
        testataView.setText(Html.fromHtml(
        		"<font color='#000000'>Importazione</font>"));
        outputView = (TextView) findViewById(R.id.outputView);
        listView = (ListView) findViewById(R.id.mainListView);
        opzioni = (EditText) findViewById(R.id.edit_opzioni);
        notifica = (Button) findViewById(R.id.notifica);
        notifica.setText("Importa");
        // Unlike the export screen, the button starts visible, so a name can be typed and the
        // import retried.
        notifica.setVisibility(View.VISIBLE);

// Progetto standard
	    
        opzioni.setText(Html.fromHtml("<font color='#5a5d63'>standard</font>"));

		notifica.setFocusableInTouchMode(true);
	    notifica.requestFocus();
	    
	    // The "standard" text set above is replaced at once by value3. With no extras, value3 is
	    // null, the field ends up empty, and primaImportazione only shows the missing-data toast.
	    Bundle extras = getIntent().getExtras();
	    if (extras !=null)
	    { 
	    	value1 = extras.getString("Value1");
	    	value3 = extras.getString("Value3");
	    };

//      Progetto
	    opzioni.setText(value3);
	    
	    // The first import starts immediately with the received name.
	    primaImportazione();
	    
//        Operatori OnFocusChange vengono chiamati ogni volta, anche più di una volta, 
//        quando il focus cambia. Per poter abilitare click bisogna aggiungere il listener:		

//      Funzione che prepara alla importazione quando viene perduto il focus
		opzioni.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Losing focus resends the request for the current text, starting from token "0000".
            public void onFocusChange(View v, boolean hasFocus) {
               if(!hasFocus) 
                 primaImportazione();
               };
           });
		
//      Funzione di richiamo alla importazione
		notifica.setOnClickListener(new View.OnClickListener() {
            // A click restarts the import from the first block.
            public void onClick(View v){
            	
        	    // PRIMA VISUALIZZAZIONE - SELEZIONE GRUPPO
        	    
            	primaImportazione();
            	
            }
        });
		
    } 

    
    @Override
    protected void onStart() {
      super.onStart();
      
      // The activity is about to become visible.
    }
    
    @Override
    protected void onStop() {
      super.onStop();
      
      // Leaving the screen closes the dialog and finishes the activity.
      Dialog.dismiss();
      
      // The activity is no longer visible (it is now "stopped")
      finish();
    }
    
//    Configurazione del tastierino back

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is intercepted only while a detail is open: it shows the list again and hides the
		// detail and the button.
		if (
				        (keyCode == KeyEvent.KEYCODE_BACK)
		            && (dettaglio)
	            ){
			
			// Nel dettaglio di un evento
			
			listView.setVisibility(View.VISIBLE);
            notifica.setVisibility(View.GONE);
            outputView.setVisibility(View.GONE);
			dettaglio = false;
			
			return true;
			
		} else {
		
		// In every other case the key gets its default handling, so back leaves the activity.
		return super.onKeyDown(keyCode, event);
		
		}
	}

    
    public void readWebpage() {    	
       DownloadWebPageTask task=new DownloadWebPageTask();
       // A new task for every request, since an AsyncTask runs only once.
       task.execute(new String[] { "http://www.alberi-archivio.example/android/importa2.php" });
        
   };
   
   
    private class DownloadWebPageTask extends AsyncTask<String, Integer, String> {

           /**
            * Set in the catch blocks with a prefix naming the kind of failure; onPostExecute
            * checks it first.
            */
           public String Error = null;
           private HttpClient Client = new DefaultHttpClient();
           
           protected void onPreExecute() {
           }
           
           protected String doInBackground(String... urls) {
              
        	  String Content = null;
              
              try {
                 HttpPost httppost = new HttpPost(urls[0]);
                 // Create a response handler
                 ResponseHandler<String> responseHandler = new BasicResponseHandler();

                 // Every request carries these three fields; within one import only numeroOrdine
                 // changes.
                 List<NameValuePair> postParameters = new ArrayList<NameValuePair>(2);
                 postParameters.add(new BasicNameValuePair("datiOpzionali", datiOpzionali));
                 postParameters.add(new BasicNameValuePair("bloccoMinimo", bloccoMinimo));
                 postParameters.add(new BasicNameValuePair("numeroOrdine", numeroOrdine));

                 // Url Encoding the POST parameters
                  httppost.setEntity(new UrlEncodedFormEntity(postParameters));
                  // Status codes of 300 and above make the handler throw, which lands in the
                  // protocol catch.
                  Content = Client.execute(httppost, responseHandler);
                 
              
             }
             catch (ClientProtocolException e) {Dialog.dismiss(); Error = "ERRORE PROTOCOLLO: "+e;}
             catch (IOException e) {Dialog.dismiss(); Error = "ERRORE I/O: "+e;}
             return Content;
             
//           Nella doInBackground non si possono utilizzare i codice del thread gestore 
//        dell'interfaccia utente e quindi non si possono utilizzare per esempio elementi
//        di interfaccia o finestre di dialogo:
             
           }
                  
           protected void onPostExecute(String result) {

           	  listView.setVisibility(View.GONE);
           	  outputView.setVisibility(View.VISIBLE);
           	 
              // After a failure the message is shown and no further block is requested.
              if (Error != null) {
            	 Toast.makeText(getApplicationContext(),
                                Html.fromHtml(
                                "<font color='#ff0000'>"+
                                		"IMPORTAZIONE NON RIUSCITA: "+Error+
                                "</font>"),
                                Toast.LENGTH_LONG).show();              
              } else	{
            	 // Any reply body, even an empty one, goes to presentaz.
            	 presentaz(result);
              } 
                 	// Fine presentazione           	              
           }           

   }
    
    /**
     * Reads the reply header and either stores the block and asks for the next one, or ends the
     * import.
     */
    public void presentaz(String outhttp) {
		
        // Counted before parsing, so the 1000-reply cap includes this reply.
        indSegment++;

    	// NORECS; means the project has nothing to import: a toast is shown and the user is sent
    	// back to GestisciRootActivity.
    	if (outhttp.startsWith("NORECS;")) {
    		Toast.makeText(getBaseContext(), Html.fromHtml(
    				  "NESSUN ELEMENTO PRESENTE"),
    				  Toast.LENGTH_LONG).show();
    		Intent ImpostazioniIntent = new Intent(getBaseContext(), GestisciRootActivity.class);
    		ImpostazioniIntent.putExtra("Value1", "Importa");
    		startActivity(ImpostazioniIntent); 						             		
    		finish();
    	} else {
    		
//      		Intestazione "NUMORD=" seguita da quattro cifre e ";": altri blocchi da importare
    		
    		if ((outhttp.startsWith("NUMORD=")) && (outhttp.startsWith(";", 11))) {
	    			
    			// Example: "NUMORD=0042;..." gives substring(7,11) "0042" and numElem 42, with
    			// records from index 12. "0042" becomes the token of the next request. The test
    			// for ';' at index 11 fixes the count at exactly four characters.
    			String numElemString = outhttp.substring(7, 11);
    			numElem = Integer.parseInt(numElemString);
    			// The block is stored before the next request, so each received block is written
    			// even if a later request fails.
    			ripristinaGruppoLocale(outhttp.substring(12)); 
    			numeroOrdine = numElemString;		// numero di progressione
    			
				// Trace: the first reply sets indSegment to 1 and asks again. The 1000th sets it
				// to 1000; its block is still stored, but the chain stops with a toast.
				if (indSegment < 1000) {
					readWebpage();     				            		 
				} else {
					Toast.makeText(getBaseContext(), Html.fromHtml(
							  "STOP DOPO <small><small>"+
							  " ..."+indSegment+"..."+numElem+"...TENTATIVI" +
							  "</small></small>"
					),Toast.LENGTH_LONG).show();
				Intent ImpostazioniIntent = new Intent(getBaseContext(), GestisciRootActivity.class);
				ImpostazioniIntent.putExtra("Value1", "Importa");
				startActivity(ImpostazioniIntent); 						             		
					finish();
				}
    	 	} else if	((outhttp.startsWith("TOTREC=")) && (outhttp.startsWith(";", 11))) {  	  	 		
	    		// TOTREC has the same layout as NUMORD and marks the last block; no further
	    		// request is sent.
	    		numElem = Integer.parseInt(outhttp.substring(7, 11));
	    		ripristinaGruppoLocale(outhttp.substring(12));
	    		Toast.makeText(getBaseContext(),
    				Html.fromHtml(
    				"Importati "+
    				"<font color='#42ff00'>"+numElem+"</font> elementi:"+
    		        " con <font color='#42ff00'>la funzione MOSTRA</font> potrai vedere tutti i dettagli!"),
    		        Toast.LENGTH_LONG).show();
				Intent ImpostazioniIntent = new Intent(getBaseContext(), GestisciRootActivity.class);
				ImpostazioniIntent.putExtra("Value1", "Importa");
				startActivity(ImpostazioniIntent); 						             		
				finish();
    	 	} else {  	 		     
	    		// For an unrecognised reply, at most its first 20 characters are shown; a
	    		// 5-character reply is shown whole.
	    		Toast.makeText(getBaseContext(),
	    		Html.fromHtml(
	    		"ERRORE NEI DATI IMPORTATI: "+	outhttp.substring(0, Math.min(20, outhttp.length()))),
	    		Toast.LENGTH_LONG).show();              
	    		        
	    		Intent ImpostazioniIntent = new Intent(getBaseContext(), GestisciRootActivity.class);
	    		ImpostazioniIntent.putExtra("Value1", "Importa");
	    		startActivity(ImpostazioniIntent); 						             		
	    		finish();

	    	} 	    		     
    	}

	}

/**
 * Turns a '|'-separated reply into list lines, each with the coordinates in red followed by the
 * heading from field 3. Each record needs at least four fields, and five for the detail view.
 */
public void visualizator(String inplist) {
	
    // Suddivide i record separati da |
	
	record =   inplist.split("\\|");
	campo = new String[record.length][];
	double latit;
	double longit;
	String testata;

	htmlist = new CharSequence[record.length];
	for(int i=0;i<record.length;i++){
				
		campo[i] = record[i].split("\\]");
						
		// 360 is used whenever the field does not parse, so such a record still gets a line.
		latit = 360D;
		try {
			latit=Double.parseDouble(campo[i][0]);
		} catch (NumberFormatException e) {	
			latit = 360D;
		}
		 
		longit = 360D;
		try {
			longit = Double.parseDouble(campo[i][1]);
		} catch (NumberFormatException e) {	
			longit = 360D;
		}

		// "%9.5f" gives five decimals padded to nine characters, so 45.5 becomes " 45.50000".
		// String.format uses the default locale, so the decimal mark may be a comma. "N" and "E"
		// are printed whatever the sign.
		String coordinate = String.format("%9.5f",latit)+"\u00B0 N &nbsp;&nbsp;"
	    + String.format("%9.5f",longit)+"\u00B0 E";

		testata = campo[i][3];
		htmlist[i] =
			Html.fromHtml(
			"<font color='#ff0000'><b>"+
            coordinate+
            "</b></font><br /><b>"+
			testata+
            "</b>");
	}
		
	ArrayAdapter<CharSequence> adapter = new ArrayAdapter< CharSequence >(this,
            R.layout.eventitem, 
            R.id.lineView, 
            htmlist);
	listView.setClickable(true);
	// Opening an item shows its heading and field 4 and sets dettaglio, so back returns to the
	// list.
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?>arg0, View arg1, int position, long arg3){
	            notifica.setVisibility(View.VISIBLE);
        	    outputView.setVisibility(View.VISIBLE);
			    dettaglio = true;
				numevento=position;
		    
			    outputView.setText(Html.fromHtml(record[numevento]));
			    
			    // This second setText replaces the raw record text with the heading in large bold
			    // and field 4 below it.
			    outputView.setText(Html.fromHtml(
			    				   "<big><b>"+campo[numevento][3]+"</b></big>"+
			    				   "<br /><br />"+
			    				   campo[numevento][4]));
			    
			    // The button is greyed out and disabled while the detail is shown.
			    notifica.setBackgroundResource(R.drawable.shapes_generic_disabled);
			    notifica.setEnabled(false);
	            notifica.setTextColor(Color.GRAY);
			}
	    });

	// The list replaces the output view.
	listView.setVisibility(View.VISIBLE);
	outputView.setVisibility(View.GONE);
	listView.setAdapter(adapter);
}

//		Sostituzione gruppo

private void ripristinaGruppoLocale(String outhttp) {
	
    // Suddivide i record separati da |
	
	record =   outhttp.split("\\|");
	// One field array per record; the loop below fills them.
	campo = new String[record.length][];
	double latit;
	double longit;
	int iconproj;
	int icongroup;
	int icontitle;
	
   
//    ###############################################
//	  #                 DB                          #
//    ###############################################
  
	DbInterface db = new DbInterface(this);
	
	// A single database connection serves every record of the block and is closed after the loop.
	for(int i=0;i<record.length;i++){
			
		// String.split drops trailing empty strings, so the appended ']' adds no element. A record
		// whose last field is empty yields fewer than ten parts and is skipped below.
		record[i] = (record[i])+"]";													
		campo[i] = record[i].split("\\]");
		
		// Only records with exactly ten fields are stored; the rest are passed over without
		// notice.
		if (campo[i].length==10) {
						
			latit = 360D;
			try {
				// trim lets the numbers carry spaces around them; a value that still fails to
				// parse falls back to 360.
				latit=Double.parseDouble(campo[i][0].trim());
			} catch (NumberFormatException e) {	
				latit = 360D;
			}
			 
			longit = 360D;
			try {
				longit = Double.parseDouble(campo[i][1].trim());
			} catch (NumberFormatException e) {	
				longit = 360D;
			}

			iconproj  = 0;											
			try {
				// Fields 7, 8 and 9 fall back to 0, 0 and 0x51 when they are not integers.
				iconproj = Integer.parseInt(campo[i][7].trim());
			} catch (NumberFormatException e) {	
				iconproj  = 0;
			}
			 
			icongroup  = 0;											
			try {
				icongroup = Integer.parseInt(campo[i][8].trim());
			} catch (NumberFormatException e) {	
				icongroup  = 0;
			}

			icontitle  = 0x51;
			try {
				icontitle = Integer.parseInt(campo[i][9].trim());
			} catch (NumberFormatException e) {	
				icontitle  = 0x51;
			}
			
			if ((campo[i].length==10) ) {
				
				// Field 6 holds the bitmap as text, as written by
				// CommInterface.convertBitmapString on export, and is decoded back here.
				dettImm = CommInterface.convertStringBitmap(campo[i][6]);
				
// 0 latPal    1 lonPal   2 dataPal  3 nameP  4 Segn 5 Pos 6 dettPal  7 iconPal 8 grupP  9 didP

				db.addEvent(new DbCommonlocTrace(
						latit ,
						longit ,
						campo[i][2],
						campo[i][3],
						campo[i][4],
						campo[i][5],
						dettImm,
						iconproj,
						icongroup,
						icontitle,
						0L
						));
		
			}
		}
	}
	db.close();
}

/**
 * Prepares and sends the first block request for the name in the field.
 */
private void primaImportazione(){
	
    datiOpzionali  = opzioni.getText().toString();

	// An empty name only shows a toast; the button stays visible for another try.
	if (datiOpzionali.length()<1){	
	    Toast.makeText(getBaseContext(), "DATI MANCANTI", Toast.LENGTH_LONG).show();
	}
  else {
	    
	  // Every call restarts from the first block with the standard block size.
	  bloccoMinimo = BLOC_IMPORT;
	  numeroOrdine = "0000";
	  
	  opzioni.setVisibility(View.GONE);            					
	  notifica.setVisibility(View.GONE);            					
	  
	  Dialog.setMessage("Importazione in corso...");
	  Dialog.setIndeterminate(true);
	  Dialog.setCancelable(true);
	  
	  // The dialog is shown only before any reply has arrived; later calls send the request
	  // without showing it again.
	  if (indSegment==0) Dialog.show();
	  
	  readWebpage();
	}

}

/**
 * True only when an active network exists and is both available and connected.
 */
public boolean checkNetwork() {
        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE); 
        final NetworkInfo tele = conMgr.getActiveNetworkInfo();
		return (tele != null && tele.isAvailable() && tele.isConnected());
}
    
}
