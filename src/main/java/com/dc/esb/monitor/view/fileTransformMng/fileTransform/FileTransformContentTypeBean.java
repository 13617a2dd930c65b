/*
 * Supplies JSF option lists for four fixed choices: content types, a file processor class, a file
 * name matcher class and a transfer class. Each getter builds its list from the matching static
 * array on first call and then returns the same cached list. Each SelectItem is built from one
 * string, so that string serves as both value and label.
 */
package com.dc.esb.monitor.view.fileTransformMng.fileTransform;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

public class FileTransformContentTypeBean {
    private List<SelectItem> contextTypeSelectItems;

    private List<SelectItem> filePorcessSelectItems;

    private List<SelectItem> patternersSelectItems;

    private List<SelectItem> fileTransferTypeSelectItems;

    /**
     * MIME types offered as content type choices, in display order.
     */
    public final static String[] contextTypeList = {"text/html", "text/css", "text/xml","image/gif","application/soap+xml"};

    /**
     * These three single-entry arrays hold fully qualified class names, so each of those
     * drop-downs offers exactly one choice.
     */
    public final static String[] fileProcessList = {"com.dc.esb.filetransfer.impl.FileContextSplitProcessor"};

    public final static String[] patternersList = {"com.dc.esb.filetransfer.impl.FilePostfixMatchImpl"};

    public final static String[] fileTransferTypeList = {"com.dc.esb.filetransfer.impl.DCFtpTransfer"};

    /**
     * Once built, the list is kept, so later changes to the array's elements do not show in it.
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

    public List<SelectItem> getFilePorcessSelectItems() {
        if (filePorcessSelectItems == null) {
            filePorcessSelectItems = new ArrayList<SelectItem>(fileProcessList.length);
            for (String s : fileProcessList) {
                filePorcessSelectItems.add(new SelectItem(s));
            }
        }
        return filePorcessSelectItems;
    }

    public List<SelectItem> getPatternersSelectItems() {
        if (patternersSelectItems == null) {
            patternersSelectItems = new ArrayList<SelectItem>(patternersList.length);
            for (String s : patternersList) {
                patternersSelectItems.add(new SelectItem(s));
            }
        }
        return patternersSelectItems;
    }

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
