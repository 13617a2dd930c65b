/*
 * Parses an XML list of obj entries into a static table that maps each objType to a list of
 * one-entry maps, each from an item's text to that item's cmd attribute, and answers lookups on
 * that table. getInstance runs load and init to fill the shared impls map, and getCmd only reads
 * it, so lookups find nothing until a stream has been loaded.
 */
package com.dc.esb.monitor.view.importModule.loader;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class DeployInfoLoader {
    public static final MyLog logger = MyLogHelper.getFactory().getLog(DeployInfoLoader.class);

    /**
     * Shared by all instances; init adds to it without clearing it, so a later load keeps any
     * objTypes the new stream does not mention.
     */
    private static Map<String,List<Map<String,String>>> impls = new HashMap();

    private static DeployInfoLoader deployInfoLoader = null;

    public static Map<String, List<Map<String, String>>> getImpls() {
        return impls;
    }

    public static void setImpls(Map<String, List<Map<String, String>>> impls) {
        DeployInfoLoader.impls = impls;
    }

    public static DeployInfoLoader getInstance(InputStream in) {

        // Every call builds a new instance and parses the given stream under the class lock;
        // nothing is reused between calls.
        synchronized (DeployInfoLoader.class) {
            deployInfoLoader = new DeployInfoLoader();
            deployInfoLoader.load(in);
        }
        return deployInfoLoader;
    }

    public void load(InputStream in) {
        SAXReader reader = new SAXReader();
        try {
            // external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(in);
            this.init(doc);
        } catch (Exception e) {
            // Parse errors are printed, not thrown; impls keeps its earlier content plus any objs
            // added before the failure.
            e.printStackTrace();
        }
    }

    /**
     * 业务加载方法
     *
     * @param doc
     */
    private void init(Document doc) {
        List<Node> objs = (List<Node>) doc.selectNodes("/objs/obj");
        String itemName;
        for (Node objNode : objs) {
            String objType = objNode.selectSingleNode("objType").getText();
            List<Node>  items = objNode.selectNodes("items");
            for(Node node : items){
                List<Node> item = node.selectNodes("item");
                // Example: an obj whose objType is base and whose item text serviceName1 has cmd
                // add yields impls entry base -> [{serviceName1=add}].
                List  li = new ArrayList();
                for(Node itemInfo : item){
                    Map<String,String> map = new HashMap();
                    itemName =  itemInfo.getText();
                    // An item without a cmd attribute gives a null node, so getText throws and the
                    // load stops at this item.
                    Node cmdNode = itemInfo.selectSingleNode("@cmd");
                    String cmd = cmdNode.getText();
                    map.put(itemName,cmd);
                    li.add(map);
                }
                // A later items block or obj with the same objType replaces this list rather than
                // merging into it.
                impls.put(objType,li);
            }
        }
    }

    public static String getCmd(String objType,String itemName){
        String cmd = null;
        // Null comes back for an unknown objType, with a warning, or for a known one that has no
        // matching item name.
        if(!impls.containsKey(objType)){
            logger.warn("ObjType named ["+objType+"] has no cmd correspond to objType named ["+objType+"];");
            return  cmd;
        }
        Iterator it = impls.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String objtype = (String) entry.getKey();
            if (objtype.equals(objType)) {
                List<Map<String,String>> formerItems = (List)entry.getValue();
                for(Map<String,String> map : formerItems){
                    Iterator itMap = map.entrySet().iterator();
                    while (itMap.hasNext()){
                        Map.Entry entryMap = (Map.Entry)itMap.next();
                        String formerItemName = (String)entryMap.getKey();
                        String itemCmd = (String)entryMap.getValue();
                        // The first map in list order whose key equals itemName wins, so the
                        // example above gives getCmd("base", "serviceName1") = "add".
                        if(formerItemName.equals(itemName)){
                            cmd = itemCmd;
                            return cmd;
                        }
                    }
                }
            }
        }
        return  cmd;
    }
    /**
     * Test main
     */
    public static void main(String args[]) {
        try {
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("deploy_info.xml");

            DeployInfoLoader.getInstance(in);

            String cmd  = DeployInfoLoader.getCmd("base","serviceName1");

            System.out.println(cmd);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
