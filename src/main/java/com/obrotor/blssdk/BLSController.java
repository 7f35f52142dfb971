/*
 * Tracks a player's location against a remote location service and reports each outcome to a
 * BLSClientInterface callback. createBLSControllerWithSessionHash builds the controller and runs
 * initialize, which registers for location updates and starts a timer that calls triggerBLS.
 * triggerBLS posts the last known position, device type, game, phone number and the latest
 * VelveTec geolocation data to a start-tracking or track-player route. The response handler then
 * stores the tracking ID, timing and token, and by status either reschedules the timer, asks the
 * VelveTec client for new geolocation, or reports a failure. The VelveTec client answers through
 * onGeolocationAvailable, which stores the data and sends it through triggerBLS;
 * getVelveTecLicence fetches a licence to start that cycle, and deactivate stops it.
 */
package com.obrotor.blssdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements VelveTecClientListener so the VelveTec client created in triggerGeolocation reports
 * its results back to onGeolocationAvailable and onGeolocationFailed.
 */
public class BLSController implements VelveTecClientListener {
	
	private String TAG = "BLSController";

	/**
	 * The constructor sets this to true, which makes triggerBLS take the BySession start route;
	 * the ByRegion route with regionId is used only while it is false.
	 */
	private Boolean useSessionHash;
	private String operatorId, playerId, gameName, phoneNumber, geolocationReason;
	
	private Activity activity;
	private String sessionHash;

	/**
	 * Period of the tracking timer in milliseconds; it starts at 10 s and is replaced from each
	 * accepted response's nextRequestIn.
	 */
	private long blsUpdateInterval = 10000;
	
	/**
	 * Null or empty until the first response supplies one; while empty, triggerBLS uses a
	 * StartPlayerTracking route, and afterwards it uses the TrackPlayer route.
	 */
	private String trackingId = null;
    /**
     * Values that the response's "status" field is compared against in the response handler.
     */
    private static String BLS_STATUS_PHONE_REGISTRATION_PENDING = "PhoneRegistrationPending";
    private static String BLS_STATUS_NEEDS_GEO_COMPLY = "NeedsVelveTec";
    private static String BLS_STATUS_IN_RANGE = "InRange";
    private static String BLS_STATUS_NOT_IN_RANGE = "NotInRange";
    private static String BLS_STATUS_PHONE_REGISTRATION_CANCELLED = "PhoneRegistrationCancelled";
    private static String BLS_STATUS_PHONE_REGISTRATION_TIMEDOUT = "PhoneRegistrationTimedout";
    private static String BLS_STATUS_NEXT_REQUEST_NEEDS_VELVETEC = "NextRequestNeedsVelveTec";
    private static String BLS_STATUS_UNKNOWN = "Unknown";
    /**
     * JSON keys read from the tracking response.
     */
    private static String TRACKING_ID_SLIDING_TTL = "trackingIDSlidingTTL";
    private static String TRACKING_ID = "trackingID";
    private static String DEVICE_TYPE_ANDROID_TABLET = "Android Tablet";
    private static String DEVICE_TYPE_ANDROID = "Android";
    
	private Location recentLocation;
	private String deviceType;
	
	private boolean locationVerificationInProgress = false;
	private boolean deactivated = false;
	private LocationManager locationManager;
	
	private String ballyLocationServiceUrl =  "https://bls-qa.vendor.example/bls/"; 
	private String ballyGetLicenceUrl =  "https://mobileapi.vendor.example/BLS/GetVelveTecLicense?operatorID=";
	
	/**
	 * Route fragments filled with operatorId, playerId and then the session hash, region ID or
	 * tracking ID, in that order.
	 */
	private String ballyLocationServiceStartTrackingPlayerBySessionPartialUrl =  "StartPlayerTracking/%s/%s/BySession/%s";
    private String ballyLocationServiceStartTrackingPlayerByRegionPartialUrl =  "StartPlayerTracking/%s/%s/ByRegion/%s";
    private String ballyLocationServiceTrackPlayerPartialUrl = "TrackPlayer/%s/%s/%s";
	
