/*
 * Edits or deletes one stored record handed over by the previous screen: either a map element or a
 * recorded track, which is the type "Trace". onCreate reads the intent extras to fill the form.
 * For an element it also loads and scales down any attached photo; for a track it reads the saved
 * title and description from the database. The button listeners write changes back through
 * DbInterface, set a result intent and finish. Two child screens report back through
 * onActivityResult: a photo screen that supplies a new image URI, and a map screen that supplies
 * moved coordinates. These pending values stay in fields until Modifica saves them, and tipo and
 * indiceRecord, set once in onCreate, choose the branch of every later save and delete.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GestisciEditActivity extends Activity {
    /**
     * Preference values "1" to "4", which onCreate maps to a largest photo side of 360, 400, 460
     * or 520 pixels.
     */
    private static final String DIMENSIONEFOTO_BASSA = "1";
    private static final String DIMENSIONEFOTO_MEDIA = "2";
    private static final String DIMENSIONEFOTO_ALTA = "3";
    private static final String DIMENSIONEFOTO_MOLTOALTA = "4";
    /**
     * Request codes that onActivityResult uses to tell which child screen returned.
     */
    private static final int REQUEST_FOTO = 2;
    private static final int REQUEST_MAPPA = 12;

    private SharedPreferences prefs;
    private String dimensionFoto;
    /**
     * Longest side, in pixels, that a loaded photo is scaled down to; set from the
     * "dimensioneFoto" preference in onCreate.
     */
    private int dimensioneMassima;
    private ImageView imag;
    private Button buttonAllegaFoto;
    private Button buttonMigliora;
    private Button buttonModifica;
    private Button buttonDelete;
    private Button buttonAnnulla;
    private CheckBox checkImage;
    private ProgressDialog dialWait;
    private Dialog dialCanc;
    private TextView datiFissi;
    private TextView coordinate;
    private EditText desc;
    private TextView testata;
    private LinearLayout progettoView;
    private LinearLayout gruppoView;
    private EditText project;
    private EditText group;
    private EditText title;
    private TextView labelProgetto;
    private TextView labelGruppo;
    private TextView labelTitolo;
    private TextView labelDescrizione;

    private String tipo;
    private int indice;
    private int indiceRecord;
    /**
     * 360 lies outside both coordinate ranges, so it serves as a "no position" marker and is also
     * the default when an extra is missing.
     */
    private double latitudine=360;
    private double longitudine=360;
    /**
     * Position before the last map result, kept so it can be restored when the new pair is invalid
     * and used to report how far the point moved.
     */
    private double latiold=360;
    private double longiold=360;
    private String progetto;
    private String gruppo;
    private String titolo;
    private String descrizione;
    /**
     * Coordinates copied from latitudine/longitudine at save time, so a position moved on the map
     * is what gets written.
     */
    private double latSalvata;
    private double lonSalvata;
    private String uriImmagine;
    /**
     * URI of the photo currently shown; it is returned to the caller as "Value9" on save, on
     * Annulla and on the back key.
     */
    private Uri imageUri;
    private int numero;
    private Bitmap immagine;
    /**
     * Scaled bitmap that is written to the record when the photo checkbox is ticked; it stays null
     * when no photo loaded.
     */
    private Bitmap immagineRidotta;
    private Time oggi;
    private DateFormat formdata;
    private long longOggi;
    /**
     * Track title and description as read from the database; the track save compares the edited
     * text with them to detect an unchanged form.
     */
    private String dettTit;
    private String dettDes;
    /**
     * End coordinates of the track, taken from the last row that the database read returns.
     */
    private double latFineDouble;
    private double lonFineDouble;
    private long dettDateAgg;
    private Bitmap dettImm;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gestisci_edit);
        String titoloTraccia = "";
        String descrizioneTraccia = "";
        oggi = new Time(Time.getCurrentTimezone());
        formdata = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        dialWait = new ProgressDialog(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        testata = (TextView) findViewById(R.id.testataView);
        imag = (ImageView) findViewById(R.id.image_photo);
        datiFissi = (TextView) findViewById(R.id.fissiView);
        coordinate = (TextView) findViewById(R.id.view_coordinate);
        progettoView = (LinearLayout) findViewById(R.id.progettoView);
        gruppoView = (LinearLayout) findViewById(R.id.gruppoView);
        project = (EditText) findViewById(R.id.edit_progetto);
        group = (EditText) findViewById(R.id.edit_gruppo);
        title = (EditText) findViewById(R.id.edit_titolo);
        labelProgetto = (TextView) findViewById(R.id.label_progetto);
        labelGruppo = (TextView) findViewById(R.id.label_gruppo);
        labelTitolo = (TextView) findViewById(R.id.label_titolo);
        labelDescrizione = (TextView) findViewById(R.id.label_descrizione);
        checkImage = (CheckBox) findViewById(R.id.checkBoxImage);
        checkImage.setVisibility(View.INVISIBLE);
        addListenerOnCheckClick();
        desc = (EditText) findViewById(R.id.edit_descrizione);
        buttonMigliora = (Button) findViewById(R.id.button_migliora);
        buttonAllegaFoto = (Button) findViewById(R.id.button_con_foto);
        buttonDelete = (Button) findViewById(R.id.button_delete);
        buttonModifica = (Button) findViewById(R.id.button_modifica);
        buttonAnnulla = (Button) findViewById(R.id.button_annulla);

        // The preference defaults to medium, which gives 400 px; an unrecognised stored value
        // leads to the finish() call in the last branch.
        dimensionFoto = prefs.getString("dimensioneFoto",DIMENSIONEFOTO_MEDIA);
        if (dimensionFoto.equals(DIMENSIONEFOTO_BASSA)) {
            dimensioneMassima = 360;
        } else if (dimensionFoto.equals(DIMENSIONEFOTO_MEDIA)) {
            dimensioneMassima = 400;
        } else if (dimensionFoto.equals(DIMENSIONEFOTO_ALTA)) {
            dimensioneMassima = 460;
        } else if (dimensionFoto.equals(DIMENSIONEFOTO_MOLTOALTA)) {
            dimensioneMassima = 520;
        } else {
            finish();
        }

//      ================================================RIPRISTINA DATI DA ACTIVITY PRECEDENTE
        Bundle extras = getIntent().getExtras();
        // Without extras the form stays empty and no button gets a listener.
        if (extras != null) {
            // "Value2" selects the kind of record and "Value3" is its id, which is reused by every
            // update and delete below.
            tipo = extras.getString("Value2");
            indice = extras.getInt("Value3");
            indiceRecord = indice;
            if (!tipo.equals("Trace")) {
//              PRECARICA VALORI ELEMENTO
                latitudine = extras.getDouble("Value4",360);
                longitudine = extras.getDouble("Value5",360);
                progetto = extras.getString("Value6");
                gruppo = extras.getString("Value7");
                titolo = extras.getString("Value8");
                descrizione = extras.getString("Value9");
                numero = extras.getInt("Value10");
                uriImmagine = extras.getString("Value11");
                if (uriImmagine != null) {
                    imageUri = Uri.parse(uriImmagine);
                    try {
                        immagine = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                        int width = immagine.getWidth();
                        int height = immagine.getHeight();
                        // The longer side is scaled to dimensioneMassima and the aspect ratio is
                        // kept. With a limit of 400, an 800x600 image becomes 400x(400*600/800) =
                        // 400x300, while a 300x200 image is kept as it is. Integer division
                        // truncates the short side.
                        if (width < dimensioneMassima && height < dimensioneMassima) {
                            immagineRidotta = immagine;
                        } else if (width <= height) {
                            immagineRidotta = Bitmap.createScaledBitmap(immagine, (dimensioneMassima * width)/height, dimensioneMassima, true);
                        } else {
                            immagineRidotta = Bitmap.createScaledBitmap(immagine, dimensioneMassima, (dimensioneMassima * height)/width, true);
                        }
                        // Drops the field reference to the full bitmap. When the image was already
                        // small enough, immagineRidotta still points to that same object.
                        immagine = null;
                        imag.setVisibility(ImageView.VISIBLE);
                        imag.setImageBitmap(immagineRidotta);
                        checkImage.setChecked(true);
                        checkImage.setText(Html.fromHtml("<font color='#026c27'>foto</font>"));
                        checkImage.setVisibility(View.VISIBLE);
                    }
                    catch (FileNotFoundException e) {
                        immagine = null;
                    }
                    catch (IOException le) {
                        immagine = null;
                    }
                    catch (OutOfMemoryError le) {
                        immagine = null;
                    }
                }  else {
                    // With no image URI, all photo state is cleared, so a later save stores a null
                    // image whatever the checkbox shows.
                    immagine = null;
                    immagineRidotta = null;
                    imag.setVisibility(ImageView.INVISIBLE);
                    imag.setImageBitmap(null);
                    checkImage.setVisibility(View.INVISIBLE);
                    imageUri = null;
                }
                testata.setText(Html.fromHtml("Dettaglio elemento " + numero));
                labelDescrizione.setText(Html.fromHtml("<font color='#026c27'>Testo:</font>"));
                // "%9.5f" gives five decimals padded to nine characters: 45.12345 becomes "
                // 45.12345". It uses the default locale, so the decimal mark may be a comma.
                coordinate.setText(Html.fromHtml("<font color='#026c27'>Coordinate: </font>" + "<br />" + "<font color='#5a5d63'><b>" +
                        String.format("%9.5f", latitudine) + "\u00b0N" + " &nbsp;" + String.format("%9.5f", longitudine) + "\u00b0E" + "</b></font>"));
                        // "Common" records are tinted green and "Custom" ones brown. Any other
                        // non-track type leaves project, group and title unset.
                        if (tipo.equals("Common")) {
                            project.setText(Html.fromHtml("<font color='#026C27'>" + progetto + "</font>"));
                            group.setText(Html.fromHtml("<font color='#026C27'>" + gruppo + "</font>"));
                            title.setText(Html.fromHtml("<font color='#026C27'>" + titolo + "</font>"));
                            testata.setText(Html.fromHtml("Dettaglio elemento " + "<font color='#026C27'>" + numero + "</font>"));
                        } else if (tipo.equals("Custom")) {
                            project.setText(Html.fromHtml("<font color='#a46323'>" + progetto + "</font>"));
                            group.setText(Html.fromHtml("<font color='#a46323'>" + gruppo + "</font>"));
                            title.setText(Html.fromHtml("<font color='#a46323'>" + titolo + "</font>"));
                            testata.setText(Html.fromHtml("Dettaglio elemento " + "<font color='#a46323'>" + numero + "</font>"));
                        }
                if ( descrizione != null) {
                    desc.setText(descrizione);	// plain text: line breaks and brackets stay as stored
                }
            } else {
//                ===========================================================TRACCIA
                coordinate.setVisibility(View.GONE);
                buttonMigliora.setVisibility(View.GONE);
                buttonAllegaFoto.setVisibility(View.GONE);
                progettoView.setVisibility(View.GONE);
                gruppoView.setVisibility(View.GONE);
                datiFissi.setVisibility(View.VISIBLE);
                labelTitolo.setText(Html.fromHtml("<font color='#026C27'>Titolo:</font>"));
                labelDescrizione.setText(Html.fromHtml("<font color='#026C27'>Descrizione:</font>"));
                DbInterface db = new DbInterface(this.getBaseContext());
                // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ FORMATTA DATI
                double latPartenza = extras.getDouble("Value4",360);
                double lonPartenza = extras.getDouble("Value5",360);
                String nomeTraccia = extras.getString("Value6");
                testata.setText(Html.fromHtml("Traccia del " + "<font color='#a46323'>" + nomeTraccia + "</font>"));
                Float distanzaTraccia = (Float) extras.getFloat("Value7");
                Long tempoMoto = (Long) extras.getLong("Value8");
                Long tempoSosta = (Long) extras.getLong("Value9");
                String distanceString = CommInterface.distFloat(distanzaTraccia,this);
                String velocitaString = CommInterface.velFloat(distanzaTraccia,tempoMoto,this);
                // The loop keeps overwriting the detail fields, so they end up holding the last
                // row's values. With no rows they stay null or 0.0, and the end coordinates print
                // as zero.
                List<DbCamminlocTrace> track = db.readCamminloc(indiceRecord);
                int j = track.size();
                db.close();
                if (j>=1){
                    for (DbCamminlocTrace cn : track) {
                        dettTit = cn.getPat2();
                        dettDes = cn.getPat3();
                        latFineDouble = cn.getPat6();
                        lonFineDouble = cn.getPat7();
                    }
                }
                // A null or empty stored value leaves the field showing the empty default.
                if (dettTit != null && !dettTit.equals("")) { titoloTraccia = dettTit;}
                if (dettDes != null && !dettDes.equals("")) { descrizioneTraccia = dettDes;}
                title.setText(Html.fromHtml(titoloTraccia));
                desc.setText(Html.fromHtml(descrizioneTraccia));
                // Builds the summary: start and end coordinates, distance, moving time and speed,
                // then stopped time and total time. The total comes from formatElapsed(tempoMoto +
                // tempoSosta).
                String intestazione = "<font color='#026C27'><i>Da coordinate:</i> "
                                    + String.format("%9.5f", latPartenza) + "\u00b0N" + "&nbsp;&nbsp;&nbsp;"
                                    + "<font color='#026C27'>" + String.format("%9.5f", lonPartenza) + "\u00b0E" + "</small></font>"
                                + "<br /><i>A coordinate:</i>&nbsp;&nbsp;&nbsp;"
                                    + String.format("%9.5f", latFineDouble) + "\u00b0N" + "&nbsp;&nbsp;&nbsp;"
                                    + "<font color='#026C27'>" + String.format("%9.5f", lonFineDouble) + "\u00b0E" + "</small></font>"
                                + "<br /><i>Tragitto, tempo, velocit&agrave;:</i> " + distanceString + "; " + formatElapsed(tempoMoto) + "; " + velocitaString
                                + "<br /><i>Tempo di sosta, tempo totale:</i> " + formatElapsed(tempoSosta) + "; " + formatElapsed(tempoMoto+tempoSosta);
                datiFissi.setText(Html.fromHtml(intestazione));
            }
//            ================================================== BOTTONI
            buttonMigliora.setText(Html.fromHtml("Migliora"));
            // Opens the map at the element's current position; the chosen position comes back
            // under REQUEST_MAPPA and is only stored when Modifica is pressed.
            buttonMigliora.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CommVariables.setTour(false);
                    Intent i = new Intent(getBaseContext(), MappaActivity.class);
                    i.putExtra("Value1", "Migliora");
                    i.putExtra("Value2", "Common");
                    i.putExtra("Value3", "Tutti");
                    i.putExtra("Value4", "Tutti");
                    i.putExtra("Value5", 0);
                    i.putExtra("Value6", 0);
                    i.putExtra("Value7", latitudine);
                    i.putExtra("Value8", longitudine);
                    startActivityForResult( i, REQUEST_MAPPA );
                }
            });
            buttonAllegaFoto.setText(Html.fromHtml("+ Foto"));
            // The photo screen receives the coordinates and returns the picture URI in "Value3",
            // which is handled under REQUEST_FOTO.
            buttonAllegaFoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(getBaseContext(), ScattoActivity.class);
                    i.putExtra("Value1", latitudine);
                    i.putExtra("Value2", longitudine);
                    startActivityForResult( i, REQUEST_FOTO);
                }
            });
            buttonDelete.setText("Cancella");
            // Deletion goes through a confirmation dialog, and nothing is removed until its "Si"
            // button is pressed.
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DialogCancel();
                }
            });
            buttonModifica.setText("Modifica");
            buttonModifica.setOnClickListener(new View.OnClickListener() {
                // Saves the form. The branch depends on tipo, and each branch that saves closes
                // the screen with RESULT_OK.
                public void onClick(View v) {
                    dialWait.setMessage(Html.fromHtml("Modifica in corso..."));
                    dialWait.setIndeterminate(true);
                    dialWait.setCancelable(true);
                    dialWait.show();
                    DbInterface db = new DbInterface(getBaseContext());
                    if (!tipo.equals("Trace")) {
                        // The element branch calls this before writing, as the delete path does
                        // too.
                        db.createTableCustomlocs();
                        indice = indiceRecord;
                        // The current latitudine/longitudine are saved, so a position picked on
                        // the map since the screen opened becomes permanent here.
                        latSalvata = latitudine;
                        lonSalvata = longitudine;
                        progetto = project.getText().toString();
                        gruppo = group.getText().toString();
                        titolo = title.getText().toString();
                        descrizione = desc.getText().toString();
                        // All four text fields must be non-empty. Otherwise a toast reports
                        // missing data and the screen stays open for correction.
                        if (progetto != null && gruppo != null && titolo != null && descrizione != null &&
                                progetto.length() > 0 && gruppo.length() > 0 && titolo.length() > 0 && descrizione.length() > 0) {
                            // FORMATTA NOMI
                            progetto = progetto.substring(0, 1).toUpperCase(Locale.getDefault()) + progetto.substring(1);
                            project.setText(progetto);
                            gruppo = gruppo.substring(0, 1).toUpperCase(Locale.getDefault()) + gruppo.substring(1);
                            group.setText(gruppo);
                            titolo = titolo.substring(0, 1).toUpperCase(Locale.getDefault()) + titolo.substring(1);
                            title.setText(titolo);
                            descrizione = descrizione.substring(0, 1).toUpperCase(Locale.getDefault()) + descrizione.substring(1);
                            desc.setText(descrizione);

                            // Time of this update in milliseconds, passed as the last constructor
                            // argument.
                            oggi.setToNow();
                            longOggi = oggi.toMillis(false);
                            // A ticked checkbox stores immagineRidotta, which may itself be null.
                            // An unticked one stores null, which removes the photo from the
                            // record.
                            if (checkImage.isChecked()) {
                                db.updateCustomloc(new DbCustomlocTrace(indice, latSalvata, lonSalvata,
                                        progetto, gruppo, titolo, descrizione, immagineRidotta, 0, 0, 0, longOggi));
                            } else {
                                db.updateCustomloc(new DbCustomlocTrace(indice, latSalvata, lonSalvata,
                                        progetto, gruppo, titolo, descrizione, null, 0, 0, 0, longOggi));
                            }
                            immagineRidotta = null;
                            db.close();
                            Toast.makeText(getBaseContext(), "AGGIORNATO ELEMENTO" , Toast.LENGTH_LONG).show();
                            // The result carries "Value9" only when a photo URI is known, the same
                            // as on Annulla and the back key.
                            Intent i = new Intent();
                            if (imageUri != null) {
                                i.putExtra("Value9", imageUri.toString());
                            }
                            setResult(RESULT_OK, i);
                            immagine = null;
                            imag.setImageBitmap(null);
                            imageUri = null;
                            dialWait.dismiss();
                            finish();
                        } else {
                            Toast.makeText(getBaseContext(), "DATI INCOMPLETI O MANCANTI", Toast.LENGTH_LONG).show();
                            db.close();
                            dialWait.dismiss();
                        }
                    } else {
                        // Tracks accept empty title or description; only non-empty text gets its
                        // first letter capitalised.
                        indice = indiceRecord;
                        titolo = title.getText().toString();
                        descrizione = desc.getText().toString();
                        if (titolo != null && titolo.length() >0) {
                            titolo = titolo.substring(0, 1).toUpperCase(Locale.getDefault()) + titolo.substring(1);
                            title.setText(titolo);
                        }
                        if (descrizione != null && descrizione.length() >0) {
                            descrizione = descrizione.substring(0, 1).toUpperCase(Locale.getDefault()) + descrizione.substring(1);
                            desc.setText(descrizione);
                        }
                        // An unchanged pair only shows a toast and keeps the screen open. When no
                        // title was stored, dettTit is null, so the test fails and an update is
                        // written.
                        if (titolo.equals(dettTit) && descrizione.equals(dettDes)) {
                            Toast.makeText(getBaseContext(), "DATI INVARIATI" , Toast.LENGTH_LONG).show();
                            dialWait.dismiss();
                        } else {
                            // Only the id, title and description are taken from the form; the
                            // other constructor arguments are zero or null.
                            db.updateCamminloc(new DbCamminlocTrace(indice, 0, titolo, descrizione, 0, 0, 0, 0, 0, 0, 0, null));
                            db.close();
                            Toast.makeText(getBaseContext(), "AGGIORNATA TRACCIA" , Toast.LENGTH_LONG).show();
                            Intent i = new Intent();
                            setResult(RESULT_OK, i);
                            dialWait.dismiss();
                            finish();
                        }
                    }
                }
            });
            buttonAnnulla.setText("Annulla");
            // Leaving without saving still reports RESULT_OK and passes back any photo URI picked
            // during this visit.
            buttonAnnulla.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent();
                    if (imageUri != null) {
                        i.putExtra("Value9", imageUri.toString());
                    }
                    setResult(RESULT_OK, i);
                    immagine = null;
                    imag.setImageBitmap(null);
                    imageUri = null;
                    finish();
                }
            });
        }
    }

    /**
     * The back key repeats the Annulla behaviour. Returning true stops the default back handling
     * from also running.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent();
            if (imageUri != null) {
                i.putExtra("Value9", imageUri.toString());
            }
            setResult(RESULT_OK, i);
            immagine = null;
            imag.setImageBitmap(null);
            imageUri = null;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The photo and map screens hand their results back here. Other request codes fall through the
     * switch unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_FOTO:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The photo URI arrives in "Value3". It is loaded and scaled exactly as in
                        // onCreate, replaces any shown photo and re-ticks the checkbox.
                        uriImmagine = data.getStringExtra("Value3");
                        if (uriImmagine != null) {
                            imageUri = Uri.parse(uriImmagine);
                            try {
                                immagine = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                                int width = immagine.getWidth();
                                int height = immagine.getHeight();
                                if (width < dimensioneMassima && height < dimensioneMassima) {
                                    immagineRidotta = immagine;
                                } else if (width <= height) {
                                    immagineRidotta = Bitmap.createScaledBitmap(immagine, (dimensioneMassima * width) / height, dimensioneMassima, true);
                                } else {
                                    immagineRidotta = Bitmap.createScaledBitmap(immagine, dimensioneMassima, (dimensioneMassima * height) / width, true);
                                }
                                immagine = null;
                                imag.setVisibility(ImageView.VISIBLE);
                                imag.setImageBitmap(immagineRidotta);
                                checkImage.setChecked(true);
                                checkImage.setText(Html.fromHtml("<font color='#026c27'>foto</font>"));
                                checkImage.setVisibility(View.VISIBLE);
                            }
                            catch (FileNotFoundException e) {
                                immagine = null;
                            }
                            catch (IOException le) {
                                immagine = null;
                            }
                            catch (OutOfMemoryError le) {
                                immagine = null;
                            }
                        } else {
                            // A positive result without a URI clears the photo, so the next save
                            // stores no image.
                            immagine = null;
                            immagineRidotta = null;
                            imag.setVisibility(ImageView.INVISIBLE);
                            imag.setImageBitmap(null);
                            checkImage.setVisibility(View.INVISIBLE);
                            imageUri = null;
                        }
                    }
                }
                break;
            case REQUEST_MAPPA:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The old pair is kept before it is overwritten, for both the distance
                        // message and the fallback below.
                        latiold = latitudine;
                        longiold = longitudine;
                        latitudine = data.getDoubleExtra("Value1",360);
                        longitudine = data.getDoubleExtra("Value2",360);
                        // The display changes only for a valid coordinate pair. A missing extra
                        // defaults to 360 and fails this check, and the previous position stays.
                        if (latitudine >= -90 && latitudine <= +90 && longitudine >= -180 && longitudine <= +180) {
                            coordinate.setText(Html.fromHtml("<font color='#026c27'>Coordinate: </font>" + "<br />" + "<font color='#5a5d63'><b>" +
                                    String.format("%9.5f", latitudine) + "\u00b0N" + " &nbsp;&nbsp;" + String.format("%9.5f", longitudine)
                                    + "\u00b0E" + "</b></font>"));
                            // The toast shows the distance between the old and new positions, as
                            // computed by CommInterface.distanza, and asks the user to confirm
                            // with Modifica.
                            Toast.makeText(getBaseContext(),
                                    Html.fromHtml("<font color='#42ff00'>COORDINATE SPOSTATE DI " + "<b>" +
                                            CommInterface.distanza(latiold,longiold,latitudine,longitudine,true,this) + "</b>" +"</font>"
                                            + "<br />" + "Se lo spostamento &egrave; corretto <br />" + "confermalo con <b>Modifica</b>"),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // An invalid pair, including the 360 default, puts the previous
                            // coordinates back unchanged.
                            latitudine = latiold;
                            longitudine = longiold;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Ticked shows the label green and unticked grey. Only the ticked state decides, at save time,
     * whether the photo is kept.
     */
    private void addListenerOnCheckClick() {
        checkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CheckBox) view).isChecked()) {
                    checkImage.setText(Html.fromHtml("<font color='#026c27'>foto</font>"));
                } else {
                    checkImage.setText(Html.fromHtml("<font color='#5a5d63'>foto</font>"));
                }
            }
        });
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. 3,725,000 ms gives 1 h, 125,000 ms left
     * gives 2 min, and 5,000 ms left gives 5 s, so the result is "01:02:05". Hours are not wrapped
     * at 24, so 90,000,000 ms prints "25:00:00".
     */
    private static String formatElapsed(final long millis) {
        long hr = TimeUnit.MILLISECONDS.toHours(millis);
        long min = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hr));
        long sec = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hr, min, sec);
    }

    private void DialogCancel() {
        // A new dialog is built on each call; only its "Si" button deletes, and "Annulla" just
        // closes it.
        dialCanc = new Dialog(this);
        dialCanc.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog);
        dialCanc.setContentView(R.layout.dialog_map);
        dialCanc.setTitle(Html.fromHtml("<font color='#026C27'><big><b>" + "Conferma" + "</b></big></font>"));
        TextView text = (TextView) dialCanc.findViewById(R.id.text);
        String info = "<big>" + "La cancellazione porta alla perdita definitiva dei dati." + "<br />" + "Sei sicuro di voler procedere?" + "</big>" + "<br />";
        text.setText(Html.fromHtml(info));
        Button dialogButton1 = (Button) dialCanc.findViewById(R.id.dialogButtonOK);
        dialogButton1.setText("Si");
        Button dialogButton2 = (Button) dialCanc.findViewById(R.id.dialogButtonAnnulla);
        dialogButton2.setText("Annulla");
        dialogButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialWait.setMessage(Html.fromHtml("Cancellazione in corso..."));
                dialWait.setIndeterminate(true);
                dialWait.setCancelable(true);
                dialWait.show();
                    indice = indiceRecord;
                DbInterface db = new DbInterface(getBaseContext());
                if (!tipo.equals("Trace")) {
                    int j;
                    db.createTableCustomlocs();
                    // Counts the elements that share this project name. If this is the last one (a
                    // count of 1 or less), the whole project is removed by name; otherwise only
                    // this element is removed by id. progetto holds the field value, which a
                    // Modifica attempt overwrites with the edited text.
                    j = db.getProjCustomlocsCount(progetto);
                    if (j <= 1) {
                        db.deleteProjCustomloc(progetto);
                    } else {
                        db.deleteCustomloc(indice);
                    }
                    Toast.makeText(getBaseContext(), "CANCELLATO ELEMENTO", Toast.LENGTH_LONG).show();
                } else {
                    // Tracks are removed by id alone.
                    db.deleteCamminloc(indice);
                    Toast.makeText(getBaseContext(), "CANCELLATA TRACCIA", Toast.LENGTH_LONG).show();
                }
                db.close();
                dialWait.dismiss();
                // No setResult is called on this path, so the caller receives Android's default
                // RESULT_CANCELED after a deletion.
                finish();
                dialCanc.dismiss();
            }
        });
        dialogButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialCanc.dismiss();
            }
        });
        dialCanc.show();
    }
}
