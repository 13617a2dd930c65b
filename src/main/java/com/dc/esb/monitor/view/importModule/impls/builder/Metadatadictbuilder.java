/*
 * Writes the UTF-8 text of the "basexml" entry to the bean's resource path under ZIPDIR. When the
 * normalized path falls outside ZIPDIR it skips the write instead, and it returns null either way.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.rest.resource.IDEResourcePackResource;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class Metadatadictbuilder implements IBuilder<Object> {
    @Override
    public String build(Map<String, byte[]> history, Object bean) {
        ImportDataBean data = (ImportDataBean) bean;
        String targetPath = IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath();
        Path baseDir = Paths.get(IDEResourcePackResource.ZIPDIR).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/d/zip2" does not match "/d/zip".
        // normalize drops ".." segments lexically without following links. A path outside ZIPDIR
        // returns quietly rather than throwing.
        if (!Paths.get(targetPath).toAbsolutePath().normalize().startsWith(baseDir)) {
            return null;
        }
        try {
            FileTools.saveFile(new String(history.get("basexml"), "utf-8"),
                    targetPath);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
