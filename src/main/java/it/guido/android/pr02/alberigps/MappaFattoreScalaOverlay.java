package it.guido.android.pr02.alberigps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextPaint;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws a scale bar in the bottom-right corner. Its length is rounded down to the leading digit in
 * the unit chosen in the settings.
 */
public class MappaFattoreScalaOverlay extends Overlay {

    /**
     * Sizes in dp. They are converted to pixels once in the constructor by multiplying by the
     * screen density.
     */
    private float cMarginLeft = 4.0f; // dp
    private float cMarginRight = 16.0f; // dp
    private float cLineTopSize = 8.0f; // dp
    private float cMarginTop = 6.0f; // dp
    private float cMarginBottom = 2.0f; // dp
    private float cTextSize = 12.0f; // dp
    private float marginLeft;
    private float marginRight;
    private float lineTopSize;
    private float marginTop;
    private float marginBottom;

    // Posizione verticale rispetto al bordo inferiore (modificabile)
    private float distanceFromBottom = 53.0f; // dp
    private int barY;

    /* Proporzione barra della scala rispetto alla lunghezza totale (da 0 a 1) */
    private static float scaleBarProportion = 0.25f;

    /* Calcolo scala */
    private Paint barra;
    private Paint rect;
    private Paint linea;
    private int width;
    private int height;
    private Location l0, l1;

    /* Unità di misura */
    private static final String CHILOMETRI = "1";
    /**
     * These must match the stored values of the "misura" preference. Any other value falls back to
     * meters.
     */
    private static final String MIGLIA = "2";
    private static final String MIGLIA_NAUTICHE = "3";

    private Context context;
    private SharedPreferences prefs;
    private String misura;
    private String unit;
    private float ds; // Fattore conversione dp

    // Costruttore
    public MappaFattoreScalaOverlay(Context context) {
        // The unit and the screen size are read only here, so a later change in the settings
        // applies only to a new overlay.
        super();
        // riferimento al contesto applicazione
        this.context = context;
        // Inizializza SharedPreferences per leggere parametro unità di
        // misura
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Legge unità di misura definita in impostazioni, con valore di default 1:
        // 1 km, 2: miglia, 3 miglia nautiche
        misura = prefs.getString("misura", CHILOMETRI);
        // Barra
        barra = new TextPaint();
        barra.setARGB(180, 0, 0, 0);
        barra.setAntiAlias(true);
        barra.setTextAlign(Paint.Align.RIGHT);
        // Rettangolo di sfondo
        rect = new Paint();
        rect.setARGB(80, 255, 255, 255);
        rect.setAntiAlias(true);
        // Linea
        linea = new Paint();
        linea.setARGB(180, 0, 0, 0);
        linea.setAntiAlias(true);
        // Localizzatori per calcolo distanze
        l0 = new Location("none");
        l1 = new Location("none");
        // Fattore conversione dp
        ds = this.context.getApplicationContext().getResources().getDisplayMetrics().density;
        // Dimensioni dello schermo (in pixel)
        width = this.context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        height = this.context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        // Measured from the full screen height, not the map view height. Example: height 1920 and
        // density 3 give barY = 1920 - 159 = 1761.
        barY = (int) (height - (distanceFromBottom * ds));
        marginLeft = cMarginLeft * ds;
        marginRight = cMarginRight * ds;
        lineTopSize = cLineTopSize * ds;
        marginTop = cMarginTop * ds;
        marginBottom = cMarginBottom * ds;
    }

