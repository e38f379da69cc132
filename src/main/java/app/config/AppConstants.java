/*
 * Holds shared constants for the app: strings run through decode once when the class loads, a
 * debug switch, a payload size cap and one mutable static flag.
 */
package app.config;

public final class AppConstants {
    public static final String EMPTY_STRING = "";
    /**
     * Not final, so any code can change it, and every reader sees the same value.
     */
    public static int flag = 0;
    public static final boolean DEBUG = false;
    public static final String FIRST_VALUE = decode("");
    public static final String FOURTH_VALUE = decode("");
    public static final String THIRD_VALUE = decode("");
    public static final String SECOND_VALUE = decode("");
    public static final int MAX_PAYLOAD_SIZE = 10240;

    // Reverses the XOR masking of the embedded string constants
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters; index 7 gives 7 % 5 = 2, so mask 56.
            switch (i % 5) {
                case 0:
                    mask = 124;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 10;
                    break;
                default:
                    mask = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
