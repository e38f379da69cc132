/*
 * Builds a text from a numerator, the ratio denominator/numerator, and that ratio clamped against
 * 1.5 and 0.5. It then fills both arguments of a stored format pattern with that text.
 */
package net.valdelia;

public final class RatioFormat {
    // Obfuscated texts, decoded when the class is loaded
    private static final String pattern = decode("");

    private RatioFormat() {

    }

    public static String formatRatio(float numerator, float denominator, String prefix) {
        String ratioString = prefix;
        // Zero, negative or NaN numerators skip the ratio, and prefix, possibly null, is passed to
        // the pattern instead.
        if (numerator > 0) {
            float ratio = denominator / numerator;
            // For example, numerator 2 and denominator 5 give ratio 2.5, max 2.5 and min 0.5;
            // numerator 4 and denominator 1 give 0.25, 1.5 and 0.25.
            float maxReachedRatio = Math.max(ratio, 1.5f);
            float minReachedRatio = Math.min(ratio, 0.5f);
            ratioString = strings[4]
                    + numerator
                    + strings[1]
                    + minReachedRatio
                    + strings[0]
                    + ratio
                    + strings[3]
                    + maxReachedRatio;
            if (prefix != null) {
                ratioString += strings[2] + prefix;
            }

            // When the flag is non-zero, the built text is discarded and only prefix is used.
            if (ArgChecks.controlFlag != 0) {
                ratioString = prefix;
            }

        }

        return String.format(pattern, ratioString, ratioString);
    }

    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode("")};

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

}
