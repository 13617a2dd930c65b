/*
 * Removes a deployed project named by the MXSD_PROJECT header. It drops the project's protocol
 * definition, config and mapping managers and its service factory, unloads each resource loader of
 * its bootstrap config and closes its class loader. It then deletes the project directory under
 * the install root's projects folder and returns SUCCESS.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.deployment.helper.LscFileHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.ProjectConfigManager;
import com.dc.esb.container.project.interfaces.IBootStrap;
import com.dc.esb.container.project.interfaces.IProjectResourceLoader;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.sclite.classloader.ClassLoaderContainer;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class DeleteProjectInvoker implements ICompInvoker {
    /**
     * Built per instance from the install root, e.g. the root /esb gives /esb/projects.
     */
    private String projectRootPath = ESBConfig.getConfig().getInstallRoot()
            + File.separatorChar + "projects";
    private static MyLog log = MyLogHelper.getFactory().getLog(
            DeleteProjectInvoker.class);

    public DeleteProjectInvoker() {
    }

    @Override
    public byte[] invoke(byte[] body, Properties headers)
            throws AdminServiceException {
        // The header value serves as the registry key and as a path segment; the canonical check
        // below keeps deletion inside the projects folder.
        String projectName = headers.getProperty("MXSD_PROJECT");
        String projectPath = this.projectRootPath + File.separatorChar
                + projectName;
        if (log.isDebugEnabled()) {
            log.debug("开始删除工程：" + projectName + ",工程路径为:" + projectPath);
        }
        ProtocolManagerContainer container = ProtocolManagerContainer
                .getInstance();
        container.removeProtocolDefManager(projectName);
        container.removeProtocolConfigManager(projectName);
        container.removeProtocolMappingManager(projectName);
        LscManagerContainer.getInstance().removeServiceFactory(projectName);
        IBootStrap config = ProjectConfigManager.getProjectConfig(projectName);
        // A project with no bootstrap config, or an empty loader list, skips unloading.
        if (null != config) {
            List<IProjectResourceLoader> list = config.get();
            if (null != list && list.size() > 0) {
                for (IProjectResourceLoader resource : list) {
                    resource.unload();
                }
            }
        }
        ClassLoaderContainer.getInstance().closeProjectLoader(projectName);
        File file = new File(projectPath);
        // Deletion needs the directory to exist and its canonical path to sit under the projects
        // root, so for a name like ../other the registry entries are removed but the files stay.
        if (file.exists() && isUnderProjectRoot(file)) {
            LscFileHelper.deleteFile(projectPath);
        }
        if (log.isDebugEnabled()) {
            log.debug("删除工程：" + projectName + "完成");
        }
        // Returned even when no directory was deleted.
        return SUCCESS;
    }

    /**
     * Adds a trailing separator before the prefix test, so projects2/x is not taken as under
     * projects; if canonical paths cannot be resolved it answers false and nothing is deleted.
     */
    private boolean isUnderProjectRoot(File file) {
        try {
            String base = new File(projectRootPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
