/*
 * Checks Record's QR scaling, its Java serialization round trip, which card number and QR value it
 * returns, its validity text and its validity window. Records are built by setting private fields
 * through reflection, in the order the record helper lists them. Round trips write and read a
 * record through object streams held in memory.
 */
package hu.miraria.guideathand.cards.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import imaging.BitmapWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	/** A record as the card service fills it (nothing in the app sets these fields but deserialization). */
	private static Record record(String... values) throws Exception {
		// Values fill these fields in order; fewer values leave the rest null, and more than six
		// would run past the array.
		String[] names = {"cardNumber", "virtualCardNumber", "qrCode", "virtualQrCode", "cardValidityStart", "cardValidityEnd"};
		Record record = new Record();
		for (int i = 0; i < values.length; i++) {
			Field field = Record.class.getDeclaredField(names[i]);
			field.setAccessible(true);
			field.set(record, values[i]);
		}
		return record;
	}

	private static Record roundTrip(Record record) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(record);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (Record) in.readObject();
		}
	}

	/** Budapest wall-clock time the given minutes from now, as the card service writes the bounds. */
	private static String budapest(int minutes) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("Europe/Budapest"));
		// Multiplying by 60_000L keeps the product in long arithmetic.
		return format.format(new Date(System.currentTimeMillis() + minutes * 60_000L));
	}

	@Test
	public void physicalCardFirstScaledQrAndTheFieldsSurviveSerialization() throws Exception {
		Record physical = record("1111", "V-2222", "QR-1111", "QR-V", "2024-01-01 00:00:00", "2030-12-31 23:59:59");
		Field cardType = Record.class.getDeclaredField("cardType");
		cardType.setAccessible(true);
		cardType.set(physical, new CardType());
		physical.setId(42);
		Bitmap qr = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		qr.eraseColor(Color.BLUE);
		physical.setQrCodeImage(qr);
		BitmapWrapper scaled = physical.getScaledQrImage(40, 30);
		assertEquals(40, scaled.getWidth());
		assertEquals(30, scaled.getHeight());
		// 40 * 15 + 20 is row 15, column 20 of the 40-wide pixel array, a point inside the scaled
		// image, which must still be the source's blue.
		assertEquals(Color.BLUE, scaled.getPixels()[40 * 15 + 20]);

		Record restored = roundTrip(physical);
		assertEquals("1111", restored.getCardNumber());
		assertEquals("QR-1111", restored.getQrCodeValue());
		assertEquals("2024-01-01 00:00:00 - 2030-12-31 23:59:59", restored.getValidityText());
		assertNotNull(restored.getCardType());
		// The id and the QR bitmap are expected not to survive serialization, while the text
		// fields and the card type do.
		assertEquals(0, restored.getId());
		assertNull(restored.getQrCodeImage());

		// With no physical card number, the virtual number and the virtual QR value are returned,
		// and missing bounds leave only the separator in the validity text.
		Record virtual = roundTrip(record(null, "V-2222", "QR-1111", "QR-V"));
		assertEquals("V-2222", virtual.getCardNumber());
		assertEquals("QR-V", virtual.getQrCodeValue());
		assertEquals(" - ", virtual.getValidityText());
	}

	@Test
	public void validityIsReadInBudapestTimeWithOpenBounds() throws Exception {
		TimeZone deviceZone = TimeZone.getDefault();
		// The default zone is moved several hours away from Budapest, so bounds read in the device
		// zone would miss the 30-minute margins; the JVM-wide default is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// A null bound is open: a future start or a past end makes the record invalid, while a
			// single remaining bound that is met, or no bound at all, keeps it valid.
			assertTrue(record(null, null, null, null, budapest(-30), budapest(30)).isValid());
			assertFalse(record(null, null, null, null, budapest(30), null).isValid());
			assertFalse(record(null, null, null, null, null, budapest(-30)).isValid());
			assertTrue(record(null, null, null, null, null, budapest(30)).isValid());
			assertTrue(record(null, null, null, null, budapest(-30), null).isValid());
			assertTrue(record().isValid());
		} finally {
			TimeZone.setDefault(deviceZone);
		}
	}
}
