/*
 * Shows the detail sheet of one stored point or track. onCreate reads the kind and an index from
 * the launching Intent's extras, loads the matching record through DbInterface, and fills a header
 * TextView, an ImageView and a description TextView with HTML text. The kind in Value1 picks the
 * Common, Custom or Trace reader, or a plain header for any other kind. Each branch writes the
 * shared fields dettDes and dettImm, plus the title and end coordinates for tracks, and the common
 * tail then renders them. Image sizing waits for the first layout pass, and formatElapsed turns
 * millisecond durations into hh:mm:ss.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GestisciSchedaActivity extends Activity {

    /**
     * Indeterminate, cancelable progress dialog shown at the start of onCreate; its dismiss call
     * sits inside the extras != null block, after the views are filled.
     */
    private ProgressDialog Dialog;

    private String dettTit;
    private String dettDes;
    private Bitmap dettImm;

    /**
     * Update time read from a Custom record and formatted with formdata; 0, its default, is
     * rendered as 'data non disponibile' instead of a date.
     */
    private long dettDateAgg;

    /**
     * End coordinates of a Trace record, printed on the 'A coordinate' line; they stay 0 if the
     * read returns no record.
     */
    private double latFineDouble;
    private double lonFineDouble;

    /**
     * Short date plus short time in the default locale, used only for the Custom update time.
     */
    private DateFormat formdata;

    TextView intestView;
    TextView descrView;
    ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.locator_detail);

        String dettContenutoDettagli = "";
        String dettTitPer = "";

        formdata = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        Dialog = new ProgressDialog(this);
        Dialog.setMessage(Html.fromHtml("Caricamento in corso..."));
        Dialog.setIndeterminate(true);
        Dialog.setCancelable(true);
        Dialog.show();

        // Chiavi comuni
        String key1 = "Value1";
        String key2 = "Value2";
        String key3 = "Value3";
        String key4 = "Value4";
        String key5 = "Value5";

        // Recupero dati impostati dall'attività chiamante
        Bundle extras = getIntent().getExtras();
        // Value2 reads as 0 when absent, while Value3 and Value4 default to 360, which lies
        // outside any valid latitude or longitude.
        if (extras != null) {
            String value1 = extras.getString(key1);
            int value2 = extras.getInt(key2);
            double value3 = extras.getDouble(key3, 360);
            double value4 = extras.getDouble(key4, 360);
            String value5 = extras.getString(key5);
            // Both the kind (Value1) and the name (Value5) are required; without them no view is
            // filled.
            if (value1 != null && value5 != null) {
                DbInterface db = new DbInterface(getBaseContext());
                // Indice del record da leggere
                int dettPer = value2;
                // Imposta coordinate geografiche
                double dettLat = value3;
                double dettLon = value4;
                // Azzeramento immagine
                dettImm = null;
                if (value1.equals("Common")) {
                    // Recupero parametri gruppo
                    String value6 = extras.getString("Value6");
                    String value7 = extras.getString("Value7");
                    // Imposta intestazione
                    String coordinate = "<small><i>Coordinate:</i> " + String.format("%9.5f", dettLat) + "\u00B0N</font>&nbsp;&nbsp;&nbsp;" + "<font color='#026C27'>" + String.format("%9.5f", dettLon) + "\u00B0E</small>";
                    dettContenutoDettagli = "<font color='#026C27'><i>Progetto: " + value5 + "</i></font>" + "<br /><font color='#026C27'><i>Gruppo: " + value6 + "</i></font>" + "<br /><font color='#026C27'>" + coordinate + "</font>" + "<br /><font color='#026C27'><b><big>" + value7 +"</big></b></font>";
                    // Lettura da database
                    List<DbCommonlocTrace> commonlocs = db.readCommonloc(dettPer);
                    int dimLista = commonlocs.size();
                    // The connection is closed right after the read in every branch, including the
                    // fallback branch that reads nothing.
                    db.close();
                    // The loop keeps the fields of the last record returned; an empty list leaves
                    // dettDes and dettImm as they were.
                    if ( dimLista >= 1) {
                        // Dati individuali da DB
                        for (DbCommonlocTrace cn : commonlocs) {
                            dettDes = cn.getPar6();
                            dettImm = cn.getPar7();
                        }
                    }
                } else { if (value1.equals("Custom")) {
                    // Recupero parametri gruppo
                    String value6 = extras.getString("Value6");
                    String value7 = extras.getString("Value7");
                    // Lettura da database
                    List<DbCustomlocTrace> customlocs = db.readCustomloc(dettPer);
                    int dimLista = customlocs.size();
                    db.close();
                    if ( dimLista >= 1) {
                        // Dati individuali da DB
                        for (DbCustomlocTrace cn : customlocs) {
                            dettDes = cn.getPal6();
                            dettImm = cn.getPal7();
                            dettDateAgg = cn.getPal11();
                        }
                    }
                    String dataAgg;
                    // dettDateAgg stays 0 when the list is empty or the stored value is 0, so the
                    // text fallback is used.
                    if (dettDateAgg == 0) {
                        dataAgg = "data non disponibile";
                    } else {
                        dataAgg = formdata.format(dettDateAgg);
                    }
                    // Imposta intestazione
                    String coordinate = "<small><i>Coordinate:</i> " + String.format("%9.5f", dettLat) + "\u00B0N</font>&nbsp;&nbsp;&nbsp;" + "<font color='#a46323'>" + String.format("%9.5f", dettLon) + "\u00B0E</small>";
                    dettContenutoDettagli = "<font color='#a46323'><i>Progetto: " + value5 + "</i></font>" + "<br /><font color='#a46323'><i>Gruppo: " + value6 + "</i></font>" + "<br /><font color='#a46323'><i>Aggiornamento: " + dataAgg + "</i></font>" + "<br /><font color='#a46323'>" + coordinate + "</font>" + "<br /><font color='#a46323'><b><big>" + value7 +"</big></b></font>";
                } else { if (value1.equals("Trace")) {
                    // Recupero distanza e tempi del percorso
                    Float value6 = extras.getFloat("Value6");
                    Long value7 = extras.getLong("Value7");
                    Long value8 = extras.getLong("Value8");
                    String sDistanza = CommInterface.distFloat(value6, this);
                    String sMedia = CommInterface.velFloat(value6, value7, this);

                    // Lettura da database
                    List<DbCamminlocTrace> traces = db.readCamminloc(dettPer);
                    int dimLista = traces.size();
                    db.close();
                    if ( dimLista >= 1) {
                        // Dati individuali da DB
                        for (DbCamminlocTrace cn : traces) {
                            dettTit = cn.getPat2();
                            dettDes = cn.getPat3();
                            latFineDouble = cn.getPat6();
                            lonFineDouble = cn.getPat7();
                            dettImm = cn.getPat11();
                        }
                    }
                    // The title line is added only for a non-empty title; otherwise dettTitPer
                    // stays empty and the header goes straight from the track name to the
                    // coordinates.
                    if (dettTit != null && !dettTit.isEmpty()) {
                        dettTitPer = "<br /><font color='#026C27'><b>" + dettTit + "</b></font>";
                    }
                    // Imposta intestazione
                    dettContenutoDettagli = "<font color='#026C27'><i>Traccia: " + value5 + "</i></font>" + dettTitPer + "<br /><font color='#026C27'><small><i>Da coordinate:</i> " + String.format("%9.5f", dettLat) + "\u00B0N</font>&nbsp;&nbsp;&nbsp;" + "<font color='#026C27'>" + String.format("%9.5f", dettLon) + "\u00B0E</font>" + "<br /><font color='#026C27'><i>A coordinate:</i>&nbsp;&nbsp;&nbsp;" + String.format("%9.5f", latFineDouble) + "\u00B0N</font>&nbsp;&nbsp;&nbsp;" + "<font color='#026C27'>" + String.format("%9.5f", lonFineDouble) + "\u00B0E</font>" + "<br /><font color='#026C27'><i>Tragitto, tempo, velocit&agrave;:</i> " + sDistanza + "; " + formatElapsed(value7) + "; " + sMedia + "</font>" + "<br /><font color='#026C27'><i>Tempo di sosta, tempo totale:</i> " + formatElapsed(value8) + "; " + formatElapsed(value7 + value8) + "</small></font>";
                } else {
                    // Imposta intestazione
                    dettContenutoDettagli = "<font color='#5a5d63'><b>" + value3 + "</b></font>";
                    db.close();
                }}}
                // Intestazione con coordinate geografiche
                intestView = (TextView) findViewById(R.id.titoloView);
                intestView.setText(Html.fromHtml(dettContenutoDettagli));
                // Immagine
                imageView = (ImageView) findViewById(R.id.result);

                // Immagine da richiamare
                if (dettImm != null) {
                    imageView.setImageBitmap(dettImm);
                    // The ImageView now holds the bitmap through its drawable, so this field
                    // reference is dropped.
                    dettImm = null;
                    // Adatta immagine allo schermo
                    final ViewTreeObserver vto = imageView.getViewTreeObserver();
                    final DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The drawable's intrinsic size is only read after layout. The listener runs
                    // once, at the first global layout. Example: a 1080 px wide screen gives
                    // width 972, and an 800x600 image then gets height floor(600*972/800) = 729.
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            // Larghezza pari al 90% dello schermo, altezza in proporzione
                            double newWidth = metrics.widthPixels * 0.9;
                            double oldHeight = imageView.getDrawable().getIntrinsicHeight();
                            double oldWidth = imageView.getDrawable().getIntrinsicWidth();
                            double newHeight = Math.floor((oldHeight * newWidth) / oldWidth);
                            imageView.setLayoutParams(new LinearLayout.LayoutParams((int) newWidth, (int) newHeight));
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    });
                } else {
                    // INVISIBLE, unlike GONE, keeps the view's space in the layout.
                    imageView.setVisibility(View.INVISIBLE);
                }

                String dettaglioDes = "";

                // Descrizione
                descrView = (TextView) findViewById(R.id.descrizioneView);
                // A null or empty description yields an empty string, which leaves the view blank.
                if (dettDes != null && !dettDes.isEmpty()) {
                    dettaglioDes = "<font color='#026C27'>" + dettDes + "</font>";
                }
                descrView.setText(Html.fromHtml(dettaglioDes));
            }
            Dialog.dismiss();
        }
    }

    /**
     * Splits a millisecond count into whole hours, then minutes and seconds of what remains,
     * dropping leftover milliseconds. For example, 3,725,500 ms gives 1 h, leaving 125,500 ms,
     * which gives 2 min, leaving 5,500 ms, which gives 5 s, so the result is "01:02:05". %02d is
     * only a minimum width, so 100 hours prints as 100.
     */
    private static String formatElapsed(long elapsed) {
        long hr = TimeUnit.MILLISECONDS.toHours(elapsed);
        long min = TimeUnit.MILLISECONDS.toMinutes(elapsed - TimeUnit.HOURS.toMillis(hr));
        long sec = TimeUnit.MILLISECONDS.toSeconds(elapsed - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
        return String.format(Locale.getDefault(),"%02d:%02d:%02d", hr, min, sec);
    }

}
