/*
 * Fills the three text views of the shared dispositivo layout with a fixed help page: a header, a
 * bold coloured title, and one bold-labelled line for each main-menu function. Html.fromHtml turns
 * the markup into styled text, so each br tag becomes a line break and entities such as &agrave;
 * become accented letters.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

/**
 * Instructions: a short text on each function of the main menu, in the dispositivo layout.
 */
public class GuidaActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must run first, because before it findViewById returns null and every
		// setText below would throw.
		setContentView(R.layout.dispositivo);

		TextView testata = (TextView) findViewById(R.id.testataView);
		testata.setText(Html.fromHtml("Guida"));
		TextView titolo = (TextView) findViewById(R.id.titoloView);
		titolo.setText(Html.fromHtml("<font color='#026C27'><b>Istruzioni per l'uso</b></font>"));
		TextView descrizione = (TextView) findViewById(R.id.descrizioneView);
		// Each function label is followed by a colon and a space, and each entry ends with a br.
		// AiutoTest checks that every label starts the text or a new line in exactly that form, so
		// new entries must keep the pattern.
		descrizione.setText(Html.fromHtml(
				"<b>Localizza</b>: rileva la tua posizione con il Gps, da mappa o immettendo le coordinate; mostra la localit&agrave;.<br />"
				+ "<b>Traccia</b>: registra un percorso sulla mappa con distanza, tempo e soste; alla fine lo salva con la sua immagine.<br />"
				+ "<b>Memorizza</b>: salva nell'archivio locale un elemento (albero, pianta, animale) con titolo, descrizione e foto, in un progetto e un gruppo.<br />"
				+ "<b>Segnala</b>: invia per email la segnalazione di un luogo con mappa e foto allegate.<br />"
				+ "<b>Gestisci</b>: modifica, migliora o cancella gli elementi e le tracce memorizzati.<br />"
				+ "<b>Mostra</b>: elenca e mostra su mappa i progetti, i gruppi, gli elementi e le tracce, con le loro schede.<br />"
				+ "<b>Bussola</b>: indica la direzione e il vento, con bussola o rosa dei venti (Preferenze).<br />"
				+ "<b>Sole</b>: alba, tramonto e ore di luce nella tua posizione.<br />"
				+ "<b>Strumenti</b>: esporta e importa i progetti via server, file ed email, elimina gli archivi, imposta le preferenze.<br />"
				+ "<b>?</b>: questa guida, le informazioni sull'App, la pagina web e i dati del dispositivo."));
	}
}
