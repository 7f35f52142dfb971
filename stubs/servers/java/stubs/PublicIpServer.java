package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the public-IP service that TrueIp asks (VelveTecLocator.setTrueIpServiceUrl), on
 * this machine: answers the caller's address as plain text.
 */
public class PublicIpServer {

	private final HttpServer server;

	public PublicIpServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ip", exchange -> {
			byte[] body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ip";
	}

	public void stop() {
		server.stop(0);
	}
}
