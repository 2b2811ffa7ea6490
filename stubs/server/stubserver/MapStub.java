package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app makers' map servers: the tile server (https://tiles.tourapp.example/<zoom>/<x>/<y>.png,
 * a small PNG whose colour depends on zoom, x and y; zooms above MAX_ZOOM are not served) and the map archives
 * that maps.gh of the sample content names (https://tourapp.example/maps/<name>), built on request from the
 * map's bounds: a ".zip" of <zoom>/<x>/<y>.png tiles, or a ".db" SQLite file with a table
 * tiles(zoom, row, col, image), row being y and col x.
 */
public final class MapStub {

	static final int MAX_ZOOM = 18;

	private static final int TILE_PIXELS = 16;

	/** While set (by a test), tile requests wait, at most 10 s, so that a download can be paused half-way. */
	private static volatile boolean tilesHeld = false;

	private static final String MANIFEST = "stubs/server/content/common/maps.gh";

	private MapStub() {
	}

	public static void install() {
		tilesHeld = false;
		StubServers.register("tiles.tourapp.example/", MapStub::tile);
		StubServers.register("tourapp.example/maps/", MapStub::archive);
	}

	private static void tile(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().replaceFirst("\\.png$", "").split("/");
		try {
			int zoom = Integer.parseInt(parts[1]);
			int x = Integer.parseInt(parts[2]);
			int y = Integer.parseInt(parts[3]);
			if (parts.length != 4 || zoom > MAX_ZOOM || x < 0 || y < 0 || x >= 1 << zoom || y >= 1 << zoom) {
				StubServers.send(exchange, 404, "no tile " + exchange.getRequestURI());
				return;
			}
			for (int waited = 0; tilesHeld && waited < 10000; waited += 10) {
				Thread.sleep(10);
			}
			StubServers.send(exchange, 200, renderTile(zoom, x, y));
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			StubServers.send(exchange, 404, "no tile " + exchange.getRequestURI());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void holdTiles(boolean hold) {
		tilesHeld = hold;
	}

	static byte[] renderTile(int zoom, int x, int y) throws IOException {
		BufferedImage image = new BufferedImage(TILE_PIXELS, TILE_PIXELS, BufferedImage.TYPE_INT_RGB);
		Color colour = new Color((x * 37) & 255, (y * 53) & 255, (zoom * 13) & 255);
		for (int i = 0; i < TILE_PIXELS; i++) {
			for (int j = 0; j < TILE_PIXELS; j++) {
				image.setRGB(i, j, colour.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void archive(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JsonObject map = null;
		try (Reader reader = Files.newBufferedReader(Paths.get(MANIFEST), StandardCharsets.UTF_8)) {
			for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("maps")) {
				if (element.getAsJsonObject().get("url").getAsString().endsWith(path)) {
					map = element.getAsJsonObject();
				}
			}
		}
		if (map == null || !(path.endsWith(".zip") || path.endsWith(".db"))) {
			StubServers.send(exchange, 404, "no map archive " + path);
			return;
		}
		List<int[]> tiles = new ArrayList<int[]>();
		for (JsonElement element : map.getAsJsonArray("bounds")) {
			JsonObject b = element.getAsJsonObject();
			for (int x = b.get("minx").getAsInt(); x <= b.get("maxx").getAsInt(); x++) {
				for (int y = b.get("miny").getAsInt(); y <= b.get("maxy").getAsInt(); y++) {
					tiles.add(new int[] {b.get("zoom").getAsInt(), x, y});
				}
			}
		}
		StubServers.send(exchange, 200, path.endsWith(".zip") ? zip(tiles) : tileDatabase(tiles));
	}

	private static byte[] zip(List<int[]> tiles) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int[] t : tiles) {
				out.putNextEntry(new ZipEntry(t[0] + "/" + t[1] + "/" + t[2] + ".png"));
				out.write(renderTile(t[0], t[1], t[2]));
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * A two-page SQLite 3 file: page 1 holds the schema table with one row (the tiles table, root page 2),
	 * page 2 is the tiles table as one leaf page of (zoom, row, col, image) records.
	 */
	private static byte[] tileDatabase(List<int[]> tiles) throws IOException {
		int pageSize = 4096;
		ByteBuffer file = ByteBuffer.allocate(pageSize * 2);
		file.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII));
		file.putShort((short) pageSize).put((byte) 1).put((byte) 1).put((byte) 0);
		file.put((byte) 64).put((byte) 32).put((byte) 32);
		// Fixed header values: change counter 1, two pages, no freelist, schema cookie 1 and
		// schema format 4. A file that SQLite itself writes changes the counter and the cookie as
		// the database changes.
		file.putInt(1).putInt(2).putInt(0).putInt(0).putInt(1).putInt(4);
		file.putInt(56, 1);
		file.putInt(92, 1).putInt(96, 3046001);
		List<byte[]> schema = new ArrayList<byte[]>();
		schema.add(record(new Object[] {"table", "tiles", "tiles", 2,
				"CREATE TABLE tiles (zoom INTEGER, row INTEGER, col INTEGER, image BLOB)"}));
		leafPage(file, 0, 100, pageSize, schema);
		List<byte[]> rows = new ArrayList<byte[]>();
		for (int[] t : tiles) {
			rows.add(record(new Object[] {t[0], t[2], t[1], renderTile(t[0], t[1], t[2])}));
		}
		leafPage(file, pageSize, 0, pageSize, rows);
		return file.array();
	}

	/** Writes a table leaf page; cells go from the end of the page downwards, rowids counting from 1. */
	private static void leafPage(ByteBuffer file, int pageStart, int headerOffset, int pageSize, List<byte[]> records)
			throws IOException {
		int contentStart = pageSize;
		int pointer = pageStart + headerOffset + 8;
		for (int i = 0; i < records.size(); i++) {
			ByteArrayOutputStream cell = new ByteArrayOutputStream();
			varint(cell, records.get(i).length);
			varint(cell, i + 1);
			cell.write(records.get(i));
			contentStart -= cell.size();
			// Every record must fit one 4096-byte leaf page. SQLite splits a growing table into
			// more pages or spills large cells to overflow pages; here the archive is refused with
			// an IOException instead.
			if (contentStart < headerOffset + 8 + 2 * records.size()) {
				throw new IOException("map archive too large for one page");
			}
			file.position(pageStart + contentStart);
			file.put(cell.toByteArray());
			file.putShort(pointer, (short) contentStart);
			pointer += 2;
		}
		int header = pageStart + headerOffset;
		file.put(header, (byte) 0x0D);
		file.putShort(header + 3, (short) records.size());
		file.putShort(header + 5, (short) contentStart);
	}

	/** A record: header of serial types (int32, text or blob), then the values. */
	private static byte[] record(Object[] values) throws IOException {
		ByteArrayOutputStream types = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Object value : values) {
			if (value instanceof Integer) {
				// Every integer is stored as serial type 4, four big-endian bytes. SQLite itself
				// picks the smallest type that fits, so a zoom of 3 would take one byte there and
				// takes four here.
				varint(types, 4);
				body.write(ByteBuffer.allocate(4).putInt((Integer) value).array());
			} else {
				boolean text = value instanceof String;
				byte[] data = text ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
				varint(types, data.length * 2 + (text ? 13 : 12));
				body.write(data);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		varint(out, types.size() + 1);
		types.writeTo(out);
		body.writeTo(out);
		return out.toByteArray();
	}

	/** SQLite's big-endian varint (values here stay below 2^28). */
	private static void varint(ByteArrayOutputStream out, long value) {
		// Writes at most four bytes, so values up to 2^28 - 1, where SQLite's varint runs to nine
		// bytes. For example, 300 gives 0x82 0x2C.
		for (int shift = 21; shift > 0; shift -= 7) {
			if (value >= 1L << shift) {
				out.write((int) (0x80 | (value >> shift) & 0x7F));
			}
		}
		out.write((int) (value & 0x7F));
	}
}
