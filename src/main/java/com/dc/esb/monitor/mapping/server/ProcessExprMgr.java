/*
 * Converts process variables and expressions between an in-memory map and an XML skeleton with
 * instance-var, activity-var and expression sections. It also evaluates XPath against that XML and
 * rewrites ids and names when variables and expressions are copied or moved. mapToString fills a
 * fresh skeleton through the create helpers, and stringToMap parses the same layout back into
 * lists of Variable and ExpressionInfo under the same map keys. evaluateExpr first serializes the
 * map, then normalizes numeric instance values and runs the XPath on a W3C DOM copy.
 * copyVarAndExpr and moveVarAndExpr edit the listed objects in place through the change helpers,
 * driven by a map from old ids to new ids.
 */
package com.dc.esb.monitor.mapping.server;

import com.dc.esb.monitor.mapping.data_info.ExpressionInfo;
import com.dc.esb.monitor.mapping.data_info.Variable;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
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
import org.xml.sax.InputSource;

public class ProcessExprMgr {

    /**
     * Lazily creates the instance on the first call and stores it in the static exprMgr, so every
     * later call returns that same object.
     */
    public static ProcessExprMgr getInstance() {
        if (exprMgr == null) {
            exprMgr = new ProcessExprMgr();
        }
        return exprMgr;
    }

    /**
     * check whether the expression has changed; always false
     *
     * @return boolean
     * @throws Exception
     */
    public boolean isDirty(String pdID, HashMap exprxml) throws Exception {
        return false;
    }

    /**
     * load processdefinition's expression to memory
     *
     * @param xml String
     * @return Element
     * @throws Exception
     */
    private Element initXMLDocument(String xml) throws
            Exception {
        try {

            String str = xml;
            // A null or blank argument falls back to EXPR_DEFAULT_NORMAL, so mapToString gets a
            // root whose three empty sections already exist for the create helpers to fill.
            if (xml == null || xml.trim().length() == 0) {
                str = EXPR_DEFAULT_NORMAL;
            }
            // The builder does not validate; parsing reads characters from a StringReader, so the
            // encoding named in the declaration is not used to decode bytes.
            SAXBuilder builder = new SAXBuilder(false);
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(new StringReader(str));
            Element root = doc.getRootElement();
            return root;
        } catch (Exception ex) {

            ex.printStackTrace();
            // Parse errors are printed and rethrown wrapped in a plain Exception; the same
            // print-and-wrap pattern recurs through the class, so callers may receive several
            // layers of nested Exceptions.
            throw new Exception(ex);
        }
    }

    /**
     * transform the Expr to the standard Expr document
     *
     * @return String
     * @throws Exception
     */
    private String getExprXML(Document doc) throws
            Exception {
        try {
            if (doc == null) {
                return null;
            }
            // Compact format trims whitespace; because outputString returns a String, gb2312 only
            // appears in the written declaration and no bytes are encoded here.
            org.jdom.output.Format format = org.jdom.output.Format.
                    getCompactFormat();
            format.setEncoding("gb2312");
            XMLOutputter output = new XMLOutputter(format);

            String xml = output.outputString(doc);

            output = null;
            return xml;
        } catch (Exception ex) {

            ex.printStackTrace();
            throw new Exception(ex);

        }
    }


