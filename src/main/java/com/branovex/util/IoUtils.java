/*
 * Stream helpers that read a whole stream into a string or a byte array, and close a resource
 * while ignoring errors.
 */
package com.branovex.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IoUtils {

    /**
     * Decodes the whole stream as UTF-8 and closes it on every path.
     */
    public static String readString(InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        char[] buf = new char[4096];
        int charsRead = 0;
        try {
            // charsRead starts at 0 so the first pass appends nothing and goes straight to the
            // first read.
            while (charsRead != -1) {
                builder.append(buf, 0, charsRead);
                charsRead = reader.read(buf);
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
        byte[] buf = new byte[4096];
        int read = 0;
        try {
            while (read != -1) {
                byteArrayOutputStream.write(buf, 0, read);
                // Checking lets a long read stop early. Thread.interrupted also clears the
                // thread's flag. On interrupt the method returns null, and the finally block still
                // closes the stream.
                if (Thread.interrupted()) {
                    return null;
                }
                read = bufferedInputStream.read(buf);
            }

            return byteArrayOutputStream.toByteArray();

        } finally {
            bufferedInputStream.close();
            byteArrayOutputStream.close();
        }
    }

    /**
     * Null is a no-op. Any exception from close is swallowed, not only IOException.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Exception e) {
            // Ignore
        }
    }
}
