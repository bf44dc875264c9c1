/*
 * Builds the information screen. onCreate loads the menu_help layout, sets the header text and
 * wires eight layout buttons. Button1 to Button4 open GuidaActivity, InfoActivity, AppActivity and
 * DispositivoActivity, while Button5 to Button8 are hidden. The options menu is inflated from
 * menu_hard, and its item handler starts one of four activities, so the guide, info and device
 * screens can be reached both from the buttons and from the menu. The only state is the view
 * fields, each assigned once in onCreate.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MenuHelpActivity extends Activity {

	private TextView testata;
	private Button Button1, Button2, Button3, Button4, Button5, Button6, Button7, Button8;

	
	/**
	 * Suppresses the warning for the single-argument Html.fromHtml, which is deprecated on newer
	 * Android levels but is used for most labels here.
	 */
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below; otherwise each lookup returns null
        // and the setText that follows it throws.
        setContentView(R.layout.menu_help);
        
        // TESTATA //
        testata = (TextView) findViewById(R.id.testataView);
    	testata.setText(Html.fromHtml("Informazioni"));
		
    	Button1 = (Button) findViewById(R.id.Button1); 
    	Button1.setText("Guida");
    	Button1.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {   
				Intent i = new Intent(getBaseContext(), GuidaActivity.class);
				startActivity(i);
			}  
		});	
		    
		Button2 = (Button) findViewById(R.id.Button2); 
	    // The label is parsed as HTML, so the button shows one italic serif letter instead of
	    // plain text.
	    Button2.setText(Html.fromHtml("<i><font face='serif'>i</font></i>"));
	    Button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), InfoActivity.class);
				startActivity(i);
			} 
		});

	    Button3 = (Button) findViewById(R.id.Button3); 
    	Button3.setText(Html.fromHtml("App sul web"));
    	Button3.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {   
				Intent i = new Intent(getBaseContext(), AppActivity.class);
				startActivity(i);
			}  
		});

	    Button4 = (Button) findViewById(R.id.Button4); 
	    Button4.setText(Html.fromHtml("Dispositivo"));
	    Button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), DispositivoActivity.class);
				startActivity(i);
			} 
		});		
		
		Button5 = (Button) findViewById(R.id.Button5); 
    	Button5.setText(Html.fromHtml("Join UBN"));
		// GONE hides the button and frees its space in the layout; the listener set next can only
		// fire if visibility is restored later.
		Button5.setVisibility(View.GONE);
    	Button5.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {   
				Intent i = new Intent(getBaseContext(), IscrizioneActivity.class);
				startActivity(i);
			}  
		});
		    
		Button6 = (Button) findViewById(R.id.Button6); 
    	// Buttons 6 to 8 get empty labels, are hidden and have listeners with empty bodies, so
    	// clicking them would do nothing even if they were shown.
    	Button6.setText(Html.fromHtml(""));
		Button6.setVisibility(View.GONE);
		Button6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			} 
		});
		
		Button7 = (Button) findViewById(R.id.Button7); 
		Button7.setText(Html.fromHtml(""));
		Button7.setVisibility(View.GONE);	    		    
    	Button7.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {   
			}  
		});
		    
		Button8 = (Button) findViewById(R.id.Button8); 
		Button8.setText(Html.fromHtml(""));
		Button8.setVisibility(View.GONE);	    		    
		Button8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			} 
		});	    
       	    
    }

	// esegue l'associazione del layout del Menu con quello dell'activity //
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu definition is read from R.layout.menu_hard; returning true lets the options
        // menu be displayed.
        menuInflater.inflate(R.layout.menu_hard, menu);
        return true;
    }	 

	// intercetta le scelte cliccate nel MENU dell'activity //
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
         // Each known item starts its activity and returns true to mark the selection as handled;
         // any other id is passed to the Activity default, which decides the result.
         switch (item.getItemId()) {
             case R.id.menu_guida:
            	 Intent IstruzioniIntent = new Intent(getBaseContext(), GuidaActivity.class);
            	 startActivity(IstruzioniIntent);
            	 return true;             	
           
             case R.id.menu_info:
            	 Intent InfoIntent = new Intent(getBaseContext(), InfoActivity.class);
            	 startActivity(InfoIntent);
            	 return true;

             case R.id.menu_dispositivo:
            	 Intent DispositivoIntent = new Intent(getBaseContext(), DispositivoActivity.class);
            	 startActivity(DispositivoIntent);
            	 return true;

            	 
             case R.id.menu_preferenze:
            	 Intent PreferenzeIntent = new Intent(getBaseContext(), PreferenzeActivity.class);
            	 startActivity(PreferenzeIntent);
            	 return true;
            	 
             default:
                 return super.onOptionsItemSelected(item);
         }
     }
 	
 	
}
