/*
 * Stand-in for the outside ad server, used by the README's example and the tests; it is not that
 * server and decides nothing about ads. On a loopback port it answers every request from the files
 * of a folder, and logs the request (path and query).
 *
 * GET /a/b?query answers with the file a/b of the folder, or 404 when there is none. A file
 * a/b.head beside it holds header lines to send with the answer, such as
 * "MEZZO_ENGINE_VERSION: 2"; a line "Status: 500" there sets the HTTP status (200 otherwise).
 *
 * Alone: java adserver.AdServer <folder> <port>
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {

	private final File root;
	private final HttpServer server;
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private AdServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/**
	 * Serves the folder on a loopback port, 0 for any free one
	 */
	public static AdServer start(File root, int port) throws IOException {
		return new AdServer(root, port);
	}

	/**
	 * The base URL, for ShareUtil.Domain
	 */
	public String url() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
	}

	/**
	 * Every request so far, as "path?query"
	 */
	public List<String> requests() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		String request = path + (query != null ? "?" + query : "");
		log.add(request);
		System.out.println("[ad server] " + exchange.getRequestMethod() + " " + request);

		File file = new File(root, path);
		File head = new File(root, path + ".head");
		int status = file.isFile() ? 200 : 404;
		if (head.isFile()) {
			for (String line : Files.readAllLines(head.toPath())) {
				int colon = line.indexOf(':');
				if (colon <= 0) {
					continue;
				}
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("Status")) {
					status = Integer.parseInt(value);
				} else {
					exchange.getResponseHeaders().add(name, value);
				}
			}
		}

		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		AdServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("[ad server] serving " + args[0] + " at " + server.url());
	}
}
