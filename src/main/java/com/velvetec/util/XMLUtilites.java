/*
 * Builds the XML request documents the program sends and turns XML replies into maps.
 * getRequestString assembles a geolocation root element from device, network, user and location
 * details. It passes location elements to addLocationData and user-set extras to
 * handleAdditionalAttributes, then serializes the DOM to a string. getServerResponse parses a
 * reply stream into tag-name to text pairs. The errorCode field is shared across calls: build and
 * parse failures set it, and addAttributes copies its current value into each location element it
 * fills, so later requests carry whatever value an earlier call left.
 */
package com.velvetec.util;

import android.content.Context;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velvetec.core.LocationData;
import com.velvetec.gsm.GsmLocInfo;
import com.velvetec.location.WifiGsmLocationService;
import com.velvetec.net.NetInfoManager;
import com.velvetec.rdp.ProcessManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Each instance keeps the Context used to reach system services and to construct the helper
 * objects, plus its own errorCode.
 */
public class XMLUtilites 
{
	private final String TAG = "XMLUtilites";
	private Context context;
	/**
	 * Starts at 0. getRequestString sets it to 7 when building or serializing fails, and
	 * getServerResponse sets it to 8 when parsing fails; getErorCode returns it and addAttributes
	 * writes it as the error attribute.
	 */
	private int errorCode = 0;
	/**
	 * Compared against Location.getAccuracy(), which Android reports in meters; a network fix less
	 * precise than this is treated as cell tower or A-GPS rather than WiFi.
	 */
	private static final int MAX_WIFI_DISTANCE = 200; //meters
	
	public XMLUtilites(Context cnt)
	{
		context = cnt;
	}
	
	/**
	 * Appends one element per usable provider entry in data, named by provider type. With a null
	 * or empty map it writes placeholder WiFi and GPS elements that carry only the not-shared
	 * error. util must be non-null whenever data holds a network entry.
	 */
	public void addLocationData(Document document, Element rootElement, HashMap<String, LocationData> data, Utilites util)
	{
		Element locInfoElement=null;
		String elementName = "";
		boolean gsmAlreadyDefined = false;
		
		if(data!=null && data.size()>0)
		{
			// The network entry is read before the loop so its city, region and country elements
			// precede the per-provider elements, and so the accuracy test inside the loop can use
			// it.
			LocationData networkLocation = data.get(LocationManager.NETWORK_PROVIDER);
			
			if(networkLocation!=null)
			{
				HashMap<String, String> wifiIp = util.getLocationInfo(networkLocation.getLocation());
				addWifiRegionParams(wifiIp, document, rootElement);
			}
			
			// HashMap iteration order is unspecified, and only the first entry classed as GSM
			// produces an element, so which of the network or WIFI_GSM entries becomes the GSM
			// element depends on that order.
			for (Object element : data.keySet())
			{
				Log.d("GeoPacket", element.toString());
				
				if(LocationManager.GPS_PROVIDER.equals(element))
				{
					elementName=XMLConstants.GPS_LOC_DATA;
				} 
				else if (LocationManager.NETWORK_PROVIDER.equals(element)) 
				{
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					if(wifiManager!=null)
					{
						//check if WiFi is locally sourced and not by an Access Point - supplying location report from a far distance of an Access Point
						if(wifiManager.isWifiEnabled()==false || networkLocation.getLocation().getAccuracy()>MAX_WIFI_DISTANCE) //Network location from Cell Tower/A-GPS
						{
							// An empty name makes the check below skip the element, which keeps
							// the output to at most one GSM element per call.
							elementName=gsmAlreadyDefined ? "" : XMLConstants.GSM_LOC_DATA;
							gsmAlreadyDefined = true;
						}
						else //Network location from WiFi Access Point
						{
							elementName=XMLConstants.WIFI_LOC_DATA;
						}
					}
					else //Network location from Cell Tower/A-GPS
					{
						elementName=gsmAlreadyDefined ? "" : XMLConstants.GSM_LOC_DATA;
						gsmAlreadyDefined = true;
					}
					
							
				} 
				else if(gsmAlreadyDefined==false && WifiGsmLocationService.WIFI_GSM_PROVIDER.equals(element))
				{
					elementName=XMLConstants.GSM_LOC_DATA;
					gsmAlreadyDefined = true;
				}
				else
				{
					// Unknown providers get an empty name and are left out, as is a WIFI_GSM entry
					// once GSM has been taken.
					elementName="";
				}
				
				if("".equals(elementName)==false)
				{
					// A key can map to a null value; such an entry writes nothing even when it has
					// a name.
					if(data.get(element)!=null)
					{
						locInfoElement = document.createElement(elementName);
						addAttributes(locInfoElement, data.get(element), XMLConstants.LOC_ATR_ID_VALUE);
						rootElement.appendChild(locInfoElement);
					}
				}
			}
		}		
		else
		{
			// The empty-map case writes only WiFi and GPS placeholders; no GSM element is
			// produced.
			Element wifi = createElement(document, XMLConstants.WIFI_LOC_DATA, "");
			wifi.setAttribute(XMLConstants.LOC_ATR_ERROR, XMLConstants.ERR_LOCATION_DATA_NOT_SHARED);
			rootElement.appendChild(wifi);
			
			Element gps = createElement(document, XMLConstants.GPS_LOC_DATA, "");
			gps.setAttribute(XMLConstants.LOC_ATR_ERROR, XMLConstants.ERR_LOCATION_DATA_NOT_SHARED);
			rootElement.appendChild(gps);
		}
	}
	
