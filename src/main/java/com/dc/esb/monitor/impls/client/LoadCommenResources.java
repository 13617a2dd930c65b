/*
 * Pulls each listed project's public resources from the console over HTTP and installs them on
 * this node. A message body is a header map. Its BODY entry names projects separated by commas,
 * and two other entries give the console's REST base address and resource path. autoRun walks the
 * projects in order: it downloads a zip per project, unpacks it under that project's resource
 * folder, then rebuilds the project's configuration through the project's own class loader. The
 * first download or unzip failure ends the whole run with FAILED, so projects later in the list
 * are not touched.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.ProjectConfigManager;
import com.dc.esb.container.project.interfaces.IBootStrap;
import com.dc.esb.container.sclite.classloader.ClassLoaderFactory;
import com.dc.messageserver.util.FormatHeaderUtilExt;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;

public class LoadCommenResources extends AbstractAutoRunInvoker {
    /**
     * Install root plus "projects"; each project's files live in a subfolder named after the
     * project.
     */
    private String rootPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar
            + "projects";

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            LoadCommenResources.class);

    /**
     * The console's push of a project's public resources (UPDATE_PUBLIC_RESOURCE,
     * PublicResource.doNotify: BODY, CONSOLE_REST_ADDRESS, CONSOLE_REST_RESOURCE) is applied as the
     * load's answer is; only the load (LOAD_PUBLIC_RESOURCE) asks the console, as the node starts.
     */
    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        // A null body is handed to the inherited invoke; any other body skips it and goes straight
        // to autoRun.
        return body == null ? super.invoke(null, headers) : autoRun(body, headers);
    }

    @Override
    public void autoInvoke() {
        // Only the LOAD_PUBLIC_RESOURCE command runs the inherited automatic start-up call; with
        // any other configured command this does nothing.
        if ("LOAD_PUBLIC_RESOURCE".equals(getCommand())) {
            super.autoInvoke();
        }
    }

    @Override
    public byte[] autoRun(byte[] body, Properties arg1) {
        // A null or empty body means there is nothing to load and counts as success.
        if (null == body || body.length == 0) {
            return ICompInvoker.SUCCESS;
        }
        HashMap header = FormatHeaderUtilExt.getInstance().bytes2map(body);
        // Example: BODY "p1,p2" gives two passes of the loop, first for p1 and then for p2.
        String[] projectList = ((String)header.get("BODY")).split(",");
        String CONSOLE_REST_ADDRESS = (String) header.get("CONSOLE_REST_ADDRESS");
        String CONSOLE_REST_RESOURCE = (String) header.get("CONSOLE_REST_RESOURCE");
        if(log.isDebugEnabled()) {
            log.debug("rest服务地址是:" + CONSOLE_REST_ADDRESS + ",资源地址" + CONSOLE_REST_RESOURCE);
        }
        for(String project : projectList) {
            // Unzip target, e.g. <install root>/projects/p1/resource/ for project p1.
            String descDir = rootPath + File.separatorChar + project +File.separatorChar+"resource"+File.separatorChar;
            if(log.isDebugEnabled()) {
                log.debug("开始加载" + project + "工程的公共资源");
            }
            HttpClient client = new HttpClient();
            // The address and resource path are joined with no separator, so any slash between
            // them must already be part of one of the two values.
            String restUrl = CONSOLE_REST_ADDRESS + CONSOLE_REST_RESOURCE;
            GetMethod getMethod = new GetMethod(restUrl);
            NameValuePair proInfo = new NameValuePair();
            proInfo.setName("name");
            proInfo.setValue(project);
            NameValuePair nodeInfo = new NameValuePair();
            nodeInfo.setName("nodeid");
            String cluster = ESBConfig.getConfig().getProperty("cluster.identify");
            // The node id is the text before the first "-" of cluster.identify, e.g. "A-B" gives
            // "A"; a value with no "-" is used whole.
            String nodeId = cluster.split("-")[0];
            nodeInfo.setValue(nodeId);
            getMethod.setQueryString(new NameValuePair[] {proInfo,nodeInfo});
            try {
                client.executeMethod(getMethod);
                byte[] retZip = getMethod.getResponseBody();
                // A missing or empty response leaves the resource folder as it was, but the
                // project still goes on to the bootstrap step.
                if (null != retZip && retZip.length > 0) {
                    FileZipUtils.unzip(retZip, descDir);
                }
            } catch (Exception e) {
                if(log.isErrorEnabled()) {
                    log.error("文件解压缩失败",e);
                }
                return ICompInvoker.FAILED;
            }
            IBootStrap config = null;
            try{
                // ProjectBootStrap is loaded through the project's own class loader and built with
                // the project name; setAccessible lets the reflective call reach the constructor
                // even when it is not public.
                Class cls = ClassLoaderFactory.getProjectClassLoader(project).
                        loadClass("com.dc.esb.container.project.ProjectBootStrap");
                Constructor cons = cls.getDeclaredConstructor(new Class[] { String.class });
                cons.setAccessible(true);
                config = (IBootStrap) cons.newInstance(project);
            } catch (ClassNotFoundException e) {
                if (log.isWarnEnabled()) {
                    log.warn("此工程没有工程配置,跳过此步");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // bootStrap runs before the configuration is registered with ProjectConfigManager
            // under the project name.
            if (null != config) {
                config.bootStrap();
                ProjectConfigManager.setPorjectConfig(project, config);
            }
        }
        return ICompInvoker.SUCCESS;
    }
}
