/*
 * Checks the update prompt: a store version newer than the app's offers a download, Cancel
 * remembers the offered version so that it later gets only a toast, and older, equal or unreadable
 * versions prompt nothing.
 */
package com.calverel.dialer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestSupport {

	/** The store page says this version (it can't be fetched here); the app answers after 2.5 s. */
	private AlertDialog storeSays(String version) {
		// Calls the task's result step directly on the main thread, skipping its background fetch.
		main.new UpdateApplicationTask().onPostExecute(version);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionOffersDownloadAndCancelRemembersIt() {
		start();
		AlertDialog dialog = storeSays("2.2");
		assertEquals("New Version Available", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Version Number 2.2"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.calverel.dialer", nextActivity().getDataString());
		// After Download, a newer version still gets a fresh dialog.
		AlertDialog second = storeSays("3.0");
		assertNotSame(dialog, second);
		second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Once cancelled, the same version brings no new dialog, so the latest stays the cancelled
		// one, and shows only a toast.
		assertSame(second, storeSays("3.0"));
		assertEquals("New Version Available!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void olderSameOrUnreadableVersionShowsNothing() {
		start();
		storeSays("Varies with device");
		storeSays("3");
		storeSays("1.9");
		storeSays("2.0");
		// The latest dialog being null covers all five answers, so "3", without a minor part,
		// counts as unreadable.
		assertNull(storeSays("2.1"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
