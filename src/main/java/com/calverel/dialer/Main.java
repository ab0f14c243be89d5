/*
 * Hosts a four-tab screen (history, settings, dialer, contact) in a fragment tab host. When
 * settings are not yet saved, it forces the settings tab and swallows taps on the tabs. Each
 * creation starts a background scrape of the store page for a version string, which is posted with
 * a delay to the handler; the handler compares major and minor numbers with the installed version
 * and shows a dialog or a toast. onTabChanged records the current tab index, and back presses are
 * routed by that index. Picked contacts are read from the contacts provider and sent through
 * Receiver as "name-digits".
 */
package com.calverel.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.component.CkslibraryEnum;
import com.calverel.dialer.ckslib.CksLogger;
import com.calverel.dialer.ckslib.CksNativeLibrary;
import com.calverel.dialer.fragment.CallogFragment;
import com.calverel.dialer.fragment.ContactFragment;
import com.calverel.dialer.fragment.DialerFragment;
import com.calverel.dialer.fragment.MoreFragment;
import com.calverel.dialer.fragment.SettingsFragment;
import com.calverel.dialer.info.PhoneInformation;
import com.calverel.dialer.view.ConfirmationDialog;
import com.calverel.dialer.view.MyFragmentTabHost;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Main extends FragmentActivity implements TabHost.OnTabChangeListener {
	/**
	 * These tags name the tabs and are also the fragment tags that onBackPressed looks up;
	 * getTabId maps them to indices 0 to 4.
	 */
	private static final String		TAB_CALLLOG			= "History";
	private static final String		TAB_SETTINGS		= "Settings";
	private static final String		TAB_DIALPAD			= "Dialer";
	private static final String		TAB_CONTACT			= "Contact";
	private static final String		TAB_MORE			= "More";
	private MyFragmentTabHost		mTabHost;
	/**
	 * True while blockTabChange's touch listeners are installed; unblockTabChange does nothing
	 * unless it is set.
	 */
	private boolean					mTabBlocked			= false;

	private AlertDialog.Builder		mUpdateAlertDialogBuilder;
	/**
	 * Request code for the contact picker, matched in onActivityResult.
	 */
	public static final int			PICK_CONTACT		= 88;
	/**
	 * Values of Message.what that the handler switches on.
	 */
	private static final int		APP_UPDATE			= 2;
	private static final int		APP_LIB				= 3;
	private AlertDialog.Builder		mCacheClearAlertDialogBuilder;
	private static final int		SPLASH_SCREEN_OUT	= 2000;
	/**
	 * Stays -1 until the first tab change; while it is -1, onBackPressed ignores the key.
	 */
	private int						mCurrentTab			= -1;
	private boolean 				isActivityRunning 	= false;
	/**
	 * When set, onStart rebuilds the whole tab host and then clears the flag.
	 */
	private boolean 				isAnimationStarted	= false;
	/**
	 * Holds the last exit confirmation dialog so that repeated back presses do not stack copies of
	 * it.
	 */
	private DialogFragment 			mFragment = null;
	
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String versionStr = "";
			int msgId = msg.what;
			// A message with no obj leaves an empty string, which fails the version pattern below.
			if (msg.obj!=null) {
				versionStr = (String)msg.obj;
			}
			switch (msgId) {
				case APP_UPDATE:
						// Requires at least "digits.digits", so arr[0] and arr[1] always parse:
						// "2.10.1" gives major 2 and minor 10, while "2" or "v2.1" are skipped.
						if (!versionStr.matches("\\d+\\.\\d+(\\..*)?"))
							break;
						String []arr = versionStr.split("\\.");
						int major = Integer.parseInt(arr[0]);
						int minor = Integer.parseInt(arr[1]);
						int []version = PhoneInformation.getVersion(Main.this);
						// Example: installed {2,3} and remote "2.10" gives 10 > 3, so it counts as
						// newer; remote "1.9" does not.
						if(major > version[0] || (major == version[0] && minor > version[1])) {
							if(DialerSettings.pushUpdateNotification(Main.this.getApplicationContext(), versionStr))
								onUpdateAvailableDialog(versionStr);
							else
								Toast.makeText(Main.this.getApplicationContext(), "New Version Available!", Toast.LENGTH_SHORT).show();
						}
					break;
				case APP_LIB:
					CksNativeLibrary.getInstance();
					break;
			}
			// Also drops any other queued message with the same code, so two update checks cannot
			// show two prompts.
			super.removeMessages(msgId);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, and initTabHost sets the
		// content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		isActivityRunning = true;
		
		// Check if the app is in root
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();

			// A launcher start into a task that already has other activities finishes this
			// duplicate, so the existing stack is shown and nothing else here runs.
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
		initTabHost();
		PhoneInformation.checkVersionInfo(getApplicationContext());
		// The update check runs on every creation, not only the first.
		new UpdateApplicationTask().execute();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		isActivityRunning = true;
	
		if (isAnimationStarted) {
	
			initTabHost();
			isAnimationStarted = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		isActivityRunning = false;
		// Removes pending messages, so an update result still waiting out its 2500 ms delay is
		// lost if the activity pauses.
		handler.removeCallbacksAndMessages(null);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
	}

	private void initTabHost() {
		// Resets the content view, so each call builds a fresh tab host with new tabs.
		setContentView(R.layout.main);

		mTabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// The order of addTab fixes the indices 0 to 3 that getTabId and setCurrentTab rely on.
		mTabHost.addTab(mTabHost.newTabSpec(TAB_CALLLOG).setIndicator(new CustomTabIndicator(Main.this, TAB_CALLLOG, R.drawable.tab_history)), CallogFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_SETTINGS).setIndicator(new CustomTabIndicator(this, TAB_SETTINGS, R.drawable.tab_setting)), SettingsFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_DIALPAD).setIndicator(new CustomTabIndicator(this, TAB_DIALPAD, R.drawable.tab_dialer)), DialerFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_CONTACT).setIndicator(new CustomTabIndicator(this, TAB_CONTACT, R.drawable.tab_contact)), ContactFragment.class, null);
		mTabHost.setOnTabChangedListener(this);

		// Without saved settings, the settings tab (index 1) is opened and locked; otherwise the
		// dialer (index 2) is opened.
		if (!DialerSettings.isSettingsSaved(this)) {
			blockTabChange();
			mTabHost.setCurrentTab(1);
		} else {
			mTabHost.setCurrentTab(2);
		}
	}

	public void onTabChanged(String tabId) {
		mCurrentTab = getTabId(tabId);
	}

	public class UpdateApplicationTask extends AsyncTask<Void, String, String> {
		protected String doInBackground(Void... aurl) {
			String DetailsURL = "https://play.google.com/store/apps/details?id="+getPackageName().trim();
            String newVersion = null;
            try {
                Document document = Jsoup.connect(DetailsURL).get();
                // Any failure, such as no network or no match making first() return null, is
                // swallowed and leaves the result null.
                Elements element = document.select("[itemprop=softwareVersion]");
                newVersion = element.first().text();
            } catch (Exception e) {
            }
			return newVersion;
		}

		@Override
		public void onPostExecute(String version) {
			super.onPostExecute(version);

			// A null version posts nothing, so no prompt appears.
			if(version!=null){
				Message msg = Message.obtain();
				msg.what = APP_UPDATE;
				msg.obj = version;
				handler.sendMessageDelayed(msg, 2500);	
			}
		}
	}
	
	public void blockTabChange() {
		if (mTabHost != null) {
			TabWidget widget = mTabHost.getTabWidget();
			mTabBlocked = true;
			for (int i = 0; i < widget.getChildCount(); i++) {
				widget.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only ACTION_UP is consumed, and only while settings remain unsaved, so
						// the tab click never fires. Once settings are saved, touches pass through
						// even though the listener stays in place.
						return (event.getAction() == MotionEvent.ACTION_UP && !DialerSettings.isSettingsSaved(Main.this));
					}
				});
			}
		}
	}

	public void unblockTabChange() {
		if (mTabHost != null && mTabBlocked) {
			TabWidget widget = mTabHost.getTabWidget();
			mTabBlocked = false;
			for (int i = 0; i < widget.getChildCount(); i++) {
				widget.getChildAt(i).setOnTouchListener(null);
			}
		}
	}

	
	public int getTabId(String tabId) {
		if (tabId.equals(TAB_CALLLOG))
			return 0;
		else if (tabId.equals(TAB_SETTINGS))
			return 1;
		else if (tabId.equals(TAB_DIALPAD))
			return 2;
		else if (tabId.equals(TAB_CONTACT))
			return 3;
		else if (tabId.equals(TAB_MORE))
			return 4;
		else
			return -1;
	}

	@Override
	public void onBackPressed() {
		if (mTabHost != null) {
			// With no tab recorded, the press is dropped and super is never called, so back never
			// finishes the activity from here.
			if (mCurrentTab != -1) {
				if (mCurrentTab == 2) 
				{
					showExitConfirmationDialog("Please confirm action","","Exit","Cancel");
				} 
				else if (mCurrentTab == 1) {
					// The settings tab can host a MoreFragment under the "More" tag; if one is
					// attached it is detached and the dialer is shown. Otherwise the settings
					// fragment handles its own back step.
					MoreFragment moreFragment = (MoreFragment) getSupportFragmentManager().findFragmentByTag(TAB_MORE);
	
					if (moreFragment != null && !moreFragment.isDetached()) {
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.detach(moreFragment);
						ft.commit();
						mTabHost.setCurrentTab(2);
					} else {
						SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(TAB_SETTINGS);
	
						if (settingsFragment != null) 
						{
							settingsFragment.replaceFragment();
						}
					}
				} 
				else 
				{
					// Return to Dial Fragment
					mTabHost.setCurrentTab(2);
				}
			}
		}
	}

	public void requestContactApp() {
		try {
			// Any failure to start the picker, such as no app handling it, is swallowed.
			Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(intent, PICK_CONTACT);
		} catch (Exception e) {

		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PICK_CONTACT) {
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();

				String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME };
				Cursor cursor = getContentResolver().query(contactData, projection, null, null, null);

				// An empty or null cursor sends nothing, but back navigation below still runs.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();

					int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					String phoneNumber = cursor.getString(numberIndex);
					

					int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					String contactName = cursor.getString(nameIndex);

					// Digits only: "+1 (555) 010-2000" becomes "15550102000". Option 0 keeps
					// sendContact from calling onBackPressed a second time.
					sendContact(contactName, phoneNumber.replaceAll("[^\\d]", ""), 0);

				}

				if (cursor != null) {
					cursor.close();
				}
				
			}

			// Runs for every picker result, cancelled ones included; from the contact tab (index
			// 3) this returns to the dialer.
			onBackPressed();
		}
	}

	public MyFragmentTabHost getTabHost() {
		return mTabHost;
	}

	public void sendContact(String contactName, String contactNumber, int option) {
		// The payload joins name and number with "-", for example "Ann-5550100".
		Receiver.manager(Main.this).sendMsg(CkslibraryEnum.JContact, contactName+"-"+contactNumber);
		if (option > 0) {
			onBackPressed();
		}
	}

	public void selectContact(String contactName, String contactNumber) {
		// Stores the contact in preferences before switching to the dialer tab.
		saveContactInfo(contactName, contactNumber);
		mTabHost.setCurrentTab(2);
	}

	public void onCacheClear() {
		// The dialog has only a confirm button; cancelling it does nothing.
		mCacheClearAlertDialogBuilder = new AlertDialog.Builder(this).setMessage("Want to clear data?").setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clearCache();
			}
		});

		mCacheClearAlertDialogBuilder.create().show();
	}

	public void onUpdateAvailableDialog(final String versionName) {
		// While paused nothing is shown, and unlike the other branch no toast is shown either.
		if(isActivityRunning) {
			mUpdateAlertDialogBuilder = new AlertDialog.Builder(this).setTitle("New Version Available").setMessage("A new version of " + getString(R.string.app_name) + " is available. Version Number " + versionName).setCancelable(false).setPositiveButton("Download", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final String appPackageName = getPackageName();
					try {
					    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (Exception anfe) {
					}
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = sharedPrefs.edit();
					// Cancel stores the declined version under "lastdialerversionupdate" and saves
					// it synchronously.
					editor.putString("lastdialerversionupdate", versionName);
					editor.commit();
					dialog.cancel();
				}
			});
	
			mUpdateAlertDialogBuilder.create().show();
		}
	}

	public void showExitConfirmationDialog(String title, String header, String btnYesName, String btnCancelName) {
		if(mFragment == null) {
			mFragment = ConfirmationDialog.newInstance(title, header, btnYesName, btnCancelName, confirmationDialogEventListener);
			mFragment.show(getSupportFragmentManager(), "dialog");
		} else {
			Dialog dlg = mFragment.getDialog();
			// Equivalent to dlg == null || !dlg.isShowing(): a new dialog is made only when the
			// previous one is not visible.
			if(dlg!=null && !dlg.isShowing() || dlg == null) {
				mFragment = ConfirmationDialog.newInstance(title, header, btnYesName, btnCancelName, confirmationDialogEventListener);
				mFragment.show(getSupportFragmentManager(), "dialog");
			}
		}
	}

	private void clearCache() {
		try {
			Runtime runtime = Runtime.getRuntime();
			// Runs the package manager's clear command on this app's own package in a separate
			// process; exceptions are only printed.
			runtime.exec("pm clear " + getPackageName().trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveContactInfo(String name, String number) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// These keys are written together with commit, which saves synchronously before returning.
		editor.putString("dialerContactName", name);
		editor.putString("dialerContactNumber", number);
		editor.commit();
	}

	private class CustomTabIndicator extends LinearLayout {
		/**
		 * Inflates the indicator layout into this LinearLayout itself, then sets the icon and the
		 * label shown on the tab.
		 */
		public CustomTabIndicator(Context context, String label, int resId) {
			super(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.tab_indicator_layout, this);
			ImageView tabIcon = (ImageView) view.findViewById(R.id.tab_icon);
			tabIcon.setImageResource(resId);
			((TextView) view.findViewById(android.R.id.title)).setText(label);
		}
	}

	/**
	 * Yes unregisters Receiver, clears the log and finishes; clearing the running flag stops any
	 * later update dialog.
	 */
	ConfirmationDialog.ConfirmationDialogEventListener confirmationDialogEventListener = new ConfirmationDialog.ConfirmationDialogEventListener() {
		@Override
		public void onClickYesButton() {
			Receiver.unregister();
			CksLogger.clearLog();
			finish();
			isActivityRunning = false;
		}

		@Override
		public void onClickNoButton() {
		}
	};
}
