package it.guido.android.pr02.alberigps;

import android.app.Activity;

/**
 * Registration screen, reached only from a MenuHelpActivity button that stays hidden.
 */
public class IscrizioneActivity extends Activity {
}
