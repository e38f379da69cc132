/*
 * Argument guards that throw IllegalArgumentException with a message built from the argument name
 * and stored text, plus a map helper that skips null values. The public controlFlag is read by the
 * package's other classes to choose their alternate paths.
 */
package net.valdelia;

import ch.datatrans.payment.PaymentMethodType;

import java.util.Map;

/**
 * Checks for valid arguments.
 */
public class ArgChecks {
    // When non-zero, the classes of this package take alternate code paths
    public static int controlFlag;
    // Obfuscated texts, decoded when the class is loaded
    private static final String[] strings = {decode(""), decode(""), decode("")};

    /**
     * The message joins name, stored text, paymentMethod, more stored text and the type's name.
     * paymentMethodType must be non-null whenever o is null, because getName is called on it.
     */
    public static void requireNotNullWithType(Object o, String name, String paymentMethod, PaymentMethodType paymentMethodType) {

        if (o == null) {
            throw new IllegalArgumentException(name + strings[2] + paymentMethod + strings[1] + paymentMethodType.getName());
        }
    }

    public static void requireNotNull(Object o, String name) {
        if (o == null) {
            throw new IllegalArgumentException(name + strings[0]);
        }
    }

    private ArgChecks() {

    }



    /**
     * A null value leaves any existing entry for key untouched; it does not remove it.
     */
    public static void putIfNotNull(String key, String value, Map<String, String> map) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 67;
                    break;
            }
            // Each char is XORed with a key chosen by its position modulo 5, so index 7 (7 % 5 =
            // 2) uses key 30.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
