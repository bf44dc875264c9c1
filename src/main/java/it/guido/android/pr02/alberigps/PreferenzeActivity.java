package it.guido.android.pr02.alberigps;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: the preferences of res/xml/preferences.xml, stored in the default SharedPreferences
 * where the other screens read them (misura, accuratezza, tipoSosta, dimensioneFoto, bootSD, isRosaventi).
 */
public class PreferenzeActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
