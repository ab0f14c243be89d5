/*
 * Lets the user enter and store dialer account settings (opcode, username, password, phone number,
 * echo cancellation) in the default SharedPreferences, and hands off to a MoreFragment once
 * settings are saved. After the activity is created, setupFragment binds the views and listeners,
 * and if settings already exist replaceFragment shows MoreFragment. onResume reloads the fields
 * from preferences through updateFragment. Save runs isValid, then isNewInfo, then either
 * saveSettings (which writes, connects and calls onSave) or onSave directly to move to tab 2. Echo
 * cancellation is written to preferences on each tap, apart from Save.
 */
package com.calverel.dialer.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calverel.dialer.DialerSettings;
import com.calverel.dialer.Main;
import com.calverel.dialer.R;
import com.calverel.dialer.Receiver;

import java.util.Random;

public class SettingsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Digit characters that getRandom draws from when it makes a placeholder phone number.
	 */
	private static char[] VALID_CHARACTERS = "0123456879".toCharArray();

	private LinearLayout opcodeLayout;
	private EditText opcodeEditText;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private EditText phoneEditText;
	private CheckedTextView echoCancel;
	private Button saveButton;
	private Button cancelButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.settings_fragment, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across configuration changes, but the view is still
		// rebuilt, so setupFragment binds views again here.
		setRetainInstance(true);
		setupFragment();
		// Already-saved settings go straight to MoreFragment instead of leaving this form on top.
		if (DialerSettings.isSettingsSaved(getActivity()))
			replaceFragment();
	}

	@Override
	public void onResume() {

		super.onResume();
		// Refreshes the fields from preferences each time the fragment returns to the foreground,
		// which discards unsaved edits.
		updateFragment();
	}

	private void setupFragment() {

		opcodeLayout = (LinearLayout) getView().findViewById(
				R.id.opcodeLayout);
		opcodeEditText = (EditText) getView().findViewById(R.id.opcode);
		usernameEditText = (EditText) getView().findViewById(R.id.username);
		passwordEditText = (EditText) getView().findViewById(R.id.password);
		phoneEditText = (EditText) getView().findViewById(R.id.phone);
		echoCancel = (CheckedTextView) getView().findViewById(R.id.echoCancel);
		saveButton = (Button) getView().findViewById(R.id.save);
		cancelButton = (Button) getView().findViewById(R.id.cancel);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		Button demoButton = (Button) getView().findViewById(R.id.requestDemoButton);
		demoButton.setOnClickListener(this);

		// Editor captured by the echo listener below, and the same instance is reused for every
		// tap.
		final SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit();

		echoCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stores the opposite of the current checked state, then flips the view to match:
				// a checked box stores false and becomes unchecked. Both reads happen before
				// setChecked, so they agree.
				editor.putBoolean(DialerSettings.PREF_ECHO_CANCEL,
						!echoCancel.isChecked());

				editor.commit();
				echoCancel.setChecked(!echoCancel.isChecked());
			}
		});
	}



	private void updateFragment() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		boolean isSetup = prefs.getBoolean(DialerSettings.APP_SETTINGS, false);
		int opcode = prefs.getInt(DialerSettings.PREF_OPCODE, 0);
		String username = prefs.getString(DialerSettings.PREF_USERNAME, "");
		String password = prefs.getString(DialerSettings.PREF_PASSWORD, "");
		String phone = prefs.getString(DialerSettings.PREF_PHONENO, "");
		boolean echo = prefs.getBoolean(DialerSettings.PREF_ECHO_CANCEL,
				DialerSettings.DEFAULT_ECHO_OPTION);

		// An opcode of 0 is the preferences default and means none is stored, so it shows as an
		// empty field rather than "0".
		opcodeEditText.setText(opcode == 0 ? "" : Integer.toString(opcode));
		usernameEditText.setText(username);
		passwordEditText.setText(password);
		phoneEditText.setText(phone);
		echoCancel.setChecked(echo);
	}



	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.save:
			// A validation error shows a dialog and stops here. Valid but unchanged input skips
			// the write and the reconnect and only advances the tabs.
			if (isValid()) {
				if (isNewInfo())
					saveSettings();
				else
					onSave();
			}
			break;

		case R.id.cancel:
			// Cancel only returns to MoreFragment when settings have been saved; otherwise the
			// form stays.
			if (DialerSettings.isSettingsSaved(getActivity()))
				replaceFragment();
			break;

		case R.id.requestDemoButton:
			requestForDemo();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the MoreFragment tagged "More" in the same container as this fragment. A detached
	 * instance is reattached, and an attached one is detached and reattached in one transaction,
	 * which rebuilds its view. With none, a new one is added and the transaction goes on the back
	 * stack under "More".
	 */
	public void replaceFragment() {

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		MoreFragment more = (MoreFragment) getFragmentManager()
				.findFragmentByTag("More");
		if (more != null && more.isDetached()) {
			ft.attach(more);
		} else if (more != null) {
			ft.detach(more).attach(more);
		} else {
			more = new MoreFragment();
			// The container id comes from this fragment's parent view, so getView must not be null
			// here.
			ft.add(((ViewGroup) getView().getParent()).getId(), more, "More");
			ft.addToBackStack("More");
		}
		ft.commit();
	}

	private void onExit() {

		((Main) getActivity()).onBackPressed();
	}

	public boolean isValid() {

		// Opcode is only required and checked while its row is visible. Checks run in order, and
		// the first failure shows its dialog and returns false.
		if (opcodeLayout.getVisibility() == View.VISIBLE) {
			if (opcodeEditText.getText().toString().length() < 1) {
				errorDialog("Error", "Please enter Opcode");
				return false;
			}
			if (!isNumeric(opcodeEditText.getText().toString())) {
				errorDialog("Error", "Opcode must be numeric");
				return false;
			}
		}
		if (usernameEditText.getText().toString().length() < 1) {
			errorDialog("Error", "Please enter Username");
			return false;
		}
		if (passwordEditText.getText().toString().length() < 1) {
			errorDialog("Error", "Please enter Password");
			return false;
		}
		return true;
	}



	/**
	 * Compares the form against stored values: username and password exactly, phone ignoring case,
	 * and the opcode as an integer only when its row is visible. Any difference returns true.
	 */
	public boolean isNewInfo() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		int opcode = prefs.getInt(DialerSettings.PREF_OPCODE, 0);
		String username = prefs.getString(DialerSettings.PREF_USERNAME, "");
		String password = prefs.getString(DialerSettings.PREF_PASSWORD, "");
		String phone = prefs.getString(DialerSettings.PREF_PHONENO, "");

		if (opcodeLayout.getVisibility() == View.VISIBLE) {
			// parseInt relies on isValid having already confirmed a numeric opcode, as the Save
			// path does.
			if ((Integer.parseInt(opcodeEditText.getText().toString()) != opcode)
					|| (!usernameEditText.getText().toString()
							.equals(username))
					|| (!passwordEditText.getText().toString()
							.equals(password))
					|| (!phoneEditText.getText().toString()
							.equalsIgnoreCase(phone)))
				return true;
			else
				return false;
		} else {
			if ((!usernameEditText.getText().toString()
					.equals(username))
					|| (!passwordEditText.getText().toString()
							.equals(password))
					|| (!phoneEditText.getText().toString()
							.equalsIgnoreCase(phone)))
				return true;
			else
				return false;
		}
	}

	public void saveSettings() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit();

		boolean opcode_editable = prefs.getBoolean(
				DialerSettings.DIALER_OPCODE_EDITABLE,
				DialerSettings.DEFAULT_DIALER_OPCODE_EDITABLE);

		editor.putInt(DialerSettings.PREF_OPCODE,
				Integer.parseInt(opcodeEditText.getText().toString()));

		editor.putString(DialerSettings.PREF_USERNAME, usernameEditText
				.getText().toString());

		editor.putString(DialerSettings.PREF_PASSWORD, passwordEditText
				.getText().toString());

		String username = usernameEditText.getText().toString();
		String phnNumber = phoneEditText.getText().toString();
		// An empty phone number is filled in. A username made only of digits, such as "12345", is
		// reused as the number; otherwise a random 9-digit string is generated. The chosen value
		// is also written back into the field.
		if (phnNumber.length() < 1) {
			if (isNumeric(username))
				phnNumber = username;
			else
				phnNumber = getRandom(9);
		}

		editor.putString(DialerSettings.PREF_PHONENO, phnNumber);
		phoneEditText.setText(phnNumber);

		// Marks setup as done, the flag updateFragment reads. commit is synchronous, so the values
		// are stored before connect runs.
		editor.putBoolean(DialerSettings.APP_SETTINGS, true);
		editor.commit();
		Toast.makeText(getActivity(), "Settings Updated", Toast.LENGTH_SHORT)
				.show();
		Receiver.manager(getActivity()).connect();

		onSave();
	}

	/**
	 * Unblocks tab changes only when settings are stored, then switches to tab index 2. Any
	 * exception, such as the activity not being Main, is swallowed.
	 */
	public void onSave() {

		try {
			if (DialerSettings.isSettingsSaved(getActivity())) {
				((Main) getActivity()).unblockTabChange();
			}
			((Main) getActivity()).getTabHost().setCurrentTab(2);
		} catch (Exception e) {

		}
	}

	/**
	 * Shows a cancelable dialog with a single OK button that dismisses it. The dialog does not
	 * block, so callers return right after it appears.
	 */
	private void errorDialog(String title, String message) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());

		alertDialogBuilder.setMessage(message).setTitle(title)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
			}
		}).setCancelable(true).show();
	}

	/**
	 * Builds a string of numChars characters, each picked uniformly from VALID_CHARACTERS; a
	 * numChars of 0 gives an empty string.
	 */
	private String getRandom(int numChars) {

		Random rand = new Random();
		char[] buff = new char[numChars];

		for (int i = 0; i < numChars; ++i) {
			buff[i] = VALID_CHARACTERS[rand.nextInt(VALID_CHARACTERS.length)];
		}
		return new String(buff);
	}

	public static boolean isNumeric(String str) {

		// Requires at least one character and only ASCII digits 0-9, so an empty string or "+123"
		// returns false.
		return str.matches("[0-9]+");
	}

    private void requestForDemo() {

		// Opens the demo request page in whatever app handles VIEW for a web address.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://demo-portal.example/request-demo/"));
		startActivity(intent);

	}
}
