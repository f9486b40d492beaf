package com.fr.stable.xml;

/**
 * Stand-in for the platform's uploaded file.
 */
public class FRFile {
    private final byte[] bytes;

    public FRFile(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
