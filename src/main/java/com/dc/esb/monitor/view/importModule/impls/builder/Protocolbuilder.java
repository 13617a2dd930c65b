/*
 * Saves the UTF-8 "basexml" text at the resource path under ZIPDIR. When an "uploadzip_byte" entry
 * exists, it also writes those bytes beside that file, named by "uploadzip_fileName". isWithin
 * guards each write with canonical paths, and a failed check throws an IOException that build
 * catches and prints, so nothing after it runs. build returns null.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.rest.resource.IDEResourcePackResource;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class Protocolbuilder implements IBuilder<Object> {
    @Override
    public String build(Map<String, byte[]> history, Object bean) {
        ImportDataBean data = (ImportDataBean) bean;

        try {
            String path= IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath();
            if (!isWithin(new File(IDEResourcePackResource.ZIPDIR), new File(path))) {
                throw new IOException("Invalid resource path: " + data.getResourcePath());
            }
            FileTools.saveFile(new String(history.get("basexml"), "utf-8"),
                    path);
            // The zip is optional: with no "uploadzip_byte" key, only the base XML is written.
            // When the key is present, "uploadzip_fileName" must be present too.
            byte[] zip= history.get("uploadzip_byte");
            if(null!=zip){
                String filename=new String(history.get("uploadzip_fileName"), "utf-8");
                File f=new File(path);
                String parent=f.getParent();
                // The zip lands in the directory of the saved XML. Example: path ".../pkg/a.xml"
                // with name "b.zip" gives ".../pkg/b.zip".
                String zippath=parent+File.separator+filename;
                if (!isWithin(new File(parent), new File(zippath))) {
                    throw new IOException("Invalid file name: " + filename);
                }
                FileTools.saveFile(zip, zippath);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when target's canonical path starts with base's canonical path plus one
     * separator, so base itself and a sibling that shares a name prefix both return false. The
     * separator is appended only when missing, so a root base "/" does not become "//".
     */
    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }
}
