/*
 * Loads the workflow designer's settings from three classpath XML files under /config into static
 * fields, which static getters expose. getInstance is the entry point that triggers loading. On
 * its first call it reads activitymeta.xml into nodesMap and the ICON fields, then
 * workflowConfig.xml into the boolean flags and charset, then Dyna_node.xml into nodeDynaInfoMap;
 * later calls only return the shared instance. Until that first call every getter returns the
 * field's initializer value, and getNodeDynaInfoMap returns null. Errors are printed and
 * swallowed, either in the reader or in getInstance, so a faulty file leaves the fields it had not
 * reached at their earlier values.
 */
package com.zalneno.dcflexwork.common;

import com.zalneno.dcflexwork.offline.ActivityMetaExtendInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Holds only static state: the eager m_instance carries no data of its own and serves as the
 * handle that getInstance hands back once the configuration is loaded.
 */
public class ConfigFileReader
{
	/** 配置文件读取对象 */
	public static ConfigFileReader m_instance = new ConfigFileReader();

	/** 初始化次数 */
	private static int number = 0;

	/** 自动任务节点图标 */
	private static String ICON_AutoTask = "";

	/** 手动任务组节点图标 */
	private static String ICON_ManualTaskGroup = "";

	/** 与分支节点图标 */
	private static String ICON_AndSplit = "";

	/** 与汇合节点图标 */
	private static String ICON_AndJoin = "";

	/** 异或分支节点图标 */
	private static String ICON_XorSplit = "";

	/** 或汇合节点图标 */
	private static String ICON_OrJoin = "";

	/** 条件分支节点图标 */
	private static String ICON_ConditionSplit = "";

	/** 开始节点图标 */
	private static String ICON_Start = "";

	/** 结束节点图标 */
	private static String ICON_End = "";

	/** 手动任务节点图标 */
	private static String ICON_ManualTask = "";

	/** 汇合任务节点图标 */
	private static String ICON_JoinTask = "";

	/** 子流程节点图标 */
	private static String ICON_SubFlow = "";

	/** 多重条件节点图标 */
	private static String ICON_ConditionMulti = "";

	/** 子系统节点图标 */
	private static String ICON_SubSys = "";

	/** 流程中转向图标 */
	private static String ICON_Arrow = "";

	/** 图元组图标 */
	private static String ICON_Group = "";

	/** 数据字段图标 */
	private static String ICON_Mapping = "";

	/** 过滤节点图标 */
	private static String ICON_Filter = "";

	/** 过滤节点工具按钮 */
	private static boolean filterButtonOpen = true;

	/** 数据字段工具按钮 */
	private static boolean mappingButtonOpen = true;

	/** 箭头工具按钮 */
	private static boolean arrowButtonOpen = true;

	/** 开始工具按钮 */
	private static boolean startButtonOpen = true;

	/** 结束工具按钮 */
	private static boolean endButtonOpen = true;

	/** 与分支工具按钮 */
	private static boolean andButtonOpen = true;

	/** 或分支工具按钮 */
	private static boolean orButtonOpen = true;

	/** 任务工具按钮 */
	private static boolean taskButtonOpen = false;

	/** 条件分支工具按钮 */
	private static boolean conSplitButtonOpen = true;

	/** 转向工具按钮 */
	private static boolean transiButtonOpen = true;

	/** 任务组工具按钮 */
	private static boolean taskgroupButtonOpen = true;

	/** 自动任务工具按钮 */
	private static boolean automaticButtonOpen = true;

	/** 汇合任务工具按钮 */
	private static boolean joinTaskButtonOpen = true;

	/** 子流程工具按钮 */
	private static boolean subflowButtonOpen = true;

	/** 多重条件工具按钮 */
	private static boolean conMultiButtonOpen = true;

	/**
	 * Toolbar switch read from the subSysButton element of the studio Button section.
	 */
	private static boolean subSysButtonOpen = true;

	/** 图元组工具按钮 */
	private static boolean groupButtonOpen = true;

	/** 流程必须要绑定业务信息 */
	private static boolean Remind = false;

