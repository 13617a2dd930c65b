/*
 * Holds the editor's feature switches as static fields, one per toolbar button or option, read
 * through static getters. A static initializer fills them once, when the class is first
 * initialized. If Util.getConfigVar returns an empty map, setLocalConfig reads the switches from
 * the ConfigFileReader singleton; otherwise setServerConfig parses them from the map's string
 * values. Any field the chosen path does not assign keeps its declared default, so a switch's
 * effective value depends on which path ran. The initializer runs only once per class loader, so
 * later changes to the configuration or to GlobalConfig are not picked up.
 */
package com.zalneno.dcflexwork.teststudio;

import com.zalneno.dcflexwork.common.ConfigFileReader;
import com.zalneno.dcflexwork.common.GlobalConfig;
import com.zalneno.dcflexwork.common.Util;

import java.util.HashMap;

/**
 * Reading a compile-time constant such as ORG_WORKFLOW or PROJECT_DISHUI does not initialize the
 * class. Calling any getter or reading a non-final field does, and that runs the static block
 * below exactly once.
 */
public class FunctionConfig {
	// 映射按钮开关
	private static boolean mappingButtonOpen = true;
	//面板按钮开关
	private static  boolean filterButtonOpen=true;

	/**
	 * @return Returns the mappingButtonOpen.
	 */
	public static boolean isMappingButtonOpen() {
		// Assigned only by setLocalConfig, so under server configuration it keeps its true
		// default; filterButtonOpen behaves the same way.
		return mappingButtonOpen;

	}
	/**
	 * @return Returns the filterButtonOpen.

	 */
	public static boolean isFilterButtonOpen() {

		return filterButtonOpen;
	}
	// 连接按钮开关
	private static boolean arrowButtonOpen = true;

	/**
	 * @return Returns the arrowButtonOpen.
	 */
	public static boolean isArrowButtonOpen() {
		// Both setup paths force this switch to true, as they do the start and end switches, so
		// after initialization all three are always true.
		return arrowButtonOpen;
	}

	// 开始按钮开关
	private static boolean startButtonOpen = true;

	/**
	 * @return Returns the startButtonOpen.
	 */
	public static boolean isStartButtonOpen() {
		return startButtonOpen;
	}

	// 结束按钮开关
	private static boolean endButtonOpen = true;

	/**
	 * @return Returns the endButtonOpen.
	 */
	public static boolean isEndButtonOpen() {
		return endButtonOpen;
	}

	// 与按钮开关
	private static boolean andButtonOpen = false;

	/**
	 * @return Returns the andButtonOpen.
	 */
	public static boolean isAndButtonOpen() {
		// Defaults to false. Under server configuration a missing andButtonOpen key also yields
		// false, because Boolean.valueOf returns true only for "true" in any letter case.
		return andButtonOpen;
	}

	// 或按钮开关
	private static boolean orButtonOpen = false;

	/**
	 * @return Returns the orButtonOpen.
	 */
	public static boolean isOrButtonOpen() {
		return orButtonOpen;
	}

	// 任务按钮开关
	private static boolean taskButtonOpen = true;

	/**
	 * @return Returns the taskButtonOpen.
	 */
	public static boolean isTaskButtonOpen() {
		// setLocalConfig reads this from the file, but setServerConfig forces it to true, as it
		// also does transiButtonOpen.
		return taskButtonOpen;
	}

	// 条件按钮开关
	private static boolean conSplitButtonOpen = true;

	/**
	 * @return Returns the conSplitButtonOpen.
	 */
	public static boolean isConSplitButtonOpen() {
		return conSplitButtonOpen;
	}

	// 条件汇聚按钮开关
	private static boolean transiButtonOpen = true;

	/**
	 * @return Returns the transiButtonOpen.
	 */
	public static boolean isTransiButtonOpen() {
		return transiButtonOpen;
	}

	// 任务组按钮开关
	private static boolean taskgroupButtonOpen = false;

	/**
	 * @return Returns the taskgroupButtonOpen.
	 */
	public static boolean isTaskgroupButtonOpen() {
		return taskgroupButtonOpen;
	}

	// 自动任务开关
	private static boolean automaticButtonOpen = true;

	/**
	 * @return Returns the automaticButtonOpen.
	 */
	public static boolean isAutomaticButtonOpen() {
		return automaticButtonOpen;
	}

	// 汇聚任务开关
	private static boolean joinTaskButtonOpen = true;

	/**
	 * @return Returns the joinTaskButtonOpen.
	 */
	public static boolean isJoinTaskButtonOpen() {
		return joinTaskButtonOpen;
	}

