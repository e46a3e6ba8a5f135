/*
 * Reads a stream into a byte array in chunks of at most 8192 bytes, either a fixed count or up to
 * the end of the stream.
 */
package com.ibm.misc;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    private IOUtils() {
    }

    /**
     * Reads bytes from a stream.
     *
     * @param in      the stream to read
     * @param length  the number of bytes to read, or -1 to read up to the end of the stream
     * @param readAll whether the stream ending before length bytes is an error
     * @return the bytes read
     * @throws EOFException if readAll is true and the stream ends before length bytes
     */
    public static byte[] readFully(InputStream in, int length, boolean readAll) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // With -1 the limit becomes Integer.MAX_VALUE, so the loop stops only at end of stream; a
        // length of 0 returns an empty array without reading.
        int remaining = (length == -1) ? Integer.MAX_VALUE : length;
        while (remaining > 0) {
            // Each read asks for no more than remaining bytes, so at most length bytes are taken
            // from the stream.
            int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                // With length -1, or with readAll false, an early end of stream returns only the
                // bytes read so far.
                if (readAll && length != -1) {
                    throw new EOFException("Expected " + length + " bytes, read " + out.size());
                }
                break;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
