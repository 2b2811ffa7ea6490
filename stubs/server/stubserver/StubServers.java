package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers, for tests and the start run only: one HTTP (80) and one HTTPS
 * (443) server on this machine's loopback. The JVM resolves the host names the app's URLs use to
 * 127.0.0.1 through stubs/server/hosts (jdk.net.hosts.file) and trusts stubs/server/stub.p12, so
 * the app's URLs stay as written. Each stub registers its handlers under "host/path-prefix"; a
 * request goes to the longest matching prefix.
 */
public final class StubServers {

	private static final Map<String, HttpHandler> ROUTES = new TreeMap<String, HttpHandler>();

	private static HttpServer http;

	private static HttpsServer https;

	private StubServers() {
	}

	public static synchronized void register(String hostAndPath, HttpHandler handler) {
		ROUTES.put(hostAndPath, handler);
	}

	/** Starts both servers once; later calls only keep them running. */
	public static synchronized void start() throws Exception {
		if (http != null) {
			return;
		}
		HttpHandler dispatcher = StubServers::dispatch;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", dispatcher);
		http.start();
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", dispatcher);
		https.start();
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String target = (host == null ? "" : host.replaceFirst(":\\d+$", "")) + exchange.getRequestURI().getPath();
		HttpHandler handler = null;
		String best = "";
		synchronized (StubServers.class) {
			for (Map.Entry<String, HttpHandler> route : ROUTES.entrySet()) {
				if (target.startsWith(route.getKey()) && route.getKey().length() > best.length()) {
					best = route.getKey();
					handler = route.getValue();
				}
			}
		}
		try {
			if (handler == null) {
				send(exchange, 404, "no stub for " + target);
			} else {
				handler.handle(exchange);
			}
		} catch (RuntimeException | IOException e) {
			send(exchange, 500, String.valueOf(e));
		}
	}

	/** Answers with the text as UTF-8. */
	public static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** The request body (form posts) or the query, decoded into a map. */
	public static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new TreeMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				params.put(java.net.URLDecoder.decode(part.substring(0, eq), "UTF-8"),
						java.net.URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
