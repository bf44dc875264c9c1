/*
 * Collects a title, text, project, group and optional photo for a latitude/longitude pair received
 * in the launching Intent's extras, and stores them as one DbCustomlocTrace through
 * DbInterface.addAlarm. onCreate reads the preferences, checks the coordinates, loads and shrinks
 * any photo, fills the project spinner from the database and then the group spinner for the
 * selected project, and attaches the listeners. Picking row 0 ("Nuovo ...") in either spinner
 * opens a dialog that appends a new entry, selects it and locks the spinners. Its icon choice
 * overrides the icon number stored with existing rows. Salva, Annulla and the Back key each return
 * RESULT_OK, carrying the photo URI under "Value3" when there is one.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activit&agrave; che permette di inserire i dati di una posizione
 * da memorizzare nella base dati e eventualmente associare un'immagine.
 */
public class MemorizzaActivity extends Activity {

	/**
	 * Request code for ScattoActivity. onActivityResult matches it to load the returned photo.
	 */
	private final static int REQUEST_FOTO = 2;
	/**
	 * Request code matched in onActivityResult, where its result replaces the stored coordinates.
	 */
	private final static int REQUEST_PROGETTO = 10;

	private final static String DIMENSIONEFOTO_BASSA = "1";
	private final static String DIMENSIONEFOTO_MEDIA = "2";
	private final static String DIMENSIONEFOTO_ALTA = "3";
	private final static String DIMENSIONEFOTO_MOLTOALTA = "4";

	private static int DIMENSION_MAX = 30; 

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	private TextView testata;
	private ImageView imag;
	private TextView coordinate;
	/**
	 * 360.0 lies outside both valid ranges, so it marks coordinates that are missing. onCreate
	 * rejects any latitude outside ±90 or longitude outside ±180.
	 */
	private double latitudine = 360.0;
	private double longitudine = 360.0;
	private String value3;
	private String progetto;
	private String gruppo;
	private TextView project;
	private Spinner spinProgetto;
	private TextView group;
	private Spinner spinGruppo;
	private TextView labelDescrizione;
	private String titolo;
	private String descrizione;
	private EditText title;
	private EditText desc;
	private CheckBox checkImage;
	private Button buttonAllegaMappa;
	private Button buttonArchivia;
	private Button buttonAnnulla;
	private ProgressDialog dialogProgr;

	private DateFormat formdata;
	private Time oggi;
	private long longOggi;

	private Bitmap immagine;
	private Bitmap immagineRidotta;
	private Uri imageUri;
	private  Context mContext;
	private Dialog dialogProj;
	private Dialog dialogGroup;
	myAdapter adapterProj;
	myIconCircleAdapter adapterGrou;
	ArrayList<HashMap<String, Object>> listpro;
	ArrayList<HashMap<String, Object>> listgru;
	HashMap<String, Object> mappro;
	HashMap<String, Object> mapgru;
	private EditText projText;
	private EditText grouText;
	/**
	 * Index of the remembered project among the stored projects, not counting the "Nuovo Progetto"
	 * row. That is why the spinner is set to this value plus one.
	 */
	private int oldProjectNumber;
	private String[] vecchiProgetti;
	private int oldGroupNumber;
	/**
	 * Index into CommVariables.getCircles(). It wraps back to 0 once it reaches the array length,
	 * so groups reuse circles in turn.
	 */
	private int numGru;  // parametro ciclico
	private String[] vecchiGruppi; 
	/**
	 * -1 means the icon comes from the "IconProjNumber" of the selected row. DialogProject sets a
	 * real icon index here when the user creates a new project.
	 */
	private int iconProjNumber;   // parametro generale
	/**
	 * -1 means the icon comes from the "IconGroupNumber" of the selected row. DialogGroup sets a
	 * real icon index here for a new group.
	 */
	private int iconGroupNumber;  // parametro specifico
	/**
	 * Icon numbers actually handed to DbCustomlocTrace, resolved from the two fields above or from
	 * the selected spinner rows.
	 */
	private int iconProjNumberWri; // parametri effettivi per write
	private int iconGroupNumberWri;
	private Spinner spinIcona;

	/**
	 * Lets DialogGroup build and show its dialog only on the first call. It is set to false on
	 * entry, and nothing here sets it back.
	 */
	private boolean isOnDialogGroup = true;
	private String dimensionFoto;
	/**
	 * Longest side in pixels allowed for the stored photo, derived from the "dimensioneFoto"
	 * preference.
	 */
	private int dimensioneMassima;

