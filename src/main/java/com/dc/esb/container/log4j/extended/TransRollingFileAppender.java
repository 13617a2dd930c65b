/*
 * Sends each formatted event either to the normal log file or, when the current thread has a UUID,
 * to a buffer file kept for that UUID. The first event for a UUID creates the buffer and registers
 * it in TransBuffers, and later events reuse it. The UUID is read from ThreadLocalVariables, so it
 * must be set on the thread before logging.
 */
package com.dc.esb.container.log4j.extended;

import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Writes events of a thread with a UUID set into a separate per-UUID buffer file.
 */
public class TransRollingFileAppender extends FileAppender {

    protected void subAppend(LoggingEvent event) {
        String content = "";
        content = this.layout.format(event);

        String uuid = ThreadLocalVariables.getUUID();
        // A null or empty UUID takes the normal file path.
        if (uuid == null || uuid.equals(""))
            super.subAppend(event);
        else {
            TransRollingFileBuffer wb = TransBuffers.getBuffers().get(uuid);
            if (wb == null) {
                String filename = super.getFile();
                // The UUID goes before the extension, so "app.log" with UUID "abc" becomes
                // "app_abc.log"; a name with no dot, such as "app", becomes "app_abc".
                int dot = filename.lastIndexOf(".");
                if (dot != -1)
                    filename = filename.substring(0, dot) + "_" + uuid + filename.substring(dot);
                else
                    filename = filename + "_" + uuid;
                wb = new TransRollingFileBuffer(filename);
                TransBuffers.getBuffers().put(uuid, wb);
            }
            wb.write(content);
        }
    }

    public void close() {
        // Clears the buffers of all appenders, not just this one, because the map is shared.
        TransBuffers.getBuffers().clear();
        super.close();
    }

}
