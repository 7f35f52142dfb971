/*
 * Builds a JSON location request from Wi-Fi access point and cell tower readings, posts it on a
 * background AsyncTask to a configurable URL, and hands the parsed position back through a
 * LocationListener. requestLocation resets the error fields and the source, serializes the inputs
 * into requestString and starts WifiGsmLocation. The task reads requestString and serviceUrl when
 * it runs, and serviceUrl is empty unless setServiceUrl was called. onPostExecute then fills
 * errorCode and errorMessage and calls whichever listener is current, so removeUpdates drops a
 * pending answer.
 */
package com.velvetec.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;

import com.velvetec.util.DataPosterHttp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiGsmLocationService {

    /**
     * Provider name stamped on every Location delivered to the listener, whether or not a position
     * could be parsed.
     */
    public static final String WIFI_GSM_PROVIDER = "ExternalLocationProvider";

    /**
     * Records which inputs carried data in the last request: cell towers, Wi-Fi entries, both, or
     * neither (UNKNOWN).
     */
    public enum LocationSource {
        UNKNOWN,
        WIFI_LOCATION,
        GSM_LOCATION,
        WIFI_GSM_LOCATION
    }

    private Context context = null;
    private String serviceUrl = "";
    /**
     * JSON body written by requestLocation and read later by the background task through this
     * field rather than as a task parameter.
     */
    private String requestString = "";
    private LocationSource locationSource = LocationSource.UNKNOWN;
    private LocationListener listener = null;
    /**
     * Start at 0 and empty; each requestLocation sets -1 and a generic message, and only a parsed
     * location response restores 0 and empty, so the generic values remain after a network
     * failure.
     */
    private String errorMessage = "";
    private int errorCode = 0;

    public WifiGsmLocationService(Context context) {
        this.context = context;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public LocationSource getLocationSource() {
        return locationSource;
    }

    /**
     * Clearing the listener makes onPostExecute skip delivery for a task still in flight; the
     * network request itself still runs.
     */
    public void removeUpdates() {
        this.listener = null;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Returns empty location and locationSource to define what source was used to build location, if data was not sufficient to retrieve location
     *
     * @param wifiData        - List of WifiData objects with wifi data
     * @param cellData        - CellData object with cell data
     * @param locationListener - OnLocationChanged handler by LocationListener.
     * @return Returns true if the request was started and false if the listener is null or the request could not be built
     */
    public boolean requestLocation(List<WifiData> wifiData, CellData cellData, LocationListener locationListener)  {
        // Preset to a failure state so that early returns and unanswered requests leave something
        // meaningful for the getters.
        this.errorCode = -1;
        this.errorMessage = "WifiGsmLocation service - unexpected error.";
        boolean validParameters = false;
        // A null listener returns false at once, leaving listener, requestString and
        // locationSource from the previous call untouched.
        if (locationListener != null) {
            this.listener = locationListener;
            this.requestString = "";
            this.locationSource = LocationSource.UNKNOWN;
            boolean wifiValid = false;
            boolean cellValid = false;
            JSONObject request = new JSONObject();
            try {
                // Home network fields are written whenever cellData is present, but only a
                // non-empty tower list counts toward cellValid.
                if (cellData != null) {
                    request.put("homeMobileCountryCode", cellData.getMobileCountryCode());
                    request.put("homeMobileNetworkCode", cellData.getMobileNetworkCode());
                    request.put("radioType", cellData.getRadioType());
                    request.put("carrier", cellData.getCarrier());
                    if (cellData.getCellTowers().size() > 0) {
                        cellValid = true;
                        JSONArray cellTowers = new JSONArray();
                        for (CellTower cellTower : cellData.getCellTowers()) {
                            JSONObject cellTowerJson = new JSONObject();
                            // Each optional field is emitted only when its has-check passes, so a
                            // tower with none of them serializes as an empty object.
                            if (cellTower.hasCellId()) {
                                cellTowerJson.put("cellId", cellTower.getCellId());
                            }
                            if (cellTower.hasLocationAreaCode()) {
                                cellTowerJson.put("locationAreaCode", cellTower.getLocationAreaCode());
                            }
                            if (cellTower.hasMobileCountryCode()) {
                                cellTowerJson.put("mobileCountryCode", cellTower.getMobileCountryCode());
                            }
                            if (cellTower.hasMobileNetworkCode()) {
                                cellTowerJson.put("mobileNetworkCode", cellTower.getMobileNetworkCode());
                            }
                            if (cellTower.hasAge()) {
                                cellTowerJson.put("age", cellTower.getAge());
                            }
                            if (cellTower.hasSignalStrength()) {
                                cellTowerJson.put("signalStrength", cellTower.getSignalStrength());
                            }
                            if (cellTower.hasTimingAdvance()) {
                                cellTowerJson.put("timingAdvance", cellTower.getTimingAdvance());
                            }
                            cellTowers.put(cellTowerJson);
                        }
                        request.put("cellTowers", cellTowers);
                    }
                }
                if (wifiData != null) {
                    JSONArray data = new JSONArray();
                    // wifiValid depends on list size alone, so a list whose entries all lack a MAC
                    // address still counts as Wi-Fi data while sending an empty array.
                    if (wifiData.size() > 0) {
                        wifiValid = true;
                    }
                    for (WifiData wifiAccessPoint : wifiData) {
                        JSONObject wifiAccessPointJson = new JSONObject();
                        // Entries without a MAC address are left out entirely; their other fields
                        // are not sent.
                        if (wifiAccessPoint.hasMacAddress()) {
                            wifiAccessPointJson.put("macAddress", wifiAccessPoint.getMacAddress());
                            if (wifiAccessPoint.hasSignalStrength()) {
                                wifiAccessPointJson.put("signalStrength", wifiAccessPoint.getSignalStrength());
                            }
                            if (wifiAccessPoint.hasAge()) {
                                wifiAccessPointJson.put("age", wifiAccessPoint.getAge());
                            }
                            if (wifiAccessPoint.hasChannel()) {
                                wifiAccessPointJson.put("channel", wifiAccessPoint.getChannel());
                            }
                            if (wifiAccessPoint.hasSignalToNoiseRatio()) {
                                wifiAccessPointJson.put("signalToNoiseRatio", wifiAccessPoint.getSignalToNoiseRatio());
                            }
                            data.put(wifiAccessPointJson);
                        }
                    }
                    // The key is present even for an empty list, as long as wifiData is not null.
                    request.put("wifiAccessPoints", data);
                }
            } catch (JSONException e) {
                // On a JSON failure the listener has already been replaced and requestString is
                // empty, but no task is started.
                return validParameters;
            }
            // Example: two towers and an empty Wi-Fi list give GSM_LOCATION; towers plus one
            // access point give WIFI_GSM_LOCATION; neither leaves UNKNOWN, yet the request is
            // still sent.
            if (wifiValid && cellValid) {
                this.locationSource = LocationSource.WIFI_GSM_LOCATION;
            } else if (cellValid) {
                this.locationSource = LocationSource.GSM_LOCATION;
            } else if (wifiValid) {
                this.locationSource = LocationSource.WIFI_LOCATION;
            }
            // Must be assigned before execute, because doInBackground reads this field.
            this.requestString = request.toString();
            new WifiGsmLocation().execute();
            validParameters = true;
        }
        return validParameters;
    }

    /**
     * One task per request; overlapping requests each post whatever requestString holds when their
     * background step runs and deliver to the current listener.
     */
    private class WifiGsmLocation extends AsyncTask<Void, Void, String> {

        private String getStringFromInputStream(InputStream is) {

            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();

            String line;
            try {

                br = new BufferedReader(new InputStreamReader(is));
                // Lines are joined without separators, which keeps JSON valid since newlines there
                // are only whitespace.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

            } catch (IOException e) {
                // A read failure is logged and whatever was read so far is returned for
                // onPostExecute to parse.
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return sb.toString();

        }

        @Override
        protected String doInBackground(Void... params) {
            // Every failure path returns null, which onPostExecute turns into an empty Location
            // with the preset error values.
            String result = null;
            DataPosterHttp poster = new DataPosterHttp(serviceUrl);
            InputStream response;
            try {
                response = poster.post(requestString);
                // A null stream is handled the same way as a thrown exception.
                if (response == null) {
                    return result;
                }
            } catch (ClientProtocolException e) {
                return result;
            }  catch (IOException e) {
                return result;
            } catch (Exception e) {
                return result;
            }
            result = getStringFromInputStream(response);
            return result;
        }

        @Override
        protected void onPostExecute(String location) {
            super.onPostExecute(location);
            // Checked on the main thread at delivery time, so removeUpdates before completion
            // suppresses the callback.
            if (listener != null) {
                // The listener always receives this object; when nothing is parsed, latitude and
                // longitude keep Location's defaults, so callers must check errorCode or
                // errorMessage to tell a failure from a fix.
                Location loc = new Location(WIFI_GSM_PROVIDER);
                if (location != null) {
                    try {
                        JSONObject jResult = new JSONObject(location);
                        // Accepted shapes are an error object with code and message, or a location
                        // object with lat and lng plus a top-level accuracy value.
                        if (jResult.has("error")) {
                            JSONObject jError = (JSONObject)jResult.get("error");
                            errorCode = jError.getInt("code");
                            errorMessage = jError.getString("message");
                        } else if (jResult.has("location")) {
                            JSONObject jLocation = (JSONObject)jResult.get("location");
                            loc.setAccuracy((float) jResult.getDouble("accuracy"));
                            loc.setLatitude(jLocation.getDouble("lat"));
                            loc.setLongitude(jLocation.getDouble("lng"));
                            errorCode = 0;
                            errorMessage = "";
                        } else {
                            // Neither key present: only the message changes, and errorCode stays
                            // -1 from requestLocation.
                            errorMessage = "Invalid json format";
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a missing lat, lng, accuracy, code or message lands
                        // here; values already set on loc before the failure stay set.
                        errorMessage = "Invalid json format. Detailes: " + e.getMessage();
                    }
                }
                listener.onLocationChanged(loc);
            }
        }
    }
}
