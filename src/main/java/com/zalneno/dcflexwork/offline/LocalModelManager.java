package com.zalneno.dcflexwork.offline;

import com.zalneno.dcflexwork.offline.engineInfo.NodeInfo;
import com.zalneno.dcflexwork.offline.engineInfo.ProcessDefinitionInfo;
import com.zalneno.dcflexwork.offline.engineInfo.TransitionInfo;
import com.zalneno.dcflexwork.offline.engineInfo.WorkflowServerException;
import com.zalneno.dcflexwork.offline.engineInfo.WorkflowStudioServer;
import com.zalneno.dcflexwork.studio.node.NodeExtendInfo;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.studio.team.TeamInfo;
import com.zalneno.dcflexwork.studio.transition.TransitionExtendInfo;
import com.zalneno.dcflexwork.teststudio.MainFrame;
import com.zalneno.dcflexwork.teststudio.esb.IDataSupplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * 离线设计器的本地模型管理器: 流程定义在内存中的模型(HashMap)与流程定义XML之间的转换,
 * 本地文件的保存与导入, 以及经数据提供者向ESB模板服务发布。
 *
 * 模型的键: "definition" 流程定义信息, "nodes"/"trans" 顶层节点与连线信息(团队节点的子节点与子连线
 * 在 TeamInfo 中), "expr" 变量与表达式(由 ProcessExprMgr 与XML的 EXPRESSION 互转), "xml_map" 映射节点
 * 的源/目的服务ID, "mappingXslt" 映射模板。
 *
 * 流程定义XML: Workflow 下 DEFINE/ITEM 为流程信息, NODE 下按流程顺序为各节点 ITEM(团队节点的 ITEM 内
 * 再有 NODE 与 TRANSITION), 入口节点的出线以 TRANSITION 紧随其后并各自后接目标节点, TRANSITION 下为全部
 * 连线 ITEM, EXPRESSION 中为变量与表达式, MAPPING 下为映射节点的服务ID。
 */
public class LocalModelManager extends WorkflowStudioServer {
	/** 本地保存流程定义的目录, 每个流程定义一个 "流程名称.xml" 文件 */
	public static final String LOCAL_ROOT = "root";

	private static final String ENCODING = "UTF-8";

	private static LocalModelManager m_instance = null;

	/** 最近分配的节点号 */
	private static long m_lastId = 0;

	/** 各流程定义最近一次保存或打开时的XML, 用于判断是否修改 */
	private Map m_savedXml = new HashMap();

	private LocalModelManager() throws WorkflowServerException {
		super();
	}

	public static synchronized LocalModelManager getStudioServer() {
		if (m_instance == null) {
			try {
				m_instance = new LocalModelManager();
			} catch (WorkflowServerException e) {
				throw new IllegalStateException(e.getMessage());
			}
		}
		return m_instance;
	}

	/**
	 * 新的节点号(也用作连线和流程定义的ID), 不小于已读入的节点号
	 */
	public synchronized long getNewNodeId() {
		return ++m_lastId;
	}

	private static synchronized void useId(long id) {
		if (id > m_lastId) {
			m_lastId = id;
		}
	}

	public NodeExtendInfo createNode(String pdid) {
		TeamInfo info = new TeamInfo(getNewNodeId());
		info.setProcessdefinitionname(pdid);
		return info;
	}

	public TransitionExtendInfo createTransition(String pdid) {
		TransitionExtendInfo info = new TransitionExtendInfo();
		info.setProcessDefinitionName(pdid);
		return info;
	}

	/**
	 * 新建流程定义: 输入流程名称后在设计器中打开一个空的流程定义
	 */
	public void newProcessDefinition() throws Exception {
		MainFrame mf = MainFrame.mf;
		String name = JOptionPane.showInputDialog(mf, "请输入流程名称：", "新建流程定义", JOptionPane.PLAIN_MESSAGE);
		if (name == null || name.trim().length() == 0) {
			return;
		}
		String pdid = "" + getNewNodeId();
		ProcessDefinition pd = ProcessDefinition.getIntance(pdid, true);
		pd.setM_pdID(pdid);
		ProcessDefinitionInfo info = new ProcessDefinitionInfo(pdid);
		info.setProcessDefinitionName(name.trim());
		info.setVersion("1");
		pd.setProcessDefinitionInfo(info);
		MainFrame.pd = pd;
		MainFrame.m_strCurrPDID = pdid;
		MainFrame.m_strCurrPDName = name.trim();
		MainFrame.m_nCurrOpen = 1;
		mf.setIsNewPD(true);
		mf.setButtonState(true, 500);
		mf.loadAndShow();
	}

