/*
 * Serves one socket connection that pushes global resource archives to this node, dispatching on a
 * four-byte message type read first. Type 1 streams a set of archives into the globalResource
 * configs folder; each one first undeploys and deletes any earlier copy of the same name, is then
 * written to disk, and is extracted and loaded on its own background thread. Loading registers the
 * archive's interface and rule classes, copies its metadata files into the install's metadata
 * folder and merges its relation and dictionary XML. Type 2 hands the same socket to
 * CurrentNodeResourceHandler. Replies go through sendResponse, which ends the connection.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.deployment.helper.LscFileHelper;
import com.dc.esb.container.launcher.sarload.BuildResultHelper;
import com.dc.esb.container.launcher.sarload.impl.CommenResourceSarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceInterfaceManager;
import com.dc.esb.container.sclite.classloader.BusinessClassLoader;
import com.dc.esb.container.sclite.classloader.URLCollector;
import com.dc.esb.container.util.file.XMLMergeUtil;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.monitor.impls.util.JarLoadUtils;
import com.renribex.impls.esb.ESBConfig;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.apache.commons.io.IOUtils;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class GlobalResourceHandler extends Thread {
    private static final MyLog log = MyLogHelper.getFactory().getLog(
            GlobalResourceHandler.class);
    /**
     * Owned by this handler: run closes it, and sendResponse closes it after the single reply.
     */
    private Socket socket;
    /**
     * Holds the uploaded archives and their extracted folders; every received file name must
     * resolve inside it.
     */
    private static final String rootPath = System.getProperty("com.dc.esb.deploy_path") + File.separatorChar+"configs"+File.separatorChar+"globalResource";
    /**
     * Target for copied metadata files and for the merged system_service_relation.xml and
     * metadata.xml.
     */
    private static final String destRootPath = ESBConfig.getConfig().getInstallRoot()+File.separatorChar+"metadata";
    private ServiceInterfaceManager manager = ServiceInterfaceManager
            .getInstance();

    public GlobalResourceHandler(Socket socket) {
        this.socket = socket;
    }

    /**
     * A type 1 upload that succeeds gets code 0 here, and an unknown type gets code 1. When
     * readBytes or dealGobalResource fails, code 1 has already been sent, so nothing more is
     * written.
     */
    public void run() {
        InputStream in = null;
        try {
            in = socket.getInputStream();
            byte[] flag = new byte[4];
            if (readBytes(in, flag, 4)) {
                if(Arrays.equals(flag, new byte[]{0,0,0,1})){
                    if(dealGobalResource(in)){
                        sendResponse(socket, BuildResultHelper.buildResponse(0, "")
                                .getBytes("utf-8"));
                    }
                } else if(Arrays.equals(flag, new byte[]{0,0,0,2})){
                    // Runs synchronously on this thread with the same socket; the finally block
                    // below still closes it afterwards.
                    new CurrentNodeResourceHandler(socket,false).run();
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("无效的消息类型");
                    }
                    sendResponse(socket, BuildResultHelper.buildResponse(1, "")
                            .getBytes("utf-8"));
                }
            }
        } catch (Exception e) {
            // Exceptions, including NumberFormatException from a non-numeric length header, are
            // only printed.
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds from disk: first extracts every .zip in rootPath, then loads every non-zip entry.
     */
    private void reaLoad(){
        UnzipFile();
        loadGlobalResource();
    }

    /**
     * Expects a four-digit decimal file count, then for each file a four-digit name length, the
     * UTF-8 name, a ten-digit content length and the content. For example, "0002" announces two
     * files. It returns false after replying with code 1 on a short read or on a name outside
     * rootPath; files handled before that stay deployed.
     */
    boolean dealGobalResource(InputStream in) throws IOException{
        byte[] fileSizeLen = new byte[4];
        if (!readBytes(in, fileSizeLen, 4)) {
            return false;
        }
        int fsize = Integer.parseInt(new String(fileSizeLen));
        // A count of zero undeploys the console folder of every entry in rootPath, then returns
        // true without reading further.
        if(fsize == 0){
            File file = new File(rootPath);
            if(file.exists()){
                File[] listFiles = file.listFiles();
                if(listFiles != null && listFiles.length > 0){
                    for(File oldFile : listFiles){
                        String fileName = oldFile.getName();
                        undeployGlobalResource(rootPath+File.separatorChar+fileName+File.separatorChar+"console");
                    }
                }
            }
        }
        for (int i = 0; i < fsize; i++) {
            byte[] fileLen = new byte[4];
            if (!readBytes(in, fileLen, 4)) {
                return false;
            }
            int flen = Integer.parseInt(new String(fileLen));
            byte[] fileNameBytes = new byte[flen];
            if (!readBytes(in, fileNameBytes, flen)) {
                return false;
            }
            String fileName = new String(fileNameBytes, "utf-8");
            File localFile = new File(rootPath, fileName);
            // The name must contain a dot; the text before the last dot names the extraction
            // folder, e.g. "crm.zip" gives "crm".
            String extractfileName = fileName.substring(0,fileName.lastIndexOf("."));
            // Both paths are checked before anything is deleted, so a name such as "../x.zip" is
            // refused.
            if (!isInsideRoot(localFile) || !isInsideRoot(new File(rootPath, extractfileName))) {
                if (log.isErrorEnabled()) {
                    log.error("无效的文件名:" + fileName);
                }
                sendResponse(socket, BuildResultHelper.buildResponse(1, "")
                        .getBytes("utf-8"));
                return false;
            }
            // Removes the previous deployment of this name, meaning its rules, relations, archive
            // and folder, before the new bytes are read.
            undeployGlobalResource(rootPath+File.separatorChar+extractfileName+File.separatorChar+"console");
            FileUtil.deleteAll(localFile);
            FileUtil.deleteAll(new File(rootPath, extractfileName));
            byte[] fileContentLenBuff = new byte[10];
            if (!readBytes(in, fileContentLenBuff, 10)) {
                return false;
            }
            // A size below 1 leaves this name removed and moves on to the next file.
            int fTotalSize = Integer.parseInt(new String(fileContentLenBuff));
            if (fTotalSize < 1) {
                continue;
            }
            FileOutputStream fOut = new FileOutputStream(localFile);
            byte[] buffer = new byte[1024];
            int len = -1;
            // Reads exactly fTotalSize bytes so the next header stays aligned. For 2500 bytes it
            // asks for up to 1024, 1024 and then the remaining 452, and each write uses the count
            // actually read.
            while (fTotalSize > 0) {
                if (fTotalSize >= 1024) {
                    len = in.read(buffer);
                } else {
                    len = in.read(buffer, 0, fTotalSize);
                }
                fOut.write(buffer,0,len);
                fTotalSize -= len;
            }
            fOut.flush();
            fOut.close();
            // The reply is sent while this load continues, so several loads can run at once.
            new Thread(){
                public void run() {
                    loadSingleNodeResource(localFile);
                }
            }.start();

        }
        return true;
    }

    /**
     * Canonical paths resolve "..". The trailing separator stops a sibling such as
     * globalResourceOld from matching as a prefix, and rootPath itself does not count as inside.
     */
    private static boolean isInsideRoot(File file) throws IOException {
        String base = new File(rootPath).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Takes a console folder. It removes the rules of the services found in its two jar folders,
     * undeploys the mappings in mdt/relation.xml, then deletes the folder. Exceptions are printed
     * and swallowed, so an upload goes on.
     */
    public void undeployGlobalResource(String parentXpath){
        try{
            undeployJar(parentXpath+File.separatorChar+"lib"+File.separatorChar+"serviceInterfaces");
            undeployJar(parentXpath+File.separatorChar+"lib"+File.separatorChar+"castRules");
            File reflectFile = new File(parentXpath+File.separatorChar+"mdt","relation.xml");
            if(reflectFile.exists()){
                Document doc = newSafeReader().read(reflectFile);
                CommenResourceSarParser.undeploy(doc);
            }
            FileUtil.deleteAll(new File(parentXpath));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes each rootPath entry not ending in .zip to loadSingleNodeResource.
     */
    private void loadGlobalResource(){
        File file = new File(rootPath);
        File[] listFiles = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.endsWith(".zip");
            }
        });
        if(listFiles != null && listFiles.length > 0){
            for(File resourceFile : listFiles){
                loadSingleNodeResource(resourceFile);
            }
        }

    }

    /**
     * Extracts one archive, then works through its console folder in a fixed order. It registers
     * the classes in lib/serviceInterfaces and lib/castRules, copies the mdt/in files, registers
     * and saves or merges relation.xml, copies the service files, and merges each metadatadict
     * file into metadata.xml. Any exception stops the remaining steps.
     */
    private void loadSingleNodeResource(File resourceFile){
        String fileName = resourceFile.getName();
        String destDir = rootPath+File.separatorChar+fileName.substring(0,fileName.lastIndexOf("."));
        LscFileHelper.extract(resourceFile.getAbsolutePath(), destDir);
        try{
            destDir = destDir+File.separatorChar+"console";
            String interfaceLibPath = destDir+File.separatorChar+"lib"+File.separatorChar+"serviceInterfaces";
            loadJars(interfaceLibPath);
            String caseXpath = destDir+File.separatorChar+"lib"+File.separatorChar+"castRules";
            loadJars(caseXpath);
            File destFile = new File(destRootPath);
            String interfaceFilPath = destDir+File.separatorChar+"mdt"+File.separatorChar+"in";
            List<File> list = new ArrayList<File>();
            // getAllFiles returns only plain files, so the tree is flattened into metadata by bare
            // name, and equal names overwrite one another.
            copyFiles(destFile,getAllFiles(new File(interfaceFilPath),list));
            File relationFile = new File(destDir+File.separatorChar+"mdt","relation.xml");
            if(relationFile.exists()){
                // Parallel loader threads share the parser and the same XML files, so every update
                // to them takes this lock.
                synchronized (CommenResourceSarParser.class){

                    Document doc = newSafeReader().read(relationFile);
                    CommenResourceSarParser.parse(doc);
                    File reflectFile = new File(destFile,"system_service_relation.xml");
                    // The first relation file becomes system_service_relation.xml; later ones are
                    // merged into it.
                    if(!reflectFile.exists()){
                        FileOutputStream fileOutputStream = new FileOutputStream(reflectFile);
                        CommenResourceSarParser.save(doc,fileOutputStream);
                        fileOutputStream.close();
                    } else {
                        FileInputStream in = new FileInputStream(relationFile);
                        XMLMergeUtil.isMerging(reflectFile, in);
                        in.close();
                    }
                }
            }
            String serviceDefine = destDir+File.separatorChar+"service";
            list = new ArrayList<File>();
            File interfaceFile = new File(serviceDefine);
            if(interfaceFile.exists()){
                copyFiles(destFile, getAllFiles(interfaceFile, list));
            }
            String metadatadict=destDir+File.separatorChar+"metadatadict";
            list = new ArrayList<File>();
            File metdataFile = new File(metadatadict);
            if(metdataFile.exists()){
                List<File> allMetdataFile = getAllFiles(metdataFile, list);
                for (File metadataFile : allMetdataFile) {
                    synchronized (CommenResourceSarParser.class){
                        XMLMergeUtil.isMerging(new File(destFile, "metadata.xml"),
                                new FileInputStream(metadataFile));
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // Reader that ignores external entities and external DTDs
    private static SAXReader newSafeReader() throws SAXException {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader;
    }

    /**
     * Builds a BusinessClassLoader over the folder's jars, with the context class loader as
     * parent, and registers one class per jar. The class name is a fixed package plus the jar's
     * base name, e.g. RuleA.jar gives com.dc.governance.metadata.impls.runtime.RuleA. A jar that
     * fails to load or register is logged and skipped.
     */
    public void loadJars(String interfaceFilePath) throws MalformedURLException {
        List<URL> list = URLCollector.collect(new File(interfaceFilePath),false);
        URL[] urls = new URL[list.size()];
        list.toArray(urls);
        ClassLoader loader = new BusinessClassLoader(urls,Thread.currentThread().getContextClassLoader());
        for(URL url : list){
            String svc = url.getFile();
            String serviceName = svc.substring(svc.lastIndexOf("/")+1,svc.lastIndexOf("."));
            Class cls = null;
            try{
                serviceName = "com.dc.governance.metadata.impls.runtime."+serviceName;
                cls = loader.loadClass(serviceName);
                manager.registRule(serviceName,cls);
                if (log.isDebugEnabled()) {
                    log.debug(serviceName+"服务接口注册成功");
                }
            }catch (Exception e1) {
                if (log.isErrorEnabled()) {
                    log.error(serviceName+"服务接口注册失败",e1);
                }

            }
        }
    }

    /**
     * Copies each entry into destDir under its bare name; directories are copied with their
     * contents.
     */
    private void copyFiles(File destDir,List<File> files){
        if(files != null && files.size() > 0){
            for(File file : files){
                if(file.isFile()){
                    FileUtil.copyFile(file, new File(destDir,file.getName()));
                } else {
                    FileUtil.copyDirectory(file, new File(destDir, file.getName()));
                }
            }
        }
    }


    /**
     * Shutting down output lets the peer see end of stream. Because the socket is then closed,
     * each connection carries a single reply.
     */
    private void sendResponse(Socket socket, byte[] message) {
        OutputStream out = null;
        try {
            out = socket.getOutputStream();
            out.write(message);
            socket.shutdownOutput();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Extracts each .zip into a folder named by the text before its last dot.
     */
    private void UnzipFile() {
        File file = new File(rootPath);
        File[] listFiles = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".zip");
            }
        });
        if(listFiles != null && listFiles.length > 0){
            for(File zipFile : listFiles) {
                String fileName = zipFile.getName();
                LscFileHelper.extract(zipFile.getAbsolutePath(),rootPath+File.separatorChar+fileName.substring(0,fileName.lastIndexOf(".")));
            }
        }
    }

    /**
     * Depth-first walk that appends only non-directory entries to the list passed in and returns
     * that list.
     */
    private List<File> getAllFiles(File xpath, List<File> list) {
        if(xpath.isDirectory()){
            File[] listFiles = xpath.listFiles();
            if(listFiles != null && listFiles.length > 0){
                for(File file : listFiles){
                    getAllFiles(file, list);
                }

            }
        } else {
            list.add(xpath);
        }
        return list;
    }

    private void undeployJar(String interfaceLibPath)
            throws IOException {
        ServiceInterfaceManager manager = ServiceInterfaceManager.getInstance();
        List<String> allService = JarLoadUtils.collectService(interfaceLibPath);
        for (String serviceName : allService) {
            manager.removeProjectRule(serviceName);
        }
    }

    /**
     * IOUtils.read keeps reading until size bytes arrive or the stream ends, so a short count
     * means the peer stopped early. The method then replies with code 1, which closes the socket.
     */
    private boolean readBytes(InputStream in, byte[] buffer, int size) throws IOException{
        if(IOUtils.read(in, buffer, 0, size) < size){
            if (log.isErrorEnabled()) {
                log.error("读取文件数量失败");
            }
            sendResponse(socket, BuildResultHelper.buildResponse(1, "")
                    .getBytes("utf-8"));
            return false;
        }
        return true;
    }

}
