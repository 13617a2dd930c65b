/*
 * Takes a file uploaded through an ICEfaces InputFile component and passes it to an importer
 * chosen by the type property, then reports the outcome as a UI message. The page sets type
 * (default "adapter") before uploading. uploadFile sends the saved file to ImportIDESvc for
 * "adapter" or "proxy", to SDAImporter for "metadata", and to ImportAdapter for any other value.
 * fileUploadProgress copies the component's percent into fileProgress while the transfer runs, and
 * uploadFile resets it afterwards.
 */
package com.dc.esb.monitor.view.importIDE;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.importIDE.ImportAdapter;
import com.dc.esb.monitor.importIDE.ImportIDESvc;
import com.dc.esb.monitor.importIDE.metadata.SDAImporter;
import com.dc.esb.monitor.view.InputFileData;
import com.dc.esb.monitor.view.Util;
import com.icesoft.faces.component.inputfile.InputFile;

import java.io.File;
import java.util.EventObject;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

public class ImportIDEMngBean{
    public static final MyLog logger = MyLogHelper.getFactory().getLog(
            ImportIDEMngBean.class);
    /**
     * Compared case-insensitively in uploadFile, so "Proxy" selects the proxy import; null or an
     * unknown value falls through to ImportAdapter.
     */
    private String type = "adapter";
    protected InputFileData currentFile;
    protected int fileProgress;
    protected String clientFile;
    File serverFile;

    public void uploadFile(ActionEvent event) {
        InputFile inputFile = (InputFile) event.getSource();
        // status 2: the uploaded file has been saved
        if (inputFile.getStatus() == 2) {
            currentFile = new InputFileData(inputFile.getFileInfo(), inputFile.getFile());
            serverFile = inputFile.getFile();
            try {
            	ImportIDESvc svc = new ImportIDESvc();
                // Only one importer runs per upload, and the literal is on the left so a null type
                // skips to the else branch instead of throwing.
                if("adapter".equalsIgnoreCase(type)) {
                	svc.importAdapter(serverFile);
                } else if("proxy".equalsIgnoreCase(type)) {
                	svc.importProxy(serverFile);
                }
                else if("metadata".equalsIgnoreCase(type)) {
                    SDAImporter sdaImporter =  new SDAImporter();
                    sdaImporter.doImport(serverFile);
                }else{
                    ImportAdapter importAdapter = new ImportAdapter();
                    importAdapter.doImport(serverFile);
                }
                Util.showUiMessage("导入成功", FacesMessage.SEVERITY_INFO, null);
            } catch (Exception e) {
                Util.showUiMessage("导入失败:"+e.getMessage(), FacesMessage.SEVERITY_ERROR, null);
                logger.error(e, e);
            }
        }
        // Runs whether or not the status was 2, so every upload event returns the progress value
        // to zero.
        fileProgress = 0;
    }

    public void fileUploadProgress(EventObject event) {
        InputFile ifile = (InputFile) event.getSource();
        fileProgress = ifile.getFileInfo().getPercent();
    }

    public InputFileData getCurrentFile() {
        return currentFile;
    }

    public int getFileProgress() {
        return fileProgress;
    }

    public String getClientFile() {
        return clientFile;
    }

    public void setClientFile(String clientFile) {
        this.clientFile = clientFile;
    }

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
