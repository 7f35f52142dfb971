/*
 * Assembles a geopacket by gathering device context asynchronously and reporting either the packed
 * result or an error to a registered listener. requestGeopacket asks the process,
 * screen-resolution and TrueIp helpers to reply on the shared handler, then starts the location
 * manager after a short delay, and InfoReceiver stores each reply in a field chosen by message
 * code. When a location map arrives, those fields are combined into an XML string, packed and
 * passed to onGeoPacketPrepared, and a GPS listener is started whose later reply updates
 * gpsLocation. handleError maps failure codes onto the Error enum, records them in the static
 * lastError and calls onGeoPacketFailed.
 */
package com.velvetec.locator;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velvetec.core.LocationData;
import com.velvetec.gsm.GsmLocInfo;
import com.velvetec.location.GpsManager;
import com.velvetec.location.MyLocationManager;
import com.velvetec.net.ConnectionManager;
import com.velvetec.rdp.ProcessManager;
import com.velvetec.util.AdditionalParamsContainer;
import com.velvetec.util.GeoPacketPacker;
import com.velvetec.util.ScreenResolution;
import com.velvetec.util.TrueIp;
import com.velvetec.util.Utilites;
import com.velvetec.util.XMLUtilites;

import java.util.HashMap;
import java.util.List;

public class VelveTecLocator {
    /**
     * Milliseconds between sending the three context requests and starting the location manager;
     * nothing waits for the replies, so a late one leaves its field at its earlier value when the
     * packet is built.
     */
    private static final int DELAY = 500;

    /**
     * Static, so it is shared by every instance, and a successful packet never resets it to NONE.
     */
    private static int lastError = Error.NONE.getCode();
    private VelveTecLocatorListener application;
    /**
     * Filled by handler replies and kept across requests, so a later packet may reuse values from
     * an earlier one.
     */
    Point screenRes;
    String trueIp;
    /**
     * Updated only by 112 replies from the GPS listener that is started after a packet is built,
     * so it feeds later packets.
     */
    LocationData gpsLocation = null;

    GsmLocInfo gsmLocInfo;

    /**
     * The handler field is initialized before this body runs, so every helper given it receives a
     * live handler and replies in InfoReceiver.
     */
    public VelveTecLocator(Context context) {

        this.context = context;

        xmlUtilites = new XMLUtilites(this.context);
        utilites = new Utilites(this.context);
        procManager = new ProcessManager(this.context);
        connectionManager = new ConnectionManager(handler, this.context);
        screenresManager = new ScreenResolution(this.context);
        trueipManager = new TrueIp(this.context);
        gpsManager = new GpsManager(this.context, handler);
        locManager = new MyLocationManager(this.context, handler);
        packer = new GeoPacketPacker(this.context);
    }


