/*
 * Fetches a text body from a URL on an AsyncTask and reports it to the caller's Handler as a
 * message whose what is 110. On success, obj holds the body and arg1 is 0. Otherwise obj is null
 * and arg1 carries errorCode. A built-in URL is used unless setGeoServerUrl was called before
 * requestTrueIpInfo.
 */
package com.velvetec.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class TrueIp {

	private Handler hnd;
	private String geoServerUrl;
	private URL url;
	private static Context cnt;
	private int errorCode = 0;
	
	public TrueIp( Context context ){
		
		cnt = context;
	}
	
	void  setContext( Context context ){
		
		cnt = context;
	}
	
	/**
	 * Public trueip data requesting method
	 * @param h
	 */
	
	public void	requestTrueIpInfo( Handler h ){
		hnd = h;
		
		try {
			// The URL is resolved at request time, so setGeoServerUrl must come before this call
			// to have any effect.
			if(geoServerUrl == null){
				url = new URL("http://engine2.locator.example/engine/getTrueIp.php");
			}else{
				url = new URL(geoServerUrl);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A null url makes the background task throw, which sets errorCode to 2.
			url = null;
		}
		
		new TrueIpInfo().execute();			
	}
	
	public void setGeoServerUrl(String url){
		this.geoServerUrl = url;
	}
	
	public String getGeoServerUrl(){
		return geoServerUrl;
	}
	
	private class TrueIpInfo extends AsyncTask<Void, Void, String>{
		
		@Override	
		protected String doInBackground(Void... params) {
			
			StringBuilder resultBuilder = new StringBuilder();
			
	        try
	        {
	            if (url == null)
	                throw new MalformedURLException(geoServerUrl);
	            InputStreamReader isr = new InputStreamReader(url.openStream());
	            BufferedReader in = new BufferedReader(isr);
	            String resultPiece;
	            
	            while ((resultPiece = in.readLine()) != null)
	            {
	                // Lines are joined with no separator, so a body of "a\nb" is reported as "ab".
	                resultBuilder.append(resultPiece);
	            }
	            in.close();
	            
	            return resultBuilder.toString();
	        }
	        catch (MalformedURLException e)
	        {
	        	errorCode = 2;
	        } catch (IOException e) {
	        	errorCode = 2;
			}
			return null;			
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Message message = Message.obtain();			
			message.what = 110;
			 
			// An empty body counts as failure. errorCode is never reset, so after one failed read
			// this instance keeps reporting 2.
			if( result != null && result.length() > 0 ){
				message.obj = result;
				message.arg1 = 0;
			}else{
				message.arg1 = errorCode;
			}
					
			hnd.sendMessage(message);
		}
	}	
}