    /**
     * Each of the four map keys is optional and holds an ArrayList (Variable for the two variable
     * sections, ExpressionInfo for the two expression sections); a null map yields null rather
     * than an empty document.
     */
    public String mapToString(HashMap map) throws Exception {
        try {
            if (map == null) {
                return null;
            }

            // A null argument makes initXMLDocument parse the default skeleton, so each call
            // starts from a new document with no leftover elements.
            Element rootEle = initXMLDocument(null);

            //instance-var changeto string
            if (map.containsKey(INSTANCE_VAR)) {
                // Duplicate variable names in a list make createDocPDVar throw, which aborts the
                // whole conversion.
                ArrayList insvar = (ArrayList) map.get(INSTANCE_VAR);
                int size = insvar.size();
                Variable vecValue = null;
                for (int i = 0; i < size; i++) {
                    vecValue = (Variable) insvar.get(i);
                    createDocPDVar(rootEle, vecValue);
                }
            }

            //activity-var changeto string
            if (map.containsKey(ACTIVITY_VAR)) {
                ArrayList taskvar = (ArrayList) map.get(ACTIVITY_VAR);
                for (int i = 0; i < taskvar.size(); i++) {
                    createDocTaskVar(rootEle, (Variable) taskvar.get(i));
                }
            }

            //conexpr var changeto string
            if (map.containsKey(CON_EXPRESSION)) {
                ArrayList listConExpr = (ArrayList) map.get(CON_EXPRESSION);
                int sizeCon = listConExpr.size();
                String fromNodeID = null;
                ExpressionInfo expinfo = null;
                for (int i = 0; i < sizeCon; i++) {
                    expinfo = (ExpressionInfo) listConExpr.get(i);
                    // Example: activity ID "A1", name "expA1" and expression "x>1" produce an
                    // expA1 element with text x>1 inside activityid-A1 under expression, which is
                    // the layout stringToMap reads back.
                    createDocConditionExpr(rootEle, expinfo.getActivityID(),
                            expinfo.getName(), expinfo.getExpr());
                }

            }
            //multicon expression
            if (map.containsKey(MULCON_EXPRESSION)) {
                ArrayList listMulConExpr = (ArrayList) map.get(
                        MULCON_EXPRESSION);
                int sizeMulCon = listMulConExpr.size();
                String fromNodeID = null;
                ExpressionInfo expinfo = null;
                for (int i = 0; i < sizeMulCon; i++) {
                    expinfo = (ExpressionInfo) listMulConExpr.get(i);
                    // Multi-condition entries are grouped by their from-ID under
                    // tranactivityid-<fromID>, with one child per expression name, such as
                    // tranactivityid-A1-B2.
                    createDocMultiConditionExpr(rootEle, expinfo.getFromID(),
                            expinfo.getName(), expinfo.getExpr());
                }
            }

            // The root came from initXMLDocument, so getDocument returns the Document parsed
            // there, now holding every added element.
            return getExprXML(rootEle.getDocument());
        } catch (Exception ex) {

            ex.printStackTrace();
            throw new Exception(ex);
        }

    }


    /**
     * create a processVar item
     *
     * @param rootEle Element
     * @param info Variable
     * @throws Exception
     */
    private void createDocPDVar(Element rootEle, Variable info) throws Exception {
        try {
            // The variable name becomes the element name, so it must be a legal XML name; the
            // description goes into the default-value attribute and the value into the text.
            Element element = rootEle.getChild(INSTANCE_VAR);
            Element varElement = element.getChild(info.getName());
            if (varElement != null) {
                throw new Exception("global Variable(" + info.getName() +
                                    ") is exist,can not create.");
            }
            varElement = new Element(info.getName());
            varElement.setAttribute("type", "" + info.getType());
            varElement.setAttribute("default-value",
                                    info.getDescription().toString());
            varElement.setText(info.getValue().toString()); //value
            element.addContent(varElement);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception(ex);
        }

    }

    /**
     * create an activity var item
     *
     * @param rootEle Element
     * @param info Variable
     * @throws Exception
     */
    private void createDocTaskVar(Element rootEle, Variable info) throws Exception {
        // Same layout as createDocPDVar but under activity-var; with no catch of its own, its
        // exceptions reach mapToString's catch unwrapped.
        Element element = rootEle.getChild(ACTIVITY_VAR);
        if (element.getChild(info.getName()) != null) {
            throw new Exception("activity Variable(" + info.getName() +
                                ") is exist,can not create.");
        }
        Element varElement = new Element(info.getName());
        varElement.setAttribute("type", "" + info.getType());
        varElement.setAttribute("default-value",
                                info.getDescription().toString());
        varElement.setText(info.getValue().toString()); //value
        element.addContent(varElement);
    }

