/*
 * Keeps a map from a resource name to a description string and returns that description on lookup.
 * In standalone mode the singleton constructor loads conf/service_Failure.xml, whose relation
 * elements carry resourcename and description, and saveFile writes the map back in the same form.
 * validate returns the stored description, or null when the name has no entry. Mutators and lookup
 * lock the singleton.
 */
package com.dc.esb.flowcontrol.impl.client;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ServiceFailureManager {
    private static ServiceFailureManager manager;
    private Map<String, String> ServiceFailureMap = new HashMap<String, String>();

    public Map<String, String> getServiceFailureMap() {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ServiceFailureMap;
    }

    /**
     * Built once when the class loads, from the install root.
     */
    private static String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "conf" + File.separator + "service_Failure.xml";

    private ServiceFailureManager() {
        // unset, esb.management is "true" (managed), as the other loaders read it
        if (ESBConfig.getConfig().getProperty("esb.management", "true").equals("false")) {// 单机有效
            // Only standalone mode reads the file; otherwise the map starts empty.
            localConfig();
        }
    }

    public static synchronized ServiceFailureManager getInstance() {
        if (manager == null) {
            manager = new ServiceFailureManager();
        }
        return manager;
    }

    /**
     * Each relation must carry resourcename and description. A missing attribute throws, the
     * exception is printed, and entries read before it remain. A repeated resourcename keeps the
     * last description.
     */
    @SuppressWarnings("unchecked")
    private void localConfig() {
        Document doc;
        File file = new File(path);
        InputStream in = null;
        if (file.exists()) {
            try {
                doc = DocumentHelper.createDocument();
                SAXReader reader = new SAXReader();
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                in = new FileInputStream(file);
                doc = reader.read(in);
                Element root = doc.getRootElement();
                List<Element> call_relation = root.elements("relation");
                if (call_relation != null && call_relation.size() > 0) {
                    for (Element ele : call_relation) {
                        Attribute service = ele.attribute("resourcename");
                        Attribute type = ele.attribute("description");
                        this.addServiceFailure(service.getValue(), type.getValue());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A name that maps to a stored null description also yields null, the same as a name that has
     * no entry.
     */
    public synchronized String validate(String service) {
        if(ServiceFailureMap.get(service)==null){
            return null;
        }else{
            return ServiceFailureMap.get(service) ;
        }
    }
    /**
     * Always returns true, whether or not the name was present.
     */
    public synchronized boolean removeServiceControl( String service) {
        if(ServiceFailureMap.containsKey(service)){
            ServiceFailureMap.remove(service);
        }
        return true;
    }

    /**
     * Recreates the file, then writes every entry from the map as a relation element, indented
     * with a tab and encoded as utf-8.
     */
    public synchronized void saveFile() throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }
        else {
            file.delete();
            file.createNewFile();
        }
        Document doc = formatDocument();
        OutputFormat format = new OutputFormat("	", true);
        format.setSuppressDeclaration(false);
        format.setEncoding("utf-8");
        XMLWriter xmlWriter = new XMLWriter(new FileOutputStream(file), format);
        xmlWriter.write(doc);
        xmlWriter.close();
    }

    /**
     * 格式化document数据
     */
    @SuppressWarnings("unchecked")
    private Document formatDocument() {
        Document docu = DocumentHelper.createDocument();
        Element root = DocumentHelper.createElement("relations");
        docu.setRootElement(root);
        if (ServiceFailureMap != null && ServiceFailureMap.size() > 0) {
            for (Map.Entry<String, String> entries : ServiceFailureMap.entrySet()) {
                String serviceid = entries.getKey();
                String value = entries.getValue();
                root.addElement("relation").addAttribute("resourcename", serviceid) .addAttribute("description",value);
            }
        }
        return docu;
    }

    /**
     * Both branches store the pair, so adding and replacing are the same: the last description for
     * a name wins. It always returns true.
     */
    public synchronized boolean addServiceFailure( String service, String description) {
        if(ServiceFailureMap.get(service)==null){
            ServiceFailureMap.put(service, description) ;
        }else{
            
            ServiceFailureMap.put(service, description) ;
        }
        return true;
    }
}
