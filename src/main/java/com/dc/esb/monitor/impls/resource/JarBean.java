/*
 * Backs the console page that lists shared jar resources and lets the user upload, download and
 * delete them, using the Pages navigation base. init loads the list from ResourcesManager, and the
 * checkbox state of the listed items decides which actions are enabled and which item the download
 * page shows. An upload inserts or updates depending on whether the name already exists, and
 * delete removes each checked id. After an upload, and when going back, the list is reloaded. The
 * upload and download pages are created lazily and then reused.
 */
package com.dc.esb.monitor.impls.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.interfaces.IModule;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.renribex.interfaces.esb.AdminServiceException;
import com.icesoft.faces.component.inputfile.InputFile;
import com.icesoft.faces.context.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class JarBean extends Pages implements IModule {
    private static final MyLog log = MyLogHelper.getFactory()
            .getLog(JarBean.class);
    /**
     * Stays empty until init runs, so the enable checks and actions see no items before that.
     */
    private List<SharedResource> list = new LinkedList<SharedResource>();
    private UploadPage uploadPage;
    private DownloadPage downloadPage;

    private int pageSize = 10;

    /**
     * pagesPath and firstPage must be set before toFirstPage, which moves to that first page.
     */
    public JarBean() {
        pagesPath = "/WEB-INF/includes/esbconsole/resourcesMng/jar";
        firstPage = new Page(pagesPath + "/main.jspx");
        toFirstPage();
    }

    public void init() {
        // Replaces the whole list, which drops any checkbox state the user had set.
        list = new ResourcesManager().getResources(null);
    }

    public void toUploadPage() {
        UploadPage uploadPage = getUploadPage();
        // Clears the name left from an earlier upload, because the same page object is reused.
        uploadPage.setJarName(null);
        super.toPage(uploadPage);
    }

    public void toDownloadPage() {
        SharedResource jarModel = null;
        // Only the first checked item is downloaded; isDownloadDisabled keeps the action off
        // unless exactly one item is checked.
        for (SharedResource each : getList()) {
            if (each.isCheck()) {
                jarModel = each;
                break;
            }
        }
        // With nothing checked the method returns and the current page stays.
        if (jarModel == null) {
            return;
        }
        DownloadPage downloadPage = getDownloadPage();
        downloadPage.setJarName(jarModel.getResourceid());
        super.toPage(downloadPage);
    }

    public UploadPage getUploadPage() {
        if (uploadPage == null) {
            uploadPage = new UploadPage(pagesPath + "/upload.jspx", firstPage,
                    null);
        }
        return uploadPage;
    }

    public DownloadPage getDownloadPage() {
        if (downloadPage == null) {
            downloadPage = new DownloadPage(pagesPath + "/download.jspx",
                    firstPage, null);
        }
        return downloadPage;
    }

    public void backPage(ActionEvent e) {
        init();
        super.backPage(e);
    }

    /**
     * Each checked id is removed on its own, with a success or warning message for each id. An
     * exception from one removal ends the loop, leaves the later ids untouched and shows its
     * message.
     */
    public void delete(ActionEvent ev) {
        List<String> l = new ArrayList<String>();
        try {
            for (int i = 0; i < list.size(); i++) {
                SharedResource g = list.get(i);
                if (g.isCheck()) {
                    l.add(g.getResourceid());
                }
            }
            // An empty selection shows a tip and deletes nothing.
            if (l.size() < 1) {
                Util.showUiMessage(sysBundle.getString("tips.moreThanOneItem"));
                return;
            }
            ResourcesManager manager = new ResourcesManager();
            for (String id : l) {
                if (manager.removeResource(id)) {
                    Util.showMsg(sysBundle.getString("info.deleteComplete", id));
                } else {
                    Util.showUiMessage(sysBundle.getString(
                            "warn.deleteFailed", id));
                }
            }
            toFirstPage(null);
        }
        catch (Exception e) {
            Util.showUiMessage(e.getMessage());
            log.error(e);
        }
        return;
    }

    public boolean isDownloadDisabled() {
        // Turns false on the first checked item and back to true on a second one, so download is
        // enabled only for exactly one check. For example, checks on items 1 and 3 give true, and
        // a check on item 2 alone gives false.
        boolean disabled = true;
        for (SharedResource each : getList()) {
            if (each.isCheck()) {
                if (!disabled) {
                    disabled = true;
                    break;
                }
                disabled = false;
            }
        }
        return disabled;
    }

    /**
     * Returns false as soon as any item is checked, and true when none is.
     */
    public boolean isDeleteDisabled() {
        for (SharedResource each : getList()) {
            if (each.isCheck()) {
                return false;
            }
        }
        return true;
    }


    public List<SharedResource> getList() {
        return list;
    }

    public int getPageSize() {
        return pageSize;
    }

    // 上传页面
    public class UploadPage extends Page {

        /**
         * UploadPage is an inner class so it can reload the outer bean's list after an upload;
         * jarName holds the trimmed name of the last uploaded file.
         */
        private String jarName;

        /**
         * Percentage reported by the upload component, reset to 0 at the start of each upload.
         */
        private int fileProgress;

        private ResourcesManager resourcesManager = new ResourcesManager();

        public UploadPage(String pagePath, Page previousPage, Page nextPage) {
            super(pagePath, previousPage, nextPage);
        }

        public void uploadFile(ActionEvent event) {
            fileProgress = 0;
            InputFile inputFile = (InputFile) event.getSource();
            // status 2: the uploaded file has been saved
            if (inputFile.getStatus() == 2) {
                File file = inputFile.getFile();
                try {
                    FileInputStream inputStream = new FileInputStream(
                            file);
                    if (inputStream == null) {
                        Util.showMsg(IModule.msgBundle
                                .getString("info.invalidStream"));
                        return;
                    }
                    SharedResource sr = new SharedResource();
                    // The trimmed file name becomes the resource id, so uploading a file with an
                    // existing name replaces that resource.
                    sr.setResourceid(file.getName().trim());
                    setJarName(sr.getResourceid());
                    // The same formatted current time is used as both description and
                    // last-modified value.
                    sr.setDescription(SimpleDateFormat.getDateTimeInstance()
                            .format(new Date()));
                    // Length and content both come from available() on a freshly opened stream,
                    // which gives the bytes remaining in the file.
                    sr.setLength(inputStream.available());
                    sr.setLastmodify(sr.getDescription());

                    try {
                        sr.setContent(readFromStream(inputStream));

                        // hasExists queries the store by name; an existing name goes to
                        // updateResource and a new one to uploadResource.
                        if (!hasExists(getJarName())) {
                            if (resourcesManager.uploadResource(sr)) {
                                Util.showInfoMsg(IModule.msgBundle
                                        .getString("info.uploadSuccess"));
                            } else {
                                Util.showMsg(IModule.msgBundle
                                        .getString("info.uploadFaild"));
                            }
                        }
                        else {
                            if (log.isInfoEnabled()) {
                                log.info("Update Jar:" + getJarName());
                            }
                            if (resourcesManager.updateResource(sr)) {
                                Util.showInfoMsg(IModule.msgBundle
                                        .getString("info.uploadSuccess"));
                            } else {
                                Util.showMsg(IModule.msgBundle
                                        .getString("info.uploadFaild"));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Util.showMsg(IModule.msgBundle.getString("info.uploadFaild")+e.getMessage());
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                } catch (Exception e) {
                    // Any other failure, including opening the file or the existence lookup, is
                    // shown as an upload-failed message with the exception text.
                    e.printStackTrace();
                    Util.showMsg(IModule.msgBundle.getString("info.uploadFaild")+e.getMessage());
                }
                // The saved file is deleted after processing, whether or not the upload succeeded.
                file.delete();
            }
            // Runs for every status, so the list is reloaded and the first page shown even when
            // the component has not reported a saved file.
            JarBean.this.init();
            JarBean.this.toFirstPage();
        }

        private boolean hasExists(String name) throws AdminServiceException {
            // Uses a fresh manager; a load error propagates to uploadFile's outer catch and is
            // reported as a failed upload.
            return new ResourcesManager().getResource(name) != null;
        }

        private byte[] readFromStream(FileInputStream fis) throws IOException {
            FileChannel fc = fis.getChannel();
            // The buffer is sized to the bytes available at this point and filled by a single
            // channel read, and its backing array is returned as the content.
            ByteBuffer bb = ByteBuffer.allocate(fis.available());
            fc.read(bb);
            fc.close();
            byte[] stream = bb.array();
            return stream;
        }

        public void uploadProgress(EventObject event) {
            InputFile ifile = (InputFile) event.getSource();
            // Called by the file input component as the upload proceeds; fileProgress mirrors its
            // percentage.
            fileProgress = ifile.getFileInfo().getPercent();
        }

        public String getJarName() {
            return jarName;
        }

        public void setJarName(String jarName) {
            this.jarName = jarName;
        }

        public int getFileProgress() {
            return fileProgress;
        }
    }

    // 下载页面
    public static class DownloadPage extends Page {
        private ResourcesManager resourcesManager = new ResourcesManager();
        private String jarName;

        public DownloadPage(String pagePath, Page previousPage, Page nextPage) {
            super(pagePath, previousPage, nextPage);
        }

        public String getFileName() {
            return jarName;
        }

        public void setJarName(String jarName) {
            this.jarName = jarName;
        }

        /**
         * Each call fetches a new stream. If fetching fails, the error is logged and shown, and
         * the returned resource wraps a null stream.
         */
        public JarResource getJarResource() {
            InputStream inputSteam = null;
            try {
                inputSteam = resourcesManager.getResourceContent(getFileName());
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(e, e);
                }
                Util.showMsg(IModule.msgBundle.getString("info.fetchStreamError")+e.getMessage());
            }
            return new JarResource(inputSteam);
        }
    }

    /**
     * Checks for a selection the same way delete does, then registers this bean and the
     * confirmation text with ConfirmBean instead of deleting directly.
     */
    public void confirmDelete(ActionEvent event) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            SharedResource g = list.get(i);
            if (g.isCheck()) {
                l.add(g.getResourceid());
            }
        }
        if (l.size() < 1) {
            Util.showUiMessage(sysBundle.getString("tips.moreThanOneItem"));
            return;
        }
        ConfirmBean.setExecutor(this, sysBundle.getString("confirm.delete"));
    }

    /**
     * Adapts a content stream to the ICEfaces Resource interface so the download page can serve
     * it.
     */
    public static class JarResource implements Resource, Serializable {

        private static final long serialVersionUID = 1156465456L;

        private InputStream inputStream;

        /**
         * Set once at construction, so lastModified reports when this object was created.
         */
        private final Date lastModified = new Date();

        public JarResource(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        /**
         * Returns the stream passed in, the same object on every call; it is null when
         * getJarResource could not fetch it.
         */
        public InputStream open() throws IOException {
            return inputStream;
        }

        /**
         * The digest is a fixed string, the same for every resource.
         */
        public String calculateDigest() {
            return "resourceName";
        }

        public Date lastModified() {
            return lastModified;
        }

        public void withOptions(Options options) throws IOException {
            // do nothing
        }
    }

}
