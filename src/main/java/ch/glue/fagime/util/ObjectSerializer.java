/*
 * Converts Serializable objects to and from strings: Java serialization bytes are written as two
 * letters per byte and read back with ObjectInputStream. Null serializes to an empty string, and
 * an empty or null string deserializes to null, so the two round-trip. A separate entry point
 * recovers a stored alias payment method. It checks the standard deserialization result and
 * otherwise parses the raw bytes with the jdeserialize library.
 */
package ch.glue.fagime.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.AliasPaymentMethodReka;
import ch.datatrans.payment.PaymentMethodType;
import ch.glue.fagime.model.Coords;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import org.unsynchronized.jdeserialize;

public final class ObjectSerializer {

    private static final String TAG = ObjectSerializer.class.getSimpleName();

    @NonNull
    public static String serialize(Serializable obj) throws Exception {
        String result;

        if (obj == null) {
            result = "";
        } else {

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(baos);
                out.writeObject(obj);
                out.close();

                result = encodeBytes(baos.toByteArray());
            } catch (Exception e) {
                // Any failure is rethrown as a plain Exception carrying only the original message,
                // without the cause.
                throw new Exception("Serialization error: " + e.getMessage());
            }
        }

        return result;
    }

    @Nullable
    public static Object deserialize(String str) throws Exception {
        Object result = null;

        if ((str != null) && (str.length() != 0)) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(decodeBytes(str));
                ObjectInputStream in = new ObjectInputStream(bais);

                result = in.readObject();
            } catch (Exception e) {
                // As in serialize, the original exception survives only as its message text.
                throw new Exception("Deserialization error: " + e.getMessage());
            }
        }

        return result;
    }

    private static String encodeBytes(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two chars from 'a' to 'p', high nibble first. Masking with 0xF
            // drops sign extension, so 0x3C gives "dm" and -1 gives "pp".
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + ((int) 'a')));
            strBuf.append((char) (((bytes[i]) & 0xF) + ((int) 'a')));
        }

        return strBuf.toString();
    }

    private static byte[] decodeBytes(String str) {
        // The length is halved, so input must have even length; an odd-length string fails at
        // charAt(i + 1) with StringIndexOutOfBoundsException.
        byte[] bytes = new byte[str.length() / 2];

        for (int i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i + 1);
            // Adds the low nibble to the shifted high one, and the byte arithmetic wraps, so "pp"
            // gives -16 + 15 = -1 again.
            bytes[i / 2] += (c - 'a');
        }

        return bytes;
    }

    //region workaround

    private static class CustomObjectInputStream extends ObjectInputStream {

        public CustomObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

            // When this stream reads data, a class descriptor naming the Mapbox LatLng class is
            // swapped for the one of Coords, so such entries are read as Coords objects.
            if (resultClassDescriptor.getName().equals("com.mapbox.mapboxsdk.geometry.LatLng")) {
                resultClassDescriptor = ObjectStreamClass.lookup(Coords.class);
            }

            return resultClassDescriptor;
        }
    }

    /**
     * Workaround for corrupted serialized data
     *
     * @param str Object string for deserialization
     * @return AliasPaymentMethod; or null if deserialization errors occur
     */
    public static AliasPaymentMethod deserializeAliasPaymentMethodWithWorkaround(String str) {
        AliasPaymentMethod paymentMethod = null;

        Logger.d(TAG, "Trying to deserialize alias payment method string using ObjectSerializer");
        // First try simple ObjectSerializer.deserialize()
        try {
            // A result that is not an AliasPaymentMethod throws ClassCastException here, which is
            // caught and leaves paymentMethod null. A null or empty str also yields null.
            paymentMethod = (AliasPaymentMethod) ObjectSerializer.deserialize(str);
        } catch (Exception e) {
            Logger.e(TAG, "Deserializing alias payment method data using ObjectSerializer failed", e);
            // do nothing!
        }

        // Validate
        if (paymentMethod instanceof AliasPaymentMethodCreditCard) {
            AliasPaymentMethodCreditCard creditCardPm = (AliasPaymentMethodCreditCard) paymentMethod;
            int month = creditCardPm.getExpiryDateMonth();
            int year = creditCardPm.getExpiryDateYear();
            // Rejects a card with no holder or masked number, a month outside 1 to 12 or a year
            // outside 2000 to 2099; for example, month 0 or year 1999 discards it.
            if (TextUtils.isEmpty(creditCardPm.getCardHolder())
                    || TextUtils.isEmpty(creditCardPm.getMaskedCardNumber())
                    || (month < 1) || (month > 12)
                    || (year < 2000) || (year > 2099)) {
                Logger.e(TAG, "Credit card alias payment method data deserialized using ObjectSerializer is invalid, discarding");
                paymentMethod = null;
            }

        } else if (paymentMethod instanceof AliasPaymentMethodReka) {
            AliasPaymentMethodReka rekaPm = (AliasPaymentMethodReka) paymentMethod;
            int month = rekaPm.getExpiryDateMonth();
            int year = rekaPm.getExpiryDateYear();
            // REKA needs no card holder, only a masked number and an expiry in the same ranges.
            // Subtypes other than these two are returned without checks.
            if (TextUtils.isEmpty(rekaPm.getMaskedCardNumber())
                    || (month < 1) || (month > 12)
                    || (year < 2000) || (year > 2099)) {
                Logger.e(TAG, "REKA alias payment method data deserialized using ObjectSerializer is invalid, discarding");
                paymentMethod = null;
            }
        }

        if (paymentMethod == null) {
            Logger.d(TAG, "Trying to deserialize alias payment method string using external library");
            // Attempt #2
            try {
                // The second attempt parses the raw decoded bytes. A null str throws in
                // decodeBytes, and that, a parse failure or an unknown type name in valueOf is
                // caught, leaving null.
                jdeserialize.CreditCard creditCardExternal = jdeserialize.tryParse(decodeBytes(str));
                // The recovered result is built as a credit card whatever alias type was stored,
                // and it passes the same field checks as the first attempt.
                AliasPaymentMethodCreditCard creditCardPm = new AliasPaymentMethodCreditCard(
                        PaymentMethodType.valueOf(creditCardExternal.type),
                        creditCardExternal.alias,
                        creditCardExternal.number,
                        creditCardExternal.month,
                        creditCardExternal.year,
                        creditCardExternal.name);
                if (TextUtils.isEmpty(creditCardExternal.name)
                        || TextUtils.isEmpty(creditCardExternal.number)
                        || (creditCardExternal.month < 1) || (creditCardExternal.month > 12)
                        || (creditCardExternal.year < 2000) || (creditCardExternal.year > 2099)) {
                    Logger.e(TAG, "Alias payment method data deserialized using external library is invalid, discarding");
                    creditCardPm = null;
                }
                paymentMethod = creditCardPm;
            } catch (Exception e) {
                Logger.e(TAG, "Deserializing alias payment method data using external library failed", e);
            }
        }

        // Null unless one of the two attempts yields data that passes its checks.
        return paymentMethod;
    }

    //endregion workaround
}