	// 子流程任务开关
	private static boolean subflowButtonOpen = true;

	/**
	 * @return Returns the subflowButtonOpen.
	 */
	public static boolean isSubflowButtonOpen() {
		return subflowButtonOpen;
	}

	// 多态条件开关
	private static boolean conMultiButtonOpen = true;

	/**
	 * @return Returns the conMultiButtonOpen.
	 */
	public static boolean isConMultiButtonOpen() {
		return conMultiButtonOpen;
	}

	// 子系统按钮开关
	private static boolean subSysButtonOpen = true;

	/**
	 * @return Returns the subSysButtonOpen.
	 */
	public static boolean isSubSysButtonOpen() {
		// Like groupButtonOpen, only setLocalConfig assigns this, so server configuration leaves
		// it true.
		return subSysButtonOpen;
	}

	// 代码段按钮开关
	private static boolean groupButtonOpen = true;

	/**
	 * @return Returns the groupButtonOpen.
	 */
	public static boolean isGroupButtonOpen() {
		return groupButtonOpen;
	}

	// 提醒开关
	private static boolean remindOpen = false;

	/**
	 * @return Returns the remindOpen.
	 */
	public static boolean isRemindOpen() {
		// The server key is "Remind", with a capital R, not the field name.
		return remindOpen;
	}

	// 机构层定义流程
	public static final int ORG_WORKFLOW = 1;

	// 分类层定义流程
	public static final int FOLDER_WORKFLOW = 1;

	/**
	 * Private and never reassigned in this class, so getOrgType always returns ORG_WORKFLOW.
	 */
	private static int orgType = ORG_WORKFLOW;
	
	public static int getOrgType() {
		 return orgType;
	}
	public static int getFolderType() {
		 return FOLDER_WORKFLOW;
	}
	
	

	// 可分布定义
	public static boolean distributeDefinition;

	// 可以查看上级任务
	public static boolean superiorRight;

	// 可以查看下级任务
	public static boolean subordinateRight;

	// 项目标志
	public static final int PROJECT_DISHUI = 1; // 地税通用项目

	public static final int PROJECT_GUOSHUI = 2; // 国税通用项目

	public static final int PROJECT_GUOLIANGJU = 3; // 粮食局项目

	public static final int PROJECT_INTEGRATION = 4; // 创新电子政务项目
	
	public static final int PROJECT_SGY = 5; // 烟厂项目
	
	public static final int PROJECT_JJJC = 6; // 预警平台监察项目
	
	/**
	 * Stays 0 except when server configuration holds a numeric Project_flag. For example, "3"
	 * becomes 3, which equals PROJECT_GUOLIANGJU, while 0 matches none of the project constants.
	 */
	private static int projectType;
	
	public static int getProjectType(){
		return projectType;
	}
	
	// 流程实例示意图是否内嵌于浏览器，true则内嵌，否则以框架形式显示
	private static boolean inBrowser = true;
	/**
	 * Only server configuration assigns this, and there a missing inBrowser key replaces the true
	 * default with false. isClob behaves the same way with the key "IsClob".
	 */
	public static boolean isInBrowser() {
		return inBrowser;
	}
	// ORACLE BLOB类型是否是8G
	private static boolean isClob = true;
	public static boolean isClob() {
		return isClob;
	}
	
	public static boolean event = false;
	public static boolean isEvent() {
		return event;
	}	
	
	/**
	 * Server configuration stores the raw map value, so a missing DBType key makes this null
	 * instead of "oracle". Local configuration keeps "oracle" and leaves ServerType null.
	 */
	public static String DBType = "oracle";
	public static String getDBType() {
		return DBType;
	}
	
	public static String ServerType = null;
	public static String getServerType() {
		return ServerType;
	}	
	
	private static boolean isForm = true;
	public static boolean isForm() {
		return isForm;
	}	
	
	private static boolean Operator = false;
	public static boolean isOperator() {
		return Operator;
	}
	
	
	private static boolean StaticBn = false;
	public static boolean isStaticBn() {
		return StaticBn;
	}
	
	
	/**
	 * The staticJgjc, staticYwhj and staticGnmk flags are set only from server configuration.
	 * staticLczs is never reassigned, so isStaticLczs always returns true.
	 */
	private static boolean staticJgjc = true;
	public static boolean isStaticJgjc() {
		return staticJgjc;
	}
	
	private static boolean staticYwhj = true;
	public static boolean isStaticYwhj() {
		return staticYwhj;
	}
	
