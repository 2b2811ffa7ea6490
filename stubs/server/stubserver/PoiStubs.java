package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the guide's POI servers, for tests and the start run: the rating endpoint
 * (tourapp.example/get_poi_review: "score,count" of a POI from the stored reviews; it takes the
 * app's posted view statistics), the review page (tourapp.example/poi_review: a form whose submit
 * stores the review and leads to the app's close_review / empty_review callback), the original
 * images (img.tourapp.example/giant/<id>.jpg) and a voting page with its vote endpoint
 * (tourapp.example/voting/: the vote data comes XOR-ed with the page's token, as
 * app.web.XorCipher.encrypt does, and Base64 encoded).
 */
public final class PoiStubs {

	/** One stored review: {row id, POI id, score 1-5}. */
	public static final List<int[]> REVIEWS = new ArrayList<int[]>();

	/** The statistics the rating requests carried, in order. */
	public static final List<String> STATISTICS = new ArrayList<String>();

	/** Votes per "voting/target". */
	public static final Map<String, Integer> VOTES = new TreeMap<String, Integer>();

	/** Original images served, per picture id. */
	public static final Map<String, Integer> IMAGE_DOWNLOADS = new TreeMap<String, Integer>();

	/** Tokens the voting page gave out, with their voting. */
	private static final Map<String, String> TOKENS = new HashMap<String, String>();

	private static final String[] TARGETS = {"knight", "archer"};

	private PoiStubs() {
	}

	public static void install() {
		StubServers.register("tourapp.example/get_poi_review", PoiStubs::rating);
		StubServers.register("tourapp.example/poi_review", PoiStubs::reviewPage);
		StubServers.register("tourapp.example/poi_review/save", PoiStubs::saveReview);
		StubServers.register("img.tourapp.example/giant/", PoiStubs::image);
		StubServers.register("tourapp.example/voting/page", PoiStubs::votingPage);
		StubServers.register("tourapp.example/voting/rest/vote", PoiStubs::vote);
	}

	private static void rating(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServers.params(exchange);
		int poiId = Integer.parseInt(params.get("id"));
		int count = 0;
		int sum = 0;
		synchronized (PoiStubs.class) {
			STATISTICS.add(params.get("stat"));
			for (int[] review : REVIEWS) {
				if (review[1] == poiId) {
					count++;
					sum += review[2];
				}
			}
		}
		int score = count == 0 ? 0 : Math.round((float) sum / count);
		StubServers.send(exchange, 200, score + "," + count);
	}

	private static void reviewPage(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServers.params(exchange);
		StringBuilder page = new StringBuilder("<html><body><form action=\"/poi_review/save\" method=\"get\">");
		for (String name : new String[] {"id", "rowid", "schema"}) {
			page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
					.append(escape(params.get(name))).append("\"/>");
		}
		page.append("<select name=\"score\"><option value=\"\">-</option>");
		for (int score = 1; score <= 5; score++) {
			page.append("<option>").append(score).append("</option>");
		}
		page.append("</select><textarea name=\"text\"></textarea><input type=\"submit\"/></form></body></html>");
		StubServers.send(exchange, 200, page.toString());
	}

	/** Stores the review (a known row id is updated) and redirects to the app's callback. */
	private static void saveReview(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServers.params(exchange);
		String schema = params.getOrDefault("schema", "guideathand");
		String score = params.getOrDefault("score", "");
		String callback;
		if (!score.matches("[1-5]")) {
			callback = schema + "://empty_review?message=" + URLEncoder.encode("Choose a score first.", "UTF-8");
		} else {
			int rowId = Integer.parseInt(params.getOrDefault("rowid", "0"));
			int poiId = Integer.parseInt(params.get("id"));
			synchronized (PoiStubs.class) {
				int[] row = null;
				for (int[] review : REVIEWS) {
					if (review[0] == rowId && review[1] == poiId) {
						row = review;
					}
				}
				if (row == null) {
					row = new int[] {REVIEWS.size() + 1, poiId, 0};
					REVIEWS.add(row);
				}
				row[2] = Integer.parseInt(score);
				callback = schema + "://close_review?rowid=" + row[0];
			}
		}
		exchange.getResponseHeaders().set("Location", callback);
		StubServers.send(exchange, 302, "");
	}

	/** A small JPEG of one colour, set by the picture id. */
	private static void image(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/giant/".length());
		if (!name.matches("[0-9]+\\.jpg")) {
			StubServers.send(exchange, 404, "no such image");
			return;
		}
		String id = name.substring(0, name.length() - 4);
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color((int) (Long.parseLong(id) * 40503L) & 0xffffff));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		synchronized (PoiStubs.class) {
			IMAGE_DOWNLOADS.merge(id, 1, Integer::sum);
		}
		StubServers.send(exchange, 200, out.toByteArray());
	}

	/** The voting page of a device: a new token and one vote link per target. */
	private static void votingPage(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServers.params(exchange);
		String voting = params.getOrDefault("voting", "1");
		byte[] random = new byte[8];
		new SecureRandom().nextBytes(random);
		StringBuilder token = new StringBuilder();
		for (byte b : random) {
			token.append(String.format("%02x", b));
		}
		synchronized (PoiStubs.class) {
			TOKENS.put(token.toString(), voting);
		}
		String base = URLEncoder.encode("https://tourapp.example/voting/", "UTF-8");
		StringBuilder page = new StringBuilder("<html><body>");
		for (String target : TARGETS) {
			page.append("<a href=\"guideathand://vote?token=").append(token).append("&amp;target=").append(target)
					.append("&amp;voting=").append(voting).append("&amp;url=").append(base).append("\">")
					.append(target).append("</a>");
		}
		StubServers.send(exchange, 200, page.append("</body></html>").toString());
	}

	/** Finds the given token whose key decrypts data into "token=<it>&target=..&score=..", and counts the vote. */
	private static void vote(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServers.params(exchange);
		byte[] data = Base64.getDecoder().decode(params.getOrDefault("data", ""));
		String voting = params.get("voting");
		String message = "The vote is not valid.";
		synchronized (PoiStubs.class) {
			for (Map.Entry<String, String> issued : TOKENS.entrySet()) {
				String plain = new String(xor(data, issued.getKey().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
				if (!issued.getValue().equals(voting) || !plain.startsWith("token=" + issued.getKey() + "&")) {
					continue;
				}
				Map<String, String> fields = new HashMap<String, String>();
				for (String field : plain.split("&")) {
					String[] pair = field.split("=", 2);
					fields.put(pair[0], pair.length > 1 ? pair[1] : "");
				}
				String target = fields.get("target");
				int score = Integer.parseInt(fields.getOrDefault("score", "0"));
				int total = VOTES.merge(voting + "/" + target, score, Integer::sum);
				message = "Thank you! " + target + " has " + total + " votes.";
				break;
			}
		}
		StubServers.send(exchange, 200, "{\"message\": \"" + message + "\"}");
	}

	private static byte[] xor(byte[] data, byte[] key) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return result;
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
