/*
 * Runs one verification round: it shows a progress dialog that cannot be cancelled, asks the
 * process, screen-resolution and true-IP helpers for their data and, DELAY ms later, starts
 * location updates. Every helper reports back as a message to the InfoReceiver handler, which
 * stores each result in a field. Once both a network or GPS location and the true-IP result have
 * arrived, whichever comes second builds the XML request and posts it through ConnectionManager.
 * The server reply returns to the same handler as message 100, and checkServerResponse turns it
 * into onVerificationPassed or onVerificationFailed on the listener, or into an error dialog.
 * RepeatGeolocation reruns the round on a timer.
 */
package com.velvetec.monitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.velvetec.core.EventListener;
import com.velvetec.core.LocationData;
import com.velvetec.gsm.GsmLocInfo;
import com.velvetec.location.MyLocationManager;
import com.velvetec.net.ConnectionManager;
import com.velvetec.rdp.ProcessManager;
import com.velvetec.util.AdditionalParamsContainer;
import com.velvetec.util.ScreenResolution;
import com.velvetec.util.TrueIp;
import com.velvetec.util.Utilites;
import com.velvetec.util.XMLConstants;
import com.velvetec.util.XMLUtilites;

import java.util.HashMap;
import java.util.List;

public class VelveTecMonitor
{
   GsmLocInfo gsmLocInfo;
   /**
    * Filled by messages 109 and 110 and read whenever the request string is built; a value that
    * has not arrived yet is passed as it stands.
    */
   Point screenRes;
   String trueIp;
   
   LocationData gpsLocation = null;

   private Utilites utilites;
   private XMLUtilites xmlUtilites;
   private ConnectionManager connectionManager;

   private List<String> runningProcesses;
   private ScreenResolution screenresManager;
   private ProcessManager procManager;
   private TrueIp trueipManager;
   /**
    * Latest map from message 101, keyed by LocationManager provider names.
    */
   HashMap<String, LocationData> locationData;

   /**
    * Readiness flag for one of the two inputs the request waits on; the other is
    * isLocationChecked.
    */
   private boolean isTrueIpChecked = false;

   private boolean isLocationChecked = false;

   private Context context;
   private EventListener application;
   private ProgressDialog dialog;
   private MyLocationManager locManager;
   /**
    * Created together with the object, so it binds to the looper of the constructing thread. All
    * helpers post to this one instance, which keeps the field updates in handleMessage on that
    * thread.
    */
   private Handler handler = new InfoReceiver();

   /**
    * Delay in milliseconds between issuing the three data requests and starting location updates.
    */
   private static final int DELAY = 500;
   /**
    * Static, so all instances share it. It changes only when a reply arrives with GS_PASS, and it
    * is -1 when that reply's code is missing or not a number.
    */
   private static int lastError = 0;

   /**
    * The same handler is given to ConnectionManager and MyLocationManager, so location fixes and
    * server replies both end up in InfoReceiver.handleMessage.
    */
   public VelveTecMonitor(Context cnt, EventListener listener)
   {
      context = cnt;
      application = listener;
      xmlUtilites = new XMLUtilites(context);
      utilites = new Utilites(context);
      procManager = new ProcessManager(context);
      connectionManager = new ConnectionManager(handler, context);
      screenresManager = new ScreenResolution(context);
      trueipManager = new TrueIp(context);
      locManager = new MyLocationManager(context, handler);
   }

   public void requestVerification()
   {
      // Clearing both flags means a new round waits for fresh location and IP results. Values
      // cached by an earlier round cannot trigger a send on their own.
      isTrueIpChecked = false;
      isLocationChecked = false;

      getWaitProgressDialog().show();
      // Check the network connection, then request the client data
      // that is sent to the server
      if (!utilites.isNetworkConnected())
      {
         cancelWaitDialog();
         // Code 2 makes handleError show the no-internet dialog, and the round ends without
         // contacting any helper.
         handleError(2, "");
      }
      else
      {
         procManager.requestRunningProcessesList(handler);
         screenresManager.requestScreenResolutionInfo(handler);
         trueipManager.requestTrueIpInfo(handler);
         // The other three requests go out at once; only location updates wait DELAY ms on the
         // handler's thread.
         handler.postDelayed(new Runnable()
         {
            public void run()
            {
               locManager.start();
            }
         }, DELAY);
      }

   }

   /**
    * Only dismisses the progress dialog; nothing else is cancelled here.
    */
   public void stopClient()
   {
      cancelWaitDialog();
   }

