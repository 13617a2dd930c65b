/*
 * Handles a service-interface jar update message on this node. For "add", it reads the project and
 * the console REST location from the body map, downloads the named file with a GET carrying
 * project, node id and file name, and checks that the destination stays inside the installation's
 * projects tree. It saves the file under the project's serviceInterfaces directory and hands that
 * directory and the derived class name to JarLoadUtils. For "delete", it only unregisters the
 * class name from ServiceInterfaceManager, scoped to the project when one is given.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceInterfaceManager;
import com.dc.esb.monitor.impls.util.JarLoadUtils;
import com.dc.messageserver.util.FormatHeaderUtilExt;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;

public class UpdateServiceInterfeceInvoker implements ICompInvoker {

    public final static String SP_CHAR = "&&&&";

    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateServiceInterfeceInvoker.class);

    //@@ 为项目名占位符
    private String serviceInterfaceFilePath = ESBConfig.getConfig().getInstallRoot()
            + File.separatorChar + "projects" + File.separatorChar + "@@" + File.separatorChar + "resource"
            + File.separatorChar + "lib" + File.separatorChar
            + "serviceInterfaces";

    /**
     * The singleton is captured once per instance and used only by the delete branch.
     */
    private ServiceInterfaceManager manager = ServiceInterfaceManager.getInstance();

    private static final String DEFAULTPACKAGE = "com.dc.governance.metadata.impls.runtime.";

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        //空的请求体表示管控平台未下发服务接口jar
        if (body == null || body.length == 0) {
            if (log.isDebugEnabled()) {
                log.debug("管控平台未下发任何的服务接口jar");
            }
            return ICompInvoker.SUCCESS;
        }
        // BODY holds the project name, and the two CONSOLE_REST entries are concatenated into the
        // download URL.
        HashMap header = FormatHeaderUtilExt.getInstance().bytes2map(body);
        String project = (String) header.get("BODY");
        String CONSOLE_REST_ADDRESS = (String) header.get("CONSOLE_REST_ADDRESS");
        String CONSOLE_REST_RESOURCE = (String) header.get("CONSOLE_REST_RESOURCE");
        String OPERATION = headers.getProperty("MXSD_OPERATION");
        String FILENAME = headers.getProperty("MXSD_FILENAME");
        // Keeps everything before the last dot, so "Acct.jar" gives class
        // com.dc.governance.metadata.impls.runtime.Acct; a name with no dot makes substring throw
        // out of invoke.
        String serviceName = FILENAME.substring(0, FILENAME.lastIndexOf('.'));

        // Matched case-insensitively; any other operation is ignored and returns SUCCESS.
        if (OPERATION.equalsIgnoreCase("add")) {
            if (log.isDebugEnabled()) {
                log.debug("rest服务地址是:" + CONSOLE_REST_ADDRESS + ",资源地址" + CONSOLE_REST_RESOURCE);
                log.debug("开始加载服务接口" + FILENAME);
            }

            HttpClient client = new HttpClient();
            String restUrl = CONSOLE_REST_ADDRESS + CONSOLE_REST_RESOURCE;
            GetMethod getMethod = new GetMethod(restUrl);
            NameValuePair proInfo = new NameValuePair();
            proInfo.setName("name");
            proInfo.setValue(project);
            NameValuePair nodeInfo = new NameValuePair();
            nodeInfo.setName("nodeid");
            String cluster = ESBConfig.getConfig().getProperty("cluster.identify");
            // The node id is the text before the first '-' of cluster.identify, for example
            // "node2-b" gives "node2".
            String nodeId = cluster.split("-")[0];
            nodeInfo.setValue(nodeId);
            NameValuePair fileInfo = new NameValuePair();
            fileInfo.setName("filename");
            fileInfo.setValue(FILENAME);
            getMethod.setQueryString(new NameValuePair[]{proInfo, nodeInfo, fileInfo});

            String filePath = serviceInterfaceFilePath.replaceFirst("@@", project);
            File file = new File(filePath);
            File target = new File(file, FILENAME);
            try {
                File projectsRoot = new File(ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "projects");
                // Canonical-path checks reject a project name that escapes the projects root and a
                // file name that escapes the project directory, both before anything is created or
                // downloaded.
                if (!isWithin(projectsRoot, file) || !isWithin(file, target)) {
                    if (log.isErrorEnabled()) {
                        log.error("服务接口路径非法:" + FILENAME + ",项目:" + project);
                    }
                    return ICompInvoker.FAILED;
                }
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("服务接口路径解析失败:" + FILENAME, e);
                }
                return ICompInvoker.FAILED;
            }
            // Creating the directory only after validation keeps rejected requests from leaving
            // directories behind.
            if (!file.exists()) {
                file.mkdirs();
            }
            try {
                int status = client.executeMethod(getMethod);
                byte[] retZip = getMethod.getResponseBody();
                // A download counts only if the status is 2xx and the body is non-empty, so a 200
                // with a zero-length body returns FAILED and nothing is written.
                if (status >= 200 && status < 300 && retZip != null && retZip.length > 0) {
                    this.saveFile(retZip, target);
                } else {
                    if (log.isErrorEnabled()) {
                        log.error("服务接口" + FILENAME + "下载失败,状态码:" + status);
                    }
                    return ICompInvoker.FAILED;
                }
            } catch (Exception e1) {
                if (log.isErrorEnabled()) {
                    log.error("服务接口" + FILENAME + "保存到" + filePath + "失败", e1);
                }
                return ICompInvoker.FAILED;
            }

            // Runs only after the file has been saved, because the loader reads from filePath.
            JarLoadUtils.loadServiceInterface(project, filePath, DEFAULTPACKAGE + serviceName);

        } else if (OPERATION.equalsIgnoreCase("delete")) {
            //移除服务转换规则
            if (project != null && project.trim().length() > 0) {
                // A non-blank project removes the project-scoped entry; a null or blank one
                // removes the general rule.
                manager.removeProjectRule(DEFAULTPACKAGE + serviceName);
            } else {
                manager.removeRule(DEFAULTPACKAGE + serviceName);
            }
        }
        return ICompInvoker.SUCCESS;
    }

    /**
     * Appending the separator stops a sibling such as /esb/projectsX from matching base
     * /esb/projects; IOException comes from canonical path resolution.
     */
    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Creates the file if it is missing and overwrites any previous contents, closing the stream
     * in finally.
     */
    private void saveFile(byte[] buff, File file) {
        FileOutputStream fOut = null;
        try {

            if (!file.exists()) {
                file.createNewFile();

            }

            fOut = new FileOutputStream(file);
            fOut.write(buff);
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("保存服务接口" + file.getAbsolutePath() + "失败", e);
            }
            e.printStackTrace();
        } finally {

            if (fOut != null)
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        if (log.isDebugEnabled()) {
            log.debug("保存服务接口" + file.getAbsolutePath() + "成功");
        }
    }

}
