package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the VelveTec verification server (the address VelveTecMonitor.updateUserData and
 * setCredentials give ConnectionManager), on this machine. It reads the posted request XML: keys
 * it did not issue answer error_code 1 / no_client; ?action=get_keys issues a new key pair; a
 * location (gps, wifi or gsm element) inside its allowed area answers error_code 0, outside or
 * missing 1 with a message. Answers carry client_id (the client's uid), sdk_version and
 * gc_transaction.
 */
public class VerificationServer {

	/** The request XML of each verification, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private final HttpServer server;
	private final double latitude, longitude, radius;
	private final Map<String, String> keys = new ConcurrentHashMap<String, String>();
	/** The uid of each client told no_client, by MAC address, for its get_keys. */
	private final Map<String, String> clients = new ConcurrentHashMap<String, String>();

	/** Allows the area within radius metres of latitude, longitude. */
	public VerificationServer(double latitude, double longitude, double radius) throws IOException {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/engine", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/engine";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> answer = new LinkedHashMap<String, String>();
		String query = exchange.getRequestURI().getQuery();
		try {
			if (query != null && query.startsWith("action=get_keys")) {
				String mac = query.replaceAll(".*mac_address=", "");
				String akey = UUID.randomUUID().toString(), skey = UUID.randomUUID().toString();
				keys.put(akey, skey);
				answer.put("error_code", "1");
				answer.put("error_message", "New keys issued. Request the verification again.");
				answer.put("akey", akey);
				answer.put("skey", skey);
				answer.put("client_id", clients.getOrDefault(mac, ""));
			} else {
				String xml = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				requests.add(xml);
				Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
				String uid = text(data, "uid");
				answer.put("client_id", uid);
				if (!text(data, "skey").equals(keys.get(text(data, "akey")))) {
					clients.put(text(data, "mac"), uid);
					answer.put("error_code", "1");
					answer.put("error_message", "no_client");
				} else {
					Element fix = fix(data.getOwnerDocument());
					if (fix == null) {
						answer.put("error_code", "1");
						answer.put("error_message", "Location not shared.");
					} else if (Area.distance(latitude, longitude, Double.parseDouble(fix.getAttribute("lat")),
							Double.parseDouble(fix.getAttribute("lon"))) <= radius) {
						answer.put("error_code", "0");
					} else {
						answer.put("error_code", "1");
						answer.put("error_message", "Location outside the allowed area.");
					}
				}
			}
		} catch (Exception e) {
			answer.put("error_code", "8");
			answer.put("error_message", "Unreadable request: " + e.getMessage());
		}
		answer.put("sdk_version", "2.1.3.7");
		answer.put("gc_transaction", UUID.randomUUID().toString());
		StringBuilder xml = new StringBuilder("<data>");
		for (Map.Entry<String, String> entry : answer.entrySet()) {
			xml.append('<').append(entry.getKey()).append('>').append(entry.getValue().replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(entry.getKey()).append('>');
		}
		byte[] body = xml.append("</data>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String text(Element data, String name) {
		NodeList nodes = data.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	/** The first fix of the request: gps, else wifi, else gsm. */
	private static Element fix(Document request) {
		for (String name : new String[] { "gps", "wifi", "gsm" }) {
			NodeList nodes = request.getElementsByTagName(name);
			for (int i = 0; i < nodes.getLength(); i++) {
				if (((Element) nodes.item(i)).hasAttribute("lat")) {
					return (Element) nodes.item(i);
				}
			}
		}
		return null;
	}
}
