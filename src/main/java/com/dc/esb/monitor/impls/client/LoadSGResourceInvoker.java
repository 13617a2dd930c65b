/*
 * Maintains the system/service/interface relation mapping used by SGInterfaceContainer. invoke
 * receives a JSON array of XML documents, and the MXSD_OPERATION header decides what happens.
 * "add" registers the relations in the container and persists them to
 * metadata/system_service_relation.xml under the install root. "delete" removes the relations
 * listed in that file and deletes it. parse and deleteReflect both walk the root element's
 * children and build SgInterfaceReflect keys from the sysid, serviceid and interfacetype
 * attributes. An empty body returns FAILED before the header is read, and exceptions during
 * processing print a stack trace and also return FAILED.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.file.XMLMergeUtil;
import com.dc.esb.monitor.impls.client.sg.SGInterfaceContainer;
import com.dc.esb.monitor.impls.client.sg.SgInterfaceReflect;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadSGResourceInvoker implements ICompInvoker {

    private MyLog log = MyLogHelper.getFactory().getLog(LoadSGResourceInvoker.class);
    private SGInterfaceContainer container = SGInterfaceContainer.getInstance();
    /**
     * Resolved once when the instance is created, so a later change of the install root is not
     * seen by this instance.
     */
    private String rootPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "metadata";
    /**
     * Header key whose value selects "add" or "delete", case-insensitively; any other non-null
     * value does nothing and still returns SUCCESS.
     */
    private static final String operation = "MXSD_OPERATION";

    @Override
    @SuppressWarnings("unchecked")
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        if (body == null || body.length == 0) {
            if (log.isDebugEnabled()) {
                log.debug("文件内容为空");
            }
            return ICompInvoker.FAILED;
        }
        String operate = headers.getProperty(operation);
        JSONArray jsonObj = null;
        try {
            jsonObj = new JSONArray(new String(body, "utf-8"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        JSONObject obj;
        String bodyText;

        int arraySize = jsonObj.length();
        SAXReader reader = new SAXReader();
        Document doc;
        String filePath;

        try {
            // do not resolve external entities or DTDs from received documents
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            if (operate.equalsIgnoreCase("add")) {
                for (int i = 0; i < arraySize; i++) {
                    obj = jsonObj.getJSONObject(i);
                    bodyText = obj.getString("body");
                    // Each element's "body" string is parsed as XML, and its relations are
                    // registered in the container before anything is written to disk.
                    doc = reader.read(new ByteArrayInputStream(bodyText.getBytes("utf-8")));
                    parse(doc);
                    File file = new File(rootPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    filePath = rootPath + File.separatorChar + "system_service_relation.xml";
                    File reflectFile = new File(filePath);
                    // The first document creates the mapping file as it is; later ones, from this
                    // call or later calls, are merged into the existing file through XMLMergeUtil.
                    if (!reflectFile.exists()) {
                        save(doc, reflectFile);
                    } else {
                        XMLMergeUtil.isMerging(reflectFile, new ByteArrayInputStream(bodyText.getBytes("utf-8")));
                    }
                    if (log.isDebugEnabled())
                        log.debug("添加关系映射文件成功");
                }
            } else if (operate.equalsIgnoreCase("delete")) {
                // Delete does not read the array's contents. Each iteration reads the relations
                // from the file on disk, removes them from the container and deletes the file, so
                // after the first iteration the remaining ones only log that no file exists.
                for (int i = 0; i < arraySize; i++) {
                    File file = new File(rootPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    filePath = rootPath + File.separatorChar + "system_service_relation.xml";
                    File reflectFile = new File(filePath);
                    if (!reflectFile.exists()) {
                        if (log.isDebugEnabled()) {
                            log.debug("不存在关系映射文件");
                        }
                    } else {
                        doc = reader.read(reflectFile);
                        deleteReflect(doc);
                        reflectFile.delete();
                        if (log.isDebugEnabled()) {
                            log.debug("删除关系映射文件成功");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ICompInvoker.FAILED;
        }
        return ICompInvoker.SUCCESS;
    }

    /**
     * Removes entries by the same serviceid/sysid/interfacetype key that parse registers, so
     * interfaceid is not needed here. Each child element must carry all three attributes, because
     * dom4j's attribute returns null for a missing one.
     */
    private void deleteReflect(Document doc) {
        Element rootElm = doc.getRootElement();
        Iterator it = rootElm.elementIterator();
        while (it.hasNext()) {
            Element element = (Element) it.next();
            String sysID = element.attribute("sysid").getText();
            String svcID = element.attribute("serviceid").getText();
            String interfaceType = element.attribute("interfacetype").getText();
            SgInterfaceReflect reflectObj = new SgInterfaceReflect(svcID, sysID, interfaceType);
            container.removeReflect(reflectObj);
        }
    }

    @SuppressWarnings("unchecked")
    public void parse(Document doc) {
        Element rootElm = doc.getRootElement();
        Iterator it = rootElm.elementIterator();
        while (it.hasNext()) {
            Element element = (Element) it.next();
            String interfaceID = element.attribute("interfaceid").getText();
            String sysID = element.attribute("sysid").getText();
            String svcID = element.attribute("serviceid").getText();
            String interfaceType = element.attribute("interfacetype").getText();
            SgInterfaceReflect reflectObj = new SgInterfaceReflect(svcID, sysID, interfaceType);
            container.addReflect(reflectObj, interfaceID);
        }
    }

    /**
     * Writes doc with UTF-8 declared, newlines and four-space indentation, and FileWriter replaces
     * any existing content of the file.
     */
    public void save(Document doc, File file) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        }
        Writer fileWriter = new FileWriter(file);
        StringWriter stringWriter = new StringWriter();
        OutputFormat xmlFormat = new OutputFormat();
        xmlFormat.setEncoding("UTF-8");
        xmlFormat.setNewlines(true);
        xmlFormat.setIndent(true);
        xmlFormat.setIndent("    ");
        XMLWriter xmlWriter = new XMLWriter(fileWriter, xmlFormat);
        xmlWriter.write(doc);
        xmlWriter.close();
    }
}
