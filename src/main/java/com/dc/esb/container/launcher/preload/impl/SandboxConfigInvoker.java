/*
 * Handles an admin request whose MXSD_ACTION header selects the operation, and accepts only
 * "clear", compared case-insensitively. For clear it first undeploys projects through
 * UndeployProject and, only if that reports success, deletes the sandbox verification archive from
 * the common_conf directory under the deploy path. Any other action is logged as an error and
 * answered with FAILED.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.UndeployProject;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Properties;

public class SandboxConfigInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(SandboxConfigInvoker.class);
    /**
     * Built once at class load from the com.dc.esb.deploy_path system property; SarLoadPreloader
     * and UpdateAttachmentPreloader build the same directory.
     */
    private static final String rootPath = System.getProperty("com.dc.esb.deploy_path") + File.separatorChar + "configs"
            + File.separatorChar + "common_conf";
    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        String operation = headers.getProperty("MXSD_ACTION");
        if (operation.equalsIgnoreCase("clear")) {
            if(log.isDebugEnabled()){
                log.debug("开始清空工程资源");
            }
            // A failed undeploy returns FAILED at once, so the archive is left in place.
            if(!new UndeployProject().undeploy()){
                return ICompInvoker.FAILED;
            }

            File rootFile = new File(rootPath);
            // Created when absent so the listing below works on a fresh deployment.
            if(!rootFile.exists()){
                rootFile.mkdirs();
            }
            File[] files = rootFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Exact, case-sensitive name match, so at most this one entry is removed.
                    return name.equals("attachVerify_sandbox.zip");
                }
            });
            for(File f : files){
                FileUtil.deleteAll(f);
            }
        }
        else{
            if(log.isErrorEnabled())
                log.error("无效的操作类型");
            return ICompInvoker.FAILED;
        }
        return ICompInvoker.SUCCESS;
    }

}
