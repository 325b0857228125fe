/*
 * Shows the about layout and fills its version text view with the versionName that the package
 * manager reports for this app's own package. If the package lookup fails, the error is only
 * logged and the view keeps the text from the layout.
 */
package com.evnotix.remotesmsfull;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The about screen: the app's name and version
 */
public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			((TextView) findViewById(R.id.version)).setText(
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			ExceptionHandler.writeError(this, e);
		}
	}
}
