/*
 * A settings screen built wholly from the prefs XML resource. Its values land in the default
 * shared preferences, which is where the tests read them from.
 */
package com.evnotix.remotesmsfull;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen
 */
public class Prefs extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
