/*
 * Supplies JSF drop-down options: content types, FTP file processor classes, file name matcher
 * classes and file transfer classes. Each getter fills its own list from the matching public
 * static array on its first call and returns that same list afterwards.
 */
package com.dc.esb.monitor.view.beans;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

public class ContentTypeBean {
    private List<SelectItem> contextTypeSelectItems;

    private List<SelectItem> filePorcessSelectItems;

    private List<SelectItem> patternersSelectItems;

    private List<SelectItem> fileTransferTypeSelectItems;

    public static final String[] contextTypeList =
            new String[] {"text/html", "text/css", "text/xml", "image/gif", "application/soap+xml",};

    /**
     * The class names serve as option values and labels, so the selection the page receives is the
     * class name as a string.
     */
    public static final String[] fileProcessList = new String[] {
            "com.dc.esb.container.protocol.ftp.fileProcess.impl.DefaultFileProcessor",
            "com.dc.esb.container.protocol.ftp.fileProcess.impl.split.FileSplitProcessor",};

    public static final String[] patternersList = new String[] {
            "com.dc.esb.container.protocol.ftp.fileProcess.impl.FileNameMatchProcessor",};

    public static final String[] fileTransferTypeList = new String[] {
            "com.dc.esb.container.protocol.ftp.fileProcess.impl.transfer.DCFtpTransfer",
            "com.dc.esb.container.protocol.ftp.fileProcess.impl.transfer.TftpFileTransfer",};

    /**
     * Filled once; if contextTypeList is changed later, this bean still returns the first
     * snapshot.
     */
    public List<SelectItem> getContextTypeSelectItems() {
        if (contextTypeSelectItems == null) {
            contextTypeSelectItems = new ArrayList<SelectItem>(contextTypeList.length);
            for (String s : contextTypeList) {
                contextTypeSelectItems.add(new SelectItem(s));
            }
        }
        return contextTypeSelectItems;
    }

    /**
     * Same caching as the other getters, reading fileProcessList; the misspelled name is the
     * property the page binds to.
     */
    public List<SelectItem> getFilePorcessSelectItems() {
        if (filePorcessSelectItems == null) {
            filePorcessSelectItems = new ArrayList<SelectItem>(fileProcessList.length);
            for (String s : fileProcessList) {
                filePorcessSelectItems.add(new SelectItem(s));
            }
        }
        return filePorcessSelectItems;
    }

    /**
     * patternersList has one entry, so this list always holds exactly one option.
     */
    public List<SelectItem> getPatternersSelectItems() {
        if (patternersSelectItems == null) {
            patternersSelectItems = new ArrayList<SelectItem>(patternersList.length);
            for (String s : patternersList) {
                patternersSelectItems.add(new SelectItem(s));
            }
        }
        return patternersSelectItems;
    }

    /**
     * Caches its list from fileTransferTypeList on the first call, like the getters above.
     */
    public List<SelectItem> getFileTransferTypeSelectItems() {
        if (fileTransferTypeSelectItems == null) {
            fileTransferTypeSelectItems = new ArrayList<SelectItem>(fileTransferTypeList.length);
            for (String s : fileTransferTypeList) {
                fileTransferTypeSelectItems.add(new SelectItem(s));
            }
        }
        return fileTransferTypeSelectItems;
    }

}
