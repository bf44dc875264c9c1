/*
 * Builds a location report email from coordinates and optional photo and map attachments.
 * Coordinates and attachment URIs arrive as extras from the launching intent. The screen closes at
 * once if the coordinates are out of range. The photo and map buttons open child activities whose
 * results replace imageUri or shotUri in onActivityResult, and each attachment is shown as a small
 * thumbnail. The send button reads these fields and the two checkboxes to build an
 * ACTION_SEND_MULTIPLE email through a chooser. Send, Annulla and Back each return the current,
 * non-null URIs to the caller as Value3 and Value4.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class SegnalaActivity extends Activity {

	/**
	 * Longest thumbnail side in pixels, used by every scaling block: an image with both sides
	 * under 30 is shown as is, otherwise the longer side becomes 30.
	 */
	private static int DIMENSION_MAX = 30;
    /**
     * Request codes that onActivityResult uses to tell the photo result apart from the map result.
     */
    private static final int REQUEST_FOTO = 2;
    private static final int REQUEST_SHOT = 13;
	private TextView testata;
    private TextView labelDestEmail;
	private EditText textDestEmail;
    private TextView labelDestSms;
    private EditText textDestSms;
	private TextView labelTitolo;
	private EditText textTitolo;
	private TextView labelDescrizione;
	private EditText textDescrizione;
	private CheckBox checkImage;
	private CheckBox checkShot;
	private Button buttonAllegaFoto;
	private Button buttonAllegaMappa;
	private Button buttonSendEmail;
	private Button buttonAnnulla;
    private TextView coordinate;
    /**
     * URI of the photo attachment, or null when there is none; set in onCreate and
     * onActivityResult, and read when sending and when returning a result.
     */
    private Uri imageUri;
    /**
     * Holds the full decoded bitmap only while its thumbnail is built; it is reset to null
     * straight afterwards.
     */
    private Bitmap immagine;
    private ImageView imag;
    /**
     * URI of the map attachment, handled the same way as imageUri.
     */
    private Uri shotUri;
    private String messaggio;
    private String destinatarioEmail;
    private String numeroSms;
    private String oggetto;
	// 360 marks coordinates that were not provided
	private double latitudine = 360.000000;
	private double longitudine = 360.000000;
    /**
     * Progress dialog shown while the email intent is being built.
     */
    private ProgressDialog Dialog;
    /**
     * Raw URI strings: value1 comes from the map result, value3 and value4 from the launch extras
     * or the photo result.
     */
    private String value1, value3, value4;
    private ImageView shot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.segnala);

    	Dialog = new ProgressDialog(this);

		testata = findViewById(R.id.testataView);
		testata.setText(Html.fromHtml("Segnala posizione"));

		coordinate = findViewById(R.id.view_coordinate);
		buttonAllegaMappa = findViewById(R.id.button_con_mappa);
		buttonAllegaFoto = findViewById(R.id.button_con_foto);
        shot = findViewById(R.id.image_shot);
        imag =findViewById(R.id.image_photo);

		labelDestEmail = findViewById(R.id.label_dest_email);
		labelDestEmail.setText(Html.fromHtml("A: <font color='#5a5d63'>(indirizzo email)</font>"));
        labelDestEmail.setVisibility(View.GONE);
		textDestEmail = findViewById(R.id.edit_dest_email);
        textDestEmail.setVisibility(View.GONE);

		labelDestSms = findViewById(R.id.label_dest_sms);
		labelDestSms.setText(Html.fromHtml("A: <font color='#5a5d63'>(numero sms)</font>"));
        labelDestSms.setVisibility(View.GONE);
		textDestSms = findViewById(R.id.edit_dest_sms);
        textDestSms.setVisibility(View.GONE);

		labelTitolo = findViewById(R.id.label_titolo);
		labelTitolo.setText(Html.fromHtml("Oggetto:"));
		textTitolo = findViewById(R.id.edit_titolo);
		textTitolo.setText(Html.fromHtml("<font color='#5a5d63'>Segnalazione natura</font>"));
		labelDescrizione = findViewById(R.id.label_descrizione);

		checkImage = findViewById(R.id.checkBoxImage);
		checkImage.setVisibility(View.INVISIBLE);
		checkShot = findViewById(R.id.checkBoxShot);
		checkShot.setVisibility(View.INVISIBLE);
		addListenerOnCheckClick();

		textDescrizione = findViewById(R.id.edit_descrizione);

		buttonSendEmail = findViewById(R.id.button_send_email);
        buttonSendEmail.setVisibility(View.VISIBLE);

		buttonAnnulla = findViewById(R.id.button_annulla);
		buttonAnnulla.setVisibility(View.VISIBLE);

		// Missing coordinate extras default to 360, which fails the range check below.
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
            latitudine = extras.getDouble("Value1", 360.00000);
            longitudine = extras.getDouble("Value2", 360.00000);
            value3 = extras.getString("Value3");
            value4 = extras.getString("Value4");
        }

		// Written as negated ranges so that NaN coordinates are also rejected, since every
		// comparison with NaN is false. finish() only schedules the close, so the rest of onCreate
		// still runs.
		if (!(latitudine>=-90&&latitudine<=90)||!(longitudine>=-180&&longitudine<=180)) {
    		Toast.makeText(getBaseContext(),"MANCANO LE TUE COORDINATE: SELEZIONA LA FUNZIONE LOCALIZZA", Toast.LENGTH_LONG).show();
			finish();
		}

		labelDescrizione.setText(Html.fromHtml("<font color='#026c27'>Testo:</font>"));
		// %9.5f pads to width 9 with five decimals, so 45.12345 becomes " 45.12345". It uses the
		// default locale, so the decimal separator may be a comma.
		coordinate.setText(Html.fromHtml("<font color='#5a5d63'>Presso le coordinate: </font><br /><font color='#5a5d63'><b>"+ String.format("%9.5f", latitudine)+"\u00B0N &nbsp;"+String.format("%9.5f", longitudine)+"\u00B0E"+"</b></font>"));

        // A launch photo is decoded and scaled into imag, and its checkbox is ticked so that it is
        // attached by default.
        if (value3!=null) {
            imageUri=Uri.parse(value3);
            try {
                immagine = android.provider.MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                int ll = immagine.getWidth();
                int hh = immagine.getHeight();
                // Scaling example: a 600x800 photo takes the ll <= hh branch and becomes
                // 30*600/800 = 22 (integer division) by 30.
                if (ll < DIMENSION_MAX && hh < DIMENSION_MAX) {
                    imag.setImageBitmap(immagine);
                } else if (ll <= hh) {
                    imag.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX * ll / hh, DIMENSION_MAX, true));
                } else {
                    imag.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX, DIMENSION_MAX * hh / ll, true));
                }
                // The full-size bitmap is dropped once the thumbnail exists, leaving only the
                // scaled copy referenced.
                immagine=null;
                imag.setVisibility(View.VISIBLE);
                checkImage.setChecked(true);
                checkImage.setText(Html.fromHtml("<font color='#026c27'>foto</font>"));
                checkImage.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                immagine = null;
            } catch (IOException | OutOfMemoryError | NullPointerException e) {
                immagine = null;
            }
        }else{
            immagine= null;
            imag.setVisibility(View.INVISIBLE);
            imag.setImageBitmap(null);
            imageUri=null;
        }

        // The map attachment from the launch extras gets the same decode, scale and tick steps,
        // writing to shot, checkShot and shotUri.
        if (value4!=null) {
            shotUri=Uri.parse(value4);
            try {
                immagine = android.provider.MediaStore.Images.Media.getBitmap(this.getContentResolver(), shotUri);
                int ll = immagine.getWidth();
                int hh = immagine.getHeight();
                if (ll < DIMENSION_MAX && hh < DIMENSION_MAX) {
                    shot.setImageBitmap(immagine);
                } else if (ll <= hh) {
                    shot.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX * ll / hh, DIMENSION_MAX, true));
                } else {
                    shot.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX, DIMENSION_MAX * hh / ll, true));
                }
                immagine=null;
                shot.setVisibility(View.VISIBLE);
                checkShot.setChecked(true);
                checkShot.setText(Html.fromHtml("<font color='#026c27'>mappa</font>"));
                checkShot.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                immagine = null;
            } catch (IOException | OutOfMemoryError | NullPointerException e) {
                immagine = null;
            }
        }else{
            immagine= null;
            shot.setVisibility(View.INVISIBLE);
            shot.setImageBitmap(null);
            shotUri=null;
        }

		buttonAllegaMappa.setText("+ Mappa");
	    buttonAllegaMappa.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {

                CommVariables.setTour(false);

                // MappaActivity receives fixed mode strings, two zero ints and the current
                // coordinates. Its reply comes back under REQUEST_SHOT, with the image URI in
                // Value1.
                Intent i = new Intent(getBaseContext(), MappaActivity.class);

	            String tipoShot = "Shot", tipoView = "Common", mappa = "Tutti", category = "Tutti";

	            int val3 = 0;
	            int val4 = 0;

	            i.putExtra("Value1", tipoShot);
	            i.putExtra("Value2", tipoView);
	            i.putExtra("Value3", mappa);
	            i.putExtra("Value4", category);
	            i.putExtra("Value5", val3);
	            i.putExtra("Value6", val4);
                i.putExtra("Value7", latitudine);
                i.putExtra("Value8", longitudine);

	            startActivityForResult(i, REQUEST_SHOT);
	        }
	    });  
		buttonAllegaFoto.setText(Html.fromHtml("+ Foto"));
	    buttonAllegaFoto.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {

	            // ScattoActivity receives the coordinates, and its reply comes back under
	            // REQUEST_FOTO, with the image URI in Value3.
	            Intent i = new Intent(getBaseContext(), ScattoActivity.class); 
	            i.putExtra("Value1", latitudine);
	            i.putExtra("Value2", longitudine);

	            startActivityForResult(i, REQUEST_FOTO);
	        }
	    });  

	    buttonSendEmail.setText("Email");
	    buttonSendEmail.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// The recipient is not checked here; only an empty subject stops the send.
	        	destinatarioEmail = textDestEmail.getText().toString();
	            
                oggetto = textTitolo.getText().toString();
                messaggio = textDescrizione.getText().toString();

                if (oggetto.length()==0){
                    Toast.makeText(getApplicationContext(),"CAMPO OGGETTO MANCANTE",Toast.LENGTH_LONG).show();
                }else {

                    // The dialog stays up while the intent is built and the chooser is started,
                    // and is dismissed below whether or not that succeeded.
                    Dialog.setMessage(Html.fromHtml("Preparazione in corso..."));
                    Dialog.setIndeterminate(true);
                    Dialog.setCancelable(true);
                    Dialog.show();

                    try {
                        String to = destinatarioEmail;
                        String subject = oggetto;
                        // Example body: "Presso  45.12345°N   9.12345°E si trova:" followed by the
                        // description text on a new line.
                        String message = "Presso " + String.format("%9.5f", latitudine) + "\u00B0N " + String.format("%9.5f", longitudine) + "\u00B0E si trova:\n" + messaggio;

                        // ACTION_SEND_MULTIPLE is used because EXTRA_STREAM below carries a list
                        // of URIs rather than a single one.
                        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        email.setType("plain/text");
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                        email.putExtra(Intent.EXTRA_SUBJECT, subject);
                        email.putExtra(Intent.EXTRA_TEXT, message);

                        ArrayList<Uri> uris = new ArrayList<Uri>();

                        // An attachment goes in only if its URI is set and its checkbox is still
                        // ticked, so unticking a box leaves that file out without clearing it.
                        if (imageUri != null && checkImage.isChecked()) {
                            uris.add(imageUri);
                        }
                        if (shotUri != null && checkShot.isChecked()) {
                            uris.add(shotUri);
                        }
                        // EXTRA_STREAM is added only when at least one attachment is selected.
                        if (uris.size() > 0) {
                            email.putExtra(Intent.EXTRA_STREAM, uris);
                        }
                        // This call replaces the earlier setType, so the intent is sent as
                        // message/rfc822.
                        email.setType("message/rfc822");
                        startActivity(Intent.createChooser(email, "Scegli un servizio Email:"));

                        // The toast means the chooser was started, not that any mail was sent.
                        Toast.makeText(getApplicationContext(), "Email predisposta", Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        // Any failure while building or launching the intent is reported in a
                        // toast, and the result below is still set.
                        Toast.makeText(getApplicationContext(), "Errore: " + e + "\nFallita predisposizione Email, controlla rete e impostazioni!", Toast.LENGTH_LONG).show();
                    }


                    // The result carries the photo and map URIs, and the screen stays open after
                    // sending.
                    Intent i = new Intent();
                    if (imageUri != null)
                    i.putExtra("Value3", imageUri.toString());
                    if (shotUri != null)
                    i.putExtra("Value4", shotUri.toString());
                    setResult(RESULT_OK, i);

					Dialog.dismiss();
	            }
	        }
	    });  

	    buttonAnnulla.setText("Annulla");
	    buttonAnnulla.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {

	            // Returns the photo and map URIs to the caller, then closes the screen without sending.
	            Intent i = new Intent();
                // The result is built before imageUri is cleared, so the caller still receives the
                // photo URI.
                if (imageUri != null)
                i.putExtra("Value3", imageUri.toString());
                if (shotUri != null)
                i.putExtra("Value4", shotUri.toString());
                setResult(RESULT_OK, i);
                immagine = null;
                imag.setImageBitmap(null);
                imageUri = null;

	            finish();
	        }
	    });  

    }

    /**
     * Recolours each checkbox label green when ticked and grey when unticked. Must be called after
     * checkImage and checkShot are found in onCreate. The ticked state is what the send button
     * reads.
     */
    private void addListenerOnCheckClick() {

        checkImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if ( ((CheckBox) view).isChecked() ) {
                    checkImage.setText(Html.fromHtml("<font color='#026c27'>foto</font>"));
                } else {
                    checkImage.setText(Html.fromHtml("<font color='#5a5d63'>foto</font>"));
                }

            }

        });

        checkShot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if ( ((CheckBox) view).isChecked() ) {
                    checkShot.setText(Html.fromHtml("<font color='#026c27'>mappa</font>"));
                } else {
                    checkShot.setText(Html.fromHtml("<font color='#5a5d63'>mappa</font>"));
                }
            }
        });
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean fatto = false;
        // Back returns RESULT_OK with both photo and map URIs, as Annulla does. The key is consumed
        // so the default back handling does not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent();
            if (imageUri != null)
                i.putExtra("Value3", imageUri.toString());
            if (shotUri != null)
                i.putExtra("Value4", shotUri.toString());
            setResult(RESULT_OK, i);
            // Fields are cleared only after setResult, so the URIs already copied into the result
            // are kept.
            immagine = null;
            imag.setImageBitmap(null);
            imageUri = null;
            shotUri = null;
            finish();
            fatto = true;
        } else fatto = super.onKeyDown(keyCode,event);
        return fatto;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

	        case REQUEST_SHOT:

	            if (resultCode == RESULT_OK && data != null) {
		    		// The map screen returns its URI under Value1, while the photo screen uses
		    		// Value3.
		    		value1 = data.getStringExtra("Value1");
                    if (value1 != null) {
                        shotUri = Uri.parse(value1);
                        // The toast and ticked checkbox come before decoding, so the box is
                        // visible and ticked even if the bitmap then fails to load.
                        Toast.makeText(getBaseContext(), Html.fromHtml("<font color='#42ff00'>PREPARATO ALLEGATO CON MAPPA</font>"), Toast.LENGTH_LONG).show();
                        checkShot.setChecked(true);
                        checkShot.setText(Html.fromHtml("<font color='#026c27'>mappa</font>"));
                        checkShot.setVisibility(View.VISIBLE);
                            try {
                                immagine = android.provider.MediaStore.Images.Media.getBitmap(this.getContentResolver(), shotUri);
                                int ll = immagine.getWidth();
                                int hh = immagine.getHeight();
                                if (ll < DIMENSION_MAX && hh < DIMENSION_MAX) {
                                    shot.setImageBitmap(immagine);
                                } else if (ll <= hh) {
                                    shot.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX * ll / hh, DIMENSION_MAX, true));
                                } else {
                                    shot.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX, DIMENSION_MAX * hh / ll, true));
                                }
                                immagine = null;
                                shot.setVisibility(View.VISIBLE);
                                checkShot.setChecked(true);
                                checkShot.setText(Html.fromHtml("<font color='#026c27'>mappa</font>"));
                                checkShot.setVisibility(View.VISIBLE);
                            } catch (FileNotFoundException e) {
                                immagine = null;
                            } catch (IOException | OutOfMemoryError | NullPointerException e) {
                                immagine = null;
                            }
	            	}else{
	                    immagine= null;
	                    shot.setVisibility(View.INVISIBLE);
	                    shot.setImageBitmap(null);
	            		shotUri=null;
	            	}
	            }
	            break;

            case REQUEST_FOTO:

                if (resultCode == RESULT_OK && data != null) {
		    		// The new photo URI replaces imageUri before decoding, so it is attached even
		    		// if the thumbnail cannot be made.
		    		value3 = data.getStringExtra("Value3");
                    if (value3!=null) {
                        imageUri= Uri.parse(value3);
                        try {
							immagine = android.provider.MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
							// If getBitmap returns null, the thumbnail and checkbox keep their
							// earlier state.
							if (immagine!=null) {
								int ll = immagine.getWidth();
								int hh = immagine.getHeight();
								if (ll < DIMENSION_MAX && hh < DIMENSION_MAX) {
									imag.setImageBitmap(immagine);
								} else if (ll <= hh) {
									imag.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX * ll / hh, DIMENSION_MAX, true));
								} else {
									imag.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX, DIMENSION_MAX * hh / ll, true));
								}
								immagine = null;
								imag.setVisibility(View.VISIBLE);
								checkImage.setChecked(true);
								checkImage.setText(Html.fromHtml("<font color='#026c27'>foto</font>"));
								checkImage.setVisibility(View.VISIBLE);
							}
						} catch (FileNotFoundException e) {
			                immagine= null;
						} catch (IOException | OutOfMemoryError e) {
			                immagine= null;
		                }
                    }else{
		                immagine= null;
                        imag.setVisibility(View.INVISIBLE);
                        imag.setImageBitmap(null);
                        imageUri=null;
                    }
                }
                break;
        }
    }
   

}