    /**
     * create a condition expr item
     *
     * @param rootEle Element
     * @param nodeID String
     * @param exprName String
     * @param expr String
     * @throws Exception
     */
    private void createDocConditionExpr(Element rootEle, String nodeID,
                                        String exprName, String expr) throws
            Exception {
        try {
            Element element = rootEle.getChild(EXPRESSION);
            // The group element for a node ID is created on first use and reused for that node's
            // later expressions; a repeated expression name within one group throws.
            Element ele = element.getChild(ACTIVITYID_PREP + nodeID);
            if (ele == null) {
                ele = new Element(ACTIVITYID_PREP + nodeID);
                element.addContent(ele);
            }

            Element varElement = ele.getChild(exprName);
            if (varElement != null) {
                throw new Exception("condition expr (" + exprName +
                                    ") is exist,can not create.");
            }
            varElement = new Element(exprName);
            // The expression is stored as element text, so characters such as < or & are escaped
            // when the document is output.
            varElement.setText(expr);
            ele.addContent(varElement);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception(ex);
        }

    }

    /**
     * create multi condition expression
     *
     * @param rootEle Element
     * @param fromID String
     * @param exprName String
     * @param expr String
     * @throws Exception
     */
    private void createDocMultiConditionExpr(Element rootEle, String fromID,
                                             String exprName, String expr) throws
            Exception {
        try {
            Element element = rootEle.getChild(EXPRESSION);
            // Mirrors createDocConditionExpr, but groups by from-ID under the tranactivityid-
            // prefix.
            Element ele = element.getChild(TRAN_ACTIVITYID_PREP + fromID);
            if (ele == null) {
                ele = new Element(TRAN_ACTIVITYID_PREP + fromID);
                element.addContent(ele);
            }

            Element varElement = ele.getChild(exprName);
            if (varElement != null) {
                throw new Exception("multicondition expr(" + exprName +
                                    ") is exist,can not create.");
            }
            varElement = new Element(exprName);
            varElement.setText(expr);
            ele.addContent(varElement);
        } catch (Exception ex) {

            ex.printStackTrace();

            throw new Exception(ex);
        }
    }


