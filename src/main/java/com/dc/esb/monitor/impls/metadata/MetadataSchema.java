/*
 * Holds a schema's name and raw byte content for ISchema; setContent keeps the caller's array
 * reference rather than a copy.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.ISchema;

public class MetadataSchema implements ISchema {
    private String name;

    private byte[] content;

    public byte[] getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public void setContent(byte[] content) {
        this.content = content;

    }

    public void setName(String name) {
        this.name = name;
    }

}
