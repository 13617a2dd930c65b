/*
 * Turns an XML flow diagram, whose nodes and join lines sit below XContainer/XContainer, into two
 * outputs: a proxyEngine route string and a ProxyServiceNodeConfig view document. LoadFromStream
 * parses the input and follows join lines from the ProxyStart node until it reaches a ProxyEnd
 * node. It builds a TreeNode tree through addSubNode and getChildern. Each top-level child then
 * goes first to processNode, which appends route text, and then to processNodeConfig, which adds
 * Atom, Group and Line elements. Both passes store cleaned mapView text in the shared mappings
 * field, and processNodeConfig appends synthetic filter lines to the shared lines list.
 */
package com.dc.esb.monitor.importIDE.proxy;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The only state kept between calls is the mappings map. The node and line lists are passed
 * through every helper as parameters, so each LoadFromStream call works on its own freshly
 * selected lists.
 */
public class EngineParser {
    /**
     * Keyed by a ProxyMapping node's serviceId Property, with its mapView text stripped of literal
     * \n and \r escapes as the value; a later node with the same serviceId replaces the earlier
     * entry. Nothing in this class clears the map, so several loads on one instance add to the
     * same map, which is what each Result receives through setMappings.
     */
    private Map<String, String> mappings = new HashMap<String, String>();
    
    /**
     * Reads the stream as UTF-8, the encoding ImportIDESvc also uses for the same flow files.
     */
    public Result LoadFromStream(InputStream is) throws Exception{
        return LoadFromStream(new InputStreamReader(is, "UTF-8"));
    }
    
    public Result LoadFromString(String config) throws Exception{
        // Wraps the text in a StringReader so it takes the same path as stream input; no charset
        // decoding happens because the characters are already decoded.
        return LoadFromStream(new StringReader(config));
    }
    
    /**
     * Parses the flow, builds the node tree, and fills a Result with the start node's ServiceID,
     * the route XML, the mappings and the view XML. Parse failures from SAXReader propagate to the
     * caller. The input is expected to hold a ProxyStart node with a ServiceID Property and a
     * chain of join lines from it that reaches a ProxyEnd node.
     */
    public Result LoadFromStream(Reader reader) throws Exception
    {
        Result result = new Result();
        // A null reader is rejected before any parser is set up; the Result allocated just above
        // is then discarded.
        if (reader == null) {
            throw new NullPointerException("reader is null");
        }
        SAXReader sreader = new SAXReader();
        // no external entities or DTDs are resolved from the imported file
        sreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Malformed XML makes read throw a DocumentException, which leaves this method before any
        // output is built.
        Document doc = sreader.read(reader);
        Element root = doc.getRootElement();
        String rootPath = "XContainer/XContainer";
        String path = rootPath + "//*";
        // In XPath 1.0 a comparison against a missing attribute is false, so only elements that
        // have a modelName other than ESBCFGJoinLine land here. Property child elements, which
        // carry name and value but no modelName, are left out. Later lookups by name search this
        // list.
        List<Element> nodes = root.selectNodes(path + "[@modelName!='ESBCFGJoinLine']");
        // selectSingleNode returns the first match in document order or null; with several
        // ProxyStart elements only the first one starts the route.
        Element start = (Element) root.selectSingleNode(path + "[@modelName='ProxyStart']");
        Element end = (Element) root.selectSingleNode(path + "[@modelName='ProxyEnd']");
        
        // Each join line names its source in a fromComp Property and its target in a toComp
        // Property, and both are matched against a node's name attribute. This list is shared with
        // the helpers and grows during processNodeConfig.
        List<Element> lines = root.selectNodes(path + "[@modelName='ESBCFGJoinLine']");
        
        // The root TreeNode has no element of its own; its children are the top-level route in
        // order, starting with the ProxyStart node.
        TreeNode proxy = new TreeNode();
        proxy.getChildren().add(new TreeNode(start));
        
        // Each step takes the first join line leaving the current node whose target is in nodes.
        // Example: lines Start1->To1, To1->Pipe1 and Pipe1->End1 give top-level children Start1,
        // To1 and Pipe1. The loop stops at End1 because notEnd checks for modelName ProxyEnd, and
        // the end node itself is not added.
        Element nextNode = getNextNodeOnly(start, nodes, lines);
        for (; notEnd(nextNode); nextNode = getNextNodeOnly(nextNode, nodes, lines)) {
            TreeNode next = new TreeNode(nextNode);
            // addSubNode appends the node and builds its whole subtree before the walk moves on to
            // the next top-level node.
            addSubNode(proxy, next, nodes, lines);
        }
        // Route XML is written as plain text while the view is built as a dom4j tree; the two
        // outputs are independent except for the mappings field.
        StringBuffer proxyconfig = new StringBuffer();
        
        // The view root holds Children for the top-level nodes and an initially empty Lines list.
        // processNodeConfig reaches that Lines through the parent of the Children element it is
        // given, so Children must stay a direct child of ProxyServiceNodeConfig.
        Document nodeDoc = DocumentHelper.createDocument();
        Element proxyNodeConfig = nodeDoc.addElement("ProxyServiceNodeConfig");
        Element Children=proxyNodeConfig.addElement("Children");
        proxyNodeConfig.addElement("Lines");
        
        // Without a ProxyStart node the route buffer stays empty and no view elements are added.
        if (start != null)
        {
            
            proxyconfig.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            proxyconfig.append("<proxyEngine><route>");
            // The same top-level order drives both outputs, and for each node the route text is
            // written before its view elements are added.
            for (int i = 0; i < proxy.getChildren().size(); i++)
            {
                TreeNode node = proxy.getChildren().get(i);
                
                processNode(proxyconfig, node);
                processNodeConfig(Children, node, lines);
            }
            proxyconfig.append("</route></proxyEngine>");
        }
        // Console diagnostics: the route text, a separator line and then the serialized view.
        System.out.println(proxyconfig.toString());
        System.out.println("===========================================================");
        
        // Serialization happens after the loop, so it includes every Line element that
        // processNodeConfig registered in the Lines lists.
        String viewConfig = nodeDoc.asXML();
        System.out.println(viewConfig);
        // The service ID comes from the start node's ServiceID Property, the same value used in
        // the nmd: uri of the from element.
        result.setServiceId(((Element)start.selectSingleNode("Property[@name='ServiceID']")).attributeValue("value"));
        result.setProxyEngineConfig(proxyconfig.toString());
        result.setMappings(mappings);
        result.setXpdlConfig(viewConfig);
        // Empties the working lists, including any synthetic filter lines appended during
        // processNodeConfig; the parsed document itself is left as it is.
        nodes.clear();
        lines.clear();
        
        return result;
    }
    
