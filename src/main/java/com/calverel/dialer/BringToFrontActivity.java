/*
 * Activity that finishes as soon as it is created and shows no interface of its own.
 */
package com.calverel.dialer;

import android.app.Activity;
import android.os.Bundle;

public class BringToFrontActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
