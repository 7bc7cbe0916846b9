package telnolor.licence;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import telnolor.server.XMPPServer;

/**
 * An HTTP server on a loopback port that the licence-server-url setting points at: it records
 * each request as path and body, and answers each with status (Retry-After: 30 on a 429) and reply.
 */
class TestServer
		implements AutoCloseable {

	final List<String> requests = new CopyOnWriteArrayList<>();
	final String url;
	/**
	 * The default 403 means tests that set nothing see every request refused. Both fields are
	 * volatile because the handler runs on the server's thread.
	 */
	volatile int status = 403;
	volatile String reply = "";
	private final HttpServer server;

	TestServer() throws IOException {
		// Port 0 picks a free port, and the url is read from it after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (status == 429) {
				exchange.getResponseHeaders().add("Retry-After", "30");
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			// A zero length makes HttpServer use chunked encoding, so an empty reply still ends
			// properly.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set here, so the server must be made before startHost.
		System.setProperty("licence-server-url", url);
	}

	/**
	 * Starts the host with module and vhost a.example, the id given only as the installation-id
	 * setting, and waits for the daily task's first run to fetch it: the library calls in from
	 * that thread alone.
	 */
	static void startHost(String module, String installationId) throws Exception {
		// Removing the file leaves the system property as the only source of the id.
		Files.deleteIfExists(Paths.get("etc/installation-id"));
		System.setProperty("installation-id", installationId);
		XMPPServer.main(new String[]{module, "a.example"});
		// This loop has no timeout of its own; it relies on the tests' timeouts.
		while (LicenceChecker.getInstallationId() == null) {
			Thread.sleep(10);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
