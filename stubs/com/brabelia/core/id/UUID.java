/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.core.id;

/**
 * A 128-bit ObjectID, made from its text (8-4-4-4-12 hex digits) and split into two 64-bit halves.
 */
public class UUID implements ObjectID {

    private final java.util.UUID value;

    public UUID(String text) {
        this.value = java.util.UUID.fromString(text);
    }

    public static long getPart1(UUID uuid) {
        return uuid.value.getMostSignificantBits();
    }

    public static long getPart2(UUID uuid) {
        return uuid.value.getLeastSignificantBits();
    }

    public String toString() {
        return value.toString();
    }
}
