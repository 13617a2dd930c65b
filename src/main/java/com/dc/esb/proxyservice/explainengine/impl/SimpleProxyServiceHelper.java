/*
 * Turns proxy-service XML files into trees of IProxyNode and caches them per file. getProxyNode
 * maps a proxy name to "<name>.xml" and reparses it when ConfigFileHelper reports a change.
 * Parsing walks the dom4j elements under "route" recursively, building one ProxyNode per element
 * with its attributes as properties. An element marked forceExecute is also cloned into the
 * force-execute lists of service-call nodes already in the tree. printProxyNode logs a tree as
 * indented CALL and IF lines.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.exception.ConfigFileException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.file.ConfigFileHelper;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyNode;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SimpleProxyServiceHelper {
    private static MyLog log = MyLogHelper.getFactory().getLog(SimpleProxyServiceHelper.class);
    private static SimpleProxyServiceHelper instance = null;
    /**
     * Parsed trees, keyed by file name ("<proxyName>.xml") rather than by proxy name.
     */
    private HashMap<String, IProxyNode> proxyNodeMap = new HashMap<String, IProxyNode>();

    /**
     * 构造函数私用修饰，禁止直接new 对象。
     */
    private SimpleProxyServiceHelper() {
    }

    /**
     * Double-checked lazy creation of the single helper.
     */
    public static SimpleProxyServiceHelper getInstance() {
        if (instance == null) {
            synchronized (SimpleProxyServiceHelper.class) {
                if (instance == null) {
                    instance = new SimpleProxyServiceHelper();
                }
            }
        }
        return instance;
    }

    public synchronized IProxyNode getProxyNode(String proxyName) throws ProxyException {
        String fileName = getFileName(proxyName);
        // Reparses when the file is new to the cache or ConfigFileHelper reports a change; lookups
        // are serialized on this helper.
        if (needReload(fileName) || proxyNodeMap.get(fileName) == null) {
            // Replaces the cached tree for this file.
            parseProxyFile(fileName);
        }
        return proxyNodeMap.get(fileName);
    }

    private String getFileName(String proxyName) {
        return proxyName + ".xml";
    }

    public void printProxyNode(IProxyNode node) {
        log.debug("打印代理服务执行逻辑");
        doPrint("", node);
    }

    private void doPrint(String path, IProxyNode node) {
        // Handles type 1 (container), type 2 (service call) and type 4 (condition); other types
        // print nothing.
        switch (node.getNodeType()) {
        case 1: {   //容器节点，pipeline下的节点加深一级缩进
            if (ProxyNode.TYPE_PIPELINE_NAME.equalsIgnoreCase(((ProxyNode) node).getNodeName())) {
                // Each nested pipeline adds "--", so a call two pipelines deep is logged as
                // "----CALL".
                path = path + "--";
            }
            List<IProxyNode> children = node.getChildren();
            int size = children == null ? 0 : children.size();
            for (int i = 0; i < size; i++) {
                doPrint(path, children.get(i));
            }
            break;
        }
        case 2: {   //服务调用节点
            log.debug(path + "CALL " + node.toString());
            List<IProxyNode> forceChildren = node.getForceExcecuteNode();
            for (int i = 0; i < forceChildren.size(); i++) {
            	doPrint(path + "--IF EXCEPTION ", forceChildren.get(i));
            }
            break;
        }
        case 4: {   //条件分支节点
            List<IProxyNode> children = node.getChildren();

            // A condition node holds its header at index 0 and its guarded body at index 1; only
            // these two are printed.
            IProxyNode myHeader = children.get(0);
            String param = myHeader.getProperty("paramsIndexes");
            log.debug(path + "IF " + param + "=" + myHeader.getProperty("express") + "\t" + myHeader.toString());
			doPrint(path + "--", children.get(1));
            break;
        }
        default:
            break;
        }
    }

    public IProxyNode parseProxyFile(InputStream xmlIn) throws DocumentException, ProxyException {
        SAXReader saxReader = new SAXReader();
        Document doc = saxReader.read(xmlIn);

        Element root = doc.getRootElement();

        // The root element becomes the top node, but only its "route" child is walked, so other
        // children of the root never enter the tree.
        ProxyNode proxyRootNode = createCurNode(root); 
        doParse(root.element("route"), proxyRootNode);	
        return proxyRootNode;
    }

    private void parseProxyFile(String fileName) throws ProxyException {
        File file = new File(ConfigFileHelper.getInstance().getFilePath(fileName));
        InputStream in = null;
        try {
            log.debug("解析代理服务文件：" + file.getPath());
            in = new FileInputStream(file);
            // The cache is updated only after the whole stream parses.
            proxyNodeMap.put(fileName, parseProxyFile(in));
        } catch (Exception e) {
            String errorMsg = "解析代理服务文件失败，代理服务：" + fileName + "\t :" + file.getPath();
            // The ProxyException carries both the file name and its resolved path.
            ProxyException.setErrorCodeAndThrow("ESB-E-000004", errorMsg, e, log);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                }
            }
        }
        // Storing the file's modification time gives needReload a baseline for detecting later
        // edits.
        ConfigFileHelper.getInstance().setFileModifyTime(fileName, file.lastModified());
    }

    	/**
    	 * 将forceExecute插入到执行逻辑中
    	 * @param executeFor --执行范围
    	 * @param node  --带forceExecute属性的标签
    	 * @param proxyNode  --执行逻辑树中的节点，用于查找根节点
    	 * @throws ProxyException
    	 */
    	private void dealForceExeToProxyNode(String executeFor, Element node,ProxyNode proxyNode) throws ProxyException {
    		// A blank executeFor leaves the set empty, which targets every service call. "A, B"
    		// gives the set {A, B}.
    		Set<String> sSet = new HashSet<String>();
    		if(executeFor.trim().length() > 0 ){
    			String[] serviceNames = executeFor.split(",");
    			for(int i=0; i<serviceNames.length; i++){
    				sSet.add(serviceNames[i].trim());
    			}
    		}
    		// The search starts from the root, so clones reach matching calls anywhere in the tree
    		// built so far, not only under the current parent.
    		ProxyNode rootNode = this.getRootNode(proxyNode);			//获取执行逻辑树的根节点
    		ProxyNode forceProxyNode = createCurNode(node);				//创建当前的需要强制插入的节点
    		travTreeFroFroceExe(rootNode,sSet,forceProxyNode);
    	}
    	
    	/**
    	 * 遍历执行逻辑树，将forceExecute的节点插入
    	 * @param treeNode  -- 执行逻辑树中的当前节点
    	 * @param sSet	-- forceExecute插入容器的范围
    	 * @param forceProxyNode  -- 马上插入容器的节点
    	 * @throws ProxyException
    	 */
    	private void travTreeFroFroceExe(ProxyNode treeNode,Set<String> sSet, ProxyNode forceProxyNode) throws ProxyException{
    		// Call nodes end this walk. Each matching call gets its own clone, whose parent is
    		// that call, and nothing below it is searched.
    		if(treeNode.getNodeType() == 2){		//服务调用节点
    			String serviceId = treeNode.getServiceID();
    			if(sSet.size() == 0 || sSet.contains(serviceId)){		//插入范围为空，则表示所有容器;否则，表示特定容器
    				ProxyNode cloneNode = forceProxyNode.cloneSelf();
    				treeNode.addForceExecuteNode(cloneNode);
    				cloneNode.setParent(treeNode);
    			}    			
    		}else{
    			List<IProxyNode> children = treeNode.getChildren();
        		List<IProxyNode> forceChildren = treeNode.getForceExcecuteNode();

    			int size = children == null ? 0 : children.size();
    			for (int i = 0; i < size; i++) {
    				travTreeFroFroceExe((ProxyNode) children.get(i),sSet,forceProxyNode);
    			}
    			
        		// Force-execute lists of non-call nodes are searched as well.
        		size = forceChildren == null ? 0 : forceChildren.size();
        		for (int i = 0; i < size; i++) {
        			travTreeFroFroceExe((ProxyNode) forceChildren.get(i),sSet,forceProxyNode);
        		}    			
    		}
    	}
    	
    	
    	/**
    	 * 获取某个代理节点对应得根节点
    	 * @param node
    	 * @return
    	 */
    	private ProxyNode getRootNode(ProxyNode node){
    		ProxyNode ret = node;
    		// Follows parent links until it reaches a node with no parent.
    		while(ret.getParent() != null){
    			ret = (ProxyNode)(ret.getParent());
    		}
    		return ret;
    	}
    	
    /**
     * 构造某段代理服务的效率逻辑，定义节点间的关系。
     * @param node -- 已预解析与xml文档一一对应的代理服务树
     * @param parent -- 父节点。
     * @throws ProxyException
     */
    private void doParse(Element node, ProxyNode parent) throws ProxyException {
    	/* 如果当前标签带forceExecute属性，将其插入到执行逻辑中 */
    	if(node.attribute("forceExecute") != null && "true".equalsIgnoreCase(node.attributeValue("forceExecute"))){
    		// This runs before the element's children are parsed, so clones go only to calls that
    		// appear earlier in document order. If executeFor is absent, every such call
    		// qualifies.
    		String executeFor = node.attribute("executeFor") == null ? "" : node.attributeValue("executeFor");
    		this.dealForceExeToProxyNode(executeFor, node, parent);
    	}
    	
        // The element is still added as an ordinary child, even when it was also cloned as a
        // force-execute node.
        ProxyNode proxyChild = createCurNode(node);
        
        /* 设置节点之间的关系 */
        parent.addChild(proxyChild);
        proxyChild.setParent(parent);
        
        List<?> children = node.elements();
        int size = children == null ? 0 : children.size();
        for (int i = 0; i < size; i++) {
            Element child = (Element) children.get(i);
            doParse(child, proxyChild);
        }
    }

    private ProxyNode createCurNode(Element node) throws ProxyException {
        ProxyNode proxyNode = null;
        String nodeName = node.getName();
        // Header elements become ProxyConditionNode and all other elements become plain ProxyNode.
        if (ProxyNode.TYPE_MYHEADEAR_NAME.equalsIgnoreCase(nodeName)) {
            proxyNode = new ProxyConditionNode();   //运行期解析器产生参数
        } else {
            proxyNode = new ProxyNode();
        }
        proxyNode.setNodeType(nodeName);

        /* 设置代理服务节点各属性值 */
        if (node.attribute("id") != null) {
            proxyNode.setProxyID(node.attributeValue("id"));
        }
        if (node.attribute("serviceId") != null) {
            proxyNode.setServiceID(node.attributeValue("serviceId"));
        }
        proxyNode.setProperties(getProperties(node));   //代理服务节点中各项属性

        if (ProxyNode.TYPE_MYHEADEAR_NAME.equalsIgnoreCase(nodeName)) {
            // The header element's text, its condition expression, is kept as the "express"
            // property that StackFrame later reads.
            proxyNode.addProperty("express", node.getText());
        }
        return proxyNode;
    }

    /**
     * 获取标签的名称/值
     * @param node
     * @return
     */
    private Properties getProperties(Element node) {
        // Copies every attribute as a string name/value pair.
        Iterator<?> attrs = node.attributeIterator();
        Properties p = new Properties();
        while (attrs.hasNext()) {
            Attribute attr = (Attribute) attrs.next();
            String attrName = attr.getName();
            String attrValue = attr.getValue();
            p.put(attrName, attrValue);
        }
        return p;
    }

    private boolean needReload(String proxyName) throws ProxyException {
        try {
            // Checks the file against the "proxy" directory under the installation root.
            File proxyRootFile = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "proxy");
            return ConfigFileHelper.getInstance().needReload(proxyName, proxyRootFile);
        } catch (ConfigFileException e) {
            throw new ProxyException(e);
        }
    }

}
