/*
 * Reads a stream into memory in 1024-byte chunks and decodes all of it at once. Because decoding
 * happens only at the end, a UTF-8 character that is split across two chunks still comes out
 * whole.
 */
package com.galnelix.tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class InputStreamUtils {
    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    static String toString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        try {
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The stream is closed even when a read throws.
            inputStream.close();
        }
        return out.toString("UTF-8");
    }
}
