/*
 * Shows one list chosen by the launch extras: the places of a group, either common (Common) or
 * custom (Custom), or the traces recorded in a given month (Trace), under a header built from the
 * same extras. value1 sets the mode and the visible buttons. In Trova, places are sorted nearest
 * first from the passed coordinates and a tap opens a detail card; in Gestisci, database order is
 * kept and a tap opens GestisciEditActivity. onCreate only reads extras and sets up the buttons,
 * while onResume rebuilds the header and list on every resume through elencoGruppoRemoto,
 * elencoGruppoLocale or tracceMese, so data changed in a child activity is re-read on return. Each
 * builder fills the shared htm arrays that its item click listener reads at tap time, and the
 * Value9 string returned by child activities is kept and handed back to the caller on BACK.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GestisciGroupActivity extends Activity {
	private String value1;							/**.................................. filtro (Trova o Importa o Esporta o Gestisci) */
	private String value2;							/**.................................. selettore origine  (Common o Custom o Trace)  */
	private String value3;	                        /**.................................. anno prescelto per la lista tracce */
	private String value4;							/**.................................. group scelto lista (Occasioni o Luoghi Comuni o Luoghi Personali) mese prescelto per la lista tracce */
	private int value5;								/**.................................. numero icona (locus-marker) */
	private int value6;								/**.................................. numero cerchio (locus-marker) */
	private double latitudine;						/**.................................. latitudine  	 */
	private double longitudine;						/**.................................. longitudine 	 */
	/**
	 * Overwritten by each accepted child result in onActivityResult, forwarded to
	 * GestisciEditActivity as Value11, and returned to the caller under the key Value7 when BACK
	 * is pressed.
	 */
	private String value9;							/**.................................. valore scambiato con le activity richiamate */
	private TextView testataTrovaView;				/**.................................. data entry view dinamica */
	private Button buttonMapglobal;
	private Button buttonSx;
	private Button buttonDx;
	
	/**
	 * Parallel arrays for tracceMese indexed by list position; they are sized for the whole trace
	 * archive, but only the first entries, those of the chosen month, are filled.
	 */
	private long[] htmDatIni;
	private float[] htmTotDistance;
	private long[] htmElapsedTime;
	private long[] htmWaitTime;
	private long elapsedTime;
	/**
	 * Largest distance and largest elapsed time among the chosen month's traces;
	 * MobileArrayAdapter divides by them to scale each row's two bars.
	 */
	private long htmTimMax;
	private float htmDistMax;
	private float totDistance;
	private String annoExtr;
	private String meseExtr;

	private int widthScreen;
	private int heightScreen;
	
	private ListView listView; 
	/**
	 * Row last tapped, set by each click listener just before it reads the htm arrays at that
	 * position.
	 */
	private int numevento;
	/**
	 * The htm arrays hold rows in display order and are read by the click listeners at tap time,
	 * so every rebuild reallocates them together with the adapter; tracceMese reuses htmDettInd,
	 * htmDettLat and htmDettLon for trace rows.
	 */
	private int[] htmDettInd;						/** array di appoggio per index */
	private double[] htmDettLat;					/** array di appoggio per latitudine */
	private double[] htmDettLon;					/** array di appoggio per longitudine */
	private String[] htmDettProj;					/** array di appoggio per progetto */
	private String[] htmDettGru;					/** array di appoggio per gruppo */
	private String[] htmDettTit;					/** array di appoggio per titolo */
	private String[] htmDettDes;					/** array di appoggio per descrizione */
	
	/**
	 * The pre arrays hold rows in database order; each presort key carries an index into them,
	 * which maps a display position back to its source row.
	 */
	private int[] preDettInd;						/** array di di appoggio per index */
	private double[] preDettLat;					/** array di di appoggio per latitudine */
	private double[] preDettLon;					/** array di di appoggio per longitudine */
	private String[] preDettProj;					/** array di di appoggio per progetto */
	private String[] preDettGru;					/** array di di appoggio per gruppo */
	private String[] preDettTit;					/** array di di appoggio per titolo */
	private String[] preDettDes;					/** array di di appoggio per descrizione */

	private String[] htmAnno;						/** array di di appoggio per elenco tracce per anno/mese */
	private String[] htmTrace;						/** array di di appoggio per elenco tracce per anno/mese */

	private CharSequence[] htmlist;					/** array di di appoggio per i testi dell'elenco */	
	private String[] presort;						/** array di appoggio per ordinamento per distanza */
	
	/**
	 * All three request codes are handled the same way in onActivityResult.
	 */
	private static final int REQUEST_FOTO = 2; 		/**. codice richiesta 2 */	
	private static final int REQUEST_GESTISCI = 5; 	/**. richiamata scheda singolo evento (GestisciEditActivity) */	
	private static final int REQUEST_MOSTRA = 6; 	/**. richiamata scheda singolo evento */	

    /**
     * Reads the launch extras, ends a Trova search on places when no valid position came with it,
     * and sets button labels and visibility by mode; the list itself is built later in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gestisci);

/** view dinamiche **/
        testataTrovaView = (TextView) findViewById(R.id.testataView);
		buttonMapglobal = (Button) findViewById(R.id.button_mapglobal);
		buttonSx = (Button) findViewById(R.id.button_sx);
		buttonDx = (Button) findViewById(R.id.button_dx);

        listView = (ListView) findViewById(R.id.mainListView);
    	testataTrovaView.setVisibility(View.VISIBLE);
    	listView.setVisibility(View.VISIBLE);
	
   	    Bundle extras = getIntent().getExtras(); 
   	    if (extras != null) {
   	    	value1=extras.getString("Value1");
   	    	value2=extras.getString("Value2");
   	    	value3=extras.getString("Value3");
   	    	value4=extras.getString("Value4");
	    	value5=extras.getInt("Value5");
   	    	value6=extras.getInt("Value6");
		    // The 360 fallback lies outside both valid ranges, so a missing coordinate fails the
		    // range checks below just like an invalid one.
		    latitudine=extras.getDouble("Value7",360.);
		    longitudine=extras.getDouble("Value8",360.);
   	    	value9=extras.getString("Value9");
		    // Only out-of-range coordinates act here, and only Trova on Common or Custom ends the
		    // activity, since those lists are ranked by distance from this position; trace lists
		    // need no position.
		    if(((latitudine >= -90.0D)&&(latitudine <= 90.0D)&&(longitudine >= -180.0D)&&(longitudine <= 180.0D))) {
		    }else{
		    	if((value1.equals("Trova"))&& !(value2.equals("Trace"))) {
		    		Toast.makeText(getBaseContext(), "MANCANO LE TUE COORDINATE: SELEZIONA LA FUNZIONE LOCALIZZA", Toast.LENGTH_LONG).show();
					// finish() does not return from onCreate, so the remaining setup below still
					// runs.
					finish();
		    	} 
		    }

  		    // If any of the four string extras is missing, the buttons stay as the layout defines
  		    // them.
  		    if((value1!=null)&&(value2!=null)&&(value3!=null)&&(value4!=null)) {
				if (value1.equals("Gestisci")) {
					buttonMapglobal.setText(Html.fromHtml("Esporta questo gruppo"));
					buttonMapglobal.setVisibility(View.GONE);
					buttonSx.setVisibility(View.GONE);
					buttonDx.setVisibility(View.GONE);
				} else if (value1.equals("Trova")) {
					if (value2.equals("Trace")) {
						buttonMapglobal.setVisibility(View.GONE);
					} else {
						buttonMapglobal.setText(Html.fromHtml("Mappa questo gruppo"));
					}
					buttonSx.setVisibility(View.GONE);
					buttonDx.setVisibility(View.GONE);
				} else if (value1.equals("Importa")) {
					buttonMapglobal.setVisibility(View.GONE);
					buttonSx.setVisibility(View.GONE);
					buttonDx.setVisibility(View.GONE);
				} else if (value1.equals("Esporta")) {
					buttonMapglobal.setText(Html.fromHtml("Esporta questo gruppo"));
					buttonSx.setVisibility(View.GONE);
					buttonDx.setVisibility(View.GONE);
				}
			}
		    if(((latitudine >= -90.0D)&&(latitudine <= 90.0D)&&(longitudine >= -180.0D)&&(longitudine <= 180.0D))) {
              // %9.5f pads to nine characters with five decimals, e.g. 45.1234567 becomes "
              // 45.12346"; the N and E suffixes are fixed whatever the sign. onResume later sets
              // the header again with setText.
              String coordText="<font color='#026C27'><b>"+String.format("%9.5f", latitudine)+"°N&nbsp;&nbsp;&nbsp;"+String.format("%9.5f", longitudine)+"°E</b></font>";
	  	      testataTrovaView.setText(Html.fromHtml(testataTrovaView.getText()+"<br /><small><small><small><small>"+coordText));
		    }

  		  // Only the Trova branch acts: it sets the tour flag in CommVariables and opens
  		  // MappaActivity, forwarding the same extras this activity received.
  		  buttonMapglobal.setOnClickListener(new View.OnClickListener() {
  			  
  			  @Override
			  public void onClick(View view) {
  				if (!value1.equals("Gestisci")) {
  					if (value1.equals("Trova")) {							/** apre la mappa del gruppo */
  	    				CommVariables.setTour(true);
  	    				Intent mapIntent = new Intent(getBaseContext(), MappaActivity.class);
  	    				mapIntent.putExtra("Value1", value1);
  	    				mapIntent.putExtra("Value2", value2);
  	    				mapIntent.putExtra("Value3", value3);
  	    				mapIntent.putExtra("Value4", value4);
  	    				mapIntent.putExtra("Value5", value5);
  	    				mapIntent.putExtra("Value6", value6);
  	    				mapIntent.putExtra("Value7", latitudine);
  	    				mapIntent.putExtra("Value8", longitudine);
  	    				startActivity(mapIntent);
  	    			 } else if(value1.equals("Importa")) {
  	    	        } else if(value1.equals("Esporta")) {
  				 }
	    		}
	    	  }
	    	});
   	    }

      }
    
