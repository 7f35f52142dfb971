package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's content server, on this machine at the port of the app's contentServer
 * setting: serves category lists (/category/KEY), content items (/item/CID) and logos
 * (/logos/NAME) from its data files under content/ on the class path; 404 for keys it has no file
 * for, 400 for a request without a session.
 */
public class ContentServer {

	public static final int PORT = 8480;
	/** The paths answered, in order. */
	public static final List<String> requested = new CopyOnWriteArrayList<String>();

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		requested.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String query = exchange.getRequestURI().getQuery();
				InputStream data = ContentServer.class.getResourceAsStream("/content" + path + (path.startsWith("/logos/") ? "" : ".xml"));
				if (!path.startsWith("/logos/") && (query == null || !query.startsWith("session="))) {
					exchange.sendResponseHeaders(400, -1);
				} else if (data == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] body = data.readAllBytes();
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				exchange.close();
				requested.add(path);
			}
		});
		server.start();
	}

	public static synchronized void stop() {
		server.stop(0);
	}
}
