/*
 * Exports one project's records into a separate database file in the Download folder of external
 * storage, then offers that file as an email attachment. onCreate reads the project name from the
 * "Value3" extra and calls extractDbImage, which points CommVariables at the export file, copies
 * the records, checks the count and restores the previous database. The Email button builds an
 * ACTION_SEND_MULTIPLE intent with the subject, the shown instruction text plus the user's notes,
 * and the file URI. onActivityResult previews a map image returned under REQUEST_SHOT, and the
 * back key passes any image URIs back to the caller.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArchiveExportActivity extends Activity {

	 private TextView testata, labelDestEmail, labelTitolo,
		labelDescrizione, coordinate, labelDestSms;
	 /**
	  * Folder under the external storage root that receives the export; the email path and
	  * infoFile build the same location from it.
	  */
	 private static String ADDED_DIR="Download";
	 /**
	  * Prefixed to the project name to form the file name, e.g. project "Parco" gives
	  * "Proj_Parco".
	  */
	 private static String ADDED_PREFIX="Proj_";
	 private String messaggio, oggetto, numeroSms, destinatarioEmail, project, value1, value2, value3, addedDs;
	 /**
	  * Longest side, in pixels, of the map preview thumbnail.
	  */
	 private static int DIMENSION_MAX=30;
	 private double latitudine = 360, longitudine = 360;
	 private EditText textDestEmail, textTitolo, 
		textDestSms, textDescrizione;
	 private Button buttonSendEmail, buttonAnnulla, buttonAllegaMappa, buttonAllegaFoto;
	 private CheckBox checkImage, checkShot;
	 private SharedPreferences prefs;
	 private Bitmap immagine;
	 /**
	  * IDP of each record found by the last elencaProgettoLocale call; a call that finds none
	  * leaves the previous array in place.
	  */
	 private int[] htmDettInd;
	 private ImageView shot, imag;
	 /**
	  * One progress dialog is shared by the extraction and the email preparation.
	  */
	 private ProgressDialog Dialog;
	 private int numElem;
	 private Uri shotUri, imageUri, archiveUri;
	 /**
	  * Request code whose result carries a map image URI in "Value1".
	  */
	 private static final int  REQUEST_SHOT=3;

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.esporta_email);
	        prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        Dialog = new ProgressDialog(ArchiveExportActivity.this);
	        
			// Ricava il riferimento al testo
			testata = (TextView) findViewById(R.id.testataView);
			testata.setText(Html.fromHtml("Esporta"));
			
			coordinate = (TextView) findViewById(R.id.view_coordinate);
			
			buttonAllegaMappa = (Button) findViewById(R.id.button_con_mappa);
			buttonAllegaMappa.setVisibility(View.GONE);
			
			buttonAllegaFoto = (Button) findViewById(R.id.button_con_foto);
			buttonAllegaFoto.setVisibility(View.GONE);
			
			shot = (ImageView) findViewById( R.id.image_shot );
			
			imag = (ImageView) findViewById( R.id.image_photo );
			
			labelDestEmail = (TextView) findViewById(R.id.label_dest_email);
			labelDestEmail.setText(Html.fromHtml("A: <font color='#5a5d63'>(indirizzo email)</font>"));
			labelDestEmail.setVisibility(View.GONE);
			textDestEmail = (EditText) findViewById(R.id.edit_dest_email);
			textDestEmail.setVisibility(View.GONE);
			
			labelDestSms = (TextView) findViewById(R.id.label_dest_sms);
			labelDestSms.setText(Html.fromHtml("A: <font color='#5a5d63'>(numero sms)</font>"));
			labelDestSms.setVisibility(View.GONE);
			textDestSms = (EditText) findViewById(R.id.edit_dest_sms);
			textDestSms.setVisibility(View.GONE);
			
			labelTitolo = (TextView) findViewById(R.id.label_titolo);
			labelTitolo.setText(Html.fromHtml("Oggetto:"));
			textTitolo =
				(EditText) findViewById(R.id.edit_titolo);
			
			labelDescrizione = (TextView) findViewById(R.id.label_descrizione);
			
			checkImage = (CheckBox) findViewById(R.id.checkBoxImage);
			// The check boxes stay hidden until a map result arrives in onActivityResult.
			checkImage.setVisibility(View.GONE);
			checkShot= (CheckBox) findViewById(R.id.checkBoxShot);
			checkShot.setVisibility(View.GONE);
			addListenerOnCheckClick();
			
			textDescrizione =
				(EditText) findViewById(R.id.edit_descrizione);
			
			buttonSendEmail = (Button) findViewById(R.id.button_send_email);
			buttonSendEmail.setVisibility(View.VISIBLE);
			
			buttonAnnulla = (Button) findViewById(R.id.button_annulla);
			buttonAnnulla.setVisibility(View.VISIBLE);
			
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
					value1 = extras.getString("Value1");
					value2 = extras.getString("Value2");
					value3 = extras.getString("Value3");
					}
			// If the extra is missing, project stays null and string concatenation turns the file
			// name into "Proj_null".
			if (value3 != null) {
				project = value3;
				}
			addedDs=ADDED_PREFIX+ project;

			// The subject is prefilled, so the Email button only refuses it if the user clears it.
			textTitolo.setText(Html.fromHtml("<font color='#5a5d63'>Progetto <b>&quot;"+project+"&quot;</b></font>"));
			
			// This instruction text also becomes the start of the email body when sent.
			coordinate.setText(Html.fromHtml("<font color='#5a5d63'>Allego all'email il Progetto &quot;"+project+"&quot;,  visibile con lo smartphone utilizzando l'App gratuita Gps Natura.<br />Allo scopo basta:<br />&bull; scaricare l'allegato nella cartella Download<br />&bull andare in Strumenti > Importa > Download<br />&bull; selezionare l'allegato appena scaricato.</font>"));
			labelDescrizione.setText(Html.fromHtml("<font color'#026c27'>Altri dettagli </font><font color='#5a5d63'>(facoltativo):</font>"));
			
			// Extraction runs inside onCreate, so the file exists before the Email button can be
			// pressed.
			extractDbImage(project, ADDED_DIR, addedDs);
			
			long totSize=infoFile(ADDED_DIR, addedDs);
			
			buttonSendEmail.setText("Email");
			buttonSendEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						 destinatarioEmail = textDestEmail.getText().toString();
						 oggetto = textTitolo.getText().toString();
						 messaggio = textDescrizione.getText().toString();				
					// Only the subject is required; an empty recipient yields an EXTRA_EMAIL array
					// holding one empty string.
					if (oggetto.length() == 0) {
							Toast.makeText(getApplicationContext(),
									"CAMPO OGGETTO MANCANTE", Toast.LENGTH_LONG).show();
					} else {			
							Dialog.setMessage(Html
									.fromHtml("Preparazione in corso..."));
							Dialog.setIndeterminate(true);
							Dialog.setCancelable(true);
							Dialog.show();
							try {
								// variabili x invio messaggio
								String to = destinatarioEmail;
								String subject = oggetto;
								// toString on the displayed Spanned text drops the HTML markup, so
								// the body starts with the plain instructions followed by the
								// user's notes.
								String message = coordinate.getText().toString()+"\n"+messaggio;

								Intent email = new Intent(
										Intent.ACTION_SEND_MULTIPLE);
								email.putExtra(Intent.EXTRA_EMAIL,
										new String[] { to });
								email.putExtra(Intent.EXTRA_SUBJECT, subject);
								email.putExtra(Intent.EXTRA_TEXT, message);
								
								ArrayList<Uri> uris = new ArrayList<Uri>();

								// Same path as infoFile uses, so the attachment is the file just
								// exported.
								String attach = Environment
											.getExternalStorageDirectory()
											+ File.separator
											+ ADDED_DIR
											+ File.separator
											+ addedDs;
								archiveUri = Uri
											.parse("file:///"
													+ attach);
								uris.add(archiveUri);
								
								if (uris.size() > 0) {
									email.putExtra(Intent.EXTRA_STREAM, uris);}
								
								// A generic binary type lets the chooser list apps that accept any
								// attachment.
								email.setType("application/octet-stream"); 
								// createChooser shows the app picker each time instead of using a
								// remembered default.
								startActivity(Intent.createChooser(email,
											"Scegli un servizio Email:"));

								// Shown as soon as the picker is launched, not after the email is
								// sent.
								Toast.makeText(getApplicationContext(), "Email predisposta",
											Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								Toast.makeText(
										getApplicationContext(),
										"Errore: "+e+"\nFallita predisposizione Email, controlla rete e impostazioni!", Toast.LENGTH_LONG).show();

							}
							// After the try/catch, so the dialog closes on both success and
							// failure.
							Dialog.dismiss();
						}
					}
				});
			
			buttonAnnulla.setText("Annulla");
			buttonAnnulla.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}														
				});
	    }
	    
	    /**
	     * Each box only recolours its own label: green when checked, grey when not; no other state
	     * changes.
	     */
	    private void addListenerOnCheckClick() {
		      checkImage.setOnClickListener(new View.OnClickListener() {
			    @Override
		        public void onClick(View view) {
				  if (((CheckBox) view).isChecked()) {
						checkImage.setText(Html
									.fromHtml("<font color='#026c27'>foto</font>"));
		        	}
		            else {
		            		checkImage.setText(Html
		            				.fromHtml("<font color='#5a5d63'>foto</font>"));
		            	}
				  	}
			  	});
		      
		      checkShot.setOnClickListener(new View.OnClickListener() {
			  	  @Override
		        	public void onClick(View view) {
				  if (((CheckBox) view).isChecked()) {
						checkShot.setText(Html
								.fromHtml("<font color='#026c27'>mappa</font>"));
		        	}
		            else {
		            		checkShot.setText(Html
		            				.fromHtml("<font color='#5a5d63'>mappa</font>"));
		            	}	
				  	}
			  	});
		      
		      	}
	    
	    @Override
	    protected void onDestroy() {
	           super.onDestroy();
	    }
	    
		@Override
		public boolean onKeyDown(int kCode, KeyEvent kEvent){
		    // The result extras are written before the URIs are cleared; "Value3" and "Value4" are
		    // added only when the matching URI is set.
		    if(kCode == KeyEvent.KEYCODE_BACK)
		    {
		        Intent i = new Intent();
		        if (imageUri != null) i.putExtra("Value3", imageUri.toString());
		        if (shotUri != null) i.putExtra("Value4", shotUri.toString());
				setResult(RESULT_OK, i);
				immagine=null;
				imag.setImageBitmap(null);
				imageUri=null;
				shotUri=null;
				finish();
		        return true;
		    }
		    return super.onKeyDown(kCode, kEvent);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch(requestCode) {
				case REQUEST_SHOT:{
					// A null result or a cancelled request leaves the preview and shotUri
					// untouched.
					if ((resultCode == RESULT_OK ) && (data != null)) {
						value1 = data.getStringExtra("Value1");	
						if (value1 != null) {
							shotUri =Uri.parse(value1);
							Toast.makeText(getBaseContext(), Html
									.fromHtml("<font color='#42ff00'>PREPARATO ALLEGATO CON MAPPA</font>"),
									  Toast.LENGTH_LONG).show();
							// The box is checked and shown before the bitmap is read, so it stays
							// visible even if loading fails below.
							checkShot.setChecked(true);
							checkShot.setText(Html
		            				.fromHtml("<font color='#026c27'>mappa</font>"));
							checkShot.setVisibility(View.VISIBLE);
							try {
								immagine = MediaStore.Images.Media.getBitmap(getContentResolver(), shotUri);
								int width=immagine.getWidth();
								int height=immagine.getHeight();
								   // Images under 30 pixels on both sides are shown unscaled;
								   // otherwise the longer side becomes 30 and the other keeps the
								   // ratio, e.g. 600x400 gives 30 by 30*400/600 = 20. Multiplying
								   // before dividing stops integer division from truncating to 0.
								   if ((width < DIMENSION_MAX)&&((height < DIMENSION_MAX))) {
									   shot.setImageBitmap(immagine);
									    } else { 
									    	if (width<=height) {	 
									    		shot.setImageBitmap(Bitmap.createScaledBitmap(immagine,DIMENSION_MAX*width/height,DIMENSION_MAX,true));
									    		} else {
									    			shot.setImageBitmap(Bitmap.createScaledBitmap(immagine,DIMENSION_MAX,DIMENSION_MAX*height/width,true));}
										}
								// Only the scaled copy is kept by the view; the full bitmap
								// reference is dropped at once.
								immagine=null;
								shot.setVisibility(View.VISIBLE);
								checkShot.setChecked(true);
								checkShot.setText(Html
			            				.fromHtml("<font color='#026c27'>mappa</font>"));
								checkShot.setVisibility(View.VISIBLE);
							    } catch (FileNotFoundException e) {
							    	immagine=null;
							    } catch (IOException e) {
							    	immagine=null; 
							    } catch (OutOfMemoryError e) {
							    	immagine=null; 
							    	}
							} else {
								  // A result without "Value1" hides and clears the preview and
								  // forgets the map URI.
								  immagine=null;
								  shot.setVisibility(View.INVISIBLE);
								  shot.setImageBitmap(null);
								  shotUri=null;
							}
						}
					}
				default:
					break;
				}
		 }
		
		
		public void extractDbImage(String project, String addedDir, String addedDs) {
			int oldNumElem;
			// Counted before setDbaseAux runs; the later count is compared with this one.
			oldNumElem=elencaProgettoLocale(project);
			// Zero and one both take the singular wording.
			if (oldNumElem<=1) {
				Dialog.setMessage(Html.fromHtml("Esportazione in corso  di <font color='#42ff00'>"+oldNumElem+"</font> elemento..."));
				} else {
						Dialog.setMessage(Html.fromHtml("Esportazione in corso  di <font color='#42ff00'>"+oldNumElem+"</font> elementi..."));
						}
			Dialog.setIndeterminate(true);
			Dialog.setCancelable(true);
			Dialog.show();
			File direct = new File(
					Environment.getExternalStorageDirectory()
							+ File.separator + addedDir);
			// mkdir creates only the last folder and is attempted only when it is missing; a
			// failed mkdir shows nothing.
			if (!direct.exists())
				if (direct.mkdir()) { //directory is created;
					Toast.makeText(getBaseContext(), Html
							.fromHtml("CREATA CARTELLA " + addedDir + " SU SD"),
							  Toast.LENGTH_LONG).show();
				
				}
			
			String dbAttuale=CommVariables.getDbase();
			String dbAttualeAbsolute;
			boolean isSD = prefs.getBoolean("isSD", false);
			// With isSD set, the stored name is used as a full path; otherwise the path is built
			// under the app's private databases folder, beside its files folder.
			if (isSD) {
				dbAttualeAbsolute=dbAttuale;
				} else {
						dbAttualeAbsolute = this.getBaseContext().getFilesDir().getParentFile().getPath() + File.separator + "databases" + File.separator + dbAttuale ;
						}
			

			// Called before DbInterface is created, so the instance below opens with the folder
			// and file name given here.
			CommVariables.setDbaseAux(addedDir,
					addedDs);
			DbInterface db = new DbInterface(
					ArchiveExportActivity.this);
			db.createTableCustomlocs();
			// delete all old records
			db.deleteAllRecsTableCustomlocs();
			// Copies the project's records from the source database found above.
			db.extractProj(dbAttualeAbsolute,
					project);
			// verifica fine estrazione
			String descElem;
			numElem=elencaProgettoLocale(project);
			if (numElem<=1) {
					descElem = " con " + numElem + " elemento";
					} else {
							descElem = " con " + numElem + " elementi";
							}
			// Zero records after extraction, or a count differing from the one taken before, is
			// reported as a failed export.
			if ((numElem == 0)||(oldNumElem!=numElem)) {
					// errore estrazione progetto
					Toast.makeText(
							this.getBaseContext(),
							Html.fromHtml("ERRORE NELL'ESTRAZIONE DEL PROGETTO: "+project),
							Toast.LENGTH_LONG).show();
					}
			// Restores the database name read at the start so later code uses it again.
			CommVariables.setDbase(dbAttuale);
			Dialog.dismiss();
			
			// The header shows the final size through Formatter.formatFileSize, e.g. 2048 bytes as
			// about 2 KB.
			long totSize=infoFile(addedDir, addedDs);
			this.testata.setText(Html
					.fromHtml("Esporta" +
							"<br /><small>" +
							"<small>" +
							"<font color = '#ff0000'>Completata estrazione del Progetto "+project+descElem+" nel file "+addedDs+" di dimensioni "+ Formatter.formatFileSize(this, totSize)+"</small></small>" +
							"</font>"));
			}
		
		/**
		 * Opens its own DbInterface each call and closes it before returning, so it can run before
		 * and after the database switch.
		 */
		public int elencaProgettoLocale(String project){
			// Legge i dati 
			int i=0;
			DbInterface db = new DbInterface(getBaseContext());
			db.createTableCustomlocs();
			List<DbCustomlocTrace> alarms  = db.getOnlygroIDCustomlocs(project);
			int j=alarms.size();
			if (j>=1) {
				// Sized to the list, so each returned record gets exactly one slot, in list order.
				htmDettInd= new int[j];
				  for (Iterator<DbCustomlocTrace> iterator = alarms.iterator(); iterator.hasNext(); ) {
		        		  DbCustomlocTrace cn = iterator.next();
		        		  htmDettInd[i] = cn.getIDP();
		        		  i++;
		        		}
		    }
			db.close();
			return j;
		}
		
		/**
		 * File.length returns 0 for a missing file, so a failed export reports size 0 instead of
		 * throwing.
		 */
		public long infoFile(String dir, String db) {
			String fil1 = Environment.getExternalStorageDirectory()+File.separator+dir+File.separator+db;
			File externalDB = new File(fil1);
			return externalDB.length();
		}
}
