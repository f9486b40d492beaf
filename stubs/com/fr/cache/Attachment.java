package com.fr.cache;

/**
 * Stand-in for the platform's attachment.
 */
public class Attachment {
    private final byte[] bytes;

    public Attachment(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