/** aggiorna la variabile e la data entry view dinamica */
    
    @Override
	protected void onResume() {
    	super.onResume();
    	// In Gestisci the layout is inflated again and every view field rebound, so the list is
    	// rebuilt on fresh views; the new map button gets no click listener, and it is hidden here
    	// anyway.
    	if (value1.equals("Gestisci")) {
    		setContentView(R.layout.gestisci);
    		testataTrovaView = (TextView) findViewById(R.id.testataView);
    		buttonMapglobal = (Button) findViewById(R.id.button_mapglobal);
    		buttonSx = (Button) findViewById(R.id.button_sx);
    		buttonDx = (Button) findViewById(R.id.button_dx);
    		listView = (ListView) findViewById(R.id.mainListView);
			buttonMapglobal.setVisibility(View.GONE);
			buttonSx.setVisibility(View.GONE);
			buttonDx.setVisibility(View.GONE);
  	} 
    	// The list is rebuilt on every resume in all modes, re-reading the database each time;
    	// value2 picks the source and value3/value4 are passed as project and group, or as year
    	// and month for traces.
    	if (value2.equals("Common")) {
    		testataTrovaView.setText(Html.fromHtml("Gruppo  <font color='#026C27'>"+value4+"</font>"));
    		elencoGruppoRemoto(value3, value4);
    	} else if(value2.equals("Custom")) {
    		testataTrovaView.setText(Html.fromHtml("Gruppo  <font color='#a46323'>"+value4+"</font>"));
    		elencoGruppoLocale(value3, value4);
    	} else if(value2.equals("Trace")) {
	    	if (value1.equals("Gestisci")) {
	    		// getMonths() is zero-based, so value4 "03" gives index 2, the third month name in
	    		// the default locale; value4 must be a month number from 1 to 12.
	    		testataTrovaView.setText(Html.fromHtml("Tracce del  <font color='#a46323'>"+(new java.text.DateFormatSymbols().getMonths()[Integer.parseInt(value4)-1])+" "+value3+"</font><br /><small><small><font color='#5a5d63'>Seleziona per gestione</font></small></small>"));
		   		tracceMese(value3, value4);
	    	} else if (value1.equals("Trova")) {
	    		testataTrovaView.setText(Html.fromHtml("Tracce del  <font color='#a46323'>"+(new java.text.DateFormatSymbols().getMonths()[Integer.parseInt(value4)-1])+" "+value3+"</font><br /><small><small><font color='#5a5d63'>Seleziona per dettagli</font></small></small>"));
		   		tracceMese(value3, value4);
	    	}
    	}
	}
    
    
