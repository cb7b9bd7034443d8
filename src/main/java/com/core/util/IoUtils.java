package com.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. Neither method closes the streams it is given.
 */
public final class IoUtils {

    private IoUtils() {
        // static methods only
    }

    /**
     * Reads the whole stream and decodes it with the named charset.
     */
    public static String readString(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        return out.toString(charset);
    }

    /**
     * Copies everything left in the input to the output.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Ends only at end of stream, so this blocks on a stream that stays open.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }
}