	/**
	 * Builds the full geolocation request and returns it as XML text. The order of the appends
	 * below fixes the element order in the output. If the builder or transformer fails, errorCode
	 * becomes 7 and the result may be an empty string.
	 */
	public String getRequestString(HashMap<String, LocationData>
                                           data,
                                   List<String> runningProcesses,
                                   Point screenRes,
                                   String trueIp,
                                   LocationData gpsLocation) {
        Utilites util = new Utilites(context);
        Rooted rooted = new Rooted(context);
        NetInfoManager netManager = new NetInfoManager(context);
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;
        Document document = null;
        StringWriter writer = null;

        try {
            documentBuilder = documentFactory.newDocumentBuilder();

            document = documentBuilder.newDocument();

            Element rootElement = document.createElement(XMLConstants.ROOT_GEOLOCATION);
            document.appendChild(rootElement);

            Element apiKey = createElement(document, XMLConstants.OPERATOR_APIKEY,
                    util.getOperatorAPIKey());
            rootElement.appendChild(apiKey);

            Element secretKey = createElement(document, XMLConstants.OPERATOR_SECRET_KEY,
                    util.getOperatorSecretKey());
            rootElement.appendChild(secretKey);

            // The helpers report an unavailable value as an empty string. Such elements are left
            // out rather than written empty, and the OS, time zone, IP, user ID and session ID
            // checks below follow the same rule.
            if (!"".equals(netManager.getDeviceMACAddress())) {
                Element macAdr = createElement(document, XMLConstants.MAC_ADDRESS,
                        netManager.getDeviceMACAddress());
                rootElement.appendChild(macAdr);
            }

            // The rooted flag is always present, as "1" or "0".
            if (rooted.isDeviceRooted()) {
                Element isRooted = createElement(document, XMLConstants.ROOTED, "1");
                rootElement.appendChild(isRooted);
            } else {
                Element isRooted = createElement(document, XMLConstants.ROOTED, "0");
                rootElement.appendChild(isRooted);
            }

            // Only the OS version is tested; the device name is joined to it regardless, e.g. name
            // "X" and version "10" give "X - 10".
            if (!"".equals(util.getOSVersion())) {
                Element operatingSys = createElement(
                        document,
                        XMLConstants.OPERATING_SYSTEM,
                        util.getDeviceName() + " - "
                                + util.getOSVersion());
                rootElement.appendChild(operatingSys);
            }

            if (!"".equals(util.getDeviceTimeZone())) {
                Element timeZone = createElement(document, XMLConstants.TIME_ZONE,
                        util.getDeviceTimeZone());
                rootElement.appendChild(timeZone);
            }

            if (!"".equals(trueIp)) {
                Element ip = createElement(document, XMLConstants.IP_ADDRESS,
                        trueIp);
                rootElement.appendChild(ip);
            }

            // Always written; with no processes its text is empty.
            Element runningProc = createElement(document, XMLConstants.RUNNING_PROCESSES,
                    createRunningRpocList(runningProcesses));
            rootElement.appendChild(runningProc);

            // The explicit GPS fix is added before addLocationData runs. If data also holds a
            // GPS-provider entry, a second GPS element follows it.
            if (gpsLocation != null) {
                Element gpsData = document.createElement(XMLConstants.GPS_LOC_DATA);
                addAttributes(gpsData, gpsLocation,
                        XMLConstants.LOC_ATR_ID_VALUE);
                rootElement.appendChild(gpsData);
            }

            addLocationData(document, rootElement, data, util);

			if(screenRes!=null)
	        {
	        	// A 1080 by 1920 screen gives "1080x1920".
	        	Element screenResElem = createElement(document, XMLConstants.SCREENRES, 
	        			screenRes.x + "x" + screenRes.y);
				rootElement.appendChild(screenResElem);	
	        }

            ArrayList<String> rdpList = new ProcessManager(
                    context).createRunningRDPLIst();

            // The RDP element is written only when the list has entries, with one child per entry
            // carrying the name as its value attribute.
            if (rdpList.size() > 0) {
                Element rdpNode = document.createElement(XMLConstants.RDP_RUNNING_PROCESSES);
                Element process;

                for (String str : rdpList) {
                    process = document.createElement(XMLConstants.RDP_ATRIBUTE);
                    process.setAttribute(XMLConstants.PROCESS_VALUE, str);
                    rdpNode.appendChild(process);
                }
                rootElement.appendChild(rdpNode);
            }

            if (!"".equals(util.getUserID())) {
                Element userIDElem = createElement(document, XMLConstants.USER_ID, util
                        .getUserID());
                rootElement.appendChild(userIDElem);
            }

            Element userNameElem = createElement(document, XMLConstants.USER_NAME, util
                    .getUserName());
            rootElement.appendChild(userNameElem);

            if (!"".equals(util.getSessionID())) {
                Element sessionID = createElement(document, XMLConstants.SESSION_ID, util
                        .getSessionID());
                rootElement.appendChild(sessionID);
            }

            Element reason = createElement(document, XMLConstants.GEOLOCATION_REASON, util
                    .getGeolocationReason());
            rootElement.appendChild(reason);

            Element sdk = createElement(document, XMLConstants.SDK_VERSION, "android");
            sdk.setAttribute(XMLConstants.SDK_VERSION_ATR, "2.1.3.7");
            rootElement.appendChild(sdk);

            // Runs after every fixed element, so user-set elements come last in the output.
            handleAdditionalAttributes(document, rootElement);

            // A Transformer built without a stylesheet performs an identity transform, copying the
            // DOM into the writer as XML text.
            TransformerFactory transformerFactory = TransformerFactory
                    .newInstance();
            Transformer tr = transformerFactory.newTransformer();

            writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(document);
            tr.transform(source, result);

        } catch (ParserConfigurationException e) {
            // If the failure happens before the writer is created, writer stays null and the
            // method returns an empty string.
            errorCode = 7;
        } catch (TransformerConfigurationException e) {
            errorCode = 7;
        } catch (TransformerException e) {
            errorCode = 7;
        }

        return writer == null ? "" : writer.toString();
    }
	
