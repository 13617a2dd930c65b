/*
 * Converts a workflow's variables and routing expressions between a map of lists and an XML string
 * with an `<instance-var>`, `<activity-var>` and `<expression>` section, and evaluates XPath
 * expressions against that XML. `mapToString` builds the XML from the map through the private
 * `createDoc*` helpers, and `stringToMap` parses it back into `Variable` and `ExpressionInfo`
 * lists under the same four keys. `evaluateExpr` runs `mapToString`, turns double/float instance
 * values into plain decimal text, reparses the result into a W3C DOM and evaluates the expression
 * there. `copyVarAndExpr` and `moveVarAndExpr` rewrite such a map in place through the `change*`
 * helpers, renaming node-bound entries through an old-to-new node ID mapping.
 */
package com.zalneno.dcflexwork.offline;

import com.zalneno.dcflexwork.offline.engineInfo.ExpressionInfo;
import com.zalneno.dcflexwork.offline.engineInfo.Variable;
import com.zalneno.dcflexwork.offline.engineInfo.WorkflowServerException;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XBooleanStatic;
import org.apache.xpath.objects.XObject;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 此类提供对字符串类型的xml格式表达式的存取
 * <p>实现对工作流表达式的管理</p>
 * <p>包括对流程变量与流程变量、流程变量与节点变量、节点变量的管理</p>
 */
public class ProcessExprMgr {
    
    /**xml文件的默认编码*/
    private static final String DEFAULT_ENCODING ="UTF-8";
    
    /**ProcessExprMgr的单例*/
    private static ProcessExprMgr exprMgr = null;
    
    /**根据类工厂函数获得ProcessExprMgr实例*/
    public static ProcessExprMgr getInstance(){
        // The instance is created on the first call and the same object is returned on every later
        // call.
        if (exprMgr == null){
            exprMgr = new ProcessExprMgr();
        }
        return exprMgr;
    }
    
    /**流程定义的ID*/
    private static String pdID = null;
    
    /**流程表达式xml字段默认值常量(个人流程时)*/
    private static final String EXPR_DEFAULT_NORMAL = 
        "<?xml version='1.0' encoding='UTF-8'?>"
        +"<root>"
            + "<instance-var>"
            +"</instance-var>"
            + "<activity-var>"
            +"</activity-var>"
            + "<expression>"
            +"</expression>"
        +"</root>";

    /**流程表达式xml字段默认值常量(企业流程时)*/
    private static final String EXPR_DEFAULT_BUSSINESS = 
        "<?xml version='1.0' encoding='UTF-8'?>"+
        "<root>"+
            "<instance-var>"+
                "<_qdJc type='string' default-value=''></_qdJc>"+
                "<_swwsDm type='string' default-value=''></_swwsDm>"+
                "<_swwsMc type='string' default-value=''></_swwsMc>"+
                "<_TaskVariables type='string' default-value='' />"+
                "<_TaskVariablesDef type='string' default-value='' />"+
                "<_xyBz type='string' default-value=''></_xyBz>"+
                "<CZRY_DM type='string' default-value='' />"+
                "<instance type='string' default-value='' />"+
                "<NSR_SWJG_DM type='string' default-value='' />"+
                "<NSRDZDAH type='string' default-value='' />"+
                "<NSRSBH type='string' default-value='' />"+
                "<se type='double' default-value=''>0.0</se>"+
                "<SWJG_DM type='string' default-value='' />"+
                "<wspzxh type='string' default-value='' />"+
                "<XZ_SWJG_DM type='string' default-value='' />"+
                "<ZSXM_DM type='string' default-value='' />"+
                "<message type='string' default-value='' />"+ 
                "<JMYY_DM type='string' default-value='' />"+
                "<SE type='double' default-value=''>0.0</SE>"+
            "</instance-var>"+
            "<activity-var />"+
            "<expression />"+
        "</root>";
    
    /**流程变量标签*/
    private static final String ACTIVITY_VAR = "activity-var";  
    
    /**实例变量标签*/
    private static final String INSTANCE_VAR = "instance-var";
    
    /**表达式标签*/
    private static final String EXPRESSION = "expression";
    
    /**路由条件表达式标签*/
    private static final String CON_EXPRESSION = "conexpr";
    
