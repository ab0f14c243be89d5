/*
 * A placeholder tab whose only job is to ask Main to open the contacts app each time it resumes,
 * including each time the tab is selected again.
 */
package com.calverel.dialer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calverel.dialer.Main;
import com.calverel.dialer.R;

public class ContactFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		((Main) getActivity()).requestContactApp();
	}
}
