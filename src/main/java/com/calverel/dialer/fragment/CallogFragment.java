/*
 * Shows the call history in a ListView with three filter bars: all, dialed and missed. showLog
 * stores the chosen filter, highlights its bar, reads that filter's rows through
 * DBAdapter.getCallInfo and installs a new CallogAdapter. onResume reloads the stored filter, so
 * calls made while another tab was open appear when the user returns. setupFragment must fill the
 * view fields before the first showLog, and the lifecycle order onActivityCreated then onResume
 * ensures this. Tapping a row passes its name and number to Main.selectContact.
 */
package com.calverel.dialer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calverel.dialer.Main;
import com.calverel.dialer.R;
import com.calverel.dialer.db.CallInformation;
import com.calverel.dialer.db.DBAdapter;

import java.util.ArrayList;

public class CallogFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private LinearLayout allLog;
	private LinearLayout dialedLog;
	private LinearLayout missedLog;
	private ListView logList;
	/**
	 * The filter code passed to getCallInfo: 0 all, 2 dialed, 3 missed. No bar here selects 1.
	 */
	private int mLogState = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.calllog_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps this instance across configuration changes, so mLogState survives and the same
		// filter is shown again.
		setRetainInstance(true);
		setupFragment();
	}

	@Override
	public void onResume() {
		super.onResume();

		showLog(mLogState);
	}

	private void setupFragment() {
		allLog = (LinearLayout) getView().findViewById(R.id.allLog);
		dialedLog = (LinearLayout) getView().findViewById(R.id.dialedLog);
		missedLog = (LinearLayout) getView().findViewById(R.id.missedLog);
		logList = (ListView) getView().findViewById(R.id.log_list);

		allLog.setOnClickListener(this);
		dialedLog.setOnClickListener(this);
		missedLog.setOnClickListener(this);
		logList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.allLog:
				showLog(0);
				break;

			case R.id.dialedLog:
				showLog(2);
				break;

			case R.id.missedLog:
				showLog(3);
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's items are the CallInformation rows from showLog, so the cast matches what
		// getItemAtPosition returns.
		CallInformation info = (CallInformation) parent.getItemAtPosition(position);
		((Main) getActivity()).selectContact(info.getName(), info.getPhoneNo());
	}

	private void showLog(int state) {
		mLogState = state;

		// Exactly one bar gets the selected colour and the other two get the unselected one, so
		// the highlight always matches mLogState.
		int selected = getResources().getColor(R.color.callog_selected);
		int unselected = getResources().getColor(R.color.callog_unselected);
		allLog.setBackgroundColor(state == 0 ? selected : unselected);
		dialedLog.setBackgroundColor(state == 2 ? selected : unselected);
		missedLog.setBackgroundColor(state == 3 ? selected : unselected);

		// The database is opened and closed on each call, and the list is read fully before
		// closing, so the adapter holds no open cursor.
		DBAdapter dba = new DBAdapter(getActivity());
		dba.open();
		ArrayList<CallInformation> records = dba.getCallInfo(state);
		dba.close();

		logList.setAdapter(new CallogAdapter(getActivity(), records));
	}

	private class CallogAdapter extends ArrayAdapter<CallInformation> {
		public CallogAdapter(Context context, ArrayList<CallInformation> records) {
			super(context, R.layout.call_list, records);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Inflates only when the ListView has no recycled row to hand back.
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.call_list, parent, false);
			}

			CallInformation info = getItem(position);
			// Treats the stored duration as milliseconds. For example, 125000 becomes 125 s and is
			// shown as 2:05.
			long seconds = info.getDuration() / 1000;

			((TextView) view.findViewById(R.id.line1)).setText(TextUtils.isEmpty(info.getName()) ? info.getPhoneNo() : info.getName());
			((TextView) view.findViewById(R.id.number)).setText(info.getPhoneNo());
			((TextView) view.findViewById(R.id.date)).setText(DateFormat.format("dd/MM/yyyy hh:mm a", info.getTime()));
			((TextView) view.findViewById(R.id.duration)).setText(String.format("%d:%02d", seconds / 60, seconds % 60));

			// Line one shows the name, or the number when the name is empty. The date uses a
			// 12-hour clock with AM or PM.
			return view;
		}
	}
}
