/*
 * Checks that ObjectSerializer's text form of a saved card reads back, first as written by
 * serialize. It then reads a stream whose class descriptor carries another serialVersionUID, from
 * which the workaround reader must still recover every field. That stream is made by writing the
 * card with a plain ObjectOutputStream and finding the class name in the bytes with indexOf. One
 * byte after the name is changed, and encode turns the bytes into text.
 */
package ch.glue.fagime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.PaymentMethodType;

/**
 * The saved payment method: stored as text and read back, also when the stored class no
 * longer matches the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectSerializerTest {

    /**
     * A card whose fields are all checked after the altered read.
     */
    private static final AliasPaymentMethodCreditCard CARD = new AliasPaymentMethodCreditCard(
            PaymentMethodType.VISA, "alias-7", "4242 xxxx xxxx 4242", 7, 2031, "Anna Muster");

    @Test
    public void readsBackASavedCardAlsoFromAnOlderClassVersion() throws Exception {
        AliasPaymentMethodCreditCard read = (AliasPaymentMethodCreditCard)
                ObjectSerializer.deserializeAliasPaymentMethodWithWorkaround(ObjectSerializer.serialize(CARD));
        assertEquals(7, read.getExpiryDateMonth());
        assertEquals("alias-7", read.getAlias());

        // The same card written by a class of another serialVersionUID: plain reading fails.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written directly, so that the bytes can be edited before they are turned into text.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(CARD);
        }
        byte[] stream = bytes.toByteArray();
        byte[] name = AliasPaymentMethodCreditCard.class.getName().getBytes(StandardCharsets.UTF_8);
        // In the serialization stream, the class name in the class descriptor is followed by the
        // 8-byte serialVersionUID; offset 7 after the name is its last byte, which is overwritten
        // with 42.
        stream[indexOf(stream, name) + name.length + 7] = 42;

        read = (AliasPaymentMethodCreditCard) ObjectSerializer.deserializeAliasPaymentMethodWithWorkaround(encode(stream));
        assertEquals(PaymentMethodType.VISA, read.getType());
        assertEquals("alias-7", read.getAlias());
        assertEquals("4242 xxxx xxxx 4242", read.getMaskedCardNumber());
        assertEquals(7, read.getExpiryDateMonth());
        assertEquals(2031, read.getExpiryDateYear());
        assertEquals("Anna Muster", read.getCardHolder());

        // Text that decodes to no object stream gives null rather than an exception.
        assertNull(ObjectSerializer.deserializeAliasPaymentMethodWithWorkaround("abcd"));
    }

    /**
     * Returns the first position at which part occurs in data, comparing byte by byte, and the
     * labelled continue moves on to the next start at the first mismatch. The first match is the
     * name in the class descriptor, and a name that is not found fails the test.
     */
    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        throw new AssertionError("not found");
    }

    /** ObjectSerializer's text form: two letters 'a' to 'p' a byte. */
    private static String encode(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two letters, high half first, each 'a' plus a value from 0 to 15,
            // so 0x2A gives "ck". The mask undoes sign extension, so byte -1 gives "pp".
            text.append((char) ('a' + ((b >> 4) & 0xF))).append((char) ('a' + (b & 0xF)));
        }
        return text.toString();
    }
}
