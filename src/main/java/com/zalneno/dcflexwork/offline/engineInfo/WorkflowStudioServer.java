package com.zalneno.dcflexwork.offline.engineInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowStudioServer extends WorkflowServer {
	
	/**
	 * The only public constructor. The other two are private and reached through getStudioServer.
	 */
	public WorkflowStudioServer() throws WorkflowServerException{
		super();
	}
	private WorkflowStudioServer(String hostUrl,String account,String password)
			throws WorkflowServerException {
		super(hostUrl, account, password);
	}
	/**
	 * No explicit super call, so the implicit WorkflowServer() runs and none of the arguments is
	 * kept.
	 */
	private WorkflowStudioServer(String hostUrl, String contextFactory, String account,
			String password) throws WorkflowServerException {}
	
	

	/**
	 * 得到一个流程设计中的工作流服务器，通常都是直接创建
	 * 
	 * @param hostURL
	 *            主机路径
	 * @return 工作流服务器。
	 * @throws WorkflowServerException
	 */
	public static WorkflowStudioServer getStudioServer(String hostURL)
			throws WorkflowServerException {
		// Goes through the three-argument constructor with null account and password.
		return new WorkflowStudioServer(hostURL, null, null);
	}

	/**
	 * 得到一个流程设计中的工作流服务器，通常都是直接创建
	 * 
	 * @param hostURL
	 *            主机路径
	 * @param initContextFactory
	 *            工作流容器使用PureEJB的方式连接启动的方式，如果是weblogic是
	 *            weblogic.jndi.WLInitialContextFactory，TongEasy是com.tongsoft.jndi
	 *            .TSJNDIFactory
	 * @return 工作流服务器。
	 * @throws WorkflowServerException
	 */
	public static WorkflowStudioServer getStudioServer(String hostURL,
			String initContextFactory) throws WorkflowServerException {
		// Goes through the four-argument constructor, with initContextFactory passed as
		// contextFactory.
		return new WorkflowStudioServer(hostURL, initContextFactory, null, null);
	}

	/**
	 * 得到引擎中配置的变量信息列表
	 * 
	 * @return HashMap(String(VariableConfig name), VariableConfig(包含各种详细信息))
	 * @throws WorkflowServerException
	 *             可能的异常
	 */
	public HashMap getConfigVars() throws WorkflowServerException {
		try {
			// A new empty map on each call, so callers may fill it without affecting one another.
			return new HashMap();
		} catch (Exception e) {
			// Wrapping keeps only e's message, not its stack trace.
			throw new WorkflowServerException(e);
		}
	}

	/**
	 * 根据查询条件从工作流服务器检索相关流程模板配置定义信息。
	 * 
	 * @param definitionID
	 * @param definitionName
	 * @param version
	 * 
	 * @return Collection ,ProcessDefinitionBasicData type list
	 * 
	 * @exception WorkflowServerException
	 */
	public Collection getProcessDefinitions(String definitionID, String definitionName,
			String version) throws WorkflowServerException {
		try {	
			// Returns a new empty collection whatever the filters are. None of the arguments is
			// read.
			Collection clnResult = new ArrayList();
			return (clnResult);
		} catch (Exception ex) {
			throw new WorkflowServerException(ex);
		}
	}

	/**
	 * 清空缓存。
	 * 
	 * @throws Exception
	 *             如果调用异常
	 */
	public void emptyCache() throws Exception {

	}

	/**
	 * 
	 * @param isPDVars
	 *            true的时候查询流程变量，false的时候查询任务变量 ，
	 * @throws WorkflowServerException
	 *             可能的异常
	 * @return HashMap(String(第一级的key),HashMap(String(second level key),
	 *         VariableConfig))
	 *         第一级key为流程ID,String类型，对应流程的ID,如果是进行任务变量的查找，则是：pdID:taskID;第二级key为变量ID
	 */
	public HashMap getAllGlobalPDVars(boolean isPDVars)
			throws WorkflowServerException {
		try {
			// Empty for both values of isPDVars.
			HashMap hmReturned = new HashMap();

			return hmReturned;
		} catch (Exception e) {
			throw new WorkflowServerException(e);
		}
	}

	/**
	 * 创建流程变量的配置信息
	 * 
	 * @param vars
	 *            变量的集合
	 * @throws WorkflowServerException
	 *             可能的异常
	 */
	public void createProcessDefinitionVariables(Collection vars)
			throws WorkflowServerException {

	}

	/**
	 * 将流程变量信息更新到工作流引擎中
	 * 
	 * @param PDID
	 *            流程ID
	 * @param vars
	 *            变量集合
	 * @throws WorkflowServerException
	 */
	public void updatePDDatas(String PDID, HashMap vars)
			throws WorkflowServerException {

	}

	/**
	 * 获取流程定义的表达式
	 * 
	 * @param PDID
	 *            流程ID
	 * @return String 流程定义的表达式
	 * @throws WorkflowServerException
	 *             可能的异常
	 */
	public String getPDExpr(String PDID) throws WorkflowServerException {

		// Returns null, not an empty string, for every PDID.
		String strExpr = null;
		
		return strExpr;

	}

	/**
	 * 更新任务变量数据到工作流引擎中
	 * 
	 * @param strPDIDTaskID
	 *            由流程ID+任务ID构成,如，prority_123
	 * @param vars
	 *            任务变量集,收集到的流程变量信息
	 * @throws WorkflowServerException
	 */
	public void updateTaskDatas(String strPDIDTaskID, HashMap vars)
			throws WorkflowServerException {

	}

	/**
	 * 新建流程定义表达式
	 * 
	 * @param strPDID
	 *            流程ID
	 * @param strExpr
	 *            流程的表达式
	 * @throws WorkflowServerException
	 *             可能发生的异常
	 */
	public void createPDExpr(String strPDID, String strExpr)
			throws WorkflowServerException {

	}

	/**
	 * 更新流程定义表达式
	 * 
	 * @param strPDID
	 *            流程ID
	 * @param strExpr
	 *            流程的表达式
	 * @throws WorkflowServerException
	 *             可能异常
	 */
	public void updatePDExpr(String strPDID, String strExpr)
			throws WorkflowServerException {

	}

	/**
	 * 获取指定流程的任务变量信息
	 * 
	 * @param pdID
	 *            流程ID
	 * @return HashMap 任务名称作为KEY,HashMap(任务中的变量+配置信息)为Value
	 * @throws WorkflowServerException
	 *             可能的异常
	 */
	public HashMap getTaskVariables(String pdID) throws WorkflowServerException {
		// A new empty map for any pdID.
		return new HashMap();
	}

	/**
	 * 获取指定流程的流程变量
	 * 
	 * @param PDID
	 *            流程id
	 * @return HashMap(String(流程中的各级节点名称), VariableConfig(变量配置信息))
	 * @throws WorkflowServerException
	 *             可能的异常
	 */
	public HashMap getPDVariables(String PDID) throws WorkflowServerException {
		// A new empty map for any PDID.
		return new HashMap();
	}

	/**
	 * 创建任务变量
	 * 
	 * @param vars
	 *            变量的集合
	 * @throws WorkflowServerException
	 */
	public void createTaskVariables(Collection vars)
			throws WorkflowServerException {

	}

	/**
	 * 删除流程的expr信息
	 * 
	 * @param pdID
	 *            流程ID
	 * @throws WorkflowServerException
	 *             可能的异常
	 */

	public void deletePDExpr(String pdID) throws WorkflowServerException {
	}

	/**
	 * 删除流程定义变量
	 * 
	 * @param pdID
	 *            流程ID
	 * @throws WorkflowServerException
	 *             可能的异常
	 */
	public void deleteProcessDefinitionVariable(String pdID)
			throws WorkflowServerException {
	}

	/**
	 * 删除任务变量,用于当任务被删除的时候将此任务的所有相关的变量信息进行删除
	 * 
	 * @param pdID
	 *            流程ID
	 * @param taskID
	 *            任务ID
	 * @throws WorkflowServerException
	 */
	public void deleteTaskVariable(String pdID, String taskID)
			throws WorkflowServerException {
	}

	/**
	 * 删除任务变量,用于当流程版本被删除的时候将此流程的所有相关的变量信息进行删除
	 * 
	 * @param pdID
	 *            流程ID
	 * @throws WorkflowServerException
	 */
	public void deleteTaskVariable(String pdID) throws WorkflowServerException {
	}

	/**
	 * 根据流程名称删除流程定义
	 * 
	 * @param pdname
	 *            流程名称
	 * @throws WorkflowServerException
	 *             可能的异常
	 */
	public void deleteDefinitionByPdName(String pdname)
			throws WorkflowServerException {
	}

	/**
	 * 获得流程id的唯一id号
	 * 
	 * @return long
	 * @throws WorkflowServerException
	 *             异常
	 */
	public long getNewNodeId() throws WorkflowServerException {

		// Returns 0 on every call, so successive calls give the same value.
		return 0;

	}

	/**
	 * 将流程模板输出到文件。
	 * 
	 * @param pdID
	 *            待输出的流程ID
	 * @param filePath
	 *            路径文件名
	 * 
	 * @throws WorkflowServerException
	 */
	public String exportToFile(String pdID, String filePath)
			throws WorkflowServerException {

		// Nothing is written and filePath is not read. The result is an empty string.
		return "";
	}

	/**
	 * 获取指定流程模板的可用流程实例数(未删，未完成）。
	 * 
	 * @param pdid
	 *            流程模板ID
	 * @return 可用流程实例的个数
	 * @throws WorkflowServerException
	 *             可能出现的异常
	 */
	public int getInstanceCount(String pdid) throws WorkflowServerException {
		// Returns 0 for any pdid.
		return 0;
	}

	/**
	 * 根据模板名获取指定流程模板的所有未删除的流程实例数(包括未完成和已完成的）
	 * 
	 * @param pdName
	 *            流程模板名称
	 * 
	 * @return 可用流程实例的个数
	 * 
	 * @throws WorkflowServerException
	 *             可能出现的异常
	 */
	public int getInstanceCountByPDName(String pdName)
			throws WorkflowServerException {
		return 0;
	}

	/**
	 * 获取所有子流程节点信息,返回ArrayList{HashMap},<br>
	 * <br>
	 * HashMap 包括：<br>
	 * pdid 父流程ID<br>
	 * pdname 父流程名称<br>
	 * currentversion 当前流程模板版本号<br>
	 * actid 节点ID<br>
	 * actname 节点名（子流程名称）<br>
	 * childpdid 子流程ID<br>
	 * childpdname 子流程名称<br>
	 * last 取子流程同步不同步的最后一个版本的值<br>
	 * 
	 * @return List{HashMap}
	 */
	public List getAllSubflowNodes() throws WorkflowServerException {

		try {
			List lstResult = new ArrayList();
			// A new empty list on each call.
			return lstResult;
		} catch (Exception ex) {
			throw new WorkflowServerException(ex);
		}
	}

	public Map getAllActivityMetaInfo() throws WorkflowServerException{
		try {
			// No entries are returned, and the map is new on each call.
			return new HashMap();
		} catch (Exception ex) {
			throw new WorkflowServerException(ex);
		}
	}
	/**
	 * 根据流程名称取得流程的最大版本号
	 * 
	 * @param strPdName
	 *            流程名称
	 * @return 流程的最新版本号
	 * @throws WorkflowServerException
	 *             可能的异常
	 */
	public int getPDMaxVersionByPDName(String strPdName)
			throws WorkflowServerException {
		return 0;
	}

	/**
	 * 判断指定流程是否被子流程引用
	 * 
	 * @param pdid
	 *            流程名称
	 * @return String 子流程引用情况
	 * @throws WorkflowServerException
	 *             可能的异常
	 */
	public String isDefinitionReferenceBySubFlow(String pdid)
			throws WorkflowServerException {
		// Returns an empty string for any pdid.
		return "";
	}

	/**
	 * 根據pdid得到指定ProcessDefinitionInfo
	 * 
	 * @return 流程定义信息
	 * @throws WorkflowServerException
	 */
	public ProcessDefinitionInfo getDefinitionInfoByPdID(String pdid)
			throws WorkflowServerException {
		// Returns null for any pdid, so callers must check before use.
		return null;
	}

	/**
	 * 根据流程ID获取流程和任务节点下的变量，类型为List,值为HashMap，HashMap有两对映射，分别为
	 * ActDefId->流程或任务节点ID TaskConfig->List列表（List内又有HashMap，值为如下：
	 * ATTRIBUTENAME -> 变量名称 ATTRIBUTETYPE -> 属性类型 ATTRIBUTEDESCRIPTION -> 描述
	 * ATTRIBUTEVALUE -> 变量值 VARIABLETYPE -> 变量类型 ATTRIBUTEDESIGNATION
	 * ->设计符，如果控件不是变量配置作用，则为 0，反之如果设计为变量时，则为 1 ）
	 * 
	 * @param strPDID
	 *            流程ID
	 * @return
	 * @throws WorkflowServerException
	 */
	public List getAllPDAndTaskVarByPdID(String strPDID)
			throws WorkflowServerException {
		try {
			// A new empty list for any strPDID.
			return new ArrayList();
		} catch (Exception ex) {
			throw new WorkflowServerException(ex);
		}

	}

	/**
	 * 仅仅保存流程定义，不全局、任务变量操作。
	 * 
	 * @param pdid
	 *            流程ID
	 * @param map
	 *            要保存的复杂流程定义
	 * @throws WorkflowServerException
	 *             可能的异常
	 */
	public void savePDOnly(String pdid, HashMap map)
			throws WorkflowServerException {
	}

	/**
	 * 执行引擎提供的表达式计算
	 * 
	 * @param strExpr
	 *            字符串表达式
	 * @param hmVars
	 *            引擎表达式计算所需要的变量信息
	 * @return 字符串表达式的计算结果
	 * @throws WorkflowServerException
	 */
	public Object evaluateExpr(String strExpr, HashMap hmVars)
			throws WorkflowServerException {
		// The result is always the literal text "String", not a value computed from strExpr.
		// hmVars is not read.
		return "String";
	}

	/**
	 * 根据节点号，流程模板号,子流程模板号获取子流程属性
	 * 
	 * @param nodeID
	 *            String流程节点号
	 * @param pdID
	 *            String流程ID号
	 * @param subPdID
	 *            String 子流程模板号
	 * @return String 子流程属性
	 * @throws WorkflowServerException
	 *             可能的异常
	 */
	public String getSubFlowPropertyByNodeIDPdIDSubPdID(String nodeID,
			String pdID, String subPdID) throws WorkflowServerException {
		return "";
	}

	/**
	 * 校验流程
	 * 
	 * @param strxml
	 * @return String[]
	 * @throws WorkflowServerException
	 */
	public String[] checkOrFixDefinitionXMLPass(String strxml)
			throws WorkflowServerException {
		try {
			// An array of ten null entries, so callers must check each entry for null.
			return new String[10];
		} catch (Exception ex) {
			// The stack trace is printed before wrapping because the wrapper keeps only the
			// message.
			ex.printStackTrace();
			throw new WorkflowServerException(ex);
		}

	}

	/**
	 * 校验子流程 节点
	 * 
	 * @param strxml
	 * @return String code 提示信息
	 * @throws WorkflowServerException
	 */
	public String checkSubflowNode(String strxml) throws WorkflowServerException {
		// Returns an empty string for any strxml.
		return "";
	}
	

}
