/*
 * Shows the settings screen from R.xml.pref in full screen, and offers static readers for the
 * three flags it stores in the default shared preferences, which DoodleNote checks on create, on
 * resume and on each sensor event.
 */
package mimetix.dnote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class Preference extends PreferenceActivity {
	
	@Override
  public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		addPreferencesFromResource(R.xml.pref);
	}
	/**
	 * Shaking and clear confirmation default to on, and multitouch defaults to off until the user
	 * changes it.
	 */
	public static boolean canShake(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("shake", true);
	}
	
	public static boolean confirmClear(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("clear", true);
	}
	
	public static boolean supportMultitouch(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("multitouch", false);
	}
}