    /**汇聚路由条件表达式标签*/
    private static final String MULCON_EXPRESSION = "mulconexpr";
    
    /**路由节点标志前缀*/
    private static final String ACTIVITYID_PREP = "activityid-";
    
    /**路由条件表达式标志前缀*/
    private static final String ACTIVITYID_PREP_EXPR = "exp";
    
    /**汇聚路由条件表达式标志前缀*/
    private static final String TRAN_ACTIVITYID_PREP = "tranactivityid-";
    
    /**经办税务所名称*/
    private static final String SWWS_MC = "_swwsMc";
    
    /**经办税务所代码*/
    private static final String SWWS_DM = "_swwsDm";
    
    /**
     * 表达式检查
     * @param pdID 流程定义ID
     * @param exprxml 表达式列表
     * @return 始终返回false
     */
    public boolean isDirty(String pdID,HashMap exprxml)throws WorkflowServerException{
        return false;
    }
    
    /**
     * 初始化XML文档生成Element对象
     * @param xml 字符串类型xml
     * @return Element 根元素
     * @throws WorkflowServerException 如果出现异常，抛出
     */
    private Element initXMLDocument(String xml) throws WorkflowServerException{
        try {
            String str = xml;
            // A null or blank input falls back to the personal-process template, so callers always
            // get a root that has all three sections.
            if (xml == null || xml.trim().length()==0){
                str = EXPR_DEFAULT_NORMAL;
            }
            // The bytes are encoded as UTF-8 to match the UTF-8 declaration of the template the
            // parser reads.
            byte[] bytes = str.getBytes(DEFAULT_ENCODING);
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            SAXBuilder builder = new SAXBuilder(false);
            // 禁止解析外部实体
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(in);

            // Callers work on the root element and reach its `Document` through `getDocument()`
            // when they need to serialize it.
            return doc.getRootElement();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WorkflowServerException(ex);
        }
    }
    
    /**
     * 从xml的Document对象生成字符串类型的xml
     * @param doc 要转换的Document对象
     * @return 字符串类型的xml
     * @throws WorkflowServerException 如果出现异常，抛出
     */
    private String getExprXML(Document doc) throws WorkflowServerException{
        try {
            if (doc == null){
                return null;
            }
            // Compact format drops indentation, so element text is written without added
            // whitespace.
            Format format = Format.getCompactFormat();
            format.setEncoding(DEFAULT_ENCODING);
            XMLOutputter output = new XMLOutputter(format);
            String xml = output.outputString(doc);
            output = null;
            return xml;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WorkflowServerException(ex);
        }
    }
    
    /**
     * 把传入的map信息生成字符串类型的xml
     * @param map 相应的map对象
     * @return xml字符串
     * @throws WorkflowServerException 在过程中有异常，抛出处理
     */
    public String mapToString(HashMap map) throws WorkflowServerException{
        try {
            
            if (map == null){
                return null;
            }
            
            //解析xml生成相应的Document对象
            Element rootEle = initXMLDocument(null);
            
            /**1、 消息中带有实例全局变量*/
            if(map.containsKey(INSTANCE_VAR)){
                // Each element of this list must be a `Variable`; any other type ends in a
                // `WorkflowServerException` through the outer catch.
                ArrayList insvar = (ArrayList)map.get(INSTANCE_VAR);
                int size = insvar.size();
                Variable vecValue = null;
                for(int i=0;i<size;i++){
                    vecValue =(Variable)insvar.get(i);
                    
                    /**加入到流程在对象中*/
                    createDocPDVar(rootEle,vecValue);
                }
            }

            /**2、 消息中带有全局路由条件表达式*/
            if(map.containsKey(CON_EXPRESSION)){
                ArrayList listConExpr = (ArrayList)map.get(CON_EXPRESSION);
                int sizeCon = listConExpr.size();
                String fromNodeID = null;
                ExpressionInfo expinfo =null;
                for (int i=0;i<sizeCon;i++){
                    expinfo = (ExpressionInfo)listConExpr.get(i);
                    // Condition expressions are grouped under one `activityid-<activityID>`
                    // element per node, each stored as a child named by the expression name.
                    createDocConditionExpr(
                            rootEle,
                            expinfo.getActivityID(),
                            expinfo.getName(),
                            expinfo.getExpr());
                }
            }
            
            /**3、 消息中带有全局汇聚路由条件表达式*/
            if(map.containsKey(MULCON_EXPRESSION)){
                ArrayList listMulConExpr = (ArrayList)map.get(MULCON_EXPRESSION);
                int sizeMulCon = listMulConExpr.size();
                String fromNodeID = null;
                ExpressionInfo expinfo =null;
                for (int i=0;i<sizeMulCon;i++){
                    expinfo = (ExpressionInfo)listMulConExpr.get(i);
                    // Converging expressions are grouped by source node under
                    // `tranactivityid-<fromID>`; the target node is carried only inside the
                    // expression name.
                    createDocMultiConditionExpr(
                            rootEle,
                            expinfo.getFromID(),
                            expinfo.getName(),
                            expinfo.getExpr());
                }
            }
            
            // The `activity-var` key of the map is not read, so the returned XML always has an
            // empty `activity-var` section.
            return getExprXML(rootEle.getDocument());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WorkflowServerException(ex);
        }
    }
    
