/*
 * Holds string names shared by XML request building and preference storage. There are only
 * constants, with no behavior. Some names share a value and so address the same entry wherever
 * both are used.
 */
package com.velvetec.util;

/**
 * These values are used as preference keys and as the request's XML names, so changing one makes
 * stored data unreadable under the new name.
 */
public class XMLConstants {
	
	public static final String USER_RESPONSES 	= "user_responses";
	public static final String NOTIFY			= "notify";
	public static final String LIC_HOST			= "host";
	public static final String LIC_HTTPS_CA		= "https_svr_cert";
	/**
	 * Same value as OPERATOR_APIKEY, so both refer to the same name.
	 */
	public static final String LIC_AKEY			= "akey";
	public static final String LIC_TOKEN        = "token";
	public static final String GEOLOCATE_IN		= "geolocate_in";
	public static final String MAC_ADDRESS 		= "mac";
	public static final String IP_ADDRESS 		= "ip";
	public static final String WIFI_LOC_DATA 	= "wifi";
	public static final String GSM_LOC_DATA 	= "gsm";
	public static final String RDP_RUNNING_PROCESSES 	= "rdp";
	public static final String RUNNING_PROCESSES 	= "processes";
	public static final String GPS_LOC_DATA 	= "gps";
	public static final String LOC_ATR_ACCURACY = "acc";
	public static final String LOC_ATR_ALTITUDE	= "alt";
	public static final String LOC_ATR_LATITUDE	= "lat";
	public static final String LOC_ATR_LONGITUDE = "lon";
	public static final String SCREENRES		= "sres";
	public static final String LOC_ATR_ERROR	= "err";
	public static final String PROCESS_VALUE	= "name";
	public static final String RDP_ATRIBUTE		= "sess";
	public static final String LOC_ATR_ID		= "id";
	/**
	 * Same value as USER_ID, so both refer to the same name.
	 */
	public static final String LOC_ATR_ID_VALUE	= "uid";
	public static final String REGION      = "region";
	public static final String COUNTRY	   = "country";
	public static final String CITY 	   = "city";
	public static final String BUTTON	   = "button";
	public static final String GSM_PARENT_RAW_LOC_DATA = "gsmraw";
	public static final String GSM_CHILD_RAW_LOC_DATA  = "gsmdata";
	public static final String RAW_GSM_CID  			 = "cid";
	public static final String RAW_GSM_MCC  			 = "mcc";
	public static final String RAW_GSM_MNC  			 = "mnc";
	public static final String RAW_GSM_LAC  			 = "lac";
	/**
	 * saveNecessaryResponseData reads this key from a response map and stores its value under
	 * USER_ID.
	 */
	public static final String CLIENT_ID	  			 = "client_id";
	public static final String USER_NAME	  			 = "uname";
	/**
	 * Utilites keeps the transaction id under this key.
	 */
	public static final String GS_TRANSACTION			 = "gc_transaction";
	public static final String OPERATING_SYSTEM          = "os";
	public static final String TIME_ZONE				 = "tz";
	public static final String INTERFACE				 = "interface";
	/**
	 * Utilites also uses this as the preferences key for getUserID.
	 */
	public static final String USER_ID					 = "uid";
	public static final String SDK_VERSION				 = "sdk";
	/**
	 * Utilites stores the operator API key in preferences under this key.
	 */
	public static final String OPERATOR_APIKEY			 = "akey";
	public static final String OPERATOR_SECRET_KEY		 = "skey";
	public static final String SESSION_ID				 = "sid";
	/**
	 * Same value as REASON, which Utilites uses as the preference key for the geolocation reason.
	 */
	public static final String GEOLOCATION_REASON		 = "reason";
	public static final String ERROR_MESSAGE			 = "error_message";
	public static final String ERROR_CODE				 = "error_code";
	public static final String ROOTED					 = "rooted";
	public static final String SDK_VERSION_ATR			 = "v";
	public static final String REASON					 =  "reason";
	/**
	 * Utilites stores the value from setFailReason under this key.
	 */
	public static final String FAIL_REASON				 = "fail_reason";
	
	/**
	 * Error codes are kept as strings, so they compare by text, not by number.
	 */
	public static final String	  ERR_LOCATION_DATA_NOT_SHARED = "204";
	public static final String	  ERR_LOCATION_DEVICE_NOT_AVAILABLE = "202";
	public static final String	  ROOT_NODES				 = "nodes";
	public static final String	  ROOT_GEOLOCATION			 = "data";
	/**
	 * saveNecessaryResponseData reads this key from the response, and Utilites also uses it as the
	 * preference key for the SDK version.
	 */
	public static final String	  RESPONSE_SDK_VERSION		 = "sdk_version";	
}
