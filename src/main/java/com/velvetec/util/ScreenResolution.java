/*
 * Reads the display's width and height in pixels on an AsyncTask and delivers them as a Point to
 * the caller's Handler, in a message whose what is 109. The Context is static, so the instance
 * constructed last, or the last setContext call, decides which Context every instance uses.
 */
package com.velvetec.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class ScreenResolution {

	private Handler hnd;
	/**
	 * Static, so it is shared by all instances.
	 */
	private static Context cnt;
	
	void setContext(Context context){
		
		cnt = context;
	}
	
	/**
	 * Screen resolution class. This class obtains screen resolution information
	 * @param context
	 */
	public ScreenResolution( Context context ){
		
		cnt = context;	
	}
	
	/**
	 * Requests screen resolution.
	 * @param h
	 */
	public void	requestScreenResolutionInfo( Handler h ){
		// Stored before execute because onPostExecute posts to this handler.
		hnd = h;		 
		new ScreenResInfo().execute();			
	}

	private class ScreenResInfo extends AsyncTask<Void, Void, Point>{

		@Override	
		protected Point doInBackground(Void... params) {
			
			Point resolution = null;
			// The Build.VERSION.SDK string is parsed to an int. Below HONEYCOMB_MR2 the Point
			// stays null, and the message's obj is null.
			if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		        WindowManager wm = (WindowManager) cnt.getSystemService(Context.WINDOW_SERVICE);
		        Display display = wm.getDefaultDisplay(); 
		        resolution = new Point();
		        
		        DisplayMetrics dm = new DisplayMetrics();
		        display.getMetrics(dm);		        
		        resolution.x = dm.widthPixels;
		        resolution.y = dm.heightPixels;
		    }
						
			return resolution;
		}
		
		@Override
		protected void onPostExecute(Point result) {
			super.onPostExecute(result);
			Message message = Message.obtain();			
			// Receivers tell this result apart from other messages by what == 109.
			message.what = 109;
			message.obj = result;
					
			hnd.sendMessage(message);
		}
	}
	
	
}
