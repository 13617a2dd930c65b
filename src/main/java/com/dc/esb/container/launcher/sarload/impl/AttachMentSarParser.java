/*
 * Loads one attachment file by building its Resources and ProjectReader and running the configured
 * parsers through SarLoadUtils.load.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.launcher.sarload.SarLoadUtils;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.ProjectReaderFactory;
import com.dc.esb.project.ResourceFactory;
import com.dc.esb.project.bean.Resources;

import java.io.File;

public class AttachMentSarParser{
    private static final MyLog log = MyLogHelper.getFactory().getLog(AttachMentSarParser.class);

    public void parse(File file) {
        Resources resource = ResourceFactory.getResource(file);
        ProjectReader reader = null;
        try {
            // If the reader cannot be created, the error is logged and loading still proceeds, so
            // every parser receives a null reader.
            reader = ProjectReaderFactory.getProjectReader(file);
        } catch (Exception e) {
            if(log.isErrorEnabled()){
                log.error("附件解析出错",e);
            }
        }
        SarLoadUtils.load(reader, resource);
        if(log.isDebugEnabled()){
            log.debug("附件解析加载完成");
        }
    }
}
