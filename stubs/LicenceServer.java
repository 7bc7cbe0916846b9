// Stand-in for the licence server: an HTTP server on a loopback port (the argument) that refuses
// every request with 403, printing its path and body. It makes no installation-id and no licence.

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class LicenceServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("Refused " + exchange.getRequestURI().getPath() + ": " + body);
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Licence server stand-in refusing every request on " + server.getAddress());
	}
}