/** gestione del tasto BACK */
	  
	  @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) { /** Handle Button Events */
			// BACK always finishes with RESULT_OK and returns value9 under the key Value7 when it
			// is set; other keys fall through to the default handling.
			boolean keyConsumata=false;

			if(keyCode == KeyEvent.KEYCODE_BACK) {
				Intent mIntent = new Intent();
				if(value9!=null)  mIntent.putExtra("Value7", value9.toString());
				setResult(RESULT_OK,mIntent);
				finish();
				keyConsumata=true;
			}

			if(!keyConsumata) keyConsumata=super.onKeyDown(keyCode, event);  /**Gestisce le altre key events */
			return keyConsumata;
		}
	    
/** gestione del risultato passato indietro dopo la chiusura delle activity richiamate */	  
	  
      @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {

          super.onActivityResult(requestCode, resultCode, data);	 
          // Each handled request stores the child's Value9 extra; a cancelled result or a missing
          // intent leaves value9 as it was.
          switch (requestCode) {
          	case REQUEST_FOTO:
				if (resultCode == RESULT_OK && data != null) {				
					value9=data.getStringExtra("Value9");
	  			}
					break;
          	case REQUEST_GESTISCI:
				if (resultCode == RESULT_OK && data != null) {				
					value9=data.getStringExtra("Value9");
	  			}
				break;
          	case REQUEST_MOSTRA:
				if (resultCode == RESULT_OK && data != null) {				
					value9=data.getStringExtra("Value9");
	  			}
				break;
          }
      }
      