    /**
     * evaluate a xpath expression
     *
     * @param strExpr String
     * @param map HashMap
     * @return Object
     * @throws Exception
     */
    public Object evaluateExpr(String strExpr,
                               HashMap map) throws
            Exception {
        try {

            // The map is serialized and then reparsed so that evaluation always works on the
            // normalized skeleton layout, including sections that the map lacks.
            String exprall = mapToString(map);

            Element root = initXMLDocument(exprall);
            Document doc = root.getDocument();

            org.jdom.output.Format format = org.jdom.output.Format.
                                            getCompactFormat();
            format.setEncoding("gb2312");
            XMLOutputter output = new XMLOutputter(format);

            // Double and float instance values are rewritten before serialization, so the XPath
            // sees their plain decimal text.
            doWithDoubleAndFloatInDoc(doc);
            String xml = output.outputString(doc);

            // XPathAPI works on W3C DOM nodes, so the JDOM document is written to text and parsed
            // again as DOM.
            DocumentBuilderFactory dfactory = DocumentBuilderFactory.
                                              newInstance();

            dfactory.setNamespaceAware(true);

            // Parsed from the text itself, so the gb2312 declaration is not applied to bytes in
            // another charset.
            org.w3c.dom.Document document = dfactory.newDocumentBuilder().parse(
                    new InputSource(new StringReader(xml)));

            // Configure transformer
            Transformer serializer = TransformerFactory.newInstance().
                                     newTransformer();

            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                                         "yes");

            // The document node is the context, so absolute paths such as /root/instance-var/se
            // reach the variable values, and comparisons on them yield booleans.
            XObject xObject = XPathAPI.eval(document,
                    strExpr);

            //get right type !
            Object obj = xObject.object();
            if (obj instanceof Double) {
                return new Double(xObject.str());
            } else if (obj instanceof Float) {
                return new Float(xObject.str());
            } else if (obj instanceof Boolean) {
                return new Boolean(xObject.str());
            } else if (obj instanceof Long) {
                return new Long(xObject.str());
            } else if (obj instanceof Integer) {
                return new Integer(xObject.str());
            } else if (obj instanceof XBooleanStatic) {
                return new Boolean(xObject.str());
            } else if (obj instanceof String) {
                return xObject.str();
            } else if (xObject.getType() == XObject.CLASS_NODESET) {
                return xObject.str();
            } else {
                // Result types not matched above, such as result tree fragments, yield null.
                return null;
            }
        } catch (Exception ex) {

            ex.printStackTrace();

            throw new Exception(ex);
        }
    }

    /**
     * normalize the text of instance variables whose type is double or float
     * @param document Document
     */
    private void doWithDoubleAndFloatInDoc(Document document) {
        // Only the children of instance-var are normalized; activity-var values keep their text as
        // written.
        if (document == null) {
            return;
        }
        Element root = document.getRootElement();

        // The literal matches INSTANCE_VAR; a document without this section makes getChildren fail
        // with a NullPointerException.
        Element instanceelement = root.getChild("instance-var");
        List list = instanceelement.getChildren();
        Element element = null;
        Iterator iter = list.iterator();
        String value = null;
        while (iter.hasNext()) {
            element = (Element) iter.next();

            value = element.getText();
            // Each child's text is replaced by the translated string, so text that
            // translateVarValue leaves unchanged is written back as it was.
            value = translateVarValue(element, value).toString();
            element.setText(value);
        }
    }

    /**
     * translate String to object,base on the var type in the element of global
     * variable
     * @param element Element
     * @param varValue Object
     * @return Object
     */
    private Object translateVarValue(Element element, Object varValue) {
        if (element == null) {
            throw new IllegalArgumentException("Element is null.");
        }
        if (varValue == null) {
            throw new IllegalArgumentException("VarValue is null.");
        }

        String type = null;
        Attribute attrType = element.getAttribute("type");
        if (attrType != null) {
            type = attrType.getValue();
        }

        // The type is compared case-sensitively, so "Double" is left untouched; elements without a
        // type attribute are skipped.
        if (type != null && (type.equals("double") || type.equals("float"))) {
            try {
                // Worked values: "1E+3" parses to 1000 and becomes "1000"; "0.00" and "-0" compare
                // equal to zero and become "0.0"; "Infinity" parses but BigDecimal rejects it, so
                // the catch keeps the original text.
                double d = Double.parseDouble(varValue.toString());
                if (d == 0) {
                    varValue = "0.0";
                } else {
                    // Other numbers are rewritten in BigDecimal's plain string form of the
                    // original text. Text that does not parse as a number is caught below and
                    // returned unchanged.
                    varValue = new BigDecimal(varValue.toString()).toPlainString();
                }
            } catch (RuntimeException e) {
            }
        }

        return varValue;
    }


    /**
     * CopyVariableAndExpression
     *
     * @param newPDID String
     * @param mapping Map
     * @param mapVarExprInfo HashMap
     * @throws Exception
     */
    public HashMap copyVarAndExpr(String newPDID, HashMap mapVarExprInfo,
                                  String newGrpID, String newGrpName,
                                  Map mapping) throws
            Exception {
        // The Variable and ExpressionInfo objects in the map's lists are changed in place, and the
        // same map is returned. Sections missing from the map are skipped, and mapping holds old
        // ids as keys and new ids as values.
        try {
            //instance-var
            ArrayList mapPDVar = null;
            if (mapVarExprInfo.containsKey(INSTANCE_VAR)) {
                mapPDVar = (ArrayList) mapVarExprInfo.get(INSTANCE_VAR);
                // Passing newPDID here, unlike moveVarAndExpr, rewrites the process id on instance
                // variables and also lets changeTaskVar rename activity variables.
                changePDVar(mapPDVar, newPDID, newGrpID, newGrpName, mapping);
            }
            //activitiy var
            ArrayList mapTaskVar = null;
            if (mapVarExprInfo.containsKey(ACTIVITY_VAR)) {
                mapTaskVar = (ArrayList) mapVarExprInfo.get(ACTIVITY_VAR);
                changeTaskVar(mapTaskVar, newPDID, mapping);
            }
            //conexpr
            ArrayList listConExpr = null;
            if (mapVarExprInfo.containsKey(CON_EXPRESSION)) {
                listConExpr = (ArrayList) mapVarExprInfo.get(CON_EXPRESSION);
                changeConExpr(listConExpr, mapping);
            }
            //multicon expression
            ArrayList listMulConExpr = null;
            if (mapVarExprInfo.containsKey(MULCON_EXPRESSION)) {
                listMulConExpr = (ArrayList) mapVarExprInfo.get(MULCON_EXPRESSION);
                changeMulConExpr(listMulConExpr, mapping);
            }

            return mapVarExprInfo;
        } catch (Exception ex) {

            ex.printStackTrace();
            throw new Exception(ex);
        }
    }

    /**
     * changePDVar
     *
     * @param newGrpName String
     * @param newGrpID String
     * @param newPdID String
     * @param mapPDVar ArrayList
     * @return ArrayList
     * @throws Exception
     */
    private ArrayList changePDVar(ArrayList mapPDVar, String newPdID,
                                  String newGrpID, String newGrpName,
                                  Map mapping) throws Exception {
        try {
            Variable var = null;
            int size = mapPDVar.size();
            String name = null;
            String newName = null;
            for (int i = 0; i < size; i++) {
                var = (Variable) mapPDVar.get(i);

                // moveVarAndExpr passes null, so in that path the process id of every variable is
                // kept.
                if (newPdID != null && !"".equals(newPdID)) {
                    var.setPDID(newPdID);
                }

                // The two special names get their value replaced by the new group id or group
                // name, each only when that argument is non-blank; these two variables are never
                // renamed.
                if (var.getName().equals(SWWS_DM)) {
                    if (newGrpID != null && !"".equals(newGrpID.trim())) {
                        var.setValue(newGrpID);
                    }
                } else if (var.getName().equals(SWWS_MC)) {
                    if (newGrpName != null && !"".equals(newGrpName.trim())) {
                        var.setValue(newGrpName);
                    }
                } else {
                    name = var.getName();
                    // Renaming needs a '_' after the first character: "amount_A1" with mapping A1
                    // to B7 becomes "amount_B7", while "_xyBz" and names without '_' are left as
                    // they are.
                    if ( (name.lastIndexOf("_") > 0) && (mapping.get(name.substring(name.lastIndexOf("_") + 1)) != null)) {
                        newName = name.substring(0, name.lastIndexOf("_") + 1) +
                                  mapping.get(name.substring(name.lastIndexOf(
                                "_") + 1));
                        var.setName(newName);
                    }
                }
            }
            return mapPDVar;
        } catch (Exception ex) {

            ex.printStackTrace();

            throw new Exception(ex);
        }
    }

    /**
     * changTaskVar
     *
     * @param mapTaskVar ArrayList
     * @param mapping Map
     * @throws Exception
     */
    private ArrayList changeTaskVar(ArrayList mapTaskVar, String newPdID,
                                    Map mapping) throws Exception {
        try {
            // A null or empty process id returns the list unchanged, so moveVarAndExpr, which
            // passes null, never renames activity variables.
            if (newPdID == null || "".equals(newPdID)) {
                return mapTaskVar;
            }
            Variable var = null;
            String name = null;
            String newName = null;
            int size = mapTaskVar.size();
            for (int i = 0; i < size; i++) {
                var = (Variable) mapTaskVar.get(i);
                newName = null;

                if (newPdID != null && !"".equals(newPdID)) {
                    var.setPDID(newPdID);
                }
                name = var.getName();
                // The text up to and including the last '_' is kept, and the remainder is replaced
                // by its mapping value; with no entry the name stays. With no '_' the prefix is
                // empty and the whole name is looked up.
                if (mapping.get(name.substring(name.lastIndexOf("_") + 1)) != null) {
                    newName = name.substring(0, name.lastIndexOf("_") + 1) +
                              mapping.get(name.substring(name.lastIndexOf("_") + 1));
                    var.setName(newName);
                }


            }
            return mapTaskVar;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception(ex);
        }

    }

    /**
     * changeConExpr
     *
     * @param conexpr ArrayList
     * @param mapping Map
     * @return ArrayList
     * @throws Exception
     */
    private ArrayList changeConExpr(ArrayList conexpr, Map mapping) throws
            Exception {
        try {
            int size = conexpr.size();

            ExpressionInfo info = null;
            for (int i = 0; i < size; i++) {
                info = (ExpressionInfo) conexpr.get(i);
                // An activity ID that has no entry in mapping becomes null, and the name then
                // becomes "expnull".
                info.setActivityID((String) mapping.get(info.getActivityID()));
                // The name is rebuilt as "exp" plus the new ID, which matches the
                // ACTIVITYID_PREP_EXPR child that stringToMap looks up.
                info.setName("exp" + info.getActivityID());

            }
            return conexpr;
        } catch (Exception ex) {

            ex.printStackTrace();

            throw new Exception(ex);
        }
    }

    /**
     * changeMulConExpr
     *
     * @param mulconexpr ArrayList
     * @param mapping Map
     * @return ArrayList
     * @throws Exception
     */
    private ArrayList changeMulConExpr(ArrayList mulconexpr,
                                       Map mapping) throws Exception {
        try {
            int size = mulconexpr.size();

            ExpressionInfo info = null;
            String newFromID = null;
            String newToID = null;
            for (int i = 0; i < size; i++) {
                info = (ExpressionInfo) mulconexpr.get(i);
                // Both ends are remapped; an end missing from mapping becomes null and appears as
                // "null" in the rebuilt name.
                newFromID = (String) mapping.get(info.getFromID());
                newToID = (String) mapping.get(info.getToID());
                info.setFromID(newFromID);
                info.setToID(newToID);
                // Example: from A1 to B2 with mapping A1 to C1 and B2 to C2 gives the name
                // tranactivityid-C1-C2.
                info.setName(TRAN_ACTIVITYID_PREP + newFromID + "-" + newToID);
            }
            return mulconexpr;
        } catch (Exception ex) {

            ex.printStackTrace();

            throw new Exception(ex);
        }
    }

    /**
     * move variable and expression
     *
     * @param mapVarExprInfo HashMap
     * @param newGrpID String
     * @param newGrpName String
     * @param mapping Map
     * @return HashMap
     * @throws Exception
     */
    public HashMap moveVarAndExpr(HashMap mapVarExprInfo, String newGrpID,
                                  String newGrpName, Map mapping) throws
            Exception {
        // Same pass as copyVarAndExpr but with a null process id, so process ids stay, activity
        // variables keep their names, and instance variables are still renamed and get group
        // values.
        try {
            //instance-var
            ArrayList mapPDVar = null;
            if (mapVarExprInfo.containsKey(INSTANCE_VAR)) {
                mapPDVar = (ArrayList) mapVarExprInfo.get(INSTANCE_VAR);
                changePDVar(mapPDVar, null, newGrpID, newGrpName, mapping);
            }
            //activitiy var
            ArrayList mapTaskVar = null;
            if (mapVarExprInfo.containsKey(ACTIVITY_VAR)) {
                mapTaskVar = (ArrayList) mapVarExprInfo.get(ACTIVITY_VAR);
                changeTaskVar(mapTaskVar, null, mapping);
            }
            //conexpr
            ArrayList listConExpr = null;
            if (mapVarExprInfo.containsKey(CON_EXPRESSION)) {
                listConExpr = (ArrayList) mapVarExprInfo.get(CON_EXPRESSION);
                changeConExpr(listConExpr, mapping);
            }
            //multicon expression
            ArrayList listMulConExpr = null;
            if (mapVarExprInfo.containsKey(MULCON_EXPRESSION)) {
                listMulConExpr = (ArrayList) mapVarExprInfo.get(MULCON_EXPRESSION);
                changeMulConExpr(listMulConExpr, mapping);
            }

            return mapVarExprInfo;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception(ex);
        }
    }


    /**
     * change pdExpr to Map
     * @param pdExpr String
     * @return Map
     */
    public HashMap stringToMap(String pdExpr) throws Exception {
        try {
            HashMap mapRet = new HashMap();
            // A null or empty string yields an empty map with none of the four keys; otherwise all
            // four keys are always put, possibly with empty lists.
            if (pdExpr == null || "".equals(pdExpr)) {
                return mapRet;
            }

            Element root = initXMLDocument(pdExpr);

            //instance
            ArrayList listInsVar = new ArrayList();
            // The three sections must exist; if one is missing, getChild returns null and the
            // failure comes back wrapped as an Exception.
            Element elementIns = root.getChild(INSTANCE_VAR);
            List listChildIns = elementIns.getChildren();
            int sizeIns = listChildIns.size();
            Element eleChildIns = null;
            Variable varIns = null;
            for (int i = 0; i < sizeIns; i++) {
                eleChildIns = (Element) listChildIns.get(i);
                // Each child element becomes a Variable from its name, type attribute and
                // untrimmed text, with default-value as its description.
                varIns = new Variable(eleChildIns.getName(),
                                      eleChildIns.getAttributeValue("type"),
                                      eleChildIns.getText());
                varIns.setDescription(eleChildIns.getAttributeValue(
                        "default-value"));
                listInsVar.add(varIns);
            }
            mapRet.put(INSTANCE_VAR, listInsVar);

            //activity
            ArrayList listTaskVar = new ArrayList();
            Element elementTask = root.getChild(ACTIVITY_VAR);
            List listChildTask = elementTask.getChildren();
            int sizeTask = listChildTask.size();
            Element eleChildTask = null;
            Variable varTask = null;
            for (int i = 0; i < sizeTask; i++) {
                eleChildTask = (Element) listChildTask.get(i);
                varTask = new Variable(eleChildTask.getName(),
                                       eleChildTask.getAttributeValue("type"),
                                       eleChildTask.getText());
                varTask.setDescription(eleChildTask.getAttributeValue(
                        "default-value"));
                listTaskVar.add(varTask);
            }
            mapRet.put(ACTIVITY_VAR, listTaskVar);

            //expression
            ArrayList listConExpr = new ArrayList();
            ArrayList listMulConExpr = new ArrayList();
            Element elementExpr = root.getChild(EXPRESSION);
            List listTaskExpr = elementExpr.getChildren();
            int sizeTaskExpr = listTaskExpr.size();
            Element eleChildTaskExpr = null;
            ExpressionInfo exTask = null;
            String exprName = null;
            String activityID = null;
            for (int i = 0; i < sizeTaskExpr; i++) {
                eleChildTaskExpr = (Element) listTaskExpr.get(i);
                exprName = eleChildTaskExpr.getName();

                // A group must start with activityid-; only its child named exp plus the ID is
                // read, and other children are ignored. Example: activityid-A1 holding expA1 with
                // text x gives an ExpressionInfo named expA1 for activity A1.
                if (exprName.indexOf(ACTIVITYID_PREP) == 0) {
                    activityID = exprName.substring(exprName.indexOf(ACTIVITYID_PREP) +
                                                    ACTIVITYID_PREP.length());
                    Element exprlement = eleChildTaskExpr.getChild(
                            ACTIVITYID_PREP_EXPR + activityID);
                    exTask = new ExpressionInfo(exprlement.getName(),
                                                activityID,
                                                exprlement.getTextTrim());
                    listConExpr.add(exTask);
                } else if (exprName.indexOf(TRAN_ACTIVITYID_PREP) >= 0) {
                    activityID = exprName.substring(exprName.indexOf(
                            TRAN_ACTIVITYID_PREP) +
                            TRAN_ACTIVITYID_PREP.length());
                    List listGrandChild = eleChildTaskExpr.getChildren();
                    Element eleGrand = null;
                    int sizeGrand = listGrandChild.size();
                    String toActivityID = null;
                    String grandName = null;
                    for (int kk = 0; kk < sizeGrand; kk++) {
                        eleGrand = (Element) listGrandChild.get(kk);
                        grandName = eleGrand.getName();
                        // The to-ID is the text after the last '-': tranactivityid-A1-B2 gives B2,
                        // so a to-ID that itself contains '-' keeps only its last segment.
                        toActivityID = grandName.substring(grandName.lastIndexOf("-") + 1);
                        exTask = new ExpressionInfo(grandName, activityID, toActivityID,
                                                    eleGrand.getTextTrim());
                        listMulConExpr.add(exTask);
                    }
                }


            }
            mapRet.put(CON_EXPRESSION, listConExpr);
            mapRet.put(MULCON_EXPRESSION, listMulConExpr);
            return mapRet;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception(ex);
        }
    }

    /**
     * Holds the shared instance that getInstance creates on its first call.
     */
    private static ProcessExprMgr exprMgr = null;
    private static String pdID = null;
    /**
     * The empty three-section skeleton used when no XML is supplied.
     */
    private static final String EXPR_DEFAULT_NORMAL =
            "<?xml version='1.0' encoding='GB2312'?>"
            + "<root>"
            + "<instance-var></instance-var>"
            + "<activity-var></activity-var>"
            + "<expression></expression>"
            + "</root>";
    /**
     * define global processVariables. it list after this node.
     */
    private static final String EXPR_DEFAULT_BUSSINESS = "<?xml version='1.0' encoding='GB2312'?>" +
            "<root>" +
            "<instance-var>" +
            "<_qdJc type='string' default-value=''></_qdJc>" +
            "<_swwsDm type='string' default-value=''></_swwsDm>" +
            "<_swwsMc type='string' default-value=''></_swwsMc>" +
            "<_TaskVariables type='string' default-value='' />" +
            "<_TaskVariablesDef type='string' default-value='' />" +
            "<_xyBz type='string' default-value=''></_xyBz>" +
            "<CZRY_DM type='string' default-value='' />" +
            "<instance type='string' default-value='' />" +
            "<NSR_SWJG_DM type='string' default-value='' />" +
            "<NSRDZDAH type='string' default-value='' />" +
            "<NSRSBH type='string' default-value='' />" +
            "<se type='double' default-value=''>0.0</se>" +
            "<SWJG_DM type='string' default-value='' />" +
            "<wspzxh type='string' default-value='' />" +
            "<XZ_SWJG_DM type='string' default-value='' />" +
            "<ZSXM_DM type='string' default-value='' />" +
            "<message type='string' default-value='' />" +
            "<JMYY_DM type='string' default-value='' />" +
            "<SE type='double' default-value=''>0.0</SE>" +
            "</instance-var>" + "<activity-var />" +
            "<expression />" + "</root>";

    /**
     * conetnt of pd's expression
     */
    private static final String ACTIVITY_VAR = "activity-var";
    /**
     * Used both as an XML element name and as a map key, so the map sections and the XML sections
     * share names.
     */
    private static final String INSTANCE_VAR = "instance-var";
    private static final String EXPRESSION = "expression";
    /**
     * The two expression keys exist only in the map; in the XML both kinds of expression live
     * under the single expression element.
     */
    private static final String CON_EXPRESSION = "conexpr";
    private static final String MULCON_EXPRESSION = "mulconexpr";
    /**
     * Condition groups are named with this prefix plus the activity ID, and within each group the
     * expression is named with ACTIVITYID_PREP_EXPR plus the same ID.
     */
    private static final String ACTIVITYID_PREP = "activityid-";
    private static final String ACTIVITYID_PREP_EXPR = "exp";
    /**
     * Multi-condition groups use this prefix plus the from-ID, and their children are named with
     * this prefix, the from-ID, '-' and the to-ID.
     */
    private static final String TRAN_ACTIVITYID_PREP = "tranactivityid-";
    /**
     * Variables with this name and SWWS_DM receive the new group name and group id in changePDVar
     * instead of being renamed.
     */
    private static final String SWWS_MC = "_swwsMc";
    private static final String SWWS_DM = "_swwsDm";

}