	private static boolean staticGnmk = true;
	public static boolean isStaticGnmk() {
		return staticGnmk;
	}
	
	private static boolean staticLczs = true;
	public static boolean isStaticLczs() {
		return staticLczs;
	}
	
	
	private static boolean staticKjg = true;
	
	
	private static boolean DynamicBn = false;
	public static boolean isDynamicBn() {
		return DynamicBn;
	}
	
	
	private static boolean isSubSys = true;
	public static boolean isSubSys() {
		return isSubSys;
	}	
	
	/**
	 * Stays null unless server configuration runs while GlobalConfig.LOGIN_TYPE is true. The flag
	 * is read only once, at class initialization, so setting it later has no effect here.
	 */
	private static String INITIAL_CONTEXT_FACTORY = null;
	public static String getInitialContext() {
		return INITIAL_CONTEXT_FACTORY;
	}		
	
	/**
	 * The tab, process-group, application and menu-bar switches are read only by setLocalConfig,
	 * so server configuration leaves them all true.
	 */
	private static boolean isDefaultTab = true;
	public static boolean isDefaultTab() {
		return isDefaultTab;
	}	
	private static boolean isProcessGroupID = true;
	public static boolean isProcessGroupID() {
		return isProcessGroupID;
	}	
	private static boolean isProcessGroupName = true;
	public static boolean isProcessGroupName() {
		return isProcessGroupName;
	}		
	private static boolean isApplication = true;
	public static boolean isApplication() {
		return isApplication;
	}
	
	
	private static boolean isMenuBar = true;
	public static boolean isMenuBarOpen() {
		return isMenuBar;
	}	
	static{
		// The block sits after every field declaration, so the declared defaults are assigned
		// first and then overwritten; a field initializer placed after it would run later and undo
		// the configuration. An empty map from Util.getConfigVar selects the local file, and any
		// entry selects the server values.
		HashMap varMap = null;
		varMap=Util.getConfigVar();
		if(varMap.size()==0){
			setLocalConfig();
			System.out.println("本地配置文件初始化组建配置完毕");
		}else {
			setServerConfig(varMap);
			System.out.println("服务器端配置文件初始化组建配置完毕");
		}
		
				
	}
	/**
	 * Leaves projectType, distributeDefinition, superiorRight, subordinateRight, inBrowser,
	 * isClob, DBType, ServerType, the static* flags and INITIAL_CONTEXT_FACTORY at their defaults.
	 * For example, getProjectType then returns 0.
	 */
	private static void setLocalConfig(){
		//init button
        arrowButtonOpen = true;
        startButtonOpen = true;
        endButtonOpen = true;
        
		// Each remaining switch is read through ConfigFileReader.getInstance(). The arrow, start
		// and end switches above ignore the file.
		ConfigFileReader config = ConfigFileReader.getInstance();
        mappingButtonOpen = config.isMappingButtonOpen();
        config = ConfigFileReader.getInstance();
        filterButtonOpen = config.isFilterButtonOpen();
	   config = ConfigFileReader.getInstance();
	   andButtonOpen = config.isAndButtonOpen();
	   config = ConfigFileReader.getInstance();
	   orButtonOpen = config.isOrButtonOpen();
   
	   config = ConfigFileReader.getInstance();
	   taskButtonOpen = config.isTaskButtonOpen();
	   config = ConfigFileReader.getInstance();
	   conSplitButtonOpen = config.isConSplitButtonOpen();
	   config = ConfigFileReader.getInstance();
	   transiButtonOpen = config.isTransiButtonOpen();
	   config = ConfigFileReader.getInstance();
	   taskgroupButtonOpen = config.isTaskgroupButtonOpen();
	   config = ConfigFileReader.getInstance();
	   automaticButtonOpen = config.isAutomaticButtonOpen();
	   config = ConfigFileReader.getInstance();
	   joinTaskButtonOpen = config.isJoinTaskButtonOpen();
	   config = ConfigFileReader.getInstance();
	   subflowButtonOpen = config.isSubflowButtonOpen();
	   config = ConfigFileReader.getInstance();
	   conMultiButtonOpen = config.isConMultiButtonOpen();
	   config = ConfigFileReader.getInstance();
	   subSysButtonOpen = config.isSubSysButtonOpen();
	   config = ConfigFileReader.getInstance();
	   groupButtonOpen = config.isGroupButtonOpen();
	   
		   config = ConfigFileReader.getInstance();
		   Operator = config.getOperator();
		   config = ConfigFileReader.getInstance();
		   StaticBn = config.getStaticBn();
		   
		   config = ConfigFileReader.getInstance();
		   DynamicBn = config.getDynamicBn();  
		   
		   config = ConfigFileReader.getInstance();
		   isForm = config.getIsForm();
		   config = ConfigFileReader.getInstance();
		   remindOpen = config.getRemind();
		   config = ConfigFileReader.getInstance();
		   event = config.getEvent();
		   config = ConfigFileReader.getInstance();
		   isSubSys = config.getSubSys();
		   
		   config = ConfigFileReader.getInstance();
		   isDefaultTab = config.getIsDefaultTab();
		   config = ConfigFileReader.getInstance();
		   isProcessGroupID = config.getIsProcessGroupID();
		   config = ConfigFileReader.getInstance();
		   isProcessGroupName = config.getIsProcessGroupName();
		   config = ConfigFileReader.getInstance();
		   isApplication = config.getIsApplication();
		   config = ConfigFileReader.getInstance();
		   isMenuBar = config.isMenuBar();
	}
	
