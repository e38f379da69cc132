/*
 * Null and zero-length strings count as empty; whitespace does not.
 */
package ch.sbb.spc;

class StringUtils {

    private StringUtils() {
        //no instance
    }

    static boolean isEmpty(String value) {
        return (value == null || value.length() == 0);
    }
}
