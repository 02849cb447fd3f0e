/*
 * Wraps java.util.UUID so that ids compare and hash by value and convert between text and a
 * 16-byte form.
 */
package com.brinorio;

import java.nio.ByteBuffer;

/**
 * A 16-byte object id, written in the usual 8-4-4-4-12 hex form.
 */
public final class UUID {
    private final java.util.UUID uuid;

    private UUID(java.util.UUID uuid) {
        this.uuid = uuid;
    }

    public static UUID create() {
        return new UUID(java.util.UUID.randomUUID());
    }

    /**
     * Null gives null; text that is not a UUID throws IllegalArgumentException.
     */
    public static UUID from(String text) {
        return text == null ? null : new UUID(java.util.UUID.fromString(text));
    }

    /**
     * The first 8 bytes are read big-endian as the most significant half and the last 8 as the
     * least, the same order getBytes writes, so from(id.getBytes()) gives an equal id.
     */
    public static UUID from(byte[] bytes) {
        // Any other length, including an empty array, is refused.
        if (bytes.length != 16) {
            throw new IllegalArgumentException("A UUID has 16 bytes, not " + bytes.length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(new java.util.UUID(buffer.getLong(), buffer.getLong()));
    }

    public byte[] getBytes() {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UUID && uuid.equals(((UUID) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
