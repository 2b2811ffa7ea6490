/*
 * Holds one card's numbers, type, validity strings and QR values, plus an in-memory QR bitmap and
 * a numeric id. Custom serialization writes only the seven text and type fields, so the id and the
 * bitmap are not carried through a stream. The getters fall back to the virtual number and virtual
 * QR value whenever the physical card number is null. isValid compares the validity strings, read
 * as Budapest local time, with the current moment.
 */
package hu.miraria.guideathand.cards.model;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.web.BitmapScaler;

import imaging.BitmapWrapper;

public class Record implements Serializable {

    private static final long serialVersionUID = -6640792631459430295L;

    private long id;

    private String cardNumber;

    private String virtualCardNumber;

    private CardType cardType;

    private String cardValidityStart;

    private String cardValidityEnd;

    private String qrCode;

    private String virtualQrCode;

    private Bitmap qrCodeImage;

    /**
     * Reads the fields in exactly the order writeObject writes them, so the two methods must be
     * changed together; after reading, id is 0 and qrCodeImage is null until setId and
     * setQrCodeImage are called.
     */
    private void readObject(ObjectInputStream inputStream)
            throws IOException, ClassNotFoundException {
        cardNumber = (String) inputStream.readObject();
        virtualCardNumber = (String) inputStream.readObject();
        cardType = (CardType) inputStream.readObject();
        cardValidityStart = (String) inputStream.readObject();
        cardValidityEnd = (String) inputStream.readObject();
        qrCode = (String) inputStream.readObject();
        virtualQrCode = (String) inputStream.readObject();
    }

    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        outputStream.writeObject(cardNumber);
        outputStream.writeObject(virtualCardNumber);
        outputStream.writeObject(cardType);
        outputStream.writeObject(cardValidityStart);
        outputStream.writeObject(cardValidityEnd);
        outputStream.writeObject(qrCode);
        outputStream.writeObject(virtualQrCode);
    }

    /**
     * Scales the bitmap given to setQrCodeImage; a record read back from a stream has none until
     * it is set again.
     */
    public BitmapWrapper getScaledQrImage(int widthPx, int heightPx) {
        return new BitmapWrapper(BitmapScaler.scale(qrCodeImage, widthPx, heightPx, true));
    }

    public String getCardNumber() {
        return cardNumber == null ? virtualCardNumber : cardNumber;
    }

    public CardType getCardType() {
        return cardType;
    }

    /**
     * The choice depends on cardNumber, not on qrCode, so a record with a card number but no
     * qrCode returns null rather than the virtual value.
     */
    public String getQrCodeValue() {
        return cardNumber == null ? virtualQrCode : qrCode;
    }

    public Bitmap getQrCodeImage() {
        return qrCodeImage;
    }

    /**
     * A missing bound leaves its side empty: with only a start set the result is "start - ", and
     * with neither set it is " - ".
     */
    public String getValidityText() {
        String validityText = "";
        if (cardValidityStart != null) {
            validityText += cardValidityStart;
        }
        validityText += " - ";
        if (cardValidityEnd != null) {
            validityText += cardValidityEnd;
        }
        return validityText;
    }

    /**
     * Both bounds are inclusive, so a start equal to now still counts as valid. A value that fails
     * to parse is only logged, and it leaves its own bound, and any bound not yet parsed,
     * unchecked.
     */
    public boolean isValid() {
        Date start = null;
        Date end = null;
        Date now = new Date();
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        simpleDateFormat.setTimeZone(
                TimeZone.getTimeZone("Europe/Budapest"));
        try {
            if (cardValidityStart != null) {
                start = simpleDateFormat.parse(cardValidityStart);
            }
            if (cardValidityEnd != null) {
                end = simpleDateFormat.parse(cardValidityEnd);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // With both strings null the card always counts as valid.
        return (start == null || !start.after(now)) && (end == null || !end.before(now));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setQrCodeImage(Bitmap qrCodeImage) {
        this.qrCodeImage = qrCodeImage;
    }

}
