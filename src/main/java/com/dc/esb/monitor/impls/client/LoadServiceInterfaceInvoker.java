/*
 * Downloads and installs service-interface jars for a list of projects. The packed body carries a
 * comma-separated project list in BODY and the console REST address and resource path. Each
 * project in turn is checked to be a direct child of the install root's projects directory. A zip
 * is then fetched over HTTP GET with the project name and node id as query parameters, unpacked
 * into that project's serviceInterfaces directory, and loaded by JarLoadUtils. The first invalid
 * name or failed download or unzip returns FAILED, and projects already handled stay loaded.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.monitor.impls.util.JarLoadUtils;
import com.dc.messageserver.util.FormatHeaderUtilExt;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * 加载服务接口类，下载压缩包并解压到各自的工程下，并加载serviceInterface
 */
public class LoadServiceInterfaceInvoker extends AbstractAutoRunInvoker {
    /**
     * The "@@" segment marks where the project name goes; only its first occurrence is replaced,
     * when each project's target directory is built.
     */
    private static String serviceInterfaceFilePath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar
            + "projects" + File.separatorChar + "@@"
            + File.separatorChar + "resource" + File.separatorChar + "lib" + File.separatorChar + "serviceInterfaces";

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        // A null or empty body means there are no projects to load, so the run counts as a
        // success.
        if (body == null || body.length == 0) {
        	return ICompInvoker.SUCCESS;
        }
        // The body decodes into a header map, and its BODY value splits on commas, so "p1,p2"
        // yields two projects handled in that order.
        HashMap header = FormatHeaderUtilExt.getInstance().bytes2map(body);
        //项目名称列表
        String[] projectList = ((String)header.get("BODY")).split(",");

        String CONSOLE_REST_ADDRESS = (String)header.get("CONSOLE_REST_ADDRESS");
        String CONSOLE_REST_RESOURCE = (String)header.get("CONSOLE_REST_RESOURCE");
        if (log.isDebugEnabled()) {
            log.debug("rest服务地址是:" + CONSOLE_REST_ADDRESS + ",资源地址" + CONSOLE_REST_RESOURCE);
        }
        for (String project : projectList) {
            if (log.isDebugEnabled()) {
                log.debug("开始加载"+project+"对应的服务接口");
            }
            // This check comes before any path is built, so names such as "../x" or "a/b" never
            // reach mkdirs or the unzip target.
            if (!isProjectDir(project)) {
                if (log.isErrorEnabled()) {
                    log.error("项目名称无效:" + project);
                }
                return ICompInvoker.FAILED;
            }
            String destDir = serviceInterfaceFilePath.replaceFirst("@@", project) + File.separatorChar;
            HttpClient client = new HttpClient();
            String restUrl = CONSOLE_REST_ADDRESS + CONSOLE_REST_RESOURCE;
            GetMethod getMethod = new GetMethod(restUrl);
            NameValuePair proInfo = new NameValuePair();
            proInfo.setName("name");
            proInfo.setValue(project);
            NameValuePair nodeInfo = new NameValuePair();
            nodeInfo.setName("nodeid");
            //节点id取集群标识的第一段
            String cluster = ESBConfig.getConfig().getProperty("cluster.identify");
            // The node id is the cluster identifier up to its first hyphen, so "node1-a" sends
            // nodeid=node1; an identifier with no hyphen is sent whole.
            String nodeId = cluster.split("-")[0];
            nodeInfo.setValue(nodeId);
            getMethod.setQueryString(new NameValuePair[]{proInfo, nodeInfo});
            File file = new File(destDir);
            // The directory is created before the download, so it exists even when the response is
            // empty and the unzip is skipped.
            if (!file.exists()) {
                file.mkdirs();
            }
            try {
                client.executeMethod(getMethod);
                byte[] retZip = getMethod.getResponseBody();
				// An empty response skips unpacking, but the loader still runs on whatever the
				// directory already holds.
				if (retZip != null && retZip.length > 0)
					FileZipUtils.unzip(retZip, destDir);
            } catch (Exception e1) {
				if (log.isErrorEnabled()) {
					log.error("文件解压缩失败", e1);
				}
				return ICompInvoker.FAILED;
            }
            //加载对应的服务接口
			JarLoadUtils.loadServiceInterface(project, destDir);
        }

        return null;
    }

    /**
     * Resolves projects/<name> canonically and accepts it only when its parent is the projects
     * directory itself. "demo" passes, while "demo/sub" has parent projects/demo and fails; an
     * IOException while resolving also gives false.
     */
    private static boolean isProjectDir(String project) {
        try {
            File projects = new File(ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "projects")
                    .getCanonicalFile();
            File parent = new File(projects, project).getCanonicalFile().getParentFile();
            return projects.equals(parent);
        } catch (IOException e) {
            return false;
        }
    }
}
