/*
 * Holds the in-memory model of one workflow process definition for a Swing designer, and passes
 * loads, saves, exports and checks to a workflow server. All definition data sits in one static
 * map that every instance shares. The map is keyed by strings such as nodes, trans, definition and
 * expr, and each instance also keeps lists of the on-screen Node and Transition objects built from
 * that data. Loading or importing fills the map through the server and then rebuilds the two
 * lists. Drawing, deleting and variable edits change both the map and the lists, and save, update
 * and export hand the map back to the server. Most public operations take their offline path only
 * when GlobalConfig.LOGIN_TYPE is false, and every variable method branches on
 * FunctionConfig.isClob(), because variables are kept either as lists or as name-keyed maps.
 */
package com.zalneno.dcflexwork.studio.processdefinition;

import com.zalneno.dcflexwork.common.ConfigFileReader;
import com.zalneno.dcflexwork.common.GlobalConfig;
import com.zalneno.dcflexwork.common.Util;
import com.zalneno.dcflexwork.offline.ActivityMetaExtendInfo;
import com.zalneno.dcflexwork.offline.LocalModelManager;
import com.zalneno.dcflexwork.offline.engineInfo.ExpressionInfo;
import com.zalneno.dcflexwork.offline.engineInfo.FormTemplateInfo;
import com.zalneno.dcflexwork.offline.engineInfo.NodeInfo;
import com.zalneno.dcflexwork.offline.engineInfo.ProcessDefinitionInfo;
import com.zalneno.dcflexwork.offline.engineInfo.RelationDataInfo;
import com.zalneno.dcflexwork.offline.engineInfo.TransitionInfo;
import com.zalneno.dcflexwork.offline.engineInfo.Variable;
import com.zalneno.dcflexwork.offline.engineInfo.WorkflowStudioServer;
import com.zalneno.dcflexwork.studio.node.Node;
import com.zalneno.dcflexwork.studio.node.NodeExtendInfo;
import com.zalneno.dcflexwork.studio.node.NodeSingle;
import com.zalneno.dcflexwork.studio.node.mapping.ObjectContainer;
import com.zalneno.dcflexwork.studio.team.Team;
import com.zalneno.dcflexwork.studio.team.TeamInfo;
import com.zalneno.dcflexwork.studio.transition.Transition;
import com.zalneno.dcflexwork.studio.transition.TransitionExtendInfo;
import com.zalneno.dcflexwork.teststudio.FunctionConfig;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ProcessDefinition
{
    /**
     * Server used for instance counts, deletion by name, export and the other pass-through queries
     * at the end of the class; both constructors assign it from Util.getWorkFlowServer().
     */
    WorkflowStudioServer       server         = null;

    /**
     * Comes from the same Util.getWorkFlowServer() call and is cast at construction, so creating
     * an instance throws ClassCastException if that call returns anything other than a
     * LocalModelManager. Every offline save, update, edit, import and node or link id allocation
     * goes through this field.
     */
    LocalModelManager          localServer    = (LocalModelManager) Util
                                                      .getWorkFlowServer();

    /**
     * Static, so every ProcessDefinition instance, including the getInstance singleton, reads and
     * writes the same definition map. Creating a new definition, importing, opening or calling
     * setM_pdHashMap replaces it for all instances. Keys used in this class are nodes, trans,
     * definition, expr, xml_map, mapping, mappingXslt, subsys, processform, nodeform and events.
     */
    private static HashMap     m_pdHashMap    = null;

    /**
     * Node components for the canvas. loadNode rebuilds the list from the stored nodes list, and
     * createNodeOffline adds to it only when a node is drawn on the canvas or in a top-level
     * container.
     */
    private ArrayList          m_nodeList     = new ArrayList();

    /**
     * Transition components paired with m_tranList's stored TransitionInfo objects;
     * deleteTransition and deleteTransitionsByNode remove from both so the two stay in step.
     */
    private ArrayList          m_tranList     = new ArrayList();

    /**
     * Definition header. setProcessDefinitionInfo keeps it equal to the map's definition entry,
     * and it is read back from that entry after an import or open.
     */
    private ProcessDefinitionInfo m_infoProcess  = null;

    /**
     * Definition id passed to the server on every save, update, edit and node or link creation,
     * and stamped on new variables. It stays null when the singleton constructor is used until
     * setM_pdID supplies it.
     */
    private String             m_pdID         = null;

    /**
     * Cleared by clearCatche.
     */
    private String             m_pdName       = null;

    //流程定义id和分组关系信息
    private RelationDataInfo   m_infoRelation = null;

    //标记是新建流程定义或者本地编辑
    private boolean            m_flagNew      = false;

    //流程定义变量常量
    private static final String ACTIVITY_VAR   = "activity-var";

    /**
     * Key inside the expr map for process variables: an ArrayList of Variable in clob mode and a
     * HashMap from name to Variable otherwise. The activity-var key above holds task variables in
     * a name-keyed HashMap.
     */
    private static final String INSTANCE_VAR   = "instance-var";

    //条件表达式常量
    private static final String CON_EXPRESSION = "conexpr";

    //多分支条件表达式常量
    private static final String MULCON_EXPRESSION = "mulconexpr";

    //条件活动id前缀常量
    private static final String ACTIVITYID_PREP = "activityid-";

    /**
     * Prefixed to a task id to form a condition expression id, e.g. task 8 gives the id exp8 in
     * setConTaskExpr.
     */
    private static final String ACTIVITYID_PREP_EXPR = "exp";

    //条件连线id前缀常量
    private static final String TRAN_ACTIVITYID_PREP = "tranactivityid-";

    //流程默认变量
    private HashMap            m_mapDefaultPDVar  = null;

    /**
     * Template task variables. PDOffline loads this map and the process-variable templates above
     * only for new definitions in non-clob mode. createTaskDefaultVars copies each template once
     * per task under a suffixed name.
     */
    private HashMap            m_mapDefaultTaskVar= null;
    
    /**
     * Cache of the process form, reloaded from the map's processform entry on every getFormInfo
     * call.
     */
    private FormTemplateInfo m_formInfo = null;

    /**
     * Sets this instance's id and prepares the shared map. For a new definition it loads default
     * variables (non-clob only), stamps them with the id, installs a fresh map with empty nodes
     * and trans lists, and returns before anything is loaded. For an existing id it only rebuilds
     * the node and link lists from whatever the shared map already holds; no definition is fetched
     * from the server here.
     */
    private void PDOffline(String pdID, boolean newFlag)
    {
        m_pdID = pdID;

        //初始化流程变量,系统默认变量
        try
        {
            // If loading the defaults throws, the catch below falls through to the load step, so a
            // failed new-definition setup loads from the existing shared map instead of getting
            // empty lists.
            if (newFlag)
            {
            	//标记只有新建的流程才需要进行以下操作
            	m_flagNew = newFlag;
                if (!FunctionConfig.isClob())
                {
                	//非clob模式时
                    m_mapDefaultPDVar = localServer.getAllGlobalPDVars(true);
                    m_mapDefaultTaskVar = localServer.getAllGlobalPDVars(false);
                    // Only the process-variable templates get the id here; task-variable copies
                    // receive it later in createTaskDefaultVars.
                    setPDID(m_mapDefaultPDVar);
                }
                // Replacing the static map discards whatever definition other instances were
                // showing.
                m_pdHashMap = new HashMap();
                ArrayList listnodes = null;
                listnodes = new ArrayList();
                m_pdHashMap.put("nodes", listnodes);

                ArrayList listtrans = null;
                listtrans = new ArrayList();
                m_pdHashMap.put("trans", listtrans);
                return;
            }
        }
        catch (Exception e)
        {
            System.out.println("load流程定义[" + m_pdID + "]变量信息出错！\r\n"
                    + e.getMessage());
            e.printStackTrace();
        }

        // Nodes are loaded before links; every caller in this class keeps that order.
        try
        {
            //初始化节点和连线信息
            loadNode();
            loadTran();
        }
        catch (Exception ex)
        {
            System.out.println("load流程定义[" + m_pdID + "]信息出错！\r\n"
                    + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Hands the id and the whole map to the local server. Failures are only printed, so savePDOnly
     * gives its caller no sign of them.
     */
    private void savePDOffline()
    {
        try
        {
            localServer.savePDOnly(m_pdID, m_pdHashMap);
            System.out.println();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Stores the list under the node id in the xml_map sub-map, and creates the shared map and the
     * sub-map when either is missing. A second call for the same node replaces the earlier list,
     * and deleteMappingInfo removes the entry when the node is deleted.
     */
    public void createXmlMapping(String nodeId, List list)
    {
        if(m_pdHashMap != null){
            HashMap listXmlMapping = null;
            if (m_pdHashMap.containsKey("xml_map"))
            {
            	listXmlMapping = (HashMap)m_pdHashMap.get("xml_map");
            }
            else
            {
            	listXmlMapping = new HashMap();
            	m_pdHashMap.put("xml_map", listXmlMapping);
            }
            listXmlMapping.put(nodeId, list);
        }else{
        	m_pdHashMap = new HashMap();
        	HashMap listXmlMapping = new HashMap();
        	m_pdHashMap.put("xml_map", listXmlMapping);
            listXmlMapping.put(nodeId, list);
        }
        
    }
    /**
     * Asks the local server to build mapping XML from the current map. saveToESB and updateToESB
     * call this after their save step, and exceptions are only printed.
     */
    public void generateMapXml()
    {
        try{
            localServer.generateMapXml(m_pdID,m_pdHashMap);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Both branches build a new header from MainFrame's current id and name and install it before
     * saving, so the saved header reflects the designer frame and not the one held here. The
     * branches differ only in whether the name goes through setProcessDefinitionName or setPdName.
     * Returns the server's message, or a fixed failure text when saving throws.
     */
    private String savePDESBOffline()
    {
    	String ret_str = "";
        try
        {
            // When no header exists yet, setProcessDefinitionInfo also creates the shared map and
            // its default process variables if the map is still null.
            if (getProcessDefinitionInfo() == null)
            {
        		MainFrame mf = MainFrame.mf;
        		ProcessDefinitionInfo pdInfo = new ProcessDefinitionInfo(MainFrame.m_strCurrPDID);
        		pdInfo.setProcessDefinitionName(MainFrame.m_strCurrPDName);
                setProcessDefinitionInfo(pdInfo);
            }
            else
            {
        		MainFrame mf = MainFrame.mf;
        		ProcessDefinitionInfo pdInfo = new ProcessDefinitionInfo(MainFrame.m_strCurrPDID);
        		pdInfo.setPdName(MainFrame.m_strCurrPDName);
                setProcessDefinitionInfo(pdInfo);
            }
            // Whatever string the server returns is passed back unchanged; the empty default above
            // is returned only if the assignment never runs and no exception occurs.
            ret_str = localServer.savePD(m_pdID,m_pdHashMap);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ret_str = "保存流程定义失败，可能存在相同名称的流程，请确认是否更新或与管理员联系";
        }
        return ret_str;
    }

    /**
     * Same shape as savePDESBOffline, but it calls updatePD and leaves the current header as it
     * is.
     */
    private String updatePDESBOffline()
    {
    	String ret_str = "";
        try
        {                
            ret_str = localServer.updatePD(m_pdID, m_pdHashMap);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ret_str = "更新流程定义失败，请确认后重试或与管理员联系";
        }
        return ret_str;
    }

    /**
     * Creates one node of the given type. The node metadata table supplies the icon and the
     * default name, and the local server supplies the new node's id. Types 20 and above become
     * Team containers and lower types become NodeSingle. A start node (type 1) also gets a process
     * variable holding the definition name, and task types get default task variables unless the
     * organisation type is 1. The component joins m_nodeList only on the canvas or in a top-level
     * container, and it is positioned at the mouse point when a Team container is given.
     */
    private void createNodeOffline(int type, MouseEvent e, Container con)
    {
        try
        {
            //标识节点加入哪个容器，如果参数为null,则视为不加入任何容器，只是加入到流程定义节点集合中,一般是在画布上直接画。
            Team team = null;
            // Only a Team container leads to positioning through addToTeam; the node constructors
            // below still receive con cast to Team.
            if (con != null && con instanceof Team)
            {
                team = (Team) con;
            }

            ActivityMetaExtendInfo info = null;
            
            // The metadata map is keyed by the node type as a string, e.g. type 3 uses key "3". A
            // type with no entry leaves info null, and the method ends in the catch without
            // creating a node.
            Map mapMeta = ConfigFileReader.getNodesMap();
            if (mapMeta != null)
            {
                info = (ActivityMetaExtendInfo) mapMeta.get(type+"");
                String img = info.getNormalIcon();
                ImageIcon nodeIcon = Util.getImageIcon(img);

                // The local server allocates the node's id for m_pdID before the component exists.
                NodeExtendInfo nodeinfo = localServer.createNode(m_pdID);
                Node node = null;
                
                // Containers are built with no ImageIcon and get their icon by name through
                // changeImageIcon; single nodes are built with the loaded ImageIcon.
                if (type >= 20)
                {
                    node = new Team(this, nodeinfo, null, (Team) con);
                    node.changeImageIcon(img);
                }
                else
                {
                    node = new NodeSingle(this, nodeinfo, nodeIcon,
                            (Team) con);
                }
                // Priority starts at 0 and the name starts as the metadata description.
                node.setType(type);

                node.setIcon(nodeIcon);

                node.setPriority(0);

                node.setName(info.getDescription());
                
                //当创建的节点是开始时默认加入一个名为URI的动态属性
                if (type == 1)
                {
                	// For a start node, the variable _taskuri_<node id> (e.g. _taskuri_5) is
                	// seeded with the definition name, and checkPdStartProperty later requires it
                	// to be non-empty. This reads the definition entry, so
                	// setProcessDefinitionInfo must have run first; otherwise pdinfo is null and
                	// the node is abandoned in the catch.
                	ProcessDefinitionInfo pdinfo = (ProcessDefinitionInfo) m_pdHashMap.get("definition");
                	String pdname = pdinfo.getProcessDefinitionName();
                	createPDVar("_taskuri_" + nodeinfo.getId(), "string", pdname);
                }
                
                //容器没有父容器，意味着是在画布上直接画
                if (con == null || ((Team) con).getParentContainer() == null)
                {
                    // This block only makes sure the shared map and its nodes list exist; nothing
                    // is added to that list in this method.
                    if (m_pdHashMap != null)
                    {
                    	ArrayList listnodes = null;
                        if (m_pdHashMap.containsKey("nodes"))
                        {
                        	listnodes = (ArrayList) m_pdHashMap.get("nodes");
                        }
                        else
                        {
                    		listnodes = new ArrayList();
                            m_pdHashMap.put("nodes", listnodes);
                        }
                    }
                    else
                    {
                        m_pdHashMap = new HashMap();
                        ArrayList listnodes = new ArrayList();
                        m_pdHashMap.put("nodes", listnodes);
                    }
                    // Only nodes with no container, or in a container without a parent, become
                    // entries of m_nodeList.
                    m_nodeList.add(node);
                }
                
                //机构类型不为1时，为任务类节点创建默认变量
                if(FunctionConfig.getOrgType() != 1)
                {
                	// Types 3, 11, 9 and 0 receive the default task variables, keyed by the node
                	// id as a string. deleteNode calls deleteTaskDefaultVars for the same four
                	// types.
                	if(type == 3 || type == 11 || type == 9 || type ==0	){
                		createTaskDefaultVars(""+node.getId());
                	}
                }
                // Positioning and insertion into the container happen last, after the type, name
                // and variables are set.
                if (team != null)
                {
                    addToTeam(node, e, (Team) con);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The comparison of the map against the stored definition is left entirely to the local
     * server.
     */
    private boolean isDirtyOffline() throws Exception
    {
        return localServer.isDirty(m_pdID, m_pdHashMap);
    }

    /**
     * 判断新建的流程定义ID是否存在.
     * 
     * @return boolean
     */
    private boolean existOffline(String pdid)
    {
        // Any server error is printed and reported as not existing.
        try
        {
            return localServer.isDefinitionExist(pdid);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Clears the new-definition flag before the save call, so the flag stays false even when the
     * save returns false or throws.
     */
    private boolean saveOffline()
    {
        try
        {
    		//标记类型为不是新建流程
        	m_flagNew = false;
	        return localServer.save(m_pdID, m_pdHashMap);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same as saveOffline, but it calls update; the flag is cleared first here as well.
     */
    private boolean updateOffline()
    {
        try
        {
    		//标记类型为不是新建流程
        	m_flagNew = false;
            return localServer.update(m_pdID, m_pdHashMap);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates a link from nodeFrom to nodeTo inside a container after two checks against that
     * container's existing links. A type 14 node may have only one outgoing link, and no two links
     * may have the same from and to nodes. A failed check shows a dialog and returns. The
     * condition flag follows cond, except that for a type 12 source a conditional link stays
     * conditional only when getTranCondition allows it. The link is always added to the container,
     * and joins m_tranList only when the container has no parent.
     */
    private void createTransitionOffline(Node nodeFrom, Node nodeTo,
            boolean cond, Container con,String type,String value)
    {
        try
        {
            // This test is true exactly when con is null, since null is never an instance of Team;
            // a non-null container of another type goes on and is cast to Team further down.
            if (con == null && !(con instanceof Team))
            {
                return;
            }
            // The info object is created before validation; when a check rejects the link, the
            // object is simply dropped.
            TransitionExtendInfo info = localServer.createTransition(m_pdID);

            // Only the current container's links are checked; isSingleLine returns false for any
            // non-Team container.
            if(nodeFrom.getType() == 14 && isSingleLine(nodeFrom.getId(),con))
            {
            	JOptionPane.showMessageDialog(MainFrame.mf,"mapping映射发出射线只能有一条！");
            	MainFrame.mf.requestFocus();
            	return;
            }
            // Direction matters: an existing link from node 3 to node 5 does not block a new link
            // from 5 to 3.
            if(isDuplicate(nodeFrom.getId(),nodeTo.getId(),con))
            {
            	JOptionPane.showMessageDialog(MainFrame.mf,"不允许重复画线！");
            	MainFrame.mf.requestFocus();
            	return;
            }
            info.setIdFrom(nodeFrom.getId());
            info.setIdTo(nodeTo.getId());

            // Condition 1 marks a conditional link and 0 an unconditional one; the type 12 rule
            // below may override this value.
            if (cond)
            {
                info.setCondition(1);
            }
            else
            {
                info.setCondition(0);
            }
            // For a multi-branch source, a conditional request is kept only when getTranCondition
            // returns true; an unconditional request always stays 0.
            if(nodeFrom.getType() == 12)
            {
            	if(cond)
                {
            		//如果结果是复选，则进行判断
            		boolean flag = getTranCondition(nodeFrom.getId(),con);
            		if(flag)
            		{
            			info.setCondition(1);
            		}
            		else
            		{
            			info.setCondition(0);
            		}
                }
            	else
            	{
            		info.setCondition(0);
            	}
            }
            
            // The condition type and value strings are stored exactly as the caller passed them.
            info.setConditionType(type);
            
            info.setConditionValue(value);

            // The component wraps the info object and is tied to this definition and to the
            // container.
            Transition tran = new Transition(info, this, (Team) con);

            //容器没有父容器，意味着是在画布上直接画
            if (((Team) con).getParentContainer() == null)
            {
                // This block only makes sure the shared map and its trans list exist; the info is
                // not added to that list here.
                if (m_pdHashMap != null)
                {
                    ArrayList listtrans = null;
                    if (m_pdHashMap.containsKey("trans"))
                    {
                    	listtrans = (ArrayList) m_pdHashMap.get("trans");
                    }
                    else
                    {
                    	listtrans = new ArrayList();
                        m_pdHashMap.put("trans", listtrans);
                    }
                }
                else
                {
                    m_pdHashMap = new HashMap();
                    ArrayList listtrans = new ArrayList();
                    m_pdHashMap.put("trans", listtrans);
                }
                
                // Only links in a container without a parent become entries of m_tranList.
                m_tranList.add(tran);
            }
            ((Team) con).addTran(tran, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * 判断节点是否已经有发出的连线
     * @param fromId
     * @param con
     * @return
     */
    private boolean isSingleLine(int fromId,Container con)
    {
    	// True as soon as any link in this container starts at fromId; links in other containers
    	// are not looked at, and a non-Team container gives false.
    	if(con instanceof Team)
        {
            Team team = (Team) con;

            List listTrans = team.getTranCompList();
            if (listTrans != null && listTrans.size() > 0)
            {
            	int size = listTrans.size();
            	Transition tran = null;
            	for(int i=0;i<size;i++)
            	{
            		tran = (Transition)listTrans.get(i);
            		if(tran.getIdFrom() == fromId)
            		{
                    	//此节点已经有连线了
            			return true;
            		}
            	}
            }
        }
    	return false;
    }
    
    /**
     * 判断是否画了一样的线
     * @param fromId
     * @param toId
     * @param con
     * @return true：已有相同起止节点的连线
     */
    private boolean isDuplicate(int fromId,int toId,Container con)
    {
    	// Linear scan of the container's links for an exact from/to pair, e.g. from 3 to 5.
    	if(con instanceof Team)
        {
            Team team = (Team) con;

            List listTrans = team.getTranCompList();
            if (listTrans != null && listTrans.size() > 0)
            {
            	int size = listTrans.size();
            	Transition tran = null;
            	for(int i=0;i<size;i++)
            	{
            		tran = (Transition)listTrans.get(i);
            		// Both ends must match; a reversed pair is not a duplicate.
            		if(tran.getIdFrom() == fromId && tran.getIdTo() == toId)
            		{
                    	//此线已经有了
            			return true;
            		}
            	}
            }
        }
    	return false;
    }
    /**
     * Evaluates an expression with the expr sub-map (variables and expressions) as context; the
     * context is null when the definition has no expr entry. A null shared map or any evaluation
     * error ends in the catch and returns null, which checkPdExpr reports as an invalid
     * expression.
     */
    private Object evaluateExprOffline(String expr)
    {
        try
        {
            HashMap map = null;
            if (m_pdHashMap.containsKey("expr"))
            {
                map = (HashMap) m_pdHashMap.get("expr");
            }
            return localServer.evaluateExpr(expr, map);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 导入流程定义文件.
     * 
     * @return String
     */
    public String ImportOffline(String strAPath) throws Exception
    {
        // Replaces the shared map with the parsed file, rebuilds the node and link lists, picks up
        // the definition header, and then reads the file again only to print its text. Always
        // returns null, and errors are printed rather than thrown despite the throws clause.
        try
        {
            // The static studio server parses the file; the map it returns becomes the shared map
            // for every instance.
            m_pdHashMap = LocalModelManager.getStudioServer().importPD(strAPath);
            loadNode();
            loadTran();
            m_infoProcess = (ProcessDefinitionInfo) m_pdHashMap
                    .get("definition");
            //测试输出导入文件
            InputStream is;
            is = new BufferedInputStream(new FileInputStream(strAPath));
            int length;
            length = is.available();
            byte[] bytes = new byte[length];
            is.read(bytes);
            String strxml = new String(bytes);
            System.out.println("导入文件内容：" + strxml);
            is.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 加载流程定义XML内容.
     * 
     * @return String
     */
    public String openPDOffline(String strcontent) throws Exception
    {
        // Same as ImportOffline, but the definition comes from XML text instead of a file, and
        // nothing is printed. Always returns null.
        try
        {
        	m_pdHashMap = LocalModelManager.getStudioServer().openPD(strcontent);
            loadNode();
            loadTran();
            m_infoProcess = (ProcessDefinitionInfo) m_pdHashMap
                    .get("definition");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    private void createNodeOnline(int type, MouseEvent e, Container con)
    {
    }

    /**
     * Same as the offline evaluation but through server; a null shared map or any error gives
     * null.
     */
    public Object evaluateExprOnline(String expr)
    {
        try
        {
            HashMap map = null;
            if (m_pdHashMap.containsKey("expr"))
            {
                map = (HashMap) m_pdHashMap.get("expr");
            }
            return server.evaluateExpr(expr, map);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * In offline mode all setup is delegated to PDOffline. In online mode only server is set, and
     * the shared map and lists are left as they are.
     */
    private ProcessDefinition(String pdID, boolean newFlag)
    {
        server = Util.getWorkFlowServer();
        if (!GlobalConfig.LOGIN_TYPE)
        {
            PDOffline(pdID, newFlag);
        }
    }

    /**
     * Empties the shared map in place rather than replacing it, so every instance, and anyone who
     * got the map from getM_pdHashMap, sees it empty. It also clears this instance's lists,
     * header, ids and group relation. m_flagNew, m_formInfo and the default-variable maps keep
     * their values.
     */
    public void clearCatche()
    {
        if (m_pdHashMap != null)
        {
            m_pdHashMap.clear();
        }
        if (m_nodeList != null)
        {
            m_nodeList.clear();
        }
        if (m_tranList != null)
        {
            m_tranList.clear();
        }
        if (m_infoProcess != null)
        {
            m_infoProcess = null;
        }
        if (m_pdID != null)
        {
            m_pdID = null;
        }
        if (m_pdName != null)
        {
            m_pdName = null;
        }
        if (m_infoRelation != null)
        {
            m_infoRelation = null;
        }
    }

    //设置流程定义ID
    private void setPDID(HashMap _pdVarMap)
    {
        // Stamps the current definition id on each template variable; PDOffline sets m_pdID before
        // calling this, and a null id only prints a message.
        if (m_pdID == null)
        {
            System.out.println("流程定义ID为空！");
            return;
        }
        if (_pdVarMap != null && _pdVarMap.size() > 0)
        {
            Set set = _pdVarMap.keySet();
            Iterator iter = set.iterator();
            Variable var = null;
            while (iter.hasNext())
            {
                // Each variable is put back under its own name; when that name equals its key,
                // this only replaces the value.
                var = (Variable) _pdVarMap.get(iter.next());
                var.setPDID(m_pdID);
                _pdVarMap.put(var.getName(),var);
            }
        }
    }

    /**
     * Rebuilds m_nodeList from the stored nodes list. Types 20 through 28 become Team containers,
     * and all other types become NodeSingle with the metadata's selected icon. The method returns
     * the list unchanged when the shared map or its nodes entry is missing, and otherwise clears
     * it first, so an empty stored list empties m_nodeList. Errors are printed, and the list then
     * holds the nodes built before the failure.
     */
    private ArrayList loadNode()
    {
        try
        {
            ArrayList listnodes = null;
            if (m_pdHashMap != null){
                listnodes = (ArrayList) m_pdHashMap
                        .get("nodes");}
            // A missing nodes entry keeps the current components instead of clearing them.
            if (listnodes == null)
                return m_nodeList;

            int recorder = listnodes.size();
                // Cleared before rebuilding so that reloading does not add the same nodes twice.
                if (!m_nodeList.isEmpty()){
                    m_nodeList.clear();}
                if (recorder > 0)
                {
                    NodeExtendInfo info = null;
                    String img = null;
                    ActivityMetaExtendInfo metainfo = null;
                    ConfigFileReader.getInstance();
                    Map mapMeta = ConfigFileReader.getNodesMap();
                    for (int i = 0; i < recorder; i++)
                    {
                        info = (NodeExtendInfo) listnodes.get(i);
                        // A stored type without a metadata entry loads with no icon.
                        metainfo = (ActivityMetaExtendInfo) mapMeta.get(info.getType()
                                + "");
                        img = metainfo != null ? metainfo.getSelectedIcon() : null;
                        Node node = null;
                        // The Team range here is 20 to 28, while createNodeOffline treats every
                        // type from 20 up as a container.
                        if (info.getType() >= 20 && info.getType() <=28)
                        {
                            node = new Team(this, info, null, null);
                        }
                        else
                        {
                            ImageIcon nodeIcon = Util.getImageIcon(img);

                            node = new NodeSingle(this, info, nodeIcon,
                                    null);
                        }
                        // Every node, container or single, then gets its icon by name; the name is
                        // null for a type with no metadata entry.
                        node.changeImageIcon(img);
    
                        m_nodeList.add(node);
                    }
                }
        }
        catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return m_nodeList;
    }

    /**
     * Wraps each stored TransitionInfo in a Transition that has no container. It follows the same
     * rules as loadNode for a missing map, a missing entry or an empty list, and callers run it
     * after loadNode.
     */
    private ArrayList loadTran()
    {
        try
        {
            ArrayList listtrans = null;
            if (m_pdHashMap != null){
                listtrans = (ArrayList) m_pdHashMap
                        .get("trans");}
            if (listtrans == null){
            	return m_tranList;
            }
            int recorder = listtrans.size();
                if (!m_tranList.isEmpty()){
                    m_tranList.clear();}
                if (recorder > 0)
                {
                    TransitionInfo info = null;
                    for (int i = 0; i < recorder; i++)
                    {
                    	info = (TransitionInfo)listtrans.get(i);
                        Transition tran = new Transition(info, this, null);
    
                        m_tranList.add(tran);
                    }
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return m_tranList;
    }

    /**
     * 仅仅保存流程定义.
     */
    public void savePDOnly() throws Exception
    {
        // Offline only; the server does the saving, and failures are printed in savePDOffline and
        // never reach this method's throws clause.
        try
        {
            if (!GlobalConfig.LOGIN_TYPE)
            {
            	savePDOffline();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * 保存流程定义到ESB环境.
     */
    public String saveToESB() throws Exception
    {
    	// Saves first and then always regenerates the mapping XML, even when the save returned a
    	// failure message.
    	String ret_str = "";
        try
        {
            if (!GlobalConfig.LOGIN_TYPE)
            {
            	ret_str = savePDESBOffline();
            	// The save's message is returned unchanged after the mapping XML step.
            	generateMapXml();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return ret_str;
    }
    public String updateToESB() throws Exception
    {
    	// Sets the frame's update flag before the update and clears it when the update returns a
    	// non-blank message, so an empty result leaves the flag set. The mapping XML is
    	// regenerated in either case.
    	String ret_str = "";
        try
        {
            if (!GlobalConfig.LOGIN_TYPE)
            {
            	MainFrame.mf.setUpdateFlag(true);
            	ret_str = updatePDESBOffline();
            	// A non-blank result is the signal for clearing the flag; updatePDESBOffline
            	// returns its own failure text when the server throws.
            	if(ret_str != null && !ret_str.trim().equals("")){
            		MainFrame.mf.setUpdateFlag(false);
            	}
            	generateMapXml();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return ret_str;
    }

    /**
     * 创建流程定义下的节点.
     */
    public void createNode(int type, MouseEvent e, Container con)
    {
        // Routes to the offline or online creation path by login type; errors are printed.
        try
        {
            if (!GlobalConfig.LOGIN_TYPE)
            {
                createNodeOffline(type, e, con);
            }
            else
            {
                createNodeOnline(type, e, con);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //获取流程定义下所有的节点信息
    public List getNodeInfoList()
    {
    	 // Returns the live stored list, not a copy, so changes by the caller change the
    	 // definition; null when the shared map is absent.
    	 List listnodes = null;
         if (m_pdHashMap != null){
             listnodes = (ArrayList) m_pdHashMap
                     .get("nodes");}
        return listnodes;
    }

    //获取流程定义下所有连线的信息
    public List getTranInfoList()
    {
    	// Live stored trans list, or null when the map or the entry is missing.
    	ArrayList listtrans = null;     
        if (m_pdHashMap != null){
        	listtrans = (ArrayList) m_pdHashMap.get("trans");
        }
        return listtrans;
    }

    //获取流程定义下所有的节点集合
    public ArrayList getNodeListAll()
    {
        return getNodeList();
    }

    private ArrayList getNodeList()
    {
        return m_nodeList;
    }

    private ArrayList getTranList()
    {
        return m_tranList;
    }

    public ProcessDefinitionInfo getProcessDefinitionInfo()
    {
        return m_infoProcess;
    }

    public void setProcessDefinitionInfo(ProcessDefinitionInfo info)
    {
        // Installs the header under the definition key. Only when the shared map does not exist
        // yet does it create the map and add the default process variables; otherwise it just
        // replaces the entry.
        m_infoProcess = info;
        Object obje = null;
        
        // createPDDefaultVars runs only on this branch, so installing a header into an existing
        // map adds no default variables.
        if(m_pdHashMap == null)
        {
            m_pdHashMap = new HashMap();
        	m_pdHashMap.put("definition", m_infoProcess);
        	createPDDefaultVars();
        }
        else
        {
        	// The old entry is removed and replaced; the value read into obje is discarded.
        	obje = m_pdHashMap.get("definition");
	        m_pdHashMap.remove("definition");
	        obje = null;
	        m_pdHashMap.put("definition", m_infoProcess);
        }
    }

    public boolean isDirty()
    {
        // Both online mode and any failure are reported as not dirty.
        try
        {
            if (!GlobalConfig.LOGIN_TYPE)
            {
                return isDirtyOffline();
            }
            else
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 判断新建是的流程定义ID是否存在.
     * 
     * @return boolean
     */
    public boolean isExist(String pdid)
    {
        // Online mode always answers false, and so does any error.
        try
        {
            if (!GlobalConfig.LOGIN_TYPE)
            {
                return existOffline(pdid);
            }
            else
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    private void addToTeam(Node node, MouseEvent e, Team con)
    {
        // Centres the node on the mouse point; e.g. a click at (100, 40) with a 60×30 node gives
        // (70, 25). setX and setY receive that value unclamped, while setLocation clamps negatives
        // to 0, so a click at (10, 5) gives (-20, -10) first and then location (0, 0).
        node.setX(e.getX() - node.getWidth() / 2);
        node.setY(e.getY() - node.getHeight() / 2);
        int locX = e.getX() - node.getWidth() / 2;
        int locY = e.getY() - node.getHeight() / 2;
        //坐标不能小于0
        if (locX < 0)
        {
            locX = 0;
        }
        if (locY < 0)
        {
            locY = 0;
        }
        // Uses the clamped coordinates computed above.
        node.setLocation(locX, locY);
        node.setName(node.getName());
        con.add(node, true);
    }

    /**
     * 获取当前流程定义id和分组信息.
     * 
     * @return RelationDataInfo
     */
    public RelationDataInfo getDefinitionGroupRelation()
    {
        return m_infoRelation;
    }

    /**
     * 设置分组关系对象.
     * 
     * @param info
     */
    public void setDefinitionGroupRelation(RelationDataInfo info)
    {
        m_infoRelation = info;
    }

    public ArrayList getCurrNodeList()
    {

        return m_nodeList;

    }

    public String getProcessDefinitionID()
    {

        return m_pdID;

    }
    public String edit()
    {
    	// Online mode returns an empty string without contacting the server.
    	if (!GlobalConfig.LOGIN_TYPE)
        {

            return editOffline();
        }
    	return "";
    }
    
    private String editOffline()
    {	
    	String str = "";
    	// Returns the local server's edit result, or an empty string when it throws.
    	try
        {
    		str = localServer.editPD(m_pdID, m_pdHashMap);
        } 
        catch (Exception e)
        {
            System.out.println("server.edit(m_pdID, m_pdHashMap) throw exception");
            e.printStackTrace();
        }
        return str;
    }
    public boolean save() throws Exception
    {
        // Online mode reports success without saving anything.
        try
        {
            if (GlobalConfig.LOGIN_TYPE)
            {
                return true;
            }
            else
            {
                return saveOffline();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    public boolean update() throws Exception
    {
        try
        {
            if (GlobalConfig.LOGIN_TYPE)
            {
                return true;
            }
            else
            {
                return updateOffline();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    public String isVarReferenceBySubflow(String varname)
    {
    	try
        {
            if (!GlobalConfig.LOGIN_TYPE)
            {
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public void createTransition(Node nodeFrom, Node nodeTo, boolean cond,
            Container con,String type,String value)
    {
        // Offline only; in online mode no link is created and nothing is reported.
        try
        {
            if (!GlobalConfig.LOGIN_TYPE)
            {
                createTransitionOffline(nodeFrom, nodeTo, cond, con,type,value);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * 判断多分支节点的新连线是否可以设为条件连线
     * @param fromID
     * @param con
     * @return
     */
    private boolean getTranCondition(long fromID,Container con)
    {
    	// Decides whether a new conditional link from a multi-branch node may stay conditional. It
    	// counts this container's existing links from that node: jTrue for condition 1 and jFalse
    	// for all others. It allows the link when there are no links yet, when none is
    	// conditional, or when exactly one is unconditional. E.g. two conditional links and none
    	// unconditional give jTrue 2 and jFalse 0, so the result is false; a non-Team container
    	// gives true.
    	boolean flag = true;
    	if(con instanceof Team)
    	{
    		Team team = (Team) con;

    		List listTrans = team.getTranCompList();
    		if (listTrans != null && listTrans.size() > 0)
    		{
    			int size = listTrans.size();
    			int jTrue  = 0;
    			int jFalse = 0;
    			Transition tran = null;
    			for(int i=0;i<size;i++)
    			{
    				tran = (Transition)listTrans.get(i);
    				if(tran.getIdFrom() == fromID)
    				{
    					if(tran.getCondition() == 1)
    					{
    						jTrue += 1;
    					}
    					else
    					{
    						jFalse += 1;
    					}
    				}
    			}
    			// Either test passing is enough; e.g. jTrue 3 with jFalse 1 still returns true.
    			if(jTrue == 0 || jFalse == 1)
    			{
    				flag = true;
    			}
    			else
    			{
    				flag = false;
    			}
    		}
    	}
    	return flag;
    }
    /**
     * 多个选择时，不设置任何线属性
     * @param fromID
     * @param con
     */
    private void setTranCondition(long fromID,Container con)
    {
    	// Sets every link in the container that starts at fromID back to unconditional; links in
    	// other containers are untouched.
    	if(con instanceof Team)
    	{
    		Team team = (Team) con;

    		List listTrans = team.getTranCompList();
    		if (listTrans != null && listTrans.size() > 0)
    		{
    			int size = listTrans.size();
    			Transition tran = null;
    			for(int i=0;i<size;i++)
    			{
    				tran = (Transition)listTrans.get(i);
    				if(tran.getIdFrom() == fromID)
    				{
    					tran.setCondition(0);
    				}
    			}
    		}
    	}
    }

    public Object evaluateExpr(String expr)
    {
        // Dispatches to the local or the online evaluator by login type; null signals failure in
        // both paths.
        try
        {
            if (!GlobalConfig.LOGIN_TYPE)
            {
                return evaluateExprOffline(expr);
            }
            else
            {
                return evaluateExprOnline(expr);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public String Import(String strAPath) throws Exception
    {
        // Offline only; the result is always null, whether the import succeeded or not.
        try
        {
            if (!GlobalConfig.LOGIN_TYPE)
            {
                return ImportOffline(strAPath);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * 创建流程定义缺省变量
     */
    private void createPDDefaultVars()
    {
    	// Copies the default process variables into the expr map's instance-var entry: appended to
    	// the list in clob mode, or put by name into the map otherwise, with the expr map and the
    	// entry created when missing. setProcessDefinitionInfo calls this only when the shared map
    	// was absent, and PDOffline fills m_mapDefaultPDVar only when isClob() is false.
    	try
        {
    		//存储所有的默认定义信息
    		if(m_mapDefaultPDVar != null && m_mapDefaultPDVar.size()>0)
    		{
    			Collection collVars = m_mapDefaultPDVar.values();
    			// The storage shape must match the mode, because every later lookup casts
    			// instance-var to ArrayList in clob mode and to HashMap otherwise.
    			if(FunctionConfig.isClob())
    			{
    				//clob 变量保存模式
    				HashMap map = null;
    				ArrayList listVar = null;

    				if (m_pdHashMap != null)
    				{
    					if (!m_pdHashMap.containsKey("expr"))
    					{
    						map = new HashMap();
    						m_pdHashMap.put("expr", map);
    					}
    					//先判断流程变量map
    					map = (HashMap)m_pdHashMap.get("expr");
    					if(!map.containsKey(INSTANCE_VAR))
    					{
    						listVar = new ArrayList();
    						map.put(INSTANCE_VAR, listVar);
    					}
    					else
    					{
    						listVar = (ArrayList)map.get(INSTANCE_VAR);
    					}
    				}
    				else
    				{
    					m_pdHashMap = new HashMap();
    					map = new HashMap();
    					m_pdHashMap.put("expr", map);
    					listVar = new ArrayList();
    					map.put(INSTANCE_VAR, listVar);
    				}
    				//加入到这个集合中去
    				listVar.addAll(collVars);
    			}
    			else
    			{
        			//非clob
                	HashMap mapVar = null;
                	HashMap map = null;
                    
                    if (m_pdHashMap != null)
                    {
                        if (!m_pdHashMap.containsKey("expr"))
                        {
                            map = new HashMap();
                            m_pdHashMap.put("expr", map);
                        }
                      //先判断流程变量map
                        map = (HashMap)m_pdHashMap.get("expr");
                        if(!map.containsKey(INSTANCE_VAR))
                        {
                        	mapVar = new HashMap();
                        	map.put(INSTANCE_VAR, mapVar);
                        }
                        else
                        {
                        	mapVar = (HashMap)map.get(INSTANCE_VAR);
                        }
                    }
                    else
                    {
                    	m_pdHashMap = new HashMap();
                    	map = new HashMap();
                        m_pdHashMap.put("expr", map);
                        mapVar = new HashMap();
                        map.put(INSTANCE_VAR, mapVar);
                    }
                    //加入到mapVar
                    mapVar.putAll(m_mapDefaultPDVar);
    			}
        	}
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * 创建节点缺省变量
     */
    private void createTaskDefaultVars(String taskid)
    {
    	// Copies every default task variable for one task, with the task id as a suffix and the
    	// definition id stamped. In non-clob mode the copies go into the activity-var map by name;
    	// in clob mode they are appended to the instance-var list. Nothing happens when no task
    	// templates were loaded.
    	try
        {
    		if(m_mapDefaultTaskVar != null && m_mapDefaultTaskVar.size()>0)
    		{
    			ArrayList listVar = null;
    			HashMap map = null;
				// Each branch prepares the target storage, creating expr and the mode's entry if
				// needed.
				if(!FunctionConfig.isClob())
    			{
    				HashMap mapTaskVar = null;
    				if (m_pdHashMap != null)
                    {
                        if (!m_pdHashMap.containsKey("expr"))
                        {
                            map = new HashMap();
                            m_pdHashMap.put("expr", map);
                        }
                        //先判断流程变量map
                        map = (HashMap)m_pdHashMap.get("expr");
                        if(!map.containsKey(ACTIVITY_VAR))
                        {
                        	mapTaskVar = new HashMap();
                        	map.put(ACTIVITY_VAR, mapTaskVar);
                        }
                        else
                        {
                        	mapTaskVar = (HashMap)map.get(ACTIVITY_VAR);
                        }
                    }
                    else
                    {
                    	m_pdHashMap = new HashMap();
                    	map = new HashMap();
                        m_pdHashMap.put("expr", map);
                        mapTaskVar = new HashMap();
                        map.put(ACTIVITY_VAR, mapTaskVar);
                    }
    				if(mapTaskVar.containsKey(taskid))
    				{
    					listVar = (ArrayList)mapTaskVar.get(taskid);
    				}
    				else
    				{
    					listVar = new ArrayList();
    				}
    			}
    			else
    			{
    				if (m_pdHashMap != null)
                    {
                        if (!m_pdHashMap.containsKey("expr"))
                        {
                            map = new HashMap();
                            m_pdHashMap.put("expr", map);
                        }
                        //先判断流程变量map
                        map = (HashMap)m_pdHashMap.get("expr");
                        if(!map.containsKey(INSTANCE_VAR))
                        {
                        	listVar = new ArrayList();
                        	map.put(INSTANCE_VAR, listVar);
                        }
                        else
                        {
                        	listVar = (ArrayList)map.get(INSTANCE_VAR);
                        }
                    }
                    else
                    {
                    	m_pdHashMap = new HashMap();
                    	map = new HashMap();
                        m_pdHashMap.put("expr", map);
                        listVar = new ArrayList();
                        map.put(INSTANCE_VAR, listVar);
                    }
    			}
                
                //按默认节点变量生成本节点的变量
            	Collection collVars = m_mapDefaultTaskVar.values();
            	Variable varget = null;
            	// The templates are read through an array snapshot of the map's values.
            	Object[] objTaskVar = collVars.toArray();
            	int size = objTaskVar.length;
            	Variable varnew = null;
        		for(int i=0;i<size;i++)
        		{
        			varget = (Variable)objTaskVar[i];
        			// Each default task variable is copied under the name defaultName_taskid, e.g.
        			// "_taskGw" for task 17 becomes "_taskGw_17". The copies are added to listVar in
        			// clob mode, or to the activity-var map by name otherwise.
        			varnew = new Variable(varget.getName()+"_"+taskid,varget.getType(),varget.getValue(),varget.getDescription());
        			// Besides the new name, the copy gets this task id and definition id and
        			// inherits the template's back, delete and edit flags.
        			varnew.setTaskID(taskid);
        			varnew.setPDID(m_pdID);
        			varnew.setIsBack(varget.getIsBack());
        			varnew.setIsDel(varget.getIsdel());
        			varnew.setIsEdit(varget.getIsEdit());
        			if(FunctionConfig.isClob())
        			{
        				listVar.add(varnew);
        			}
        			else
        			{
        				((HashMap)map.get(ACTIVITY_VAR)).put(varnew.getName(), varnew);
        			}
        		}
        	}
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * 
     * @param name
     * @param type
     * @param value
     * @return
     */
    public Variable createPDVar(String name, String type, String value)
    {
        // Adds a process variable with an empty description, creating the expr and instance-var
        // storage as needed. Names must be unique: a duplicate throws inside the try, the
        // exception is printed and null is returned. A null result therefore means the name
        // already existed or the setup failed.
        try
        {
        	//保存动态属性的表达式var
            ArrayList listInsVars = null;
            HashMap mapPDVar = null;

            HashMap map = null;

            if (m_pdHashMap != null)
            {
                if (!m_pdHashMap.containsKey("expr"))
                {
                    map = new HashMap();
                    m_pdHashMap.put("expr", map);
                }
                //先判断流程变量map
                map = (HashMap)m_pdHashMap.get("expr");
                // The storage created or fetched depends on the mode, so exactly one of
                // listInsVars and mapPDVar is set afterwards.
                if(!map.containsKey(INSTANCE_VAR))
                {
                	if(FunctionConfig.isClob())
                	{
                		listInsVars = new ArrayList();
                    	map.put(INSTANCE_VAR, listInsVars);
                	}
                	else
                	{
                		mapPDVar = new HashMap();
                    	map.put(INSTANCE_VAR, mapPDVar);
                	}
                }
                else
                {
                	if(FunctionConfig.isClob())
                	{
                		listInsVars = (ArrayList)map.get(INSTANCE_VAR);
                	}
                	else
                	{
                		mapPDVar = (HashMap)map.get(INSTANCE_VAR);
                	}
                }
                
            }
            else
            {
                m_pdHashMap = new HashMap();
                map = new HashMap();
                m_pdHashMap.put("expr", map);
                if(FunctionConfig.isClob())
            	{

                	listInsVars = new ArrayList();
                	map.put(INSTANCE_VAR, listInsVars);
            	}
            	else
            	{
            		mapPDVar = new HashMap();
                	map.put(INSTANCE_VAR, mapPDVar);
            	}
            }
            Variable info = new Variable(name, type, value, "");
            //初始化流程定义id
            info.setPDID(m_pdID);
    		//确保变量名称不能相同
    		if(FunctionConfig.isClob())
	    	{
    			// Clob mode checks names with a linear scan; the map branch below uses containsKey
    			// on the name.
    			if(isVarIsExist(name,listInsVars))
    			{
    				throw new Exception("流程变量 [" + name + "] 已存在，不能创建！");
    			}
    			else
    			{
    				listInsVars.add(info);
    			}
	    	}
    		else
    		{
    		    // In map mode the key is the name, so a second variable of the same name could
    		    // only replace the first, and that is why it is rejected here.
    		    if(mapPDVar.containsKey(name))
                {
                    throw new Exception("流程变量 [" + name + "] 已存在，不能创建！");
                }
                else
                {
                    mapPDVar.put(name, info);
                }
    		}

            return info;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 向流程定义中创建新流程变量
     * 
     * @return Variable
     */
    public Variable createPDVar(String name, String type, Object value, String desc)
    {
        // Same as the three-argument form, but with an Object value and a description from the
        // caller.
        try
        {
            //保存动态属性的表达式var
            ArrayList listInsVars = null;
            //非clob模式
            HashMap mapPDVar = null;

            HashMap map = null;

            if (m_pdHashMap != null)
            {
                if (!m_pdHashMap.containsKey("expr"))
                {
                    map = new HashMap();
                    m_pdHashMap.put("expr", map);
                }
                //先判断流程变量map
                map = (HashMap)m_pdHashMap.get("expr");
                if(!map.containsKey(INSTANCE_VAR))
                {
                	if(FunctionConfig.isClob())
                	{
                		listInsVars = new ArrayList();
                    	map.put(INSTANCE_VAR, listInsVars);
                	}
                	else
                	{
                		mapPDVar = new HashMap();
                    	map.put(INSTANCE_VAR, mapPDVar);
                	}
                }
                else
                {
                	if(FunctionConfig.isClob())
                	{
                		listInsVars = (ArrayList)map.get(INSTANCE_VAR);
                	}
                	else
                	{
                		mapPDVar = (HashMap)map.get(INSTANCE_VAR);
                	}
                }
            }
            else
            {
                m_pdHashMap = new HashMap();
                map = new HashMap();
                m_pdHashMap.put("expr", map);
                if(FunctionConfig.isClob())
            	{
                	listInsVars = new ArrayList();
                	map.put(INSTANCE_VAR, listInsVars);
            	}
            	else
            	{
            		mapPDVar = new HashMap();
                	map.put(INSTANCE_VAR, mapPDVar);
            	}
            }

            Variable info = new Variable(name, type, value, desc);
            //初始化流程定义id
            info.setPDID(m_pdID);
    		//确保变量名称不能相同
    		if(FunctionConfig.isClob())
	    	{
    			if(isVarIsExist(name,listInsVars))
    			{
    				throw new Exception("流程变量 [" + name + "] 已存在，不能创建！");
    			}
    			else
    			{
    				listInsVars.add(info);
    			}
	    	}
    		else
    		{
    			if(mapPDVar.containsKey(name))
    			{
    				throw new Exception("流程变量 [" + name + "] 已存在，不能创建！");
    			}
    			else
    			{
    				mapPDVar.put(name, info);
    			}
    		}

            return info;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    
	private boolean isVarIsExist(String varName, ArrayList listVar)
	{
		// A null or blank name counts as not existing; otherwise the names are compared exactly
		// and case-sensitively, one by one.
		if (varName == null || "".equals(varName.trim()))
		{
			return false;
		}
		if (listVar == null || listVar.size() == 0)
		{
			return false;
		}
		int size = listVar.size();
		Variable info = null;
		for (int i = 0; i < size; i++)
		{
			info = (Variable) listVar.get(i);
			if (info.getName().equals(varName))
			{
				return true;
			}
		}
		return false;
	}
    
    /**
     * 向流程定义中创建新节点变量
     * 
     * @return Variable
     */
    public Variable createTaskVar(String taskID,String name, String type, String value)
    {
    	// In clob mode a task variable is stored as an ordinary process variable under the given
    	// name, with no task id set. Otherwise it goes into the activity-var map keyed by name
    	// with the task id set, and it replaces any existing variable of that name without the
    	// duplicate check that createPDVar applies.
    	if(FunctionConfig.isClob())
    	{
    		//clob 变量保存模式
    		return createPDVar(name, type, value);
    	}
    	else
    	{
    		//非clob模式，存储节点变量
			try
			{
			    HashMap mapTaskVars = null;
			    HashMap map = null;
			    if(m_pdHashMap != null)
			    {
			    	if (!m_pdHashMap.containsKey("expr"))
	                {
	                    map = new HashMap();
	                    m_pdHashMap.put("expr", map);
	                }
	                //先判断流程变量map
	                map = (HashMap)m_pdHashMap.get("expr");
	                if(!map.containsKey(ACTIVITY_VAR))
	                {
	                	mapTaskVars = new HashMap();
	                	map.put(ACTIVITY_VAR, mapTaskVars);
	                }
	                else
	                {
	                	mapTaskVars = (HashMap)map.get(ACTIVITY_VAR);
	                }
			    }
			    else
			    {
			    	m_pdHashMap = new HashMap();
			    	map = new HashMap();
	                m_pdHashMap.put("expr", map);
	                mapTaskVars = new HashMap();
	                map.put(ACTIVITY_VAR, mapTaskVars);
			    }

				Variable info = new Variable(name, type, value, "");
				//初始化流程定义id和变量属于哪个节点
				info.setPDID(m_pdID);
				info.setTaskID(taskID);
				mapTaskVars.put(name,info);
		
		        return info;
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
			return null;
    	}
    }
    
    /**
     * 向流程定义中创建新节点变量
     * 
     * @return Variable
     */
    public Variable createTaskVar(String taskID,String name, String type,Object value, String desc)
    {
    	// Same as the four-argument form, with an Object value and a description; the clob path
    	// goes through the four-argument createPDVar.
    	if(FunctionConfig.isClob())
    	{
    		//clob 变量保存模式
    		return createPDVar(name, type, value,desc);
    	}
    	else
    	{
    		//非clob模式，存储节点变量
			try
			{
			    HashMap mapTaskVars = null;
			    
			    HashMap map = null;
			    if(m_pdHashMap != null)
			    {
			    	if (!m_pdHashMap.containsKey("expr"))
	                {
	                    map = new HashMap();
	                    m_pdHashMap.put("expr", map);
	                }
	                //先判断流程变量map
	                map = (HashMap)m_pdHashMap.get("expr");
	                if(!map.containsKey(ACTIVITY_VAR))
	                {
	                	mapTaskVars = new HashMap();
	                	map.put(ACTIVITY_VAR, mapTaskVars);
	                }
	                else
	                {
	                	mapTaskVars = (HashMap)map.get(ACTIVITY_VAR);
	                }
			    }
			    else
			    {
			    	m_pdHashMap = new HashMap();
			    	map = new HashMap();
	                m_pdHashMap.put("expr", map);
	                mapTaskVars = new HashMap();
	                map.put(ACTIVITY_VAR, mapTaskVars);
			    }

				Variable info = new Variable(name, type, value, desc);
				//初始化流程定义id和变量属于哪个节点
				info.setPDID(m_pdID);
				info.setTaskID(taskID);
				mapTaskVars.put(name,info);
		
		        return info;
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
			return null;
    	}
    }
    
	/**
	 * 删除节点及其关联信息
	 * 
	 * @param node
	 */
	public void deleteNode(Node node) {
		// Removes a node and everything attached to it, in this order: default task variables for
		// types 3, 11, 9 and 0; condition expressions for types 8 and 12, and the type-8 condition
		// entry for types 14, 1 and 2; mapping data for types 14, 1 and 2; every link touching the
		// node; the subsystem configuration. Last, the component leaves its container, its info
		// leaves the stored nodes list and the component leaves m_nodeList. A null node does
		// nothing.
		if (node != null) {

			NodeInfo nodeinfo = node.getNodeInfo();
			int type = nodeinfo.getType();
			// 如果在流程中删除系统定义变量的生成表达式
			if (type == 3 || type == 11 || type == 9 || type == 0) {
				deleteTaskDefaultVars("" + nodeinfo.getID());
			}
			// Type 12 removes every multi-branch expression leaving the node, and type 8 removes
			// its single condition expression.
			if (type == 8 || type == 12 || type == 14 || type == 1|| type == 2) {
				if (type == 8 || type == 12) {
					deleteTaskExprByTaskID("" + nodeinfo.getID(), type);
				}
				if (type == 14 || type == 1 || type == 2) {
					// type is set to 8 for the call so that a condition expression keyed by this
					// node id is removed, and then restored so the mapping check below still sees
					// 14, 1 or 2.
					int name = type;
					type = 8;
					deleteTaskExprByTaskID("" + nodeinfo.getID(), type);
					type = name;
				}
			}
			// Mapping data is removed only for the same three types as above.
			if(type == 14 || type == 1 || type == 2)
			{
				//删除mapping信息
				deleteMappingInfo("" + nodeinfo.getID());
			}
			// 删除与该节点的连线
			deleteTransitionsByNode(node);
			deleteTaskAlarm(node);
			
			//删除协同子系统配置信息
			deleteSubSysConfig(""+node.getId());
			
			// deleteTransitionsByNode looks up links through the node's parent container, so it
			// runs while the node is still in that container.
			if (node.getParentContainer() != null)
            {
                List nodes = node.getParentContainer().getNodeCompList();
                if (nodes != null && nodes.size() > 0)
                {
                	node.getParentContainer().remove(node);
                }
            }

			if (m_pdHashMap != null) {
				ArrayList listnodes = (ArrayList) m_pdHashMap.get("nodes");
				// The stored info is removed by equality from the nodes list; this assumes the
				// shared map has a nodes entry.
				listnodes.remove(nodeinfo);
			}
			m_nodeList.remove(node);
			
			nodeinfo = null;
			node = null;
		}
	}

	/**
	 * 节点定时,超时,重试信息的清理入口，目前没有实际的删除操作
	 * 
	 * @param node
	 */
	private void deleteTaskAlarm(Node node)
	{
		try
		{
			String taskid = Integer.toString(node.getId());
			int type = node.getType();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 删除与某个节点有关的所有连线
	 * 
	 * @param node
	 */
	private void deleteTransitionsByNode(Node node)
	{
		// Removes every link whose from or to node is this node, first from the node's container
		// and then from m_tranList and the stored trans list. Both loops run backwards, so each
		// removal shifts only positions already visited.
		try
		{
			//删除容器关联的连线
			if (node.getParentContainer() != null)
            {
                List trans = node.getParentContainer().getTranCompList();
                if (trans != null && trans.size() > 0)
                {
                	Transition tran = null;
                    int size = trans.size();
                    // Index-based backward loop: removing position i leaves positions 0 to i-1,
                    // which are still to be checked, where they were.
                    for(int i = size - 1;i>=0;i--)
                    {
                    	tran = (Transition)trans.get(i);
                        if(node.equals(tran.getFromNode()) || node.equals(tran.getToNode()))
                        {
                        	node.getParentContainer().removeTran(tran);
                        }
                    }
                }
            }

			// When the shared map is absent, the stored-list removals go to this empty throwaway
			// list.
			ArrayList listtrans = new ArrayList();
			if (m_pdHashMap != null)
			{
				listtrans = (ArrayList) m_pdHashMap.get("trans");
			}
			Transition tran = null;
			//删除流程定义中连线
			int size = m_tranList.size();
			for (int i = size - 1; i >= 0; i--)
			{
				tran = (Transition) m_tranList.get(i);
				if (node.equals(tran.getFromNode())
						|| node.equals(tran.getToNode()))
				{
					m_tranList.remove(i);
					listtrans.remove(tran.getTransitionInfo());
				}
			}
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 删除某节点关联的表达式信息(条件表达式和多分支条件表达式)
	 * 
	 * @param taskid
	 * @param type
	 */
	public void deleteTaskExprByTaskID(String taskid, int type)
	{
		// Type 8 removes the first condition expression whose activity id equals taskid and stops.
		// Type 12 removes every multi-branch expression whose from id equals taskid, scanning
		// backwards. Any other type, a null map or a missing expr entry does nothing.
		if (m_pdHashMap == null)
			return;
		HashMap map = (HashMap) m_pdHashMap.get("expr");
		if (map == null)
			return;

		if (type == 8)
		{
			//条件节点
			if (!map.containsKey(CON_EXPRESSION))
				return;
			ArrayList listConexprs = (ArrayList) map.get(CON_EXPRESSION);
			int size = listConexprs.size();
			ExpressionInfo info = null;
			for (int i = 0; i < size; i++)
			{
				info = (ExpressionInfo) listConexprs.get(i);
				if (taskid.equals(info.getActivityID()))
				{
					listConexprs.remove(i);
					return;
				}
			}
		} else if (type == 12)
		{
			//多分支节点
			if (!map.containsKey(MULCON_EXPRESSION))
				return;
			ArrayList listMulConexprs = (ArrayList) map.get(MULCON_EXPRESSION);
			int size = listMulConexprs.size();
			ExpressionInfo info = null;
			// Scans backwards because several entries can match and each removal shifts later
			// items.
			for (int i = size - 1; i >= 0; i--)
			{
				info = (ExpressionInfo) listMulConexprs.get(i);
				if (taskid.equals(info.getFromID()))
				{
					listMulConexprs.remove(i);
				}
			}
		}
	}
	//删除条件表达式
	public void deleteConTaskExpr(String taskid)
	{
		// Removes at most one condition expression, the first whose activity id equals taskid; a
		// missing map or entry does nothing.
		if(m_pdHashMap == null)
			return ;
		if (!m_pdHashMap.containsKey("expr"))
			return ;
		HashMap map = (HashMap)m_pdHashMap.get("expr");
		if(!map.containsKey(CON_EXPRESSION))
		{
			return;
		}
		ArrayList listConexprs = (ArrayList)map.get(CON_EXPRESSION);
		int size = listConexprs.size();
		ExpressionInfo info = null;
		for(int i=0;i<size;i++)
		{
			info = (ExpressionInfo)listConexprs.get(i);
			if(taskid.equals(info.getActivityID()))
			{
				listConexprs.remove(i);
				return;
			}
		}
	}
	//删除多分支条件表达式
	public void deleteMulConTaskExpr(String taskid,String toID)
	{
		// Removes the one multi-branch expression for this from/to pair, e.g. from "4" to "9",
		// stopping at the first match found scanning from the end.
		if(m_pdHashMap == null)
			return ;
		if (!m_pdHashMap.containsKey("expr"))
			return ;
		HashMap map = (HashMap)m_pdHashMap.get("expr");
		if(!map.containsKey(MULCON_EXPRESSION))
		{
			return;
		}
		ArrayList listMulConexprs = (ArrayList)map.get(MULCON_EXPRESSION);
		int size = listMulConexprs.size();
		ExpressionInfo info = null;
		for(int i=size-1;i>=0;i--)
		{
			info = (ExpressionInfo)listMulConexprs.get(i);
			if(taskid.equals(info.getFromID()))
			{
				if(toID.equals(info.getToID()))
				{
					listMulConexprs.remove(i);
					return;
				}
			}
		}
	}
    /**
     * 删除节点缺省变量
     */
    private void deleteTaskDefaultVars(String taskid)
    {
    	// Deletes fifteen fixed process-variable names of the form _task<Name>_<taskid>, e.g.
    	// _taskGw_17 for task 17. The list is fixed here and does not depend on which template
    	// variables were actually copied, and deletePDVar skips any name that is absent.
    	try
        {
    		if(m_pdHashMap == null)
                return ;
			deletePDVar("_taskJgjc_" + taskid);
    		deletePDVar("_taskLimitation_" + taskid);
    		deletePDVar("_taskXz_" + taskid);
    		deletePDVar("_taskYwhj_" + taskid);
    		deletePDVar("_taskYwmk_" + taskid);
    		deletePDVar("_taskGw_" + taskid);
    		deletePDVar("_taskIsAllSign_" + taskid);
    		
    		deletePDVar("_taskJgzs_" + taskid);
    		deletePDVar("_taskLczs_" + taskid);
    		deletePDVar("_taskHqrs_" + taskid);
    		deletePDVar("_taskJgbq_" + taskid);
    		deletePDVar("_taskIsFinalNode_" + taskid);
    		
    		deletePDVar("_taskUserList_" + taskid);
    		deletePDVar("_taskZrqxzbz_" + taskid);
    		deletePDVar("_taskHqtgl_" + taskid);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * 删除流程变量
     */
    public void deletePDVar(String name)
    {
    	// Removes a variable by name from the instance-var storage only: the first match in the
    	// clob list, or the map entry otherwise. A missing shared map, expr entry or instance-var
    	// entry means there is nothing to delete.
    	try
        {
    		if(m_pdHashMap == null)
                return ;
        	//保存动态属性的表达式var
            ArrayList listInsVars = null;
            //非clob模式
            HashMap mapInsVars = null;

            HashMap map = null;
        	if (m_pdHashMap != null)
            {
                if (!m_pdHashMap.containsKey("expr"))
                {
                    return;
                }
                //先判断流程变量map
                map = (HashMap)m_pdHashMap.get("expr");
                if(map == null)
                	return ;
                if(!map.containsKey(INSTANCE_VAR))
                {
                	return ;
                }
                else
                {
                	// The mode picks the storage shape: list scan with removal of the first match
                	// in clob mode, keyed removal otherwise.
                	if(FunctionConfig.isClob())
                	{
                		listInsVars = (ArrayList)map.get(INSTANCE_VAR);
                		int size = listInsVars.size();
                		Variable info = null;
                		for(int i=0;i<size;i++)
                		{
                			info = (Variable)listInsVars.get(i);
                			if(name.equals(info.getName()))
                			{
                				listInsVars.remove(i);
                				info = null;
                				return ;
                			}
                		}
                	}
                	else
                	{
                		mapInsVars = (HashMap)map.get(INSTANCE_VAR);
                    	if(mapInsVars.containsKey(name))
                    	{
                    		mapInsVars.remove(name);
                    	}
                    	return ;
                	}
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
	public void deleteTransition(Transition tran)
	{
		// For a conditional link (condition 1) it first drops the multi-branch expression for the
		// link's from/to pair, then removes the link from its container, the stored trans list and
		// m_tranList. Errors are printed, and any steps already done stay done.
		try
		{
			TransitionInfo traninfo = tran.getTransitionInfo();
			// Only conditional links can own a multi-branch expression, so unconditional links
			// skip this lookup.
			if(traninfo.getCondition() == 1)
			{
				//删除多分支条件表达式
				deleteMulConTaskExpr("" + traninfo.getIdFrom(),"" + traninfo.getIdTo());
			}
			if (tran.getParentContainer() != null)
	        {
	            List trans = tran.getParentContainer().getTranCompList();
	            if (trans != null && trans.size() > 0)
	            {
	            	tran.getParentContainer().removeTran(tran);
	            }
	        }
			
			if (m_pdHashMap != null)
			{
				ArrayList listtrans = (ArrayList) m_pdHashMap.get("trans");
				listtrans.remove(traninfo);
			}
			m_tranList.remove(tran);
			traninfo = null;
			tran = null;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * 删除节点mapping中转信息
	 * @param id
	 */
	public void deleteMappingInfo(String id)
	{
		//mapping界面删除节点时 同步删除中转数据
		if(id == null)
			return ;
		// Clears all mapping data for one node id: its mapping and xml_map entries, and every
		// mappingXslt entry whose key starts with the id before the first @, e.g. key "12@out" for
		// id "12". A null id does nothing.
		if(m_pdHashMap != null && m_pdHashMap.containsKey("mapping"))
		{
	      	HashMap map = (HashMap)m_pdHashMap.get("mapping");
			if(map != null && map.containsKey(id))
			{
				map.remove(id);
			}
		}
		if(m_pdHashMap != null)
		{
			HashMap listXmlMapping = null;
			if (m_pdHashMap.containsKey("xml_map"))
            {
            	listXmlMapping = (HashMap)m_pdHashMap.get("xml_map");
            	listXmlMapping.remove(id);
            }
			// Each mappingXslt key is matched on the part before its first @.
			if (m_pdHashMap.containsKey("mappingXslt"))
            {
            	HashMap nodeMap = null;
            	nodeMap = (HashMap)m_pdHashMap.get("mappingXslt");
            	Iterator iterator = nodeMap.keySet().iterator();
            	//键的格式为 节点id@其他标识
            	while(iterator != null && iterator.hasNext())
            	{
            		String str = (String)iterator.next();
            		// A key with no @ is compared as a whole.
            		String[] name = str.split("@");
            		if(id.equals(name[0]))
            		{
            			//删除
            			nodeMap.remove(str);
            			// The key iterator restarts after each removal, because removing through
            			// the map while a HashMap iterator is live makes that iterator's next call
            			// throw ConcurrentModificationException.
            			iterator = nodeMap.keySet().iterator();
            		}
            	}
            }
		}
	}
	/**
	 * 获取流程定义下所有的变量
	 * @return List
	 */
	public List getAllPDVars()
	{
		// Lists process variables only. In clob mode task copies share the instance-var list, so
		// names beginning with _task are left out. In non-clob mode all instance-var values are
		// returned, since the task-variable methods store under activity-var. Returns a new list,
		// or null when the map, expr or instance-var entry is missing.
		try
		{
			if(m_pdHashMap == null)
	            return null;
			if (!m_pdHashMap.containsKey("expr"))
                return null;
			HashMap map = null;
			map = (HashMap)m_pdHashMap.get("expr");
            if(!map.containsKey(INSTANCE_VAR))
            {
            	return null;
            }
            ArrayList listRet = new ArrayList();
            if(FunctionConfig.isClob())
            {
            	//clob 变量保存模式
            	ArrayList listPDVar = (ArrayList)map.get(INSTANCE_VAR);
            	//不要任务变量
            	int size = listPDVar.size();
            	Variable var = null;
            	for(int i=0;i<size;i++)
            	{
            		var = (Variable)listPDVar.get(i);
            		// indexOf returning 0 means the name starts with _task, e.g. _taskGw_17;
            		// _taskuri_5 from a start node is also dropped.
            		if(var.getName().indexOf("_task") != 0)
            		{
            			listRet.add(var);
            		}
            	}
            }
            else
            {
            	//非clob模式
            	HashMap mapPDVar = (HashMap)map.get(INSTANCE_VAR);
				listRet.addAll(mapPDVar.values());
            }
			
			return listRet;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	public List getAllPDAndTaskVars()
	{
		// In clob mode this returns the live instance-var list itself, so changes by the caller
		// change the stored variables. Otherwise it returns a new list with the instance-var
		// values followed by the activity-var values. The result is null when instance-var is
		// missing, even if activity-var has entries.
		try
		{
			if(m_pdHashMap == null)
	            return null;
			if (!m_pdHashMap.containsKey("expr"))
                return null;
			HashMap map = null;
			map = (HashMap)m_pdHashMap.get("expr");
            if(!map.containsKey(INSTANCE_VAR))
            {
            	return null;
            }
            ArrayList listRet = new ArrayList();
            // The empty list created above is replaced by the stored list in clob mode.
            if(FunctionConfig.isClob())
            {
            	//clob 变量保存模式
            	listRet = (ArrayList)map.get(INSTANCE_VAR);
            }
            else
            {
            	//非clob模式
            	HashMap mapPDVar = (HashMap)map.get(INSTANCE_VAR);
            	listRet.addAll(mapPDVar.values());
            	if(map.containsKey(ACTIVITY_VAR))
                {
                    listRet.addAll(((HashMap)map.get(ACTIVITY_VAR)).values());
                }
            }
			
			return listRet;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取流程定义下所有节点变量
	 * @return List 
	 */
	public List getAllTaskVars()
	{
		// Requires an activity-var entry. In clob mode the entry is returned cast as a list;
		// otherwise its values are copied into a new list. Missing storage gives null.
		try
		{
			if(m_pdHashMap == null)
	            return null;
			if (!m_pdHashMap.containsKey("expr"))
                return null;
			HashMap map = (HashMap)m_pdHashMap.get("expr");
			if(!map.containsKey(ACTIVITY_VAR))
            {
            	return null;
            }
			if(FunctionConfig.isClob())
			{
				//clob 变量保存模式
				return (ArrayList)map.get(ACTIVITY_VAR);
			}
			else
			{
				HashMap task_map = (HashMap)map.get(ACTIVITY_VAR);
                return new ArrayList(task_map.values());
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}

    /**
     * 获取流程定义下的流程变量.
     * 
     * @return Variable
     */
    public Variable getPDVar(String varName)
    {
        // Finds a process variable by exact name: a linear scan in clob mode, a map lookup
        // otherwise. Null when it is absent or the storage is missing.
        try
        {
            if(m_pdHashMap == null)
                return null;
            if (!m_pdHashMap.containsKey("expr"))
                return null;
            HashMap map = null;
            map = (HashMap)m_pdHashMap.get("expr");
            if(!map.containsKey(INSTANCE_VAR))
            {
                return null;
            }
			if(FunctionConfig.isClob())
            {
            	//clob 变量保存模式
            	ArrayList listInsVars = (ArrayList)map.get(INSTANCE_VAR);
        		int size = listInsVars.size();
        		Variable info = null;
        		for(int i=0;i<size;i++)
        		{
        			info = (Variable)listInsVars.get(i);
        			if(varName.equals(info.getName()))
        			{
        				return info;
        			}
        		}
        		return null;
            }
            else
            {
            	//非clob模式
            	HashMap mapInsVars = (HashMap)map.get(INSTANCE_VAR);
            	if(!mapInsVars.containsKey(varName))
            	{
            		return null;
            	}
            	
            	Object info = mapInsVars.get(varName);
                return (Variable)info;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Inserts or updates a process variable. An existing variable gets the new value and
     * description but keeps its type; otherwise a new variable is created with the given type.
     * Unlike createPDVar it never rejects a name and does not stamp the definition id on new
     * variables. The shared map, expr and instance-var storage are created as needed.
     */
    public void setPDVar(String varName,String type,Object value ,String desc){
        try
        {
            if (m_pdHashMap == null){
            	m_pdHashMap = new HashMap();
            }
            HashMap map = null;
            if (m_pdHashMap.containsKey("expr"))
                map = (HashMap) m_pdHashMap.get("expr");
            else{
                map = new HashMap();
                m_pdHashMap.put("expr", map);
            }
            
            HashMap mapInsVars = null;
            ArrayList listInsVars = null;
            if (!map.containsKey(INSTANCE_VAR))
            {
            	if(FunctionConfig.isClob())
            	{
            		listInsVars = new ArrayList();
                	map.put(INSTANCE_VAR, listInsVars);
            	}
            	else
            	{
            		mapInsVars = new HashMap();
                	map.put(INSTANCE_VAR, mapInsVars);
            	}
            }
            else
            {
            	if(FunctionConfig.isClob())
            	{
            		listInsVars = (ArrayList) map.get(INSTANCE_VAR);
            	}
            	else
            	{
            		mapInsVars = (HashMap) map.get(INSTANCE_VAR);
            	}
            }
            Variable info = null;
            boolean find = false;
            if(FunctionConfig.isClob())
            {
            	//clob 变量保存模式
        		int size = listInsVars.size();
        		for(int i=0;i<size;i++)
        		{
        			info = (Variable)listInsVars.get(i);
        			if(varName.equals(info.getName()))
        			{
        				find = true;
        				break;
        			}
        		}
            }
            else
            {
            	find = mapInsVars.containsKey(varName);
            	info = (Variable)mapInsVars.get(varName);
            }
            
            // find is true only when a variable of exactly this name was located, so info is
            // non-null here.
            if(find)
            {
            	info.setValue(value);
            	info.setDescription(desc);
            }
            else
            {
            	// The new variable gets no definition or task id.
            	Variable var = new Variable(varName,type,value);
            	var.setDescription(desc);
            	if(FunctionConfig.isClob())
            	{
            		listInsVars.add(var);
            	}
            	else
            	{
            		mapInsVars.put(varName, var);
            	}
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * 获取流程定义下的节点变量.
     * 
     * @return Variable
     */
    public Variable getTaskVar(String taskID, String varName)
    {
        // Clob mode delegates to getPDVar by name. Otherwise it looks in the activity-var map by
        // varName alone, since taskID is not part of the lookup, so the name must be the full
        // stored key, e.g. _taskGw_17.
        if(FunctionConfig.isClob())
        {
        	//clob 变量保存模式
        	return getPDVar(varName);
        }
        else
        {
        	//非clob模式
            try
            {
                if (m_pdHashMap == null)
                {
                	m_pdHashMap = new HashMap();
                }
                HashMap map = null;
                if (!m_pdHashMap.containsKey("expr"))
                    return null;
                    //先判断流程变量map
                map = (HashMap) m_pdHashMap.get("expr");
                if (!map.containsKey(ACTIVITY_VAR))
                {
                    return null;
                }
            	HashMap mapTaskVars = null;
            	if (!map.containsKey(ACTIVITY_VAR))
                {
                	return null;
                }
            	mapTaskVars = (HashMap)map.get(ACTIVITY_VAR);
            	// A missing key gives null; no variable is created here.
            	if(!mapTaskVars.containsKey(varName))
            	{
            		return null;
            	}
                return (Variable)mapTaskVars.get(varName);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return null;
    }
    /**
     * In clob mode this is setPDVar under varName. In non-clob mode an entry whose key equals
     * varName is updated in place; otherwise a new variable is created under
     * _task<varName>_<taskID>, e.g. varName Gw with task 17 gives _taskGw_17.
     */
    public void setTaskVar(String taskID, String varName, String type, Object value, String desc)
    {
    	if(FunctionConfig.isClob())
    	{
    		//clob 变量保存模式
            setPDVar(varName,type,value,desc);
    	}
    	else
    	{
    		//非clob模式
    		try
            {
                if (m_pdHashMap == null){
                	m_pdHashMap = new HashMap();
                }
                HashMap map = null;
                if (m_pdHashMap.containsKey("expr"))
                    map = (HashMap) m_pdHashMap.get("expr");
                    else{
                        map = new HashMap();
                        m_pdHashMap.put("expr", map);
                    }
                HashMap mapTaskVars = null;
                if(!map.containsKey(ACTIVITY_VAR))
                {
                	mapTaskVars = new HashMap();
                	map.put(ACTIVITY_VAR, mapTaskVars);
                }
                else
                {
                	mapTaskVars = (HashMap)map.get(ACTIVITY_VAR);
                }
                
                Variable info = null;
                // The lookup uses varName as given, while the insert below uses the prefixed key;
                // a second call with Gw and 17 therefore takes the insert branch again and
                // replaces _taskGw_17 with a new Variable.
                if(mapTaskVars.containsKey(varName))
                {
                	info = (Variable)mapTaskVars.get(varName);
                	info.setValue(value);
                    info.setDescription(desc);
                }
                else
                {
                	// The new variable gets both the task id and the definition id.
                	Variable var = new Variable("_task" + varName + "_" + taskID,type,value,desc);
                	var.setTaskID(taskID);
    				var.setPDID(m_pdID);
                    mapTaskVars.put("_task" + varName + "_" +taskID, var);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
    	}
    }
    //获取某节点的条件表达式
    public ExpressionInfo getConTaskExpr(String taskID)
    {
    	// Returns the first condition expression whose activity id equals taskID, or null when
    	// there is none or no storage.
    	if(m_pdHashMap == null)
			return null;
		if (!m_pdHashMap.containsKey("expr"))
			return null;
		HashMap map = (HashMap)m_pdHashMap.get("expr");
		if(!map.containsKey(CON_EXPRESSION))
		{
			return null;
		}
		ArrayList listConexprs = (ArrayList)map.get(CON_EXPRESSION);
		int size = listConexprs.size();
		ExpressionInfo info = null;
		for(int i=0;i<size;i++)
		{
			info = (ExpressionInfo)listConexprs.get(i);
			if(taskID.equals(info.getActivityID()))
			{
				return info;
			}
		}
    	
    	return null;
    }
    //获取多分支条件表达式
	public ExpressionInfo getMulConTaskExpr(String fromID,String toID)
	{
		// Returns the multi-branch expression for the exact from/to pair, e.g. from "4" to "9";
		// the first match wins.
		if (m_pdHashMap == null)
			return null;
		if (!m_pdHashMap.containsKey("expr"))
			return null;
		HashMap map = (HashMap) m_pdHashMap.get("expr");
		if (!map.containsKey(MULCON_EXPRESSION))
		{
			return null;
		}
		ArrayList listMulConexprs = (ArrayList) map.get(MULCON_EXPRESSION);
		int size = listMulConexprs.size();
		ExpressionInfo info = null;
		for (int i = 0; i < size; i++)
		{
			info = (ExpressionInfo) listMulConexprs.get(i);
			if (fromID.equals(info.getFromID()))
			{
				if (toID.equals(info.getToID()))
				{
					return info;
				}
			}
		}
		return null;
	}
	/**
	 * 设置条件表达式
	 * @param taskid
	 * @param expr
	 */
	public void setConTaskExpr(String taskid,String expr)
	{
		// Inserts, updates or removes a node's condition expression. An existing entry is updated,
		// or removed when expr is null or blank; otherwise a new entry with id exp<taskid>, e.g.
		// exp8, is appended. A blank expr for a node with no entry still appends an entry holding
		// that text. The map, expr and conexpr storage are created as needed.
		if (m_pdHashMap == null)
		{
			m_pdHashMap = new HashMap();
		}
		HashMap map = null;
		if (m_pdHashMap.containsKey("expr"))
		{
			map = (HashMap) m_pdHashMap.get("expr");
		} else
		{
			map = new HashMap();
			m_pdHashMap.put("expr", map);
		}

		ArrayList listConexprs = null;
		if (!map.containsKey(CON_EXPRESSION))
		{
			listConexprs = new ArrayList();
			map.put(CON_EXPRESSION, listConexprs);
		} else
		{
			listConexprs = (ArrayList) map.get(CON_EXPRESSION);
		}
		int size = listConexprs.size();
		ExpressionInfo info = null;
		for (int i = 0; i < size; i++)
		{
			info = (ExpressionInfo) listConexprs.get(i);
			if (taskid.equals(info.getActivityID()))
			{
				// A blank or null expression removes the entry, and return follows at once, so the
				// shifted list is not scanned further.
				if (expr == null || "".equals(expr.trim()))
				{
					listConexprs.remove(i);
				} else
				{
					info.setExpr(expr);
				}
				return;
			}
		}

        // New entries carry both the derived id and the task id as the activity id that lookups
        // match on.
        info = new ExpressionInfo(ACTIVITYID_PREP_EXPR+taskid, taskid, expr);
		listConexprs.add(info);
	}
	/**
	 * 设置多分支条件表达式
	 * @param taskid
	 * @param toID
	 * @param expr
	 */
	public void setMulConTaskExpr(String taskid,String toID,String expr)
	{
		// Same rules as setConTaskExpr, keyed by the from/to pair. A new entry's id is
		// tranactivityid-<from>-<to>, e.g. tranactivityid-4-9, and both ids are stored for
		// lookups.
		if (m_pdHashMap == null)
		{
			m_pdHashMap = new HashMap();
		}
		HashMap map = null;
		if (m_pdHashMap.containsKey("expr"))
		{
			map = (HashMap) m_pdHashMap.get("expr");
		} else
		{
			map = new HashMap();
			m_pdHashMap.put("expr", map);
		}

		ArrayList listMulConexprs = null;
		if (!map.containsKey(MULCON_EXPRESSION))
		{
			listMulConexprs = new ArrayList();
			map.put(MULCON_EXPRESSION, listMulConexprs);
		} else
		{
			listMulConexprs = (ArrayList) map.get(MULCON_EXPRESSION);
		}
		int size = listMulConexprs.size();
		ExpressionInfo info = null;
		for (int i = 0; i < size; i++)
		{
			info = (ExpressionInfo) listMulConexprs.get(i);
			if (taskid.equals(info.getFromID())&& toID.equals(info.getToID())) 
			{
				if (expr == null || "".equals(expr.trim()))
				{
					listMulConexprs.remove(i);
				} else
				{
					info.setExpr(expr);
				}
				return;
			}
				
		}
		// The id joins both ends with a dash after the prefix, so the pair 4 and 9 gives
		// tranactivityid-4-9.
		String id = TRAN_ACTIVITYID_PREP + taskid + "-" + toID;
        info = new ExpressionInfo(id, taskid,toID,expr);
		listMulConexprs.add(info);
	}

    /**
     * 删除流程定义.
     */
    public void deleteProcessDefinition(String definitionname) throws Exception
    {
        // Deletes on the server by definition name, not by this instance's id; the shared map and
        // the lists are not touched. server is fetched again if it is null.
        try
        {
            if (server == null)
            {
                server = Util.getWorkFlowServer();
            }
            server.deleteDefinitionByPdName(definitionname);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Set in PDOffline for new definitions, and back to false once saveOffline or updateOffline
     * runs.
     */
    public boolean getNewFlag(){
        return m_flagNew;
    }

	 public List getEventList()
	    {
	        // Returns the live events list, or null when the shared map or the entry is missing.
	        if (m_pdHashMap == null)
	        {
	            return null;
	        }
	        ArrayList eventList = null;
	        if (m_pdHashMap.containsKey("events"))
	        {
	            eventList = (ArrayList) m_pdHashMap.get("events");
	        }
	        return eventList;
	    }
	/**
	 * 将流程定义的导出内容保存到文件
	 * @param pdID
	 * @param file
	 * @throws Exception
	 */
	public void exportToFile(String pdID, String file) 
		throws Exception {
		// The server produces the export text for pdID, and that text is written to file with the
		// platform default charset. Any exception is rethrown unchanged.
		try{
			String export = server.exportToFile(pdID,file);		
			// Opening a FileOutputStream creates the file or truncates it to empty before the
			// FileWriter below opens it again.
			new FileOutputStream(file);
			
			FileWriter fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(export);
			bw.flush();
			bw.close();
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * Stores the container under the id in the mapping sub-map and replaces any earlier one; a
	 * null object is ignored, and the shared map and the sub-map are created when missing.
	 */
	public void setMapping(String id,ObjectContainer obj)
	{
		HashMap nodeMap = null;
		if(obj == null)
			return ;
		if(m_pdHashMap == null)
			m_pdHashMap = new HashMap();
		
		if(!m_pdHashMap.containsKey("mapping"))
		{
			nodeMap = new HashMap();
			m_pdHashMap.put("mapping", nodeMap);
		}
		nodeMap = (HashMap)m_pdHashMap.get("mapping");
		nodeMap.put(""+id, obj);
	}
	//设置xslt地址
	public void setMappingXslt(String id,String exp)
	{
		// Ignores a blank id or expression. deleteMappingInfo later removes these entries by the
		// part of the key before the first @.
		if(id == null || id.trim().equals(""))
			return ;
		HashMap nodeMap = null;
		if(exp == null || exp.trim().equals(""))
			return ;
		if(m_pdHashMap == null)
			m_pdHashMap = new HashMap();
		if(!m_pdHashMap.containsKey("mappingXslt"))
		{
			nodeMap = new HashMap();
			m_pdHashMap.put("mappingXslt", nodeMap);
		}
		nodeMap = (HashMap)m_pdHashMap.get("mappingXslt");
		// A later call with the same id replaces the earlier expression.
		nodeMap.put(id, exp);
	}
	/**
	 * Instance returned by getInstance. It is separate from the instances made by getIntance, but
	 * all of them share the static definition map.
	 */
	private static ProcessDefinition m_processDefinition = null;
	/**
	 * 保证只初始化一次，是单例模式
	 * @return
	 */
	public static ProcessDefinition getInstance()
	{
			// The first call creates the instance through the no-argument constructor, which sets
			// no id and loads no nodes or links.
			if(m_processDefinition == null)
			{
				m_processDefinition = new ProcessDefinition();
			}
		return m_processDefinition;
	}
	
	/**
	 * 构造函数
	 *
	 */
	private ProcessDefinition()
	{
            // Field initialisers have already assigned localServer, so these null checks matter
            // only if Util.getWorkFlowServer() returned null at that point.
            if (server == null)
            {
                server = Util.getWorkFlowServer();
            }
            if (localServer == null)
            {
            	localServer = (LocalModelManager) Util
                .getWorkFlowServer();
                
            }
	}
	
    /**
     * 根据流程定义id实例化流程定义.
     * 
     * @return ProcessDefinition
     */
    public static ProcessDefinition getIntance(String pdid)
    {
        
        // Each call builds a new instance. With the offline login type it rebuilds the node and
        // link lists from the current shared map, without fetching this id from the server.
        return new ProcessDefinition(pdid, false);
    }

    public static ProcessDefinition getIntance(String pdid, boolean newFlag)
    {
      
        // A true newFlag resets the shared map to an empty definition for every instance.
        return new ProcessDefinition(pdid, newFlag);
    }

    /**
     * 获取实例个数
     * @param pdid
     * @return
     */
    public int getInstanceCount(String pdid) throws Exception
    {
        // This and the next three methods pass straight to server, and unlike most methods here
        // their exceptions reach the caller.
        return server.getInstanceCount(pdid);
    }

    public int getInstanceCountByPDName(String pdname) throws Exception
    {
        return server.getInstanceCountByPDName(pdname);
    }

    public List getAllSubflowNodes() throws Exception
    {
        return server.getAllSubflowNodes();
    }
    
    public int getPDMaxVersionByPDName(String name) throws Exception
    {
    	return server.getPDMaxVersionByPDName(name);
    }
    /**
     * 判断是否有子流程引用该流程.
     * 
     * @return String
     */
    public String isSubflowReference(String pdName)
    {
        // Returns the server's answer, or null when the call throws.
        try
        {
            return server.isDefinitionReferenceBySubFlow(pdName);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 获取流程定义下所有的流程定义变量(除去节点变量)
     * 
     * @return List
     */
    public List getAllPDVarByPdID(String pdID)
    {
        // Takes the server's combined list and removes, in place, every variable whose name begins
        // with _task. The loop runs backwards so each removal does not skip the next entry. Null
        // on error.
        try
        {
            List listAll = server.getAllPDAndTaskVarByPdID(pdID);
            if(listAll != null && listAll.size()>0)
            {
                Variable var = null;
                // Descending index: removing position i leaves the lower positions, which are
                // still to be checked, unchanged.
                for(int i=listAll.size()-1;i>=0;i--)
                {
                    var = (Variable)listAll.get(i);
                    if(var.getName().indexOf("_task") == 0)
                    {
                        listAll.remove(i);
                    }
                }
            }
            return listAll;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 获取流程定义下所有的流程定义变量<br>
     * (包括节点变量)
     * @return List
     */
    public List getAllPDAndTaskVarByPdID(String pdID)
    {
        try
        {
            return server.getAllPDAndTaskVarByPdID(pdID);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    public ProcessDefinitionInfo getDefinitionInfoByPdID(String pdID){
        try
        {
            return server.getDefinitionInfoByPdID(pdID);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public String getSubFlowPropertyByNodeIDPdIDSubPdID(String nodeID, String pdID,String subPdID)
    {
        try
        {
            return server.getSubFlowPropertyByNodeIDPdIDSubPdID(nodeID, pdID, subPdID);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public String[] checkOrFixDefinitionXMLPass(String strxml)
    {
        // Returns the server's result array, or null on error.
        try
        {
            return server.checkOrFixDefinitionXMLPass(strxml);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    
    public String checkSubflowNode(String strxml)
    {
        // On error this returns a fixed message instead of null, so callers always receive a
        // string.
        try
        {
            return server.checkSubflowNode(strxml);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "检查导入文件子流程节点异常！";
    }
    


	public void setFormInfo(FormTemplateInfo _info)
    {
        // Ignored unless forms are enabled in FunctionConfig. The form is stored under
        // processform, with the shared map created if needed, and a null form is stored as null.
        try
        {
        	if(!FunctionConfig.isForm())
        		return ;
            if (m_pdHashMap == null)
            {
                m_pdHashMap = new HashMap();
            }
            m_pdHashMap.put("processform", _info);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    private FormTemplateInfo loadForm()
    {
    	// Requires the shared map; when it is null, the NullPointerException leaves through
    	// getFormInfo.
    	m_formInfo = (FormTemplateInfo)m_pdHashMap.get("processform");
        return m_formInfo;
    }
    public FormTemplateInfo getFormInfo()
    {
    	m_formInfo =  loadForm();
        return m_formInfo;
    }

    /**
     * Appends the form to the nodeform list without checking for duplicates; isNodeFormExist is
     * the separate check. Nothing happens when the form or the shared map is null, and the list is
     * created on first use.
     */
    public void setNodeFormList(FormTemplateInfo _formInfo){
        if(_formInfo == null){
            System.out.println("tester test --------------------_formInfo is null");
            return ;
        }
        if(m_pdHashMap == null){
            System.out.println("tester test --------------------nodeform is null");
            return ;
        }
        ArrayList formList = new ArrayList();
        if(m_pdHashMap.containsKey("nodeform")){
            System.out.println("tester test --------------------has nodeform ");
            formList = (ArrayList)m_pdHashMap.get("nodeform");
            formList.add( _formInfo );
            m_pdHashMap.put("nodeform", formList);
        }else{
            formList.add( _formInfo );
            m_pdHashMap.put("nodeform", formList);
            System.out.println("tester test --------------------has not nodeform ");
        }
        
    }
    
    public boolean removeNodeForm(FormTemplateInfo _formInfo){
    	// Removes the first form whose name and node id both match, and returns true if one was
    	// removed; the FormTemplateInfo created before the loop is overwritten on the first pass.
    	if(m_pdHashMap == null){
            return false;
        }
    	
    	ArrayList formList = null;
        if(m_pdHashMap.containsKey("nodeform")){
        	formList = (ArrayList)m_pdHashMap.get("nodeform");
        	FormTemplateInfo sub_form = new FormTemplateInfo();
        	int size = formList.size();
            for(int i=0;i<size;i++)
            {
            	sub_form = (FormTemplateInfo)formList.get(i);
                //判断是否同一个节点中具有同名表单
            	if( sub_form.getName().equals(_formInfo.getName() ) && sub_form.getNodeID().equals(_formInfo.getNodeID()) )
            	{
            		formList.remove(i);
            		return true;
            	}
            }
        }    	
    	return false;
    }
    
    //判断 表单列表中是否已经存在同名的数据
    public boolean isNodeFormExist(FormTemplateInfo _formInfo){
        // True when a stored form has the same name and the same node id as the given one.
        if(m_pdHashMap == null){
            return false;
        }

        ArrayList formList = null;
        if(m_pdHashMap.containsKey("nodeform")){
            formList = (ArrayList)m_pdHashMap.get("nodeform");
            FormTemplateInfo sub_form = null;
            int size = formList.size();
            for(int i=0;i<size;i++){
                sub_form = (FormTemplateInfo)formList.get(i);
                //判断是否同一个节点中具有同名表单
                if( sub_form.getName().equals(_formInfo.getName() ) && sub_form.getNodeID().equals(_formInfo.getNodeID()) )
                    return true;
            }
        }
        return false;
    }
    
    //判断 是否是更新表单的数据
    public boolean isNodeFormModify(FormTemplateInfo _formInfo){
        // Applies the same name and node-id test as isNodeFormExist, so the two methods give the
        // same answer for the same input.
        if(m_pdHashMap == null){
            return false;
        }

        ArrayList formList = null;
        if(m_pdHashMap.containsKey("nodeform")){
            formList = (ArrayList)m_pdHashMap.get("nodeform");
            FormTemplateInfo sub_form = null;
            int size = formList.size();
            for(int i=0;i<size;i++){
                sub_form = (FormTemplateInfo)formList.get(i);
                //判断是否是更新
                if( sub_form.getName().equals(_formInfo.getName() ) && sub_form.getNodeID().equals(_formInfo.getNodeID()) )
                    return true;
            }
        }
        return false;
    }
    
    public FormTemplateInfo findModifyEvent(FormTemplateInfo _formInfo){
        // Returns the stored form matching by name and node id, so the caller can edit it in
        // place; null when there is none.
        if(m_pdHashMap == null){
            return null;
        }

        ArrayList formList = null;
        if(m_pdHashMap.containsKey("nodeform")){
            formList = (ArrayList)m_pdHashMap.get("nodeform");
            FormTemplateInfo sub_form = null;
            int size = formList.size();
            for(int i=0;i<size;i++){
                sub_form = (FormTemplateInfo)formList.get(i);
                //判断是否是更新
                if( sub_form.getName().equals(_formInfo.getName() ) && sub_form.getNodeID().equals(_formInfo.getNodeID()) )
                    return sub_form;
            }
        }
        return null;
    }
    
    public List getNodeFormList(){
        // Live nodeform list, or null when the map or the entry is missing.
        if(m_pdHashMap == null){
            return null;
        }
        
        ArrayList formList = null;
        if(m_pdHashMap.containsKey("nodeform")){
            formList = (ArrayList)m_pdHashMap.get("nodeform");
        }
        return formList;
    }
    
    public List getNodeFormVarList(String nodeID){
        // Collects getFormVars() from every form attached to nodeID, one element per form. The
        // result is an empty list when the node has none and null when there is no nodeform list.
        if(m_pdHashMap == null){
            return null;
        }
        
        ArrayList formList = null;
        if(m_pdHashMap.containsKey("nodeform")){
            formList = (ArrayList)m_pdHashMap.get("nodeform");
        }
        if(formList == null ){
        	return null;
        }
        List new_lis = new ArrayList();
        int size = formList.size();
        FormTemplateInfo sub_form = null;
        for(int i=0;i<size;i++){
        	sub_form = (FormTemplateInfo)formList.get(i);
        	if(nodeID.equals(sub_form.getNodeID())){
        		new_lis.add( sub_form.getFormVars() );
        	}
        }
        return new_lis;
    }
    
    public FormTemplateInfo getNodeForm(String nodeID){
        // Scans every form and keeps the last one for nodeID. When none matches it returns the new
        // empty FormTemplateInfo, so the result is null only when the map or the list is missing.
        if(m_pdHashMap == null){
            return null;
        }
        
        ArrayList formList = null;
        if(m_pdHashMap.containsKey("nodeform")){
            formList = (ArrayList)m_pdHashMap.get("nodeform");
        }
        if(formList == null ){
        	return null;
        }
        FormTemplateInfo new_form = new FormTemplateInfo();
        int size = formList.size();
        System.out.println("tester test processDefinition size =========="+ size);
        FormTemplateInfo sub_form = null;
        for(int i=0;i<size;i++){
        	sub_form = (FormTemplateInfo)formList.get(i);
        	System.out.println("tester test processDefinition sub_form.getNodeID() =========="+sub_form.getNodeID());
        	// No break, so a later match overwrites an earlier one.
        	if(nodeID.equals(sub_form.getNodeID())){
        		new_form = sub_form;
        	}
        }
        return new_form;
    }
    
    /**
     * 移除掉相同节点的表单内容
     * @param nodeID
     */
    public void deleteNodeForm(String nodeID){
        // Removes every form attached to the node; the loop runs backwards so removals do not
        // shift unvisited entries.
        if(m_pdHashMap == null){
            return ;
        }
        
        ArrayList formList = null;
        if(m_pdHashMap.containsKey("nodeform")){
            formList = (ArrayList)m_pdHashMap.get("nodeform");
        }
        if(formList == null ){
        	return ;
        }
        if(formList.size() ==0)
        	return ;
        int size = formList.size();
        FormTemplateInfo sub_form = null;
        for(int i=size-1;i>=0;i--){
        	sub_form = (FormTemplateInfo)formList.get(i);
        	if(sub_form.getNodeID().equals(nodeID))
                formList.remove(i);             
        }
    }
    
    public FormTemplateInfo getNodeFormInfo(String _nodeID){
        ArrayList lis = null;
        int index=0;
        FormTemplateInfo sub_form = null;
        // Throws if m_pdHashMap is null. When nothing matches, null is returned.
        if(m_pdHashMap.containsKey("nodeform")){
            lis = (ArrayList)m_pdHashMap.get("nodeform");
            // The first form whose node id matches is returned.
            index = lis.size();
            for(int i =0;i<index;i++){
                sub_form = (FormTemplateInfo)lis.get(i);
                if(sub_form.getNodeID().equals(_nodeID)){
                	return sub_form;
                }
            }
            return null;
        }
        // Reached only when there is no nodeform entry, so sub_form is still null here.
        return sub_form;
    }   
    
    /**
     * 根据流程定义名称和版本号取得流程定义
     * @param pdName
     * @param pdVer
     * @return
     */
    public ProcessDefinitionInfo getPDInfoByNameAndVer(String pdName, String pdVer){

        // Queries by name and version with an empty first argument and returns the first result,
        // treating the collection as a List. A non-List result ends in the catch, which also
        // returns null.
        try{
            Collection coll = server.getProcessDefinitions("", pdName, pdVer);
            if(coll != null && coll.size() > 0){
            	return (ProcessDefinitionInfo)((List)coll).get(0);
            }
                	
            return null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    
	/**
     * 获取协同子系统配置信息
     * @param nodeId  节点id
     * @return 配置数组 {节点id, 子系统, 权重}
     */
    public String[] getSubSysConfig(String nodeId)
    {
    	// Entries are three-element arrays {node id, subsystem, weight}. The live array for the
    	// node is returned, so changing it changes the stored configuration.
    	if (m_pdHashMap == null)
		{
			return null;
		}
		ArrayList subsysList = null;
		if(m_pdHashMap.containsKey("subsys"))
		{
			subsysList = (ArrayList)m_pdHashMap.get("subsys");
			String[] subsys = null;
			for(int i = 0;i<subsysList.size();i++)
			{
				subsys = (String[])subsysList.get(i);
				if(subsys[0].equals(nodeId))
				{
					return subsys;
				}
			}
		}
		return null;
		
    } 

    /**
     * 设置协同子系统配置信息
     * @param nodeId  节点ID
     * @param config  子系统配置 {子系统, 权重}
     */
    public void setSubSysConfig(String nodeId,String[] config)
    {
    	// Does nothing when the shared map is null, unlike most setters here, which create it. An
    	// existing entry for the node is updated in place from config[0] and config[1]. Otherwise
    	// a new {nodeId, config[0], config[1]} is appended, and the subsys list is created on
    	// first use. config must have at least two elements.
    	if (m_pdHashMap == null)
		{
			return;
		}
		ArrayList subsysList = null;
		if(m_pdHashMap.containsKey("subsys"))
		{
			subsysList = (ArrayList)m_pdHashMap.get("subsys");
			String[] subsys = null;
			boolean find = false;
			for(int i = 0;i<subsysList.size();i++)
			{
				subsys = (String[])subsysList.get(i);
				
				if(subsys[0].equals(nodeId))
				{
					find = true;
					subsys[1] = config[0];
					subsys[2] = config[1];
					break;
				}
			}
			if(!find)
			{
				String[] subconfig = new String[3];
				subconfig[0] = nodeId;
				subconfig[1] = config[0];
				subconfig[2] = config[1];
				subsysList.add(subconfig);
			}
		}
		else
		{
			subsysList = new ArrayList(6);
			m_pdHashMap.put("subsys",subsysList);
			String[] subconfig = new String[3];
			subconfig[0] = nodeId;
			subconfig[1] = config[0];
			subconfig[2] = config[1];
			subsysList.add(subconfig);
		}
    }
    /**
     * 删除协同子系统配置信息
     * @param nodeId  节点
     */
    public void deleteSubSysConfig(String nodeId)
    {
    	// Removes the first configuration entry for the node and stops; a missing map or list does
    	// nothing.
    	if (m_pdHashMap == null)
		{
			return;
		}
		ArrayList subsysList = null;
		if(m_pdHashMap.containsKey("subsys"))
		{
			subsysList = (ArrayList)m_pdHashMap.get("subsys");
			String[] subsys = null;
			for(int i = 0;i<subsysList.size();i++)
			{
				subsys = (String[])subsysList.get(i);
				if(subsys[0].equals(nodeId))
				{
					subsysList.remove(i);
					return;
				}
			}
		}
    }
    /**
     * 统计流程中开始节点的个数
     */
    private int checkPdStartNode()
    {
		// Counts type 1 nodes in m_nodeList; checkPdStartProperty accepts exactly one.
		ArrayList nodeList = getNodeList();
        int                 size = nodeList.size();

        int nStart=0;
        Node node = null;
        for(int i=0;i<size;i++)
        {
            node = (Node)nodeList.get(i);
            if(node.getType() == 1)
            {
            	nStart += 1;
            }
        }
        
        return nStart;
    }
    
    /**
     * 检查容器中判断节点的个数，返回包含多个判断节点的容器名称
     * @return
     */
    private String checkPDFilterNode()
    {
    	// For each container (type 21 or 28) in m_nodeList, collects through countPDFilterNode the
    	// names of containers that hold more than one type 12 node, joined with commas. An empty
    	// result means every container passes.
    	String groupName = "";
    	ArrayList nodeList = getNodeList();
        int                 size = nodeList.size();

        String name = "";
        int nFilter = 0;
        Node node = null;
        List groupList = new ArrayList();
        for(int i=0;i<size;i++)
        {
            node = (Node)nodeList.get(i);
            // Only containers are examined; the nested search starts from each container's info.
            if(node.getType() == 28 || node.getType() == 21)
            {
            	TeamInfo info = (TeamInfo)node.getNodeInfo();
            	name = countPDFilterNode(info);
            }
            if(!name.equals(""))
            {
            	if(!groupName.equals(""))
            	{
            		groupName = groupName + "," + name;
            	}
            	else
            	{
            		groupName = name;
            	}
            }
        }
        
        return groupName;
    }
    
    /**
     * Recursive. It counts the type 12 nodes among m_info's sub nodes and recurses into
     * sub-containers of type 21 or 28. It returns this container's name when it has two or more
     * such nodes, followed by any names found below, comma-separated. E.g. container A with two
     * filters and child B with two gives "A,B"; A with one and B with two gives "B".
     */
    private String countPDFilterNode(TeamInfo m_info)
    {
		//所有子容器
		String groupName = "";
		String extendName = "";
		List nodeList = m_info.getAllSubNodes();
		int                 size = nodeList.size();
		int nFilter = 0;
		String name = m_info.getName();
		TeamInfo node = null;
		List groupList = new ArrayList();
		for(int i=0;i<size;i++)
		{
			node = (TeamInfo)nodeList.get(i);
			// Each sub node is read as TeamInfo so that getType and getName are available for both
			// single nodes and containers.
			if(node.getType() == 12)
            {
				nFilter += 1;
            }
			if(node.getType() == 28 || node.getType() == 21)
			{
				groupList.add(node);
			}
		}

		size = groupList.size();
		if(size > 0)
		{
			for(int i=0;i<size;i++)
			{
				node = (TeamInfo)groupList.get(i);
				groupName = countPDFilterNode(node);
				if(!groupName.equals("") && !extendName.equals(""))
				{
					extendName = extendName + "," + groupName;
				}
				else if(extendName.equals(""))
				{
					extendName = groupName;
				}
			}
		}
		// nFilter must exceed 1, so a single type 12 node in a container is allowed.
		if(nFilter > 1 && !extendName.equals(""))
		{
			return name  + "," + extendName;
		}
		else if(nFilter > 1)
		{
			return name;
		}
		else if(!extendName.equals(""))
		{
			return extendName;
		}
		else
		{
			return "";
		}
    }
    
    private int checkPdEndNode()
    {
		// Counts type 2 nodes in m_nodeList.
		ArrayList nodeList = getNodeList();
        int                 size = nodeList.size();

        int nEnd=0;
        Node node = null;
        for(int i=0;i<size;i++)
        {
            node = (Node)nodeList.get(i);
            if(node.getType() == 2)
            {
            	nEnd += 1;
            }
        }
        
        return nEnd;
    }
    
    private String checkPdTransition()
    {
		// Builds a report over m_nodeList and m_tranList, one line for each of these problems: a
		// non-end node with no outgoing link, a non-start node with no incoming link, a type 8
		// node with more than two outgoing links, a start node with any incoming link and an end
		// node with any outgoing link. An empty string means no problems were found, and each line
		// ends with \n\r.
		StringBuffer sbTips = new StringBuffer();
		ArrayList listNodes = getNodeList();
        int                 nNodeSize = listNodes.size();
        Node    node   = null;

        ArrayList listTrans = getTranList();
        int                 nTranSize = listTrans.size();
        Transition    tran   = null;
        //遍历所有的流程节点
		int nNodeID = 0;
		boolean blnFindNode = false;
		//检查节点是否有后继
        for (int i = 0; i < nNodeSize; i++)
        {        
        	blnFindNode = false;
        	node   = (Node)listNodes.get(i);
        	nNodeID = node.getId();
            //结束节点不判断
        	if(node.getType() != 2)
        	{
            	for(int k=0;k<nTranSize;k++)
            	{
            		tran = (Transition)listTrans.get(k);
            		if(nNodeID == tran.getIdFrom())
            		{
            			blnFindNode = true;
            			break;
            		}
            	}
            	if(!blnFindNode)
            	{
            		//该节点没有后继连线
            		sbTips.append("节点（" + node.getName() + ":" + nNodeID + "）没有后继连线。" + "\n\r ");
            	}
        	}
        }
        //检查节点是否有前继
        for (int i = 0; i < nNodeSize; i++)
        {        
        	blnFindNode = false;
        	node   = (Node)listNodes.get(i);
        	nNodeID = node.getId();
            //开始节点不判断
        	if(node.getType() != 1)
        	{
            	for(int k=0;k<nTranSize;k++)
            	{
            		tran = (Transition)listTrans.get(k);
            		if(nNodeID == tran.getIdTo())
            		{
            			blnFindNode = true;
            			break;
            		}
            	}
            	if(!blnFindNode)
            	{
            		//该节点没有前继连线
            		sbTips.append("节点（" + node.getName() + ":" + nNodeID + "）没有前继连线。" + "\n\r ");
            	}        
            }
        }
       
        //判定连线的有效性--流程的完整性
        for(int i = 0; i < nNodeSize; i++)
        {
            node   = (Node)listNodes.get(i);
            nNodeID = node.getId();
            //判定条件节点的分支不能超过2条
            if(node.getType() == 8)
            {
                int nConSplit=0;
                long  lngFromID = 0;
                for(int j=0;j<nTranSize;j++)
                {
                	tran   = (Transition)listTrans.get(j);                    
                	lngFromID = tran.getIdFrom();
                    if(node.getId() == lngFromID)
                    {
                    	//此条件节点在某一条连线中
                    	nConSplit += 1;
                    }
                }
                // E.g. three links leaving a type 8 node give nConSplit 3 and one report line; two
                // are allowed.
                if(nConSplit > 2)
                {
                	//判定条件节点的分支不能超过2条
                	sbTips.append("判断节点（" + node.getName() + ":" + nNodeID + "）的分支应小于等于2。" + "\n\r ");
                }
            }
            //判定开始节点不能作为连线的目的节点
            if(node.getType() == 1)
            {
                // Any incoming link makes the count positive, and one line is reported per start
                // node, not per link.
                int nIn=0;
                long  lngToID = 0;
                for(int j=0;j<nTranSize;j++)
                {
                	tran   = (Transition)listTrans.get(j);                   
                    lngToID = tran.getIdTo();
                    if(node.getId() == lngToID)
                    {
                    	nIn += 1;
                    }
                }
                if(nIn > 0)
                {
                	//开始节点不能作为连线的目的节点
                	sbTips.append("开始节点（" + node.getName() + ":" + nNodeID + "）不能作为连线的目的节点。" + "\n\r ");
                }
            }
            //判定结束节点不能作为连线的开始节点
            if(node.getType() == 2)
            {
                int nOut=0;
                long  lngFromID = 0;
                for(int j=0;j<nTranSize;j++)
                {
                	tran   = (Transition)listTrans.get(j);                  
                    lngFromID = tran.getIdFrom();
                    if(node.getId() == lngFromID)
                    {
                    	nOut += 1;
                    }
                }
                if(nOut > 0)
                {
                	//结束节点不能作为连线的开始节点
                	sbTips.append("结束节点（" + node.getName() + ":" + nNodeID + "）不能作为连线的开始节点。" + "\n\r ");
                }
            }
        }
                        
        return sbTips.toString();
    }
    
    private String checkPdSingleLoop()
    {
		// Reports each link whose from and to ids are equal, naming every node in m_nodeList with
		// that id; a self-loop on a node missing from that list gives no line.
		StringBuffer sbTips = new StringBuffer();
		ArrayList listNodes = getNodeList();
        int                 nNodeSize = listNodes.size();
        Node    node   = null;

        ArrayList listTrans = getTranList();
        int                 nTranSize = listTrans.size();
        Transition    tran   = null;
        //遍历所有的连线
		for(int k=0;k<nTranSize;k++)
    	{
    		tran = (Transition)listTrans.get(k);
    		//检查起止节点相同的连线
    		if(tran.getIdTo() == tran.getIdFrom())
    		{
    			//该连线是自循环
    			for(int ii=0;ii<nNodeSize;ii++)
    			{
    				node   = (Node)listNodes.get(ii);
    				if(node.getId() == tran.getIdTo())
    				{
    					//该节点存在自循环
    					sbTips.append("节点" + node.getName() + "有自循环链路！" + "\r\n");
    				}
    			}
    		}
    	}
        
        return sbTips.toString();
    }
    
    private String checkPdExpr()
    {
    	// Checks that each type 8 node has a condition expression and that each link out of a type
    	// 12 node has a multi-branch expression, and evaluates each one through evaluateExpr. An
    	// expression is reported invalid when evaluation returns null or a String beginning with
    	// the error text tested below.
    	StringBuffer sbTips = new StringBuffer();
		ArrayList listNodes = getNodeList();
        int                 nNodeSize = listNodes.size();
        Node    node   = null;

        ArrayList listTrans = getTranList();
        int                 nTranSize = listTrans.size();
        Transition    tran   = null;
        //遍历所有的流程节点
		int nNodeID = 0;
		 //判定条件表达式是否存在并且合法--流程的完整性
        for(int i = 0; i < nNodeSize; i++)
        {
            node   = (Node)listNodes.get(i);
            nNodeID = node.getId();
            
            //检查条件节点
            if(node.getType() == 8)
            {             
                ExpressionInfo info = this.getConTaskExpr("" + node.getId());
                if(info != null)
                {
                	//判定条件节点的表达式不合法
                    String strExp = info.getExpr();
                    // Evaluation runs against the current expr map, so variables the expression
                    // uses must already exist for a non-error result.
                    Object check = evaluateExpr(strExp);
                    if(check == null)
                    {
                    	sbTips.append("判断节点（" + node.getName() + ":" + nNodeID + "）的表达式不合法。" + "\n\r ");
                    }
                    else if(check instanceof String && ((String)check).indexOf("表达式定义错误") == 0)
                    {
                    	sbTips.append("判断节点（" + node.getName() + ":" + nNodeID + "）的表达式不合法( " + (String)check + " )。" + "\n\r ");
                    }
                }
                else
                {
                	//没有定义条件表达式
                	sbTips.append("判断节点（" + node.getName() + ":" + nNodeID + "）没有定义表达式。" + "\n\r ");
                }
            }
            //检查多分支节点
            if(node.getType() == 12)
            {
            	for(int kk=0;kk<nTranSize;kk++){
                  tran = (Transition)listTrans.get(kk);
                  // One multi-branch expression is required for every outgoing link of the node,
                  // keyed by the from and to ids.
                  if(tran.getIdFrom() == node.getId())
                  {
                    ExpressionInfo info = this.getMulConTaskExpr("" + node.getId(),"" + tran.getIdTo());
                    if(info != null){
                      //判定多分支节点的表达式不合法
                        String strExp = info.getExpr();
                        Object check = evaluateExpr(strExp);
                        if(check == null)
                        {
                        	sbTips.append("判断节点（" + node.getName() + ":" + nNodeID + "）与节点（" + tran.getToNode().getName() + ":"+tran.getIdTo()+"）之间的表达式不合法。" + "\n\r ");
                        }
                        else if(check instanceof String && ((String)check).indexOf("表达式定义错误") == 0)
                        {
                        	sbTips.append("判断节点（" + node.getName() + ":" + nNodeID + "）与节点（" + tran.getToNode().getName() + ":"+tran.getIdTo()+"）之间的表达式不合法( " + (String)check + " )。" + "\n\r ");
                        }
                    }else{
                    	//没有定义多分支条件表达式
                    	sbTips.append("多分支判断节点（" + node.getName() + ":" + nNodeID + "）与节点（" + tran.getToNode().getName() + ":"+tran.getIdTo()+"）之间没有定义表达式。" + "\n\r ");
                    }
                }
              }
            }
        }  
                        
        return sbTips.toString();
    }
    
    private String checkTimeLimitNum()
    {
    	// Reports nodes of types 11, 3, 9, 13 and 0 whose getIcon() value, which holds what this
    	// check tests as the time limit, is null or empty. It walks the stored nodes list rather
    	// than m_nodeList. Returns null when the map or nodes entry is missing or on error.
    	try
        {
            if (m_pdHashMap == null)
                return null;
            
            if (m_pdHashMap == null)
                return null;
            
            if (!m_pdHashMap.containsKey("nodes"))
                return null;
            
            ArrayList listNodes = (ArrayList) m_pdHashMap.get("nodes");
            int        countRow = listNodes.size();
            
            StringBuffer sbTips = new StringBuffer();
            NodeInfo node = null;
            int nodeType = -1;
            for (int i = 0; i < countRow; i++)
            {
            	node = (NodeInfo) listNodes.get(i);
	           
	            nodeType = node.getType();
	           
	            // Only these five types are checked; all other nodes are skipped.
	            boolean typeOK = nodeType == 11 ||
	            		nodeType == 3 || 
	            		nodeType == 9 ||
	            		nodeType == 13 ||
	            		nodeType == 0;
	            if (typeOK){
	            	String limit = null;
	            	if(node.getIcon() != null)
	            		limit = node.getIcon();
	                if(limit==null || limit.length()<=0)
	                	 sbTips.append("节点（" + node.getName() + ":" + node.getID() + "）没有设置时间限制。" + "\n\r ");
	            }
            }
            
            return sbTips.toString();                    
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * 检验流程中的子流程节点是否配置了子流程
     * @return
     */
    public String checkSubflow()
    {
    	// Reports type 0 nodes whose getFirstproperty() is null or empty, walking the stored nodes
    	// list. Returns null when the map or nodes entry is missing or on error.
    	try
        {
            if (m_pdHashMap == null)
                return null;
            
            if (m_pdHashMap == null)
                return null;
            
            if (!m_pdHashMap.containsKey("nodes"))
                return null;
            
            ArrayList listNodes = (ArrayList) m_pdHashMap.get("nodes");
            int        countRow = listNodes.size();
            
            StringBuffer sbTips = new StringBuffer();
            NodeInfo node = null;
            int nodeType = -1;
            String subpdId = null;
            for (int i = 0; i < countRow; i++)
            {
            	node = (NodeInfo) listNodes.get(i);
	           
	            nodeType = node.getType();
	           
	            // Only type 0 nodes are checked by this method.
	            boolean typeOK = nodeType == 0;
	            if (typeOK){	            	
	            	subpdId = node.getFirstproperty();
	                if(subpdId==null || subpdId.length()<=0){	                	
		                sbTips.append("子流程节点（" + node.getName() + ":" + node.getID() + "）没有配置子流程。" + "\n\r ");
	                }
	            }
            }
            
            return sbTips.toString();                    
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    
    private String checkNodeAssignee(){
	    // Reports nodes of types 13, 11, 3 and 9 whose getCondition() value is null or empty,
	    // using the stored nodes list. Returns null when the map or nodes entry is missing or on
	    // error.
	    try{
	            if (m_pdHashMap == null)
	                return null;
	            
	            if (m_pdHashMap == null)
	                return null;
	            
	            if (!m_pdHashMap.containsKey("nodes"))
	                return null;
	            
	            ArrayList listNodes = (ArrayList) m_pdHashMap.get("nodes");
	            int        countRow = listNodes.size();
	            
	            StringBuffer sbTips = new StringBuffer();
	            NodeInfo node = null;
	            int nodeType = -1;
	            String subpdId = null;
	            for (int i = 0; i < countRow; i++)
	            {
	            	node = (NodeInfo) listNodes.get(i);
		           
		            nodeType = node.getType();
		           
		            boolean typeOK = nodeType == 13 ||
            		nodeType == 11 ||
            		nodeType == 3 ||
            		nodeType == 9;
		            if (typeOK){	            	
		            	// The value tested for the assignee is read from getCondition().
		            	subpdId = node.getCondition();
		                if(subpdId==null || subpdId.length()<=0){	                	
			                sbTips.append("节点（" + node.getName() + ":" + node.getID() + "）没有设置执行人。" + "\n\r ");
		                }
		            }
	            }
	            
	            return sbTips.toString();                    
	        }
	        catch (Exception ex)
	        {
	            ex.printStackTrace();
	        }
	        return null;
    }
    
    /**
     * 导入之前 判断流程定义的开始节点是否符合 规范
     * @return
     */
    public String checkPdStartProperty()
    {
    	//判断开始节点是否存在
		//1.必须存在一个开始点
        //2.至多有一个开始节点	
    	int startCnt = checkPdStartNode();
		// Exactly one start node must exist, and its _taskuri_<id> process variable, created with
		// the node, must hold a non-empty value. Returns the first problem's message, or an empty
		// string when all is well.
		if(startCnt == 0)
		{
			return "流程必须有一个开始节点, 否则不能保存流程！";
		}
		else if(startCnt > 1)
		{
			return "流程只允许有一个开始节点, 否则不能保存流程！";
		}
		else
		{

			//如果存在一个开始节点，判断开始节点的（uri）动态属性是否存在
			ArrayList nodeList = getNodeList();
			// Only one start node exists here, so the loop checks that single node's URI variable.
			int size = nodeList.size();
			String retStr = "";
			Node node = null;
			for (int i = 0; i < size; i++)
			{
				node = (Node)nodeList.get(i);
				if(node.getType() == 1)
				{
					//获取此流程动态属性
					Variable varuri = getPDVar("_taskuri_" + node.getId());
					if (varuri == null)
					{
						return "开始节点的动态属性 [uri] 不能为空," + "必须设置有效值才能保存流程！";
					}
					// The value is checked through toString(), so any non-null object with
					// non-empty text passes.
					Object value = varuri.getValue();
					if (value == null || value.toString().length() == 0)
					{
						return "开始节点的动态属性 [uri] 不能为空," + "必须设置有效值才能保存流程！";
					}
				}
			}
		}
    	return "";
    }
    
    /**
     * 流程中过滤节点的校验
     * @return
     */
    public String checkPDFilterProperty()
    {
    	//每个容器中最多只允许包含一个判断节点(包括子容器)
    	String groupName = checkPDFilterNode();
		// An empty or blank result from checkPDFilterNode means every container passes, and an
		// empty string is returned.
		if(groupName != null && !groupName.trim().equals(""))
		{
				return groupName + "中只能包含一个判断节点, 不能保存流程！";
		}
    	return "";
    }

	/**
	 * Exposes the static map itself, so callers share it with every instance.
	 */
	public static HashMap getM_pdHashMap() {
		return m_pdHashMap;
	}

	/**
	 * Replaces the shared map for all instances without rebuilding any node or link list; callers
	 * must run a load to see the new content.
	 */
	public static void setM_pdHashMap(HashMap hashMap) {
		m_pdHashMap = hashMap;
	}

	public String getM_pdID() {
		return m_pdID;
	}

	/**
	 * Only changes the id; variables already stamped keep the old one.
	 */
	public void setM_pdID(String m_pdid) {
		m_pdID = m_pdid;
	}
    
	/**
     * 删除某节点的所有节点变量(clob模式)
     * 
     * @param taskId
     */
    public void deleteTaskVarsByTaskId(String taskId)
    {
        // Clob mode only: removes from the instance-var list every variable, process or task,
        // whose name ends with _<taskId>. E.g. taskId 7 removes _taskGw_7 but not _taskGw_17,
        // because "_17" does not end with "_7". Non-clob mode does nothing.
        try
        {
            if (m_pdHashMap == null){
                return;}
            HashMap map = (HashMap) m_pdHashMap.get("expr");
            if (map == null){
                return;}
            if(!map.containsKey(INSTANCE_VAR)){
                return;
            }
            if(FunctionConfig.isClob()){
                ArrayList varList = (ArrayList) map.get(INSTANCE_VAR);
                Variable var = null;
                int i = varList.size();
                // i counts down from the size and index i-1 is used, so each removal leaves the
                // lower positions, still to be checked, unshifted.
                for(;i>0;i--){
                    var = (Variable)varList.get(i-1);
                    if(var.getName().endsWith("_"+taskId))
                        varList.remove(i-1);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public String getProcessDefinitionToXML()
    {
    	// Serialises the current shared map through the local server; an empty string on error.
    	try
        {
            return localServer.saveProcessDefinitionToXML(m_pdID,m_pdHashMap);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "";
    }
    
    public void updatePDFromCamelXML(String[] source)
    {
    	// Passes the shared map and the source strings to the local server; the node and link
    	// lists are not rebuilt here.
    	try
        {
            localServer.loadPDFromCamel(m_pdHashMap,source);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
