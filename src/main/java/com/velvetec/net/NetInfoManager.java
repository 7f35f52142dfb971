/*
 * Reads WiFi details from the system WifiManager: the current connection's MAC and IP address and
 * whether WiFi is enabled. The MAC falls back to an empty string and the IP to null when no
 * connection info is available.
 */
package com.velvetec.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class NetInfoManager
{

   private int errorCode = 0;
   private Context context;
   private WifiManager wirelessManager;

   public NetInfoManager(Context cnt)
   {
      context = cnt;
   }

   public String getDeviceMACAddress()
   {
      if (getWiFiInfo() != null)
         return getWiFiInfo().getMacAddress() == null ? "" : getWiFiInfo().getMacAddress();
      else
         return "";
   }

   public String getDeviceIPAddress()
   {
      if (getWiFiInfo() != null)
         return Formatter.formatIpAddress(getWiFiInfo().getIpAddress());
      else
         return null;
   }

   public boolean isWiFiTurnedOn()
   {
      WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      return manager != null && manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
   }

   public int getErrorCode()
   {
      return errorCode;
   }

   /**
    * The WifiManager is looked up once and cached, but connection info is fetched again on every
    * call.
    */
   private WifiInfo getWiFiInfo()
   {
      if (wirelessManager == null)
         wirelessManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

      return wirelessManager != null ? wirelessManager.getConnectionInfo() : null;
   }

}
