/*
 * Lets the user type a latitude and longitude and returns them to the calling activity. onCreate
 * pre-fills the two fields from the Value1/Value2 extras when they form a valid position. The
 * Salva handler parses the text with the default locale, checks the ranges and finishes with
 * RESULT_OK and the two doubles under the same keys, while Annulla finishes with RESULT_CANCELED
 * and no extras. The value 360 marks a missing or unparsable coordinate throughout, because it
 * fails both range checks.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class ImmettiActivity extends Activity {

    private TextView testata;

    private TextView degreesLat;
    private TextView degreesLong;
    private EditText latView;
    private EditText longView;
    private Button buttonImmetti;
    private Button buttonAnnulla;

    /**
     * Initial coordinates from the caller; 360 is out of range, so without extras both fields
     * start empty.
     */
    private double lati = 360;
    private double longi = 360;
    /**
     * Last parsed values, written by the Salva handler before the range check.
     */
    private double latitudine;
    private double longitudine;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.immetti);

        testata = (TextView) findViewById(R.id.testataView);
        testata.setText(Html.fromHtml("Immetti coordinate"));

        degreesLat = (TextView) findViewById(R.id.degrees_lat);
        degreesLat.setText(Html.fromHtml("\u00B0N"));
        degreesLong = (TextView) findViewById(R.id.degrees_long);
        degreesLong.setText(Html.fromHtml("\u00B0E"));

        latView = (EditText) findViewById(R.id.edit_lat_view);
        longView = (EditText) findViewById(R.id.edit_long_view);
        latView.setRawInputType(InputType.TYPE_CLASS_PHONE);
        longView.setRawInputType(InputType.TYPE_CLASS_PHONE);

        // Bottoni
        buttonImmetti = (Button) findViewById(R.id.button_immetti);
        buttonImmetti.setText(Html.fromHtml("Salva"));
        buttonAnnulla = (Button) findViewById(R.id.button_annulla);
        buttonAnnulla.setText(Html.fromHtml("Annulla"));

        // Chiavi comuni
        String key1 = "Value1";
        String key2 = "Value2";

        // Recupero posizione coordinate iniziali da finestra chiamante
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            lati = extras.getDouble(key1, 360);
            longi = extras.getDouble(key2, 360);
        }

        // Imposta le coordinate iniziali se valide
        if (lati >= -90 && lati <= 90 && longi >= -180 && longi <= 180) {
            // String.format uses the default locale, the same one the Salva parser uses, so the
            // decimal separator matches.
            latView.setText(Html.fromHtml(String.format("%9.5f", lati)));
            longView.setText(Html.fromHtml(String.format("%9.5f", longi)));
        }

        // Definizione Salva
        buttonImmetti.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String latit = latView.getText().toString();
                        String longit = longView.getText().toString();
                        // Parse con locale
                        Number number;
                        // NumberFormat.parse reads the longest valid prefix. With an Italian
                        // locale '45,5x' gives 45.5, while with an English locale '45,5' reads the
                        // comma as grouping and gives 455, which the range check then rejects.
                        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
                        try {
                            number = numberFormat.parse(latit);
                            latitudine = number.doubleValue();
                        } catch (ParseException ignored) {
                            // An unparsable field becomes 360, so it always fails the check below
                            // and the toast is shown.
                            latitudine = 360;
                        }
                        try {
                            number = numberFormat.parse(longit);
                            longitudine = number.doubleValue();
                        } catch (ParseException ignored) {
                            longitudine = 360;
                        }
                        // Verifica valori validi
                        if (latitudine >= -90 && latitudine <= 90 && longitudine >= -180 && longitudine <= 180) {
                            // Preparare Intento per restituire parametri
                            Intent intent = new Intent();
                            // Aggiunge parametri
                            intent.putExtra(key1, latitudine);
                            intent.putExtra(key2, longitudine);
                            // Imposta risultato da inviare a attività chiamante
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // The activity stays open on invalid input, keeping the typed text for
                            // correction.
                            Toast.makeText(getBaseContext(), "COORDINATE INVALIDE", Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );

        // Definizione Annulla
        buttonAnnulla.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Preparare Intento per restituire parametri
                        Intent intent = new Intent();
                        // Imposta risultato da inviare a attività chiamante
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                }
        );
    }

}
