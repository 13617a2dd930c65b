package com.dc.esb.log.collector;

import java.io.File;

/**
 * What one collection saw of a log file: its length and last change. compareTo(file) tells whether
 * the file has changed since, so that an incremental collection takes it again.
 */
public class CollectDescriber {
    private long length;
    private long lastModified;

    public CollectDescriber(File file) {
        this.length = file.length();
        this.lastModified = file.lastModified();
    }

    /**
     * True when length or last-modified time differs from the snapshot; it tests for change, not
     * ordering.
     */
    public boolean compareTo(File file) {
        return file.length() != length || file.lastModified() != lastModified;
    }
}