	/**
	 * Form body filled by triggerBLS; the three %f fields are latitude, longitude and accuracy,
	 * each written with six decimals, and every %s value is percent-encoded first.
	 */
	private String ballyLocationServicePostBodyTemplate = "latitude=%f&longitude=%f&geocomply=%s&deviceType=%s&game=%s&phoneNumber=%s&accuracy=%f";
	
	private BLSClientInterface client;

	private AsyncBLSRequestTask asyncBLSRequestTask;
	
	// BLS response
	public static long expiration = 0;
	/**
	 * Static, so it is shared by every controller; the default 1800*1000 ms is 30 minutes, and it
	 * is overwritten in milliseconds from the response's trackingIDSlidingTTL seconds.
	 */
	public static long trackingIDSlidingTTL = 1800*1000;
	private long nextRequestIn = 0;
	private String status = "";
	
	private String velveTecLicence;
	/**
	 * Latest geolocation data from onGeolocationAvailable; it is null until then, and each timer
	 * tick sends whatever value it holds at that moment.
	 */
	private String velveTecHash = null;
	
	private static String BLS_RESPONSE_ERRORS = "errors";
	private static String BLS_RESPONSE_ERROR_CODE = "code";
	private static String BLS_RESPONSE_ERROR_MESSAGE = "message";
	private String errorCode;
	private String errorMessage;
	
	private String securityToken;
	private String regionId;
	
	private VelveTecClient velveTecClient;
	// BLS timer to fetch BLS updates at regular interval
	Timer blsTimer;
	/**
	 * Replaced by a new task and timer whenever the interval changes, because a cancelled Timer
	 * cannot be scheduled again.
	 */
	TimerTask blsTimerTask;

	/**
	 * Set by a NextRequestNeedsVelveTec status; the next accepted response then requests new
	 * geolocation, unless its status is PhoneRegistrationPending or NeedsVelveTec.
	 */
	private boolean isNextRequestNeedsVelveTec = false;
	/**
	 * Minimum time and distance passed to requestLocationUpdates; the response handler
	 * recalculates both, but they take effect only when initialize registers the listener.
	 */
	private long locationManagerMinUpdateInterval = 10000;
	private float locationManagerMinUpdateDistance = 10f;

	/**
	 * Treats the large and xlarge screen-size classes as tablets by masking screenLayout with
	 * SCREENLAYOUT_SIZE_MASK; any error while reading the configuration leaves the result false.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static boolean isTablet(Context context) {
		boolean xlarge = false;
        try {
			xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
			boolean xlarge2 = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
			xlarge = xlarge || xlarge2;
        } catch (Throwable e) { }
        return xlarge;
	}

	
	/**
	 * Only stores the arguments and picks the device type; it registers nothing and starts no
	 * timer, so triggerBLS and deactivate, which use locationManager and blsTimer, need initialize
	 * to have run first.
	 */
	public BLSController(BLSClientInterface client, Activity activity, String sessionHash, String operatorId, String playerId, String phoneNumber, String gameName, String geolocationReason) {
		this.client = client;
		this.activity = activity;
		
		this.sessionHash = sessionHash;
		this.useSessionHash = true;
		
		this.operatorId = operatorId;
		this.playerId = playerId;
		this.phoneNumber = phoneNumber;
		this.gameName = gameName;
		this.geolocationReason = geolocationReason;
		
		if (isTablet(activity)) {
			this.deviceType = DEVICE_TYPE_ANDROID_TABLET;
		} else {
			this.deviceType = DEVICE_TYPE_ANDROID;
		}

	}
	
