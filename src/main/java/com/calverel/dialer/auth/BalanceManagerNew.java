/*
 * Gets the user's balance by polling either the balance server or a balance URL request through
 * the native library, each on its own Timer at once and every 2 seconds. requestBalance disposes
 * any running timers before picking the path from the DIALER_USE_BALANCE_SERVER preference. Both
 * timer tasks share mTimeout and cancel all timers after the second tick. When a URL reply
 * arrives, polling stops, an ASCII URL is stored and fetched over HTTP on a new thread, and the
 * first number in a short reply is passed to receivedBalance.
 */
package com.calverel.dialer.auth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calverel.dialer.DialerSettings;
import com.calverel.dialer.Receiver;
import com.calverel.dialer.ckslib.BalanceListener;
import com.calverel.dialer.ckslib.CksNativeLibrary;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * This Class Handles All The Balance Fetch . Related Operations..
 */
public class BalanceManagerNew implements BalanceListener {

	private Timer mBalanceUrlTimer;	
	private Timer mBalanceConTimer;
	private boolean DEBUG = false;
	/**
	 * Ticks since the last dispose; shared by both timer tasks.
	 */
	private int mTimeout = 0;

	
	/**
	 * Requests Balance For The User, either from Server or Balance Url using HttpClient..
	 */
	public synchronized void requestBalance(){
		// Stops earlier timers and zeroes the counter so a repeat request restarts with two fresh
		// ticks.
		dispose();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
		boolean useBalanceServer = prefs.getBoolean(DialerSettings.DIALER_USE_BALANCE_SERVER,DialerSettings.DEFAULT_DIALER_USE_BALANCE_SERVER);
		println("Using Balance Server: "+useBalanceServer);
		if(useBalanceServer){
			mBalanceConTimer = new Timer();
			mBalanceConTimer.scheduleAtFixedRate(new FetchBalance(), 0, 2000L);			
		}else{
			mBalanceUrlTimer = new Timer();
			mBalanceUrlTimer.scheduleAtFixedRate(new FetchBalanceUrl(), 0, 2000L);
		}		
	}	
		
	public synchronized void dispose(){
		// Reset even when no timer is running.
		mTimeout = 0 ;
		if(mBalanceUrlTimer!=null){
			mBalanceUrlTimer.cancel();
			mBalanceUrlTimer.purge();
			mBalanceUrlTimer = null;
		}
		
		if(mBalanceConTimer!=null){
			mBalanceConTimer.cancel();
			mBalanceConTimer.purge();
			mBalanceConTimer = null;
		}
		
	}
	
	
	@Override
	public synchronized void onBalanceUrlResponse(String url) {		
		// A reply ends URL polling, so no further requests are sent once a URL arrives.
		dispose();
		// Non-ASCII replies restart URL polling with a fresh counter, since dispose just reset it.
		if(url.matches("\\A\\p{ASCII}*\\z")){
			println("Balance URL: " + url);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(DialerSettings.DIALER_BALANCE_URL, url);
			editor.commit();
			new BalanceFetcherThread().start();
		}else{
			mBalanceUrlTimer = new Timer();
			mBalanceUrlTimer.scheduleAtFixedRate(new FetchBalanceUrl(), 0, 2000L);
		}
	}

	@Override
	public void onBalanceURLRequestTimeout() {

	}
	
	
	private class FetchBalanceUrl extends TimerTask{

		@Override
		public void run() {
			CksNativeLibrary.getInstance().RequestBalanceUrl();
			mTimeout+=1;
			println("Fetching Balance From URL..");
			// Ticks at 0 ms and 2000 ms make the count 2, so at most two URL requests go out
			// unless a reply comes first.
			if(mTimeout>=2){
				if(mBalanceUrlTimer!=null){
					dispose();
				}
			}
		}
		
	}

	private class FetchBalance extends TimerTask{

		@Override
		public void run() {
			CksNativeLibrary.getInstance().ConnectBalanceServer();
			mTimeout+=1;
			println("Fetching Balance From BALANCE SERVER..");
			// Same two-tick limit for balance server requests.
			if(mTimeout>=2){
				if(mBalanceConTimer!=null){
					dispose();
				}
			}
		}
		
	}
	
	private class BalanceFetcherThread extends Thread{		
		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
			String url = prefs.getString(DialerSettings.DIALER_BALANCE_URL, DialerSettings.DEFAULT_DIALER_BALANCE_URL);
			String username = prefs.getString(DialerSettings.PREF_USERNAME, "");
			// Requires a "<pin>" placeholder and a non-empty username; each placeholder becomes
			// the username.
			if(url!=null && url.contains("<pin>") && !username.equals("")){
				url = url.replace("<pin>", username);
				try {					
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String s = EntityUtils.toString(httpResponse.getEntity());
					httpClient.getConnectionManager().shutdown();

					// Only short responses are parsed; the first number found is taken as the balance.
					if(s!=null && s.length() < 20){
						Matcher matcher = Pattern.compile("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?").matcher(s);
					    if (matcher.find()) {
					      s = matcher.group();
					    }						
						// If no number was matched the whole reply is parsed; a failure falls to
						// the catch and no balance is sent.
						double balance = Double.parseDouble(s);
						// "0.00" always keeps a leading digit: 7 gives "7.00" and 0.5 gives
						// "0.50".
						DecimalFormat df=new DecimalFormat("0.00");  
						s = df.format(balance);
						println("Balance Parsed: "+s);
						CksNativeLibrary.getInstance().receivedBalance(s);
					}
				} catch (Exception e) {
					Log.e("BalanceFetcherFromURL", e.getMessage());
				}
			}
		}

	}
	
	/**
	 * Prints The Given Message to LogCat when DEBUG is on.
	 * @param msg
	 */
	public void println(String msg){
		// DEBUG is false in this class, so these messages are dropped.
		if(DEBUG)
			Log.d("BalanceManagerNew",msg);
	}
	
}
