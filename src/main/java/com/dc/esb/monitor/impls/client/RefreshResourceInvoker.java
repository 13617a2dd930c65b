/*
 * Synchronises a node's shared attachment resources with the console. It fingerprints the local
 * archive, asks the console address for a newer one, may clear the local directory, unpacks the
 * result and tells the inbound container which packages arrived. invoke drives the whole flow.
 * Before anything is unpacked or announced, isArchiveInside and isInside confine archive entries
 * and desc.xml package names to the common_conf directory. notifyInContainer collects the package
 * list and hands it to notifyContainer, which enqueues a message on the shared attachment queue;
 * parseVerify then runs on a separate thread, and only after that notification succeeded.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.launcher.sarload.FileDownLoadUtils;
import com.dc.esb.container.launcher.sarload.ResultBean;
import com.dc.esb.container.launcher.sarload.impl.AttachMentSarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.UndeployProject;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.dc.esb.container.verify.IFingerPrintVerify;
import com.dc.esb.container.verify.MD5FingerPrintVerify;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class RefreshResourceInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(RefreshResourceInvoker.class);
    /**
     * Directory where the archive is stored and unpacked; every path taken from the archive or
     * from desc.xml must resolve below it.
     */
    private static final String rootPath = System.getProperty("com.dc.esb.deploy_path") + File.separatorChar + "configs"
            + File.separatorChar + "common_conf";

    @Override
    public byte[] invoke(byte[] body, Properties props) throws AdminServiceException {
        ESBConfig config = ESBConfig.getConfig();
        final String nodeName = config.getProperty("identify.node");
        String vipAddr = config.getProperty("esb.console.vipAddr");
        // Without the console address there is nowhere to download from, so the call fails before
        // touching the disk.
        if (vipAddr == null || 0 == vipAddr.trim().length()) {
            if (log.isErrorEnabled()) {
                log.error("vipAddr为空，发布包资源同步失败");
            }
            return ICompInvoker.FAILED;
        }
        JSONObject reqBody = new JSONObject();
        // Stays empty when no earlier archive exists, so the request then carries an empty
        // fingerprint.
        String evaluateValue = "";
        final File rootFile = new File(rootPath);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        } else {
            File attachFile = new File(rootFile, "attachVerify_" + nodeName + ".zip");
            if (attachFile.exists()) {
                IFingerPrintVerify verify = new MD5FingerPrintVerify();
                evaluateValue = verify.evaluate(attachFile);
            }
        }
        reqBody.put("attachVerify", evaluateValue);
        reqBody.put("node", nodeName);
        // Same name as the fingerprinted file, so the download replaces the archive whose digest
        // was just sent.
        File destFile = new File(rootFile, "attachVerify_" + nodeName + ".zip");
        ResultBean resultBean = FileDownLoadUtils.downLoadFile(vipAddr, destFile, reqBody);
        if (resultBean.isLocalClear()) {
            new UndeployProject().undeploy();
            // Stays null when nothing was downloaded; since the earlier digest is never null, the
            // comparison below is then false.
            String md5Value = null;
            if (destFile.exists()) {
                IFingerPrintVerify verify = new MD5FingerPrintVerify();
                md5Value = verify.evaluate(destFile);
            }
            File[] listFiles = null;
            // Equal digests mean the archive was not replaced, so it is deleted with everything
            // else. Otherwise the freshly downloaded archive is kept and only the other entries
            // are removed. Example: with no earlier archive, "" is compared against a new digest,
            // so the new archive survives.
            if (evaluateValue.equalsIgnoreCase(md5Value)) {
                listFiles = rootFile.listFiles();
            } else {
                listFiles = rootFile.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String name) {
                        return !name.equals("attachVerify_" + nodeName + ".zip");
                    }
                });
            }
            if (listFiles != null) {
                for (File file : listFiles) {
                    FileUtil.deleteAll(file);
                }
            }
        }
        if (resultBean.isSuccess()) {
            // The archive is unpacked only if every entry resolves inside the root directory; one
            // bad entry fails the whole refresh.
            if (destFile.exists() && isArchiveInside(rootFile, destFile)) {
				FileUtil.unZipFiles(rootFile, destFile);
                // Parsing starts only after the container accepted the package list, and it runs
                // asynchronously, so SUCCESS is returned before parsing finishes.
                if (notifyInContainer(rootFile)) {
                    new Thread() {

                        public void run() {
                            parseVerify(rootFile);
                        };
                    }.start();
                    return ICompInvoker.SUCCESS;
                }
            }
            return ICompInvoker.FAILED;
        } else if (resultBean.isLocalClear()) {
            return notifyContainer(null) ? ICompInvoker.SUCCESS : ICompInvoker.FAILED;
        }
        // When neither flag is set nothing changed locally, and this is reported as success.
        return ICompInvoker.SUCCESS;
    }

    /**
     * Parses each package listed in desc.xml; a name that resolves outside the root is logged and
     * skipped, and the remaining packages are still parsed.
     */
    private void parseVerify(File rootFile) {
        File descFile = new File(rootFile, "desc.xml");
        if (descFile.exists()) {
            AttachMentSarParser parser = new AttachMentSarParser();
            SAXReader reader = new SAXReader();
            try {
                // External entities are disabled so desc.xml cannot pull in outside files or URLs.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Element doc = reader.read(descFile).getRootElement();
                List<Element> childs = doc.elements("package");
                for (Element el : childs) {
                    String fileName = el.attributeValue("name");
                    if (!isInside(rootFile, fileName)) {
                        if (log.isErrorEnabled()) {
                            log.error("描述文件中的包名无效：" + fileName);
                        }
                        continue;
                    }
                    parser.parse(new File(rootFile, fileName));
                }
            } catch (DocumentException | SAXException | IOException e) {
                e.printStackTrace();
            }

        } else {

            if (log.isErrorEnabled()) {
                log.error("描述文件：" + descFile + "不存在");
            }
        }
    }

    /**
     * Returns false when desc.xml is missing or unreadable, lists no packages, or names any
     * package outside the root. Otherwise it builds a pipe-terminated list such as "a.sar|b.sar|"
     * and enqueues it.
     */
    private boolean notifyInContainer(File rootFile) {
        File descFile = new File(rootFile, "desc.xml");
        if (!descFile.exists()) {
            return false;
        }
        String fileNames = "";
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Element doc = reader.read(descFile).getRootElement();
            List<Element> childs = doc.elements("package");
            for (Element el : childs) {
                String fileName = el.attributeValue("name");
                if (!isInside(rootFile, fileName)) {
                    return false;
                }
                fileNames += fileName + "|";
            }
        } catch (Exception e) {
            return false;
        }
        if (fileNames.isEmpty()) {
            return false;
        }
        return notifyContainer(fileNames);
    }

    /**
     * Compares canonical paths so ".." segments and links are resolved first, and appends the
     * separator so a sibling such as common_conf2 does not match. Example: base /d/common_conf
     * with "../x" gives /d/x and is rejected; "a.sar" gives /d/common_conf/a.sar and is accepted;
     * an empty name resolves to the base itself and is rejected.
     */
    private static boolean isInside(File base, String name) throws IOException {
        String basePath = base.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return new File(base, name).getCanonicalPath().startsWith(prefix);
    }

    private static boolean isArchiveInside(File base, File archive) {
        // ISO-8859-1 maps every byte to a character, so entry names decode without charset errors
        // whatever encoding the archive used.
        try (ZipFile zipFile = new ZipFile(archive, StandardCharsets.ISO_8859_1)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String entryName = entries.nextElement().getName();
                if (!isInside(base, entryName)) {
                    if (log.isErrorEnabled()) {
                        log.error("压缩包条目路径无效：" + entryName);
                    }
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("读取压缩包失败：" + archive, e);
            }
            return false;
        }
    }

    /**
     * Every message carries localClear=true. A non-null fileNames must be non-empty, because its
     * last character, the trailing "|", is cut off. Any Throwable from enqueuing is logged and
     * reported as false.
     */
    private boolean notifyContainer(String fileNames) {
        CircleLinked<BlockingQueueAgent<InnerMessage>> attchMQ = SharedQueueManager.getInstance().getAttachmentMQ();
        Map map = new HashMap();
        map.put("localClear", "true");
        InnerMessage innerMessageReq = null;
        if (fileNames != null) {
            innerMessageReq = new InnerMessage(null, fileNames.substring(0, fileNames.length() - 1), null, map);
        } else {
            innerMessageReq = new InnerMessage(null, null, null, map);
        }
        BlockingQueueAgent<InnerMessage> queue = attchMQ.next();
        try {
            queue.getQueue().add(innerMessageReq);
            return true;
        } catch (Throwable e) {
            if (log.isErrorEnabled()) {
                log.error("通知in容器失败", e);
            }
            return false;
        }
    }
}