	private void initialize() {
		// Reuses an existing manager, so a repeated call does not fetch the system service again.
		if(locationManager == null){
			locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
			Log.d(TAG, "Creating new instance of location manager...");
		}
		
		// GPS is preferred and the network provider is used only when GPS is off; with neither,
		// the user sees a dialog and the client gets LOCATION_SERVICES_DISABLED, but the timer
		// below still starts, so each tick repeats that failure from triggerBLS while no last
		// known fix exists.
		Boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsEnabled) {
			Boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (networkEnabled) {
				// Drops any earlier registration of this listener before adding the new one, so it
				// is never registered twice.
				locationManager.removeUpdates(locationListener);
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationManagerMinUpdateInterval, locationManagerMinUpdateDistance, locationListener);
			} else {
				new AlertDialog.Builder(activity)
				.setTitle("Location services are not enabled")
				.setMessage("Please enable your GPS or your network connection.")
				.setPositiveButton("OK", null)
				.create()
				.show();
				
				client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.LOCATION_SERVICES_DISABLED, "Location services are not enabled.");
			}
		} else {
			locationManager.removeUpdates(locationListener);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationManagerMinUpdateInterval, locationManagerMinUpdateDistance, locationListener);
		}
		// Create timer task for BLS
		blsTimerTask = new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						triggerBLS(velveTecHash);
					}
				});
			}
		};
		
		// Create the timer and schedule it
		blsTimer = new Timer();
		// A delay of 0 sends the first request at once, then one every blsUpdateInterval ms (10 s
		// unless changed); a changed interval needs a new timer, as the response handler creates.
		blsTimer.schedule(blsTimerTask, 0, blsUpdateInterval);
	}
	
	/**
	 * The flag makes triggerBLS return at once and stops the in-range handler from scheduling a
	 * new timer; a request already in flight still completes and its response is still handled.
	 */
	public void deactivate() {
		deactivated = true;
		locationManager.removeUpdates(locationListener);
        blsTimer.cancel();
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
		
		
	}
	
	/**
	 * The base address of the location service, ending in "/", that the tracking routes follow.
	 */
	public void setLocationServiceUrl(String url) {
		ballyLocationServiceUrl = url;
	}

	/**
	 * The address of the licence service, up to the operator ID that getVelveTecLicence appends.
	 */
	public void setLicenceServiceUrl(String url) {
		ballyGetLicenceUrl = url;
	}
	
	/**
	 * Sends a GET to ballyGetLicenceUrl with operatorId appended; on success it starts geolocation
	 * with the licence, whose result arrives at onGeolocationAvailable and is sent on by
	 * triggerBLS.
	 */
	public void getVelveTecLicence() {
		asyncBLSRequestTask = new AsyncBLSRequestTask() {
			
			@Override
				protected String doInBackground(String... params) {
					String output = "";
					try {
						HttpGet getRequest = new HttpGet(ballyGetLicenceUrl + operatorId);
						getRequest.addHeader("Accept", "application/vnd.ballytechnologies.bls-v1+json");
						
						HttpParams httpParameters = new BasicHttpParams();
						// Allows 5 s to connect and 10 s between received data, the same limits
						// the tracking request uses.
						HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
						HttpConnectionParams.setSoTimeout(httpParameters, 10000);
						
						HttpClient httpClient = new DefaultHttpClient(httpParameters);
						HttpResponse httpResponse = httpClient.execute(getRequest);
						
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						httpResponse.getEntity().writeTo(bos);
						output = new String(bos.toByteArray());
					} catch (ClientProtocolException e) {
						// On failure, output stays "" and parsing it in onPostExecute throws
						// JSONException, which is only printed, so no geolocation starts.
						Log.d(TAG, "AsyncBLSRequestTask exception: " + e.getMessage());
					} catch (IOException e) {
						Log.d(TAG, "AsyncBLSRequestTask exception: " + e.getMessage());
					}
					return output;
				}
				
				@Override
				protected void onPostExecute(String result) {
					try {
						// Parse json response here
						JSONObject blsResponseJsonObject = (JSONObject)new JSONTokener(result).nextValue();
						// getString throws JSONException when "license" is missing, which ends the
						// same way as a failed request.
						velveTecLicence = blsResponseJsonObject.getString("license");
						Log.d(TAG, "velveTecLicence received");
						try {
							triggerGeolocation(activity, velveTecLicence, playerId, phoneNumber, geolocationReason, sessionHash);
						} catch (VelveTecClientException e) {
							e.printStackTrace();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			};
		
		asyncBLSRequestTask.execute("");
	}
	
	/**
	 * Runs the constructor and then initialize, which registers location updates and starts the
	 * timer with an immediate first tick.
	 */
	public static BLSController createBLSControllerWithSessionHash(BLSClientInterface client, Activity activity, String sessionHash, String operatorId, String playerId, String phoneNumber, String gameName, String geolocationReason) {
		BLSController blsController = new BLSController(client, activity, sessionHash, operatorId, playerId, phoneNumber, gameName, geolocationReason);
		blsController.initialize();
		return blsController;
	}
	
	public void triggerBLS(String velveTecData){
		
		// Allows one location request at a time, and none after deactivate(). The flag is cleared
		// in the background task's finally block, or at once when no request is sent.
		if(locationVerificationInProgress || deactivated){
			return;
		}else{
			locationVerificationInProgress = true;
		}

		// Uses the GPS fix first, then the network fix; these are cached fixes kept fresh by the
		// listener registered in initialize, not new readings.
		recentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(recentLocation == null){
			recentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(recentLocation == null){
				Log.d(TAG, "Location provider: NA");
				// Clears the guard here, because no request will be sent and so no finally block
				// will clear it.
				locationVerificationInProgress = false;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.LOCATION_SERVICES_DISABLED, "Location services are not enabled.");
					}
				});
				
			}else{
				Log.d(TAG, "Location provider: Network Provider");
			}
		}else{
			Log.i(TAG, "Location provider: GPS Provider");
		}
		
		// Example: latitude 51.5, longitude -0.12 and accuracy 20 give
		// "latitude=51.500000&longitude=-0.120000&...&accuracy=20.000000"; Locale.US keeps the
		// decimal point a "." whatever the device locale.
		if(recentLocation != null){
			// Construct the post body
			String postBody = String.format(Locale.US, ballyLocationServicePostBodyTemplate, 
					recentLocation.getLatitude(), 
					recentLocation.getLongitude(),
					Uri.encode(velveTecData),
					Uri.encode(deviceType),
					Uri.encode(this.gameName),
					Uri.encode(phoneNumber),
					recentLocation.getAccuracy());
			
			String postUrlString = ballyLocationServiceUrl;

			// If trackingId is not null, use TrackPlayer route
			// else use StartPlayerTracking route
			if(trackingId != null && trackingId.length() != 0){
				postUrlString = postUrlString + String.format(ballyLocationServiceTrackPlayerPartialUrl, operatorId, playerId, trackingId);
			} else {
				if (this.useSessionHash == true) {
					postUrlString = postUrlString + String.format(ballyLocationServiceStartTrackingPlayerBySessionPartialUrl, operatorId, playerId, sessionHash);
				} else {
					postUrlString = postUrlString + String.format(ballyLocationServiceStartTrackingPlayerByRegionPartialUrl, operatorId, playerId, regionId);
				}
			}
			
			Log.d(TAG, "Post url: " + postUrlString);
			Log.d(TAG, "Post body: " + postBody);
			
			// Post the below information to BLS server			
			asyncBLSRequestTask = new AsyncBLSRequestTask() {
				
				@Override
					protected String doInBackground(String... params) {
						// The URL and body arrive as the two execute arguments, in the order
						// passed at the end of triggerBLS.
						String postUrlString = params[0];
						String postBody = params[1];
						String output = "";
						
						try {
							// With a tracking ID the client gets the TrackingStarted and
							// TrackingEnded notices, otherwise SetupStarted and SetupEnded; the
							// end notice is sent only after a response body was read, not after an
							// exception.
							if(trackingId != null && trackingId.length() != 0){
								activity.runOnUiThread(new Runnable() {
									public void run() {
										client.onBallyLocationServicePlayerTrackingStarted();
									}
								});
							} else {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										client.onBallyLocationServicePlayerTrackingSetupStarted();
									}
								});
							}
							
							HttpPost httpPost = new HttpPost(postUrlString);
							httpPost.addHeader("Accept", "application/vnd.ballytechnologies.bls-v1+json");
							StringEntity entity =new StringEntity(postBody);
							httpPost.setEntity(entity);
							
							HttpParams httpParameters = new BasicHttpParams();
							HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
							HttpConnectionParams.setSoTimeout(httpParameters, 10000);
							
							HttpClient httpClient = new DefaultHttpClient(httpParameters);
							HttpResponse httpResponse = httpClient.execute(httpPost);
							
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							httpResponse.getEntity().writeTo(bos);
							output = new String(bos.toByteArray());
							
							if(trackingId != null && trackingId.length() != 0){
								activity.runOnUiThread(new Runnable() {
									public void run() {
										client.onBallyLocationServicePlayerTrackingEnded();
									}
								});
							} else {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										client.onBallyLocationServicePlayerTrackingSetupEnded();
									}
								});
							}
						} catch (ClientProtocolException e) {
							Log.d(TAG, "AsyncBLSRequestTask exception: " + e.getMessage());
						} catch (IOException e) {
							Log.d(TAG, "AsyncBLSRequestTask exception: " + e.getMessage());
						} finally {
							// Runs on every outcome, so a failed post still lets the next tick
							// send a request.
							locationVerificationInProgress = false;
						}
						
						return output;
					}
					
					@Override
					protected void onPostExecute(String result) {
						try {
							// Parse json response here
							Log.i(TAG, "result = " + result);
							// Empty output from a failed post makes this throw JSONException,
							// which is reported below as a parse failure.
							JSONObject blsResponseJsonObject =  (JSONObject)new JSONTokener(result).nextValue();
							
							// Fetch error code and error message.
							errorCode = blsResponseJsonObject.getJSONArray(BLS_RESPONSE_ERRORS).getJSONObject(0).getString(BLS_RESPONSE_ERROR_CODE);
							errorMessage = blsResponseJsonObject.getJSONArray(BLS_RESPONSE_ERRORS).getJSONObject(0).getString(BLS_RESPONSE_ERROR_MESSAGE);
							
							// A nonzero, non-empty code is reported as BLS_ERROR, yet handling
							// goes on and the rest of the response is still applied.
							if(!errorCode.equalsIgnoreCase("0") && errorCode.length() > 0){
								// Inform the client regarding the error
								activity.runOnUiThread(new Runnable() {
									public void run() {
										client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.BLS_ERROR, "errorCode: " + errorCode + ", errorMessage: " + errorMessage);
									}
								});
							}
							
							// The tracking ID is adopted on the first response, or when expiration
							// is nonzero and already past; otherwise the stored ID is kept and
							// checked against the response below.
							if(trackingId == null || trackingId.length() == 0 || (expiration !=0 && expiration < System.currentTimeMillis())) {
								// Update trackingId
								trackingId = blsResponseJsonObject.getString(TRACKING_ID);
							}
							
							// A missing or non-numeric TTL keeps the previous value; for example,
							// 900 becomes 900000 ms.
							try {
								trackingIDSlidingTTL = blsResponseJsonObject.getLong(TRACKING_ID_SLIDING_TTL);
								trackingIDSlidingTTL = trackingIDSlidingTTL * 1000;
							}
							catch(Exception e) {
								e.printStackTrace();
							}
							
							// A response with a different tracking ID is reported as a mismatch,
							// and none of its timing or status is applied, so the timer keeps
							// running at the old interval.
							if(!trackingId.equalsIgnoreCase(blsResponseJsonObject.getString(TRACKING_ID))){
								// Inform the client regarding the error
								activity.runOnUiThread(new Runnable() {
									public void run() {
										client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.TRACKINGID_MISMATCH, "The tracking ID recieved does not match previous tracking ID.");
									}
								});
							}else{
								nextRequestIn = blsResponseJsonObject.getLong("nextRequestIn");
								status = blsResponseJsonObject.getString("status");
								velveTecLicence = blsResponseJsonObject.getString("license");
								securityToken = blsResponseJsonObject.getString("securityToken");
								// Example: nextRequestIn "60" gives 60000 ms, which is at least
								// 45000, so 30 s are taken off to leave 30000 ms and a location
								// interval of 15000 ms; "40" stays at 40000 ms with a location
								// interval of 20000 ms.
								blsUpdateInterval = Long.valueOf(blsResponseJsonObject.getString("nextRequestIn")) * 1000;
								
								if(blsUpdateInterval >= 45*1000){
									blsUpdateInterval = blsUpdateInterval - 30*1000;
								}
								
								locationManagerMinUpdateInterval = blsUpdateInterval / 2;
								// Example: requiredLocationAccuracy "250" falls in [100, 1000) and
								// becomes 100 m; "50" becomes 10 m, and "1500" becomes 500 m.
								locationManagerMinUpdateDistance = Float.valueOf(blsResponseJsonObject.getString("requiredLocationAccuracy"));
								
								// Round the required accuracy to a coarse update distance
								if(locationManagerMinUpdateDistance < 100f){
									locationManagerMinUpdateDistance = 10f;
								} else if(locationManagerMinUpdateDistance < 1000f){
									locationManagerMinUpdateDistance = 100f;
								}else{
									locationManagerMinUpdateDistance = 500f;
								}
								
								Log.i(TAG, String.format("BLS update interval: %d seconds", blsUpdateInterval/1000));
								Log.i(TAG, String.format("Location Service update interval: %d seconds, update distance: %f meters.", locationManagerMinUpdateInterval/1000, locationManagerMinUpdateDistance));
								
								// Stops the periodic ticks for every status; only the InRange
								// branch starts a new timer, while the geolocation branches lead
								// back to triggerBLS through onGeolocationAvailable.
								blsTimer.cancel();
								blsTimer.purge();	
								
								// Check the status
								if(status.equals(BLS_STATUS_PHONE_REGISTRATION_PENDING)){
									activity.runOnUiThread(new Runnable() {
										public void run() {
											client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.BLS_ERROR, 
													"Your phone number is being registered in a location verification service. Please try again after registration is complete.");
										}
									});
								}else if(status.equals(BLS_STATUS_NEEDS_GEO_COMPLY)) {
									try {
										// Cleared before the call, so a later response does not
										// trigger geolocation again.
										isNextRequestNeedsVelveTec = false;
										triggerGeolocation(activity, velveTecLicence, playerId, phoneNumber, geolocationReason, sessionHash);
									} catch (VelveTecClientException e) {
										activity.runOnUiThread(new Runnable() {
											public void run() {
												client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.BLS_ERROR, 
														"An unknown error has occurred. Please try again later.");
											}
										});
									}
								}else if(isNextRequestNeedsVelveTec) {
									try {
										isNextRequestNeedsVelveTec = false;
										triggerGeolocation(activity, velveTecLicence, playerId, phoneNumber, geolocationReason, sessionHash);
									} catch (VelveTecClientException e) {
										activity.runOnUiThread(new Runnable() {
											public void run() {
												client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.BLS_ERROR, 
														"An unknown error has occurred. Please try again later.");
											}
										});
									}
								}else if(status.equals(BLS_STATUS_IN_RANGE)){
									activity.runOnUiThread(new Runnable() {
										public void run() {
											client.onBallyLocationServicePlayerTrackingSucceeded();
											// Checked inside the posted runnable, so a
											// deactivate() that ran while the request was in
											// flight prevents a new timer.
											if (deactivated) {
												return;
											}
											// Create timer task for BLS
											blsTimerTask = new TimerTask() {
												@Override
												public void run() {
													Log.i(TAG , "One");
													triggerBLS(velveTecHash);
												}
											};
											blsTimer.cancel();
											blsTimer.purge();
											// Create the timer and schedule it
											blsTimer = new Timer();
											Log.i(TAG , "blsUpdateInterval=" +blsUpdateInterval +", blsTimerTask=" +blsTimerTask);
											// The first tick comes one full interval after this
											// response; for example, 30000 ms gives ticks at 30 s,
											// 60 s and so on.
											blsTimer.schedule(blsTimerTask, blsUpdateInterval, blsUpdateInterval);
										}
									});
									
								}else if(status.equals(BLS_STATUS_NOT_IN_RANGE)){
									activity.runOnUiThread(new Runnable() {
										public void run() {
											client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.BLS_ERROR, 
													"You are outside the allowed playing locations. You can resume playing once you are within allowed locations.");
										}
									});
								}else if(status.equals(BLS_STATUS_PHONE_REGISTRATION_CANCELLED)){
									activity.runOnUiThread(new Runnable() {
										public void run() {
											client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.BLS_ERROR, 
													"Your phone registration has been cancelled. You cannot continue to play.");
										}
									});	
								}else if(status.equals(BLS_STATUS_PHONE_REGISTRATION_TIMEDOUT)){
									activity.runOnUiThread(new Runnable() {
										public void run() {
											client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.BLS_ERROR, 
													"Your have not responded to the SMS from location verification service. Your registration is not complete.");
										}
									});
								}else if(status.equals(BLS_STATUS_NEXT_REQUEST_NEEDS_VELVETEC)){
									// Only sets the flag; the next accepted response consumes it.
									isNextRequestNeedsVelveTec = true;
								}else if(status.equals(BLS_STATUS_UNKNOWN)){
									activity.runOnUiThread(new Runnable() {
										public void run() {
											client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.BLS_ERROR, 
													"An unknown error has occurred. Please try again later.");
										}
									});
								}
							}
						} catch (JSONException e) {
							// Also reached when any required key is missing, since getString,
							// getLong and getJSONArray throw JSONException.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.BLS_ERROR, 
											"JSON from BLS could not be properly parsed.");
								}
							});
						}
					}
					
				};
			
			asyncBLSRequestTask.execute(postUrlString, postBody);
		}
	}
	
	/**
	 * Only logs; registering it keeps the chosen provider producing fixes, so getLastKnownLocation
	 * in triggerBLS has recent values.
	 */
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			Log.d(TAG, "Device GPS coordinates: " + location.getLatitude() + ", " + location.getLongitude());
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@Override
	public void onGeolocationAvailable(String data) {
		Log.i(TAG, "onGeolocationAvailable data = "+ data);
		velveTecHash = data;
    	triggerBLS(velveTecHash);
	}

	@Override
	public void onGeolocationFailed(com.velvetec.client.Error errorCode, String errorMessage) {
		Log.i(TAG, "onGeolocationFailed errorCode"+ errorCode +", errorMessage="+ errorMessage);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				client.onBallyLocationServicePlayerTrackingFailed(BLSErrorCode.GEOPACKET_GENERATION_ERROR, 
						"Cannot verify your location.");
			}
		});
		errorCode.getCode();
		com.velvetec.client.Error.LICENSE_EXPIRED.getCode();
	}
	
	/**
	 * Creates the VelveTec client once and reuses it; each call overwrites the user details,
	 * licence and custom fields before requesting, and the result comes back through this
	 * controller's listener methods.
	 */
	public void triggerGeolocation(Context context, String license, String userId, String userPhoneNumber, String geolocationReason, String sessionKey) throws VelveTecClientException
    {
        if(velveTecClient == null){
        	// creates the VelveTecClient object
            velveTecClient = new VelveTecClient(context);

            // set the VelveTecClientListener for handling callbacks
            velveTecClient.setEventListener(this);
        }
        
        // Set details to VelveTecClient
        velveTecClient.setUserId(userId);
        velveTecClient.setGeolocationReason(geolocationReason);
        velveTecClient.setUserPhoneNumber(userPhoneNumber);
        
        // set the VelveTec License
        velveTecClient.setLicense(license);
        
        // securityToken comes from the latest accepted tracking response, so it is null before any
        // such response, for example on a call from getVelveTecLicence before tracking has
        // answered.
        velveTecClient.getCustomFields().put("session_key", sessionKey);
        velveTecClient.getCustomFields().put("securityToken", securityToken);
        
        // trigger the geolocation request
        velveTecClient.requestGeolocation();
    }
}