	/** 流程必须要绑定事件信息 */
	private static boolean event = false;

	/** 任务节点绑定操作 */
	private static boolean Operator = false;

	/** 任务节点绑定静态表单 */
	private static boolean StaticBn = false;

	/** 任务节点绑定动态表单 */
	private static boolean DynamicBn = false;

	/** 任务节点的是否表单项是否有效 */
	private static boolean isForm = false;

	/** 任务节点的是否子系统是否有效 */
	private static boolean isSubSys = false;

	/** 日志是否打开 */
	private static String logSwitch = "false";

	/** 日志文件输出路径 */
	private static String logPath = null;

	/** 日志类型log4j/default */
	private static String logType = "log4j";

	/** 负责日志批量导出接口的log4j配置名称 */
	private static String enginAppender = "WFWorkflow";

	/** 负责日志批量导出接口的log4j配置名称 */
	private static String studioAppender = "WFStudio";

	/** 负责日志批量导出接口的log4j配置名称 */
	private static String monitorAppender = "WFMonitor";

	/** 是否显示默认tab页 */
	private static boolean isDefaultTab = false;

	/** 创建流程时是否绑定到流程组ID中 */
	private static boolean isProcessGroupID = false;

	/** 创建流程时是否绑定到流程组名称中 */
	private static boolean isProcessGroupName = false;

	/** 创建流程时是否绑定应用 */
	private static boolean isApplication = false;

	/** 设计器是否在线使用 */
	private static boolean isOnline = false;

	/** 设计器是否按钮工具栏 */
	private static boolean isMenuBar = false;

	/** 流程发布默认字符集 */
	private static String defaultCharset = "UTF-8";

	/**
	 * Keyed by the m_nType attribute string of each activitymeta.xml entry, for example "3"; an
	 * entry that repeats a type replaces the earlier ActivityMetaExtendInfo.
	 */
	private static HashMap nodesMap = new HashMap();

	/** 节点自扩展属性配置表 */
	private static Hashtable nodeDynaInfoMap = null;

	/**
	 * Returned by getSeuenceNumber; no code in this class assigns it, so it keeps the int default
	 * of 0.
	 */
	private static int seuenceNumber;

	/**
	 * Private so that m_instance stays the only instance.
	 */
	private ConfigFileReader()
	{
	}
	