    @Override
    public void draw(Canvas canvas, MapView mapview, boolean shadow) {
        super.draw(canvas, mapview, shadow);
        // Nothing is drawn at zoom level 1 or lower, nor in the shadow pass.
        if (!shadow && mapview.getZoomLevel() > 1) {
            // punti al centro dei bordi sinistro e destro dello schermo
            GeoPoint gp0 = mapview.getProjection().fromPixels(0, height / 2);
            GeoPoint gp1 = mapview.getProjection().fromPixels(width, height / 2);
            // calcola distanza in metri tra 2 punti allineati
            // orizzontalmente al centro dello schermo
            l0.setLatitude(gp0.getLatitudeE6() / 1E6);
            l0.setLongitude(gp0.getLongitudeE6() / 1E6);
            l1.setLatitude(gp1.getLatitudeE6() / 1E6);
            l1.setLongitude(gp1.getLongitudeE6() / 1E6);
            // ml is the distance in meters across the whole screen width at mid-height. sl is the
            // part given to the bar.
            float ml = l0.distanceTo(l1);
            float sl = ml * scaleBarProportion;
            // Lunghezza della barra nell'unità di misura scelta
            float csl;
            // Calcola unità di misura
            if (misura.equals(CHILOMETRI)) {
                if (sl > 1000) {
                    unit = "km";
                    csl = sl / 1000;
                } else {
                    unit = "m";
                    csl = sl;
                }
            } else {
                if (misura.equals(MIGLIA)) {
                    if (sl >= 1609.344) {
                        unit = "mi";
                        csl = (float) (sl / 1609.344);
                    } else {
                        unit = "ft";
                        csl = (float) (sl * 3.2808399);
                    }
                } else {
                    if (misura.equals(MIGLIA_NAUTICHE)) {
                        // Distingue 2 casi: se la distanza è maggiore di un
                        // miglio marino, converte in miglia nautiche,
                        // altrimenti in piedi.
                        if (sl >= 1852) {
                            unit = "nm";
                            csl = sl / 1852;
                        } else {
                            unit = "ft";
                            csl = (float) (sl * 3.2808399);
                        }
                    } else {
                        unit = "m";
                        csl = sl;
                    }
                }
            }
            // Arrotonda per difetto alla cifra più significativa
            int factor = 1;
            do {
                factor = factor * 10;
            } while (factor <= csl);
            factor = factor / 10;
            float dsl = (int) (csl / factor) * factor;
            // sl/csl is meters per unit, so dsl*sl/csl is the rounded length in meters, scaled to
            // pixels by width/ml. Example: width 1080, ml 5000, csl 1250 m gives dsl 1000 and px
            // 216.
            float px = width * dsl / ml * sl / csl;
            String scaleString = String.format("%.0f %s", dsl, unit);
            // Larghezza totale
            barra.setTextSize(ds * cTextSize);
            float totalWidth = marginLeft + px + marginRight;
            // Linea della scala
            // Linea principale
            canvas.drawLine(width - marginRight, barY + marginTop, width - marginRight - px, barY + marginTop, linea);
            canvas.drawLine(width - marginRight, barY + marginTop - (lineTopSize / 2), width - marginRight, barY + marginTop + (lineTopSize / 2), linea);
            canvas.drawLine(width - marginRight - px, barY + marginTop - (lineTopSize / 2), width - marginRight - px, barY + marginTop + (lineTopSize / 2), linea);
            // Linee di suddivisione
            canvas.drawLine(width - marginRight - px / 5, barY + marginTop - (lineTopSize / 4), width - marginRight - px / 5, barY + marginTop + (lineTopSize / 4), linea);
            canvas.drawLine(width - marginRight - 2 * px / 5, barY + marginTop - (lineTopSize / 4), width - marginRight - 2 * px / 5, barY + marginTop + (lineTopSize / 4), linea);
            canvas.drawLine(width - marginRight - 3 * px / 5, barY + marginTop - (lineTopSize / 4), width - marginRight - 3 * px / 5, barY + marginTop + (lineTopSize / 4), linea);
            canvas.drawLine(width - marginRight - 4 * px / 5, barY + marginTop - (lineTopSize / 4), width - marginRight - 4 * px / 5, barY + marginTop + (lineTopSize / 4), linea);
            // Con zoom basso la scala vale solo al centro: colore rosso e avviso
            if (mapview.getZoomLevel() < 10) {
                // Colore rosso
                barra.setARGB(180, 255, 0, 0);
                // The paints are reused across draws, so each branch sets its color explicitly.
                linea.setARGB(180, 255, 0, 0);
                // Disegna rettangolo di sfondo
                canvas.drawRect(width, barY - barra.getFontSpacing(), width - totalWidth, barY + marginTop + barra.getFontSpacing() + marginBottom, rect);
                // Avviso scala valida al centro
                canvas.drawText("al centro", width - marginRight, barY + 2 * marginTop - barra.getFontSpacing(), barra);
            } else {
                // Colore nero
                barra.setARGB(180, 0, 0, 0);
                linea.setARGB(180, 0, 0, 0);
                // Disegna rettangolo di sfondo
                canvas.drawRect(width, barY, width - totalWidth, barY + marginTop + barra.getFontSpacing() + marginBottom, rect);
            }
            // Scala
            canvas.drawText(scaleString, width - marginRight, barY + marginTop + barra.getFontSpacing(), barra);
        }
    }
}