/** elenco per Eventi Comuni */
      
      public boolean elencoGruppoRemoto(final String myProject, final String myGroup) {

    	  // Returns true when the group has at least one common place; otherwise it shows a toast,
    	  // hides the list and returns false.
    	  boolean datopresente=false;
 
    	  
    	  DbInterface db = new DbInterface(getBaseContext());
    	  // The full list is read before close(), and everything after this point works on the
    	  // returned objects.
    	  List<DbCommonlocTrace> events = db.getOnlygroCommonlocs(myProject, myGroup, false);
	      int j = events.size();	
    	  db.close();

	if(j>=1) {
		htmlist=new CharSequence[j];
		presort = new String[j];
		
		htmDettInd=new int[j];
		htmDettLat=new double[j];
		htmDettLon=new double[j];
		htmDettProj=new String[j];
		htmDettGru=new String[j];
		htmDettTit=new String[j];
		htmDettDes=new String[j];
		
		preDettInd=new int[j];
		preDettLat=new double[j];
		preDettLon=new double[j];
		preDettProj=new String[j];
		preDettGru=new String[j];
		preDettTit=new String[j];
		preDettDes=new String[j];
  
        List<HashMap<String, CharSequence>> aList = new 
        		ArrayList<HashMap<String, CharSequence>>();
        
        int k=0;
        String stringFin = "";
        for (DbCommonlocTrace cn : events) {
        	preDettInd[k] = cn.getID();
        	preDettLat[k] = cn.getPar1();
        	preDettLon[k] = cn.getPar2();
        	preDettProj[k] = cn.getPar3();
        	preDettGru[k] = cn.getPar4();
        	preDettTit[k] = cn.getPar5();
        	preDettDes[k] = cn.getPar6();
			
			// The split below accepts text of the form number_unit, or a bare number with no unit.
			String DistCompleto = CommInterface.distanza(latitudine, longitudine, preDettLat[k], preDettLon[k], false,this);		/** calcola distanza */

        	int delsup = DistCompleto.indexOf("_");	/** separa il valore della distanza dall'unità di misura */
    		String stringIni;
    		if(delsup<0) {
    			stringIni = DistCompleto;
    			stringFin = "";
    		}else{
    			stringIni = DistCompleto.substring(0, delsup);
    			stringFin = DistCompleto.substring(delsup+1);
    		}
    		
        	double distPunti = 0;
			// Unlike elencoGruppoLocale, there is no fallback here, so a distance text that is not
			// a number throws NumberFormatException.
			distPunti = Double.parseDouble(stringIni);
  
			// Example: distance 1234.6 at index 3 rounds to "0000001235" and gives the key
			// "00000012353"; the fixed width makes string order match numeric order, so 900 sorts
			// before 1200. Decoding below assumes the rounded distance fits in ten digits.
			presort[k] = String.format("%010.0f", distPunti)+k; 				/** distanza a 10 cifre seguita dall'indice originale */
        	        	
        	k++;
        }
		// Gestisci keeps the database order, so the ELEMENTO numbers follow it; every other mode
		// lists the nearest places first.
		if (!value1.equals("Gestisci")) {
			Arrays.sort(presort);
		}

		for(int l=0; l<j;l++){	/** imagazzina su array l'output finale del presort diventato dettaglio */
			// The first ten characters give the rounded distance, and the rest gives the original
			// index into the pre arrays.
			long distLoc=Long.parseLong(presort[l].substring(0,10));
			int vInd=Integer.parseInt(presort[l].substring(10));
			htmDettInd[l]=preDettInd[vInd];
			htmDettLat[l]=preDettLat[vInd];
			htmDettLon[l]=preDettLon[vInd];
			htmDettProj[l]=preDettProj[vInd];
			htmDettGru[l]=preDettGru[vInd];
			htmDettTit[l]=preDettTit[vInd];
			htmDettDes[l]=preDettDes[vInd];
			
			if(value1.equals("Gestisci")) {
			htmlist[l]=Html.fromHtml("<font color='#ff0000'>"+"ELEMENTO: "+(l+1)+"</font><br /><b><font color='#026C27'>"+htmDettTit[l]+"</font></b>");
			}else{
				// stringFin holds the unit split from the last event of the loop, so every row
				// shows that one unit; %,d adds grouping separators, e.g. 12345 becomes 12,345 in
				// an English locale.
				htmlist[l]=Html.fromHtml("<font color='#ff0000'><b>&cong;"+(String.format("%,d",distLoc))+" "+stringFin+"</b></font><br /><b><font color='#026C27'>"+htmDettTit[l]+"</font></b>");
			}

            HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
            // Icon and circle go in as the text of a resource id, which SimpleAdapter parses for
            // image views; value5 and value6 must be valid indexes into the CommVariables arrays.
            hm.put("tree", Integer.toString(CommVariables.getIcons()[value5])); 	 /** Tree in effetti contiene il valore icona */
            hm.put("cerchio", Integer.toString(CommVariables.getCircles()[value6])); /** cerchioin effetti contiene il valore circle */
            hm.put("listext", htmlist[l]);
            aList.add(hm);
		}
		String[] from = { "tree", "cerchio", "listext" };
        int[] to = { R.id.gestisci_icona, R.id.gestisci_cerchio, R.id.lineView};

        final SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.gestisci_listitemfig, from, to);

         // The binder hands the Spanned text straight to the TextView so the HTML colours survive,
         // where the default binding would use toString(). The icon strings are CharSequence too,
         // so this relies on their target views not being TextViews.
         adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override 
            public boolean setViewValue(View view, Object data, 
                                        String textRepresentation) {
                if((data instanceof CharSequence) && (view instanceof TextView)) {
                    TextView tv = (TextView) view;
                    CharSequence text = (CharSequence) data;
                    tv.setText(text);
                    return true;
                }
                return false;
            }
        });
		listView.setVisibility(View.GONE);
		listView.setClickable(true); 
