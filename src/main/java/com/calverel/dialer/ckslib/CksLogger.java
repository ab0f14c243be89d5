package com.calverel.dialer.ckslib;

import android.util.Log;

import com.component.CkslibraryEnum;
import com.calverel.dialer.BuildConfig;
import com.calverel.dialer.Receiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug lines, to LogCat and to the app's own log file (ckslog.txt in its files folder).
 */
public class CksLogger {
	private static File mLogFile = null;

	public static synchronized void printDebug(CkslibraryEnum state, String tag, String msg) {
		if (!BuildConfig.DEBUG)
			return;
		String line = state + " " + tag + ": " + msg;
		Log.d(tag, state + ": " + msg);
		// clearLog runs after Receiver.mContext is gone, so the file is remembered here
		mLogFile = new File(Receiver.mContext.getFilesDir(), "ckslog.txt");
		try {
			FileWriter writer = new FileWriter(mLogFile, true);
			writer.write(line + "\n");
			writer.close();
		} catch (IOException e) {
		}
	}

	public static synchronized void clearLog() {
		if (mLogFile != null)
			mLogFile.delete();
	}
}
