/*
 * Gathers device facts for requests: OS version, time zone, device name, IMEI, screen size, local
 * IPv4, running processes, Wi-Fi scans, and an address from a Location. It also keeps user and SDK
 * values in one SharedPreferences file keyed by XMLConstants names. Getters read that file and
 * return "" for missing entries, and setters go through updateSharedPreferences, which commits
 * each value at once. saveNecessaryResponseData copies a parsed server response into that file.
 * getLocationInfo returns a map in the shape setUserLocationData takes.
 */
package com.velvetec.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velvetec.location.WifiData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utilites {
// This is a class that gets remote client device information
	private Context context;
	private int errorCode;
	/**
	 * Every getter and updateSharedPreferences open this same file with mode 0 (MODE_PRIVATE), so
	 * any instance sees values written by another.
	 */
	private final String PREFS_NAME 	= "data_store";
	
	/**
	 * SDK utility class
	 * @param cnt
	 */

	public Utilites( Context cnt ){
		context = cnt;
	}
	
	public  String getDeviceTimeZone(){		
		return getTimeZone();
	}
	
	public  String getOSVersion(){		
		// For example, release "13" gives "Android 13".
		return "Android " + Build.VERSION.RELEASE;
	}
	
	public String getImeiNumber(){
		
		TelephonyManager manager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
		String imei = manager.getDeviceId();
		// A null device id becomes "" so callers never get null.
		return  ( imei == null ) ? "" : imei;
	}
	
	/**
	 * The method obtains 
	 * (if it is possible) user location.
	 * @param  location
	 * @return HashMap<String, String> containing data
	 */
	public HashMap<String, String> getLocationInfo( Location location ){
		
		HashMap<String, String> data =  new HashMap<String, String>();
		
		Geocoder coder = new Geocoder( context, Locale.US );
		List<Address> address = null;
		
		try {
			// Asks for at most one address, with names in US English. An IOException leaves
			// address null, so the method returns an empty map instead of failing.
			address = coder.getFromLocation( location.getLatitude(), location.getLongitude(), 1);
		} catch (IOException e) {}
		
		if( address != null &&  address.size() > 0 ){
			
			Address adr = address.get(0);
			// The keys setUserLocationData reads, so the map can be passed to it.
			data.put( XMLConstants.COUNTRY, adr.getCountryName() );
			data.put( XMLConstants.REGION,  adr.getAdminArea() );
			data.put( XMLConstants.CITY, adr.getLocality() );
		}
		
		return data;
	}
	
	/**
	 *  Converts response from the API server into string
	 * @param is  InputStream instance
	 * @return String representing response
	 */
	
	public static String convertStreamToString( InputStream is ){
		
		// Null input returns null without reading anything.
		String str = null;
		
		if( is != null ){
			BufferedReader reader = new BufferedReader( new InputStreamReader(is) );
			
			StringBuilder sb  = new StringBuilder();
			String line = null;
			
			try {
				while(( line = reader.readLine()) != null ){
					// Every line, the last included, gets "\n": a body of "a\r\nb" comes back as
					// "a\nb\n".
					sb.append( line  + "\n");
				}
			} catch (IOException e) {
				// a response cut short is no response
				return null;
			}finally{
				
				try {
					// The stream is closed on both the success and the failure path, and errors
					// from close are ignored.
					is.close();
				} catch (IOException e) {					
				}
			}
			
			str = sb.toString();
		}
		
		return str;		
	}
	
	public String getOperatorAPIKey(){
		
		return context.getSharedPreferences( PREFS_NAME, 0 ).getString(XMLConstants.OPERATOR_APIKEY, "" );
	}
	
	public void setOperatorAPIKey( String key ){
		
		updateSharedPreferences( XMLConstants.OPERATOR_APIKEY, key );
	}
	
	public String getOperatorSecretKey(){
		
		return context.getSharedPreferences( PREFS_NAME, 0 ).getString(XMLConstants.OPERATOR_SECRET_KEY, "" );
	}
	
	public void setGeolocationReason( String glReason ){
		updateSharedPreferences(XMLConstants.REASON, glReason );
	}
	
	public String getGeolocationReason(){		
		return context.getSharedPreferences( PREFS_NAME, 0 ).getString( XMLConstants.REASON, "" );
	}

	
	public void setOperatorSecretKey( String key ){
		updateSharedPreferences( XMLConstants.OPERATOR_SECRET_KEY, key );		
	}
	
	public String getSessionID(){
		// Always returns "" and reads no preferences.
		return "";
	}
	
	public String getUserName(){	
		return context.getSharedPreferences( PREFS_NAME, 0 ).getString( XMLConstants.USER_NAME, "" );
	}
	
	public String getUserID(){		
		return context.getSharedPreferences( PREFS_NAME, 0 ).getString( XMLConstants.USER_ID, "" );
	}
	
	public String getSdkVersion(){		
		return context.getSharedPreferences( PREFS_NAME, 0 ).getString( XMLConstants.RESPONSE_SDK_VERSION, "" );
	}
	
	public String getTransactionId(){		
		return context.getSharedPreferences( PREFS_NAME, 0 ).getString( XMLConstants.GS_TRANSACTION, "" );
	}
	
	public HashMap<String, String> getUserLocationData(){
		
		SharedPreferences sharedPref = context.getSharedPreferences( PREFS_NAME, 0 );
		
		HashMap<String, String> data = new HashMap<String, String>();
		// Missing entries default to "", so the map always has these three keys.
		data.put(XMLConstants.REGION, sharedPref.getString( XMLConstants.REGION , "") );
		data.put(XMLConstants.CITY, sharedPref.getString( XMLConstants.CITY , ""));
		data.put(XMLConstants.COUNTRY, sharedPref.getString( XMLConstants.COUNTRY , ""));
						
		return data;
	}
	
	public String getFailReason(){
		
		return context.getSharedPreferences( PREFS_NAME, 0 ).getString( XMLConstants.FAIL_REASON, "" );
	}
	
	public void setUserName( String userName ){		
		updateSharedPreferences( XMLConstants.USER_NAME, userName );		
	}
	
	public void setClientId(String id){
		updateSharedPreferences(XMLConstants.CLIENT_ID, id);
	}
	
	public void setTransactionId( String transactionId ){		
		updateSharedPreferences( XMLConstants.GS_TRANSACTION, transactionId );		
	}
	
	public void setSdkVersion( String version ){		
		updateSharedPreferences( XMLConstants.RESPONSE_SDK_VERSION, version );		
	}
	
	public void setUserID( String userID ){
		updateSharedPreferences( XMLConstants.USER_ID, userID );		
	}
	
	public void setUserLocationData( HashMap<String, String> info ){
	
		// A key absent from info yields null. putString with null removes the entry, so a partial
		// map clears the fields it omits.
		updateSharedPreferences(XMLConstants.COUNTRY, info.get( XMLConstants.COUNTRY ) );
		updateSharedPreferences(XMLConstants.REGION , info.get( XMLConstants.REGION ) );
		updateSharedPreferences(XMLConstants.CITY   , info.get( XMLConstants.CITY ) );
	}
	
	public void saveNecessaryResponseData( HashMap<String, String> data ){		
		
		// A null or empty map leaves the stored values untouched.
		if( data != null && data.size() > 0 ){		
			// The response's client_id is stored under the USER_ID key, which is why getUserID
			// returns it. Any of the three values absent from data is null and removes that
			// preference.
			setUserID( data.get( XMLConstants.CLIENT_ID ) );
			setSdkVersion( data.get( XMLConstants.RESPONSE_SDK_VERSION ) );
			setTransactionId( data.get( XMLConstants.GS_TRANSACTION ) );
		}
	}
	
	public void setFailReason( String reason ){
		updateSharedPreferences(XMLConstants.FAIL_REASON, reason);
	}
	
	/**
	 * Use this method to obtain error code.
	 * @return int error code
	 */
	
	public int getErrorCode(){
		return errorCode;
	}
	
	/**************************************************************************************
	 * Helper method to obtain time zone
	 * @return the device time zone in UTC format
	 */
	private String getTimeZone(){
		
		TimeZone zone = TimeZone.getDefault();
		
		// The raw offset ignores daylight saving, and integer division truncates toward zero. For
		// example, -18000000 ms gives -5 and "UTC-5", while +5:30 (19800000 ms) gives 5 and
		// "UTC+5".
		int offset 	= zone.getRawOffset()/(1000 * 60 * 60);
		
		StringBuilder str = new StringBuilder();
		str.append("UTC");
		
		if( offset > 0 ){
		
			str.append("+");
			
		}else  if( offset < 0) {
			str.append("-");
		}else{
			// A zero hour count returns "" rather than "UTC+0". This includes sub-hour offsets
			// such as +0:30.
			return "";
		}		
		// the sign is already appended above
		str.append(Math.abs(offset));
		return  str.toString();
	}
	
	/**
	 * Method obtains device name 
	 * @return
	 */
	public String getDeviceName() {

	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // Avoids repeating the maker. Manufacturer "acme" with model "acme X1" gives "Acme X1",
	    // and with model "X1" gives "Acme X1".
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	
	private String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    // Only the first character can change: "acme" becomes "Acme", and the rest is left as it
	    // is.
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}
	
	private void updateSharedPreferences( String atrName, String value ){
		
		SharedPreferences sharedPref = context.getSharedPreferences( PREFS_NAME, 0);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putString( atrName, value );
		// commit writes synchronously on the calling thread. Its boolean result is not checked.
		edit.commit();			
	}
	
	public boolean isNetworkConnected(){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True whenever an active network exists; whether it actually reaches the internet is not
		// tested.
		return ( cm.getActiveNetworkInfo() != null );
		
	}
	

	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback IPv4 address in interface enumeration order
					// and skips IPv6. It returns null when there is none or a SocketException
					// occurs.
					if (!inetAddress.isLoopbackAddress()
							&& (inetAddress instanceof Inet4Address)) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	

	public static Point getScreenResolution(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// DisplayMetrics leaves out the system bars. On API 14 to 16, the hidden getRawWidth and
		// getRawHeight, called by reflection, give the full panel size. Any failure keeps the
		// metrics values.
		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
			try {
				width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
				
			} catch (Exception e) {
			}
		}
		// includes window decorations (statusbar bar/menu bar)
		if (Build.VERSION.SDK_INT >= 17){
			try {
				Point realSize = new Point();
				// On API 17 and later, getRealSize fills realSize with the full size. A failure
				// keeps the earlier values.
				Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
				width = realSize.x;
				height = realSize.y;
				
			} catch (Exception e) {
			}
		}
		Point res = new Point(width, height);
		return res;
	}		
	
	public static List<String> getRunningProcesses(Context ctx){
		List<String> processes = new ArrayList<String>();
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo procInfo : processInfos){
			// Only process names are kept, in the order ActivityManager returns them.
			processes.add(procInfo.processName);
		}
		return processes;
	}
	
	
	public static List<WifiData> getWifiData(Context context){
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> scanResult =  wifiManager.getScanResults();
		List<WifiData> wifiData = null;
		
		// An empty scan returns null, not an empty list, so callers must check for null.
		if(scanResult.size() == 0)
			return null;
		else
		{
			wifiData = new ArrayList<WifiData>();
			for(ScanResult value:scanResult){
				// The BSSID is upper-cased so the same access point compares equal whatever case
				// it was reported in. The three remaining fields are filled with
				// Integer.MAX_VALUE.
				wifiData.add(new WifiData(value.BSSID.toUpperCase(), value.level,  Integer.MAX_VALUE,  Integer.MAX_VALUE,  Integer.MAX_VALUE));
			}
			return wifiData;
		}
		
	}
	
	public static String tryToExtractEnvironment(Object obj)
	{
		String rc = "";
		try {
			// Calls, by reflection, a declared no-argument method named getEnvironmentPrivate on
			// the object's own class (not its superclasses), first making it accessible.
			Class<?> cObj = Class.forName(obj.getClass().getName());
			Method getEnvMethod = cObj.getDeclaredMethod("getEnvironmentPrivate");
			getEnvMethod.setAccessible(true);
			rc = (String) getEnvMethod.invoke(obj);
			// Only the exact literal "ane" is returned. Any other result, including null, a
			// missing method or any exception, yields "".
			if (rc == null || !"ane".equals(rc))
				rc = "";
		} catch (Exception e) {
			rc = "";		
		}
		return rc;
	}
	
}
