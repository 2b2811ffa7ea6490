/*
 * Writes the POI fixtures as files into the app's data folder, on top of the English base content
 * that TestContent.install sets up, so that content loaded afterwards reads them. The JSON is
 * built by joining strings through poi and open. The event dates are taken from the current day,
 * so the festival always lies ahead. Pictures are small PNG bitmaps saved under their ids, and the
 * voice files are registered with Robolectric's ShadowMediaPlayer. install has to run before the
 * content is loaded, since nothing here makes already loaded content read the files again.
 */
package hu.miraria.guideathand.poi_module;

import android.graphics.Bitmap;
import android.graphics.Color;

import hu.miraria.guideathand.TestContent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A few POIs in PoiManager's file formats (categories, extra POIs, pictures, voices, an HTML page) for
 * the POI view tests: 100 a place with pictures, voices, contacts and a link to 101; 200 an event
 * (from tomorrow) with sub-events 201 and 203 at place 101 and 202 at place 102; 300 an HTML POI;
 * 301 an online one (the voting page of the POI stub server).
 */
final class PoiContent {

	private PoiContent() {
	}

	static void install() throws IOException {
		// The base content is installed first; every write below goes into the same data folder
		// through TestContent.dataFile, and a file of the same name is replaced.
		TestContent.install("en");
		// Only the top-level event 200 is listed under category 20; its sub-events are tied to it
		// by parent_event in the POI list below.
		write("categories_en.gh", "{\"categories\": ["
				+ "{\"id\": 10, \"picture_id\": 10, \"name\": \"Museums\", \"default\": 1, \"pois\": [100, 101, 102]},"
				+ "{\"id\": 20, \"picture_id\": 20, \"name\": \"Festivals\", \"event_category\": 1, \"default\": 1,"
				+ " \"group\": \"Programmes\", \"pois\": [200]}]}");
		// The same Calendar is moved twice, so the second add counts from tomorrow: if today is
		// day N, from is day N+1 and to is day N+11. Both dates are formatted as yyyy-M-d without
		// zero padding.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		String from = new SimpleDateFormat("yyyy-M-d").format(day.getTime());
		day.add(Calendar.DATE, 10);
		String to = new SimpleDateFormat("yyyy-M-d").format(day.getTime());
		// POI 100 carries every contact field, two pictures (502 with a video) and two extra
		// voices. The ids 501, 502, 701 and 702 must match the picture and voice files written at
		// the end of install.
		write("extra_pois_en.gh", "{\"extra_pois\": ["
				+ poi(100, 10, "Castle", ", \"pictures\": [{\"id\": 501, \"caption\": \"Gate\"},"
						+ " {\"id\": 502, \"caption\": \"Tower\", \"video\": \"tower.mp4\"}],"
						+ " \"extra voices\": [{\"id\": 701, \"caption\": \"Intro\"}, {\"id\": 702, \"caption\": \"Tower story\"}],"
						+ " \"address\": \"Castle Hill 1\", \"phone1\": \"+36 1 234-5678\", \"mobile\": \"+36 30 111\","
						+ " \"fax\": \"+36 1 999\", \"skype\": \"castle.desk\", \"email\": \"info@castle.example\","
						+ " \"web\": \"https://castle.example/\", \"web_title\": \"Castle site\","
						+ " \"htmlPage\": \"https://castle.example/more\", \"map_id\": 7, \"pois\": [101]")
				+ "," + poi(101, 10, "Chapel", "")
				+ "," + poi(102, 10, "Garden", "")
				+ "," + poi(200, 20, "Summer festival", ", \"timeline_scale\": 2, " + open(from, to, "10:00", "18:00"))
				+ "," + poi(201, 20, "Concert", ", \"parent_event\": 200, \"pois\": [101], " + open(from, to, "10:00", "11:00"))
				+ "," + poi(202, 20, "Dance", ", \"parent_event\": 200, \"pois\": [102], " + open(from, to, "10:30", "12:00"))
				+ "," + poi(203, 20, "Choir", ", \"parent_event\": 200, \"pois\": [101], " + open(from, to, "14:00", "15:00"))
				+ "," + poi(300, 10, "Armoury", ", \"html file\": \"armoury.html?device=<DEVICE_ID>&from=<OPENED_FROM>\","
						+ " \"phone1\": \"06 (1) 222-333\", \"email\": \"armoury@castle.example\"")
				+ "," + poi(301, 10, "Knights' vote", ", \"html file\": \"https://tourapp.example/voting/page?voting=1&device=<DEVICE_ID>\"")
				+ "]}");
		// The page's play_sound link names voice 701, which is registered with the media player
		// below, so tapping it in the Armoury page has something to play.
		write("armoury.html", "<html><body><a href=\"guideathand://play_sound?id=701\">Listen</a></body></html>");
		// 501 and 502 are the pictures of POI 100, and 10 and 20 are the category pictures
		// (picture_id). Only 501 is blue, so a test can tell the first picture from the others.
		for (int id : new int[] {501, 502, 10, 20}) {
			Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(id == 501 ? Color.BLUE : Color.GREEN);
			// Try-with-resources closes the stream even if compress fails, so the PNG is complete
			// on disk before anything reads it.
			try (OutputStream out = new FileOutputStream(TestContent.dataFile(id + ".gh"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		for (int id : new int[] {701, 702}) {
			// The path is taken before the write, but it is the same file that write fills on the
			// next line.
			String path = TestContent.dataFile(id + ".gh").getPath();
			write(id + ".gh", "voice");
			// Robolectric's shadow player only plays data sources that have MediaInfo registered.
			// Here each voice gets a duration of 60000 ms (one minute) and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	/**
	 * Builds one POI object with fixed coordinates, priority 0 and a single main category. more is
	 * appended right after the category array, so it must be empty or start with a comma. The
	 * title goes in unescaped, so it must hold no double quote or backslash.
	 */
	private static String poi(int id, int category, String title, String more) {
		return "{\"id\": " + id + ", \"latitude\": 47.4962, \"longitude\": 19.0396, \"title\": \"" + title
				+ "\", \"description\": \"About the " + title + ".\", \"priority\": 0, \"main_categories\": [" + category + "]"
				+ more + "}";
	}

	/**
	 * Gives one "open" field: a single interval from..to with an empty days list and one
	 * open-close pair. The caller supplies the separating comma.
	 */
	private static String open(String from, String to, String open, String close) {
		return "\"open\": [{\"from\": \"" + from + "\", \"to\": \"" + to + "\", \"opendays\": [{\"days\": [],"
				+ " \"open-close\": [{\"open\": \"" + open + "\", \"close\": \"" + close + "\"}]}]}]";
	}

	private static void write(String name, String text) throws IOException {
		// Files.write creates the file or truncates an existing one, so calling it again for a
		// name replaces the content.
		Files.write(TestContent.dataFile(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
