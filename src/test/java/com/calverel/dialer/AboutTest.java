/*
 * Checks that the About screen, opened from the More tab, shows the version. After signing in, the
 * test selects tab 1, presses more_about, checks that the started intent names AboutActivity, and
 * then reads the version label.
 */
package com.calverel.dialer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AppTestSupport {

	@Test
	public void moreAboutShowsTheManifestVersion() throws Exception {
		start();
		signIn("1001", "secret");
		main.getTabHost().setCurrentTab(1);
		idle();
		click(R.id.more_about);
		Intent intent = nextActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records started activities, so the test builds the About screen itself
		// from the recorded intent.
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("Version 2.1", ((TextView) about.findViewById(R.id.version)).getText().toString());
	}
}
