/*
 * Synchronizes and loads deployment resources at startup through autoInvoke, while autoRun does
 * nothing and returns null. With esb.management true in product mode, each call decrements a
 * shared CooperativeCount. The call that brings the count to zero undeploys projects if a reload
 * was flagged and then resets the count. Every other call downloads the node's attachVerify zip
 * from the console, sending the local zip's MD5, clears local files if told to, sets the reload
 * flag and unzips into common_conf. With esb.management false, a project directory named Master is
 * bootstrapped and registered. Any other value does nothing.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.launcher.ContainerLauncherMode;
import com.dc.esb.container.launcher.sarload.FileDownLoadUtils;
import com.dc.esb.container.launcher.sarload.ResultBean;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.ProjectConfigManager;
import com.dc.esb.container.project.UndeployProject;
import com.dc.esb.container.project.interfaces.IBootStrap;
import com.dc.esb.container.sclite.classloader.ClassLoaderFactory;
import com.dc.esb.container.verify.IFingerPrintVerify;
import com.dc.esb.container.verify.MD5FingerPrintVerify;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.startup.standalone.CooperativeCount;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class UpdateAttachmentInvoker extends AbstractAutoRunInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateAttachmentInvoker.class);

    /**
     * This is configs/common_conf under the directory given by the com.dc.esb.deploy_path system
     * property.
     */
    private static final String rootPath = System.getProperty("com.dc.esb.deploy_path")
            + File.separatorChar + "configs" + File.separatorChar + "common_conf";

    private String projectPath = ESBConfig.getConfig().getInstallRoot()
            + File.separatorChar + "projects";

    /**
     * This static flag is shared by all callers. It starts true, so the first sync without a local
     * clear still flags a reload, and it is cleared after that.
     */
    public static boolean isStart=true;

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        return null;

    }

    @Override
    public void autoInvoke() {
        String esb_management = ESBConfig.getConfig().getProperty("esb.management");
        if (esb_management != null && esb_management.equalsIgnoreCase("true")) {
            if (isProductMode()) {
                File rootFile = new File(rootPath);
                CooperativeCount count = CooperativeCount.getInstance();

                // Only the call that takes the count to zero runs this branch; all other calls do
                // the download branch.
                if (count.decrement()==0) {
                		// Clearing isStart and the conditional undeploy happen under the count's
                		// lock, the same lock the download branch holds.
                		synchronized(count){
                			isStart=false;
                    		if(count.needReload()){
                    			 UndeployProject up=new UndeployProject();
                    			 up.undeploy();
                             }
                		}
                    	
                        count.reset();
                	   if (log.isDebugEnabled()) {
                           log.debug("发布包资源同步完成，即将开始加载");
                       }
                } else {
                	 synchronized(count){
                		 ESBConfig config = ESBConfig.getConfig();
                         String nodeName = config.getProperty("identify.node");
                         String vipAddr = config.getProperty("esb.console.vipAddr");
                         // A blank vipAddr is only logged, and the download below is still
                         // attempted.
                         if (vipAddr == null || vipAddr.trim().length() == 0) {
                             if (log.isErrorEnabled()) {
                                 log.error("vipAddr为空，发布包资源同步失败");
                             }
                         }
                         //读取本地发布校验md5值
                         JSONObject reqBody = new JSONObject();
                         // An empty string is sent when the zip does not exist yet or common_conf
                         // was just created.
                         String evaluateValue = "";
                         if (!rootFile.exists()) {
                             rootFile.mkdirs();
                         } else {
                             File attachFile = new File(rootFile, "attachVerify" + "_" + nodeName + ".zip");
                             if (attachFile.exists()) {
                                 IFingerPrintVerify verify = new MD5FingerPrintVerify();
                                 evaluateValue = verify.evaluate(attachFile);
                             }
                         }
                         reqBody.put("attachVerify", evaluateValue);
                         reqBody.put("node", nodeName);

                         File destFile = new File(rootFile, "attachVerify" + "_" + nodeName + ".zip");
                         // The download target is the same file whose MD5 was just computed, so a
                         // new download replaces it.
                         ResultBean result = FileDownLoadUtils.downLoadFile(vipAddr, destFile, reqBody);

                         // On a local clear, projects are undeployed and a reload is flagged
                         // before any files are deleted.
                         if (result.isLocalClear()) {
                             //undeploy;
                             UndeployProject up = new UndeployProject();
                             up.undeploy();

                             count.setNeedReload(true);
                             // If the download failed, everything in common_conf is deleted. If it
                             // succeeded, everything except this node's zip is deleted.
                             if (!result.isSuccess()) {
                                 //delete all;
                                 File[] listFiles = rootFile.listFiles();
                                 for (File file : listFiles) {
                                     FileUtil.deleteAll(file);
                                 }
                             } else {
                                 //保留attachVerify;
                                 File[] listFiles = rootFile.listFiles(new FilenameFilter() {
                                     @Override
                                     public boolean accept(File dir, String name) {
                                         return !name.equalsIgnoreCase("attachVerify" + "_" + nodeName + ".zip");
                                     }
                                 });
                                 for (File file : listFiles) {
                                     FileUtil.deleteAll(file);
                                 }
                             }
                         } else {
                             // Without a local clear, a reload is flagged only on the first sync
                             // after start; later syncs clear the flag.
                             if (isStart) {
                                 count.setNeedReload(true);
                                 isStart = false;
                             } else {
                                 count.setNeedReload(false);
                             }
                         }

                         // The zip is unpacked whenever it exists, including a copy left from an
                         // earlier sync.
                         if (destFile.exists()) {
                             FileUtil.unZipFiles(rootFile, destFile);

                         }
                   	 	// The notify call has to stay inside synchronized(count); otherwise Java
                   	 	// throws IllegalMonitorStateException. It wakes one thread waiting on
                   	 	// count.
                   	 	count.notify();
               	 }
                       
                }

            }

        } else if (esb_management != null && esb_management.equalsIgnoreCase("false")) {
            if (log.isDebugEnabled()) {
                log.debug("esb.management=" + esb_management + ",资源直接从本地加载");
            }
            List<String> projects = collectProject();
            if (projects.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("工程目录为空,跳过加载bootstrap...");
                }
                return;
            }

            for (String project : projects) {
                // Every project name other than Master is skipped.
                if (!project.equals("Master")) continue;
                IBootStrap config = null;
                try {
                    // The class is loaded through the project's own class loader so it resolves
                    // against that project's classpath. The constructor is made accessible because
                    // it may not be public.
                    Class<?> cls = ClassLoaderFactory.getProjectClassLoader(project).loadClass(
                            "com.dc.esb.container.project.ProjectBootStrap");

                    Constructor<?> cons = cls.getDeclaredConstructor(String.class);
                    cons.setAccessible(true);
                    config = (IBootStrap) cons.newInstance(project);

                } catch (ClassNotFoundException e) {
                    if (log.isWarnEnabled()) {
                        log.warn("此工程没有工程配置,跳过此步");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (config == null) {
                    continue;
                }
                // The project is bootstrapped before it is registered with ProjectConfigManager.
                config.bootStrap();
                ProjectConfigManager.setPorjectConfig(project, config);
            }
        }
    }

    private boolean isProductMode() {
        return ContainerLauncherMode.getInstance().isProductMode();
    }


    /**
     * Returns the names of every entry in the projects directory, files as well as directories,
     * and an empty list when the directory does not exist.
     */
    private List<String> collectProject() {
        List<String> list = new ArrayList<String>();
        File projectFile = new File(projectPath);
        if (!projectFile.exists()) {

            return list;
        }
        File[] files = projectFile.listFiles();
        for (File file : files) {
            list.add(file.getName());
        }
        return list;
    }
}
