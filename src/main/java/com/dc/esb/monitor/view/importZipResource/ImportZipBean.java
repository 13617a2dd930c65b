/*
 * Holds the state behind a JSF view that lists ImportInfo rows and lets the user remove ticked
 * ones through an action listener. The row list is the shared state. getLength counts it on
 * demand, and removeImprotInfo edits it in place, using dataSelected to test for ticked rows. The
 * other fields are plain properties, including the ImportZipResourceMng kept in bean.
 */
package com.dc.esb.monitor.view.importZipResource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.importModule.loader.ImplsLoad;
import com.dc.esb.monitor.view.metadataMng.ImportInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class ImportZipBean {
    public static final MyLog log = MyLogHelper.getFactory().getLog(ImplsLoad.class);
    private String fileName;
    private File file;
    private String elementType = "";
    private String serviceID;

    private int length;
    private ImportZipResourceMng bean;
    /**
     * Starts empty rather than null. getLength calls size() on it, so setting it to null through
     * setImportTableList makes that getter throw NullPointerException.
     */
    private List<ImportInfo> importTableList = new ArrayList<ImportInfo>();

    public ImportZipResourceMng getBean() {
        return bean;
    }

    public void setBean(ImportZipResourceMng bean) {
        this.bean = bean;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    /**
     * Recounts the list on every call and overwrites length, so a value given to setLength lasts
     * only until the next read.
     */
    public int getLength() {
        length = importTableList.size();
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public List<ImportInfo> getImportTableList() {
        return importTableList;
    }

    public void setImportTableList(List<ImportInfo> importTableList) {
        this.importTableList = importTableList;
    }

    private byte[] getFileByte(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			int length = in.available();
			byte[] byt = new byte[length];
			in.read(byt);

			return byt;
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return null;
	}
	/**
	 * Action listener that drops every ticked row. With none ticked it shows a prompt and leaves
	 * the list unchanged. Each pass shows one message naming the rows it removed, in brackets.
	 * Example: for rows A (ticked), B (ticked) and C, the first pass removes A, then index 1 is C,
	 * so B survives. The recursive pass then removes B, giving the messages [A] and then [B].
	 */
	public void removeImprotInfo(ActionEvent event) {
        if (!dataSelected(importTableList)) {
            Util.showMsg("请选中删除列！");
            return;
        }
        StringBuffer successInfo = new StringBuffer();
        for (int i = 0; i < importTableList.size(); i++) {
            ImportInfo info = importTableList.get(i);
            if (info.isCheck()) {
                importTableList.remove(info);
                successInfo.append("[" + info.getFileName() + "]");
            }
        }
        Util.showInfoMsg("删除" + successInfo.toString() + "服务成功 ！");
        // removing while iterating skips entries, so repeat until none is selected
        if (dataSelected(importTableList)) {
            removeImprotInfo(event);
        }
    }
    
    private String getFix(String fileName) {
        return fileName.substring(fileName.indexOf(".") + 1);
    }

    /**
     * Returns false for a null or empty list, otherwise true as soon as one entry is ticked. Each
     * entry is cast to DataObject, so any other element type throws ClassCastException.
     */
    private boolean dataSelected(List<?> svcs) {
        if (svcs == null || svcs.size() <= 0) {
            return false;
        } else {
            boolean selected = false;
            for (int i = 0; i < svcs.size(); i++) {
                DataObject s = (DataObject) (svcs.get(i));
                if (s.isCheck()) {
                    selected = true;
                    break;
                }
            }
            return selected;
        }
    }

    

  
}