	/**
	 * 导入本地流程定义文件并在设计器中打开
	 */
	public void ImportProcessDefinition(String m_pdName, String m_filePath) throws IOException {
		MainFrame.mf.openProcessDefinition(m_pdName, readFile(new File(m_filePath)));
	}

	/**
	 * 将当前流程定义导出到选定的文件
	 */
	public void exportDefinition() throws Exception {
		ProcessDefinition pd = MainFrame.pd;
		if (pd == null) {
			return;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(MainFrame.m_strCurrPDName + ".xml"));
		if (chooser.showSaveDialog(MainFrame.mf) == JFileChooser.APPROVE_OPTION) {
			writeFile(chooser.getSelectedFile(), pd.getProcessDefinitionToXML());
		}
	}

	public String exportToFile(String pdID, String filePath) throws WorkflowServerException {
		try {
			String xml = saveProcessDefinitionToXML(pdID, ProcessDefinition.getM_pdHashMap());
			writeFile(new File(filePath), xml);
			return xml;
		} catch (Exception e) {
			throw new WorkflowServerException(e);
		}
	}

	/**
	 * 本地是否已有此名称的流程定义
	 */
	public boolean isDefinitionExist(String pdname) {
		return new File(LOCAL_ROOT, pdname + ".xml").exists();
	}

	public boolean isDirty(String pdid, HashMap map) throws Exception {
		String xml = saveProcessDefinitionToXML(pdid, map);
		String saved = (String) m_savedXml.get(pdid);
		if (saved == null) {
			List nodes = map == null ? null : (List) map.get("nodes");
			return nodes != null && nodes.size() > 0;
		}
		return !saved.equals(xml);
	}