// 		questo blocco seguente mi permette di cliccare sull' evento elenco	    		
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
		  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	    	  // position indexes the htm arrays directly, because aList was filled in the same
	    	  // display order.
	    	  numevento=position;
	    	  
	    	  if(value1.equals("Gestisci")) {
					Intent reclistedit = new Intent(getBaseContext(), GestisciEditActivity.class);
					reclistedit.putExtra("Value1", value1);			/** Gestisci */
					reclistedit.putExtra("Value2", value2);			/** Common */
					reclistedit.putExtra("Value3", htmDettInd[numevento]);
					reclistedit.putExtra("Value4", htmDettLat[numevento]);
					reclistedit.putExtra("Value5", htmDettLon[numevento]);
					reclistedit.putExtra("Value6", htmDettProj[numevento]);
					reclistedit.putExtra("Value7", htmDettGru[numevento]);
					reclistedit.putExtra("Value8", htmDettTit[numevento]);
					reclistedit.putExtra("Value9", htmDettDes[numevento]);
					// Value10 is the one-based row number, the same number shown in the ELEMENTO
					// label.
					reclistedit.putExtra("Value10", position+1);
					reclistedit.putExtra("Value11", value9);
					startActivityForResult(reclistedit, REQUEST_GESTISCI);
	    	  } else if(value1.equals("Trova")) {
					Intent reclist = new Intent(getBaseContext(), GestisciSchedaActivity.class);
					// Trova passes the origin as a fixed string, and passes value3 and value4 as
					// project and group.
					reclist.putExtra("Value1", "Common");
					reclist.putExtra("Value2", htmDettInd[numevento]);
					reclist.putExtra("Value3", htmDettLat[numevento]);
					reclist.putExtra("Value4", htmDettLon[numevento]);
					reclist.putExtra("Value5", value3);
					reclist.putExtra("Value6", value4);
					reclist.putExtra("Value7", htmDettTit[numevento]);
					startActivityForResult(reclist, REQUEST_MOSTRA);
	    	  } else if(value1.equals("Importa")) {		
	    	  } else if(value1.equals("Esporta")) {											
	    	  }	
	            
	      }
		  });
		 listView.setVisibility(View.VISIBLE);
		 listView.setAdapter(adapter);
            datopresente=true;
        } else { Toast.makeText(getBaseContext(), "ARCHIVIO VUOTO", Toast.LENGTH_LONG).show(); listView.setVisibility(View.GONE); }
    	  return datopresente;
      }
      
  /** elenco eventi CustomLocs */
      
      public boolean elencoGruppoLocale(final String myProject, final String myGroup) {
    	  // Same flow as elencoGruppoRemoto, but over custom places, with brown titles and a
    	  // fallback for distance text that is not a number.
    	  boolean datopresente=false;
    	  
    	  DbInterface db = new DbInterface(getBaseContext());
    	  db.createTableCustomlocs();
       	  List<DbCustomlocTrace> alarms = db.getOnlygroCustomlocs(myProject,myGroup, false);
    	  int j = alarms.size();
    	  db.close();

      	if(j>=1) {
      		htmlist=new CharSequence[j];		/**da caricare con Html.fromHtml*/
        
    		presort = new String[j];

    		htmDettInd=new int[j];
      		htmDettLat=new double[j];
      		htmDettLon=new double[j];
      		htmDettProj=new String[j];
      		htmDettGru=new String[j];
      		htmDettTit=new String[j];
      		htmDettDes=new String[j];
      		
      		preDettInd=new int[j];
      		preDettLat=new double[j];
      		preDettLon=new double[j];
      		preDettProj=new String[j];
      		preDettGru=new String[j];
      		preDettTit=new String[j];
      		preDettDes=new String[j];
      		

            List<HashMap<String, CharSequence>> aList = new 
            		ArrayList<HashMap<String, CharSequence>>();
            
            int k=0;
            String stringFin = "";
        	int delsup;
        	String DistCompleto="9999.";
            for (DbCustomlocTrace cn : alarms) {
            	preDettInd[k] = cn.getIDP();
            	preDettLat[k] = cn.getPal1();
            	preDettLon[k] = cn.getPal2();
            	preDettProj[k] = cn.getPal3();
            	preDettGru[k] = cn.getPal4();
            	preDettTit[k] = cn.getPal5();
            	preDettDes[k] = cn.getPal6();
            	DistCompleto = CommInterface.distanza(latitudine, longitudine, preDettLat[k], preDettLon[k], false, this);		/** calcola distanza */

            	delsup = DistCompleto.indexOf("_");	/** separa il valore della distanza dall'unità di misura */
        		String stringIni;
        		if(delsup<0) {
        			stringIni = DistCompleto;
        			stringFin = "";
        		}else{
        			stringIni = DistCompleto.substring(0, delsup);
        			stringFin = DistCompleto.substring(delsup+1);
        		}
        		
            	double distPunti = 0;
				// A distance that is not a number shows the exception message and becomes 9999, so
				// that place still appears in the list and sorts after every place closer than
				// 9999.
				try {
  					distPunti=Double.parseDouble(stringIni);
				} catch (NumberFormatException e) {
		 			Toast.makeText(getApplicationContext(), e.getMessage(),Toast.LENGTH_LONG).show();
		 			distPunti=9999.0;
				}
    			presort[k]=String.format("%010.0f",distPunti)+k; 					/** distanza a 10 cifre seguita dall'indice originale */
    			k++;
            }
			if (!value1.equals("Gestisci")) {
				Arrays.sort(presort);
			}
			for(int l=0; l<j;l++){								/** imagazzina su array l'output finale del presort diventato dettaglio */
    			long distLoc=Long.parseLong(presort[l].substring(0,10));
    			int vInd=Integer.parseInt(presort[l].substring(10));
    			htmDettInd[l]=preDettInd[vInd];
    			htmDettLat[l]=preDettLat[vInd];
    			htmDettLon[l]=preDettLon[vInd];
    			htmDettProj[l]=preDettProj[vInd];
    			htmDettGru[l]=preDettGru[vInd];
    			htmDettTit[l]=preDettTit[vInd];
    			htmDettDes[l]=preDettDes[vInd];
    			
                if(value1.equals("Gestisci")) {
    			htmlist[l]=Html.fromHtml("<font color='#ff0000'>"+"ELEMENTO: "+(l+1)+"</font><br /><b><font color='#a46323'>"+htmDettTit[l]+"</font></b>");
                }else{
    			// As in the common list, the unit is the one split from the last place processed.
    			htmlist[l]=Html.fromHtml("<font color='#ff0000'><b>&cong;"+(String.format("%,d",distLoc))+" "+stringFin+"</b></font><br /><b><font color='#a46323'>"+htmDettTit[l]+"</font></b>");
                }

                HashMap<String, CharSequence> hm = new HashMap<String, CharSequence>();
                hm.put("tree", Integer.toString(CommVariables.getIcons()[value5])); 	 /** Tree in effetti contiene il valore icona */
                hm.put("cerchio", Integer.toString(CommVariables.getCircles()[value6])); /** cerchioin effetti contiene il valore circle */
                hm.put("listext", htmlist[l]);
                aList.add(hm);
			}
			String[] from = { "tree", "cerchio", "listext" };
            int[] to = { R.id.gestisci_icona, R.id.gestisci_cerchio, R.id.lineView};
      	  
            final SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.gestisci_listitemfig, from, to);
             adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                public boolean setViewValue(View view, Object data, 
                                            String textRepresentation) {
                    if((data instanceof CharSequence) && (view instanceof TextView)) {
                        TextView tv = (TextView) view;
                        CharSequence text = (CharSequence) data;
                        tv.setText(text);
                        return true;
                    }
                    return false;
                }
            });
			listView.setVisibility(View.GONE);
			listView.setClickable(true);
