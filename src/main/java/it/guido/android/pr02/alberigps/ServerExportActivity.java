/*
 * Uploads the records stored locally under one project name to a remote script, in chunks of
 * limited size. primaEsportazione takes the name from the text field. elencaProgettoLocale then
 * fills htmDettInd with the matching record IDs, and estraeProgettoLocale packs records from
 * indStrig onward into datiProgetto until roughly BLOC_EXPORT characters. DownloadWebPageTask
 * posts that chunk. Its onPostExecute builds and posts the next chunk while IDs remain, so each
 * request starts only after the previous one has answered. When the last chunk is accepted, a
 * summary toast appears and the activity finishes; a transport failure or a reply containing
 * "error" ends the chain.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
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

// CODICE JAVA: ServerExportActivity

public class ServerExportActivity extends Activity {
	
	/**
	 * Chunk limit in characters. It is tested before each ID is packed, so a chunk can grow past
	 * it by the size of the last record added.
	 */
	private static double BLOC_EXPORT   = 200000;	// Blocco dimensionale esportazione
	private String value1;				// acquisito da precedente activity
	/**
	 * Taken from the Value3 extra and copied into the project field; it stays null when the intent
	 * carries no extras.
	 */
	private String value3;				// acquisito da precedente activity
    /**
     * Project name used to select the records and shown in the final toast.
     */
    private String datiOpzionali;		// opzioni di esportazione
    /**
     * Chunk sent as the datiProgetto form field; each estraeProgettoLocale call replaces it.
     */
    private String datiProgetto;		// progetto da esportare

    private Button notifica;
	private EditText opzioni;
    private TextView testataView, outputView; 
    private ListView listView;

    /**
     * Number of IDs listed for the project. It only chooses the message wording and is not updated
     * as chunks are sent.
     */
    private int numElem;			// numero elemento esportati
    /**
     * Incremented once per built chunk and reset to zero by primaEsportazione.
     */
    private int indSegment;			// segmento (ramificazioni) della esportazione
    /**
     * Index of the next htmDettInd entry to pack; it equals htmDettInd.length once every ID has
     * gone into a chunk.
     */
    private int indStrig;			// indice di progressione in tabella htmDettInd
    /**
     * Record IDs of the project, in the order the database returned them; the elenca methods fill
     * it and estraeProgettoLocale walks it.
     */
    private int[] htmDettInd;		// tabella identificavi unici di esportazione   
    private int numGru;				// numEro oggetti nel gruppo
    
	private ProgressDialog Dialog;	// Barra di avanzamento
    
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_export);
        
        // Without a connected network the activity closes here, before the dialog and views are
        // set up.
        if (!checkNetwork()){
        	Toast.makeText(getBaseContext(),
        			"L' ESPORTAZIONE E' POSSIBILE SOLO IN PRESENZA DELLA CONNESSIONE",
        			Toast.LENGTH_LONG).show();
        	finish();
        	return;
        }
        
//        Barra di avanzamento
        Dialog = new ProgressDialog(ServerExportActivity.this);
        
//        segmento (ramificazioni)
        indSegment = 0;
        
//      Crea DB se non esistente
  		DbInterface db = new DbInterface(this);
  		// Only makes sure the commonlocs table exists; the export reads the customlocs table.
  		db.createTableCommonlocs(); 
  		db.close();
        
	    testataView = (TextView) findViewById(R.id.testataView);
        testataView.setText(Html.fromHtml(
        		"<font color='#000000'>Esportazione</font>"));
        outputView = (TextView) findViewById(R.id.outputView);
        listView = (ListView) findViewById(R.id.mainListView);
        opzioni = (EditText) findViewById(R.id.edit_opzioni);
        // The field and the button start hidden; the first attempt runs straight from the Value3
        // extra.
        opzioni.setVisibility(View.GONE);
        notifica = (Button) findViewById(R.id.notifica);
	    notifica.setText("Esporta");
	    notifica.setVisibility(View.GONE);
	    notifica.setFocusableInTouchMode(true);
	    notifica.requestFocus();

	    // With no extras, value3 stays null and the field ends up empty, so primaEsportazione only
	    // shows the missing-data toast.
	    Bundle extras = getIntent().getExtras();
	    if (extras !=null)
	    { 
	    	value1 = extras.getString("Value1");
	    	value3 = extras.getString("Value3");
	    };
	    
