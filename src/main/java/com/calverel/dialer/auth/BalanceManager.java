/*
 * Gets the user's balance either by polling the balance server through the native library or by
 * requesting a balance URL, fetching it over HTTP and parsing the first number in the reply.
 * reqBalance picks the path from the DIALER_USE_BALANCE_SERVER preference. Polling runs
 * mBalanceTask on a Timer at once and every 3 seconds; a counter shared across instances stops it
 * after the second request. The URL path continues in the library callbacks: onBalanceUrlResponse
 * stores the URL and fetches it, and onBalanceURLRequestTimeout falls back to polling. Parsed
 * balances go back through receivedBalance.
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
 * This Class Handles All The Balance Fetch Related Operations..
 */
public class BalanceManager implements BalanceListener {

	private Timer mBalanceTimer;
	/**
	 * Static, so all instances share one counter; the constructor and disposeBalanceServerRequest
	 * reset it.
	 */
	private static int mTimeout = 0 ;
	private final TimerTask mBalanceTask = new TimerTask(){
		
		@Override
		public void run() {			
			Log.i("BalanceManager","Requesting Balance Server..");
			CksNativeLibrary.getInstance().ConnectBalanceServer();
			mTimeout+=1;
			// Ticks at 0 ms and 3000 ms push the count to 1 and then 2, so the timer is cancelled
			// after two server requests.
			if(mTimeout>=2){
				if(mBalanceTimer!=null){
					disposeBalanceServerRequest();
				}
			}
		}
		
	};
	
	public BalanceManager(){
		mTimeout = 0 ;
	}
	
	/**
	 * Requests Balance For The User, either from Server or Balance Url using HttpClient..
	 */
	public synchronized void reqBalance(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
		boolean useBalanceServer = prefs.getBoolean(DialerSettings.DIALER_USE_BALANCE_SERVER,DialerSettings.DEFAULT_DIALER_USE_BALANCE_SERVER);
		if(useBalanceServer){
			reqBalanceServer();			
		}else{
			new BalanceTask(BalanceTask.REQ_BALANCE_URL).start();
		}		
	}
	
	
	/**
	 * Requests Balance From Balance Server..
	 */
	private void reqBalanceServer(){
		// Drops any running poll and resets the counter, so only one timer polls and it starts
		// from zero.
		disposeBalanceServerRequest();
		mBalanceTimer = new Timer();
		// A TimerTask can be scheduled only once, so each request gets a fresh wrapper.
		mBalanceTimer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				mBalanceTask.run();
			}
		}, 0, 3000L);
	}
	
	
	private class BalanceTask extends Thread{
		
		public static final int REQ_BALANCE_URL = 0;
		public static final int FETCH_BALANCE = 1;
		private int taskType = -1;
		
		public BalanceTask(int param){
			taskType = param;
		}
		
		@Override
		public void run() {
			String result = null;
			switch(taskType){
				case REQ_BALANCE_URL:
					// The URL arrives later via onBalanceUrlResponse; result stays null so nothing
					// is parsed here.
					CksNativeLibrary.getInstance().RequestBalanceUrl();
					break;
				case FETCH_BALANCE:
					result = fetchBalance();	
					break;
			}
			
			if(result!=null){
				try{
					// Takes the first number in the reply, e.g. "Balance 12.5" gives "12.5"; with
					// no match the whole reply is parsed, and a NumberFormatException is caught
					// below so nothing is sent.
					Matcher matcher = Pattern.compile("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?").matcher(result);
				    if (matcher.find()) {
				      result = matcher.group();
				    }
					double balance = Double.parseDouble(result);		
					// "#.00" keeps two decimals with no forced leading zero: 12.5 gives "12.50",
					// 0.5 gives ".50".
					DecimalFormat df=new DecimalFormat("#.00");  
					result = df.format(balance);
					CksNativeLibrary.getInstance().receivedBalance(result);
				}catch(Exception e){
					Log.e("Balance Parse", "Error");
				}
			}
		}


		/**
		 * Fetches The Balance For this User from the balance url, returns the raw response or null.
		 */
		public String fetchBalance(){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
			String url = prefs.getString(DialerSettings.DIALER_BALANCE_URL, DialerSettings.DEFAULT_DIALER_BALANCE_URL);
			String username = prefs.getString(DialerSettings.PREF_USERNAME, "");
			// Needs a "<pin>" placeholder and a non-empty username; every placeholder is replaced
			// by the username.
			if(url!=null && url.contains("<pin>") && !username.equals("")){
				url = url.replace("<pin>", username);	
				try {					
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String s = EntityUtils.toString(httpResponse.getEntity());
					httpClient.getConnectionManager().shutdown();
					// Any failure in the request lands in the empty catch and the method returns
					// null.
					if(s!=null){
						return s;
					}
				} catch (Exception e) {
				}
			}			
			return null;
		}
		
	};
	
	
	/**
	 * Cancels the pending balance server requests and resets the timeout counter.
	 */
	public void disposeBalanceServerRequest(){
		if(mBalanceTimer!=null){
			mBalanceTimer.cancel();
			mBalanceTimer.purge();
			mBalanceTimer = null;
			mTimeout = 0;
		}
	}
	
	
	@Override
	public void onBalanceUrlResponse(String url) {		
		// Accepts the reply only if every character is ASCII; otherwise the URL is requested
		// again, repeating until an ASCII reply comes.
		if(url.matches("\\A\\p{ASCII}*\\z")){
			Log.e("Balance URL", url);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(DialerSettings.DIALER_BALANCE_URL, url);
			editor.commit();
			new BalanceTask(BalanceTask.FETCH_BALANCE).start();
		}else{
			new BalanceTask(BalanceTask.REQ_BALANCE_URL).start();
		}
	}

	@Override
	public void onBalanceURLRequestTimeout() {
		// The URL request timed out, so the balance server is polled instead.
		reqBalanceServer();
	}

}
