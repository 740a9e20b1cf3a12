// Stand-in for the store's app details page, which can't be reached here: a small local server.
// Usage: java stubs/store/StoreServer.java PORT appId=version [appId=version ...]
// GET /store/apps/details?id=<appId> serves a page where LLActivity's selector finds the version;
// an id it was not given gets 404.
package store;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class StoreServer
{
	public static HttpServer start(int port, String... pairs) throws Exception {
		final Map<String, String> versions = new HashMap<>();
		for (String pair : pairs) {
			String[] parts = pair.split("=", 2);
			versions.put(parts[0], parts[1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/store/apps/details", exchange -> {
			String id = null;
			String query = exchange.getRequestURI().getRawQuery();
			for (String param : query == null ? new String[0] : query.split("&"))
				if (param.startsWith("id="))
					id = URLDecoder.decode(param.substring(3), StandardCharsets.UTF_8);
			String version = versions.get(id);
			// Serves only this fixed markup around the version, unlike the real store page, whose
			// layout is far larger.
			byte[] body = (version == null ? "Not found" : "<html><body><div><p></p><p></p><p></p>"
					+ "<div class=\"hAyfc\"><span></span><span><div><span>" + version
					+ "</span></div></span></div></div></body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Store stand-in on http://127.0.0.1:" + args[0] + "/store/apps/details?id=");
	}
}
