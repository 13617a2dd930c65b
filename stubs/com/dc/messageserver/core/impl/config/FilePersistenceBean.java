/*
 * Stand-in for the message server's FilePersistenceBean (the maker's product, served by no
 * registry): a file persistence named in the server's configuration, with its directory.
 */
package com.dc.messageserver.core.impl.config;

import java.io.Serializable;

public class FilePersistenceBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String directory;

    public FilePersistenceBean(String name, String directory) {
        this.name = name;
        this.directory = directory;
    }

    @Override
    public String toString() {
        return name + " (" + directory + ")";
    }
}
