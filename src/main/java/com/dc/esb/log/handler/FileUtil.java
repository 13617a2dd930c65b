package com.dc.esb.log.handler;

import java.io.Closeable;
import java.io.IOException;

/**
 * Helpers the log handlers share for writing and closing files.
 */
public class FileUtil {

    /**
     * The platform's separator, e.g. "\n" on Unix and "\r\n" on Windows.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Closes quietly: a null argument is skipped and a close error is only printed, so it can run in
     * a finally block.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
