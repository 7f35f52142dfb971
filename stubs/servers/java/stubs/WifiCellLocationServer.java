/*
 * Builds its table once, at construction, from the lines of locations/known.txt that do not start
 * with '#', each a key followed by lat, lng and accuracy. For each request it averages the
 * positions of the known access points and takes the largest of their accuracies, or else takes
 * the first known cell tower, and it sends every answer, errors included, with status 200.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Wi-Fi/cell location service that WifiGsmLocationService posts to, on this
 * machine. It locates from its data file locations/known.txt: the mean of the known access points
 * of the request, else its first known cell tower, answering {"location":{"lat","lng"},"accuracy"};
 * with none known, or a request it cannot read, an {"error":{"code","message"}} object.
 */
public class WifiCellLocationServer {

	private final HttpServer server;
	/** lat, lng and accuracy by "wifi MAC" or "cell mcc mnc lac cid". */
	private final Map<String, double[]> known = new HashMap<String, double[]>();

	public WifiCellLocationServer() throws IOException {
		BufferedReader data = new BufferedReader(new InputStreamReader(
				WifiCellLocationServer.class.getResourceAsStream("/locations/known.txt"), StandardCharsets.UTF_8));
		for (String line; (line = data.readLine()) != null;) {
			if (!line.startsWith("#")) {
				String[] field = line.trim().split("\\s+");
				int n = field.length;
				known.put(String.join(" ", java.util.Arrays.copyOf(field, n - 3)), new double[] {
						Double.parseDouble(field[n - 3]), Double.parseDouble(field[n - 2]), Double.parseDouble(field[n - 1]) });
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/geolocate", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/geolocate";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			double lat = 0, lng = 0, accuracy = 0;
			int found = 0;
			JSONArray wifi = request.optJSONArray("wifiAccessPoints");
			for (int i = 0; wifi != null && i < wifi.length(); i++) {
				double[] place = known.get("wifi " + wifi.getJSONObject(i).getString("macAddress").toUpperCase());
				if (place != null) {
					lat += place[0];
					lng += place[1];
					accuracy = Math.max(accuracy, place[2]);
					found++;
				}
			}
			JSONArray cells = request.optJSONArray("cellTowers");
			for (int i = 0; found == 0 && cells != null && i < cells.length(); i++) {
				JSONObject cell = cells.getJSONObject(i);
				double[] place = known.get("cell " + cell.optInt("mobileCountryCode") + " " + cell.optInt("mobileNetworkCode")
						+ " " + cell.optInt("locationAreaCode") + " " + cell.optInt("cellId"));
				if (place != null) {
					lat = place[0];
					lng = place[1];
					accuracy = place[2];
					found = 1;
				}
			}
			if (found == 0) {
				answer.put("error", new JSONObject().put("code", 404).put("message", "No known access point or cell tower."));
			} else {
				answer.put("location", new JSONObject().put("lat", lat / found).put("lng", lng / found));
				answer.put("accuracy", accuracy);
			}
		} catch (JSONException e) {
			answer = new JSONObject();
			try {
				answer.put("error", new JSONObject().put("code", 400).put("message", "Parse error."));
			} catch (JSONException ignored) {
			}
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