// 		questo blocco seguente mi permette di cliccare sull' evento elenco	    		
			 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
			  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    	  
			  numevento=position;
	    	  // Value10 matches the ELEMENTO number shown on the tapped row.
	    	  if(value1.equals("Gestisci")) {
    			Intent reclistedit = new Intent(getBaseContext(), GestisciEditActivity.class);
     			reclistedit.putExtra("Value1", value1);			/** Gestisci */
				reclistedit.putExtra("Value2", value2);			/** Custom */
				reclistedit.putExtra("Value3", htmDettInd[numevento]);
				reclistedit.putExtra("Value4", htmDettLat[numevento]);
				reclistedit.putExtra("Value5", htmDettLon[numevento]);
				reclistedit.putExtra("Value6", htmDettProj[numevento]);
				reclistedit.putExtra("Value7", htmDettGru[numevento]);
				reclistedit.putExtra("Value8", htmDettTit[numevento]);
				reclistedit.putExtra("Value9", htmDettDes[numevento]);
				reclistedit.putExtra("Value10", position+1);
    			reclistedit.putExtra("Value11", value9);
    			startActivityForResult(reclistedit, REQUEST_GESTISCI);
	    	  } else if(value1.equals("Trova")) {
					Intent reclist = new Intent(getBaseContext(), GestisciSchedaActivity.class);
					reclist.putExtra("Value1", "Custom");
					reclist.putExtra("Value2", htmDettInd[numevento]);
					reclist.putExtra("Value3", htmDettLat[numevento]);
					reclist.putExtra("Value4", htmDettLon[numevento]);
					reclist.putExtra("Value5", value3);
					reclist.putExtra("Value6", value4);
					reclist.putExtra("Value7", htmDettTit[numevento]);
					startActivityForResult(reclist, REQUEST_MOSTRA);
	    	  } else if(value1.equals("Importa")) {		
	    	  } else if(value1.equals("Esporta")) {
	    	  }	
		      }
			  });
			 listView.setVisibility(View.VISIBLE);
			 listView.setAdapter(adapter);
			datopresente=true;
     	} else {
     		Toast.makeText(getBaseContext(), "ARCHIVIO VUOTO", Toast.LENGTH_LONG).show(); listView.setVisibility(View.GONE);
     	}
    	  return datopresente;
      }

