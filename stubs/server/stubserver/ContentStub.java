package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the content update server (https://tourapp.example) and the statistics endpoint
 * (https://stats.example/statistics), for tests and the start run.
 *
 * get_updates answers the list of packages to download, one "url#size#target" line each, decided
 * from the request: an app version (versionName) older than MIN_VERSION gets "invalid_version";
 * "first_run" and "change_language" get the main package of the language (target 0) and each of its
 * content packages (target 6_N); any other event gets only what is newer than the request's
 * content_version (the main package by "content_version" of common/config.gh, package N by its
 * "version" file). The zips are built on request from stubs/server/content: the main package from
 * common/ and <lang>/ without <lang>/packages/, package N from <lang>/packages/N/.
 */
public final class ContentStub {

	static final String MIN_VERSION = "1.0";

	private static final String BASE = "https://tourapp.example/content/";

	private static final Path CONTENT = Paths.get("stubs/server/content");

	private static final Pattern MAIN_ZIP = Pattern.compile("/content/([a-z]{2})\\.zip");

	private static final Pattern PACKAGE_ZIP = Pattern.compile("/content/([a-z]{2})/(\\d+)\\.zip");

	/** The statistics posts received since install(), oldest first, each as its form fields. */
	public static final List<Map<String, String>> STATISTICS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private ContentStub() {
	}

	/** Registers the update list, the package zips and the statistics endpoint, forgetting earlier posts. */
	public static void install() {
		STATISTICS.clear();
		StubServers.register("tourapp.example/get_updates", ContentStub::updates);
		StubServers.register("tourapp.example/content/", ContentStub::serveZip);
		StubServers.register("stats.example/statistics", exchange -> {
			STATISTICS.add(StubServers.params(exchange));
			StubServers.send(exchange, 200, "OK");
		});
	}

	private static void updates(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServers.params(exchange);
		String lang = String.valueOf(params.get("lang"));
		if (compareVersions(String.valueOf(params.get("version")), MIN_VERSION) < 0) {
			StubServers.send(exchange, 200, "invalid_version");
			return;
		}
		if (!lang.matches("[a-z]{2}") || !Files.isDirectory(CONTENT.resolve(lang))) {
			StubServers.send(exchange, 404, "no content for " + lang);
			return;
		}
		String event = params.get("event");
		boolean everything = "first_run".equals(event) || "change_language".equals(event);
		int have = number(params.get("content_version"));

		StringBuilder list = new StringBuilder();
		if (everything || contentVersion() > have) {
			line(list, BASE + lang + ".zip", mainZip(lang), "0");
		}
		Path packages = CONTENT.resolve(lang).resolve("packages");
		if (Files.isDirectory(packages)) {
			List<Integer> ids = new ArrayList<Integer>();
			try (Stream<Path> folders = Files.list(packages)) {
				folders.filter(p -> p.getFileName().toString().matches("\\d+"))
						.forEach(p -> ids.add(Integer.valueOf(p.getFileName().toString())));
			}
			Collections.sort(ids);
			for (int id : ids) {
				Path folder = packages.resolve(String.valueOf(id));
				Path version = folder.resolve("version");
				if (everything || (Files.exists(version) && number(Files.readString(version)) > have)) {
					line(list, BASE + lang + "/" + id + ".zip", zip(folder), "6_" + id);
				}
			}
		}
		StubServers.send(exchange, 200, list.toString());
	}

	private static void line(StringBuilder list, String url, byte[] zip, String target) {
		list.append(url).append('#').append(zip.length).append('#').append(target).append('\n');
	}

	private static void serveZip(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher main = MAIN_ZIP.matcher(path);
		Matcher pack = PACKAGE_ZIP.matcher(path);
		if (main.matches() && Files.isDirectory(CONTENT.resolve(main.group(1)))) {
			StubServers.send(exchange, 200, mainZip(main.group(1)));
		} else if (pack.matches() && Files.isDirectory(CONTENT.resolve(pack.group(1) + "/packages/" + pack.group(2)))) {
			StubServers.send(exchange, 200, zip(CONTENT.resolve(pack.group(1) + "/packages/" + pack.group(2))));
		} else {
			StubServers.send(exchange, 404, "no package " + path);
		}
	}

	private static byte[] mainZip(String lang) throws IOException {
		return zip(CONTENT.resolve("common"), CONTENT.resolve(lang));
	}

	/** Every file under the folders, named relative to its folder; a language's packages/ stay out. */
	private static byte[] zip(Path... roots) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path root : roots) {
				Map<String, Path> files = new TreeMap<String, Path>();
				try (Stream<Path> walk = Files.walk(root)) {
					walk.filter(Files::isRegularFile).forEach(p -> files.put(root.relativize(p).toString().replace('\\', '/'), p));
				}
				for (Map.Entry<String, Path> file : files.entrySet()) {
					if (roots.length > 1 && file.getKey().startsWith("packages/")) {
						continue;
					}
					zip.putNextEntry(new ZipEntry(file.getKey()));
					zip.write(Files.readAllBytes(file.getValue()));
					zip.closeEntry();
				}
			}
		}
		return bytes.toByteArray();
	}

	/** "content_version" of the common content config, 0 when it has none. */
	private static int contentVersion() throws IOException {
		String config = new String(Files.readAllBytes(CONTENT.resolve("common/config.gh")), StandardCharsets.UTF_8);
		JsonElement version = JsonParser.parseString(config).getAsJsonObject().get("content_version");
		return version == null ? 0 : number(version.getAsString());
	}

	private static int number(String text) {
		try {
			return text == null ? 0 : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Compares dotted versions part by part as numbers: "0.9" is older than "1.0". */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}
}
