package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in, on this machine, for the two services BLSController talks to:
 * - the BLS location service (setLocationServiceUrl): StartPlayerTracking issues a tracking ID,
 *   TrackPlayer answers for the IDs it issued and an error with no ID for others. The status comes
 *   from the posted form: a fix coarser than requiredAccuracy is NeedsVelveTec, whatever
 *   "geocomply" holds (it issues no VelveTec licence, "license" is always empty, so no VelveTec
 *   data that it could accept exists); a fix inside the allowed area is InRange, outside NotInRange.
 * - the licence service (setLicenceServiceUrl): refuses every operator, with an error and an empty
 *   licence.
 */
public class BlsServer {

	/** Each request, as its path and, after a blank, its body. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private final HttpServer server;
	private final double latitude, longitude, radius, requiredAccuracy;
	private final int nextRequestIn;
	private final Set<String> trackingIds = ConcurrentHashMap.newKeySet();

	/**
	 * Allows the area within radius metres of latitude, longitude, asks for fixes of at least
	 * requiredAccuracy metres and for the next request in nextRequestIn seconds.
	 */
	public BlsServer(double latitude, double longitude, double radius, double requiredAccuracy, int nextRequestIn) throws IOException {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.requiredAccuracy = requiredAccuracy;
		this.nextRequestIn = nextRequestIn;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/bls/", this::track);
		server.createContext("/licence", this::licence);
		server.start();
	}

	public String getLocationServiceUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/bls/";
	}

	public String getLicenceServiceUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/licence?operatorID=";
	}

	public void stop() {
		server.stop(0);
	}

	private void track(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(path + "\n\n" + body);
		String[] route = path.substring("/bls/".length()).split("/");
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			form.put(field[0], field.length > 1 ? field[1] : "");
		}
		try {
			JSONObject answer = new JSONObject();
			String trackingId = "";
			if (route[0].equals("StartPlayerTracking") && route.length == 5) {
				trackingId = UUID.randomUUID().toString();
				trackingIds.add(trackingId);
			} else if (route[0].equals("TrackPlayer") && route.length == 4 && trackingIds.contains(route[3])) {
				trackingId = route[3];
			}
			if (trackingId.isEmpty()) {
				answer.put("errors", new JSONArray().put(error("404", "Unknown route or tracking ID.")));
			} else {
				double lat = number(form.get("latitude")), lon = number(form.get("longitude"));
				answer.put("errors", new JSONArray().put(error("0", "")));
				if (number(form.get("accuracy")) > requiredAccuracy) {
					answer.put("status", "NeedsVelveTec");
				} else {
					answer.put("status", Area.distance(latitude, longitude, lat, lon) <= radius ? "InRange" : "NotInRange");
				}
			}
			answer.put("trackingID", trackingId);
			answer.put("trackingIDSlidingTTL", 1800);
			answer.put("nextRequestIn", nextRequestIn);
			answer.put("license", "");
			answer.put("securityToken", UUID.randomUUID().toString());
			answer.put("requiredLocationAccuracy", requiredAccuracy);
			send(exchange, trackingId.isEmpty() ? 404 : 200, answer);
		} catch (JSONException | NumberFormatException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
		}
	}

	private void licence(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI().toString());
		try {
			JSONObject answer = new JSONObject().put("license", "")
					.put("errors", new JSONArray().put(error("403", "No VelveTec licence for this operator.")));
			send(exchange, 403, answer);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static JSONObject error(String code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message);
	}

	/** A number of the form, written with a decimal point or comma. */
	private static double number(String value) {
		return Double.parseDouble(value.replace(',', '.'));
	}

	private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
