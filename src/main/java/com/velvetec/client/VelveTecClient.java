/*
 * Wraps a VelveTecLocator and registers itself as the locator's listener. Settings are either
 * passed straight to the locator or kept here until a request. requestGeolocation writes the phone
 * number, licence and custom fields into the AdditionalParamsContainer, then asks the locator for
 * a geopacket. The locator's answer is turned into client listener calls.
 */
package com.velvetec.client;

import android.content.Context;

import com.velvetec.locator.VelveTecLocator;
import com.velvetec.locator.VelveTecLocatorListener;
import com.velvetec.util.AdditionalParamsContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's client: geolocates its user through a VelveTecLocator, with the phone number, licence
 * and custom fields added to the request, and only while it holds a licence.
 */
public class VelveTecClient implements VelveTecLocatorListener {

    /**
     * Created with this client as its event listener, so every locator result passes through
     * onGeoPacketPrepared or onGeoPacketFailed.
     */
    private final VelveTecLocator locator;
    /**
     * Returned as is by getCustomFields, so callers fill it directly. Its entries are copied into
     * the params container on each request.
     */
    private final Map<String, String> customFields = new HashMap<String, String>();
    private VelveTecClientListener listener;
    private String phoneNumber;
    private String license;

    public VelveTecClient(Context context) {
        locator = new VelveTecLocator(context);
        locator.setEventListener(this);
    }

    public void setEventListener(VelveTecClientListener listener) {
        this.listener = listener;
    }

    public void setUserId(String userId) {
        locator.setUserId(userId);
    }

    public void setGeolocationReason(String reason) {
        locator.setGeolocationReason(reason);
    }

    public void setUserPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    /**
     * The geopacket or the failure comes back through the listener.
     */
    public void requestGeolocation() throws VelveTecClientException {
        // Checked first, because without a listener neither the licence failure nor the locator's
        // answer could be delivered.
        if (listener == null) {
            throw new VelveTecClientException("No VelveTecClientListener is set.");
        }
        // A null or empty licence is reported through the listener as LICENSE_EXPIRED, and the
        // locator is not called.
        if (license == null || license.length() == 0) {
            listener.onGeolocationFailed(Error.LICENSE_EXPIRED, "No valid licence.");
            return;
        }
        AdditionalParamsContainer params = AdditionalParamsContainer.getInstance();
        params.addNewAttribute("phone", phoneNumber);
        params.addNewAttribute("license", license);
        // Custom fields are added after phone and license. The container is the one returned by
        // getInstance.
        for (Map.Entry<String, String> field : customFields.entrySet()) {
            params.addNewAttribute(field.getKey(), field.getValue());
        }
        locator.requestGeopacket();
    }

    @Override
    public void onGeoPacketPrepared(String geopacket) {
        listener.onGeolocationAvailable(geopacket);
    }

    @Override
    public void onGeoPacketFailed(int errorCode, String errorMessage) {
        // A code that matches no constant becomes UNKNOWN, so for example 7 arrives as
        // Error.UNKNOWN.
        listener.onGeolocationFailed(Error.forCode(errorCode), errorMessage);
    }
}
