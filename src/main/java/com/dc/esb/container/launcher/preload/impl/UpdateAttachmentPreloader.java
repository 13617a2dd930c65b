/*
 * Prepares project resources at startup in one of two modes chosen by esb.management. In managed
 * product mode, a caller for which the shared CooperativeCount does not drop to zero downloads
 * attachVerify_<node>.zip. It sends the node name and the MD5 of any local copy, cleans the
 * directory as the result requires, and unzips the archive. Every caller in that mode then parses
 * the packages listed in desc.xml. When the value is false, it instead bootstraps only the Master
 * project found under the projects directory, using that project's class loader.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.ContainerLauncherMode;
import com.dc.esb.container.launcher.sarload.FileDownLoadUtils;
import com.dc.esb.container.launcher.sarload.ResultBean;
import com.dc.esb.container.launcher.sarload.impl.AttachMentSarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.ProjectConfigManager;
import com.dc.esb.container.project.interfaces.IBootStrap;
import com.dc.esb.container.sclite.classloader.ClassLoaderFactory;
import com.dc.esb.container.verify.IFingerPrintVerify;
import com.dc.esb.container.verify.MD5FingerPrintVerify;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.startup.standalone.CooperativeCount;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

public class UpdateAttachmentPreloader extends AbstractPreLoader {

    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateAttachmentPreloader.class);

    /**
     * Downloaded archives, desc.xml and unpacked packages all live in this common_conf directory,
     * which SarLoadPreloader and SandboxConfigInvoker also use.
     */
    private static final String rootPath = System.getProperty("com.dc.esb.deploy_path") + File.separatorChar + "configs"
            + File.separatorChar + "common_conf";
    private String projectPath = ESBConfig.getConfig().getInstallRoot() +
            File.separatorChar + "projects";
    @Override
    public void preload() throws ConfigException {
        String esb_management =  ESBConfig.getConfig().getProperty("esb.management");
        // Management enabled outside product mode, an absent value, or any value other than true
        // or false skips all work.
        if(esb_management!= null && esb_management.equalsIgnoreCase("true") && isProductMode()) {
            File rootFile = new File(rootPath);
            //本地计数器
            CooperativeCount count = CooperativeCount.getInstance();
            //计数器减一后为0时只记录日志，否则同步下载资源
            if (count.decrement() == 0) {
                // Both branches lock the same counter. A caller that reaches zero while a download
                // holds the lock therefore waits for the download block to finish before logging.
                synchronized (count) {
                    if (log.isDebugEnabled())
                        log.debug("发布包资源同步完成，即将开始加载");
                }
            } else {
                synchronized (count) {
                    ESBConfig config = (ESBConfig) ESBConfig.getConfig();
                    String nodeName = config.getProperty("identify.node");
                    String vipAddr = config.getProperty("esb.console.vipAddr");
                    if (vipAddr == null || vipAddr.trim().length() == 0)
                        if (log.isErrorEnabled())
                            log.error("vipAddr为空，发布包资源同步失败");
                    //业务参数
                    final JSONObject reqBody = new JSONObject();
                    // Stays empty when there is no local archive, for example on a first start
                    // where the directory had to be created.
                    String evaluateValue = "";
                    if (!rootFile.exists()) {
                        rootFile.mkdirs();
                    } else {
                        File attachFile = new File(rootFile, "attachVerify_" + nodeName + ".zip");
                        //存在校验文件
                        if (attachFile.exists()) {
                            //本地校验文件计算码
                            IFingerPrintVerify verify = new MD5FingerPrintVerify();
                            // The fingerprint of the archive already on disk is sent under
                            // attachVerify, together with the node name, as the download request
                            // body.
                            evaluateValue = verify.evaluate(attachFile);
                        }
                    }
                    reqBody.put("attachVerify", evaluateValue);
                    reqBody.put("node", nodeName);

                    //下载的资源包和本地的校验文件都是存储在同一个本地文件夹下
                    File destFile = new File(rootFile, "attachVerify_" + nodeName + ".zip");
                    //调用下载工具类下载文件
                    ResultBean result = FileDownLoadUtils.downLoadFile(vipAddr, destFile, reqBody);
                    //需要清理本地时：下载失败则删除本地所有文件
                    if (result.isLocalClear()) {
                        // After a failed download, every entry is removed, including the old
                        // archive. desc.xml is then absent, and the later step logs that it is
                        // missing.
                        if (!result.isSuccess()) {
                            File[] listFiles = rootFile.listFiles();
                            for (File file : listFiles) {
                                FileUtil.deleteAll(file);
                            }
                        } else {//下载成功，删除除了校验文件的所有文件
                            // After a successful download, only the new archive survives, so the
                            // unzip below rebuilds the directory from it alone.
                            File[] listFiles = rootFile.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    return !name.equalsIgnoreCase("attachVerify_" + nodeName + ".zip");
                                }
                            });
                            for (File file : listFiles) {
                                FileUtil.deleteAll(file);
                            }
                        }
                    }
                    //解压本地的资源包，准备开始加载
                    if (destFile.exists()) {
                        // Runs whenever the archive exists, including when the result asked for no
                        // cleaning.
                        FileUtil.unZipFiles(rootFile, destFile);
                    }
                    // Wakes one thread waiting on the counter. notify must be called while holding
                    // the counter's monitor, which this block does.
                    count.notify();
                }
            }
            File descFile = new File(rootFile, "desc.xml");
            if(descFile.exists()){
                AttachMentSarParser parser = new AttachMentSarParser();
                SAXReader reader = new SAXReader();
                try {
                    Element doc = reader.read(descFile).getRootElement();
                    // Only direct children named package are read, and each one's name attribute
                    // is resolved inside common_conf.
                    List<Element> childs = doc.elements("package");
                    for(Element el : childs){
                        String fileName = el.attributeValue("name");
                        File packageFile = new File(rootFile, fileName);
                        // A name that resolves outside the directory, such as ../other.sar, is
                        // logged and skipped instead of parsed.
                        if (!isInsideDir(rootFile, packageFile)) {
                            if (log.isErrorEnabled())
                                log.error("发布包路径不在目录" + rootFile + "内：" + fileName);
                            continue;
                        }
                        parser.parse(packageFile);
                    }
                } catch (DocumentException e) {
                    // If desc.xml cannot be read, no package is parsed, and preload still returns
                    // normally.
                    e.printStackTrace();
                }
            }else {
                if(log.isErrorEnabled())
                    log.error("描述文件：" + descFile + "不存在");
            }
        }
        else if (esb_management!= null &&esb_management.equalsIgnoreCase("false")) {
            if(log.isDebugEnabled()){
                log.debug("esb.management=" + esb_management + ",资源直接从本地加载");
            }
            List<String> projects = collectProject();
            if(projects.isEmpty()){
                if(log.isDebugEnabled())
                    log.debug("工程目录为空,跳过加载bootstrap...");
                return;
            }
            for(String project : projects){
                //只有Master工程执行这一步，其他工程跳过
                if(!project.equals("Master")){
                    continue;
                }
                IBootStrap config = null;
                try {
                    // The bootstrap class is looked up through the project's own class loader; if
                    // it is not found, the project is treated as having no configuration.
                    Class cls = ClassLoaderFactory.getProjectClassLoader(project).loadClass("com.dc.esb.container.project.ProjectBootStrap");
                    Constructor cons = cls.getDeclaredConstructor(String.class);
                    // The String constructor takes the project name, and setAccessible allows it
                    // to be called even if it is not public.
                    cons.setAccessible(true);
                    config = (IBootStrap) cons.newInstance(project);
                } catch (ClassNotFoundException e) {
                    if(log.isWarnEnabled()){
                        log.warn("此工程没有工程配置,跳过此步");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stays null after either kind of failure, so nothing is bootstrapped or
                // registered.
                if(config != null){
                    config.bootStrap();
                    // Registered only after bootStrap returns, so an exception from bootStrap
                    // leaves the project unregistered.
                    ProjectConfigManager.setPorjectConfig(project, config);
                }
            }

        }

    }

    private boolean isProductMode(){
        return ContainerLauncherMode.getInstance().isProductMode();
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The appended separator keeps
     * a sibling such as common_conf2 from counting as inside common_conf. Any I/O error counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file){
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
    private List<String> collectProject(){
        List<String> list = new ArrayList<String>();
        File projectFile = new File(projectPath);
        if(projectFile.exists()){
            File[] files = projectFile.listFiles();
            // Collects entry names only, and includes plain files as well as directories.
            for(File file : files){
                list.add(file.getName());
            }
        }

        return list;
    }

}