	/**
	 * Each switch is parsed from a String map value with Boolean.valueOf, so "TRUE" gives true
	 * while "yes", "1" or a missing key give false. Fields this method does not touch, such as
	 * mappingButtonOpen or isMenuBar, keep their declared defaults.
	 */
	private static void setServerConfig(HashMap varMap){
		if(GlobalConfig.LOGIN_TYPE){
			INITIAL_CONTEXT_FACTORY = (String)varMap.get("INITIAL_CONTEXT_FACTORY");
		}
		
		arrowButtonOpen = true;
        startButtonOpen = true;
        endButtonOpen = true;
    	andButtonOpen = Boolean.valueOf((String)varMap.get("andButtonOpen"));
    	orButtonOpen = Boolean.valueOf((String)varMap.get("orButtonOpen"));
    	taskButtonOpen = true;
    	conSplitButtonOpen = Boolean.valueOf((String)varMap.get("conSplitButtonOpen"));
    	transiButtonOpen = true;
    	taskgroupButtonOpen = Boolean.valueOf((String)varMap.get("taskgroupButtonOpen"));
    	automaticButtonOpen = Boolean.valueOf((String)varMap.get("automaticButtonOpen"));
    	joinTaskButtonOpen = Boolean.valueOf((String)varMap.get("joinTaskButtonOpen"));
    	subflowButtonOpen = Boolean.valueOf((String)varMap.get("subflowButtonOpen"));
		conMultiButtonOpen = Boolean.valueOf((String)varMap.get("conMultiButtonOpen"));
		remindOpen = Boolean.valueOf((String)varMap.get("Remind"));
		// Integer.parseInt throws NumberFormatException when Project_flag is missing or not
		// numeric. In that case projectType stays 0, as under local configuration.
		try {
			projectType = Integer.parseInt((String)varMap.get("Project_flag"));
		} catch (NumberFormatException e) {
			projectType = 0;
		}
		// distributeDefinition, superiorRight and subordinateRight are public fields with no
		// initializer, so under local configuration they stay false.
		distributeDefinition = Boolean.valueOf((String)varMap.get("distributeDefinition"));
		superiorRight = Boolean.valueOf((String)varMap.get("superiorRight"));
		subordinateRight = Boolean.valueOf((String)varMap.get("subordinateRight"));
		inBrowser = Boolean.valueOf((String)varMap.get("inBrowser"));
		isClob = Boolean.valueOf((String)varMap.get("IsClob"));
		event = Boolean.valueOf((String)varMap.get("event"));
		DBType = (String)varMap.get("DBType");
		ServerType = (String)varMap.get("ServerType");
		isForm = Boolean.valueOf((String)varMap.get("IsForm"));
        
        //operater
        Operator = Boolean.valueOf((String)varMap.get("Operator"));
        StaticBn = Boolean.valueOf((String)varMap.get("StaticBn"));
        // These keys start with a capital letter, for example "StaticGnmk" for staticGnmk, so the
        // field name cannot be used as the key.
        staticGnmk = Boolean.valueOf((String)varMap.get("StaticGnmk"));
		staticJgjc = Boolean.valueOf((String)varMap.get("StaticJgjc"));
		staticYwhj = Boolean.valueOf((String)varMap.get("StaticYwhj"));
		DynamicBn = Boolean.valueOf((String)varMap.get("DynamicBn"));
		isSubSys = Boolean.valueOf((String)varMap.get("IsSubSys"));
	}

}
