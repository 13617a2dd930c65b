/*
 * Keeps a single in-memory map from logical URLs to physical URLs and persists it as
 * addressMapping.xml. The first getInstance call builds the object, which loads the map once. The
 * esb.management property chooses whether it loads from the addressMapping directory or its
 * autobak subdirectory. Every successful register or remove rewrites the file. save always writes
 * to autobak, so when esb.management is true the file read and the file written differ. Lookups
 * and changes are synchronized on the instance.
 */
package com.dc.esb.monitor.impls.logicAddressMapping;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class LogicAddressMappingManager {
    private static MyLog log = MyLogHelper.getFactory().getLog(LogicAddressMappingManager.class);
    /**
     * Keys are logical URLs and values are physical URLs. Registering the same logical URL again
     * replaces the earlier value.
     */
    private Map<String,String> addressMap;
    /**
     * Both directories are built from the install root when the instance is constructed.
     */
    private String CONFIG_DIR = ESBConfig.getConfig().getInstallRoot()+File.separator+"addressMapping";
    private String CONFIG_DIR_BAK = ESBConfig.getConfig().getInstallRoot()+File.separator+"addressMapping"+File.separator+"autobak";
    
    private static LogicAddressMappingManager manager;

    private LogicAddressMappingManager(){
        addressMap = new HashMap<String,String>();
        loadFromLocal();
    }

    /**
     * The first call creates the instance and so triggers the load from disk; later calls return
     * that same object.
     */
    public static LogicAddressMappingManager getInstance(){
        if(manager == null) manager = new LogicAddressMappingManager();
        return manager;
    }

    /**
     * Returns null when the logical URL has no mapping.
     */
    public synchronized String getPhsicAddress(String logicUrl){
        return addressMap.get(logicUrl);
    }

    /**
     * Each registration rewrites the whole file, so its cost grows with the size of the map.
     */
    public synchronized void registerAddressMapping(String logicUrl,String phsicUrl){
        addressMap.put(logicUrl,phsicUrl);
        log.debug("register address mapping ["+logicUrl+"="+phsicUrl+"]");
        save();
    }
    
    /**
     * The file is rewritten only when an entry was actually removed.
     */
    public synchronized void removeAddressMapping(String logicUrl){
        String address = addressMap.remove(logicUrl);
        if(address == null){
        	log.debug("remove address mapping ["+logicUrl+"] failed, it does't exist!");
        }else{
        	log.debug("remove address mapping ["+logicUrl+"="+address+"]");
        	save();
        }
    }

    private void loadFromLocal(){
        File AutoBak = new File(CONFIG_DIR_BAK+ File.separator + "addressMapping.xml") ;
        File file= new File(CONFIG_DIR+ File.separator + "addressMapping.xml") ;
        // Loading needs the file selected by esb.management; if it is missing the map starts empty.
        boolean fromBak = "false".equalsIgnoreCase(ESBConfig.getConfig().getProperty("esb.management", "true"));
        if(!(fromBak ? AutoBak : file).exists()){
            return;
        }

        SAXReader sreader = new SAXReader();
        Document newDoc = null;
       // 取到配置值
        String esb_management = ESBConfig.getConfig()
				.getProperty("esb.management", "true");
        try {
        	// Rejecting DOCTYPE declarations stops the parser from processing DTDs or external
        	// entities found in the file.
        	sreader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	if(esb_management !=null && esb_management.equalsIgnoreCase("true")){
        		 newDoc = sreader.read(new FileInputStream(file),"UTF-8");
        	} else if(esb_management !=null && esb_management.equalsIgnoreCase("false"))
        		newDoc = sreader.read(new FileInputStream(AutoBak),"UTF-8");

            // Each mapping element adds its trimmed logicUrl and phsicUrl texts. A later duplicate
            // logicUrl overwrites an earlier one.
            for(Object ele : newDoc.getRootElement().elements("mapping")){
                Element eleMapping = (Element)ele;
                String logicUrl = eleMapping.elementTextTrim("logicUrl");
                String phsicUrl = eleMapping.elementTextTrim("phsicUrl");
                addressMap.put(logicUrl,phsicUrl);
            }
            // Saving right after loading copies the loaded map into autobak. For example, when
            // esb.management is true, the main file is mirrored there.
            save();
            log.debug("加载逻辑地址映射文件完成:addressMapping.xml");
        } catch (Exception e) {
        	log.error("加载逻辑地址映射文件失败：addressMapping.xml",e);
        }
    }

    /**
     * Writes the whole map under a mappings root, pretty-printed in UTF-8, into autobak, creating
     * the directory first. Failures are logged, not thrown.
     */
    public void save(){
        try{
        	File f = new File(CONFIG_DIR_BAK);
        	if(!f.exists()){
        		f.mkdirs();
        	}
            Document newDoc = DocumentHelper.createDocument();
            Element root = newDoc.addElement("mappings");
            for(Map.Entry<String,String> m : addressMap.entrySet()){
                Element map = root.addElement("mapping");
                map.addElement("logicUrl").setText(m.getKey());
                map.addElement("phsicUrl").setText(m.getValue());
            }

            OutputFormat formater = OutputFormat.createPrettyPrint();
			formater.setEncoding("utf-8");
			FileOutputStream baos = new FileOutputStream(CONFIG_DIR_BAK
					+ File.separator + "addressMapping.xml");
			Writer outwriter = new OutputStreamWriter(baos, "utf8");
			XMLWriter writer = new XMLWriter(outwriter,formater);
			writer.write(newDoc);
			// Flushing before the underlying stream is closed is what pushes the buffered XML into
			// the file.
			outwriter.flush();
			baos.close();
			writer.close();
			outwriter.close();
            log.debug("更新逻辑地址映射文件完成:addressMapping.xml");
        }catch(Exception e){
        	log.error("保存逻辑地址映射文件失败:addressMapping.xml",e);
        }
    }

    public static void main(String[] args) {
	}
}