    /**
     * Builds depth-first: sub is attached to parent, getChildern works out sub's direct children
     * from its modelName and the join lines, and each child is attached the same way before the
     * next sibling. Leaf types such as ProxyTo or ProxyProcess get an empty list, which ends the
     * recursion on that branch.
     */
    private void addSubNode(TreeNode parent, TreeNode sub, List<Element> nodes, List<Element> lines)
    {
        parent.getChildren().add(sub);
        
        // Children are computed from the element held by sub, so they depend only on the document
        // and the lines, not on what is already in the tree.
        List<TreeNode> children = getChildern(sub.getProp(), nodes, lines);
        int size = children.size();
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                TreeNode newNode = children.get(i);
                
                addSubNode(sub, newNode, nodes, lines);
            }
        }
    }
    
    /**
     * Returns, in the order of all, each element whose parent element equals parent. Only direct
     * children match, so nested groups keep their own contents. Example: with all = [A, B, C],
     * where A and C sit directly under P and B sits under A, the call for P returns [A, C].
     */
    public List<Element> getChildrenByParend(Element parent, List<Element> all)
    {
        List<Element> ls = new ArrayList<Element>();
        for (Element e : all)
        {
            if (e.getParent().equals(parent))
            {
                ls.add(e);
            }
        }
        return ls;
    }
    
    /**
     * Works out a container's direct children from its modelName; any other modelName, including
     * each leaf type, yields an empty list. Multicast and filter read element nesting, choice
     * reads condition lines, and pipeline and loop follow join lines from an entry node.
     */
    private List<TreeNode> getChildern(Element prop, List<Element> nodes, List<Element> lines)
    {
        List<TreeNode> children = new ArrayList<TreeNode>();
        if (prop.attributeValue("modelName").equals("ProxyMulticast"))
        {
            // Each direct child becomes its own branch. No join lines are followed here, so each
            // branch starts as one node whose own subtree is added later by addSubNode.
            List<Element> ces = getChildrenByParend(prop, nodes);
            for (Element node : ces)
            {
                TreeNode newNode = new TreeNode(node);
                children.add(newNode);
            }
        }
        else if (prop.attributeValue("modelName").equals("ProxyFilter"))
        {
            // A filter gets exactly one child: the entry node of its contents, which is the first
            // nested node without an incoming line.
            Element firstE = getFirstChild(prop, nodes, lines);
            TreeNode newNode = new TreeNode(firstE);
            children.add(newNode);
        }
        else if (prop.attributeValue("modelName").equals("ProxyChoice"))
        {
            // The choice's ProxyCondition child is kept as the first TreeNode child. The outgoing
            // condition lines of that condition element, not of the choice itself, define the
            // branches.
            Element conditionE = (Element) prop.selectSingleNode("XObject[@modelName='ProxyCondition']");
            children.add(new TreeNode(conditionE));
            List<Element> conditionLines = getConditionLines(conditionE, lines);
            int size = conditionLines.size();
            for (int i = 0; i < size; i++)
            {
                Element line = conditionLines.get(i);
                
                // Each branch target is looked up by the line's toComp name in nodes.
                Element lineTo = getLineToNode(line, false, nodes);
                //当分支不是最后一个分支，则when必须为true，否则为otherwise
                if (i < size - 1)
                {
                    // For each line but the last, only lines whose when value is "true" become
                    // branches, and the others are dropped. Example: three lines with when true,
                    // false, false yield a true branch from the first, nothing from the second,
                    // and a when "false" branch from the third.
                    if ((((Element) line.selectSingleNode("Property[@name='when']")).attributeValue("value")).equals("true"))
                    {
                        TreeNode sub = new TreeNode(lineTo);
                        sub.setWhen("true");
                        sub.setCondition(line);
                        children.add(sub);
                    }
                }
                else
                {
                    // The last line decides the fallback: when "true" adds another true branch,
                    // and any other value becomes the false branch. Each branch keeps its line
                    // through setCondition, which both output passes later read for paramsIndexes
                    // and express.
                    if ((((Element) line.selectSingleNode("Property[@name='when']")).attributeValue("value")).equals("true"))
                    {
                        TreeNode sub = new TreeNode(lineTo);
                        sub.setWhen("true");
                        sub.setCondition(line);
                        children.add(sub);
                    }
                    else
                    {
                        TreeNode sub = new TreeNode(lineTo);
                        sub.setWhen("false");
                        sub.setCondition(line);
                        children.add(sub);
                    }
                }
            }
        }
        else if (prop.attributeValue("modelName").equals("ProxyPipeline") || prop.attributeValue("modelName").equals("ProxyLoop"))
        {
            // Pipeline and loop both start from the entry node and then chain along join lines
            // until a node has no outgoing line whose target is in nodes. If no entry node exists,
            // the container stays empty.
            Element firstE = getFirstChild(prop, nodes, lines);
            if (firstE != null)
            {
                TreeNode first = new TreeNode(firstE);
                children.add(first);
                // getNextNodeOnly searches all nodes and all lines, so the chain is set by the
                // lines alone and not by the container's nesting.
                Element next = getNextNodeOnly(firstE, nodes, lines);
                while (next != null)
                {
                    TreeNode newNode = new TreeNode(next);
                    children.add(newNode);
                    next = getNextNodeOnly(next, nodes, lines);
                }
            }
        }
        return children;
    }
    
    /**
     * Finds the entry node of a container: among parent's direct children, in list order, the
     * first whose name is no line's toComp. Returns null when parent has no nested nodes or when
     * each of them has an incoming line. Example: children A and B with a line A->B return A.
     */
    private Element getFirstChild(Element parent, List<Element> nodes, List<Element> lines)
    {
        List<Element> els = getChildrenByParend(parent, nodes);
        if (els == null || els.size() == 0)
        {
            return null;
        }
        for (Element e : els)
        {
            boolean isContinue = false;
            for (Element line : lines)
            {
                // Each line must have a toComp Property, since its value is read without a null
                // check.
                String toNodeName = ((Element) line.selectSingleNode("Property[@name='toComp']")).attributeValue("value");
                if (e.attributeValue("name").equals(toNodeName))
                {
                    isContinue = true;
                    break;
                }
            }
            if (isContinue)
            {
                continue;
            }
            else
            {
                return e;
            }
        }
        
        return null;
    }
    
    /**
     * Returns true for any modelName except exactly ProxyEnd. The node passed in must be non-null
     * and carry a modelName attribute.
     */
    private boolean notEnd(Element node)
    {
        return !(node.attributeValue("modelName").equals("ProxyEnd"));
    }
    
    /**
     * Appends the route XML for one TreeNode and, for containers, recurses into its children so
     * the output nests like the tree. The element name separates leaves (XObject) from containers,
     * and the modelName then picks the markup. A node whose modelName matches no branch adds
     * nothing. Returns the same buffer it was given.
     */
    private StringBuffer processNode(StringBuffer proxyconfig, TreeNode node)
    {
        String type = node.getProp().attributeValue("modelName");
        
        if (node.getProp().getName().equals("XObject"))
        {
            if (type.equals("ProxyStart"))
            {
                // The start node's own name becomes the from id, while the uri uses the ServiceID
                // Property. Example: name Start1 with ServiceID S001 writes <from id="Start1"
                // uri="nmd:S001"/>.
                String serviceid=node.getProp().attributeValue("name");
                proxyconfig.append("<from id=\"").append(serviceid).append("\" uri=\"nmd:").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='ServiceID']")).attributeValue("value")).append("\"/>");
                Node selectNode = node.getProp().selectSingleNode("Property[@name='AutoSave']");
                if(selectNode!=null){
                    String autoSave = ((Element)selectNode).attributeValue("value");
                    // With AutoSave exactly "true", a SetVariable process follows the from
                    // element. Its id is the start name plus _ProxyProcess, and its vars save into
                    // ProxyFirstAutoSave, the variable that a ProxyTo with AutoMerge later names.
                    if(autoSave!=null&&!"".equals(autoSave)&& "true".equals(autoSave)){
                        proxyconfig.append("<process id=\"").append(serviceid+"_ProxyProcess")
                        .append("\" ref=\"com.dc.esb.container.proxyservice.SetVariable\" vars=\"[{proxyKey:ProxyFirstAutoSave,from:sdo,type:RGLOBALVAR}]\" />");
                    }
                }
            }
            else if (type.equals("ProxyProcess"))
            {
                // A process element needs both ref and vars Properties on the node; their values
                // are written into the attributes as they are.
                proxyconfig.append("<process id=\"").append(node.getProp().attributeValue("name")).append(
                    "\" ref=\"").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='ref']")).attributeValue("value")).append("\" vars=\"").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='vars']")).attributeValue("value")).append("\"/>");
            }
            else if (type.equals("ProxyBreak"))
            {
                proxyconfig.append("<break id=\"").append(node.getProp().attributeValue("name")).append("\"/>");
            }
            else if (type.equals("ProxyContinue"))
            {
                proxyconfig.append("<continue id=\"").append(node.getProp().attributeValue("name")).append("\"/>");
            }
            else if (type.equals("ProxyTo"))
            {
                // uri and serviceId both take the ServiceID Property. The element is left open
                // after the returns value so that optional attributes can follow: each one begins
                // by closing the previous quote, and the append after them closes the last quote
                // and the tag.
                proxyconfig.append("<to id=\"").append(node.getProp().attributeValue("name")).append("\" uri=\"nmd:").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='ServiceID']")).attributeValue("value")).append(
                    "\" serviceId=\"").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='ServiceID']")).attributeValue("value")).append(
                    "\" params=\"").append(((Element) node.getProp().selectSingleNode("Property[@name='params']")).attributeValue("value")).append(
                    "\" returns=\"").append(((Element) node.getProp().selectSingleNode("Property[@name='returns']")).attributeValue("value"));
                // threadCall and exceptionContinue are written only when the Property exists;
                // without them the to element carries only id, uri, serviceId, params and returns.
                Element e_threadCall = (Element) node.getProp().selectSingleNode("Property[@name='threadCall']");
                if(e_threadCall!=null){
                	proxyconfig.append("\" threadCall=\"").append(e_threadCall.attributeValue("value"));
                }
                
                Element e_exceptionContinue = (Element) node.getProp().selectSingleNode("Property[@name='exceptionContinue']");
                if(e_exceptionContinue!=null){
                	proxyconfig.append("\" exceptionContinue=\"").append(e_exceptionContinue.attributeValue("value"));
                }
                
                proxyconfig.append("\"/>");
                // With AutoMerge exactly "true", an SDOComposeProcess process follows the to
                // element. Its vars name ProxyFirstAutoSave, the variable written by the start
                // node's AutoSave step, followed by current.
                Node selectNode = node.getProp().selectSingleNode("Property[@name='AutoMerge']");
                if(selectNode!=null){
                    String autoMerge = ((Element)selectNode).attributeValue("value");
                    if(autoMerge!=null&&!"".equals(autoMerge)&& "true".equals(autoMerge)){
                        proxyconfig.append("<process id=\"").append(node.getProp().attributeValue("name")+"_ProxyProcess")
                        .append("\" ref=\"com.dc.esb.container.proxyservice.SDOComposeProcess\" vars=\"").append("ProxyFirstAutoSave") 
                        .append(";current\" />");
                    }
                }
                // With isSubmit exactly "true", a CommitConnectionProcess process with empty vars
                // follows. It uses the same id pattern, node name plus _ProxyProcess, as the
                // AutoMerge process.
                Node selectNode1 = node.getProp().selectSingleNode("Property[@name='isSubmit']");
                if(selectNode1!=null){
                    String isSubmit = ((Element)selectNode1).attributeValue("value");
                    if(isSubmit!=null&&!"".equals(isSubmit)&& "true".equals(isSubmit)){
                        proxyconfig.append("<process id=\"").append(node.getProp().attributeValue("name")+"_ProxyProcess")
                        .append("\" ref=\"com.dc.esb.container.proxyservice.CommitConnectionProcess\" vars=\"\" />");
                    }
                }
               
            }
            else if (type.equals("ProxyMapping"))
            {
               
                // A mapping node is written as a to element that calls the service in its
                // serviceId Property, with a lower-case s unlike ProxyTo's ServiceID, and with
                // empty params and returns.
                proxyconfig.append("<to id=\"").append(node.getProp().attributeValue("name")).append("\" uri=\"nmd:").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='serviceId']")).attributeValue("value")).append(
                    "\" serviceId=\"").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='serviceId']")).attributeValue("value")).append(
                    "\" params=\"").append(
                    "\" returns=\"").append(
                    "\"/>");
                String config =((Element) node.getProp().selectSingleNode("Property[@name='mapView']")).attributeValue("value");
                // The regex \\n matches a backslash followed by n, so this removes escaped
                // line-break text, not real line breaks. Example: the characters a\nb\rc become
                // abc.
                config = config.replaceAll("\\\\n", "");
                config = config.replaceAll("\\\\r", "");
                System.out.println(config);
                // The cleaned mapView text is stored under the serviceId. processNodeConfig stores
                // the same value under the same key again, so the entry ends up the same either
                // way.
                mappings.put(((Element) node.getProp().selectSingleNode("Property[@name='serviceId']")).attributeValue("value"), config);
            }
        }
        else
        {
            // Container elements wrap their children's output, so the recursion order here is the
            // order of the route text.
            if (type.equals("ProxyPipeline"))
            {
                proxyconfig.append("<pipeline id=\"").append(node.getProp().attributeValue("name")).append("\">");
                for (TreeNode sub : node.getChildren())
                {
                    processNode(proxyconfig, sub);
                }
                proxyconfig.append("</pipeline>");
            }
            else if (type.equals("ProxyFilter"))
            {
                proxyconfig.append("<filter id=\"").append(node.getProp().attributeValue("name")).append("\">");
                // Only the first child is written; getChildern gives a filter a single child, so
                // the list must not be empty.
                TreeNode subNode = node.getChildren().get(0);
                // The header carries the paramsIndexes value and the escaped filter expression
                // ahead of the wrapped node.
                proxyconfig.append("<myHeader paramsIndexes=\"").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='paramsIndexes']")).attributeValue("value")).append("\">");
                String express = ((Element) node.getProp().selectSingleNode("Property[@name='express']")).attributeValue("value");
                // '&' must be escaped before '<' and '>', otherwise the '&' in the new "&lt;" and
                // "&gt;" would be escaped again; for example a<b&&c becomes a&lt;b&amp;&amp;c.
                express = express.replaceAll("&", "&amp;");
                express = express.replaceAll("<", "&lt;");
                express = express.replaceAll(">", "&gt;");
                proxyconfig.append(express).append("</myHeader>");
                processNode(proxyconfig, subNode);
                proxyconfig.append("</filter>");
            }
            else if (type.equals("ProxyChoice"))
            {
                proxyconfig.append("<choice id=\"").append(node.getProp().attributeValue("name")).append("\">");
                // Each when branch is read through getCondition, which holds the line passed to
                // setCondition in getChildern.
                List<TreeNode> whens = node.getWhens();
                TreeNode otherwise = node.getOtherwise();
                for (TreeNode sub : whens)
                {
                    proxyconfig.append("<when>");
                    // Each when gets a header with the paramsIndexes and escaped express of its
                    // own condition line, followed by the branch body.
                    proxyconfig.append("<myHeader paramsIndexes=\"").append(
                        ((Element) sub.getCondition().selectSingleNode("Property[@name='paramsIndexes']")).attributeValue("value")).append(
                        "\">");
                    String express = ((Element) sub.getCondition().selectSingleNode("Property[@name='express']")).attributeValue("value");
                    // Uses the same escaping order as the filter case: & first, then < and >.
                    express = express.replaceAll("&", "&amp;");
                    express = express.replaceAll("<", "&lt;");
                    express = express.replaceAll(">", "&gt;");
                    proxyconfig.append(express).append("</myHeader>");
                    processNode(proxyconfig, sub);
                    proxyconfig.append("</when>");
                }
                // The otherwise branch has no header and is written only when present, after all
                // when branches.
                if (otherwise != null)
                {
                    proxyconfig.append("<otherwise>");
                    processNode(proxyconfig, otherwise);
                    proxyconfig.append("</otherwise>");
                }
                proxyconfig.append("</choice>");
            }
            else if (type.equals("ProxyMulticast"))
            {
                // aggregation, strategyRef, callsub and threadProol are all read without null
                // checks, so a multicast node needs each of these Properties.
                proxyconfig.append("<multicast id=\"").append(node.getProp().attributeValue("name")).append("\" aggregation=\"").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='aggregation']")).attributeValue("value")).append(
                    "\" strategyRef=\"").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='strategyRef']")).attributeValue("value")).append(
                    "\" callsub=\"").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='callsub']")).attributeValue("value")).append(
                    "\" threadProol=\"").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='threadProol']")).attributeValue("value")).append(
                    "\">");
                // Each nested branch is written in child order inside the multicast element.
                for (TreeNode sub : node.getChildren())
                {
                    processNode(proxyconfig, sub);
                }
                proxyconfig.append("</multicast>");
            }
            else if (type.equals("ProxyLoop"))
            {
                // The loop uses a fixed callsub class. Its header carries paramsIndexes and the
                // express value, escaped in the same & then < then > order, and the body is the
                // chained children in line order.
                proxyconfig.append("<loop id=\"").append(node.getProp().attributeValue("name")).append(
                    "\" callsub=\"com.dc.esb.container.proxyservice.ContainerCallSub\">");
                proxyconfig.append("<myHeader paramsIndexes=\"").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='paramsIndexes']")).attributeValue("value")).append("\">").append(
                    ((Element) node.getProp().selectSingleNode("Property[@name='express']")).attributeValue("value").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")).append("</myHeader>");
                for (TreeNode sub : node.getChildren())
                {
                    processNode(proxyconfig, sub);
                }
                proxyconfig.append("</loop>");
            }
        }
        
        return proxyconfig;
    }
    
    /**
     * Adds the view element for one TreeNode under proxyNodeConfig, which is either the top-level
     * Children or a Group's Children, and returns that same parent. Leaves become Atom elements,
     * and containers become Group elements with their own Children and Lines. Join lines touching
     * the node are listed on it and registered once in the Lines element of proxyNodeConfig's
     * parent.
     */
    private Element processNodeConfig(Element proxyNodeConfig,TreeNode node, List<Element> lines)
    {
        String type = node.getProp().attributeValue("modelName");
        
        if (node.getProp().getName().equals("XObject"))
        {
            String name=node.getProp().attributeValue("name");
            String x=((Element) node.getProp().selectSingleNode("Property[@name='x']")).attributeValue("value");
            // Diagram coordinates are scaled down by integer division by 10. Example: x 455
            // becomes 45 and y 128 becomes 12. A non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            x=String.valueOf(Integer.valueOf(x)/10);
            String y=((Element) node.getProp().selectSingleNode("Property[@name='y']")).attributeValue("value");
            y=String.valueOf(Integer.valueOf(y)/10);
            String width=((Element) node.getProp().selectSingleNode("Property[@name='width']")).attributeValue("value");
            width=String.valueOf(Integer.valueOf(width)/10);
            String height=((Element) node.getProp().selectSingleNode("Property[@name='height']")).attributeValue("value");
            height=String.valueOf(Integer.valueOf(height)/10);
            
            Element Atom=proxyNodeConfig.addElement("Atom"); 
            Element FromLines=Atom.addElement("FromLines"); 
            Element ToLines=Atom.addElement("ToLines"); 
            Element nodeconfig=Atom.addElement("nodeconfig"); 
            Atom.addAttribute("id", name);
            Atom.addAttribute("lineType", "conditionLine");
            Atom.addAttribute("x", x);
            Atom.addAttribute("y", y);
            // Atoms get a fixed 50 by 60 size in the view, whatever the width and height
            // Properties hold.
            Atom.addAttribute("width", "50");
            Atom.addAttribute("height", "60");
            // A line whose fromComp is this node goes to FromLines unless its toComp starts with
            // ProxyEnd; a line whose toComp is this node goes to ToLines with no such filter.
            // Example: for To1 with lines Start1->To1 and To1->End1, ToLines refers to the first
            // line and FromLines stays empty.
            for(Element line:lines){
            	if(node.getProp().attributeValue("name").equals(((Element)line.selectSingleNode("Property[@name='fromComp']")).attributeValue("value"))&&!((Element)line.selectSingleNode("Property[@name='toComp']")).attributeValue("value").startsWith("ProxyEnd")){
            		Element Line=FromLines.addElement("Line");
            		Line.addAttribute("ref", line.attributeValue("name"));
            		// The parent of proxyNodeConfig is the view root for top-level nodes and the
            		// enclosing Group for nested ones, so each line is registered in the Lines of
            		// the nearest container. The id check keeps one Line per line name even when
            		// both ends of that line are drawn.
            		if(proxyNodeConfig.getParent().selectNodes("Lines/Line[@id='" + line.attributeValue("name") + "']").size()==0){
            			Element subLine = proxyNodeConfig.getParent().element("Lines").addElement("Line");
            			subLine.addAttribute("id", line.attributeValue("name"));
            			subLine.addAttribute("fromNode", ((Element)line.selectSingleNode("Property[@name='fromComp']")).attributeValue("value"));
            			subLine.addAttribute("toNode", ((Element)line.selectSingleNode("Property[@name='toComp']")).attributeValue("value")); 
            		}
            	}
            	if(node.getProp().attributeValue("name").equals(((Element)line.selectSingleNode("Property[@name='toComp']")).attributeValue("value"))){
            		Element Line=ToLines.addElement("Line");
            		Line.addAttribute("ref", line.attributeValue("name"));
            		if(proxyNodeConfig.getParent().selectNodes("Lines/Line[@id='" + line.attributeValue("name") + "']").size()==0){
            			Element subLine = proxyNodeConfig.getParent().element("Lines").addElement("Line");
            			subLine.addAttribute("id", line.attributeValue("name"));
            			subLine.addAttribute("fromNode", ((Element)line.selectSingleNode("Property[@name='fromComp']")).attributeValue("value"));
            			subLine.addAttribute("toNode", ((Element)line.selectSingleNode("Property[@name='toComp']")).attributeValue("value")); 
            		}
            	}
            }
            
            if (type.equals("ProxyStart"))
            {
                Atom.addAttribute("groupType", "start");
                Atom.addAttribute("groupName", "开始");
                Atom.addAttribute("fileName", "/esbconsole/console/themes/esb/c1/proxy/start.xml");
                
                // The start Atom carries one item, ProxyServiceId, holding the ServiceID Property
                // value.
                Element item=nodeconfig.addElement("item"); 
                item.addAttribute("name", "ProxyServiceId");
                item.addAttribute("value", ((Element) node.getProp().selectSingleNode("Property[@name='ServiceID']")).attributeValue("value"));
                item.addAttribute("description", "代理服务ID");
                item.addAttribute("autoAdd", "false");
                Node selectNode = node.getProp().selectSingleNode("Property[@name='AutoSave']");
                if(selectNode!=null){
                    String autoSave = ((Element)selectNode).attributeValue("value");
                    if(autoSave!=null&&!"".equals(autoSave)&& "true".equals(autoSave)){
                    }
                }
            }
            else if (type.equals("ProxyProcess"))
            {
                Atom.addAttribute("groupType", "process");
                Atom.addAttribute("groupName", "数据处理");
                Atom.addAttribute("fileName", "/esbconsole/console/themes/esb/c1/proxy/process.xml");
                
                // The three names double as Property names, so a ProxyProcess node needs vars, ref
                // and scope Properties, while the route output reads only ref and vars.
                // Descriptions pair with attrs by index.
                String[] attrs={"vars","ref","scope"};
                String[] descriptions={"变量表达式","数据处理实现","作用域"};
                for(int i=0;i<attrs.length;i++){
                    Element item=nodeconfig.addElement("item"); 
                    item.addAttribute("name", attrs[i]);
                    item.addAttribute("value", ((Element) node.getProp().selectSingleNode("Property[@name='"+attrs[i]+"']")).attributeValue("value"));
                    item.addAttribute("description", descriptions[i]);
                    item.addAttribute("autoAdd", "");
                }
            }
            else if (type.equals("ProxyTo"))
            {
                Atom.addAttribute("groupType", "to");
                Atom.addAttribute("groupName", "To");
                Atom.addAttribute("fileName", "/esbconsole/console/themes/esb/c1/proxy/to.xml");
                
                // attrs gives the item names in the view and ide_attrs the Property names read
                // from the node, paired by index. Only the first pair differs in spelling:
                // serviceId against ServiceID.
                String[] attrs={"serviceId","params","returns"};
                String[] ide_attrs={"ServiceID","params","returns"};
                String[] descriptions={"子服务ID","参数表达式","返回表达式"};
                for(int i=0;i<attrs.length;i++){
                    Element item=nodeconfig.addElement("item"); 
                    item.addAttribute("name", attrs[i]);
                    item.addAttribute("value", ((Element) node.getProp().selectSingleNode("Property[@name='"+ide_attrs[i]+"']")).attributeValue("value"));
                    item.addAttribute("description", descriptions[i]);
                    item.addAttribute("autoAdd", "");
                }
                Node selectNode = node.getProp().selectSingleNode("Property[@name='AutoMerge']");
                if(selectNode!=null){
                    String autoMerge = ((Element)selectNode).attributeValue("value");
                    if(autoMerge!=null&&!"".equals(autoMerge)&& "true".equals(autoMerge)){
                    }
                }
                Node selectNode1 = node.getProp().selectSingleNode("Property[@name='isSubmit']");
                if(selectNode1!=null){
                    String isSubmit = ((Element)selectNode1).attributeValue("value");
                    if(isSubmit!=null&&!"".equals(isSubmit)&& "true".equals(isSubmit)){
                    }
                }
                
            }
            else if (type.equals("ProxyMapping"))
            {
                Atom.addAttribute("groupType", "mapping");
                Atom.addAttribute("groupName", "映射");
                Atom.addAttribute("fileName", "/esbconsole/console/themes/esb/c1/proxy/mapping.xml");
                
                // The mapping Atom's first item holds the serviceId and has no description.
                Element itemE=nodeconfig.addElement("item"); 
                itemE.addAttribute("autoAdd", "false");
                itemE.addAttribute("value",((Element) node.getProp().selectSingleNode("Property[@name='serviceId']")).attributeValue("value"));
                itemE.addAttribute("name","serviceId");
                
                String mapView = ((Element)node.getProp().selectSingleNode("Property[@name='mapView']")).attributeValue("value");
                // The config Property holds the mapping definition as XML text, while mapView
                // holds the text stored in mappings; both lose their escaped \n and \r sequences
                // first.
                String config = ((Element)node.getProp().selectSingleNode("Property[@name='config']")).attributeValue("value");
                config = config.replaceAll("\\\\n", "");
                config =  config.replaceAll("\\\\r", "");
                mapView = mapView .replaceAll("\\\\n", "");
                mapView =  mapView.replaceAll("\\\\r", "");
                SAXReader mappingreader = new SAXReader(); 
                Element mappingCinfig= null;
                try {
                    // no external entities or DTDs are resolved from the mapping config
                    mappingreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    mappingreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    mappingreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    // On a parse error the stack trace is printed and the mapping element is left
                    // out of nodeconfig; the serviceId item and the mappings entry are still
                    // written.
                    mappingCinfig = mappingreader.read(new StringReader(config)).getRootElement();
                } catch (DocumentException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }
                if(mappingCinfig!=null){
                    // The parsed root is marked doSave="true" and nested inside this Atom's
                    // nodeconfig.
                    mappingCinfig.addAttribute("doSave", "true");
                    nodeconfig.add(mappingCinfig);
                }
                System.out.println(config);
                // Same key and value as stored during processNode for this node.
                mappings.put(((Element) node.getProp().selectSingleNode("Property[@name='serviceId']")).attributeValue("value"), mapView);
            }
        }
        else
        {
            
            // Groups scale position by 10 like atoms but add 100 to the scaled size. Example:
            // width 2000 and height 1500 give a 300 by 250 group, and its MyContainer is then 270
            // wide and 160 high.
            String name=node.getProp().attributeValue("name");
            String x=((Element) node.getProp().selectSingleNode("Property[@name='x']")).attributeValue("value");
            x=String.valueOf(Integer.valueOf(x)/10);
            String y=((Element) node.getProp().selectSingleNode("Property[@name='y']")).attributeValue("value");
            y=String.valueOf(Integer.valueOf(y)/10);
            String width=((Element) node.getProp().selectSingleNode("Property[@name='width']")).attributeValue("value");
            width=String.valueOf(Integer.valueOf(width)/10+100);
            String height=((Element) node.getProp().selectSingleNode("Property[@name='height']")).attributeValue("value");
            height=String.valueOf(Integer.valueOf(height)/10+100);
            // Each Group has its own Children for nested views and its own Lines, which collects
            // the lines registered by nested calls and the synthetic filter line.
            Element Group=proxyNodeConfig.addElement("Group"); 
            Element MyContainer=Group.addElement("MyContainer");
            Element FromLines=Group.addElement("FromLines");
            Element ToLines=Group.addElement("ToLines");
            Element Children=Group.addElement("Children");
            Element nodeconfig=Group.addElement("nodeconfig"); 
            Element Lines=Group.addElement("Lines"); 
            Group.addAttribute("id", name);
            Group.addAttribute("lineType", "conditionLine");
            Group.addAttribute("nodestate", "+");
            Group.addAttribute("oldwidth", width);
            Group.addAttribute("oldheight", height);
            Group.addAttribute("x", x);
            Group.addAttribute("y", y);
            Group.addAttribute("width", width);
            Group.addAttribute("height", height);
            MyContainer.addAttribute("visible", "true");
            // MyContainer sits 60 below the group's top and is 30 narrower and 90 shorter than the
            // group.
            MyContainer.addAttribute("oldwidth", String.valueOf(Integer.valueOf(width)-30));
            MyContainer.addAttribute("oldheight", String.valueOf(Integer.valueOf(height)-90));
            MyContainer.addAttribute("x", "0");
            MyContainer.addAttribute("y", "60");
            MyContainer.addAttribute("width", String.valueOf(Integer.valueOf(width)-30));
            MyContainer.addAttribute("height", String.valueOf(Integer.valueOf(height)-90));
            // Uses the same line listing as for atoms, so groups are linked to their neighbours in
            // the same way.
            for(Element line:lines){
            	if(node.getProp().attributeValue("name").equals(((Element)line.selectSingleNode("Property[@name='fromComp']")).attributeValue("value"))&&!((Element)line.selectSingleNode("Property[@name='toComp']")).attributeValue("value").startsWith("ProxyEnd")){
            		Element Line=FromLines.addElement("Line");
            		Line.addAttribute("ref", line.attributeValue("name"));
            		if(proxyNodeConfig.getParent().selectNodes("Lines/Line[@id='" + line.attributeValue("name") + "']").size()==0){
            			Element subLine = proxyNodeConfig.getParent().element("Lines").addElement("Line");
            			subLine.addAttribute("id", line.attributeValue("name"));
            			subLine.addAttribute("fromNode", ((Element)line.selectSingleNode("Property[@name='fromComp']")).attributeValue("value"));
            			subLine.addAttribute("toNode", ((Element)line.selectSingleNode("Property[@name='toComp']")).attributeValue("value")); 
            		}
            	}
            	if(node.getProp().attributeValue("name").equals(((Element)line.selectSingleNode("Property[@name='toComp']")).attributeValue("value"))){
            		Element Line=ToLines.addElement("Line");
            		Line.addAttribute("ref", line.attributeValue("name"));
            		if(proxyNodeConfig.getParent().selectNodes("Lines/Line[@id='" + line.attributeValue("name") + "']").size()==0){
            			Element subLine = proxyNodeConfig.getParent().element("Lines").addElement("Line");
            			subLine.addAttribute("id", line.attributeValue("name"));
            			subLine.addAttribute("fromNode", ((Element)line.selectSingleNode("Property[@name='fromComp']")).attributeValue("value"));
            			subLine.addAttribute("toNode", ((Element)line.selectSingleNode("Property[@name='toComp']")).attributeValue("value")); 
            		}
            	}
            }
            if (type.equals("ProxyPipeline"))
            {
                Group.addAttribute("groupType", "pipeline");
                Group.addAttribute("groupName", "串行");
                Group.addAttribute("fileName", "/esbconsole/console/themes/esb/c1/proxy/pipeline.xml");
                for (TreeNode sub : node.getChildren())
                {
                    processNodeConfig(Children, sub, lines);
                }
            }
            else if (type.equals("ProxyFilter"))
            {
                Group.addAttribute("groupType", "filter");
                Group.addAttribute("groupName", "过滤");
                Group.addAttribute("fileName", "/esbconsole/console/themes/esb/c1/proxy/filter.xml");
                
                // The filter's view adds a synthetic condition atom named after the filter, for
                // example Filter1_FilterCondition0 at 20,20. A line Filter1_FilterConditionLine0
                // runs from it to the filter's first child and is listed in the condition atom's
                // FromLines and in this group's Lines.
                TreeNode subNode = node.getChildren().get(0);
                Element subAtom=Children.addElement("Atom"); 
                Element subFromLines=subAtom.addElement("FromLines"); 
                subAtom.addElement("ToLines"); 
                Element subnodeconfig=subAtom.addElement("nodeconfig"); 
                subAtom.addAttribute("id", name+"_FilterCondition0");
                subAtom.addAttribute("lineType", "conditionLine");
                subAtom.addAttribute("x", "20");
                subAtom.addAttribute("y", "20");
                subAtom.addAttribute("width", "50");
                subAtom.addAttribute("height", "60");
                subAtom.addAttribute("groupType", "condition");
                subAtom.addAttribute("groupName", "条件");
                subAtom.addAttribute("fileName", "/esbconsole/console/themes/esb/c1/proxy/condition.xml");
                
                Element subline=subFromLines.addElement("Line"); 
                String lineNodeId=name+"_FilterConditionLine0";
                subline.addAttribute("ref", lineNodeId);
                Element lineE = Lines.addElement("Line");
                lineE.addAttribute("id", lineNodeId);
                lineE.addAttribute("fromNode", name+"_FilterCondition0");
                lineE.addAttribute("toNode", subNode.getProp().attributeValue("name"));
                
                // A join-line XObject with the same name, fromComp and toComp is appended to the
                // shared lines list before the child is drawn. When processNodeConfig then runs
                // for that child, it finds this line as incoming and lists it in ToLines; the Line
                // is already in the group's Lines, so no second copy is added.
                Element XObjectLine=DocumentHelper.createElement("XObject");
                XObjectLine.addAttribute("name", lineNodeId);
                XObjectLine.addAttribute("prefix", "ESBCFGJoinLine");
                XObjectLine.addAttribute("modelName", "ESBCFGJoinLine");
                Element Property = XObjectLine.addElement("Property");
                Property.addAttribute("name", "fromComp");
                Property.addAttribute("value", name+"_FilterCondition0");
                
                Property = XObjectLine.addElement("Property");
                Property.addAttribute("name", "toComp");
                Property.addAttribute("value", subNode.getProp().attributeValue("name"));
                // The line joins the list that LoadFromStream owns and empties at the end. It has
                // only fromComp and toComp Properties.
                lines.add(XObjectLine);
                
                Element subitem=subnodeconfig.addElement("item");  
                subitem.addAttribute("description", "条件判断");
                subitem.addAttribute("name", "when");
                subitem.addAttribute("value", "true");
                subitem.addAttribute("autoAdd", "true");
                subitem.addAttribute("label", "编辑");
                // paramsIndexes is split on commas, and each part becomes one condation path.
                // Example: "1,3" gives paths 1 and 3, while an empty value gives one condation
                // with an empty path.
                String paramsIndexes = ((Element) node.getProp().selectSingleNode("Property[@name='paramsIndexes']")).attributeValue("value");
                String strsparamsIndexes[] = paramsIndexes.split(",");
                for (String str : strsparamsIndexes) {
                    Element condation = subitem.addElement("condation");  
                    condation.addAttribute("path", str);
                    condation.addAttribute("label1", "添加");
                    condation.addAttribute("label2", "删除");
                    condation.addAttribute("autoAdd", "true");
                }
                String express = ((Element) node.getProp().selectSingleNode("Property[@name='express']")).attributeValue("value");
                // setText stores the raw expression, and dom4j escapes & and < when the document
                // is serialized, so this view needs no manual replacement, unlike the route text.
                subitem.addElement("expression").setText(express);
                
                processNodeConfig(Children, subNode, lines);
            }
            else if (type.equals("ProxyChoice"))
            {
                Group.addAttribute("groupType", "choice");
                Group.addAttribute("groupName", "选择");
                Group.addAttribute("fileName", "/esbconsole/console/themes/esb/c1/proxy/choice.xml");
                // The condition atom's id and position come from the element returned by
                // getConditionNode, with x and y scaled by 10 like other atoms.
                Element conditionNode=node.getConditionNode();
                Element subAtom=Children.addElement("Atom"); 
                Element subFromLines=subAtom.addElement("FromLines"); 
                subAtom.addElement("ToLines"); 
                Element subnodeconfig=subAtom.addElement("nodeconfig");
                String sx=((Element) conditionNode.selectSingleNode("Property[@name='x']")).attributeValue("value");
                sx=String.valueOf(Integer.valueOf(sx)/10);
                String sy=((Element) conditionNode.selectSingleNode("Property[@name='y']")).attributeValue("value");
                sy=String.valueOf(Integer.valueOf(sy)/10);
                subAtom.addAttribute("id", conditionNode.attributeValue("name"));
                subAtom.addAttribute("lineType", "conditionLine");
                subAtom.addAttribute("x", sx);
                subAtom.addAttribute("y", sy);
                subAtom.addAttribute("width", "50");
                subAtom.addAttribute("height", "60");
                subAtom.addAttribute("groupType", "condition");
                subAtom.addAttribute("groupName", "条件");
                subAtom.addAttribute("fileName", "/esbconsole/console/themes/esb/c1/proxy/condition.xml");
                List<TreeNode> whens = node.getWhens();
                TreeNode otherwise = node.getOtherwise();
                // For each when branch, the condition atom gets a FromLines reference to the
                // branch's condition line and an item with when "true", its condation paths and
                // its expression. The branch node is then drawn in this group's Children, and its
                // own line listing registers the condition line as incoming.
                for (TreeNode sub : whens)
                {
                    Element conditionLineE=sub.getCondition();
                    Element subline=subFromLines.addElement("Line"); 
                    String lineNodeId=conditionLineE.attributeValue("name");
                    subline.addAttribute("ref", lineNodeId);
                    Element subitem=subnodeconfig.addElement("item");  
                    subitem.addAttribute("description", "条件判断");
                    subitem.addAttribute("name", "when");
                    subitem.addAttribute("value", "true");
                    subitem.addAttribute("autoAdd", "true");
                    subitem.addAttribute("label", "编辑");
                    String paramsIndexes = ((Element) conditionLineE.selectSingleNode("Property[@name='paramsIndexes']")).attributeValue("value");
                    String strsparamsIndexes[] = paramsIndexes.split(",");
                    for (String str : strsparamsIndexes) {
                        Element condation = subitem.addElement("condation");  
                        condation.addAttribute("path", str);
                        condation.addAttribute("label1", "添加");
                        condation.addAttribute("label2", "删除");
                        condation.addAttribute("autoAdd", "true");
                    }
                    String express = ((Element) conditionLineE.selectSingleNode("Property[@name='express']")).attributeValue("value");
                    subitem.addElement("expression").setText(express);
                    
                    processNodeConfig(Children, sub, lines);
                }
                // The otherwise branch is drawn the same way, but its item has when "false".
                if (otherwise != null)
                {
                    Element conditionLineE=otherwise.getCondition();
                    Element subline=subFromLines.addElement("Line"); 
                    String lineNodeId=conditionLineE.attributeValue("name");
                    subline.addAttribute("ref", lineNodeId);
                    Element subitem=subnodeconfig.addElement("item");  
                    subitem.addAttribute("description", "条件判断");
                    subitem.addAttribute("name", "when");
                    subitem.addAttribute("value", "false");
                    subitem.addAttribute("autoAdd", "true");
                    subitem.addAttribute("label", "编辑");
                    // As with the when branches, the fallback's condition line needs paramsIndexes
                    // and express Properties, read without null checks.
                    String paramsIndexes = ((Element) conditionLineE.selectSingleNode("Property[@name='paramsIndexes']")).attributeValue("value");
                    String strsparamsIndexes[] = paramsIndexes.split(",");
                    for (String str : strsparamsIndexes) {
                        Element condation = subitem.addElement("condation");  
                        condation.addAttribute("path", str);
                        condation.addAttribute("label1", "添加");
                        condation.addAttribute("label2", "删除");
                        condation.addAttribute("autoAdd", "true");
                    }
                    String express = ((Element) conditionLineE.selectSingleNode("Property[@name='express']")).attributeValue("value");
                    subitem.addElement("expression").setText(express);
                    
                    processNodeConfig(Children, otherwise, lines);
                }
            }
            else if (type.equals("ProxyMulticast"))
            {
                Group.addAttribute("groupType", "multicast");
                Group.addAttribute("groupName", "并发");
                Group.addAttribute("fileName", "/esbconsole/console/themes/esb/c1/proxy/multicast.xml");
                // The four multicast settings are copied from same-named Properties into items
                // with autoAdd "false"; descriptions pair with attrs by index.
                String[] attrs={"aggregation","strategyRef","callsub","threadProol"};
                String[] descriptions={"聚合类型","数据聚合实现","子流程调用实现","是否启用线程池"};
                for(int i=0;i<attrs.length;i++){
                    Element item=nodeconfig.addElement("item"); 
                    item.addAttribute("name", attrs[i]);
                    item.addAttribute("value", ((Element) node.getProp().selectSingleNode("Property[@name='"+attrs[i]+"']")).attributeValue("value"));
                    item.addAttribute("description", descriptions[i]);
                    item.addAttribute("autoAdd", "false");
                }
                // Each branch is drawn into this group's Children, so the lines of those branches
                // register in this group's Lines.
                for (TreeNode sub : node.getChildren())
                {
                    processNodeConfig(Children, sub, lines);
                }
            }
            else if (type.equals("ProxyLoop"))
            {
                Group.addAttribute("groupType", "loop");
                Group.addAttribute("groupName", "循环");
                Group.addAttribute("fileName", "/esbconsole/console/themes/esb/c1/proxy/loop.xml");
                
                // The loop condition item is placed on the group's own nodeconfig. It has no name
                // or description, only condation paths and the expression.
                Element subitem=nodeconfig.addElement("item");  
                // The loop item reads the same paramsIndexes and express Properties that
                // processNode puts in the loop header, split into condation paths the same way as
                // in filter and choice.
                String paramsIndexes = ((Element) node.getProp().selectSingleNode("Property[@name='paramsIndexes']")).attributeValue("value");
                String strsparamsIndexes[] = paramsIndexes.split(",");
                for (String str : strsparamsIndexes) {
                    Element condation = subitem.addElement("condation");  
                    condation.addAttribute("path", str);
                    condation.addAttribute("label1", "添加");
                    condation.addAttribute("label2", "删除");
                    condation.addAttribute("autoAdd", "true");
                }
                String express = ((Element) node.getProp().selectSingleNode("Property[@name='express']"))
                    .attributeValue("value");
                subitem.addElement("expression").setText(express);
                // The chained children are drawn in line order inside the loop group.
                for (TreeNode sub : node.getChildren())
                {
                    processNodeConfig(Children, sub, lines);
                }
            }
        }
        
        return proxyNodeConfig;
    }
    
    private List<Element> getToLines(TreeNode node, List<Element> lines)
    {
        List<Element> els = new ArrayList<Element>();
        
        for (Element line : lines)
        {
            if (node.getProp().attribute("name").equals(
                ((Element) line.selectSingleNode("Property[@name='toComp']")).attributeValue("value")))
            {
                els.add(line);
            }
        }
        return els;
    }
    
    private List<Element> getFromLines(TreeNode node, List<Element> lines)
    {
        List<Element> els = new ArrayList<Element>();
        
        for (Element line : lines)
        {
            if (node.getProp().attribute("name").equals(
                ((Element) line.selectSingleNode("Property[@name='fromComp']")).attributeValue("value")))
            {
                els.add(line);
            }
        }
        return els;
    }
    
    /**
     * Returns the first node whose name equals the line's fromComp when isFrom is true, or its
     * toComp otherwise, or null when no node has that name. The call in getChildern passes false,
     * so it resolves branch targets.
     */
    private Element getLineToNode(Element line, boolean isFrom, List<Element> nodes)
    {
        Element toNode = null;
        
        if (isFrom)
        {
            for (Element node : nodes)
            {
                if (node.attributeValue("name").equals(
                    ((Element) line.selectSingleNode("Property[@name='fromComp']")).attributeValue("value")))
                {
                    toNode = node;
                    break;
                }
            }
        }
        else
        {
            for (Element node : nodes)
            {
                if (node.attributeValue("name").equals(
                    ((Element) line.selectSingleNode("Property[@name='toComp']")).attributeValue("value")))
                {
                    toNode = node;
                    break;
                }
            }
        }
        return toNode;
    }
    
    private Element getNextNode(Element source, Element node, List<Element> nodes, List<Element> lines)
    {
        Element next = getNextNodeOnly(node, nodes, lines);
        if (next != null)
        {
            if (((Element) source.selectSingleNode("Property[@name='processGroup']")).attributeValue("value").equals(
                ((Element) next.selectSingleNode("Property[@name='processGroup']")).attributeValue("value")))
            {
                return next;
            }
            else
            {
                return getNextNode(source, next, nodes, lines);
            }
        }
        
        return null;
    }
    
    /**
     * Scans lines in list order and returns the first node that a line leaving node points to,
     * skipping lines whose toComp names no element in nodes; returns null when there is none. With
     * several outgoing lines only the first usable one is followed. The cost grows with the number
     * of lines times the number of nodes.
     */
    private Element getNextNodeOnly(Element node, List<Element> nodes, List<Element> lines)
    {
        for (Element line : lines)
        {
            if (node.attributeValue("name").equals(
                ((Element) line.selectSingleNode("Property[@name='fromComp']")).attributeValue("value")))
            {
                String to = ((Element) line.selectSingleNode("Property[@name='toComp']")).attributeValue("value");
                for (Element subnode : nodes)
                {
                    if (to != null && to.equals(subnode.attributeValue("name")))
                    {
                        return subnode;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Collects the lines leaving the given element whose isProperty Property is "true", in list
     * order; getChildern passes the ProxyCondition element, so these are the choice branches. Each
     * line in the list needs isProperty and fromComp Properties, because both values are read
     * without null checks.
     */
    private List<Element> getConditionLines(Element choice, List<Element> lines)
    {
        List<Element> rs = new ArrayList<Element>();
        
        for (Element line : lines)
        {
            if (((Element) line.selectSingleNode("Property[@name='isProperty']")).attributeValue("value").equals("true")
                && ((Element) line.selectSingleNode("Property[@name='fromComp']")).attributeValue("value").equals(choice.attributeValue("name")))
            {
                rs.add(line);
            }
        }
        return rs;
    }
    
    private List<Element> getNodeLines(Element choice, List<Element> lines)
    {
        List<Element> rs = new ArrayList<Element>();
        
        for (Element line : lines)
        {
            if (((Element) line.selectSingleNode("Property[@name='fromComp']")).attributeValue("value").equals(choice.attributeValue("name")))
            {
                rs.add(line);
            }
        }
        return rs;
    }
    
    
    /**
     * Manual run against a local flow file. The second print shows the escaping result for "&&",
     * which is "&amp;&amp;".
     */
    public static void main(String... strings) {
        try {
            EngineParser ep = new EngineParser();
            ep.LoadFromStream(new FileInputStream("E:\\NewFeature_ESB\\NewPachLine\\src\\com\\dc\\esb\\proxyservice\\install\\impl\\CompCheckTransState.bpm"));
            String ss = "&&";
            System.out.println(ss.replaceAll("&", "&amp;"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