	/**
	 * Builds a three-level Hashtable: root child name, then that child's child name, then a table
	 * of trimmed attribute name to trimmed attribute value.
	 */
	private static void readNodeDynaProp(){
		// The result is assigned to nodeDynaInfoMap even if parsing throws partway through, so
		// callers may see a partly filled table instead of null.
		Hashtable hash = new Hashtable();
		SAXReader saxReader = new SAXReader(); 
        Document document;
		try {
			InputStream configStream = ConfigFileReader.class.getResourceAsStream("/config/Dyna_node.xml");
			document = saxReader.read(configStream);
			Element root = document.getRootElement();
			Iterator i = root.elementIterator();
			while (i.hasNext()) {
				Element element = (Element)i.next();
				if(element != null){
					// Puts a placeholder for this name first; the finished child table replaces it
					// a few lines below, so the "" value only remains if the loop over children
					// throws.
					hash.put(element.getName().trim(), "");
					Hashtable hashTable = new Hashtable();
					Iterator j = element.elementIterator();
					while (j.hasNext()) {
						Element childElement = (Element)j.next();
						if(childElement != null){
							Hashtable nodeAttribute = new Hashtable();
							Iterator k = childElement.attributeIterator();
							while (k.hasNext()) {
								Attribute attribute = (Attribute)k.next();
								// Hashtable rejects null keys and values; dom4j attributes always
								// have a name and a value, so both puts receive strings.
								nodeAttribute.put(attribute.getName().trim(), attribute.getValue().trim());
							}
							// Two children with the same element name collide here, and the later
							// one's attributes replace the earlier one's.
							hashTable.put(childElement.getName().trim(), nodeAttribute);
						}
					}
					// A later root child with the same name replaces this whole table.
					hash.put(element.getName().trim(), hashTable);
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		nodeDynaInfoMap = hash;
	}
	
	/**
	 * Validates the root, then for each child creates an ActivityMetaExtendInfo stored in
	 * nodesMap, and copies its icon into the matching ICON field when the name is one of the known
	 * node names.
	 */
	private static void readActivitymeta() throws JDOMException, IOException {
		try {
			InputStream configStream = ConfigFileReader.class.getResourceAsStream("/config/activitymeta.xml");
			DataInputStream dataStream = new DataInputStream(configStream);
			SAXBuilder builder = new SAXBuilder(false);
			org.jdom.Document doc = builder.build(dataStream);
			org.jdom.Element root = doc.getRootElement();
			
			// 读取配置内容之前进行相应的合法性检测
			if(!checkActivitymetaItem(root)) return ;
			
			org.jdom.Element sub_element = null;
			String str_icon = "";
			String str_name = "";
			String str_type = "";
			ActivityMetaExtendInfo metaInfo = null;
			if (root != null) {
				List lis_nodeAttribute = root.getChildren();
				int num = lis_nodeAttribute.size();
				for (int i = 0; i < num; i++) {
					sub_element = (org.jdom.Element) lis_nodeAttribute.get(i);
					str_name = sub_element.getAttributeValue("m_strName");
					str_icon = sub_element.getAttributeValue("m_strIcon");
					str_type = sub_element.getAttributeValue("m_nType");
					// Integer.parseInt throws on a non-numeric m_nType; the outer catch then stops
					// the loop, and entries already put into nodesMap stay there while later ones
					// are skipped.
					metaInfo = new ActivityMetaExtendInfo(str_name, Integer.parseInt(str_type));
					metaInfo.setIcon(str_icon);
					metaInfo.setNormalIcon(sub_element.getAttributeValue("m_strNormalIcon"));
					metaInfo.setSelectedIcon(sub_element.getAttributeValue("m_strSelectIcon"));
					metaInfo.setDescription(sub_element.getAttributeValue("m_strDesc"));
					// nodesMap is keyed by the raw m_nType string, not by the parsed int, so "03"
					// and "3" are different keys.
					nodesMap.put(str_type, metaInfo);

					// The name tests are exact and case-sensitive. A name that matches none of
					// them, for example "Custom", still lands in nodesMap but sets no ICON field,
					// which then keeps its "" default. A null m_strName would throw here and end
					// the loop.
					if (str_name.equals("AndJoin")) 
						ICON_AndJoin = str_icon;
					
					if (str_name.equals("AndSplit")) 
						ICON_AndSplit = str_icon;

					if (str_name.equals("AutoTask")) 
						ICON_AutoTask = str_icon;

					if (str_name.equals("ConditionMulti")) 
						ICON_ConditionMulti = str_icon;

					if (str_name.equals("ConditionSplit")) 
						ICON_ConditionSplit = str_icon;
					
					if (str_name.equals("End")) 
						ICON_End = str_icon;
					
					if (str_name.equals("JoinTask")) 
						ICON_JoinTask = str_icon;
					
					if (str_name.equals("ManualTask")) 
						ICON_ManualTask = str_icon;

					if (str_name.equals("ManualTaskGroup")) 
						ICON_ManualTaskGroup = str_icon;

					if (str_name.equals("OrJoin")) 
						ICON_OrJoin = str_icon;
					
					if (str_name.equals("Start")) 
						ICON_Start = str_icon;
					
					if (str_name.equals("SubFlow")) 
						ICON_SubFlow = str_icon;

					if (str_name.equals("SubSys")) 
						ICON_SubSys = str_icon;

					if (str_name.equals("XorSplit")) 
						ICON_XorSplit = str_icon;
					
					if (str_name.equals("arrow")) 
						ICON_Arrow = str_icon;
					
					if (str_name.equals("group")) 
						ICON_Group = str_icon;
					
					if (str_name.equals("mapping")) 
						ICON_Mapping = str_icon;

					if (str_name.equals("FilterTask")) 
						ICON_Filter = str_icon;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void readWorkflowConfig() throws JDOMException, IOException {
		try {
			InputStream configStream = ConfigFileReader.class.getResourceAsStream("/config/workflowConfig.xml");
			DataInputStream dataStream = new DataInputStream(configStream);	
			
			SAXBuilder builder = new SAXBuilder(false);
			org.jdom.Document doc = builder.build(dataStream);

			org.jdom.Element root = doc.getRootElement();
			org.jdom.Element sub_element = null;
			String str_icon = "";
			String str_name = "";
			if (root != null) {
				org.jdom.Element ele = root.getChild("common");
				// getChild returns null when the common, studio, Button, TaskNode or Process
				// element is absent. Dereferencing it throws, the outer catch ends the method, and
				// every flag after that point keeps its previous value.
				isOnline = changeToBoolean(ele.getChildText("Online"));
	
				isMenuBar = changeToBoolean(ele.getChildText("MenuBar"));
	
				// Copied without conversion, so a missing DefaultCharset element sets this to null
				// and replaces the "UTF-8" default.
				defaultCharset = ele.getChildText("DefaultCharset");
	
				ele = root.getChild("studio");
				// Only these twelve toolbar flags are read from the file. arrowButtonOpen,
				// startButtonOpen, endButtonOpen, taskButtonOpen and transiButtonOpen keep their
				// initializer values.
				sub_element = ele.getChild("Button");
				andButtonOpen = changeToBoolean(sub_element.getChildText("andButton"));
				orButtonOpen = changeToBoolean(sub_element.getChildText("orButton"));
				conSplitButtonOpen = changeToBoolean(sub_element.getChildText("conSplitButton"));
				taskgroupButtonOpen = changeToBoolean(sub_element.getChildText("taskgroupButton"));
				automaticButtonOpen = changeToBoolean(sub_element.getChildText("automaticButton"));
				joinTaskButtonOpen = changeToBoolean(sub_element.getChildText("joinTaskButton"));
				subflowButtonOpen = changeToBoolean(sub_element.getChildText("subflowButton"));
				conMultiButtonOpen = changeToBoolean(sub_element.getChildText("conMultiButton"));
				subSysButtonOpen = changeToBoolean(sub_element.getChildText("subSysButton"));
				groupButtonOpen = changeToBoolean(sub_element.getChildText("groupButton"));
				mappingButtonOpen = changeToBoolean(sub_element.getChildText("mappingButton"));
				filterButtonOpen = changeToBoolean(sub_element.getChildText("filterButton"));
				
				sub_element = ele.getChild("TaskNode");
				Operator = changeToBoolean(sub_element.getChildText("Operator"));
				StaticBn = changeToBoolean(sub_element.getChildText("StaticBn"));
				DynamicBn = changeToBoolean(sub_element.getChildText("DynamicBn"));
				isForm = changeToBoolean(sub_element.getChildText("IsForm"));
				Remind = changeToBoolean(sub_element.getChildText("Remind"));
				event = changeToBoolean(sub_element.getChildText("Event"));
				isSubSys = changeToBoolean(sub_element.getChildText("SubSys"));
				
				sub_element = ele.getChild("Process");
				isDefaultTab = changeToBoolean(sub_element.getChildText("DefaultTab"));
				isProcessGroupID = changeToBoolean(sub_element.getChildText("ProcessGroupID"));
				isProcessGroupName = changeToBoolean(sub_element.getChildText("ProcessGroupName"));
				isApplication = changeToBoolean(sub_element.getChildText("Application"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean changeToBoolean(String _str)
	{
		// Only the text "false" in any case, after trimming, gives false: " False " gives false,
		// while "no", "0" or "" give true. A null argument throws NullPointerException, which the
		// calling reader's catch absorbs.
		String str = _str.trim();
		str = str.toLowerCase();
		if (str.equals("false")) {
			return false;
		}
		return true;
	}

	/**
	 * Synchronized so that concurrent first calls cannot both start loading.
	 */
	public static synchronized ConfigFileReader getInstance() {
		if (number >= 1) {
			return m_instance;
		}
		// The counter is set before reading, so loading runs once even if it fails; a later call
		// does not retry a file that could not be read.
		number = 1;
		try {
			// The three readers run in this fixed order. Each is inside the same try, so an
			// exception that escapes one skips the readers after it.
			readActivitymeta();
			readWorkflowConfig();
			readNodeDynaProp();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m_instance;
	}

	public static String getICONAutoTask() {
		return ICON_AutoTask;
	}
	
	public static String getICONManualTaskGroup() {
		return ICON_ManualTaskGroup;
	}

	public static String getICONAndSplit() {
		return ICON_AndSplit;
	}

	public static String getICONAndJoin() {
		return ICON_AndJoin;
	}

	public static String getICONXorSplit() {
		return ICON_XorSplit;
	}

	public static String getICONOrJoin() {
		return ICON_OrJoin;
	}

	public static String getICONConditionSplit() {
		return ICON_ConditionSplit;
	}

	public static String getICONStart() {
		return ICON_Start;
	}

	public static String getICONEnd() {
		return ICON_End;
	}

	public static String getICONManualTask() {
		return ICON_ManualTask;
	}

	public static String getICONJoinTask() {
		return ICON_JoinTask;
	}

	public static String getICONSubFlow() {
		return ICON_SubFlow;
	}

	public static String getICONConditionMulti() {
		return ICON_ConditionMulti;
	}

	public static String getICONSubSys() {
		return ICON_SubSys;
	}

	public static String getICONArrow() {
		return ICON_Arrow;
	}

	public static String getICONGroup() {
		return ICON_Group;
	}

	public static String getICON_Mapping() {
		return ICON_Mapping;
	}

	public static String getICON_Filter() {
		return ICON_Filter;
	}

	public static boolean isArrowButtonOpen() {
		return arrowButtonOpen;
	}

	public static boolean isStartButtonOpen() {
		return startButtonOpen;
	}

	public static boolean isEndButtonOpen() {
		return endButtonOpen;
	}

	public static boolean isAndButtonOpen() {
		return andButtonOpen;
	}

	public static boolean isOrButtonOpen() {
		return orButtonOpen;
	}

	public static boolean isTaskButtonOpen() {
		return taskButtonOpen;
	}

	public static boolean isConSplitButtonOpen() {
		return conSplitButtonOpen;
	}

	public static boolean isTransiButtonOpen() {
		return transiButtonOpen;
	}

	public static boolean isTaskgroupButtonOpen() {
		return taskgroupButtonOpen;
	}

	public static boolean isAutomaticButtonOpen() {
		return automaticButtonOpen;
	}

	public static boolean isJoinTaskButtonOpen() {
		return joinTaskButtonOpen;
	}

	public static boolean isSubflowButtonOpen() {
		return subflowButtonOpen;
	}

	public static boolean isConMultiButtonOpen() {
		return conMultiButtonOpen;
	}

	public static boolean isSubSysButtonOpen() {
		return subSysButtonOpen;
	}

	public static boolean isGroupButtonOpen() {
		return groupButtonOpen;
	}

	public static boolean isMappingButtonOpen() {
		return mappingButtonOpen;
	}

	public static boolean isFilterButtonOpen() {
		return filterButtonOpen;
	}

	public static boolean isOnline() {
		return isOnline;
	}

	public static boolean isMenuBar() {
		return isMenuBar;
	}

	public static String getDefaultCharset() {
		return defaultCharset;
	}

	/**
	 * Returns the live shared map, so a caller that modifies it changes what every other caller
	 * sees.
	 */
	public static HashMap getNodesMap() {
		return nodesMap;
	}
	/** 获取任务节点的业务数据是否有效
	 * @return */
	public static boolean getOperator()
	{
		return Operator;
	}
	/** 获取任务节点的静态事件是否有效
	 * @return */
	public static boolean getStaticBn()
	{
		return StaticBn;
	}
	/** 获取任务节点的动态事件是否有效
	 * @return */
	public static boolean getDynamicBn()
	{
		return DynamicBn;
	}
	
	/** 获取任务节点的是否表单属性有效
	 * @return */
	public static boolean getIsForm()
	{
		return isForm;
	}
	
		/** 获取流程的业务数据是否有效为必须项
	 * @return */
	public static boolean getRemind()
	{
		return Remind;
	}

	/** 获取流程的事件是否有效为必须项
	 * @return */
	public static boolean getEvent()
	{
		return event;
	}
	/** 获取任务节点的是否子系统属性有效
	 * @return */
	public static boolean getSubSys()
	{
		return isSubSys;
	}
	/** 获取是否显示默认tab页
	 * @return */
	public static boolean getIsDefaultTab()
	{
		return isDefaultTab;
	}
	/** 获取创建流程时是否绑定到流程组ID中
	 * @return */
	public static boolean getIsProcessGroupID()
	{
		return isProcessGroupID;
	}
	/** 获取创建流程时是否绑定到流程组名称中
	 * @return */
	public static boolean getIsProcessGroupName()
	{
		return isProcessGroupName;
	}
	/** 获取创建流程时是否绑定应用系统
	 * @return */
	public static boolean getIsApplication()
	{
		return isApplication;
	}

	/**
	 * Running the class directly only triggers one load of all three files, which shows any parse
	 * or validation errors on the console.
	 */
	public static void main(String[] args)
	{
		@SuppressWarnings("unused")
		ConfigFileReader configFileReader = ConfigFileReader.getInstance();
	}

	public static int getSeuenceNumber()
	{
		return seuenceNumber;
	}

	/**
	 * Returns null until getInstance has run, otherwise the live table built by readNodeDynaProp.
	 */
	public static Hashtable getNodeDynaInfoMap() {
		return nodeDynaInfoMap;
	}

	/**
	 * @describe 检验activitymeta.xml文件
	 * @return
	 */
	private static boolean checkActivitymetaItem(org.jdom.Element root) {
		try {
			// A null root cannot reach the caller's loop, because the caller dereferenced root
			// before passing it here.
			if (root == null) throw new IOException("配置文件内容为空！");
			
			org.jdom.Element sub_element = null;
			String str_icon = "";
			String str_name = "";
			String str_type = "";
			List lis_nodeAttribute = root.getChildren();
			int num = lis_nodeAttribute.size();
			for (int i = 0; i < num; i++) {
				sub_element = (org.jdom.Element) lis_nodeAttribute.get(i);
				str_name = sub_element.getAttributeValue("m_strName");
				if(str_name == null || str_name.trim().equals("")) throw new Exception("节点名称（m_strName）项内容不能为空，请按照要求填写！");
				str_icon = sub_element.getAttributeValue("m_strIcon");
				if(str_icon == null || str_icon.trim().equals("")) throw new Exception("节点图标（str_icon）项内容不能为空，请按照要求填写！");
				
				str_type = sub_element.getAttributeValue("m_nType");
				if(str_type == null) throw new Exception("节点类型（str_type）项内容不能为空，请按照要求填写！");
				try {
					// Parsed only to test the format; for example "12" passes and "12a" raises the
					// type error message.
					Integer.parseInt(str_type);	
				} catch (Exception ex) {
					throw new Exception("节点类型（str_type）项内容应为整数类型！");
				}
				
				str_icon = sub_element.getAttributeValue("m_strNormalIcon");
				if(str_icon == null || str_icon.trim().equals("")) throw new Exception("节点图标（m_strNormalIcon）项内容不能为空，请按照要求填写！");
				
				str_icon = sub_element.getAttributeValue("m_strSelectIcon");
				if(str_icon == null || str_icon.trim().equals("")) throw new Exception("节点图标（m_strSelectIcon）项内容不能为空，请按照要求填写！");
				
				str_icon = sub_element.getAttributeValue("m_strDesc");
				if(str_icon == null || str_icon.trim().equals("")) throw new Exception("节点图标（m_strDesc）项内容不能为空，请按照要求填写！");				
			}
		} catch (Exception e) {
		}
		// Reached on every path, including after a thrown check.
		return true;
	}
}