	/**
	 * Parses the stream and maps each direct element child of the root to the value of its first
	 * child node, e.g. <r><status>ok</status></r> gives {status=ok}. When parsing fails, errorCode
	 * is set to 8 and an empty map is returned.
	 */
	public HashMap<String, String> getServerResponse(InputStream is)
	{
		
		HashMap<String, String> responseData = new HashMap<String, String>();
		Document doc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder parser = null;
		
		// reject DTDs and entity expansion where the parser supports it
		try
		{
			// This feature name is specific to Xerces-based parsers. Parsers that don't recognize
			// it throw, and the exception is caught so parsing continues without the setting.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e)
		{
			// feature not supported by this parser
		}
		factory.setExpandEntityReferences(false);
		
		try
		{
			parser = factory.newDocumentBuilder();
			doc = parser.parse(is);
		}
		catch (SAXException e) 
		{
			errorCode = 8;
		}
		catch (IOException e)
		{
			errorCode = 8;
		} 
		catch (ParserConfigurationException e) 
		{
			errorCode = 8;
		}
		// parser is null when no builder could be made; doc is null when parsing threw.
		if(parser==null || doc==null)
		{
			return responseData;
		}
		Element root = doc.getDocumentElement();
		
		NodeList childNodes = root.getChildNodes();
		
		if(childNodes.getLength()>0)
		{
			for(int i=0; i<childNodes.getLength(); i++)
			{
				Node childNode = childNodes.item(i);
				// Whitespace text and comment nodes between elements are skipped.
				if(childNode instanceof Element)
				{
					Element childElement = (Element)childNode;
					// Empty elements such as <x/> are omitted. A repeated name overwrites the
					// earlier value. If the first child is itself an element, the stored value is
					// null, because getNodeValue on an element returns null.
					if(childElement.hasChildNodes())
						responseData.put(childElement.getNodeName(), childElement.getFirstChild().getNodeValue());
				}
			}
		}
		return responseData;
	}
	
	/**
	 * Always gives the element a text child; null text becomes an empty text node.
	 */
	public static Element createElement(Document doc, String elementName, String elementText)
	{
		Element element = doc.createElement(elementName);
		Text textNode = elementText == null ? doc.createTextNode("") : doc.createTextNode(elementText);
		element.appendChild(textNode);
		return element;
	}
	
	/***
	 * Handle all additional attributes set by users
	 */
	private void handleAdditionalAttributes(Document document, Element root)
	{
		// The container is a process-wide singleton, so this writes whatever pairs are set at call
		// time, skipping empty values. Each name becomes an element tag directly, and the DOM
		// throws a DOMException for a name that isn't a valid XML name.
		AdditionalParamsContainer attributeContainer = AdditionalParamsContainer.getInstance();
		
		if(attributeContainer.getAmount()>0)
		{
			for(String name : attributeContainer.getAttributeNames())
			{
				String value = attributeContainer.getAttributeValue(name);
				if("".equals(value)==false)
				{
					Element additional = createElement(document, name, value);
					root.appendChild(additional);
				}						
			}
		}
	}
	
	/**
	 * Appends city, region and country only when the key is present with a non-empty value;
	 * "".contains(v) is true only for an empty v, so ==false selects non-empty strings.
	 */
	private void addWifiRegionParams(HashMap<String, String> locData, Document document, Element rootElement)
	{
		Element city, region, country;
		if(locData!=null)
		{
			if(locData.containsKey(XMLConstants.CITY)==true && locData.get(XMLConstants.CITY)!=null && "".contains(locData.get(XMLConstants.CITY))==false)
			{
				city = createElement(document, XMLConstants.CITY, locData.get(XMLConstants.CITY));
				rootElement.appendChild(city);
			}
			
			if(locData.containsKey(XMLConstants.REGION)==true && locData.get(XMLConstants.REGION)!=null && "".contains(locData.get(XMLConstants.REGION))==false)
			{
				region = createElement(document, XMLConstants.REGION, locData.get(XMLConstants.REGION));
				rootElement.appendChild(region);
			}
			
			if(locData.containsKey(XMLConstants.COUNTRY)==true && locData.get(XMLConstants.COUNTRY)!=null && "".contains(locData.get(XMLConstants.COUNTRY))==false)
			{
				country = createElement(document, XMLConstants.COUNTRY, locData.get(XMLConstants.COUNTRY));
				rootElement.appendChild(country);
			}
		}
	}

	/**
	 * Joins the names with commas, e.g. ["a","b"] becomes "a,b," and then "a,b". A null or empty
	 * list gives "".
	 */
	public static String createRunningRpocList(List<String> lst) {
        StringBuilder str = null;
        if (lst != null && !lst.isEmpty()) {
            str = new StringBuilder();
            for (String proc : lst) {
                str.append(proc).append(",");
            }
            // The list has at least one entry here, so there is always a trailing comma to remove.
            str.deleteCharAt(str.length() - 1);
        }
        return str == null ? "" : str.toString();
    }
	
	/**
	 * Writes latitude, longitude, accuracy and altitude from the wrapped Location, the id
	 * attribute from the third argument, and the error attribute from the current errorCode.
	 * locData and its Location must be non-null.
	 */
	private void addAttributes(Element baseTag, LocationData locData, String imei)
	{
		baseTag.setAttribute(XMLConstants.LOC_ATR_LATITUDE, String.valueOf(locData.getLocation().getLatitude()));
		baseTag.setAttribute(XMLConstants.LOC_ATR_LONGITUDE, String.valueOf(locData.getLocation().getLongitude()));
		baseTag.setAttribute(XMLConstants.LOC_ATR_ACCURACY, String.valueOf(locData.getLocation().getAccuracy()));
		baseTag.setAttribute(XMLConstants.LOC_ATR_ALTITUDE, String.valueOf(locData.getLocation().getAltitude()));
		baseTag.setAttribute(XMLConstants.LOC_ATR_ID, imei);
		baseTag.setAttribute(XMLConstants.LOC_ATR_ERROR, String.valueOf(errorCode));
	}
	
	private void addImei(Element baseTag, String imei)
	{
		baseTag.setAttribute(XMLConstants.LOC_ATR_ID, imei);
	}
	
	private void addGsmAttributes(Element baseTag, GsmLocInfo locData)
	{
		baseTag.setAttribute(XMLConstants.RAW_GSM_CID, String.valueOf(locData.getCid()));
		baseTag.setAttribute(XMLConstants.RAW_GSM_LAC, String.valueOf(locData.getLac()));
		baseTag.setAttribute(XMLConstants.RAW_GSM_MNC, String.valueOf(locData.getMnc()));
		baseTag.setAttribute(XMLConstants.RAW_GSM_MCC, String.valueOf(locData.getMcc()));
	}
	
	/**
	 * Returns whichever code the most recent failing call left, or 0 if none has failed.
	 */
	public int getErorCode()
	{
		return errorCode;
	}
		
	/**
	 * Function to create config request XML  
	 * */
	public static String getConfigRequest(String akey, String token, String macAddress)
	{
		// Static, so it never touches errorCode; failures are only printed and the method returns
		// an empty string. Each setting element holds only an id and no value, naming a setting
		// the request asks for.
		DocumentBuilder documentBuilder = null;
		Document document = null;
		StringWriter writer = null;
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		
		try 
		{
			documentBuilder = documentFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			
			Element rootElement = document.createElement("conf_req");
			rootElement.setAttribute(XMLConstants.LIC_AKEY, akey);
			rootElement.setAttribute(XMLConstants.LIC_TOKEN, token);
			rootElement.setAttribute(XMLConstants.MAC_ADDRESS, macAddress);
			
			Element setting = null;
			Element settings = document.createElement("settings");
			
			setting = document.createElement("setting");
			setting.setAttribute("id", "engine_url");
			settings.appendChild(setting);
			
			setting = document.createElement("setting");
			setting.setAttribute("id", "engine_ip_url");
			settings.appendChild(setting);
			
			setting = document.createElement("setting");
			setting.setAttribute("id", "detect_ip_by_engine");
			settings.appendChild(setting);
			
			setting = document.createElement("setting");
			setting.setAttribute("id", "G_method_url");
			settings.appendChild(setting);
			
			rootElement.appendChild(settings);			
			// The root is attached after its subtree is built; attaching it earlier would give the
			// same output.
			document.appendChild(rootElement);
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance(); 			
			Transformer tr = transformerFactory.newTransformer(); 			
			writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			DOMSource source = new DOMSource(document);
			tr.transform(source, result);
			
		}
		catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
		} 
		catch (TransformerConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (TransformerException e)
		{
			e.printStackTrace();
		}
		
		return writer==null ? "" : writer.toString();
	}

}
