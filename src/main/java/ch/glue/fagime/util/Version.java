/*
 * Orders version strings by comparing their dot-separated parts one by one as integers, padding
 * the shorter with zeros, so "3.10.2" sorts after "3.9" and "3.0" equals "3".
 */
package ch.glue.fagime.util;

import androidx.annotation.NonNull;

/**
 * A dotted version such as "3.10.2", ordered part by part as numbers; a missing part counts as 0.
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        this.version = version;
    }

    public String get() {
        return version;
    }

    @Override
    public int compareTo(@NonNull Version other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.version.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int difference = Integer.compare(part(parts, i), part(otherParts, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        // Keeps the leading digits of a part and drops everything from the first non-digit on:
        // "10-beta" reads as 10, while "rc1" or a part past the end reads as 0.
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
