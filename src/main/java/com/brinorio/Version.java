/*
 * Parses dotted version text into integer parts and orders versions part by part, so "4.2" sorts
 * before "4.10" because 2 < 10.
 */
package com.brinorio;

/**
 * A dotted version number such as "4.13.0", ordered part by part; missing parts count as 0.
 */
public class Version implements Comparable<Version> {
    private final int[] parts;

    public Version(String version) {
        // Surrounding spaces are trimmed, and an empty part such as the middle of "4..1" counts as
        // 0.
        String[] texts = version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // Only the leading digits of a part count: "0-beta" is 0.
            String digits = texts[i].replaceAll("[^0-9].*$", "");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    @Override
    public int compareTo(Version other) {
        // For "4.13" against "4.13.0", the third part is 0 on both sides, so they compare equal.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // Equal versions can have different part counts, so a constant hash keeps hashCode
        // consistent with equals.
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int part : parts) {
            b.append(b.length() == 0 ? "" : ".").append(part);
        }
        return b.toString();
    }
}
