/*
 * Shows the about screen and fills its version label from the installed package's versionName, for
 * example "Version 1.2". If the package lookup fails, the label keeps the layout's text.
 */
package com.calverel.dialer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

		TextView version = (TextView) findViewById(R.id.version);
		try {
			version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
