/*
 * Shows one report of the device's hardware and software environment. onCreate gathers memory
 * figures, screen size and density, the app name and version, the Android level and release, the
 * device name and the sensor list, then joins them into one HTML string and renders it into
 * descrView through Html.fromHtml. The helper methods each return a piece of that string or a
 * value for it: getTotalMemory parses /proc/meminfo, extractDBase sizes the database file in
 * internal and external storage, and extractPreferences lists the default shared preferences.
 * Everything is computed once, when the activity is created.
 */
package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispositivoActivity extends Activity {
	TextView intestView;
	TextView descrView;
	TextView testata;
	ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dispositivo);

		// getTotalMemory returns -1 when /proc/meminfo cannot be read, and that value is passed to
		// the formatter unchanged.
		long totMegs =  getTotalMemory();
		String totMegsString = Formatter.formatFileSize(this, totMegs);
	
		// These are figures for this process's Java heap: space currently reserved, the free part
		// of it, and the maximum the runtime will grow to.
		long vmTotMegs =  Runtime.getRuntime().totalMemory();
		String vmTotMegsString = Formatter.formatFileSize(this, vmTotMegs);
		long vmFreeMegs =  Runtime.getRuntime().freeMemory();
		String vmFreeMegsString = Formatter.formatFileSize(this, vmFreeMegs);
		long vmMaxMegs =  Runtime.getRuntime().maxMemory();
		String vmMaxMegsString = Formatter.formatFileSize(this, vmMaxMegs);
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// blockSize is declared long, so the multiplication is done in long arithmetic. For
		// example, 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes, which is past the
		// int range.
		long blockSize = stat.getBlockSize();
		String memory = Formatter.formatFileSize(this, stat.getAvailableBlocks() * blockSize);
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// availMem is the RAM available system-wide, shown as the FREE part of the RAM line.
		activityManager.getMemoryInfo(mi);
		String memFree = Formatter.formatFileSize(this, mi.availMem);
		// The native heap allocation is what the report labels USED on the VM line.
		long usedMegs =  Debug.getNativeHeapAllocatedSize();
		String usedMegsString = Formatter.formatFileSize(this, usedMegs);
		
		Display display = getWindowManager().getDefaultDisplay();
		int screenLayout = getResources().getConfiguration().screenLayout;
		String tipoSchermo = "";
		// The checks mask with the size constants rather than the whole size field. A Large value
		// (3) therefore also matches Small (1) and Normal (2), and each later match overwrites
		// tipoSchermo, so it is this order that leaves the right name. An undefined size (0)
		// matches none of them and leaves the name empty.
		if ((screenLayout
		           & Configuration.SCREENLAYOUT_SIZE_SMALL)
		           == Configuration.SCREENLAYOUT_SIZE_SMALL)
		    tipoSchermo = "Small";
		if ((screenLayout
		           & Configuration.SCREENLAYOUT_SIZE_NORMAL)
		           == Configuration.SCREENLAYOUT_SIZE_NORMAL)
		    tipoSchermo = "Normal";
		if ((screenLayout
		           & Configuration.SCREENLAYOUT_SIZE_LARGE)
		           == Configuration.SCREENLAYOUT_SIZE_LARGE)
		    tipoSchermo = "Large";
		if ((screenLayout
		           & Configuration.SCREENLAYOUT_SIZE_XLARGE)
		           == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		    tipoSchermo = "ExtraLarge";
		// Long is appended to whatever size name was chosen, giving for example "NormalLong".
		if ((screenLayout
			           & Configuration.SCREENLAYOUT_LONG_YES)
			           == Configuration.SCREENLAYOUT_LONG_YES)
			    tipoSchermo = tipoSchermo+"Long";

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Raw pixels are reported as they are; the NORM line divides them by density, so a width
		// of 1080 px at density 3.0 shows as 360.
		int heightPixels = metrics.heightPixels;
		int widthPixels = metrics.widthPixels;
		int densityDpi = metrics.densityDpi;
		float density = metrics.density;
		float scaledDensity = metrics.scaledDensity;
		float xdpi = metrics.xdpi;
		float ydpi = metrics.ydpi;

		// Retrieving the application name
		PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(this.getPackageName(), 0);
		} catch (final NameNotFoundException e) {
		}
		// When the lookup failed, ai is still null and the label falls back to "(unknown)".
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai)
			: "(unknown)");

		// Retrieving the application version name
		String version = "(unknown)";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (final NameNotFoundException e) {
		}

		String sensori = "";
		SensorManager mgr =
		        (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// Each sensor name becomes its own line in the report. A name with no space is kept whole.
		for (Sensor sensor : mgr.getSensorList(
		                 Sensor.TYPE_ALL)) {
			String sensorDesc = sensor.getName();
			int delsup = sensorDesc.indexOf(" ");
			if (delsup >=0 ){
				String intest = sensorDesc.substring(0, delsup);
				Pattern p = Pattern.compile("\\d+");  
				Matcher m = p.matcher(intest);
				String numString = "";
  				while (m.find()) {
  					numString = numString + m.group();
  			    }
  				// Example: the first word "AB1234" has 4 digits in 6 characters, a ratio of 0.67,
  				// so the word is dropped. The substring still begins with the space. If the name
  				// starts with a space, the word is empty and 0/0 gives NaN, which fails the test,
  				// so the name is kept.
  				int intestCont = intest.length();
  				int numericCont = numString.length();
  				float percentNum = ((float)numericCont) / ((float)intestCont);
  				// drop a mostly numeric first word (e.g. a part code)
  				if (percentNum > 0.4) {
  					sensorDesc = sensorDesc.substring(delsup);
  				}
			}
			sensori = sensori + "<br />"+sensorDesc;
		}

		
		final int versSO = android.os.Build.VERSION.SDK_INT;
		final String versRel = android.os.Build.VERSION.RELEASE;
		
		testata = (TextView) findViewById(R.id.testataView);
		testata.setText(Html.fromHtml(
				"Dispositivo<small><small><font color='#ff0000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; </small></small>"));

		// Only one intestView line
		String intestazione = "<font color='#026C27'><b>Ambiente hw/sw</b></font>"; 
		intestView = (TextView) findViewById(R.id.titoloView);
		intestView.setText(Html.fromHtml(intestazione));

		// All the rest in descrView
		String descrizione;
		descrView = (TextView) findViewById(R.id.descrizioneView);
		descrizione = "PACKAGE " +"<font color='#026C27'>"+ this.getPackageName()+"</font>"
				+"<br />"+"APP " +"<font color='#026C27'>"+applicationName+"</font>"
				+" "+"Versione "+"<font color='#026C27'>"+version+"</font>"
				+"<br />"+"ANDROID"
				+" "+"Livello "+"<font color='#026C27'>"+versSO+"</font>"
				+" "+"Versione "+"<font color='#026C27'>"+versRel+"</font>"
				+"<br />"+"DISPOSITIVO " +"<font color='#026C27'>"+getDeviceName()+"</font>"
				+"<br />"+"SCHERMO "+"<font color='#026C27'>"+widthPixels+"</font>"
				+" x "+"<font color='#026C27'>"+heightPixels+"</font>"
				+" pixel "+"<font color='#026C27'>"+densityDpi+" "+"</font>Dpi"
				+"<br />"+"NORM. "+"<font color='#026C27'>"
				+String.format("%.0f",(((float)widthPixels)/density))+"</font>"
				+" x "+"<font color='#026C27'>"
				+String.format("%.0f",(((float)heightPixels)/density))+"</font>"
				+" dens. "+"<font color='#026C27'>"+density+"</font>"
				+"<br />"+"TIPO "+"<font color='#026C27'>Schermo "+tipoSchermo+"</font>"
				+"<br />"+"SENSORI:"+"<font color='#026C27'>"+sensori+"</font>"
				+"<br />"+"RAM TOT-FREE " +"<font color='#026C27'>"+totMegsString+"-"+memFree+"</font>"
				+"<br />"+"VM TOT-FREE-USED-MAX " +"<font color='#026C27'>"+vmTotMegsString+"-"
				+vmFreeMegsString+"-"+usedMegsString+"-"+vmMaxMegsString+"</font>"
				+"<br />"+"MEMORIA INTERNA FREE " +"<font color='#026C27'>"+memory+"</font>";
		// The database sizes are always appended; the preference dump is added only in debug mode.
		descrizione = descrizione + extractDBase();
		if (CommVariables.getDebug()) {
			descrizione = descrizione + extractPreferences();
		}
		descrView.setText(Html.fromHtml(descrizione));

	}

	/**
	 * If the model already starts with the manufacturer, only the model is shown, so the name is
	 * not repeated. For example, "acme" and "acme X1" give "Acme X1", while "acme" and "Z9" give
	 * "Acme Z9".
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	/**
	 * Returns "" for null or empty input and changes only the first character; the rest of the
	 * string is left as it is.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	 //extracts SharedPrefs
	private String extractPreferences() {
		// Lists every stored key with its value's toString, in whatever order the map returned by
		// getAll iterates.
		String pref = "";
    	SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
        Map<String,?> keys = prefs.getAll();
        pref = pref + "<br /><br />"+"<font color='#026C27'><b>Preferenze</b></font>";
        for(Map.Entry<String,?> entry : keys.entrySet()){
        	pref = pref + "<br />" + entry.getKey() + ": " + entry.getValue().toString();
        }
		return pref;
	}
	/**
	 * Checks the same database name in the app's databases folder and in a databases folder on
	 * external storage. File.length returns 0 for a file that does not exist, so a missing copy
	 * simply adds no line. Dividing by 1048576 (1024 × 1024) gives MB, so 5,242,880 bytes prints
	 * as 5.00, padded to a width of 9.
	 */
	private String extractDBase() {
		String dbSizes = "";
    	String fil1 = getBaseContext().getFilesDir().getParentFile().getPath()
            				+ File.separator + "databases" + File.separator + CommVariables.getDbaseName();
    	String fil2 = Environment.getExternalStorageDirectory() + File.separator +
        			"databases" + File.separator + CommVariables.getDbaseName();
		File file1 = new File(fil1);
		long fileSize1 = file1.length();
		if (fileSize1 > 0) {
			dbSizes= "<br />"+"DB SU MEMORIA INTERNA: "+"<font color='#026C27'>"
					+String.format("%9.2f",(((double)fileSize1)/1048576.))+"MB</font>";
		}
		File file2 = new File(fil2);
		long fileSize2 = file2.length();
		if (fileSize2 > 0) {
			dbSizes+= "<br />"+"DB su SD: "+"<font color='#026C27'>"
					+String.format("%9.2f",(((double)fileSize2)/1048576.))+"MB</font>";
		}
		return dbSizes;
	}
	/**
	 * Reads the first line of /proc/meminfo, such as "MemTotal: 3882000 kB", and logs each token
	 * under that line as the tag. It returns -1 on an IOException.
	 */
	public long getTotalMemory() {
		long initial_memory;
		try 
		  { 
		    String memInfoPath = "/proc/meminfo"; 
		    String memInfoLine; 
		    String[] tokens; 
		    FileReader fileReader = new FileReader(memInfoPath); 
		    // Load BufferReader 
		    BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
		    // Read the first line of memory information
		    memInfoLine = bufferedReader.readLine(); 
		    // Split on whitespace
		    tokens = memInfoLine.split("\\s+");
		    for(String num : tokens)
		    {
		    	Log.i(memInfoLine, num + "\t");
		    }
		    // tokens[1] is the kB figure, and multiplying by 1024 turns it into bytes; 3882000 kB
		    // becomes 3,975,168,000.
		    initial_memory = Long.valueOf(tokens[1]).longValue() * 1024; 
		    // Close BufferStream 
		    bufferedReader.close();
		    // In bytes
		    return initial_memory; 
		  } 
		catch (IOException e) 
		  { 

		    return -1;
		  } 
	}
}
