package com.calverel.dialer;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Robolectric run Android's own TabHost, which puts each tab's indicator in the TabWidget as a
 * phone does; Robolectric's ShadowTabHost lays the indicators over the tab's content instead.
 */
@Implements(TabHost.class)
public class AndroidTabHost extends ShadowViewGroup {

	/** Android's own TabSpec, which hands its indicator to that TabHost. */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
