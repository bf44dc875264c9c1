package it.guido.android.pr02.alberigps;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

/**
 * The "i" screen: logo, name and version of the app, copyright.
 */
public class InfoActivity extends Activity {
	TextView versioneView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);

		// Nome e versione letti come in DispositivoActivity
		String version = "(unknown)";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (final NameNotFoundException e) {
		}
		versioneView = (TextView) findViewById(R.id.VersioneView);
		versioneView.setText(Html.fromHtml("<b>" + getString(R.string.app_name) + "</b><br />Versione " + version));
	}
}