   /**
    * Stores the identity and operator keys through Utilites and points this monitor's
    * ConnectionManager, the one that sends the request, at url.
    */
   public void updateUserData(String userID, String userName, String operatorApiKey, String operatorSecretKey,
      String url)
   {
      utilites.setUserID(userID);
      utilites.setUserName(userName);
      utilites.setOperatorAPIKey(operatorApiKey);
      utilites.setOperatorSecretKey(operatorSecretKey);
      connectionManager.setUrl(url);
   }

   public void setCredentials(String apiKey, String secretKey, String url)
   {
      utilites.setOperatorAPIKey(apiKey);
      utilites.setOperatorSecretKey(secretKey);
      connectionManager.setUrl(url);
   }

   public void setGeolocationReason(String reason)
   {
      utilites.setGeolocationReason(reason);
   }

   public String getGeolocationReason()
   {
      return utilites.getGeolocationReason();
   }

   /**
    * Adds the pair to the container returned by AdditionalParamsContainer.getInstance.
    */
   public void createAdditionalAttribute(String atrKey, String atrValue)
   {
      AdditionalParamsContainer container = AdditionalParamsContainer.getInstance();
      container.addNewAttribute(atrKey, atrValue);
   }

   /**
    * Returns the code recorded by the last reply that arrived with GS_PASS; 0 means the server
    * passed the check.
    */
   public static int getLastError()
   {
      return lastError;
   }

   /**
    * When errorCode is GS_PASS, the reply's own code decides: 0 clears the fail reason and reports
    * a pass, and any other value, including -1 for a missing code, stores the server message as
    * the fail reason and reports a failure. Any other errorCode goes to handleError, and response
    * is not read in that case.
    */
   private void checkServerResponse(HashMap<String, String> response, int errorCode)
   {
      if (errorCode == ConnectionManager.GS_PASS)
      {
         lastError = -1;
         try
         {
            lastError = Integer.parseInt(response.get(XMLConstants.ERROR_CODE));
         }
         catch (NumberFormatException e)
         {
            // a missing or invalid error code leaves lastError at -1
         }

         if (lastError == 0)
         {
            utilites.setFailReason("");
            application.onVerificationPassed("");
            stopClient();
         }
         else if (!(lastError == 0 && "new_keys".equals(response.get("request_type"))))
         {
            utilites.setFailReason(response.get(XMLConstants.ERROR_MESSAGE));
            application.onVerificationFailed(response.get(XMLConstants.ERROR_MESSAGE));
            stopClient();
         }
      }
      else
      {
         handleError(errorCode, "");
      }
   }

   /**
    * Creates the dialog on first use and reuses it for every later round.
    */
   private ProgressDialog getWaitProgressDialog()
   {
      if (dialog == null)
      {
         dialog = new ProgressDialog(context);
         dialog.setMessage("Geolocating...");
         dialog.setCanceledOnTouchOutside(false);
         dialog.setCancelable(false);
      }
      return dialog;
   }

   /**
    * Precondition: getWaitProgressDialog must have run, since dialog stays null until the first
    * requestVerification.
    */
   private void cancelWaitDialog()
   {

      this.dialog.dismiss();
   }

   /**
    * A type other than -1 or -2 gives a dialog with no buttons.
    */
   private AlertDialog getErrorDialog(String title, String message, int type)
   {

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(title);
      builder.setMessage(message);
      // -2: offer to open the location settings, -1: plain OK button
      if (type == -2)
      {

         builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
         {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               dialog.dismiss();
               // Opens the system screen for location sources, using the stored context.
               Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
               context.startActivity(settings);
            }
         });

         builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
         {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               dialog.dismiss();
            }
         });
      }
      else if (type == -1)
      {

         builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
         {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               dialog.dismiss();
            }
         });
      }
      return builder.create();
   }

   /**
    * Turns an error code into a dialog and/or a listener call, then always dismisses the progress
    * dialog. For example, an IOException in ConnectionManager records code 2
    * (GS_ERROR_UNAUTHORIZED), which arrives here as the no-internet dialog without any listener
    * call. Code 1 reports onVerificationFailed with errorMessage.
    */
   private void handleError(int errorCode, String errorMessage)
   {
      switch (errorCode)
      {
         case 8:
            getErrorDialog("Warning", "Unknown server response. Verification failed.", -1)
               .show();
            // an unknown response is reported as a failed verification
         case 1:
            application.onVerificationFailed(errorMessage);
            stopClient();
            break;
         case 2:
         case 5:
            getErrorDialog("Connection failed",
               "No internet connection. Please turn on your WiFi or try again later.", -1)
               .show();
            break;
         case 9:
            getErrorDialog("WiFi Is Off", "WiFi must be turned on. Please turn on WiFi to continue.",
               -1).show();
            break;
         default:
            break;
      }
      cancelWaitDialog();
   }

   /**
    * Receives each helper result on the handler's thread. msg.what selects the kind, obj carries
    * the payload and arg1 a status.
    */
   public class InfoReceiver extends Handler
   {
      @Override
      public void handleMessage(Message msg)
      {
         switch (msg.what)
         {
            // server response
            case 100:
            {
               // obj is null when ConnectionManager reports an error, and checkServerResponse does
               // not read it then.
               HashMap<String, String> responseData = (HashMap<String, String>) msg.obj;

               checkServerResponse(responseData, msg.arg1);
            }
               break;

            // location update
            case 101:
               // put all available locations into map
               locationData = (HashMap<String, LocationData>) msg.obj;

               // Only a network or GPS fix marks location as ready. A map holding only other
               // providers is still stored for the request.
               if (locationData.size() > 0 && (locationData.containsKey(LocationManager.NETWORK_PROVIDER) || locationData.containsKey(LocationManager.GPS_PROVIDER)))
               {
                  // save full location info to utilites and mark it as checked
                  Location loc = null;

                  // The network fix wins when both providers are present.
                  if (locationData.containsKey(LocationManager.NETWORK_PROVIDER))
                     loc = locationData.get(LocationManager.NETWORK_PROVIDER).getLocation();
                  else if (locationData.containsKey(LocationManager.GPS_PROVIDER))
                     loc = locationData.get(LocationManager.GPS_PROVIDER).getLocation();

                  utilites.setUserLocationData(utilites.getLocationInfo(loc));
                  isLocationChecked = true;

                  // if trueIp is ready too, send the request
                  if (isTrueIpChecked)
                  {
                     // Sent without HTTPS. The flags stay set until the next requestVerification,
                     // so a later location or IP message in the same round sends again.
                     String request = xmlUtilites.getRequestString(locationData,
                        runningProcesses, screenRes, trueIp, gpsLocation);
                     connectionManager.executeRequest(request, false);
                  }
               }
               break;

            // running process list retrieved
            case 102:
               // Stored only; it does not trigger a send, so the request carries whatever list has
               // arrived by then.
               runningProcesses = (List<String>)msg.obj;

               break;

            // location not found
            case 103:
               // display alert dialog and stop lc client
               stopClient();
               // Type -2 adds a button that opens the location settings screen.
               getErrorDialog(
                  "Warning",
                  "Your location is not available, please turn on GPS and network sevices and try again.",
                  -2).show();
               break;
            case 104:
               Log.d("VelveTecClient", "Network provider is available!");
               break;
            // location request failed
            case 105:
               // display alert dialog and stop lc client
               stopClient();
               getErrorDialog(
                  "Warning",
                  "Your location is not available, please turn on GPS and network sevices and try again.",
                  -2).show();
               break;
            case 106:
               Log.d("VelveTecClient", "Network provider is available!");
               break;

            // GSM location info
            case 107:
               gsmLocInfo = (GsmLocInfo) msg.obj;
               break;

            // screen resolution retrieved
            case 109:
               screenRes = (Point) msg.obj;
               break;

            // true IP retrieved
            case 110:
               // A non-zero arg1 records an empty IP. The step still counts as done, so the
               // request is not held back.
               if (msg.arg1 == 0)
                  trueIp = (String) msg.obj;
               else
                  trueIp = "";
               // save trueIP data and mark it as checked
               isTrueIpChecked = true;
               // if location is also ready, send the request
               
               if (isLocationChecked)
               {
                  String request = xmlUtilites.getRequestString(locationData,
                     runningProcesses, screenRes, trueIp, gpsLocation);
                  connectionManager.executeRequest(request, false);
               }

               break;

            default:
               break;
         }

      }
   }

   /**
    * Reruns requestVerification every time milliseconds on its own handler. time starts at 0, so
    * setTime should precede startRepeat, or each next run is posted with no delay.
    */
   public class RepeatGeolocation
   {
      private int time;

      private Handler m_handler = new Handler();

      Runnable m_statusChecker = new Runnable()
      {
         @Override
         public void run()
         {
            requestVerification();
            // Reschedules itself, so rounds continue until stopRepeat removes the pending
            // callback.
            m_handler.postDelayed(m_statusChecker, time);
         }
      };

      protected void onCreate(Bundle bundle)
      {

         m_handler = new Handler();

      }

      public void setTime(int t)
      {

         this.time = t;
      }

      void startRepeat()
      {
         // The first round runs at once on the calling thread; later ones run on m_handler's
         // looper.
         m_statusChecker.run();
      }

      void stopRepeat()
      {
         m_handler.removeCallbacks(m_statusChecker);
      }

   }

}
