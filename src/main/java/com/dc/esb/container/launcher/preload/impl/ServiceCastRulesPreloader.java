/*
 * At startup, goes through every entry in the install root's projects directory and registers that
 * project's service interface libraries through JarLoadUtils. When the node type is 1 it also
 * loads the project's castRules libraries first. When esb.management is true it instead deletes
 * every project entry recursively and loads nothing. Nothing happens if the projects directory is
 * missing or empty.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.JarLoadUtils;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;

public class ServiceCastRulesPreloader extends AbstractPreLoader{
    /**
     * The @@ placeholder is replaced by a project's directory name, giving
     * projects/<name>/resource/lib/serviceInterfaces under the install root.
     */
    private String serviceInterfaceFilePath = ESBConfig.getConfig().getInstallRoot() +
            File.separatorChar + "projects" + File.separatorChar + "@@" +
            File.separatorChar + "resource"+ File.separatorChar + "lib"+
            File.separatorChar + "serviceInterfaces";
    private static String serviceCastFilePath = ESBConfig.getConfig().getInstallRoot() +
            File.separatorChar + "projects" + File.separatorChar + "@@" +
            File.separatorChar + "resource"+ File.separatorChar + "lib"+
            File.separatorChar + "castRules";
    private String rootPath =  ESBConfig.getConfig().getInstallRoot() +  File.separator + "projects";
    private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceCastRulesPreloader.class);

    @Override
    public void preload() throws ConfigException {
        // Node type 1 is the only case that also loads cast rules.
        boolean InNode = (1 == ESBConfig.getConfig().getNodeType());
        File file = new File(rootPath);
        if (!file.exists()){
            if(log.isDebugEnabled())
                log.debug(rootPath + "不存在");
            return;
        }

        File[] listFiles = file.listFiles();
        if(listFiles == null || listFiles.length == 0){
            return;
        }
        String esb_management = ESBConfig.getConfig().getProperty("esb.management");
        // The check ignores case, so "TRUE" also triggers the deletion path.
        if("true".equalsIgnoreCase(esb_management)){
            if(log.isDebugEnabled()){
                log.debug("esb.management = " + esb_management);
            }
            for(File project : listFiles){
                deleteFile(project);
            }
            return;
        }
        for (File project : listFiles){
            String projectName = project.getName();
            String castFilePath = serviceCastFilePath.replaceFirst("@@", projectName);
            String interfaceFilePath = serviceInterfaceFilePath.replaceFirst("@@", projectName);
            // For the same project, cast rules are loaded before service interfaces.
            if(InNode)
                JarLoadUtils.loadServiceInterface(projectName, castFilePath);
            JarLoadUtils.loadServiceInterface(projectName, interfaceFilePath);
        }
    }

    /**
     * Depth-first: children are removed before their directory, because a non-empty directory
     * cannot be deleted. Returns true whenever the file existed, whatever the delete calls
     * returned.
     */
    private static boolean deleteFile(File file){
        if(file != null && file.exists()){
            if(file.isDirectory()){
                File[] listFiles = file.listFiles();
                for(File f : listFiles){
                    deleteFile(f);
                }
                file.delete();
            }
            else{
                file.delete();
            }
            return true;
        }

        return false;
    }
}
