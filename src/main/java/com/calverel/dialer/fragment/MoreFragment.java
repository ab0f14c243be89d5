/*
 * Menu screen whose five image buttons share one click handler that dispatches on view id. The
 * buttons reconnect and go back, call the IVR number from preferences, detach the fragment tagged
 * "More", open the about screen, or open this app's store page.
 */
package com.calverel.dialer.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.calverel.dialer.AboutActivity;
import com.calverel.dialer.DialerSettings;
import com.calverel.dialer.Main;
import com.calverel.dialer.R;
import com.calverel.dialer.Receiver;

public class MoreFragment extends Fragment implements View.OnClickListener {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.more_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Retains the instance across configuration changes, and setupFragment rebinds the
		// listeners to each newly created view.
		setRetainInstance(true);
		setupFragment();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Hides any soft keyboard left open by another screen.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	private void setupFragment() {		
		ImageButton reconnectButton = (ImageButton)getView().findViewById(R.id.more_reconnect);
		ImageButton ivrButton = (ImageButton)getView().findViewById(R.id.more_ivr);
		ImageButton vasButton = (ImageButton)getView().findViewById(R.id.more_vas);
		ImageButton aboutButton = (ImageButton)getView().findViewById(R.id.more_about);
		ImageButton update = (ImageButton)getView().findViewById(R.id.more_check_update);
		
		reconnectButton.setOnClickListener(this);
		ivrButton.setOnClickListener(this);
		vasButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		update.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.more_reconnect:
				Receiver.manager(getActivity()).reconnect();
				// After reconnecting, leaves this screen through the host's back handling.
				onExit();
				break;

			case R.id.more_ivr: {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				String ivr = prefs.getString(DialerSettings.DIALER_IVR, "");
				// Nothing is dialed when no IVR number is stored.
				if(!ivr.equals("")) {
					Receiver.manager(getActivity()).callTo("IVR", ivr);
				}
				
				break;
			}
				
			case R.id.more_vas: {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// Detaches the fragment tagged "More" if it exists; if it does not, an empty
				// transaction is committed.
				MoreFragment more = (MoreFragment) getFragmentManager().findFragmentByTag("More");
				if(more != null) ft.detach(more);
				ft.commit();
				
				break;
			}
			
			case R.id.more_about: {
		        Intent intent = new Intent();
		    	intent.setClass(getActivity(), AboutActivity.class);
		    	startActivity(intent);
		        
				break;
			}

			case R.id.more_check_update:
				try {  
		      	  Intent intent = new Intent(Intent.ACTION_VIEW);
		      	  // Opens this app's listing through a market: URI.
		      	  intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
		      	  startActivity(intent);
		        } catch (ActivityNotFoundException anfe) {
		        }  
				break;

			default:
				break;
		}
	}

	/**
	 * Requires the host activity to be Main, because of the cast.
	 */
	private void onExit() {
		((Main) getActivity()).onBackPressed();
	}
}
