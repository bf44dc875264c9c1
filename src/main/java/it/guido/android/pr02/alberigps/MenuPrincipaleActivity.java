/*
 * Main menu screen. On creation it loads the default shared preferences, marks the build as debug
 * or release from its signing certificate, and shows the best last known location fix. It then
 * runs the per-version consent dialog, moves the database file between internal and external
 * storage when the stored flags disagree, and may ask the user to rate the app. Buttons open
 * sub-screens and pass the current coordinates and the photo and map-shot URI strings as
 * "Value1"–"Value4" extras; onActivityResult reads the same keys back and refreshes the coordinate
 * text and the two thumbnails. Everything after the prefs/editor setup depends on that pair, and
 * latitudine/longitudine use 360 as the "no position" value.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public class MenuPrincipaleActivity extends Activity {

	/**
	 * Longest side, in pixels, of the two thumbnails. A bitmap narrower and shorter than 30 is
	 * shown as is; otherwise the longer side becomes 30 and the other is scaled with integer
	 * division, e.g. 120x60 becomes 30x15.
	 */
	private static int DIMENSION_MAX = 30;						// dimensione (larghezza/altezza) foto su questo screen

	/**
	 * Request codes for startActivityForResult. Button2 reuses REQUEST_FOTO, so its results go
	 * through that case of onActivityResult.
	 */
	private static final int REQUEST_LOCALIZZA = 1;
	private static final int REQUEST_FOTO = 2;
	private static final int REQUEST_MEMORIZZA = 3;
	private static final int REQUEST_SEGNALA = 4;
	private static final int REQUEST_GESTISCI = 5;
	private static final int REQUEST_MOSTRA = 6;
	private static final int REQUEST_SOLE = 7;
	private static final int REQUEST_STRUMENTI = 8;
	private static final int REQUEST_INFO = 9;
	private static final int REQUEST_PROGETTO = 10;
	private static final int REQUEST_MARKET = 11;
	private static final int REQUEST_MAPPA = 12;
	private static final int REQUEST_SHOT = 13;
	private static final int REQUEST_SERVER = 14;
	private static final int REQUEST_ARCHIVE = 15;
	private static final int REQUEST_IMPOSTA_GPS = 16;

	// parametri per la gestione della attesa di una fix ben precisa
	public static String accum = new String();
	/**
	 * Starting value for accOld in cercaCoord, so the first non-null fix always wins on accuracy.
	 */
	private static int ACC_MAX = 9999;

	// parametri dialogo richiesta votazione
	private static final int GIORNI_ATTESA_PLUS = 10;
	/**
	 * GIORNI_ATTESA_PLUS/MINUS pair with FREQUENCY_PLUS/MINUS in decidiVotazione: ask for a rating
	 * after at least 10 days with at least 1.5 launches per day, or after at least 30 days with at
	 * least 0.5 per day.
	 */
	private static final int GIORNI_ATTESA_MINUS = 30;
	private static final double FREQUENCY_PLUS = 1.5;
	private static final double FREQUENCY_MINUS = 0.5;
	/**
	 * Milliseconds in one day (86,400,000), computed in long arithmetic; used to turn elapsed
	 * milliseconds into whole days.
	 */
	private static final long GG_MS = (long)1000*60*60*24;

	/**
	 * 360 is outside both coordinate ranges, so the range checks in the button handlers drop these
	 * values until a fix or a returned position replaces them.
	 */
	double latitudine = 360;
	double longitudine = 360;
	/**
	 * Set in unaTantum from the stored memorCode and read later, when Accetto is pressed, to
	 * choose the intro dialog over the news dialog.
	 */
	private boolean isFirst;
	/**
	 * Time of the last back press, or of creation if there was none, so a back press within 3
	 * seconds of opening the screen already exits.
	 */
	private Date adesso = new Date(); 
	private Date dopo = new Date(); 
	private long diff;
	private double accuracy;
	/**
	 * Best accuracy, in metres, found so far while cercaCoord scans the providers.
	 */
	private double accOld;
	double altitudine;
	/**
	 * Time in milliseconds of the fix last taken in cercaCoord; it is 0 until then.
	 */
	double timestamp;
	private TextView monitorView;
	/**
	 * HTML for the coordinate line written by cercaCoord; onActivityResult builds its own local
	 * copy instead.
	 */
	private String coordText = "";
	private String nomePackage;							// package (e id) dell'applicazione
	private ImageView imag;
	private ImageView shot;
	/**
	 * Cached so cercaCoord fetches the location service only once.
	 */
	private LocationManager mlocManager;
	public Activity activity = this;

	/**
	 * Temporary full-size bitmap, set back to null after each thumbnail is made or a load fails,
	 * so the activity does not keep a reference to it.
	 */
	private Bitmap immagine;
	private Uri imageUri;
	private Uri shotUri;
	/**
	 * URI string of the main photo, set from results and sent back to Memorizza, Segnala and
	 * Gestisci; null means no photo.
	 */
	private String value3;
	/**
	 * URI string of the map shot, set only by the REQUEST_FOTO and REQUEST_SEGNALA results and
	 * sent only to Segnala.
	 */
	private String value4;
	// parametri dialogo richiesta votazione su Market
	private boolean chiedi_votazione;
	/**
	 * numero_lanci and data_primolancio mirror the preference keys of the same names and are
	 * meaningful only while chiedi_votazione is true.
	 */
	private int numero_lanci;
	private long data_primolancio;
	private Context mContext;

	private SharedPreferences prefs;				// oggetto gestione shared preferences e editor
	/**
	 * Single editor shared by every write in the class; each group of puts is followed by
	 * commit().
	 */
	private Editor editor; 
	private String nomeApp;

	// referenze a controlli
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private Button button6;
	private Button button7;
	private Button button8;
	private Button button9;
	private Button button10;

	@Override
	// Main per avvio Activity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);							// invoca metodo della superclasse 

		setContentView(R.layout.menu_principale);					// predispone il layout  

		mContext=this;

		// Must happen before unaTantum, verifyDbaseChange and decidiVotazione, which all read
		// prefs or write through editor.
		prefs =	PreferenceManager.getDefaultSharedPreferences(this);	// assegna gestore dei parametri
		editor = prefs.edit();									// assegna elemento edit di prefs

		nomePackage = getPackageName();							// carica il package name

		ApplicationInfo ai;
		PackageManager pm = getApplicationContext().getPackageManager();
		try {
		    ai = pm.getApplicationInfo(getPackageName(), 0);
		} catch (final NameNotFoundException e) {
		    ai = null;
		}
		// Falls back to "(unknown)" when the package lookup fails; the label is shown in the
		// rating and translation dialog titles.
		nomeApp = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

		// Only the first signature is decoded as an X.509 certificate, and its issuer name is
		// compared with the fixed issuer of the Android SDK debug keystore to set the debug flag
		// in CommVariables.
		PackageManager packageManager = getBaseContext().getPackageManager();

		/* Controlla se l'applicazione e' in debug oppure in produzione.  
		 * Se il certificato corrisponde a quello di default di Android allora l'applicazione e' in debug. 
		 */
		try {
		    // forza la ricerca della firma; serve una sola firma
			Signature sig = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];

			/* Cerca l'oggetto istanza dei certificati
			 */
			try {
				CertificateFactory cf;
				cf = CertificateFactory.getInstance("X.509");
				X509Certificate cert = null;
				// If the certificate cannot be parsed or the package is not found, the stack trace
				// is printed and the debug flag is left as it was.
				cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
				// se e' di debug lo riconosce con la dizione
				if (cert.getIssuerDN().getName().equals("CN=Android Debug,O=Android,C=US")) {
					// debug app
					CommVariables.setDebug(true);
				} else {
					// release app
					CommVariables.setDebug(false);
				}    
			} catch (CertificateException e) {
				e.printStackTrace();
			}
		} catch (NameNotFoundException e) {
			// lancia eccezione se non trova il nome del pacchetto
		    e.printStackTrace();
		}

		// The views must be looked up before cercaCoord, which reads monitorView's text and writes
		// into it.
		monitorView = (TextView) findViewById(R.id.monitorView);
		shot = (ImageView) findViewById(R.id.image_shot);	
		imag = (ImageView) findViewById(R.id.image_photo);
		
		// Runs before the buttons are wired, so the first click already carries the last known fix
		// if there is one.
		cercaCoord();											// interroga GPS alla ricerca di dati 
		// Dialogs return from show() at once, so the database check below runs before the user
		// answers the consent dialog.
		unaTantum();
		verifyDbaseChange();	

		// Counts this launch and may show the rating dialog over the consent dialog.
		decidiVotazione(mContext);

		// ========================================================================================================================
		// BOTTON			BOTTON			BOTTON			BOTTON			BOTTON			BOTTON			BOTTON			BOTTON
		// ========================================================================================================================
		
		button1 = (Button) findViewById(R.id.Button1);
		// Sends the coordinates even when they are still 360; a position sent back is handled in
		// the REQUEST_LOCALIZZA case.
		button1.setText("Localizza");
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommVariables.setTour(false);
				Intent LocalizeIntent = new Intent(MenuPrincipaleActivity.this, LocatorActivity.class);
				LocalizeIntent.putExtra("Value1", latitudine);					// da usare se E' stato calcolato il punto
				LocalizeIntent.putExtra("Value2", longitudine);					// viene usato per inviare i dati di localizzazione
				startActivityForResult(LocalizeIntent, REQUEST_LOCALIZZA);
			}
		});


		button2 = (Button) findViewById(R.id.Button2);
		// HTML label: two nested small tags and a red "(β test)" suffix.
		button2.setText(Html.fromHtml("Traccia<small><small> <font color='#FF0000'>(&beta; test)</small></small></font>"));
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any Value3/Value4 this screen returns replaces both thumbnails, and a key it
				// leaves out hides the matching one.
				Intent j = new Intent(getBaseContext(), MappaV2Activity.class);			// per utilizzare simboli tutti uguali
				startActivityForResult(j, REQUEST_FOTO);										// serve per poesr leggere i valori che arrivano
			}
		});


		button3 = (Button) findViewById(R.id.Button3);
		button3.setText("Memorizza");
		button3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				Intent i = new Intent(getBaseContext(), MemorizzaActivity.class);
				// Only an in-range pair is attached, so the receiver sees missing extras instead
				// of the 360 placeholder.
				if (latitudine >= -90 && latitudine <= 90 && longitudine >= -180 && longitudine <= 180)
				{
					i.putExtra("Value1", latitudine);
					i.putExtra("Value2", longitudine);
				}
				// The photo goes with it; the REQUEST_MEMORIZZA case updates only the photo and
				// leaves the shot as it is.
				if (value3 != null) i.putExtra("Value3", value3); 			// la image principaale
				startActivityForResult(i, REQUEST_MEMORIZZA);											// serve per poesr leggere i valori che arrivano

			}
		});

		button4 = (Button) findViewById(R.id.Button4);
		button4.setText("Segnala");
		button4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), SegnalaActivity.class);
				if (latitudine >= -90 && latitudine <= 90 && longitudine >= -180 && longitudine <= 180)
				{
					i.putExtra("Value1", latitudine);
					i.putExtra("Value2", longitudine);
				}
				if (value3 != null) i.putExtra("Value3", value3); 			// la image principaale
				// Segnala is the only screen that gets both the photo and the shot, and its result
				// can replace both.
				if (value4 != null) i.putExtra("Value4", value4); 			// la shot
				startActivityForResult(i, REQUEST_SEGNALA);											// serve per poesr leggere i valori che arrivano
			}
		});


		button5 = (Button) findViewById(R.id.Button5);
		button5.setText("Gestisci");
		button5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), GestisciRootActivity.class);
				// Value1 selects the mode of GestisciRootActivity; the Mostra button opens the
				// same activity with "Trova".
				i.putExtra("Value1", "Gestisci");
				if (value3 != null) i.putExtra("Value3", value3); 			// l'img
				// Its own request code: the REQUEST_GESTISCI case updates only the photo and
				// keeps the map shot.
				startActivityForResult(i, REQUEST_GESTISCI);										// serve per poesr leggere i valori che arrivano

			}
		});

		button6 = (Button) findViewById(R.id.Button6);
		button6.setText(Html.fromHtml("Mostra"));
		button6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), GestisciRootActivity.class);
				// "Trova"/"Custom" mode; here the coordinates travel as Value3/Value4, not
				// Value1/Value2, and no result is awaited.
				i.putExtra("Value1", "Trova");
				i.putExtra("Value2", "Custom");
				if (latitudine >= -90 && latitudine <= 90 && longitudine >= -180 && longitudine <= 180)
				{
					i.putExtra("Value3", latitudine);
					i.putExtra("Value4", longitudine);
				}
				startActivity(i);
			}
		});

		button7 = (Button) findViewById(R.id.Button7);
		button7.setText("Bussola");
		button7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened without any coordinates, only the mode string.
				Intent i = new Intent(getBaseContext(), RosaVentiPictoricActivity.class);
				i.putExtra("Value1", "Gestisci");
				startActivity(i);
			}
		});

		button8 = (Button) findViewById(R.id.Button8);
		button8.setText("Sole");
		button8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), SoleActivity.class);
				// Unlike the other screens, Sole gets the coordinates without a range check, so it
				// can receive 360/360.
				i.putExtra("Value1", latitudine);
				i.putExtra("Value2", longitudine);
				startActivity(i);
			}
		});

		button9 = (Button) findViewById(R.id.Button9);
		button9.setText(Html.fromHtml("Strumenti"));
		button9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), MenuToolsActivity.class);
				startActivity(i);
			}
		});

		// ========================================================================================================================
		button10 = (Button) findViewById(R.id.Button10);
		button10.setText(Html.fromHtml("?"));
		button10.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), MenuHelpActivity.class);
				startActivity(i);
			}
		});
		// ========================================================================================================================


	}

	// ========================================================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		// The option items handled below (guide, info, device, preferences) come from this
		// resource.
		menuInflater.inflate(R.layout.menu_hard, menu);
		return true;
	}
	// ========================================================================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{ Intent IstruzioniIntent;
	Intent PreferenzeIntent;
	Intent InfoIntent;
	Intent DispositivoIntent;

	boolean result = true;
	// Any item not listed goes to the superclass, so items the system adds still work.
	switch (item.getItemId())
	{
	case R.id.menu_guida:
		IstruzioniIntent = new Intent(getBaseContext(), GuidaActivity.class);
		startActivity(IstruzioniIntent);
		break;
	case R.id.menu_info:
		InfoIntent = new Intent(getBaseContext(), InfoActivity.class);
		startActivity(InfoIntent);
		break;
	case R.id.menu_dispositivo:
		DispositivoIntent = new Intent(getBaseContext(), DispositivoActivity.class);
		startActivity(DispositivoIntent);
		break;
	case R.id.menu_preferenze:
		PreferenzeIntent = new Intent(getBaseContext(), PreferenzeActivity.class);
		startActivity(PreferenzeIntent);
		break;	  
	default:
		result = super.onOptionsItemSelected(item);
	}
	return result;
	}
	// ========================================================================================================================


	/**
	 * Il metodo serve per movimentare il valore di RESULT_OK predisposto in altri Activity.
	 * Il Parametro requestcode passato e' identificato dalla costante e serve per capire quale sotto gestione fare.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results are told apart only by request code; REQUEST_MARKET reacts whatever the result
		// code, the other handled cases only on RESULT_OK with non-null data.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case (REQUEST_LOCALIZZA) : 
			if (resultCode == Activity.RESULT_OK) 		//======================================================================
			{ 
				if (data != null)
				{
					// The fields take the returned values, or 360 when a key is absent; the text
					// below is rewritten only when the pair is in range.
					latitudine=data.getDoubleExtra("Value1", 360);		// legge i valori di latitudine ed altro (se eventualmente da usare)
					longitudine=data.getDoubleExtra("Value2", 360);
					if (latitudine >= -90 && latitudine <= 90 && longitudine >= -180 && longitudine <= 180)
					{
						// Width 9 with 5 decimals plus a degree sign (char 176), always labelled N
						// and E; e.g. 45.123456 prints as " 45.12346°N", and negative values keep
						// their minus sign.
						String coordText = "<font color='#026C27'><b>" + String.format("%9.5f", latitudine) + (char) 176 + "N"
								+ "&nbsp;&nbsp;&nbsp;" + String.format("%9.5f", longitudine) + (char) 176 + "E</b></font>";
						monitorView.setText(Html.fromHtml(coordText));
					}
				}
			}	
			break;
			//======================================================================

		case (REQUEST_FOTO):
			if (resultCode == Activity.RESULT_OK) 		//======================================================================
			{
				// ====================================================== foto
				if (data != null)
				{
					// Photo branch: decode the image behind the URI, scale it to a thumbnail and
					// drop the full bitmap; a missing Value3 hides and clears the thumbnail and
					// forgets the URI.
					value3=data.getStringExtra("Value3");
					if (value3 != null)
					{
						imageUri = Uri.parse(value3);
						try {
							// A failed load, including running out of memory on a large image,
							// only discards the bitmap, and the thumbnail keeps what it showed
							// before.
							immagine = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
							int w = immagine.getWidth();
							int h = immagine.getHeight();
							// Same scaling in every branch: a 200x400 portrait goes through the w
							// <= h path to 200*30/400 = 15 by 30.
							if (w < DIMENSION_MAX && h < DIMENSION_MAX) imag.setImageBitmap(immagine);
							else if(w <= h) imag.setImageBitmap(Bitmap.createScaledBitmap(immagine, w*DIMENSION_MAX/h, DIMENSION_MAX, true));		// compresso
							else imag.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX, h*DIMENSION_MAX/w, true));		// compresso
							immagine = null;
							imag.setVisibility(View.VISIBLE);
						} catch (FileNotFoundException e) {
							immagine = null;
						} catch (IOException e) {
							immagine = null;
						} catch (OutOfMemoryError e) {
							immagine = null;
						} 
					}
					else
					{
						immagine = null;
						imag.setVisibility(View.INVISIBLE);
						imag.setImageBitmap(null);
						imageUri = null;	
					}
				}
				// ====================================================== shot
				if (data != null)
				{
					// The shot is handled separately from the photo, so one can be updated while
					// the other is hidden.
					value4=data.getStringExtra("Value4");
					if (value4 != null)
					{
						shotUri = Uri.parse(value4);
						try {
							immagine = MediaStore.Images.Media.getBitmap(getContentResolver(), shotUri);
							int w = immagine.getWidth();
							int h = immagine.getHeight();
							if (w < DIMENSION_MAX && h < DIMENSION_MAX) shot.setImageBitmap(immagine);
							else if(w <= h) shot.setImageBitmap(Bitmap.createScaledBitmap(immagine, w*DIMENSION_MAX/h, DIMENSION_MAX, true));		// compresso
							else shot.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX, h*DIMENSION_MAX/w, true));		// compresso
							immagine = null;
							shot.setVisibility(View.VISIBLE);
						} catch (FileNotFoundException e) {
							immagine = null;
						} catch (IOException e) {
							immagine = null;
						} catch (OutOfMemoryError e) {
							immagine = null;
						} 
					}
					else
					{
						immagine = null;
						shot.setVisibility(View.INVISIBLE);
						shot.setImageBitmap(null);
						shotUri = null;	
					}
				}
			}	
			break;
			//======================================================================

		case (REQUEST_MEMORIZZA):
			if (resultCode == Activity.RESULT_OK) 		//======================================================================
			{
				// ====================================================== foto
				if (data != null)
				{
					// Memorizza's result changes only the photo; the shot thumbnail and value4
					// stay as they were.
					value3=data.getStringExtra("Value3");
					if (value3 != null)
					{
						imageUri = Uri.parse(value3);
						try {
							immagine = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
							int w = immagine.getWidth();
							int h = immagine.getHeight();
							if (w < DIMENSION_MAX && h < DIMENSION_MAX) imag.setImageBitmap(immagine);
							else if(w <= h) imag.setImageBitmap(Bitmap.createScaledBitmap(immagine, w*DIMENSION_MAX/h, DIMENSION_MAX, true));		// compresso
							else imag.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX, h*DIMENSION_MAX/w, true));		// compresso
							immagine = null;
							imag.setVisibility(View.VISIBLE);
						} catch (FileNotFoundException e) {
							immagine = null;
						} catch (IOException e) {
							immagine = null;
						} catch (OutOfMemoryError e) {
							immagine = null;
						} 
					}
					else
					{
						immagine = null;
						imag.setVisibility(View.INVISIBLE);
						imag.setImageBitmap(null);
						imageUri = null;	
					}
				}
			}	
			break;
			//======================================================================

		case (REQUEST_SEGNALA): 
			if (resultCode == Activity.RESULT_OK) 		//======================================================================
			{
				// ====================================================== foto
				if (data != null)
				{
					// Same two steps as the REQUEST_FOTO case: photo from Value3, then shot from
					// Value4.
					value3=data.getStringExtra("Value3");
					if (value3 != null)
					{
						imageUri = Uri.parse(value3);
						try {
							immagine = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
							int w = immagine.getWidth();
							int h = immagine.getHeight();
							if (w < DIMENSION_MAX && h < DIMENSION_MAX) imag.setImageBitmap(immagine);
							else if(w <= h) imag.setImageBitmap(Bitmap.createScaledBitmap(immagine, w*DIMENSION_MAX/h, DIMENSION_MAX, true));		// compresso
							else imag.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX, h*DIMENSION_MAX/w, true));		// compresso
							immagine = null;
							imag.setVisibility(View.VISIBLE);
						} catch (FileNotFoundException e) {
							immagine = null;
						} catch (IOException e) {
							immagine = null;
						} catch (OutOfMemoryError e) {
							immagine = null;
						} 
					}
					else
					{
						immagine = null;
						imag.setVisibility(View.INVISIBLE);
						imag.setImageBitmap(null);
						imageUri = null;	
					}
				}
				// ====================================================== shot
				if (data != null)
				{
					value4=data.getStringExtra("Value4");
					if (value4 != null)
					{
						shotUri = Uri.parse(value4);
						try {
							immagine = MediaStore.Images.Media.getBitmap(getContentResolver(), shotUri);
							int w = immagine.getWidth();
							int h = immagine.getHeight();
							if (w < DIMENSION_MAX && h < DIMENSION_MAX) shot.setImageBitmap(immagine);
							else if(w <= h) shot.setImageBitmap(Bitmap.createScaledBitmap(immagine, w*DIMENSION_MAX/h, DIMENSION_MAX, true));		// compresso
							else shot.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX, h*DIMENSION_MAX/w, true));		// compresso
							immagine = null;
							shot.setVisibility(View.VISIBLE);
						} catch (FileNotFoundException e) {
							immagine = null;
						} catch (IOException e) {
							immagine = null;
						} catch (OutOfMemoryError e) {
							immagine = null;
						} 
					}
					else
					{
						immagine = null;
						shot.setVisibility(View.INVISIBLE);
						shot.setImageBitmap(null);
						shotUri = null;	
					}
				}
			}	
			break;
			//======================================================================

		case (REQUEST_GESTISCI):
			if (resultCode == Activity.RESULT_OK) 		//======================================================================
			{
				if (data != null)
				{
					// Photo only, as for Memorizza.
					value3=data.getStringExtra("Value3");
					if (value3 != null)
					{
						imageUri = Uri.parse(value3);
						try {
							immagine = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
							int w = immagine.getWidth();
							int h = immagine.getHeight();
							if (w < DIMENSION_MAX && h < DIMENSION_MAX) imag.setImageBitmap(immagine);
							else if(w <= h) imag.setImageBitmap(Bitmap.createScaledBitmap(immagine, w*DIMENSION_MAX/h, DIMENSION_MAX, true));		// compresso
							else imag.setImageBitmap(Bitmap.createScaledBitmap(immagine, DIMENSION_MAX, h*DIMENSION_MAX/w, true));		// compresso
							immagine = null;
							imag.setVisibility(View.VISIBLE);
						} catch (FileNotFoundException e) {
							immagine = null;
						} catch (IOException e) {
							immagine = null;
						} catch (OutOfMemoryError e) {
							immagine = null;
						} 
					}
					else
					{
						immagine = null;
						imag.setVisibility(View.INVISIBLE);
						imag.setImageBitmap(null);
						imageUri = null;
					}
				}
			}
			break;
			//======================================================================


		case REQUEST_MARKET:
			// Reached when the user comes back from the store page opened by chiamaMarket,
			// whatever the result code.
			dialogTraduzione(mContext); // dialogo di traduzione

			break;

		} // end switch
	}
	// ========================================================================================================================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch(keyCode) {
		// Exit needs two back presses less than 3000 ms apart: presses at 0 s and 2.5 s finish the
		// activity, while presses at 0 s and 4 s show the toast and restart the window from 4 s.
		case KeyEvent.KEYCODE_BACK: 
			dopo = new Date(); 
			diff = dopo.getTime() - adesso.getTime();
			if (diff < 3000)
			{
				finish();
			}
			else
			{
				// The window restarts from this press, not from the first one.
				adesso = dopo; 
				Toast mioToast = Toast.makeText(this,Html.fromHtml("<big><font color='#42ff00'>Per <b>uscire</b> premi di nuovo...</font><big>"), Toast.LENGTH_LONG);mioToast.show();
			}
			break;  
		default:
			// e' importante invocare di nuovo l'interpretazione del tasto
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	//=============================================================================================================================
	int codeApp()
	{
		// Returns the installed versionCode, or 0 if the package lookup fails; unaTantum compares
		// it with the stored memorCode.
		int code = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			code = pInfo.versionCode;
		} catch (NameNotFoundException e) {    } 
		return code;
	}
	// ========================================================================================================================
	String versionApp()
	{
		// Returns versionName, or null if the package lookup fails.
		String version = null;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (NameNotFoundException e) {    } 
		return version;
	}
	//=============================================================================================================================
	void unaTantum()
	{
		// Three dialogs are built, but only cop is shown here; ini (first install) or news
		// (upgrade) is shown from cop's Accetto button.
		final AlertDialog.Builder ini = new AlertDialog.Builder(this);
		ini.setTitle(Html.fromHtml("<font color='#42ff00'>Presentazione dell'App</font>"));
		ini.setMessage(Html.fromHtml("<small>Un cordiale benvenuto da Circolo Verde Esempio!<br /><br />" +
				"<font color='#42ff00'>Caratteristiche principali</font><br />" +
				"° <b>Gps attivato dall'utente</b> che fornisce, dopo un'attesa segnalata da barra di avanzamento, le coordinate, l'altitudine e l'accuratezza della misura.<br />" +
				"° <b>Coordinate da mappa</b> per localizzare posti inaccessibili.<br />" +
				"° <b>Schede descrittive con foto</b> attivabili da elenco o da mappa.<br />" +
				"° <b>Segnalazioni tramite email</b> di luoghi con mappa e foto allegate.<br /><br />" +
				"Per un'orientamento e una guida all'uso dell'App si consiglia di consultare subito, con l'<i>Opzione ?</i> del Men&ugrave; Principale, le istruzioni preparate a tale scopo.<br />" +
				"<b>Diffondi l'uso dell'App</b> nel tuo ambiente per aiutarla a crescere!</small>"));
		ini.setNeutralButton(Html.fromHtml("<font color='#000000'><b>Chiudi</b></font>"),null);

		final AlertDialog.Builder news = new AlertDialog.Builder(this);
		news.setTitle(Html.fromHtml("<font color='#42ff00'>Novit&agrave; della Versione attuale</font>"));
		news.setMessage(Html.fromHtml("<small>" +
				"° <b>Tracciamento di percorsi</b> che registra un itinerario in modo da poterlo documentare e conoscere distanza percorsa e tempo impiegato.<br />" +
				"° <b>Eliminazione della scelta Foto</b> superflua in quanto ora richiamabile direttamente da tutte le funzioni che la usano.<br /><br />" +
				"Con l'<i>Opzione ?</i> del Men&ugrave; Principale si possono ottenere istruzioni dettagliate per le novit&agrave; di versione.<br />" +
				"<b>Nella guida ci sono i riferimenti per richiedere nuove funzionalit&agrave; e migliorare quest'App!</small>" ));
		news.setNeutralButton(Html.fromHtml("<font color='#000000'><b>Chiudi</b></font>"),null);

		final AlertDialog.Builder cop = new AlertDialog.Builder(this);
		// Not cancelable, so the user must pick Accetto or Rifiuto.
		cop.setCancelable(false); 
		cop.setTitle(Html.fromHtml("<font color='#42ff00'>Avvertenze e Privacy</font>"));
		cop.setMessage(Html.fromHtml(
				"<small><font color='#42ff00'>Avvertenze</font><br />" +
						"Quest'App e in particolare le funzionalit&agrave; di localizzazione e tracciamento possono comportarsi in modo imprevisto, non avviarsi o smettere di funzionare.<br />" +
						"L'App &egrave; stata realizzata ed &egrave; utilizzabile solo per documentare aspetti del territorio e non &egrave; assolutamente adatta a orientare in zone sconosciute, " +
						"non potendo in alcun modo sostituire la presenza di una guida con perfetta conoscenza dell'area attraversata.<br /><br/>" +
						"<font color='#42ff00'>Privacy</font><br />" +
						"A tutela degli utilizzatori l'App non raccoglie nessuna informazione sull'utente finale.<br /><br />" +
						"Se accetti e ti impegni a seguire le avvertenze e ritieni accettabili le misure a tutela dei tuoi dati personali, " +
						"seleziona <b>Accetto</b>, in caso contrario scegli <b>Rifiuto</b>.</small>"));


		// =============================================================================================================
		int memorCode = prefs.getInt("memorCode", 0);										// legge o assegna preferenza  
		// A stored code of 0 means the terms were never accepted, i.e. a first install.
		if(memorCode == 0)
		{ 
			isFirst = true;																	// prima di tutto vede il primo avvio
		}else isFirst = false;

		// confronta il numero della versione memorizzato con quello attuale e, solo se memorizzato minore, azzera le preferenze
		// e quindi fa apparire il dialogo e, in relazione all'azione, fa registrare (e quindi passare oltre) oppure esce.

		if (memorCode < codeApp())	// se la code applicativa e' aumentata
		{
			// Two named preference XML files in the app's shared_prefs folder are deleted on every
			// version change; File.delete returns false without error when a file does not exist.
			String fil1 = getBaseContext().getFilesDir().getParentFile().getPath() + "/shared_prefs/" + "PREFERENCE" + ".xml";
			String fil2 = getBaseContext().getFilesDir().getParentFile().getPath() + "/shared_prefs/" + "aggiornamento" + ".xml";

			File file1 = new File(fil1); 	//passa il nome del file alla classe file
			file1.delete();
			File file2 = new File(fil2); 	//passa il nome del file alla classe file
			file2.delete();

			cop.setPositiveButton(Html.fromHtml("<font color='#000000'><b>Accetto</b></font>"),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Storing the current code keeps the dialog hidden until the next versionCode
					// increase.
					editor.putInt("memorCode", codeApp());
					editor.commit();
					if(isFirst)ini.show();																// richiama la descrizione dell'App	
					else news.show();
				}
			}); // Fine setPositiveButton		 
			cop.setNegativeButton(Html.fromHtml("<font color='#000000'><b>Rifiuto</b></font>"),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// memorCode is not saved on refusal, so the same dialog comes back on the next
					// launch.
					finish();
				}
			});  // Fine setNegativeButton
			cop.show();
		}
	}

	//=============================================================================================================================
	void chkStatus() {   

		ConnectivityManager conMgr = (ConnectivityManager)   getSystemService (CONNECTIVITY_SERVICE);    
		NetworkInfo info =  conMgr.getActiveNetworkInfo();    
		// A null active network counts as not connected, the same as unavailable or disconnected.
		if (info == null || !info.isAvailable() || !info.isConnected())     
		{   
			Toast.makeText( this, "Connessione non attiva", Toast.LENGTH_LONG).show();    }    
		else {    Toast.makeText( this, "Connessione attiva", Toast.LENGTH_LONG).show();    }   
	}

	//=============================================================================================================================
	private void cercaCoord(){
		// ------------------------------------------------------ ricerca dell'ultima fix nota
		Location l = null;

		Date oggi = new Date(); 
		long oggiLong = oggi.getTime();															// momento cronologico
		// The scan runs only while the monitor is still empty, i.e. before any coordinates have
		// been shown.
		if(monitorView.getText().length() == 0)
		{
			accOld=ACC_MAX;																		// imposta l'accurateza massima
			// se e' stata utilizzata una volta il gestore e' stato trovato e quindi non deve fare un'altra interrogazione
			if (mlocManager == null)
				mlocManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

			// Only enabled providers are asked for their last known fix; no new fix is requested.
			List<String> providers = mlocManager.getProviders(true);								// crea lista sorgenti attive

			for (int i=0; i<providers.size(); i++)													// scorre le sorgenti in sequenza
			{																						// richiede un valore
				l = mlocManager.getLastKnownLocation(providers.get(i));

				// A fix is taken if it is more accurate than the best so far, or if the previously
				// taken fix is under 10 minutes old. Example: a 25 m fix beats 9999 and is taken;
				// a later 40 m fix is then taken only if the 25 m fix's time is within 10 minutes
				// of now. On the first take, timestamp is 0, so only accuracy decides.
				if (l != null && (l.getAccuracy() < accOld || (oggiLong-timestamp)/1000/60<10)){		// assegna valori se sono migliori

					latitudine = l.getLatitude();
					longitudine = l.getLongitude();
					accOld = l.getAccuracy();
					timestamp=l.getTime();

					// Built as in the REQUEST_LOCALIZZA case and rewritten each time a better fix
					// replaces the previous one.
					coordText = "<font color='#026C27'><b>" + String.format("%9.5f", latitudine) + (char) 176 + "N" + "&nbsp;&nbsp;&nbsp;" + String.format("%9.5f", longitudine) + (char) 176 + "E</b></font>";
					monitorView.setText(Html.fromHtml(coordText));
				}
			}	
		}// if Text (per verificare se e' una ripresa di un onResume
	}		

	// ========================================================================================================================
	// ===========================================DataBase copy DataBase copy DataBase copy===========================================
	// ========================================================================================================================
	private String	extractDBase(){

		String dbSizes="";

		// Internal copy lives in the app data folder's "databases" directory, external copy in a
		// "databases" directory at the root of external storage; both use the name from
		// CommVariables.
		String fil1 = getBaseContext().getFilesDir().getParentFile().getPath() + File.separator + "databases" + File.separator + CommVariables.getDbaseName();
		String fil2 = Environment.getExternalStorageDirectory() + File.separator + "databases" + File.separator + CommVariables.getDbaseName();

		File file1 = new File(fil1); 	//passa il nome del file alla classe file
		// File.length returns 0 for a missing file, so two missing files are reported as matching
		// at 0K.
		long fileSize1 = file1.length();
		File file2 = new File(fil2); 	//passa il nome del file alla classe file
		long fileSize2 = file2.length();
		if(!file1.exists()) dbSizes = dbSizes + "<font color='#42ff00'><b>Manca Archivio Interno</b></font><br />";	
		if(!file2.exists()) dbSizes = dbSizes + "<font color='#42ff00'><b>Manca Archivio su SD</b></font><br />";
		// The cast applies before the division, giving whole kilobytes rounded down, e.g. 5,000
		// bytes shows as 4K.
		if(fileSize1 == fileSize2) dbSizes = dbSizes + "<font color='#42ff00'><b>Archivi allineati di " + (int)fileSize1/1024 + "K</b></font><br />";
		else dbSizes = dbSizes + "<font color='#42ff00'><b>Archivi disallineati di " + (int)fileSize1/1024 + "K e " + (int)fileSize2/1024 + "K</b></font><br />";
		return dbSizes;
	}

	// ========================================================================================================================
	private long	compareDBase(){

		String fil1 = getBaseContext().getFilesDir().getParentFile().getPath() + File.separator + "databases" + File.separator + CommVariables.getDbaseName();
		String fil2 = Environment.getExternalStorageDirectory() + File.separator + "databases" + File.separator + CommVariables.getDbaseName();
		File file1 = new File(fil1); 	//passa il nome del file alla classe file
		long fileSize1 = file1.length();
		File file2 = new File(fil2); 	//passa il nome del file alla classe file
		long fileSize2 = file2.length();

		// Internal size minus external size; 0 is read as "copy complete" by verifyDbaseChange,
		// though two missing files also give 0.
		return fileSize1 - fileSize2;
	}

	// ========================================================================================================================
	private boolean	copyDBaseIntEst(){
		// Copies the internal database over the external one and returns true only when the copy
		// finishes without an exception.
		String fil1 = getBaseContext().getFilesDir().getParentFile().getPath() + File.separator + "databases" + File.separator + CommVariables.getDbaseName();
		String fil2 = Environment.getExternalStorageDirectory() + File.separator + "databases" + File.separator + CommVariables.getDbaseName();
		File internalDB = new File(fil1); 			//passa il nome del file alla classe file

		File  esternalDB = new File(fil2);
		File direct = new File(Environment.getExternalStorageDirectory() +"/databases");
		String s = "";
		boolean okResult = false;
		// The external "databases" folder is created on first use, with a toast when that
		// succeeds.
		if(!direct.exists())
			if(direct.mkdir()){Toast.makeText(getBaseContext(), Html.fromHtml("CREATA CARTELLA SU SD"), Toast.LENGTH_LONG).show();}

		try{
			// Nothing is copied, and false is returned, when the folder is not writable or there
			// is no internal database.
			if(direct.canWrite()){
				if (internalDB.exists()) {
					@SuppressWarnings("resource")
					FileChannel src = new FileInputStream(internalDB).getChannel();
					@SuppressWarnings("resource")
					FileChannel dst = new FileOutputStream(esternalDB).getChannel();
					// transferFrom writes from position 0 and replaces the external file's
					// contents with the internal file's.
					dst.transferFrom(src, 0, src.size());	// sovrascive con quello del telefono
					src.close();
					dst.close();
					okResult= true;
				}
			}
		}   
		catch (Exception e) {
			s="<font color='#42ff00'><b>Errore: "+e+"</b></font>";
		}
		return okResult;
	}


	// ========================================================================================================================
	private boolean	copyDBaseEstInt(){
		// Mirror of copyDBaseIntEst: external file overwrites the internal one, creating the
		// internal "databases" folder if needed.
		String fil1 = getBaseContext().getFilesDir().getParentFile().getPath() + File.separator + "databases" + File.separator + CommVariables.getDbaseName();
		String fil2 = Environment.getExternalStorageDirectory() + File.separator + "databases" + File.separator + CommVariables.getDbaseName();
		File internalDB = new File(fil1); 			//passa il nome del file alla classe file
		File esternalDB = new File(fil2);

		String dirPath1 = getBaseContext().getFilesDir().getParentFile().getPath()+"/databases";

		File direct = new File(dirPath1);

		String s = "";
		boolean okResult = true;
		if(!direct.exists())
			if(direct.mkdir()){Toast.makeText(getBaseContext(), Html.fromHtml("CREATA CARTELLA SU MEM.INTERNA"), Toast.LENGTH_LONG).show();}

		try{
			if(direct.canWrite()){
				// When there is no external file, nothing is copied and the internal database
				// stays as it was.
				if (esternalDB.exists()) {
					@SuppressWarnings("resource")
					FileChannel src = new FileInputStream(esternalDB).getChannel();
					@SuppressWarnings("resource")
					FileChannel dst = new FileOutputStream(internalDB).getChannel();
					dst.transferFrom(src, 0, src.size());	// sovrascive con quello della SD
					src.close();
					dst.close();
				}
			}
		}   
		catch (Exception e) {
			s="<font color='#42ff00><b>Errore: "+e+"</b></font><br />";
		}
		return okResult;
	}

	// ========================================================================================================================
	private boolean	deleteDBaseInt(){
		// Deletes only the internal copy; verifyDbaseChange calls it only after the sizes have
		// matched.
		String fil1 = getBaseContext().getFilesDir().getParentFile().getPath() + File.separator + "databases" + File.separator + CommVariables.getDbaseName();
		String fil2 = Environment.getExternalStorageDirectory() + File.separator + "databases" + File.separator + CommVariables.getDbaseName();
		File internalDB = new File(fil1); 			//passa il nome del file alla classe file
		File esternalDB = new File(fil2);
		boolean okResult = false;
		try {
			internalDB.delete();
			okResult = true;
		}catch(Exception e) {		}
		return okResult;
	}

	// ========================================================================================================================
	private boolean	deleteDBaseEst(){
		// Deletes only the external copy, after verifyDbaseChange has seen matching sizes.
		String fil1 = getBaseContext().getFilesDir().getParentFile().getPath() + File.separator + "databases" + File.separator + CommVariables.getDbaseName();
		String fil2 = Environment.getExternalStorageDirectory() + File.separator + "databases" + File.separator + CommVariables.getDbaseName();
		File internalDB = new File(fil1); 			//passa il nome del file alla classe file
		File esternalDB = new File(fil2);
		boolean okResult = false;
		try {
			esternalDB.delete();
			okResult = true;
		}catch(Exception e) {		}
		return okResult;
	}

	// ========================================================================================================================
	private void verifyDbaseChange(){
		// isSD indica dove si trova il database
		// bootSD deriva dal cambio di abilitazione su SD (Checkbox Preferenze)
		// Disabilitando 									si sposta l'archive da SD e lo riporto in memoria Interna
		// Abilitando 										si sposta l'archive da memoria Interna e lo riporto su SD

		boolean isSD = prefs.getBoolean("isSD", false);	// dov'e' il database, se false internamanete
		// isSD is where the database is now, bootSD where it should be; nothing moves while they
		// are equal.
		boolean bootSD = prefs.getBoolean("bootSD", false);

		if(isSD != bootSD){ //  SE I FLAG SONO DIVERSI

			// Moving to external storage: copy, check that sizes match, then delete the internal
			// copy and record the new location.
			if(bootSD){	// bootSD true deve copiare da interna a estena
				// copia da interna ad esterna e cancella interna
				boolean positiveResult = copyDBaseIntEst();
				if (positiveResult)
				{
					// verifica differenza di dimensione degli archivi
					long diffDimension = compareDBase();
					// The size check gates the delete and the flag update; if the sizes differ,
					// isSD keeps its old value and the move is tried again on the next launch.
					if(diffDimension==0)
					{
						// elimina il database interno
						deleteDBaseInt();
						Toast.makeText(getBaseContext(), "GLI ARCHVI ORA SONO SU SD", Toast.LENGTH_LONG).show();
						// Example: isSD false and bootSD true, with both files at 200K after the
						// copy, so the internal file is removed and isSD becomes true.
						editor.putBoolean("isSD", bootSD); 					// assegna il valore a isSD
						editor.commit();
					}
				}
			} 
			else{	//  bootSD false deve copiare da esterna a interna
				// copia da esterna ad interna
				boolean positiveResult = copyDBaseEstInt();
				// Moving back to internal storage, with the same size check before the external
				// copy is deleted.
				if (positiveResult)
				{
					long diffDimension = compareDBase();
					if(diffDimension==0)
					{
						// elimina il database esterno
						deleteDBaseEst();
						Toast.makeText(getBaseContext(), "GLI ARCHVI ORA SONO SU MEMORIA INTERNA", Toast.LENGTH_LONG).show();
						editor.putBoolean("isSD", bootSD); 					// assegna il valore a isSD
						editor.commit();
					}
				}
			}
		} // fine flag diversi

		// Read again after any update above, so the rest of the program gets the location actually
		// in effect.
		CommVariables.setDbaseDisc(prefs.getBoolean("isSD", false));	// dice al resto del programma dove ha messo il database
	}

	// ========================================================================================================================
	// Verifica presenza Dati per Tour
	public boolean testProject(){	// temporaneamente non usato
		boolean result = true;
		DbInterface db = new DbInterface(getBaseContext());									// istanzia l'interfaccia Database

		// The table is created first, so the query below does not run against a missing table.
		db.createTableCustomlocs();															// Se la tabella vuota la crea

		List <DbCustomlocTrace> alarms = db.getProjectCustomlocs();							// Lista di tutti i record
		int r = alarms.size();																// numero dei record

		db.close();

		// An empty list gives false and an "ARCHIVI VUOTI" toast; any record gives true.
		if(r<1) 																			// se la lista e' vuota
		{
			Toast.makeText(getBaseContext(),"ARCHIVI VUOTI", Toast.LENGTH_SHORT).show();
			result = false;
		}
		return result;
	}
	// ========================================================================================================================


	// =======================================================================================V=V=V
	// =================================================================================DECIDI V=V=V
	// In base al numero di lanci e alla loro distribuzione nel tempo
	// decide se lanciare la richiesta di voto 
	// durante l'onCreate del launcher

	private void chiamaMarket(){

		Uri uri = Uri.parse("market://details?id=" + nomePackage);
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW,uri); 
		try {
			// Started for a result so that returning from the store goes through the
			// REQUEST_MARKET case and shows the translation dialog.
			startActivityForResult(myAppLinkToMarket, REQUEST_MARKET);
			
		} catch (ActivityNotFoundException e) {
			// No app handles the URI, so only a toast is shown and the translation dialog never
			// appears.
			Toast.makeText(getBaseContext(), "MI DISPIACE, NON RIESCO A TROVARE GOOGLE PLAY", Toast.LENGTH_LONG).show();
		}
	}

	// =================================================================================DECIDI V=V=V
	public void decidiVotazione(Context mContext){	

		// Once the user picks "Si, ora voto!" or "No, grazie!", this is false, and launches are no
		// longer counted.
		chiedi_votazione=prefs.getBoolean("chiedi_votazione", true);	// default true per non lasciar perdere una opportunità di voto

		if(chiedi_votazione){

			// This launch is counted before deciding, so the first launch already has a count of
			// 1.
			numero_lanci=prefs.getInt("numero_lanci", 0);
			numero_lanci++;
			editor.putInt("numero_lanci", numero_lanci);

			data_primolancio=prefs.getLong("data_primolancio", 0);
			// A stored 0 means no first launch has been recorded yet, so the current time becomes
			// day zero.
			if(data_primolancio == 0){
				data_primolancio=System.currentTimeMillis();	
				editor.putLong("data_primolancio", data_primolancio);
			}
			// Count and first-launch date are saved before deciding, so they survive even if no
			// dialog is shown.
			editor.commit();

			// Whole days since the first launch, rounded down.
			long giorniTrascorsi=((System.currentTimeMillis()-data_primolancio)/GG_MS);
			double num_lanci = numero_lanci;
			// Launches per day, with 1 added to the days so day zero does not divide by zero.
			// Example: 17 launches on day 10 gives 17/11 ≈ 1.55, enough for the first rule; 16
			// launches on day 30 gives 16/31 ≈ 0.52, enough for the second.
			double frequenzaLanci=(num_lanci/(1+giorniTrascorsi));

			if((giorniTrascorsi>=GIORNI_ATTESA_PLUS && frequenzaLanci >=FREQUENCY_PLUS) ||
					(giorniTrascorsi>=GIORNI_ATTESA_MINUS && frequenzaLanci >=FREQUENCY_MINUS)){

				// Shown on every qualifying launch until the user either votes or declines.
				dialogVotazione(mContext);	// lancia il dialogo di votazione
			}
		}
	}

	// =================================================================================V=V=V
	// ==================================================================================DIALOGO V=V=V
	private void dialogVotazione(Context context) {

		final Dialog dialog = new Dialog(context);

		// Custom dialog on the dialog_gest layout, with its three buttons relabelled for the
		// rating choices.
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog);				// impostare lo sfondo
		dialog.setContentView(R.layout.dialog_gest);

		dialog.setTitle(Html.fromHtml("<font color='#026C27'><big><b>" + "Vota " + nomeApp + "</b></big></font>"));
		TextView text = (TextView) dialog.findViewById(R.id.text);
		String info = "<big>Dai un voto all'App " + nomeApp + " e lascia un tuo commento!</big>";
		text.setText(Html.fromHtml(info));
		Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonElenca);
		dialogButton1.setText("Si, ora voto!");
		Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonMostra);
		dialogButton2.setText("Più avanti");
		Button dialogButton3 = (Button) dialog.findViewById(R.id.dialogButtonAnnulla);
		dialogButton3.setText("No, grazie!");

		// if button is clicked, close the custom dialog
		dialogButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Voting and declining both stop future requests; only voting opens the store
				// page.
				editor.putBoolean("chiedi_votazione", false);
				editor.commit();
				chiamaMarket();
				dialog.dismiss();
			}
		});

		// "Più avanti" only closes the dialog, so the request comes back on the next launch that
		// meets a threshold.
		dialogButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialogButton3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.putBoolean("chiedi_votazione", false);
				editor.commit();
				dialog.dismiss();
			}
		});

		// Non-blocking; the menu keeps running behind the dialog.
		dialog.show();
	}

	// ==================================================================================V=V=V
	private void dialogTraduzione(Context context) {

		final Dialog dialog = new Dialog(context);

		dialog.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog);				// impostare lo sfondo
		// Separate layout with a single close button, which reuses the id dialogButtonMostra.
		dialog.setContentView(R.layout.dialog_trad);

		dialog.setTitle(Html.fromHtml("<font color='#026C27'><big><b>" + "Traduci " + nomeApp + "</b></big></font>"));
		TextView text = (TextView) dialog.findViewById(R.id.text);
		String info = "<big>Se l'App " + nomeApp + " ti piace e desideri contribuire alla sua diffusione, puoi tradurre gratuitamente i testi in inglese, "+
				"scrivendo un'email a traduzioni@app.example per confermare la tua disponibilit&agrave;!</big>";
		text.setText(Html.fromHtml(info));
		Button dialogButtonM = (Button) dialog.findViewById(R.id.dialogButtonMostra);
		dialogButtonM.setText("Chiudi");

		// Closing only dismisses; nothing is stored, so the dialog appears again after each return
		// from the store.
		dialogButtonM.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}


} // =====================================FINE CLASSE RADICE