    /**
     * 在表达式文档中加入一个流程变量
     * @param rootEle 表达式文档根元素
     * @param info 要加入的流程变量
     * @throws WorkflowServerException
     */
    private void createDocPDVar(Element rootEle,Variable info) throws WorkflowServerException{
        try {
            // The variable's name becomes the element name, so it must be a valid XML name or the
            // `Element` constructor throws.
            Element element  = rootEle.getChild(INSTANCE_VAR);
            Element varElement = element.getChild(info.getName());
            // Duplicate names are rejected rather than overwritten, so two list entries with one
            // name make the whole conversion fail.
            if (varElement!=null){
                throw new WorkflowServerException("global Variable("+info.getName()+") is exist,can not create.");
            }

            varElement = new Element(info.getName());
            // The description is stored in the `default-value` attribute and `stringToMap` reads
            // it back from there; a null description or value makes `toString` throw.
            varElement.setAttribute("type",""+info.getType());
            varElement.setAttribute("default-value",info.getDescription().toString());
            varElement.setText(info.getValue().toString());

            element.addContent(varElement); 
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WorkflowServerException(ex);
        }
    }
    
    /**
     * 在表达式文档中加入一个条件表达式
     * @param rootEle 表达式文档根元素
     * @param nodeID 表达式对应节点的ID
     * @param exprName 表达式名称
     * @param expr 要加入的条件表达式
     * @throws WorkflowServerException
     */
    private void createDocConditionExpr(Element rootEle,String nodeID, String exprName, String expr) throws WorkflowServerException{
        try {
            Element element  = rootEle.getChild(EXPRESSION);
            // The node group is created on first use, so several expressions for one node share a
            // single group element.
            Element ele = element.getChild(ACTIVITYID_PREP+nodeID);
            if (ele == null){
                ele = new Element(ACTIVITYID_PREP+nodeID);
                element.addContent(ele);
            }
            // Uniqueness is checked only within one node's group; the same expression name may
            // appear under different nodes.
            Element varElement = ele.getChild(exprName);
            if (varElement!=null){
                throw new WorkflowServerException("condition expr ("+exprName+") is exist,can not create.");
            }
            varElement = new Element(exprName);
            varElement.setText(expr);
            ele.addContent(varElement);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WorkflowServerException(ex);
        }
    }

    /**
     * 在表达式文档中加入一个汇聚条件表达式
     * @param rootEle 表达式文档根元素
     * @param fromID 表达式对应节点的ID
     * @param exprName 表达式名称
     * @param expr 要加入的条件表达式
     * @throws WorkflowServerException
     */
    private void createDocMultiConditionExpr(Element rootEle,String fromID, String exprName, String expr) throws WorkflowServerException{
        try {
            Element element  = rootEle.getChild(EXPRESSION);
            // Same grouping as `createDocConditionExpr`, keyed by the source node with the
            // `tranactivityid-` prefix.
            Element ele = element.getChild(TRAN_ACTIVITYID_PREP+fromID);
            if (ele == null){
                ele = new Element(TRAN_ACTIVITYID_PREP+fromID);
                element.addContent(ele);
            }
            Element varElement = ele.getChild(exprName);
            if (varElement!=null){
                throw new WorkflowServerException("multicondition expr("+exprName+") is exist,can not create.");
            }
            varElement = new Element(exprName);
            varElement.setText(expr);
            ele.addContent(varElement);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WorkflowServerException(ex);
        }
    }    
    