    /**
     * Dispatches helper replies by msg.what; any code not listed is ignored.
     */
    public class InfoReceiver extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 100:
                    break;
                case 101:
                    Log.d("GeoPacket", "location response.");
                    @SuppressWarnings("unchecked")
                    HashMap<String, LocationData> map = (HashMap<String, LocationData>) msg.obj;
                    // Only a non-empty map holding a network or GPS entry produces a packet; with
                    // both, the network fix sets the user location while the whole map still goes
                    // into the XML.
                    if (map.size() > 0) {
                        if (map.containsKey(LocationManager.NETWORK_PROVIDER) || map.containsKey(LocationManager.GPS_PROVIDER)) {
                            Location loc = null;
                            if (map.containsKey(LocationManager.NETWORK_PROVIDER)) {
                                loc = map.get(LocationManager.NETWORK_PROVIDER).getLocation();
                            } else if (map.containsKey(LocationManager.GPS_PROVIDER)) {
                                loc = map.get(LocationManager.GPS_PROVIDER).getLocation();
                            }

                            utilites.setUserLocationData(utilites.getLocationInfo(loc));
                            String xmlStr = xmlUtilites.getRequestString(map, runningProcesses, screenRes, trueIp, gpsLocation);
                            Log.d("GeoPacket", xmlStr);
                            try {
                                // An exception from packing or from the listener is only logged,
                                // onGeoPacketFailed is not called, and the GPS listener below
                                // still starts.
                                application.onGeoPacketPrepared(packer.pack(xmlStr));
                                stopClient();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Starts the GPS listener whose 112 reply updates gpsLocation for the
                            // next packet.
                            gpsManager.runListener(15000);
                        }
                    }
                    break;
                case 102:
                    // Unchecked cast: the sender must put a List<String> in msg.obj.
                    runningProcesses = (List<String>) msg.obj;
                    break;
                case 103:
                    Log.d("VelveTecClient", "GPS is disabled.");
                    break;
                case 104:
                    Log.d("VelveTecClient", "Network provider is available!");
                    break;
                // Ends the request with Error.UNKNOWN through handleError, as 111 does.
                case 105:
                    stopClient();
                    handleError(105);
                    break;
                case 106:
                    Log.d("VelveTecClient", "Network provider is available!");
                    break;
                case 110:
                    trueIp = (String)msg.obj;
                    break;
                case 109:
                    screenRes = (Point)msg.obj;
                    break;
                case 111:
                    stopClient();
                    handleError(111);
                    break;
                case 112:
                    Log.d("VelveTec", "gps location response.");
                    @SuppressWarnings("unchecked")
                    HashMap<String, LocationData> map2 = (HashMap<String, LocationData>) msg.obj;
                    if (map2.size() > 0) {
                        // Only a GPS entry is kept; other providers in this reply are ignored.
                        if (map2.containsKey(LocationManager.GPS_PROVIDER))
                            gpsLocation = map2.get(LocationManager.GPS_PROVIDER);
                    }
                    break;
                case 107:
                    gsmLocInfo = (GsmLocInfo)msg.obj;
                    break;
            }
        }
    }
    /**
     * Can be called again; each call re-sends every request and writes into the same shared
     * fields.
     */
    public void requestGeopacket() {


        // Without connectivity this fails at once with NETWORK_CONNECTION; otherwise the three
        // requests, and DELAY later the location, answer asynchronously on the handler.
        if (utilites.isNetworkConnected()) {
            Log.d("GeoPacket", "network connected.");
            procManager.requestRunningProcessesList(handler);
            screenresManager.requestScreenResolutionInfo(handler);
            trueipManager.requestTrueIpInfo(handler);
            handler.postDelayed(new Runnable() {
                public void run() {
                    locManager.start();
                }
            }, DELAY);
        } else {
            handleError(2);
        }
    }

    private void stopClient() {
    }

    private void updateUserData(String userID, String userName,
                                String operatorAPIKey, String operatorSecretKey, String url) {
        utilites.setUserID(userID);
        utilites.setUserName(userName);
        utilites.setOperatorAPIKey(operatorAPIKey);
        utilites.setOperatorSecretKey(operatorSecretKey);
        connectionManager.setUrl(url);
    }

    private void setCredentials(String apiKey, String secretKey) {

        utilites.setOperatorAPIKey(apiKey);
        utilites.setOperatorSecretKey(secretKey);
    }

    /**
     * Adds to a process-wide singleton, so the attribute is visible to every locator instance.
     */
    private void createAdditionalAttribute(String attribute, String value) {

        AdditionalParamsContainer params = AdditionalParamsContainer.getInstance();
        params.addNewAttribute(attribute, value);

    }

    /**
     * Delegates to Utilites; this class keeps no copy of the reason.
     */
    public void setGeolocationReason(String reason) {
        utilites.setGeolocationReason(reason);
    }

    public String getGeolocationReason() {
        return utilites.getGeolocationReason();
    }

    public void setUserId(String userId) {
        utilites.setUserID(userId);
    }

    public String getUserId() {
        return utilites.getUserID();
    }
    public void setTrueIpServiceUrl(String url) { trueipManager.setGeoServerUrl(url); }
    public String getTrueIpServiceUrl() { return trueipManager.getGeoServerUrl(); }

    public static int getLastError() {
        return lastError;
    }

    public String getVersion() {
        return "2.1.3.7";
    }

    /**
     * Must be set before requestGeopacket, since the location reply and handleError call it
     * without a null check.
     */
    public void setEventListener(VelveTecLocatorListener eventListener) {
        this.application = eventListener;
    }

    public VelveTecLocatorListener getEventListener() {
        return this.application;
    }

    /**
     * Public codes passed to onGeoPacketFailed and returned by getLastError; internal message
     * codes are translated into these.
     */
    public enum Error {

        NONE(0), UNKNOWN(1), NETWORK_CONNECTION(2);

        private final int code;

        Error(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Example: 2 and 9 become NETWORK_CONNECTION, 105 and 111 become UNKNOWN, each with its own
     * message; any other code does nothing.
     */
    private void handleError(int errorCode) {
        switch (errorCode) {
            case 2:
                lastError = Error.NETWORK_CONNECTION.getCode();
                application.onGeoPacketFailed(Error.NETWORK_CONNECTION.getCode(), "No internet connection found.");
                stopClient();
                break;
            case 105:
                lastError = Error.UNKNOWN.getCode();
                application.onGeoPacketFailed(Error.UNKNOWN.getCode(), "Location services unavailable.");
                stopClient();
                break;
            case 111:
                lastError = Error.UNKNOWN.getCode();
                application.onGeoPacketFailed(Error.UNKNOWN.getCode(), "Location services unavailable.");
                stopClient();
                break;
            case 9:
                lastError = Error.NETWORK_CONNECTION.getCode();
                application.onGeoPacketFailed(Error.NETWORK_CONNECTION.getCode(), "WiFi is turned off.");
                stopClient();

        }
    }


    /**
     * Created with the no-argument Handler constructor, so the constructing thread needs a Looper,
     * and all replies run on that thread.
     */
    private Handler handler = new InfoReceiver();
    private Utilites utilites;
    private Context context;
    private ProcessManager procManager;
    private ConnectionManager connectionManager;
    private MyLocationManager locManager;
    private ScreenResolution screenresManager;
    private TrueIp trueipManager;
    private XMLUtilites xmlUtilites;
    private GpsManager gpsManager;
    private GeoPacketPacker packer;
    /**
     * Null until a 102 reply arrives; the XML builder receives whatever this holds at that moment.
     */
    private List<String> runningProcesses;


}
