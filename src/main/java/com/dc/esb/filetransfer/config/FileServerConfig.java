/*
 * Loads the file transfer server settings from the fileTransfer directory under the ESB install
 * root and serves them through a lazily created single instance. Construction reads
 * ftpConfig.properties into an FTPBinding and reads fileServerConfig.xml into three static
 * name-to-class-name maps for the transfer, split and match processors. Later getFtpBinding()
 * calls reread the properties file and build a new binding, while the maps are filled only at
 * construction. The three lookup methods resolve a blank name to "default" and return an unmapped
 * name unchanged, so a class name can be given directly.
 */
package com.dc.esb.filetransfer.config;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.log.handler.FileUtil;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FileServerConfig {

    /**
     * Created on the first instance() call; later calls return the same object.
     */
    private static FileServerConfig serverConfig;

    private static String rootPath = ESBConfig.getConfig().getInstallRoot();

    private static String FILE_TRANSFER_PATH = rootPath + File.separatorChar + "fileTransfer";

    private static Map<String, String> splitProcessor = new HashMap<String, String>();
    private static Map<String, String> transferImpl = new HashMap<String, String>();
    private static Map<String, String> fileMatchClass = new HashMap<String, String>();
    /**
     * Set true by init, after which every getFtpBinding() call reloads the properties file.
     */
    private static boolean hasProcessed = false; // 默认是没有扫描过

    private FileServerConfig() {
        init();
    }


    private FTPBinding ftpbind;

    public static FileServerConfig instance() {
        if (serverConfig == null) {
            serverConfig = new FileServerConfig();
        }
        return serverConfig;
    }

    private void init() {
        hasProcessed = true;
        loadFtpServer();
        loadProcessor();
    }

    /**
     * 加载几个自定义处理器
     */
    @SuppressWarnings("unchecked")
    private void loadProcessor() {
        // External general and parameter entities and external DTD loading are turned off before
        // parsing; if a feature cannot be set, the error is printed and parsing goes on.
        File file = new File(FILE_TRANSFER_PATH, "fileServerConfig.xml");
        SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        Document doc = null;
        try {
            doc = reader.read(file);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        // Each top-level section name selects the map that its child elements go into, keyed by
        // their name and impl attributes; other sections are skipped, and a repeated name keeps
        // the last impl read.
        Element root = doc.getRootElement();
        List<Element> children = root.elements();
        for (int i = 0; i < children.size(); i++) {
            Element child = children.get(i);
            String nodeName = child.getName();
            if ("transferProcessor".equals(nodeName)) {
                List<Element> transferList = child.elements();
                for (Element element : transferList) {
                    String name = element.attributeValue("name");
                    String impl = element.attributeValue("impl");
                    transferImpl.put(name, impl);
                }
            } else if ("splitProcessor".equals(nodeName)) {
                List<Element> splitList = child.elements();
                for (Element element : splitList) {
                    String name = element.attributeValue("name");
                    String impl = element.attributeValue("impl");
                    splitProcessor.put(name, impl);
                }
            } else if ("matchProcessor".equals(nodeName)) {
                List<Element> matchList = child.elements();
                for (Element element : matchList) {
                    String name = element.attributeValue("name");
                    String impl = element.attributeValue("impl");
                    fileMatchClass.put(name, impl);
                }
            }
        }
    }

    //私有方法，执行reload时使用
    private void reload() {
        loadFtpServer();
    }


    /**
     * 加载FTP SERVER的配置文件
     */
    private void loadFtpServer() {
        // If the file cannot be read, the error is printed and the empty Properties leave every
        // value at its default: port 21, cover false, reconnect period "3", the three timeouts
        // "3", transfer delay "1" and split send delay "100". Host, user, password and paths are
        // null.
        Properties propConfig = new Properties();
        InputStream inputStream = null;
        try {
            File file = new File(FILE_TRANSFER_PATH, "ftpConfig.properties");
            inputStream = new FileInputStream(file);
            propConfig.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.close(inputStream);
        }
        // Each load replaces ftpbind with a new binding, so a binding returned earlier keeps the
        // values it was read with.
        ftpbind = new FTPBinding();
        // 编码
        ftpbind.setEncoding(propConfig.getProperty("esb.fileTransferServer.encoding"));
        // 端口
        int port = 21;
        String portStr = propConfig.getProperty("esb.fileTransferServer.port");
        // An absent or empty port keeps 21; any other value is parsed as an integer.
        if (!"".equals(portStr) && portStr != null) {
            port = Integer.valueOf(portStr);
        }
        ftpbind.setPort(port);
        // 主机IP
        ftpbind.setHostName(propConfig.getProperty("esb.fileTransferServer.hostName"));
        // 密码
        ftpbind.setPassword(propConfig.getProperty("esb.fileTransferServer.password"));
        // 用户名
        ftpbind.setUserName(propConfig.getProperty("esb.fileTransferServer.userName"));
        // 本地路径
        ftpbind.setLocalPath(propConfig.getProperty("esb.fileTransferServer.localpath"));
        // 远程路径
        ftpbind.setRemotePath(propConfig.getProperty("esb.fileTransferServer.remotepath"));
        // 需要覆盖,默认为false
        String isCover = propConfig.getProperty("esb.fileTransferServer.coverFile", "false");
        // Boolean.valueOf gives true only for "true", ignoring case, so any other value turns
        // overwriting off.
        ftpbind.setCover(Boolean.valueOf(isCover));
        // 重连等待
        String reconnectPeriod = propConfig.getProperty("esb.fileTransferServer.reconnectPeriod", "3");
        ftpbind.setReconnectPeriod(reconnectPeriod);
        //超时
        String defaultTimeout = propConfig.getProperty("esb.fileTransferServer.defaultTimeout", "3");
        ftpbind.setDefaultTimeout(defaultTimeout);
        String connectTimeout = propConfig.getProperty("esb.fileTransferServer.connectTimeout", "3");
        ftpbind.setConnectTimeout(connectTimeout);
        String dataTimeout = propConfig.getProperty("esb.fileTransferServer.dataTimeout", "3");
        ftpbind.setDataTimeout(dataTimeout);
        //文件传输间隔时间
        String transferDelay = propConfig.getProperty("esb.fileTransferServer.transferDelay", "1");
        ftpbind.setTransferDelay(transferDelay);
        // 拆包发送间隔
        String spiltSendingDelay = propConfig.getProperty("esb.fileTransferServer.spiltSendDelay", "100");
        ftpbind.setSpilitSendDelay(spiltSendingDelay);
    }

    public FTPBinding getFtpBinding() {
        // hasProcessed is already true once the constructor has run, so on an instance this always
        // rereads the file.
        if (hasProcessed) {
            reload();
        }
        return ftpbind;
    }

    /**
     * Passing false returns the binding from the last load without reading the file.
     */
    public FTPBinding getFtpBinding(boolean need2Reload) {
        if (need2Reload) {
            return getFtpBinding();
        }
        return ftpbind;
    }

    /**
     * For example, with a default entry in the XML, null or "  " returns that entry's impl, while
     * a name that is not in the map, such as a full class name, is returned as given.
     */
    public String getSplitProcessor(String name) {
        if (name == null || name.trim().length() == 0) {
            name = "default";
        }
        if (splitProcessor.containsKey(name))
            return splitProcessor.get(name);
        else
            return name;
    }

    /**
     * Same resolution as getSplitProcessor over the transfer map; ScanTask loads the returned
     * string as a class name.
     */
    public String getTransferImpl(String name) {
        if (name == null || name.trim().length() == 0) {
            name = "default";
        }
        if (transferImpl.containsKey(name))
            return transferImpl.get(name);
        else
            return name;
    }

    /**
     * Same resolution over the match processor map.
     */
    public String getMatchImpl(String name) {
        if (name == null || name.trim().length() == 0) {
            name = "default";
        }
        if (fileMatchClass.containsKey(name))
            return fileMatchClass.get(name);
        else
            return name;
    }

    /**
     * Reads the flag from the binding of the most recent load, so it reflects the file as of the
     * last reloading call.
     */
    public boolean isCover() {
        return ftpbind.isCover();
    }
}