	/** Called when the activity is first created. */ 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.memorizza);

		// Reused at save time: setToNow followed by toMillis gives the timestamp written with the
		// record.
		oggi = new Time(Time.getCurrentTimezone());
		formdata = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

		mContext = this;

		// Inizializza il progress dialog
		dialogProgr = new ProgressDialog(this);

		// Legge le preferenze
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The editor stores the last chosen project and group names when the user saves.
		// spinProgetti and spinGruppi read those names back to preselect the matching rows.
		editor = prefs.edit();

		// Prende gli oggetti
		testata = (TextView)findViewById(R.id.testataView);
		imag = (ImageView)findViewById(R.id.image_photo);
		testata.setText(Html.fromHtml("Memorizza posizione"));
		coordinate  = (TextView)findViewById(R.id.view_coordinate);
		project = (TextView)findViewById(R.id.label_progetto);
		spinProgetto = (Spinner)findViewById(R.id.project_spin);
		group = (TextView)findViewById(R.id.label_gruppo);
		spinGruppo = (Spinner)findViewById(R.id.group_spin);
		title = (EditText)findViewById(R.id.edit_titolo);
		buttonAllegaMappa = (Button)findViewById(R.id.button_con_foto);
		labelDescrizione = (TextView)findViewById(R.id.label_descrizione);
		checkImage = (CheckBox)findViewById(R.id.checkBoxImage);
		addListenerOnCheckClick();   // attacca l'ascoltatore
		desc = (EditText)findViewById(R.id.edit_descrizione);
		buttonArchivia = (Button)findViewById(R.id.button_archivia);
		buttonAnnulla = (Button)findViewById(R.id.button_annulla);

		project.setText(Html.fromHtml("<font color='#026c27'>Progetto:</font>"));
		group.setText(Html.fromHtml("<font color='#026c27'>Gruppo:</font>"));

		// The "dimensioneFoto" preference picks the longest allowed side in pixels: "1" gives 360,
		// "2" (the default) gives 400, "3" gives 460, "4" gives 520; any unmatched value finishes the activity.
		dimensionFoto = prefs.getString("dimensioneFoto", DIMENSIONEFOTO_MEDIA);
		if (dimensionFoto.equals(DIMENSIONEFOTO_BASSA))
			dimensioneMassima = 360; 
		else
			if (dimensionFoto.equals(DIMENSIONEFOTO_MEDIA))
				dimensioneMassima = 400; 
			else
				if (dimensionFoto.equals(DIMENSIONEFOTO_ALTA))
					dimensioneMassima = 460; 
				else
					if (dimensionFoto.equals(DIMENSIONEFOTO_MOLTOALTA))
						dimensioneMassima = 520; 
					else finish();


		// Prende le informazioni passate
		Bundle extras = getIntent().getExtras(); 
		// Value1 and Value2 are the coordinates as doubles, and Value3 is a photo URI string.
		// Missing keys leave the 360.0 marker in place.
		if(extras != null) { 
			latitudine = extras.getDouble("Value1", 360.0);
			longitudine = extras.getDouble("Value2", 360.0);
			value3 = extras.getString("Value3");
		}
		// Example: a missing longitude stays 360.0, which fails the longitude range check, so the
		// user gets the "missing coordinates" toast and finish() is requested.
		if (! (latitudine >= -90.0 && latitudine <= 90.0 && longitudine >= -180.0 && longitudine <= 180.0)) {
			Toast.makeText(getBaseContext(), Html.fromHtml(
					"MANCANO LE TUE COORDINATE: SELEZIONA LA FUNZIONE LOCALIZZA"), Toast.LENGTH_LONG).show();
			finish();
		} else {
			Toast.makeText(getBaseContext(), Html.fromHtml(
					"Se non l'hai gi&agrave; fatto, usa la funzione LOCALIZZA per " +
					"ottenere una posizione aggiornata prima di memorizzarla!"), Toast.LENGTH_LONG).show();
		}

		labelDescrizione.setText(Html.fromHtml("<font color='#026c27'>Testo:</font>"));

		// "%9.5f" pads to nine characters with five decimals. For example, 45.1234567 becomes "
		// 45.12346".
		coordinate.setText(Html.fromHtml("<font color='#026c27'>Coordinate: &nbsp;&nbsp;&nbsp;</font>" +
				"<font color='#5a5d63'><b>" + String.format("%9.5f", latitudine) + "\u00b0N &nbsp;" +
				String.format("%9.5f", longitudine) + "\u00b0E" +
				"</b></font>"));

		// Prepara la foto se c'è la descrizione del nome della foto
		if (value3 != null) {
			// The bitmap is read from the content resolver by URI. Any read failure is caught
			// below.
			imageUri = Uri.parse(value3);
			try {
				immagine = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
				int larghezza = immagine.getWidth();
				int altezza = immagine.getHeight();
				// The photo is scaled so its longer side equals dimensioneMassima while keeping
				// the aspect ratio, using integer maths with the multiply before the divide. With
				// 400 as the limit, a 3000x4000 photo becomes 300x400 and a 4000x3000 photo
				// becomes 400x300. A 300x200 photo is kept as is.
				if (larghezza < dimensioneMassima && altezza < dimensioneMassima)
					immagineRidotta = immagine;
				else
					if (larghezza <= altezza)
						immagineRidotta = Bitmap.createScaledBitmap(immagine, dimensioneMassima * larghezza / altezza, dimensioneMassima, true);
					else 
						immagineRidotta = Bitmap.createScaledBitmap(immagine, dimensioneMassima, dimensioneMassima * altezza / larghezza, true);
				// Only the reduced bitmap is kept, shown and later saved. The full-size reference
				// is dropped at once.
				immagine = null;
				imag.setVisibility(View.VISIBLE); 
				imag.setImageBitmap(immagineRidotta);
				checkImage.setChecked(true);
				checkImage.setText(Html.fromHtml("<font color='#026c27'>foto</font>"));
				checkImage.setVisibility(View.VISIBLE);
			} catch (FileNotFoundException e) {
				immagine = null;
			} catch (IOException e){
				immagine = null;
			} catch (OutOfMemoryError e){
				immagine = null;
			}

		} else {
			// Without a URI the photo area and checkbox are hidden, so the record is saved without
			// an image.
			immagine = null;
			immagineRidotta = null;
			imag.setVisibility(View.INVISIBLE); 
			imag.setImageBitmap(null);
			checkImage.setVisibility(View.INVISIBLE);
			imageUri = null;
		}

		// spinProgetti must run first: it builds listpro and sets the selection that the next line
		// reads to choose which project's groups to load.
		spinProgetti();
		spinGruppi(listpro.get(spinProgetto.getSelectedItemPosition()).get("Name").toString());


		// The selection listeners are attached after both spinners are filled and preselected.
		verCommandProject();

		verCommandGroup();

		// Crea il bottone allega mappa
		buttonAllegaMappa.setText("+ Foto");
		buttonAllegaMappa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts ScattoActivity with the current coordinates. The photo URI it returns
				// arrives in onActivityResult under REQUEST_FOTO.
				Intent i = new Intent(getBaseContext(), ScattoActivity.class);
				i.putExtra("Value1", latitudine);
				i.putExtra("Value2", longitudine);
				startActivityForResult(i, REQUEST_FOTO);
			} 
		}); 

		// Crea il bottone archivia
		buttonArchivia.setText("Salva");
		buttonArchivia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Names are taken from the row maps at the spinners' current positions. Position 0
				// yields the "Nuovo ..." label itself.
				progetto = listpro.get(spinProgetto.getSelectedItemPosition()).get("Name").toString();
				gruppo = listgru.get(spinGruppo.getSelectedItemPosition()).get("Name").toString();
				// A non-negative iconProjNumber means the dialog picked an icon. Otherwise the
				// icon number stored with the selected row is used. Rows added by the dialogs
				// carry no "IconProjNumber" or "IconGroupNumber" key.
				if (iconProjNumber >= 0)
					iconProjNumberWri = iconProjNumber;
				else 
					iconProjNumberWri = Integer.valueOf(listpro.get(spinProgetto.getSelectedItemPosition()).get("IconProjNumber").toString());
				
				if (iconGroupNumber >= 0)
					iconGroupNumberWri = iconGroupNumber;
				else 
					iconGroupNumberWri = Integer.valueOf(listgru.get(spinGruppo.getSelectedItemPosition()).get("IconGroupNumber").toString());
							
				// The names are committed before validation, so even an attempt rejected for
				// missing fields updates what the spinners preselect next time.
				editor.putString("project", progetto);
				editor.commit( );
				editor.putString("group", gruppo);
				editor.commit( );
				titolo = title.getText().toString();
				descrizione = desc.getText().toString();
				// Project, group, title and text must all be non-empty. Otherwise nothing is
				// written and only a toast is shown.
				if ((progetto != null) && (gruppo != null) && (titolo != null) && (descrizione != null) &&
						(progetto.length() > 0) && (gruppo.length() > 0) && (titolo.length() > 0) && (descrizione.length() > 0)) { 
					dialogProgr.setMessage(Html.fromHtml("Salvataggio in corso..."));
					dialogProgr.setIndeterminate(true);
					dialogProgr.setCancelable(true);
					dialogProgr.show();

					// Each value has its first character upper-cased in the default locale, for
					// example "pini" becomes "Pini". substring(0, 1) is safe here only because the
					// check above guarantees a length of at least 1.
					gruppo = gruppo.substring(0, 1).toUpperCase(Locale.getDefault()) + gruppo.substring(1);
					group.setText(gruppo);
					titolo = titolo.substring(0, 1).toUpperCase(Locale.getDefault()) + titolo.substring(1);
					title.setText(titolo);
					descrizione = descrizione.substring(0, 1).toUpperCase(Locale.getDefault()) + descrizione.substring(1);
					desc.setText(descrizione);

					// The table is created if needed before every database use in this class, and
					// each DbInterface is closed after use.
					DbInterface db = new DbInterface(getBaseContext());
					db.createTableCustomlocs();
					oggi.setToNow();
					// Milliseconds since the epoch for the current moment. false tells Time to use
					// its daylight-saving information.
					longOggi = oggi.toMillis(false);
					// The reduced bitmap is stored only when the box is ticked. It may still be
					// null if no photo was loaded.
					if (checkImage.isChecked()) { 
							db.addAlarm(new DbCustomlocTrace(latitudine, longitudine, progetto, gruppo, 
								titolo, descrizione, immagineRidotta, iconProjNumberWri, iconGroupNumberWri, iconGroupNumberWri, longOggi));
					} else {
						db.addAlarm(new DbCustomlocTrace(latitudine, longitudine, progetto, gruppo, 
								titolo, descrizione, null, iconProjNumberWri, iconGroupNumberWri, iconGroupNumberWri, longOggi));
					}

					// The toast mentions the image only when one was really passed to the record.
					if (checkImage.isChecked() && immagineRidotta != null)
						Toast.makeText(getBaseContext(), "SALVATAGGIO con immagine EFFETTUATO REGOLARMENTE", Toast.LENGTH_LONG).show();
					else
						Toast.makeText(getBaseContext(), "SALVATAGGIO EFFETTUATO REGOLARMENTE", Toast.LENGTH_LONG).show();

					immagineRidotta = null;

					db.close();
					dialogProgr.dismiss(); 
					// The photo URI goes back under the same "Value3" key it arrived under, so the
					// caller gets it whether or not it was saved.
					Intent i = new Intent();
					if (imageUri != null) {
						i.putExtra("Value3", imageUri.toString());
					}
					setResult(Activity.RESULT_OK, i);	
					immagine = null;
					imag.setImageBitmap(null);
					imageUri = null;
					finish();

				} else
					Toast.makeText(getBaseContext(), "DATI INCOMPLETI O MANCANTI", Toast.LENGTH_LONG).show();

			} 
		}); 

		// Crea il bottone cancella
		buttonAnnulla.setText("Annulla");
		// Leaves without writing anything, yet still reports RESULT_OK with the photo URI, exactly
		// like a successful save.
		buttonAnnulla.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent();
				if (imageUri != null) {
					i.putExtra("Value3", imageUri.toString());
				}
				setResult(Activity.RESULT_OK, i);	
				immagine = null;
				imag.setImageBitmap(null);
				imageUri = null;
				finish();
			} 

		}); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Back is handled like Annulla. Returning true consumes the key so the default handling
		// does not run.
		if(keyCode == KeyEvent.KEYCODE_BACK)  {
			Intent i = new Intent();
			if (imageUri != null) {
				i.putExtra("Value3", imageUri.toString());
			}
			setResult(Activity.RESULT_OK, i);	
			immagine = null;
			imag.setImageBitmap(null);
			imageUri = null;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Repeats the onCreate photo loading and scaling for the URI returned by ScattoActivity. A
		// result without a URI clears and hides any current photo.
		case REQUEST_FOTO: 
			if ((resultCode == RESULT_OK) && (data != null)) {
				value3 = data.getStringExtra("Value3");
				if (value3 != null) {
					imageUri = Uri.parse(value3);
					try {
						immagine = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
						int larghezza = immagine.getWidth();
						int altezza = immagine.getHeight();
						if (larghezza < dimensioneMassima && altezza < dimensioneMassima)
							immagineRidotta = immagine;
						else
							if (larghezza <= altezza)
								immagineRidotta = Bitmap.createScaledBitmap(immagine, dimensioneMassima * larghezza / altezza, dimensioneMassima, true);
							else 
								immagineRidotta = Bitmap.createScaledBitmap(immagine, dimensioneMassima, dimensioneMassima * altezza / larghezza, true);
						immagine = null;
						imag.setVisibility(View.VISIBLE);
						imag.setImageBitmap(immagineRidotta);

						checkImage.setChecked(true);
						checkImage.setText(Html.fromHtml("<font color='#026c27'>foto</font>"));
						checkImage.setVisibility(View.VISIBLE);
					} catch (FileNotFoundException e) {
						immagine = null;
					} catch (IOException e){
						immagine = null;
					} 
					catch (OutOfMemoryError e){
						immagine = null;
					}
				} else {
					immagine = null;
					immagineRidotta = null;
					imag.setVisibility(View.INVISIBLE); 
					imag.setImageBitmap(null);
					checkImage.setVisibility(View.INVISIBLE);
					imageUri = null;
				}
			}
			break;
		// Only the coordinate fields change here. The defaults of 360.0 stand for a missing extra.
		case REQUEST_PROGETTO: 
			if ((resultCode == RESULT_OK) && (data != null)) {
				latitudine = data.getDoubleExtra("Value1", 360.0);
				longitudine = data.getDoubleExtra("Value2", 360.0);
			}
			break;
		}
	}

	/**
	 * The checkbox text turns green when ticked and grey when unticked. The tick state alone
	 * decides whether the photo is saved.
	 */
	private void addListenerOnCheckClick() {
		checkImage.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox)v).isChecked())
					checkImage.setText(Html.fromHtml("<font color='#026c27'>foto</font>"));
				else
					checkImage.setText(Html.fromHtml("<font color='#5a5d63'>foto</font>"));
			} 
		}
				);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returns false, after showing "ARCHIVI VUOTI", when getProjectCustomlocs yields no rows, and
	 * true otherwise.
	 */
	public boolean testProject() {
		boolean itWorks = true;
		int r;
		List<DbCustomlocTrace> customLocations;

		// Prende il numero di progetti
		DbInterface db = new DbInterface(getBaseContext());
		db.createTableCustomlocs();
		customLocations = db.getProjectCustomlocs();
		r = customLocations.size();
		db.close();

		// se non ci sono punti nel db in etichetta mette: "ARCHIVI VUOTI"
		if (r < 1) {
			Toast.makeText(getBaseContext(), "ARCHIVI VUOTI", Toast.LENGTH_LONG).show();
			itWorks = false;
		} 
		return itWorks;
	}

	/*
	 * Set up dello spinner progetti.
	 */

	public boolean spinProgetti() {

		// Reset so that Salva uses the icon stored with the chosen project unless DialogProject
		// later picks one.
		iconProjNumber = -1;
		
		// Name saved by the last Salva, used below to find the row to preselect. An empty default
		// matches no project.
		progetto = prefs.getString("project", "");
		int r; 
		// prende i progetti
		listpro = new ArrayList<HashMap<String, Object>>();
		spinProgetto.setPrompt("Scelta progetto");
		mappro = new HashMap<String, Object>();
		// Row 0 is always this "Nuovo Progetto" entry. Stored projects start at index 1, and
		// selecting row 0 opens DialogProject.
		mappro.put("Name", "Nuovo Progetto");
		mappro.put("Icon", CommVariables.getNewIcon());
		listpro.add(mappro);

		DbInterface db = new DbInterface(getBaseContext());
		db.createTableCustomlocs();

		List<DbCustomlocTrace> projects = db.getProjectCustomlocs();
		// Prende il numero di progetti
		r = projects.size();
		db.close();

		if (r >= 1) {    // ci sono progetti in memoria:
			// riempie la lista dei progetti
			oldProjectNumber = 0;
			vecchiProgetti = new String[r];
			int numProj = 0;
			for (DbCustomlocTrace cn : projects) {
				mappro = new HashMap<String, Object>();
				// oldProjectNumber is an index into projects; if the saved name is not found it
				// stays 0, which selects the first stored project.
				if (progetto.equals(cn.getPal3())) {
					oldProjectNumber = numProj;             // memorizza la vecchia posizione
				}
				mappro.put("Name", cn.getPal3());
				// getPal8 indexes CommVariables.getIcons() for display. The raw number is also
				// kept under "IconProjNumber" for Salva and spinIconeGroup.
				mappro.put("Icon", CommVariables.getIcons()[cn.getPal8()]);
				mappro.put("IconProjNumber", cn.getPal8());
				listpro.add(mappro);
				vecchiProgetti[numProj] = cn.getPal3();
				numProj = numProj + 1;
			}

			adapterProj = new myAdapter(getApplicationContext(), listpro, R.layout.icon_circle_spin, new String[] { "Name", "Icon" },
					new int[] { R.id.name, R.id.icon });
			spinProgetto.setAdapter(adapterProj);

			// The +1 skips the "Nuovo Progetto" row. For example, a remembered project stored
			// third (index 2) is shown at position 3. false turns off the selection animation.
			spinProgetto.setSelection(oldProjectNumber + 1, false );

			return true;
		} else {
			// With no stored projects the spinner holds only the "Nuovo Progetto" row at position
			// 0, and the method returns false.
			adapterProj = new myAdapter(getApplicationContext(), listpro, R.layout.icon_circle_spin, new String[] { "Name", "Icon" },
					new int[] { R.id.name, R.id.icon });
			spinProgetto.setAdapter(adapterProj);
			return false;
		}  
	}

	public void  verCommandProject() {
		// Selezione Progetti
		spinProgetto.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The group list is rebuilt for the selected project on every selection, and
				// before the new-project dialog opens.
				spinGruppi(listpro.get(spinProgetto.getSelectedItemPosition()).get("Name").toString());

				if (position == 0) {
					DialogProject();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}


	/*
	 * Set up dello spinner gruppi.
	 */

	public boolean spinGruppi(String project) {
		int r;  //  numero gruppi

		// Reset for the same reason as iconProjNumber in spinProgetti: Salva then falls back to
		// the stored group icon.
		iconGroupNumber = -1;
		gruppo = prefs.getString("group", "");

		listgru = new ArrayList<HashMap<String, Object>>();
		spinGruppo.setPrompt("Scelta gruppo");
		mapgru = new HashMap<String, Object>();
		mapgru.put("Name", "Nuovo Gruppo");
		mapgru.put("Icon", CommVariables.getNewIcon());
		mapgru.put("Circle", CommVariables.getNewIcon());
		listgru.add(mapgru);

		DbInterface db = new DbInterface(getBaseContext());
		db.createTableCustomlocs();
		// Only groups belonging to the given project name are loaded. A name with no stored rows
		// leaves just the "Nuovo Gruppo" row.
		List<DbCustomlocTrace> groups = db.getOnlyprojgruCustomlocs(project);
		// Prende il numero di gruppi
		r = groups.size();
		db.close();

		if (r >= 1) {    // ci sono gruppi in memoria:
			// riempie la lista dei gruppi
			oldGroupNumber = 0;
			vecchiGruppi = new String[r];
			numGru = 0; // parametro ciclico
			for (DbCustomlocTrace cn : groups) {
				mapgru = new HashMap<String, Object>();
				if (gruppo.equals(cn.getPal4()))  // memorizza la vecchia posizione
					oldGroupNumber = numGru;

				mapgru.put("Name", cn.getPal4());
				mapgru.put("Icon", CommVariables.getIcons()[cn.getPal9()]);
				// The circle depends on the row's order, not on stored data. For example, if
				// getCircles() had five entries, the sixth group would get circle 0 again.
				mapgru.put("Circle", CommVariables.getCircles()[numGru]);
				mapgru.put("IconGroupNumber", cn.getPal9());
				listgru.add(mapgru);
				vecchiGruppi[numGru] = cn.getPal4();
				numGru = numGru + 1;      // incremento dell'indice
				if (numGru >= CommVariables.getCircles().length)  // contatore ciclico
					numGru = 0;
			}

			adapterGrou = new myIconCircleAdapter(getApplicationContext(), listgru, R.layout.icon_circle_spin,
					new String[] { "Name", "Icon", "Circle" }, new int[] { R.id.name, R.id.icon, R.id.circle });
			spinGruppo.setAdapter(adapterGrou);

			// As with projects, the +1 skips the "Nuovo Gruppo" row at position 0.
			spinGruppo.setSelection(oldGroupNumber + 1, false);

			return true;
		} else {
			adapterGrou = new myIconCircleAdapter(getApplicationContext(), listgru, R.layout.icon_circle_spin,
					new String[] { "Name", "Icon", "Circle" }, new int[] { R.id.name, R.id.icon, R.id.circle });
			spinGruppo.setAdapter(adapterGrou);
			return false;
		}  

	}

	public void  verCommandGroup() {
		// Selezione Gruppi
		spinGruppo.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (position == 0) {
					// The new-group dialog opens only while the project spinner is not on "Nuovo
					// Progetto". A project just added by DialogProject sits at the end of the
					// list, so that case qualifies.
					if (spinProgetto.getSelectedItemPosition() != 0) { 
						DialogGroup();
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	/**
	 * Builds a non-cancelable dialog on the dialog_progetto layout. Imposta appends the named
	 * project and locks the project spinner, while Annulla closes the whole activity.
	 */
	private void DialogProject() {
		dialogProj = new Dialog(mContext);

		dialogProj.setCancelable(false);
		dialogProj.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog); 
		dialogProj.setContentView(R.layout.dialog_progetto);

		dialogProj.setTitle(Html.fromHtml("<font color='#026C27'><big><b>Nuovo Progetto</b></big></font>"));
		TextView text = (TextView) dialogProj.findViewById(R.id.text);
		text.setText(Html.fromHtml("<big>Scelta Nome e Icona</big><br />"));
		TextView labProj = (TextView) dialogProj.findViewById(R.id.label_newproj);
		labProj.setText(Html.fromHtml("<big>Nome:</big>"));
		TextView labIcona = (TextView) dialogProj.findViewById(R.id.label_icona);
		labIcona.setText(Html.fromHtml("<big>Icona:</big>"));

		projText = (EditText) dialogProj.findViewById(R.id.edit_proj);

		Button dialogButton1 = (Button) dialogProj.findViewById(R.id.dialogButtonOK);
		dialogButton1.setText("Imposta");
		Button dialogButton2 = (Button)dialogProj.findViewById(R.id.dialogButtonAnnulla); 
		dialogButton2.setText("Annulla");

		// Must run after setContentView, because it looks up the icon spinner inside dialogProj.
		spinIconeProj();  // mostra lista icone tra cui scegliere

		dialogButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// trova il valore progetto
				iconProjNumber = CommVariables.getOrderIcons()[spinIcona.getSelectedItemPosition()];
				progetto = projText.getText().toString();

				if ((progetto != null) && (progetto.length() > 0)) {
					progetto = progetto.substring(0, 1).toUpperCase(Locale.getDefault()) + progetto.substring(1);
					projText.setText(progetto);
					mappro = new HashMap<String, Object>();
					mappro.put("Name", progetto);
					mappro.put("Icon", CommVariables.getIcons()[iconProjNumber]);
					// The new row has no "IconProjNumber" key. Salva relies on iconProjNumber, set
					// just above, for its icon.
					listpro.add(mappro);
					adapterProj.notifyDataSetChanged();
					// The adapter is set again so that the newly appended last row can be selected
					// at once.
					spinProgetto.setAdapter(adapterProj);
					spinProgetto.setSelection(listpro.size() - 1, false);

					// The project spinner is locked so that the new project cannot be swapped for
					// another before saving.
					spinProgetto.setEnabled(false);
					spinProgetto.setClickable(false);
					
					iconGroupNumber = CommVariables.getOrderIcons()[spinIcona.getSelectedItemPosition()];
					// Reloads groups for the new name, preselecting a remembered group if the
					// database has one for it.
					spinGruppi(progetto);
					dialogProj.dismiss();

				} else {
					Toast.makeText(getBaseContext(), "Immetti Nome del Progetto!",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		dialogButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves the activity without setting a result, unlike the Annulla and Back paths
				// of the main screen.
				finish();
				dialogProj.dismiss();
			}
		});

		dialogProj.show();
	}

	private void DialogGroup() {
		// Only the first call builds and shows the dialog, because the flag is cleared here.
		if (isOnDialogGroup) {
			isOnDialogGroup = false;
			dialogGroup = new Dialog(mContext);

			dialogGroup.setCancelable(false);
			dialogGroup.getWindow().setBackgroundDrawableResource(R.drawable.shapes_dialog); 
			// Reuses the project dialog layout and its view ids, with relabelled texts.
			dialogGroup.setContentView(R.layout.dialog_progetto);

			dialogGroup.setTitle(Html.fromHtml("<font color='#026C27'><big><b>Nuovo Gruppo</b></big></font>"));
			TextView text = (TextView) dialogGroup.findViewById(R.id.text);
			text.setText(Html.fromHtml("<big>Scelta Nome e Icona</big>" +
					" (facoltativa)" +
					"<br />"));
			TextView labGroup = (TextView) dialogGroup.findViewById(R.id.label_newproj);
			labGroup.setText(Html.fromHtml("<big>Nome:</big>"));
			grouText = (EditText) dialogGroup.findViewById(R.id.edit_proj);

			TextView labIcona = (TextView) dialogGroup.findViewById(R.id.label_icona);
			labIcona.setText(Html.fromHtml("<big>Icona:</big>"));

			Button dialogButton1 = (Button) dialogGroup.findViewById(R.id.dialogButtonOK);
			dialogButton1.setText("Imposta");
			Button dialogButton2 = (Button)dialogGroup.findViewById(R.id.dialogButtonAnnulla); 
			dialogButton2.setText("Annulla");

			// Preselects the current project's icon among the choices.
			spinIconeGroup();  // mostra lista icone tra cui scegliere


			dialogButton1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// trova il valore gruppo
					iconGroupNumber = CommVariables.getOrderIcons()[spinIcona.getSelectedItemPosition()];
					gruppo = grouText.getText().toString();
					if ((gruppo != null) && (gruppo.length() > 0)) {
		  			gruppo = gruppo.substring(0, 1).toUpperCase(Locale.getDefault()) + gruppo.substring(1);   // reimposta il testo
                    grouText.setText(gruppo);
					// The circle index equals the number of real groups before the addition. For
					// example, three groups plus the "Nuovo Gruppo" row give size 4 and index 3.
					// Any count at or beyond the circle array's length maps to 0.
					numGru = listgru.size() - 1;
                    if (numGru >= CommVariables.getCircles().length)  // contatore ciclico
						numGru = 0;
					mapgru = new HashMap<String, Object>();
					mapgru.put("Name", gruppo);
					mapgru.put("Icon", CommVariables.getIcons()[iconGroupNumber]);
					mapgru.put("Circle", CommVariables.getCircles()[numGru]);
					listgru.add(mapgru);
					adapterGrou.notifyDataSetChanged();
					spinGruppo.setAdapter(adapterGrou);
					spinGruppo.setSelection(listgru.size()-1, false );

					// Both spinners are locked so that the new group stays tied to the current
					// project until saving.
					spinProgetto.setEnabled(false);
					spinProgetto.setClickable(false);
					spinGruppo.setEnabled(false);
					spinGruppo.setClickable(false);

					dialogGroup.dismiss();

					} else {
						Toast.makeText(getBaseContext(), "Immetti Nome del Gruppo!",
								Toast.LENGTH_LONG).show();
					}
				}
			});

			// Like the project dialog, Annulla here finishes the activity without setting a
			// result.
			dialogButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
					dialogGroup.dismiss();
				}
			});

			dialogGroup.show();
		}

	}

	/**
	 * Draws the closed spinner view with a name and icon taken from the row map, reusing
	 * convertView when one is given. The drop-down rows still use SimpleAdapter's own binding with
	 * the from and to arrays passed to super.
	 */
	private class myAdapter extends SimpleAdapter {
		public myAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(
						R.layout.icon_circle_spin, null);

			// Every list given to these adapters holds HashMap rows, so the cast matches the data
			// built in this class.
			HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText((String) data.get("Name"));

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			icon.setImageResource((Integer) data.get("Icon"));

			return convertView;
		}   
	} 

	/**
	 * Same as myAdapter but inflates icon_spin_italic; it backs the icon choice spinner in both
	 * dialogs.
	 */
	private class myIconAdapter extends SimpleAdapter {
		public myIconAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(
						R.layout.icon_spin_italic, null);

			HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText((String) data.get("Name"));

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			icon.setImageResource((Integer) data.get("Icon"));

			return convertView;
		}   
	} 

	/**
	 * Adds the "Circle" image to the name and icon. Every group row, including "Nuovo Gruppo",
	 * carries all three keys.
	 */
	private class myIconCircleAdapter extends SimpleAdapter {
		public myIconCircleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(
						R.layout.icon_circle_spin, null);

			HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText((String) data.get("Name"));

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			icon.setImageResource((Integer) data.get("Icon"));
			 
			ImageView circle = (ImageView) convertView.findViewById(R.id.circle);
			circle.setImageResource((Integer) data.get("Circle"));    // circle

			return convertView;
		}   
	} 

	/**
	 * Position i in the built list shows icon getOrderIcons()[i], with its description from
	 * getDescIcons(). The Imposta handlers depend on this order to map a position back to an icon.
	 */
	public boolean spinIconeProj() {
		int j;
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < CommVariables.getIcons().length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			j = CommVariables.getOrderIcons()[i];
			map.put("Name", CommVariables.getDescIcons()[j]);
			map.put("Icon", CommVariables.getIcons()[j]);
			list.add(map);
		} 

		// popola lo spinner delle icone
		spinIcona = (Spinner) dialogProj.findViewById(R.id.icon_spin_italic);
		spinIcona.setPrompt("Scelta icona");

		myIconAdapter adapterIcon = new myIconAdapter(getApplicationContext(), list, R.layout.icon_spin_italic, new String[] { "Name", "Icon" },
				new int[] { R.id.name, R.id.icon });
		spinIcona.setAdapter(adapterIcon);

		return true;
	}

	public boolean spinIconeGroup() {
		int j = 0;
		int reverseOrderIcon = 0;
		// Resolves the project icon the same way Salva does, so the group icon defaults to match
		// the project.
		if (iconProjNumber >= 0)
			iconProjNumberWri = iconProjNumber;
		else 
			iconProjNumberWri = Integer.valueOf(listpro.get(spinProgetto.getSelectedItemPosition()).get("IconProjNumber").toString());
		
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();  

		for (int i = 0; i < CommVariables.getIcons().length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			j = CommVariables.getOrderIcons()[i];
			// Records the list position that shows the project's icon. If no ordered icon matches,
			// the position stays 0. For example, if getOrderIcons()[4] were 7 and the project icon
			// were 7, position 4 would be preselected.
			if (iconProjNumberWri == j) {
				reverseOrderIcon = i;
			}  
			map.put("Name", CommVariables.getDescIcons()[j]);
			map.put("Icon", CommVariables.getIcons()[j]);
			list.add(map);
		} 

		// popola lo spinner delle icone, preselezionando l'icona del progetto
		spinIcona = (Spinner) dialogGroup.findViewById(R.id.icon_spin_italic);
		spinIcona.setPrompt("Scelta icona");

		myIconAdapter adapterIcon = new myIconAdapter(getApplicationContext(), list, R.layout.icon_spin_italic, new String[] { "Name", "Icon" },
				new int[] { R.id.name, R.id.icon });
		spinIcona.setAdapter(adapterIcon);

		// Preselects the project's icon so that accepting the dialog without changes gives the
		// group the same icon.
		spinIcona.setSelection(reverseOrderIcon);

		return true;
	}



}
