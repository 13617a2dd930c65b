package com.dc.esb.monitor.mapping.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of the mapping tool: folders, to move through, and .xml files.
 */
public class XMLFileFilter extends FileFilter {

    public boolean accept(File f) {
        // Folders pass so the chooser can open them. The extension check ignores case, so "A.XML"
        // passes.
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
    }

    public String getDescription() {
        return "XML (*.xml)";
    }
}