/** formatta una durata in millisecondi come hh:mm:ss */

      private static String formatElapsed(long mSeconds){
  		// Example: 3,725,000 ms gives Hr 1, then 125,000 ms remain, so Min is 2 and Sec is 5,
  		// giving "01:02:05".
  		long Hr = TimeUnit.MILLISECONDS.toHours(mSeconds);
  		long Min = TimeUnit.MILLISECONDS.toMinutes(mSeconds - TimeUnit.HOURS.toMillis(Hr));
  		long Sec = TimeUnit.MILLISECONDS.toSeconds(mSeconds - (TimeUnit.HOURS.toMillis(Hr)) - TimeUnit.MINUTES.toMillis(Min));
  		// Hours do not wrap at 24, so 90,000,000 ms gives 25:00:00.
  		return String.format("%02d:"+"%02d:"+"%02d", Hr,Min,Sec);

      }

/** elenco tracce del mese */
 
      public boolean tracceMese(final String annoGiorno, final String meseGiorno) {

    	  // Returns false when the chosen month holds no traces, as when the archive holds none.
    	  boolean datopresente=false;
     	  
    	  DbInterface db = new DbInterface(getBaseContext());
	      // The whole archive is loaded and then filtered by month in the loop, which is why the
	      // arrays below are sized to all traces.
	      List<DbCamminlocTrace> track = db.getAllCamminlocs(false);
	        int j = track.size();
	        db.close();
	        if (j!=0) {	    
	       	  
		   		htmDatIni=new long[j];
		   		htmTrace=new String[j];
		   		htmTotDistance=new float[j];
		   		htmElapsedTime=new long[j];
		   		htmWaitTime=new long[j];
		   		
		   		htmDettInd=new int[j];
		   		htmDettLat=new double[j];
		   		htmDettLon=new double[j];
	                    
				  List<HashMap<String, CharSequence>> aList = new 
				          		ArrayList<HashMap<String, CharSequence>>();
				      int k=0; 
				      // kk is the hour field from 1 to 24, so a start time in the midnight hour
				      // prints as 24:mm.
				      SimpleDateFormat dataorait = new SimpleDateFormat("dd/MM/yyyy 'ore' kk:mm"); 
				  	  SimpleDateFormat dataperfile = new SimpleDateFormat("dd/MM/yy");
					  SimpleDateFormat giornoit = new SimpleDateFormat("dd"); 
					  SimpleDateFormat orait=new SimpleDateFormat("kk:mm",Locale.getDefault());
					  SimpleDateFormat annoit=new SimpleDateFormat("yyyy",Locale.getDefault());
					  SimpleDateFormat meseit=new SimpleDateFormat("MM",Locale.getDefault());
				  	  htmDistMax=0;
				  	  htmTimMax=0;
					  // Slot 0 starts as this literal, and the identity checks below compare
					  // against the same constant, so they show whether any trace has matched yet.
					  htmTrace[k]="";
				  	for (DbCamminlocTrace cn : track) {
					  totDistance = cn.getPat8();
 					  elapsedTime = cn.getPat9();
                      annoExtr=annoit.format(new Date(cn.getPat1()));
                      meseExtr=meseit.format(new Date(cn.getPat1()));
                      // Year and month are compared as formatted text, so meseGiorno must have two
                      // digits ("03", not "3") and annoGiorno four.
                      if((annoExtr.equals(annoGiorno))&&(meseExtr.equals(meseGiorno))) {
					  // k advances only once its slot holds a trace, so the first match fills slot
					  // 0 and k ends at the last filled index; three matches, for example, leave k
					  // = 2.
					  if(htmTrace[k]!="") k++;
					  htmTrace[k]="<font color='#5a5d63'>"+" Giorno "+giornoit.format(new Date(cn.getPat1()))+"<br />ore "+orait.format(new Date(cn.getPat1()));
					  htmTotDistance[k]=totDistance;
					  htmElapsedTime[k]=elapsedTime;
					  htmDettInd[k]=cn.getIDT();
  					  htmDatIni[k]=cn.getPat1();
  					  htmDettLat[k]=cn.getPat4();
  					  htmDettLon[k]=cn.getPat5();
					  htmWaitTime[k]=cn.getPat10();
  					  // The maxima cover only the matching traces and start from zero.
  					  if(htmDistMax<totDistance) htmDistMax=totDistance;
  					  if(htmTimMax<elapsedTime) htmTimMax=elapsedTime;
                      }
				      }
					  // If slot 0 still holds the literal, no trace falls in the chosen month,
					  // even though the archive is not empty.
					  if(htmTrace[k]=="") {
			        	Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
			        	listView.setVisibility(View.GONE);
			        	buttonMapglobal.setVisibility(View.GONE);
			        	return false;
					  }
					  // Copies only the k+1 filled rows, so the adapter gets no empty or null
					  // entries.
					  htmAnno=new String[k+1];
					  for(int m=0; m<=k;m++) {
						  htmAnno[m]=htmTrace[m];
					  }
					  listView.setClickable(true);

					  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					      @Override
						  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					    	  numevento=position;
					    	  
					    	  if(value1.equals("Gestisci")) {
					    			Intent reclistedit = new Intent(getBaseContext(), GestisciEditActivity.class);
					     			reclistedit.putExtra("Value1", value1);		/** Gestisci */
									reclistedit.putExtra("Value2", value2);		/** Trace */
									reclistedit.putExtra("Value3", htmDettInd[numevento]);
									reclistedit.putExtra("Value4", htmDettLat[numevento]);
									reclistedit.putExtra("Value5", htmDettLon[numevento]);
									reclistedit.putExtra("Value6", dataorait.format(new Date(htmDatIni[numevento])));
									reclistedit.putExtra("Value7", htmTotDistance[numevento]);
									reclistedit.putExtra("Value8", htmElapsedTime[numevento]);
	   								reclistedit.putExtra("Value9", htmWaitTime[numevento]);
	  							    startActivityForResult(reclistedit, REQUEST_GESTISCI);
					    	  } else if(value1.equals("Trova")) {
									Intent reclist = new Intent(getBaseContext(), GestisciSchedaActivity.class);
									reclist.putExtra("Value1", "Trace");
									reclist.putExtra("Value2", htmDettInd[numevento]);
									reclist.putExtra("Value3", htmDettLat[numevento]);
									reclist.putExtra("Value4", htmDettLon[numevento]);
									reclist.putExtra("Value5", dataorait.format(new Date(htmDatIni[numevento])));
									reclist.putExtra("Value6", htmTotDistance[numevento]);
									reclist.putExtra("Value7", htmElapsedTime[numevento]);
	   								reclist.putExtra("Value8", htmWaitTime[numevento]);
	  						   		// Trova opens the detail card with REQUEST_GESTISCI, and
	  						   		// onActivityResult treats that code the same as the others.
	  						   		startActivityForResult(reclist, REQUEST_GESTISCI);
					    	  }
							  
					      }
					      
					  });
					   listView.setVisibility(View.VISIBLE);
					   listView.setAdapter(new MobileArrayAdapter(this, htmAnno));
					  datopresente=true;
	        } else { 
		        	Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
		        	listView.setVisibility(View.GONE);
		        	buttonMapglobal.setVisibility(View.GONE);
	        } 

	    	  return datopresente;

      }
 
  	/**
  	 * Draws each trace row with its HTML label, the walk icon, formatted distance and duration,
  	 * and two bars whose widths compare that trace with the longest of the month.
  	 */
  	public class MobileArrayAdapter extends ArrayAdapter<String> {	
 		  
  		private final Context context;
  		private final String[] values;
  		  
  		public MobileArrayAdapter(Context context, String[] values) {
  			super(context, R.layout.gestisci_listitemtracce, values); 
  			this.context = context;
  			this.values = values;
  		  }

  		@Override
  		public View getView(int position, View convertView, ViewGroup parent) {
  			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  			// A new row is inflated on every call; convertView is never reused.
  			View rowView = inflater.inflate(R.layout.gestisci_listitemtracce, parent, false);
  			ImageView imageView = (ImageView) rowView.findViewById(R.id.gestisci_icona);
  			TextView textView = (TextView) rowView.findViewById(R.id.lineView);
  			TextView distView = (TextView) rowView.findViewById(R.id.distView);
 			View barunoView = rowView.findViewById(R.id.barrauno);
  			TextView elapsView = (TextView) rowView.findViewById(R.id.elapsView);
 			View bardueView = rowView.findViewById(R.id.barradue);
  			textView.setText(Html.fromHtml(values[position]));
 			imageView.setImageResource(CommVariables.getWalkIcon());
  		    widthScreen=getApplicationContext().getResources().getDisplayMetrics().widthPixels;
  		    heightScreen=getApplicationContext().getResources().getDisplayMetrics().heightPixels;
		    // Ratios to the month's maxima; elapsed time is cast to float before dividing, because
		    // long division would give 0 for every trace except the longest.
		    float prdist=htmTotDistance[position]/htmDistMax;
		    float prelap=(float) htmElapsedTime[position]/htmTimMax;
		    // Example: on a 1080 px wide screen the full bar is 1080*45/100 = 486 px, so a trace
		    // half as long as the longest gets 243 px.
		    int widthDist=Math.round(((widthScreen*45)/100)*prdist);			/**45% dello schermo */
		    int widthElap=Math.round(((widthScreen*45)/100)*prelap);
		    // The 6 px floor keeps very small values visible; when a maximum is zero the ratio is
		    // NaN, Math.round turns it into 0, and the bar also gets 6 px.
		    if(widthDist<6) widthDist=6;
		    if(widthElap<6) widthElap=6;
		    String formatservizio="";
	        formatservizio=CommInterface.distFloat(htmTotDistance[position], getBaseContext());
		    distView.setText(Html.fromHtml(formatservizio));		    
		    formatservizio=formatElapsed(htmElapsedTime[position]);
		    elapsView.setText(Html.fromHtml(formatservizio));
		    // The casts assume both bars sit inside a RelativeLayout in the row layout.
		    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) barunoView.getLayoutParams(); 
		    params1.width = widthDist; 
		    barunoView.setLayoutParams(params1); 
		    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bardueView.getLayoutParams(); 
		    params2.width = widthElap; 
		    bardueView.setLayoutParams(params2); 
  			return rowView;
  		  }
  		  
  		}	
    
}