	/**
	 * 保存到本地目录 root 下的 "流程名称.xml"
	 */
	public boolean save(String pdid, HashMap map) throws Exception {
		String xml = saveProcessDefinitionToXML(pdid, map);
		File dir = new File(LOCAL_ROOT);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("无法创建目录 " + dir.getAbsolutePath());
		}
		writeFile(new File(dir, getPDName(pdid, map) + ".xml"), xml);
		m_savedXml.put(pdid, xml);
		return true;
	}

	public boolean update(String pdid, HashMap map) throws Exception {
		return save(pdid, map);
	}

	public void savePDOnly(String pdid, HashMap map) throws WorkflowServerException {
		try {
			save(pdid, map);
		} catch (Exception e) {
			throw new WorkflowServerException(e);
		}
	}

	public String editPD(String pdid, HashMap map) {
		try {
			return saveProcessDefinitionToXML(pdid, map);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 经数据提供者在ESB模板服务中创建流程模板; 返回服务端的错误信息, 成功时为空
	 */
	public String savePD(String pdid, HashMap map) throws Exception {
		String ret = getDataSupplier().addWorkFlowDOM(getPDName(pdid, map), saveProcessDefinitionToXML(pdid, map));
		return ret == null ? "" : ret;
	}

	public String updatePD(String pdid, HashMap map) throws Exception {
		String ret = getDataSupplier().updateWorkFlowDOM(getPDName(pdid, map), saveProcessDefinitionToXML(pdid, map));
		return ret == null ? "" : ret;
	}

	/**
	 * 将映射节点的映射模板发送到ESB: 键为 "服务名@..." 的映射模板, 内容为当前流程定义
	 */
	public boolean generateMapXml(String id, HashMap hash) {
		Map xslt = hash == null ? null : (Map) hash.get("mappingXslt");
		if (xslt == null || xslt.isEmpty()) {
			return false;
		}
		try {
			String xml = saveProcessDefinitionToXML(id, hash);
			Map content = new HashMap();
			Map template = new HashMap();
			Iterator it = xslt.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				content.put(key, xml);
				template.put(key.split("@")[0], xslt.get(key));
			}
			getDataSupplier().sendMessage(id, content, template, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private IDataSupplier getDataSupplier() {
		return MainFrame.mf.getDataSupplier();
	}

	private String getPDName(String pdid, HashMap map) {
		ProcessDefinitionInfo info = map == null ? null : (ProcessDefinitionInfo) map.get("definition");
		if (info != null && info.getProcessDefinitionName() != null) {
			return info.getProcessDefinitionName();
		}
		return pdid;
	}

	// ------------------------------------------------------------------ 模型 -> XML

	public String saveProcessDefinitionToXML(String pdID, HashMap pdMap) throws Exception {
		HashMap map = pdMap == null ? new HashMap() : pdMap;
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("Workflow");
		root.addAttribute("major-version", "2");
		root.addAttribute("minor-version", "1");
		root.addAttribute("build-number", "0");

		ProcessDefinitionInfo pdInfo = (ProcessDefinitionInfo) map.get("definition");
		Element def = root.addElement("DEFINE").addElement("ITEM");
		def.addElement("NAME").setText(text(pdID));
		if (pdInfo != null) {
			def.addElement("DESCRIPTION").setText(text(pdInfo.getDescription()));
			def.addElement("AUTHOR").setText(text(pdInfo.getAuthor()));
			def.addElement("PRIORITY").setText("" + pdInfo.getPriority());
			def.addElement("STATE").setText("" + pdInfo.getState());
			def.addElement("CONDITION").setText(text(pdInfo.getCondition()));
			def.addElement("PROCESSDEFINITIONNAME").setText(text(pdInfo.getProcessDefinitionName()));
			def.addElement("VERSION").setText(text(pdInfo.getVersion()));
			def.addElement("CARLANDERID").setText(text(pdInfo.getCarlanderID()));
		}

		writeNodes(root, (List) map.get("nodes"), (List) map.get("trans"));

		Element expr = root.addElement("EXPRESSION");
		HashMap exprMap = (HashMap) map.get("expr");
		if (exprMap != null) {
			expr.addCDATA(ProcessExprMgr.getInstance().mapToString(exprMap));
		}

		Map xmlMap = (Map) map.get("xml_map");
		if (xmlMap != null && !xmlMap.isEmpty()) {
			Element mapping = root.addElement("MAPPING");
			Iterator it = xmlMap.keySet().iterator();
			while (it.hasNext()) {
				Object id = it.next();
				List lists = (List) xmlMap.get(id);
				Element item = mapping.addElement("ITEM");
				item.addElement("ID").setText("" + id);
				item.addElement("MAP_SOURCE_SERVICEID").setText(join(lists == null || lists.size() < 1 ? null : (List) lists.get(0)));
				item.addElement("MAP_TARGET_SERVICEID").setText(join(lists == null || lists.size() < 2 ? null : (List) lists.get(1)));
			}
		}
		return toString(doc);
	}

	/**
	 * 写一个容器的 NODE 与 TRANSITION: 节点按流程顺序(从没有入线的节点出发沿连线), 入口节点的出线
	 * 紧随其后, 每条后接目标节点
	 */
	private void writeNodes(Element parent, List nodes, List trans) {
		Element nodeEl = parent.addElement("NODE");
		Element tranEl = parent.addElement("TRANSITION");
		if (nodes == null) {
			nodes = new ArrayList();
		}
		if (trans == null) {
			trans = new ArrayList();
		}
		Map byId = new HashMap();
		Set targets = new HashSet();
		for (int i = 0; i < nodes.size(); i++) {
			NodeInfo n = (NodeInfo) nodes.get(i);
			byId.put(Long.valueOf(n.getID()), n);
		}
		for (int i = 0; i < trans.size(); i++) {
			TransitionInfo t = (TransitionInfo) trans.get(i);
			targets.add(Long.valueOf(t.getIdTo()));
			writeTransition(tranEl.addElement("ITEM"), t);
		}
		Set written = new HashSet();
		for (int i = 0; i < nodes.size(); i++) {
			NodeInfo n = (NodeInfo) nodes.get(i);
			if (!targets.contains(Long.valueOf(n.getID()))) {
				writeFlow(nodeEl, n, true, byId, trans, written);
			}
		}
		for (int i = 0; i < nodes.size(); i++) {
			writeFlow(nodeEl, (NodeInfo) nodes.get(i), false, byId, trans, written);
		}
	}

	private void writeFlow(Element nodeEl, NodeInfo n, boolean entry, Map byId, List trans, Set written) {
		if (!written.add(Long.valueOf(n.getID()))) {
			return;
		}
		writeNode(nodeEl.addElement("ITEM"), n);
		for (int i = 0; i < trans.size(); i++) {
			TransitionInfo t = (TransitionInfo) trans.get(i);
			NodeInfo to = (NodeInfo) byId.get(Long.valueOf(t.getIdTo()));
			if (t.getIdFrom() != n.getID() || to == null || written.contains(Long.valueOf(to.getID()))) {
				continue;
			}
			if (entry) {
				writeTransition(nodeEl.addElement("TRANSITION"), t);
			}
			writeFlow(nodeEl, to, false, byId, trans, written);
		}
	}

	private void writeNode(Element item, NodeInfo n) {
		item.addElement("ID").setText("" + n.getID());
		item.addElement("NAME").setText(text(n.getName()));
		item.addElement("TYPE").setText("" + n.getType());
		item.addElement("X").setText("" + n.getX());
		item.addElement("Y").setText("" + n.getY());
		item.addElement("PROCESSDEFINITIONNAME").setText(text(n.getProcessdefinitionname()));
		item.addElement("PRIORITY").setText("" + n.getPriority());
		item.addElement("ICON").setText(text(n.getIcon()));
		item.addElement("NODECOMMENT").setText(text(n.getNodeComment()));
		item.addElement("CONDITION").setText(text(n.getCondition()));
		item.addElement("CONDITIONDESCRIPTION").setText(text(n.getConditionDescription()));
		item.addElement("EXTEND").setText(text(n.getExtend()));
		item.addElement("TIME").setText(text(n.getTime()));
		item.addElement("STARTTIME").setText(n.getStartTime() == null ? "" : n.getStartTime().toString());
		item.addElement("ENDTIME").setText(n.getEndTime() == null ? "" : n.getEndTime().toString());
		item.addElement("FIRSTPROPERTY").setText(text(n.getFirstproperty()));
		item.addElement("SECONDPROPERTY").setText(text(n.getSecondproperty()));
		item.addElement("FORMNAME").setText(text(n.getFormName()));
		if (n instanceof NodeExtendInfo) {
			item.addElement("TOOLTIP").addCDATA(text(((NodeExtendInfo) n).getToolTip()));
		}
		if (n instanceof TeamInfo && n.getType() >= 20 && n.getType() <= 28) {
			writeNodes(item, ((TeamInfo) n).getAllSubNodes(), ((TeamInfo) n).getAllSubTrans());
		}
	}

	private void writeTransition(Element item, TransitionInfo t) {
		item.addElement("ID_FROM").setText("" + t.getIdFrom());
		item.addElement("ID_TO").setText("" + t.getIdTo());
		item.addElement("PROCESSDEFINITIONNAME").setText(text(t.getProcessDefinitionName()));
		item.addElement("CONDITION").setText("" + t.getCondition());
		if (t instanceof TransitionExtendInfo) {
			TransitionExtendInfo te = (TransitionExtendInfo) t;
			item.addElement("CONDITIONTYPE").setText(text(te.getConditionType()));
			item.addElement("CONDITIONVALUE").addCDATA(text(te.getConditionValue()));
			item.addElement("SERVICEID").setText(text(te.getServiceID()));
			item.addElement("PARAMSINDEXES").setText(text(te.getParamIndex()));
		}
	}

	// ------------------------------------------------------------------ XML -> 模型

	public HashMap importPD(String strAPath) {
		try {
			return openPD(readFile(new File(strAPath)));
		} catch (IOException e) {
			e.printStackTrace();
			return new HashMap();
		}
	}

	/**
	 * 读流程定义XML; 读入的内容也作为判断是否修改的基准
	 */
	public HashMap openPD(String str_content) {
		HashMap map = new HashMap();
		try {
			Element root = newReader().read(new StringReader(str_content)).getRootElement();
			Element def = root.element("DEFINE") == null ? null : root.element("DEFINE").element("ITEM");
			String pdid = null;
			if (def != null) {
				pdid = def.elementTextTrim("NAME");
				ProcessDefinitionInfo info = new ProcessDefinitionInfo(pdid);
				info.setDescription(def.elementText("DESCRIPTION"));
				info.setAuthor(def.elementText("AUTHOR"));
				info.setPriority(toInt(def.elementTextTrim("PRIORITY")));
				info.setState(toInt(def.elementTextTrim("STATE")));
				info.setCondition(def.elementText("CONDITION"));
				info.setProcessDefinitionName(def.elementText("PROCESSDEFINITIONNAME"));
				info.setVersion(def.elementText("VERSION"));
				info.setCarlanderID(def.elementText("CARLANDERID"));
				map.put("definition", info);
			}
			ArrayList nodes = new ArrayList();
			ArrayList trans = new ArrayList();
			readNodes(root, nodes, trans);
			map.put("nodes", nodes);
			map.put("trans", trans);
			String expr = root.elementText("EXPRESSION");
			if (expr != null && expr.trim().length() > 0) {
				map.put("expr", ProcessExprMgr.getInstance().stringToMap(expr.trim()));
			}
			Element mapping = root.element("MAPPING");
			if (mapping != null) {
				HashMap xmlMap = new HashMap();
				for (Iterator it = mapping.elementIterator("ITEM"); it.hasNext();) {
					Element item = (Element) it.next();
					List lists = new ArrayList();
					lists.add(split(item.elementTextTrim("MAP_SOURCE_SERVICEID")));
					lists.add(split(item.elementTextTrim("MAP_TARGET_SERVICEID")));
					xmlMap.put(item.elementTextTrim("ID"), lists);
				}
				map.put("xml_map", xmlMap);
			}
			if (pdid != null) {
				m_savedXml.put(pdid, saveProcessDefinitionToXML(pdid, map));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return map;
	}

	private void readNodes(Element parent, List nodes, List trans) {
		Element nodeEl = parent.element("NODE");
		if (nodeEl != null) {
			for (Iterator it = nodeEl.elementIterator("ITEM"); it.hasNext();) {
				nodes.add(readNode((Element) it.next()));
			}
		}
		Element tranEl = parent.element("TRANSITION");
		if (tranEl != null) {
			for (Iterator it = tranEl.elementIterator("ITEM"); it.hasNext();) {
				trans.add(readTransition((Element) it.next()));
			}
		}
	}

	private TeamInfo readNode(Element item) {
		long id = Long.parseLong(item.elementTextTrim("ID"));
		useId(id);
		TeamInfo n = new TeamInfo(id);
		n.setType(toInt(item.elementTextTrim("TYPE")));
		n.setName(item.elementText("NAME"));
		n.setX(toInt(item.elementTextTrim("X")));
		n.setY(toInt(item.elementTextTrim("Y")));
		n.setProcessdefinitionname(item.elementText("PROCESSDEFINITIONNAME"));
		n.setPriority(toInt(item.elementTextTrim("PRIORITY")));
		n.setIcon(item.elementText("ICON"));
		n.setNodeComment(item.elementText("NODECOMMENT"));
		n.setCondition(item.elementText("CONDITION"));
		n.setConditionDescription(item.elementText("CONDITIONDESCRIPTION"));
		n.setExtend(item.elementText("EXTEND"));
		n.setTime(item.elementText("TIME"));
		n.setStartTime(toTimestamp(item.elementTextTrim("STARTTIME")));
		n.setEndTime(toTimestamp(item.elementTextTrim("ENDTIME")));
		n.setFirstproperty(item.elementText("FIRSTPROPERTY"));
		n.setSecondproperty(item.elementText("SECONDPROPERTY"));
		n.setFormName(item.elementText("FORMNAME"));
		n.setToolTip(item.elementText("TOOLTIP"));
		if (n.getType() >= 20 && n.getType() <= 28) {
			List subNodes = new ArrayList();
			List subTrans = new ArrayList();
			readNodes(item, subNodes, subTrans);
			n.addSubNodes(subNodes);
			n.addSubTrans(subTrans);
		}
		return n;
	}

	private TransitionExtendInfo readTransition(Element item) {
		TransitionExtendInfo t = new TransitionExtendInfo();
		t.setIdFrom(Long.parseLong(item.elementTextTrim("ID_FROM")));
		t.setIdTo(Long.parseLong(item.elementTextTrim("ID_TO")));
		t.setProcessDefinitionName(item.elementText("PROCESSDEFINITIONNAME"));
		t.setCondition(toInt(item.elementTextTrim("CONDITION")));
		t.setConditionType(text(item.elementText("CONDITIONTYPE")));
		t.setConditionValue(text(item.elementText("CONDITIONVALUE")));
		t.setServiceID(text(item.elementText("SERVICEID")));
		t.setParamIndex(text(item.elementText("PARAMSINDEXES")));
		return t;
	}

	/**
	 * 源码页修改后回写模型: source[0] 为路由XML, 各元素(id 为 "node_节点号")的属性回写为节点的
	 * "_task属性名_节点号" 变量; source[1] 为 ";名称=值;" 形式的流程变量
	 */
	public void loadPDFromCamel(HashMap map, String[] source) throws Exception {
		if (source == null) {
			return;
		}
		ProcessDefinition pd = ProcessDefinition.getInstance();
		if (source.length > 0 && source[0] != null && source[0].trim().length() > 0) {
			Element route = newReader().read(new StringReader(source[0])).getRootElement();
			readCamelElement(pd, route);
		}
		if (source.length > 1 && source[1] != null) {
			String[] vars = source[1].split(";");
			for (int i = 0; i < vars.length; i++) {
				int idx = vars[i].indexOf('=');
				if (idx > 0) {
					pd.setPDVar(vars[i].substring(0, idx).trim(), "string", vars[i].substring(idx + 1), "");
				}
			}
		}
	}

	private void readCamelElement(ProcessDefinition pd, Element el) {
		String id = el.attributeValue("id");
		if (id != null && id.startsWith("node_")) {
			String nodeId = id.substring("node_".length());
			for (int i = 0; i < el.attributeCount(); i++) {
				String name = el.attribute(i).getName();
				String value = el.attribute(i).getValue();
				if ("id".equals(name)) {
					continue;
				}
				if ("uri".equals(name)) {
					if (value.startsWith("nmd:")) {
						value = value.substring("nmd:".length());
					} else if (value.startsWith("sca:")) {
						value = value.substring("sca:".length());
						int q = value.indexOf("?pId=");
						String rest = q >= 0 ? value.substring(q) : "";
						value = q >= 0 ? value.substring(0, q) : value;
						int index = rest.indexOf(";index=");
						if (index >= 0) {
							pd.setPDVar("_taskindex_" + nodeId, "string", rest.substring(index + ";index=".length()), "");
						}
					}
				}
				pd.setPDVar("_task" + name + "_" + nodeId, "string", value, "");
			}
		}
		for (Iterator it = el.elementIterator(); it.hasNext();) {
			readCamelElement(pd, (Element) it.next());
		}
	}

	// ------------------------------------------------------------------ 工具

	private static SAXReader newReader() {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return reader;
	}

	private static String toString(Document doc) throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding(ENCODING);
		StringWriter out = new StringWriter();
		XMLWriter writer = new XMLWriter(out, format);
		writer.write(doc);
		writer.close();
		return out.toString();
	}

	static String readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] bytes = new byte[(int) file.length()];
			int off = 0;
			while (off < bytes.length) {
				int n = in.read(bytes, off, bytes.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
			return new String(bytes, 0, off, ENCODING);
		} finally {
			in.close();
		}
	}

	private static void writeFile(File file, String content) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(content.getBytes(ENCODING));
		} finally {
			out.close();
		}
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	private static int toInt(String s) {
		try {
			return s == null || s.length() == 0 ? 0 : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Timestamp toTimestamp(String s) {
		try {
			return s == null || s.length() == 0 ? null : Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static String join(List list) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; list != null && i < list.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	private static List split(String s) {
		List list = new ArrayList();
		String[] parts = s == null ? new String[0] : s.split(",");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() > 0) {
				list.add(parts[i].trim());
			}
		}
		return list;
	}
}