    /**
     * 计算表达式的值
     * @param strExpr 表达式字符串
     * @param map 变量与表达式信息
     * @return Object 表达式处理的结果值
     * @throws WorkflowServerException 如果出现异常，抛出
     */
    public Object evaluateExpr(String strExpr, HashMap map) throws WorkflowServerException{
        try {
            // The map is serialized and parsed again so that the number clean-up and the XPath
            // engine both work on the same XML that `mapToString` produces.
            String exprall = mapToString(map);
            
            /**0、转成doc对象于下步完全兼容*/
            Element root = initXMLDocument(exprall);
            Document doc = root.getDocument();
            Format format = Format.getCompactFormat();
            format.setEncoding(DEFAULT_ENCODING);
            XMLOutputter output = new XMLOutputter(format);
            
            
            /**0_1不管最后运行结果是不是对,先处理这边的问题*/
            doWithDoubleAndFloatInDoc(doc); 
            
            // The number clean-up must run before this serialization, since only this string is
            // handed to the DOM parser.
            String xml = output.outputString(doc);

            /**1、生成Document对象*/
            DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
            // The DOM is built namespace-aware, as the Xalan XPath API expects; the JDOM tree
            // cannot be passed to it directly.
            dfactory.setNamespaceAware(true);
            byte[] bytes = xml.getBytes(DEFAULT_ENCODING);
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            org.w3c.dom.Document document = dfactory.newDocumentBuilder().parse(in);

            /**2、进行计算生成Object*/
            Transformer serializer = TransformerFactory.newInstance().newTransformer();
            serializer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
            // The expression is evaluated with the document node as context, so absolute paths
            // such as `/root/instance-var/se` address the instance variables.
            XObject xObject = XPathAPI.eval(document, strExpr);

            /**3、根据不同情况生成相应的类型，返回给引擎*/
            Object obj = xObject.object();
            if(obj instanceof java.lang.Double){
                return new Double(xObject.str());
            }else if(obj instanceof java.lang.Float){
                return new Float(xObject.str());
            }else if(obj instanceof Boolean){
                return new Boolean(xObject.str());
            }else if(obj instanceof Long){
                return new Long(xObject.str());
            }else if(obj instanceof Integer){
                return new Integer(xObject.str());
            }else if(obj instanceof XBooleanStatic){
                // Static boolean results are handled like plain booleans and rebuilt from their
                // string form.
                return new Boolean(xObject.str());
            }else if(obj instanceof String){
                return xObject.str();
            }else{
                // Any result type not listed here gives null rather than an exception.
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WorkflowServerException(ex);
        }
    }
    
    /******************************************
     * 把 <instance-var> doc对象里面的double型的数据
     * 进行处理，看是否是科学计数法，如果是则转成常规
     * 格式计数法
     * 
     *****************************************/
    private void doWithDoubleAndFloatInDoc(Document document){
        if(document == null){
            return;
        }
        Element root = document.getRootElement();
        // Only instance variables are normalized; activity variables keep their text exactly as
        // written.
        Element instanceelement  = root.getChild(INSTANCE_VAR);
        List list = instanceelement.getChildren();
        Iterator iter = list.iterator();
        while(iter.hasNext()){
            //元素名称即变量名称
            Element element = (Element)iter.next();
            String value = element.getText();
            // The returned object is a `String` in every branch, because the input is the
            // element's text.
            value = translateVarValue(element,value).toString();
            element.setText(value);        
        }
    }
    
    /**
    * 按变量类型对变量值进行格式处理,
    * double和float类型去除科学计数法
    * @param element 变量对应的元素
    * @param varValue 变量的值
    */
   private Object translateVarValue(Element element, Object varValue) {
       //判断合法性
       if (element == null)
           throw new IllegalArgumentException("Element is null.");
       if (varValue == null)
           throw new IllegalArgumentException("VarValue is null.");
       /**取其类型属性*/
       String type = null;
       // An element with no `type` attribute is treated as untyped and its value is returned
       // unchanged.
       Attribute attrType = element.getAttribute("type");
       if (attrType != null ){
           type = attrType.getValue();
       }
       /**根据不同类型对数据进行格式不同处理*/
       if(type != null){
           // Only the exact lowercase type names `double` and `float` are reformatted.
           if(type.equals("double") || type.equals("float")){
               try{
                   // The parse checks that the text is numeric and tests it for zero; text that
                   // fails, such as an empty string, reaches the empty catch and is returned
                   // unchanged.
                   double d= Double.parseDouble(varValue.toString());/**去除科学计数法*/
                   //对0.0的处理
                   if(d == 0){
                       // Every zero spelling, such as `0`, `0E-5` or `-0.0`, becomes the fixed
                       // text `0.0`.
                       varValue = "0.0";
                   }else{
                       // `BigDecimal` keeps the written digits, so `1.5E3` becomes `1500` and
                       // `1500.0` stays `1500.0`; `NaN` and `Infinity` pass `parseDouble` but fail
                       // here and stay as they are.
                       varValue =  new BigDecimal(varValue.toString()).toPlainString();    
                   }
                 }catch (RuntimeException e) {}
           }
       }
       return  varValue;
   }
    
    
    /**
     * 供流程定义迁入时使用，此方法用新的流程名称拷贝原exprinfo中表达式。
     * @param newPDID 新的流程ID
     * @param mapVarExprInfo 需要拷贝的原流程信息
     * @param newGrpID 新单位ID
     * @param newGrpName 新单位名称
     * @param mapping 新老节点ID映射
     * @return 新流程对象所对应的表达式HashMap
     * @exception WorkflowServerException 拷贝过程中产生的异常.
     */
    public HashMap copyVarAndExpr(String newPDID,HashMap mapVarExprInfo,String newGrpID,String newGrpName,Map mapping) 
    	throws WorkflowServerException{
        try {
            /**全局变量信息*/
            ArrayList mapPDVar = null;
            // Every key is optional; a section missing from the map is skipped, and each present
            // one is rewritten in place, so the caller's lists are changed.
            if(mapVarExprInfo.containsKey(INSTANCE_VAR)){
                mapPDVar = (ArrayList)mapVarExprInfo.get(INSTANCE_VAR);
                // With a non-empty new process ID, each instance variable gets that ID and the
                // `_swwsDm`/`_swwsMc` values are replaced by the new unit.
                changePDVar(mapPDVar,newPDID,newGrpID,newGrpName,mapping);
            }
            
            /**任务变量信息*/
            ArrayList mapTaskVar = null;
            if(mapVarExprInfo.containsKey(ACTIVITY_VAR)){
                mapTaskVar = (ArrayList)mapVarExprInfo.get(ACTIVITY_VAR);
                // Task variables are renamed only when `newPDID` is non-empty, because
                // `changeTaskVar` returns early otherwise.
                changeTaskVar(mapTaskVar,newPDID,mapping);
            }
            
            /**条件路由表达式信息*/
            ArrayList listConExpr = null;
            if(mapVarExprInfo.containsKey(CON_EXPRESSION)){
                listConExpr = (ArrayList)mapVarExprInfo.get(CON_EXPRESSION);
                // A condition expression's activity ID is replaced by its mapped value and its
                // name is rebuilt from it.
                changeConExpr(listConExpr,mapping);
            }
            
            /**多重条件路由表达式信息*/
            ArrayList listMulConExpr = null;
            if(mapVarExprInfo.containsKey(MULCON_EXPRESSION)){
                listMulConExpr = (ArrayList)mapVarExprInfo.get(MULCON_EXPRESSION);
                changeMulConExpr(listMulConExpr,mapping);
            }
            // The same map object that was passed in is returned.
            return mapVarExprInfo;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WorkflowServerException(ex);
        }
    }
    
    /**
     * 供流程定义实例迁入时使用，修改全局变量信息
     * @param mapPDVar
     * @param newPdID
     * @param newGrpID
     * @param newGrpName
     * @param mapping
     * @throws WorkflowServerException
     */
    private ArrayList changePDVar(ArrayList mapPDVar,String newPdID,  
    		String newGrpID,String newGrpName, Map mapping) 
		throws WorkflowServerException{
        try {
            Variable var = null;
            int size = mapPDVar.size();
            String name = null;
            String newName = null;
            for(int i=0;i<size;i++){
                var = (Variable)mapPDVar.get(i);
                
                //change PDID
                if(newPdID != null && !"".equals(newPdID))
                	var.setPDID(newPdID);
                
                // 直接对经办税务所信息进行变化
                if(var.getName().equals(SWWS_DM)){
                    // A null or blank new unit ID leaves the existing `_swwsDm` value in place;
                    // `_swwsMc` follows the same rule with the unit name.
                    if(newGrpID != null && !"".equals(newGrpID.trim())){
                        var.setValue(newGrpID);
                    }
                }else if(var.getName().equals(SWWS_MC)){
                    if(newGrpName != null && !"".equals(newGrpName.trim())){
                        var.setValue(newGrpName);
                    }
                }
                //后面加的全局变量
                else{ 
                	name = var.getName();
                	// The suffix after the last underscore is taken as an old node ID; a name
                	// whose only underscore is at position 0, such as `_TaskVariablesDef`, is
                	// never renamed.
                	if(name.lastIndexOf("_") > 0){
                		if(mapping.get(name.substring(name.lastIndexOf("_") + 1)) != null){
                			// For example, `amount_3` with a mapping from `3` to `17` becomes
                			// `amount_17`; the prefix up to and including the last underscore is
                			// kept.
                			newName = name.substring(0,name.lastIndexOf("_") + 1) + mapping.get(name.substring(name.lastIndexOf("_") + 1));
                        	var.setName(newName);
                		}
                	}
                	
                }
            }
            return mapPDVar;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WorkflowServerException(ex);
        }
    }
    
    /**
     * 供流程定义实例迁入时使用，修改任务变量信息
     * @return ArrayList
     * @throws WorkflowServerException
     */
    private ArrayList changeTaskVar(ArrayList mapTaskVar,String newPdID, Map mapping)
	    throws WorkflowServerException{
        try {
        	// When no new process ID is given, as from `moveVarAndExpr`, task variables are
        	// returned with their IDs and names unchanged.
        	if(newPdID == null || "".equals(newPdID))
        		return mapTaskVar;
            Variable var = null;
            int size = mapTaskVar.size();
            String name = null;
            String newName = null;
            for(int i=0;i<size;i++){
                var = (Variable)mapTaskVar.get(i);
                newName = null;
                //change PDID
                if(newPdID != null && !"".equals(newPdID))
                	var.setPDID(newPdID);
                name = var.getName();
            	// As in changePDVar, a node id with no entry in the mapping leaves the name as it is.
            	if(mapping.get(name.substring(name.lastIndexOf("_") + 1)) != null){
            		// A name without an underscore is looked up whole, since `lastIndexOf` returns
            		// -1; for example `x` with a mapping from `x` to `5` becomes `5`.
            		newName = name.substring(0,name.lastIndexOf("_") + 1) + mapping.get(name.substring(name.lastIndexOf("_") + 1));
            		var.setName(newName);
            	}
            }
            return mapTaskVar;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WorkflowServerException(ex);
        }
    }

    /**
     * 供流程定义实例迁入时使用，修改条件路由信息
     * @return
     * @throws WorkflowServerException
     */
    private ArrayList changeConExpr(ArrayList conexpr,Map mapping) 
		throws WorkflowServerException{
        try {
            int size = conexpr.size();
            ExpressionInfo info = null;
            for(int i=0;i<size;i++){
                info = (ExpressionInfo)conexpr.get(i);
                // The old activity ID must be a key of the mapping; the ID is set to whatever the
                // mapping returns for it.
                info.setActivityID((String)mapping.get(info.getActivityID()));
                // For example, activity `3` mapped to `17` gets the name `exp17`, the child name
                // that `stringToMap` expects under `activityid-17`.
                info.setName(ACTIVITYID_PREP_EXPR + info.getActivityID());
            }
            return conexpr;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WorkflowServerException(ex);
        }
    }
    
    /**
     * 供流程定义实例迁入时使用，修改多重条件路由信息
     * @return
     * @throws WorkflowServerException
     */
    private ArrayList changeMulConExpr(ArrayList mulconexpr, Map mapping) 
		throws WorkflowServerException{
        try {
            int size = mulconexpr.size();
            ExpressionInfo info = null;
            String newFromID = null;
            String newToID = null;
            for(int i=0;i<size;i++){
                info = (ExpressionInfo)mulconexpr.get(i);
                // Both ends are mapped on their own; for example a from-ID of `3` mapped to `17`
                // and a to-ID of `5` mapped to `20` give the name `tranactivityid-17-20`.
                newFromID = (String)mapping.get(info.getFromID());
                newToID = (String)mapping.get(info.getToID());
                info.setFromID(newFromID);
                info.setToID(newToID);
                info.setName(TRAN_ACTIVITYID_PREP + newFromID + "-" + newToID);
            }
            return mulconexpr;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WorkflowServerException(ex);
        }
    }
    
    
    /**
     * 供流程定义实例迁移时使用，此方法用发出原单位的拷贝表达式。
     * @param mapVarExprInfo 需要拷贝的原流程信息
     * @param newGrpID 新单位ID
     * @param newGrpName 新单位名称
     * @param mapping 新老节点ID映射
     * @return 新流程对象所对应的表达式HashMap
     * @exception WorkflowServerException 拷贝过程中产生的异常.
     */
	public HashMap moveVarAndExpr(HashMap mapVarExprInfo,String newGrpID, String newGrpName, Map mapping) throws WorkflowServerException{
	    try {
		    /**全局变量信息*/
		    ArrayList mapPDVar = null;
		    if(mapVarExprInfo.containsKey(INSTANCE_VAR)){
		        mapPDVar = (ArrayList)mapVarExprInfo.get(INSTANCE_VAR);
		        // The null process ID keeps each variable's `PDID`; the unit and node renaming
		        // rules still apply.
		        changePDVar(mapPDVar, null, newGrpID, newGrpName, mapping);
		    }
		    
		    /**任务变量信息*/
		    ArrayList mapTaskVar = null;
		    if(mapVarExprInfo.containsKey(ACTIVITY_VAR)){
		        mapTaskVar = (ArrayList)mapVarExprInfo.get(ACTIVITY_VAR);
		        // Passing null makes `changeTaskVar` return at once, so task variables are not
		        // renamed when moving.
		        changeTaskVar(mapTaskVar,null,mapping);
		    }
		    
            /**条件路由表达式信息*/
            ArrayList listConExpr = null;
            if(mapVarExprInfo.containsKey(CON_EXPRESSION)){
                listConExpr = (ArrayList)mapVarExprInfo.get(CON_EXPRESSION);
                changeConExpr(listConExpr,mapping);
            }
            
            /**多重条件路由表达式信息*/
            ArrayList listMulConExpr = null;
            if(mapVarExprInfo.containsKey(MULCON_EXPRESSION)){
                listMulConExpr = (ArrayList)mapVarExprInfo.get(MULCON_EXPRESSION);
                changeMulConExpr(listMulConExpr,mapping);
            }
		    return mapVarExprInfo;
	    } catch (Exception ex) {
	        ex.printStackTrace();
	        throw new WorkflowServerException(ex);
	    }
	}
	
	/**
	 * 把字符串类型的表达式转成hashmap对象
	 * @param pdExpr
	 * @throws WorkflowServerException
	 */
	public HashMap stringToMap(String pdExpr) throws WorkflowServerException{
		try {
		    HashMap mapRet = new HashMap();
			// Null or empty input yields an empty map with none of the four keys, unlike non-empty
			// input, which always fills all four.
			if (pdExpr == null || "".equals(pdExpr)){
			    return mapRet;
			}
		    
		    /**根据表达式字符串生成Element对象*/
		    Element root = initXMLDocument(pdExpr);
		    
			/**实例变量*/
			ArrayList listInsVar = new ArrayList();
		    Element elementIns = root.getChild(INSTANCE_VAR);
		    List listChildIns = elementIns.getChildren();
		    int sizeIns = listChildIns.size();
		    Element eleChildIns = null;
		    Variable varIns = null;
		    for (int i=0;i<sizeIns;i++){
		        eleChildIns = (Element)listChildIns.get(i);
		        // The element name, its `type` attribute and its text become the variable's name,
		        // type and value, and `default-value` becomes its description, mirroring
		        // `createDocPDVar`.
		        varIns = new Variable(eleChildIns.getName(),eleChildIns.getAttributeValue("type"),eleChildIns.getText());
		        varIns.setDescription(eleChildIns.getAttributeValue("default-value"));
		        listInsVar.add(varIns);
		    }
		    mapRet.put(INSTANCE_VAR,listInsVar);
		    
		    /**任务Expr中的变量*/
			ArrayList listTaskVar = new ArrayList();
		    Element elementTask = root.getChild(ACTIVITY_VAR);
		    List listChildTask = elementTask.getChildren();
		    int sizeTask = listChildTask.size();
		    Element eleChildTask = null;
		    Variable varTask = null;
		    for (int i=0;i<sizeTask;i++){
		        eleChildTask = (Element)listChildTask.get(i);
		        varTask = new Variable(eleChildTask.getName(),eleChildTask.getAttributeValue("type"),eleChildTask.getText());
		        varTask.setDescription(eleChildTask.getAttributeValue("default-value"));
		        listTaskVar.add(varTask);
		    }
		    mapRet.put(ACTIVITY_VAR,listTaskVar);
		    
		    /**实例Expr中的变量*/
		    ArrayList listConExpr = new ArrayList();
		    ArrayList listMulConExpr = new ArrayList();
		    Element elementExpr = root.getChild(EXPRESSION);
		    List listTaskExpr = elementExpr.getChildren();
		    int sizeTaskExpr = listTaskExpr.size();
		    Element eleChildTaskExpr = null;
		    ExpressionInfo exTask = null;
		    String exprName = null;
		    String activityID = null;
		    for (int i=0;i<sizeTaskExpr;i++){
		        eleChildTaskExpr = (Element)listTaskExpr.get(i);
		        exprName = eleChildTaskExpr.getName();
		        // A group counts as a condition only when its name starts with `activityid-`;
		        // `tranactivityid-3` contains that prefix at index 4, so it falls through to the
		        // next branch.
		        if (exprName.indexOf(ACTIVITYID_PREP) == 0){
		            activityID = exprName.substring(exprName.indexOf(ACTIVITYID_PREP)+ACTIVITYID_PREP.length());
		            /**添加Activity表达式*/
		            Element exprlement = eleChildTaskExpr.getChild(ACTIVITYID_PREP_EXPR +activityID);
		            // Only the child named `exp<activityID>` is read; other children are ignored,
		            // and if that child is absent the call on null throws and the parse fails.
		            exTask = new ExpressionInfo(exprlement.getName(),activityID,exprlement.getTextTrim());
		            listConExpr.add(exTask);
		        }else if (exprName.indexOf(TRAN_ACTIVITYID_PREP)>= 0){
		            // The from-ID is everything after `tranactivityid-`; for example, group
		            // `tranactivityid-3` gives `3`.
		            activityID = exprName.substring(exprName.indexOf(TRAN_ACTIVITYID_PREP)+TRAN_ACTIVITYID_PREP.length());
		            /**添加多重条件路由表达式列表*/
		            List listGrandChild = eleChildTaskExpr.getChildren();
		            Element eleGrand = null;
		            int sizeGrand = listGrandChild.size();
		            String toActivityID = null;
		            String grandName = null;
		            for (int kk=0;kk<sizeGrand;kk++){
		                eleGrand = (Element)listGrandChild.get(kk);
		                grandName = eleGrand.getName();
		                // The to-ID is the text after the last hyphen in the expression name; for
		                // example, `tranactivityid-3-5` gives `5`, so a target ID that contains a
		                // hyphen is cut short.
		                toActivityID = grandName.substring(grandName.lastIndexOf("-")+1);
		                exTask = new ExpressionInfo(grandName,activityID,toActivityID,eleGrand.getTextTrim());
		                listMulConExpr.add(exTask);
		            }
		        }
		    }
		    // Both expression keys are always present here, holding empty lists when the XML has
		    // no such expressions.
		    mapRet.put(CON_EXPRESSION,listConExpr);
		    mapRet.put(MULCON_EXPRESSION,listMulConExpr);
		    return mapRet;
		} catch (Exception ex) {
		    ex.printStackTrace();
		    throw new WorkflowServerException(ex);
		}
	}
  
}
