/*
 * Builds the tools screen. onCreate loads menu_tools, creates a DbInterface kept in a field, sets
 * the header and wires the buttons. Import and export launch GestisciRootActivity with the string
 * extras Value1 and Value2. Button7 opens preferences, and two buttons open confirmation dialogs.
 * In each dialog only the Si button touches the database field: it calls a createdrop method on
 * DbInterface, closes it and dismisses the dialog, while Annulla only dismisses. The options menu
 * is the same one inflated from menu_hard, with four handled items.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MenuToolsActivity extends Activity {

	private TextView testata;
	private Button Button1, Button2, Button3, Button4, Button5, Button6, Button7, Button8;

	/**
	 * Created once in onCreate and shared by both confirmation dialogs; each confirm handler calls
	 * close on it right after its table call.
	 */
	private DbInterface db;

	
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_tools);
        
        // Created before any button is wired, so the dialog handlers that use it never see a null
        // field.
        db = new DbInterface(this);
        
        // TESTATA //
        testata = (TextView) findViewById(R.id.testataView);
    	testata.setText(Html.fromHtml("Strumenti"));
		
    	// BUTTON IMPORTA //
    	Button1 = (Button) findViewById(R.id.Button1); 
    	Button1.setText("Importa");
    	Button1.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {   
				Intent i = new Intent(getBaseContext(), GestisciRootActivity.class);
        		// Extras are looked up by key on the receiving side, so any change to these keys
        		// or values must be matched wherever they are read.
        		i.putExtra("Value1", "Importa");
        		i.putExtra("Value2", "Tutti");
				startActivity(i);
			}  
		});	
		    
		// BUTTON ESPORTA //
    	Button2 = (Button) findViewById(R.id.Button2); 
	    Button2.setText("Esporta");
	    Button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), GestisciRootActivity.class);
				i.putExtra("Value1", "Esporta");
				// Export differs from import in both extras: Esporta with Custom instead of
				// Importa with Tutti.
				i.putExtra("Value2", "Custom");
				startActivity(i);
			} 
		});

	    // BUTTON DELETE PROJECT REMOTE //
	    Button3 = (Button) findViewById(R.id.Button3); 
    	Button3.setText("Elimina i Progetti Remoti");
    	Button3.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {   
		    	// Nothing is changed on click; the database call is deferred to the confirm button
		    	// of the dialog.
		    	DialogProjRem(); 
			}  
		});

    	Button4 = (Button) findViewById(R.id.Button4); 
		Button4.setText("");
		// Hidden with GONE, so the visible buttons close up around it; Button6 and Button8 below
		// are hidden the same way, with empty labels and listeners with empty bodies.
		Button4.setVisibility(View.GONE);
		Button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {   
			} 
		});	    
		
	    // BUTTON DELETE PROJECT LOCAL //
		Button5 = (Button) findViewById(R.id.Button5); 
	    Button5.setText("Elimina i Progetti Locali");
	    Button5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	// Same flow as Button3, but this dialog names the local projects and calls the
		    	// Customlocs method on confirm.
		    	DialogProjLoc(); 
	    	}
		});

		Button6 = (Button) findViewById(R.id.Button6); 
    	Button6.setText("");
		Button6.setVisibility(View.GONE);
		Button6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {   
			} 
		});

	    Button7 = (Button) findViewById(R.id.Button7); 
	    Button7.setText("Preferenze");
	    Button7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), PreferenzeActivity.class);
				startActivity(i);
			} 
		});
			    
		Button8 = (Button) findViewById(R.id.Button8); 
		Button8.setText("");
		Button8.setVisibility(View.GONE);
		Button8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			} 
		});	    
		
    }

	// esegue l'associazione del layout del Menu con quello dell'activity //
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Same menu resource as the help screen, so both screens show identical options.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.layout.menu_hard, menu);
        return true;
    }	 

	// intercetta le scelte cliccate nel MENU dell'activity //
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
         // Known items start their activity and return true; unknown ids go to the Activity
         // default.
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
	
   	
    /**
     * Shows a confirmation dialog. The database action runs only in the Si listener, so cancelling
     * leaves the data as it was.
     */
    private void DialogProjRem() {
    	final Dialog dialog = new Dialog(this); 
        
    	// The background, content layout and title are all set before show(); dialog_map must
    	// contain the text view and the two buttons looked up below, or the findViewById calls
    	// return null.
    	dialog.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog);
    	dialog.setContentView(R.layout.dialog_map); 
        // The title is HTML markup, parsed into a bold, enlarged, coloured word.
        dialog.setTitle(Html.fromHtml("<font color='#026C27'><big><b>Conferma</b></big></font>")); 
       	TextView text = (TextView) dialog.findViewById(R.id.text);
     	String info = "<big>Una volta eliminati i Progetti, sono perduti definitivamente."
     	+"<br />Sei sicuro di voler eliminare TUTTI i Progetti Remoti?</big><br />";
     	text.setText(Html.fromHtml(info));			
        Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton1.setText("Si");
        Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonAnnulla);
        dialogButton2.setText("Annulla");
        dialogButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            		// The prompt text warns that the loss is permanent; the table call runs first,
            		// then db is closed and the dialog dismissed.
            		db.createdropTableCommonlocs();
            		db.close();
            		dialog.dismiss();
            }
        });          
        dialogButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Annulla only dismisses, without any database call.
            	dialog.dismiss();
            }
        });         
		dialog.show();
    }

    /**
     * Mirrors DialogProjRem, except for the prompt, which names local projects, and the database
     * call made on confirm.
     */
    private void DialogProjLoc() {
    	final Dialog dialog = new Dialog(this); 
        
    	dialog.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog);
    	dialog.setContentView(R.layout.dialog_map); 
        dialog.setTitle(Html.fromHtml("<font color='#026C27'><big><b>Conferma</b></big></font>")); 
       	TextView text = (TextView) dialog.findViewById(R.id.text);
     	String info = "<big>Una volta eliminati i Progetti, sono perduti definitivamente."
     	+"<br />Sei sicuro di voler eliminare TUTTI i Progetti Locali?</big><br />";
     	text.setText(Html.fromHtml(info));			
        Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton1.setText("Si");
        Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonAnnulla);
        dialogButton2.setText("Annulla");
        dialogButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            		// The only difference from the remote dialog's handler:
            		// createdropTableCustomlocs instead of createdropTableCommonlocs.
            		db.createdropTableCustomlocs();
            		db.close();
            		dialog.dismiss();
            }
        });          
        dialogButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });         
		dialog.show();
    }

	
}
