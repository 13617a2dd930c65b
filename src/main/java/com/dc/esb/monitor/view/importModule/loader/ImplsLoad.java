/*
 * Maps each resource objType to the class names of its parser, checker, builder and add/del
 * operators, read through the context class loader from componentProcessor.xml, and creates those
 * classes by reflection on demand. getInstance must run first: it loads the file through load and
 * init into static maps, and the factory methods only read those maps. Each factory call returns a
 * new instance made with the class's no-argument constructor, and returns null instead of throwing
 * when the objType, cmd or class name cannot be resolved.
 */
package com.dc.esb.monitor.view.importModule.loader;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.importModule.interfaces.IParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ImplsLoad {

    public static final MyLog logger = MyLogHelper.getFactory().getLog(ImplsLoad.class);

    /**
     * objTypes in file order; a repeated objType is appended again.
     */
    private static List<String> resources = new ArrayList<String>();

    /**
     * objType -> parser class name; checkerImpls and builderImpls below are keyed the same way,
     * and a later resource with the same objType overwrites the earlier values.
     */
    private static Map<String,String> parserImpls = new HashMap();

    private static Map<String,String> checkerImpls = new HashMap();

    private static Map<String,String> builderImpls = new HashMap();

    /**
     * objType -> list of maps, one per operator element, each holding the keys "add" and "del"; an
     * objType with no operator element gets no entry here.
     */
    private static Map<String,List<Map<String,String>>> operatorimpls = new HashMap();

    private static ImplsLoad implsLoad = null;

    private ImplsLoad(){};

    private static Map<String, List<Map<String, String>>> getOperatorimpls() {
        return operatorimpls;
    }

    private static void setOperatorimpls(Map<String, List<Map<String, String>>> operatorimpls) {
        ImplsLoad.operatorimpls = operatorimpls;
    }

    private static Map<String, String> getCheckerImpls() {
        return checkerImpls;
    }

    private static void setCheckerImpls(Map<String, String> checkerImpls) {
        ImplsLoad.checkerImpls = checkerImpls;
    }

    private static Map<String, String> getBuilderImpls() {
        return builderImpls;
    }

    private static void setBuilderImpls(Map<String, String> builderImpls) {
        ImplsLoad.builderImpls = builderImpls;
    }

    private static Map<String, String> getParserImpls() {
        return parserImpls;
    }

    private static void setParserImpls(Map<String, String> parserImpls) {
        ImplsLoad.parserImpls = parserImpls;
    }

    public static List<String> getResources() {
        return resources;
    }

    public static void setResources(List<String> resources) {
        ImplsLoad.resources = resources;
    }
    public static ImplsLoad getInstance(){

        // Once the instance is set, calls skip loading and return it without rereading the file,
        // so later edits to the file are not seen.
        if(implsLoad == null){
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/dc/esb/monitor/view/importModule/impls/componentProcessor.xml");
            synchronized (ImplsLoad.class){
                implsLoad = new ImplsLoad();
                implsLoad.load(in);
            }
        }
        return  implsLoad;
    }

    private void load(InputStream in) {
        SAXReader reader = new SAXReader();
        try {
            // external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(in);
            this.init(doc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 业务加载方法
     *
     * @param doc
     */
    private void init(Document doc) {
        List<Node> objs = (List<Node>) doc.selectNodes("/resources/resource");
           for (Node objNode : objs) {
               // parser, checker and builder are required child elements: if one is missing,
               // selectSingleNode gives null, getText throws, and loading stops at this resource
               // while earlier resources stay loaded.
               String objType = objNode.selectSingleNode("objType").getText();
               String impl = objNode.selectSingleNode("parser").getText();
               String checker = objNode.selectSingleNode("checker").getText();
               String builder = objNode.selectSingleNode("builder").getText();
               resources.add(objType);
               parserImpls.put(objType,impl);
               checkerImpls.put(objType,checker);
               builderImpls.put(objType,builder);
               List<Node> operatorImpl  = objNode.selectNodes("operator");
               // One list per resource; put runs inside the loop but stores the same list each
               // time. Example: an operator element with add x.AddOp and del x.DelOp under objType
               // base gives operatorimpls base -> [{add=x.AddOp, del=x.DelOp}].
               List li =  new ArrayList();
               for(Node operatorNode : operatorImpl){
                   String addImpl = operatorNode.selectSingleNode("add").getText();
                   String delImpl = operatorNode.selectSingleNode("del").getText();
                   Map<String,String> map = new HashMap();
                   map.put("add", addImpl);
                   map.put("del",delImpl);
                   li.add(map);
                   operatorimpls.put(objType,li);
               }
            }
    }

    /**
     * 根据类型获得解析器
     *
     */

    private static String getParserImpl(String objType){
        String impl = null ;
        // An unknown objType logs a warning and returns null; otherwise the entry scan finds the
        // same value parserImpls.get would.
        if(!parserImpls.containsKey(objType)){
            logger.warn("ObjType named ["+objType+"] has no parserImplClass correspond to objType named ["+objType+"];");
            return  impl;
        }
        Iterator it = parserImpls.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String objtype = (String) entry.getKey();
            if (objtype.equals(objType)) {
                impl = (String)entry.getValue();
                break;
            }
        }
        return impl;
    }
    /**
     * 根据类型获得处理器
     *
     */
    private static String getOperateImpl(String objType,String cmd){
        String impl = null ;
        if(!operatorimpls.containsKey(objType)){
            logger.warn("ObjType named ["+objType+"] has no operatorImplClass correspond to objType named ["+objType+"];");
            return  impl;
        }
        Iterator it = operatorimpls.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String objtype = (String) entry.getKey();
            if (objtype.equals(objType)) {
                List<Map<String,String>> liMap = (List<Map<String,String>> )entry.getValue();
                // Each operator map is searched for a key equal to cmd, so only "add" and "del"
                // can match; with the example above getOperateImpl("base", "del") gives x.DelOp,
                // and an unmatched cmd gives null.
                for(Map map : liMap){
                    Iterator it1 =  map.entrySet().iterator();
                    while (it1.hasNext()){
                        Map.Entry entry1 = (Map.Entry) it1.next();
                        String implCmd = (String)entry1.getKey();
                        if(cmd.equals(implCmd)){
                            impl = (String)entry1.getValue();
                            return impl ;
                        }
                    }
                }
            }
        }
        return impl;
    }
    /**
     * 获得解析体
     * @param objType
     * @return IParser
     */
    public static IParser getParserCompute(String objType){
         IParser compute = null;
         try {
             // An unknown objType yields a null name, and Class.forName(null) throws; that, a
             // missing class, a missing no-argument constructor or a class that does not implement
             // IParser all end in the catch and a null return.
             String impl = parserImpls.get(objType) ;
             compute = (IParser)Class.forName(impl).newInstance();
         }catch (Exception e){
             e.printStackTrace();
         }
        return compute;
    }

    /**
     * 获得校检器
     * @param objType
     * @return ICheck
     */
    public static ICheck getCheckerCompute(String objType){
        ICheck compute = null;
        try {
            // Resolved the same way as in getParserCompute, against checkerImpls; callers get null
            // on any failure.
            String impl = checkerImpls.get(objType) ;
            compute = (ICheck)Class.forName(impl).newInstance();
        }catch (Exception e){
            e.printStackTrace();
        }
        return compute;
    }
    /**
     * 获得构建器
     * @param objType
     * @return IBuilder
     */
    public static IBuilder getBuilderCompute(String objType){
        IBuilder compute = null;
        try {
            // Resolved the same way against builderImpls; null on any failure.
            String impl = builderImpls.get(objType) ;
            compute = (IBuilder)Class.forName(impl).newInstance();
        }catch (Exception e){
            e.printStackTrace();
        }
        return compute;
    }
    public static IOperator getImplsCompute(String objType,String cmd){
        IOperator compute = null;
        String cmdImpl = null;
           try {
               // An objType with no operator entry makes impl null, so the loop throws and the
               // method returns null; an unmatched cmd leaves cmdImpl null and ends the same way.
               List<Map<String,String>> impl = operatorimpls.get(objType);
               // the first matching cmd wins
               search:
               for(Map map : impl){
                   Iterator it1 =  map.entrySet().iterator();
                   while (it1.hasNext()){
                       Map.Entry entry1 = (Map.Entry) it1.next();
                       String implCmd = (String)entry1.getKey();
                       if(cmd.equals(implCmd)){
                           cmdImpl = (String)entry1.getValue();
                           break search;
                       }
                   }
               }
               // With the example mapping, getImplsCompute("base", "add") instantiates x.AddOp.
               compute = (IOperator)Class.forName(cmdImpl).newInstance();
           }catch (Exception e){
               e.printStackTrace();
           }
           return compute;
    }
    /**
     * Test main
     */
    public static void main(String args[]) {
        try {
            // getInstance must come first, since the private lookups below read maps that only it
            // fills.
            ImplsLoad.getInstance();
            String impl = ImplsLoad.getParserImpl("base");
            String impls = ImplsLoad.getOperateImpl("base", "add");
            System.out.println(impl);
            System.out.println(impls);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
