/*
 * Decodes the "basexml" entry as UTF-8 and passes it to FileTools.saveFile at the bean's resource
 * path under ZIPDIR. It does so only after the canonical target is confirmed inside ZIPDIR, and it
 * returns null in every case.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.rest.resource.IDEResourcePackResource;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ServiceDefinitionbuilder implements IBuilder<Object>{
    @Override
    public String build(Map<String, byte[]> history, Object bean) {
        // A bean of any other type fails this cast with ClassCastException.
        ImportDataBean data = (ImportDataBean) bean;
        try {
            String target = IDEResourcePackResource.ZIPDIR + File.separator + data.getResourcePath();
            String base = new File(IDEResourcePackResource.ZIPDIR).getCanonicalPath();
            // Canonicalizing resolves ".." and links. The trailing separator rejects siblings such
            // as "/d/zip2" against "/d/zip", and a path "../x" resolving to "/d/x" fails.
            if (!new File(target).getCanonicalPath().startsWith(base + File.separator)) {
                // This is not an IOException, so the catch below does not stop it and it reaches
                // the caller.
                throw new IllegalArgumentException("Resource path is outside the package directory");
            }
            FileTools.saveFile(new String(history.get("basexml"), "utf-8"),
                    target);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
