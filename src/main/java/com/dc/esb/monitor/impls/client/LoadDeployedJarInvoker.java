/*
 * Receives component jar files from the monitoring console and deploys them, either globally or
 * into a named project. Headers carry parallel lists joined by "&&&&": file names, byte lengths,
 * component names, component types, versions and optional project names. The body holds the file
 * contents back to back in the same order. For each item, autoRun picks the upload folder and
 * domain manager for its project and reads that item's bytes. It then undeploys any component of
 * the same name, saves the file with the version in its name, deploys it through DeployUtil and
 * saves the domain manager. The static SAVE_DIR is rewritten for every item, so its value carries
 * over into later calls.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.impl.lsc.LscDomainManager;
import com.dc.esb.container.deployment.impl.lsc.LscServiceFactory;
import com.dc.esb.container.deployment.interfaces.IDomainManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.monitor.impls.server.LoadJarsInvoker;
import com.dc.esb.monitor.impls.util.DeployUtil;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class LoadDeployedJarInvoker extends AbstractAutoRunInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            LoadJarsInvoker.class);

    /**
     * Separator between entries in every list header; String.split treats it as a regex, in which
     * & has no special meaning.
     */
    public static final String SP_CHAR = "&&&&";

    private static final String FIELD_FILENAMES = "MXSD_FILENAMES";
    private static final String FIELD_FILELEN = "MXSD_FILELEN";
    private static final String FIELD_CBNAMES = "MXSD_CBNAMES";
    private static final String FIELD_CBTYPES = "MXSD_CBTYPES";
    private static final String FIELD_VERSIONS = "MXSD_VERSIONS";
    private static final String FILE_PROJECT = "MXSD_PROJECTNAME";
    /**
     * Default upload folder; the constructor replaces it with deploy.home when that property is
     * non-empty.
     */
    private static String SAVE_DIR = ESBConfig.getConfig().getInstallRoot() + File.separator
            + "upload";
    private String rootPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "projects";
    /**
     * Domain manager for the item being processed; reset to null at the start of each item.
     */
    private IDomainManager manager = null;

    public LoadDeployedJarInvoker() {
        super.setMaxRetryCount(2);

        String fileHome = ESBConfig.getConfig().getProperty("deploy.home");
        if (null != fileHome && !"".equals(fileHome)) {
            SAVE_DIR = fileHome;
            log.debug("使用deploy.home参数指定的上传路径:" + fileHome);
        }
    }

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        File tmpDir = new File(SAVE_DIR);
        String fileNamesProp = headers.getProperty(FIELD_FILENAMES);
        String fileLenProp = headers.getProperty(FIELD_FILELEN);
        String CBNamesProp = headers.getProperty(FIELD_CBNAMES);
        String CBTypesProp = headers.getProperty(FIELD_CBTYPES);
        String versionsProp = headers.getProperty(FIELD_VERSIONS);
        String projectProp = headers.getProperty(FILE_PROJECT);
        String[] fileNames = fileNamesProp.split(SP_CHAR);
        String[] fileLens = fileLenProp.split(SP_CHAR);
        String[] cbNames = CBNamesProp.split(SP_CHAR);
        String[] cbTypes = CBTypesProp.split(SP_CHAR);
        String[] versions = versionsProp.split(SP_CHAR);
        String[] projectNames = projectProp.split(SP_CHAR);
        // An empty file-name list means nothing to deploy; since this check comes after the
        // splits, all list headers must still be present.
        if (fileNamesProp.equals("")) {
            return null;
        }

        int itemCount = fileNames.length;
        String fileName, filePath, cbName, cbType, version, projectName;
        int len;
        byte[] buff;
        // Project names are not part of this check; a shorter project list leaves the remaining
        // items without a project.
        if (itemCount != fileLens.length || itemCount != cbNames.length || itemCount != versions.length
                || itemCount != cbTypes.length) {
            return "failed".getBytes();
        }

        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(body);
        try {
            for (int i = 0; i < itemCount; i++) {
                // Example: project list "p1" with three files gives p1 for the first file and null
                // for the other two.
                projectName = i < projectNames.length ? projectNames[i] : null;
                ServiceFactory factory = null;
                manager = null;
                // An item with no project (null or blank) uses the default service factory and
                // <install root>/upload, which also replaces any deploy.home folder from here on.
                if (projectName == null || projectName.trim().length() <= 0) {
                    SAVE_DIR = ESBConfig.getConfig().getInstallRoot() + File.separator
                            + "upload";
                    try {
                        factory = ServiceFactory.createDefaultServiceFactory();
                        manager = factory.getDomainManager();
                    } catch (ManagementException e) {
                        e.printStackTrace();
                    }
                } else {

                    // Project items go to <install root>/projects/<project>/upload, which is
                    // created if missing.
                    SAVE_DIR = rootPath + File.separatorChar +projectName+ File.separatorChar + "upload";
                    File file = new File(SAVE_DIR);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    try {
                        factory = getSvcFactoryByProject(projectName);
                        manager=factory.getDomainManager();
                    } catch (ManagementException e) {
                        e.printStackTrace();
                    }
                }
                fileName = fileNames[i];
                cbName = cbNames[i];
                cbType = cbTypes[i];
                version = versions[i];

                filePath = fileName;

                // 保存jar包到磁盘中，例如 app-logging.jar 保存为 app-logging_V1.jar
                int index = fileName.lastIndexOf(".");
                if (index > -1) {
                    String name = fileName.substring(0, fileName.lastIndexOf("."));
                    String ext = fileName.substring(index + 1, fileName.length());
                    fileName = name + "_V" + version + "." + ext;
                } else {
                    // With no dot, the version is appended directly, e.g. lib with version 2
                    // becomes lib2.
                    fileName = fileName + version;
                }
                // The component name is added in front, e.g. component cb with app-logging.jar
                // version 1 gives <SAVE_DIR>/cb_app-logging_V1.jar.
                filePath = SAVE_DIR + File.separator + cbName + "_" + fileName;

                // The bytes are read before the manager check, so a skipped item still consumes
                // its own share of the body and the next item starts at its own data.
                len = Integer.parseInt(fileLens[i]);
                buff = new byte[len];
                try {
                    bis.read(buff);
                } catch (IOException e) {
                    log.error("读取部署文件流失败", e);
                    // A read error ends the loop, since later items would start at an unknown
                    // position in the body.
                    break;
                }

                if (manager == null) {
                    log.error("获取项目服务工厂失败：" + projectName);
                    log.debug("处理下一个部署文件");
                    continue;
                }

                // Any contribution already registered under this component name is undeployed
                // first, so the new version replaces it.
                if (manager.getContribution(cbName) != null) {
                    log.debug("组件：" + cbName + "已经存在，先卸载改组件");
                    manager.undeploy(cbName);
                }
                File jarFile = null;
                try {
                    jarFile = FileUtil.saveFile(buff, filePath);
                } catch (IOException e) {
                    log.error("保存部署文件失败：" + filePath, e);
                    log.debug("处理下一个部署文件");
                    // If saving the file fails, the item is skipped and the domain manager is not
                    // saved for it.
                    continue;
                }
                try {
                    DeployUtil.deploy(jarFile, version, cbType, projectName);
                } catch (ManagementException e) {
                    // A deploy failure is only logged; the domain manager is still saved
                    // afterwards, which keeps the undeploy above.
                    log.error("部署组件失败：" + filePath, e);
                    log.debug("处理下一个部署文件");
                }
                ((LscDomainManager)manager).save();
            }
        } catch (Exception e) {
            // Any other exception stops the remaining items; the stream is still closed in
            // finally.
            log.error("从管理监控同步部署文件失败", e);
        } finally {
            try {
                if (null != bis) {
                    bis.close();
                }
            } catch (IOException e) {
                log.error("关闭部署文件流失败", e);
            }
        }
        // Returns null after processing; only a list-length mismatch returns "failed".
        return null;
    }

    /**
     * Service factories are cached per project in LscManagerContainer. The first request for a
     * project creates one, sets its project and stores it, so later items and calls reuse it.
     */
    private ServiceFactory getSvcFactoryByProject(String projectName) throws ManagementException {
        LscServiceFactory factory = null;
        LscManagerContainer container = LscManagerContainer.getInstance();
        factory = container.getServiceFactory(projectName);
        if(factory==null){
            factory = ServiceFactory.createProjectServiceFactory(projectName);
            factory.setProject(projectName);
            container.addServiceFactroy(projectName,factory);
        }
        return factory;
    }
}