//      Progetto
	    opzioni.setText(value3);
	    
//      Esportazione
        primaEsportazione();
	    
//        Operatori OnFocusChange vengono chiamati ogni volta, anche più di una volta, 
//        quando il focus cambia. Per poter abilitare click bisogna aggiungere il listener:
       
		opzioni.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Losing focus reruns the whole export for the current text, starting again from the
            // first ID.
            public void onFocusChange(View v, boolean hasFocus) {
               if(!hasFocus) 
                 primaEsportazione();
               };
           });
		
//		Notifica	
		notifica.setOnClickListener(new View.OnClickListener() {
            // A click also restarts the export from the first ID.
            public void onClick(View v){
            	
        	    // PRIMA VISUALIZZAZIONE - SELEZIONE GRUPPO
        	    
            	primaEsportazione();
            	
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
      
      // Leaving the screen closes the dialog and finishes the activity, so it is not resumed
      // later.
      Dialog.dismiss();
      
      // The activity is no longer visible (it is now "stopped")
      finish();
    }
    

    
    /**
     * Loads the IDs of every customloc record, whatever its group, into htmDettInd and returns
     * their count. With zero records the array keeps its previous contents. The database is closed
     * on both branches.
     */
    public int elencaTuttiGruppiLocali(){
        DbInterface db = new DbInterface(getBaseContext());

    	// Crea DB se non esistente
		db.createTableCustomlocs();

    	List<DbCustomlocTrace> alarms = db.getAllIDCustomlocs();
    	int j=alarms.size();
    	if (j>=1){
    		htmDettInd = new int[j];
    		int k=0; for (DbCustomlocTrace cn : alarms) {
    			htmDettInd[k]=cn.getIDP(); 
    			k++;}
    		db.close();
    		return j;
    	}
    	else {db.close(); return j;}	

    }

    
    /**
     * Same as elencaTuttiGruppiLocali but limited to rows of myGroup; for example, 3 matching rows
     * give an htmDettInd of length 3 and a return of 3. On zero the array is left untouched, and
     * the caller finishes the activity.
     */
    public int elencaProgettoLocale(String myGroup){
        DbInterface db = new DbInterface(getBaseContext());

    	// Crea DB se non esistente
		db.createTableCustomlocs();
	

    	List<DbCustomlocTrace> alarms = db.getOnlygroIDCustomlocs(myGroup);
    	int j=alarms.size();
     	if (j>=1){
     		htmDettInd = new int[j];
    		int k=0; for (DbCustomlocTrace cn : alarms) {
    			htmDettInd[k]=cn.getIDP(); 
    			k++;}
    	}	
    	db.close();
    	return j;
	

    }
    

/**
 * Packs records starting at htmDettInd[numInd] into datiProgetto. It returns the index of the
 * first ID not yet packed, which callers store back in indStrig.
 */
public int estraeProgettoLocale(int numInd){

    StringBuilder splittab = new StringBuilder();
    splittab.append("");
    
	// delim is local, so every chunk starts without a leading '|'; after the first record each
	// later one is prefixed with '|'.
	String delim="";
    DbInterface db = new DbInterface(getBaseContext());

	// Crea DB se non esistente
	db.createTableCustomlocs();

	// Example: three IDs whose records take 150000, 60000 and 10000 characters. A call with 0
	// appends the first (150000 < 200000, so the loop continues), then the second (210000), stops
	// and returns 2. The next call packs the third and returns 3, which equals the length and ends
	// the chain.
	while (
			(splittab.length()<BLOC_EXPORT)&&(numInd<(htmDettInd.length))
			){
    	List<DbCustomlocTrace> alarms = db.getCustomloc(htmDettInd[numInd]);
    	// An ID that no longer matches a row adds nothing and is passed over.
    	if (alarms.size()<1) {numInd++; continue;}	// removed since it was listed: skipped
    	for (DbCustomlocTrace cn : alarms) {
    		// The bitmap is turned into text so it can travel inside the string.
    		String dettImmString = CommInterface.convertBitmapString(cn.getPal7());
    	    
    		// Ten ']'-separated fields in a fixed order, with the bitmap text at index 6. This is
    		// the same layout that ServerImportActivity.ripristinaGruppoLocale splits and checks
    		// for exactly ten parts.
    		String spl= delim + 
     	    		   cn.getPal1()+"]"+                   			// latitudine
     	    		   cn.getPal2()+"]"+                   			// longitudine
     	    		   cn.getPal3()+"]"+                   			// data
     	    		   cn.getPal4()+"]"+                   			// testata
     	    		   cn.getPal5()+"]"+                   			// dettaglio
     	    		   cn.getPal6()+"]"+                   			// commento
                       dettImmString+"]"+                   	    // Bitmap
                       cn.getPal8()+"]"+                   	        // Immagine  
                       cn.getPal9()+"]"+                   	        // Bolla  
                       cn.getPal10();                   	        // Sfondo  
    		
    		if (delim.length()==0) delim="|";
    		splittab.append(spl);
    	}	
    	numInd++;
		}
	
	db.close();
    
	datiProgetto =splittab.toString();
	indSegment++;
	
	return numInd;
    
}    
    public void readWebpage() {    	
      DownloadWebPageTask task=new DownloadWebPageTask();
      // Each request needs a new task, because an AsyncTask instance can be executed only once.
      task.execute(new String[] { "http://www.alberi-archivio.example/android/esporta2.php" });
        
   };
    

    private class DownloadWebPageTask extends AsyncTask<String, Integer, String> {

		/**
		 * Set when the request throws; onPostExecute checks it first, since the result is then
		 * null.
		 */
		public String Error = null;
        private HttpClient Client = new DefaultHttpClient();

        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected String doInBackground(String... urls) {
           String Content = null;
           
           try {
              //It's for POST
              HttpPost httppost = new HttpPost(urls[0]);

              // Create a response handler
              ResponseHandler<String> responseHandler = new BasicResponseHandler();

	            // The only form field is the current chunk.
	            List<NameValuePair> postParameters = new ArrayList<NameValuePair>(2);
	            postParameters.add(new BasicNameValuePair("datiProgetto", datiProgetto));
	
	            // Url Encoding the POST parameters
	            httppost.setEntity(new UrlEncodedFormEntity(postParameters));
              
              
              // BasicResponseHandler returns the body as a String. For status codes of 300 and
              // above it throws HttpResponseException, a ClientProtocolException, which ends in
              // the first catch.
              Content = Client.execute(httppost, responseHandler);
           }
           catch (ClientProtocolException e) {Dialog.dismiss(); Error = e.getMessage();}
           catch (IOException e) {Dialog.dismiss(); Error = e.getMessage();}
           return Content;
           
//        Nella doInBackground non si possono utilizzare i codice del thread gestore 
//        dell'interfaccia utente e quindi non si possono utilizzare per esempio elementi
//        di interfaccia o finestre di dialogo:
           
        }
        
        
        
        @Override
        protected void onPostExecute(String result) {
           listView.setVisibility(View.GONE);
           outputView.setVisibility(View.VISIBLE);
           // After a transport failure the message is shown and no further chunk is sent.
           if (Error != null) {
              Toast.makeText(getApplicationContext(),
                             Html.fromHtml(
                           		  "<font color='#ff0000'>"+
                            	  "ESPORTAZIONE NON RIUSCITA: "+Error+
                           		  "</font>"),Toast.LENGTH_LONG).show();              
           } else	{
        	   // A reply containing "error" anywhere, case-sensitive, is shown in red in the
        	   // output view and stops the upload.
        	   if (result.contains("error")) {
        		   outputView.setVisibility(View.VISIBLE);
        		   outputView.setText(Html.fromHtml(
        				   "<small><small><font color='#ff0000'>"+
        		                   result+
        				   "</font></small></small>"));
              }
        	   else { 	 	   
        	   
//               Se restano elementi da inviare
        		    	  
                 if (indStrig<htmDettInd.length) { 
        	    	  
	                 // While IDs remain, the next chunk is built from indStrig and posted, so
	                 // uploads run strictly one after another.
	                 indStrig = estraeProgettoLocale( indStrig);
	      			 readWebpage();
	      			 
//                   Se tutti gli elementi sono stati inviati
       			 
                 }
                 else {

                        // Chooses singular or plural wording from the listed count, not from rows
                        // actually sent.
                        if (numElem < 2){	       				     
                  	       Toast.makeText(getBaseContext(),
                  	    		   Html.fromHtml(
                                      		  "Esportato "+
                      					      "<font color='#42ff00'>"+
                    			              "Progetto "+datiOpzionali+
                      					      "</font>"+" con "+numElem+" elemento"),
                      					      Toast.LENGTH_LONG).show();
                        } else	{
	       				     
                       	   Toast.makeText(getBaseContext(),
                       			   Html.fromHtml(
 	       			    		  "Esportato "+
	       					      "<font color='#42ff00'>"+
	                               "Progetto "+datiOpzionali+
	       					      "</font>"+" con "+numElem+" elementi"),
	       					      Toast.LENGTH_LONG).show();
                                      	   
                         };
                        finish();  
                 }
        	   
           } 
	// Fine esportazione
           
        }
        

        }
    }
    
    
	/**
	 * True only when an active network exists and is both available and connected;
	 * getActiveNetworkInfo returns null when there is none.
	 */
	public boolean checkNetwork() {
	        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE); 
	        final NetworkInfo tele = conMgr.getActiveNetworkInfo();
			return (tele != null && tele.isAvailable() && tele.isConnected());
	}

/**
 * Starts an export for the name in the field: it lists the IDs, builds the first chunk, shows the
 * progress dialog and posts.
 */
private void primaEsportazione(){
	    
    datiOpzionali  = opzioni.getText().toString();

    
	// An empty name only shows a toast; the counters and the views are left as they were.
	if (datiOpzionali.length()<1){	
	    Toast.makeText(getBaseContext(), "DATI MANCANTI", Toast.LENGTH_LONG).show();
	}
  else {	

       	// Resetting both counters makes a repeated call start over from the first ID.
       	indStrig=0;
       	indSegment=0;
        opzioni.setVisibility(View.GONE);            					
        notifica.setVisibility(View.GONE);            					
        testataView.setText(Html.fromHtml("Progetto <font color='#a46323'>" +
      				datiOpzionali+
     				         	"</font>")); 
      				            				            				        
        numElem = elencaProgettoLocale(datiOpzionali);
        
        // No records under this name: a toast is shown and the activity ends without any request.
        if (numElem < 1){	       				     
    	   Toast.makeText(getBaseContext(), "NESSUN ELEMENTO PRESENTE" , Toast.LENGTH_LONG).show();                 
           finish();
    	} else	{	 	                  
	   
	        // The first chunk is built before readWebpage, so datiProgetto is ready when the task
	        // posts it.
	        indStrig = estraeProgettoLocale( indStrig);
	        if (numElem < 2){	       				     
	    	   Dialog.setMessage(Html.fromHtml(
	   	       			        "Esportazione in corso  di <font color='#42ff00'>"+numElem+"</font> elemento...")); 
	    	}
	        else {
	    	    Dialog.setMessage(Html.fromHtml(
	   			                "Esportazione in corso  di <font color='#42ff00'>"+numElem+"</font> elementi..."));
	    	};
	    	
	    	Dialog.setIndeterminate(true);
			Dialog.setCancelable(true);
			Dialog.show();
			readWebpage();
			
    	}
	}

}

}
