/*
 * On node type 1 only, turns the archive's ExceptionProcess entries into ExceptionBean objects and
 * registers the list with ExceptionConfigManager under the project name; other node types load
 * nothing.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.exception.management.ExceptionConfigManager;
import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ExceptionBean;
import com.dc.esb.monitor.impls.beans.IExceptionBean;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.bean.ExceptionProcess;
import com.dc.esb.project.bean.Resources;
import com.dc.esb.project.bean.ResourcesOpt;
import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.List;

public class ExceptionHanderParser implements ISarParser {
    private static MyLog log = MyLogHelper.getFactory().getLog(ExceptionHanderParser.class);
    @Override
    public void parse(Resources resource, ProjectReader reader) {
        
        if(log.isDebugEnabled())log.debug("start load exceptionHander resources...");
        
        int nodeType = ESBConfig.getConfig().getNodeType();
        if (nodeType == 1){
            
            // getOpt must return non-null, because its project and process list are read directly.
            ResourcesOpt opt = resource.getOpt();
            String projectname = opt.getProject();
            List<IExceptionBean> list = new ArrayList<IExceptionBean>();
            List<ExceptionProcess> exceptionProessList = opt.getExceptionProessList();
            // Needs both a project name and a non-empty process list; otherwise nothing is
            // registered, not even an empty list.
            if (null != projectname&&null != exceptionProessList && exceptionProessList.size() > 0) {
                for (ExceptionProcess process : exceptionProessList) {
                    // Channel, service ID, error code and type map one to one; the base service
                    // goes into the extended contents.
                    IExceptionBean expection = new ExceptionBean();
                    expection.setChannelid(process.getChannel());
                    expection.setServiceid(process.getServiceid());
                    expection.setErrorcode(process.getErrorcode());
                    expection.setExtendContents(process.getBaseService());
                    expection.setType(process.getType());
                    list.add(expection);
                }
                ExceptionConfigManager.getInstance().addProjectExceptionHander(projectname, list);
            }
        }
    }
}
