package com.dc.esb.monitor.view.monitor.log.logConfig;

import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.icesoft.faces.component.tree.IceUserObject;
import com.icesoft.faces.context.effects.Effect;
import com.icesoft.faces.context.effects.Highlight;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.ibatis.session.SqlSession;

public class LogConfigManageBean {

    private static final String SUCCESS = "success";

    protected Effect valueChangeEffect;

    private LogConfigDataBean dataBean;

    private DefaultTreeModel treeModel;

    private IceUserObject selectedUserObject;

    private List<LogConfigDataBean> dataBeans;
    
    // 本地时，Database单选框应禁用标志，true：禁用，false：可用
    private boolean dbDisabled;
    
    private boolean canSaved = false;
    
    
	private String monitorLevel;

	private String channelId;

	private String serviceId;

	private boolean isMonitor = false;

    /**
     * Construct Form Manage Bean, initialize tree.
     * 
     * @param dataBean
     *            Bean Object as form data container.
     */
    public LogConfigManageBean(DataBean dataBean) {

        this.dataBean = (LogConfigDataBean) dataBean;
        this.init();
    }

    /**
     * Initialize tree node.
     */
    protected void init() {
        valueChangeEffect = new Highlight("#fda505");
        valueChangeEffect.setFired(true);

        // create root node
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        this.treeModel = new DefaultTreeModel(root);
        IceUserObject rootUserObject = new IceUserObject(root);
        rootUserObject.setText("节点配置");
        rootUserObject.setLeaf(false);
        rootUserObject.setLeafIcon("tree_document.gif");
        rootUserObject.setBranchContractedIcon("tree_folder_closed.gif");
        rootUserObject.setBranchExpandedIcon("tree_folder_open.gif");
        rootUserObject.setExpanded(true);
        root.setUserObject(rootUserObject);
        root.setAllowsChildren(true);

        // create leaf nodes
        LocationUtil locUtil = new LocationUtil();
        Map<String, String> list = locUtil.getLocationListByNode();

        // One leaf is added per key of the location map, and each leaf's text is the key that
        // locationSelected later searches for.
        for (String s : list.keySet()) {

            DefaultMutableTreeNode node = new DefaultMutableTreeNode();
            IceUserObject uo = new IceUserObject(node);
            node.setUserObject(uo);

            uo.setText(s);
            uo.setLeaf(true);
            node.setAllowsChildren(false);
            uo.setLeafIcon("tree_document.gif");
            uo.setBranchContractedIcon("tree_folder_closed.gif");
            uo.setBranchExpandedIcon("tree_folder_open.gif");
            root.add(node);
        }
        // Selection starts on the root, so no location is chosen until locationSelected runs and
        // finds a leaf.
        selectedUserObject = (IceUserObject) root.getUserObject();
    }

    public void updateSaveButton() {
    	dataBean.SetCanSaved(canSaved);

    }
    
    /**
     * Getter for tree model.
     * 
     * @return DefaultTreeModel as model of tree.
     */
    public DefaultTreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * Setter to set tree model.
     * 
     * @param value
     *            New model to set to tree.
     */
    public void setModel(DefaultTreeModel value) {
        this.treeModel = value;
    }

    /**
     * Getter for select user object.
     * 
     * @return IceUserObject as selected user bean.
     */
    public IceUserObject getSelectedUserObject() {
        return selectedUserObject;
    }

    /**
     * Getter for value change effect bean.
     * 
     * @return Effect as value change effect.
     */
    public Effect getValueChangeEffect() {
        return valueChangeEffect;
    }

    /**
     * Setter for value change effect bean.
     * 
     * @param valueChangeEffect
     *            Effect as value change effect bean.
     */
    public void setValueChangeEffect(Effect valueChangeEffect) {
        this.valueChangeEffect = valueChangeEffect;
    }
    
    /**
     * @return dbDisabled
     */
    public boolean getDbDisabled() {
    			
    	// The Database option is disabled whenever the config type is "local", whatever dbDisabled
    	// holds.
    	if(dataBean.getConfigType().equals("local")){
    		return true;
    	} else {
    		return false;
    	}
    	
    }


    /**
     * Reset form content to initial state.
     * 
     */
    public void reset() {
    }

    /**
     * Tree node select action. Searches the tree and loads the log
     * configuration of the selected location.
     * 
     * @param event
     *            Standard JSF event to trigger tree table selection.
     */
    public void locationSelected(ActionEvent event) {

    	String locationId = FacesUtils.getRequestParameter("locationId");
    	
    	DefaultMutableTreeNode node = findTreeNode(locationId);
    	// The root's text is "节点配置", so clicking the root matches a node but is refused here and
    	// leaves saving disabled.
    	if (node != null && !locationId.equals("节点配置")) {
	    	selectedUserObject = (IceUserObject) node.getUserObject();
	    	
	    	Map<String, String> map = new HashMap<String, String>();
	    	map.put("LocationId", locationId);
	    	map.put("nodeid", FacesUtils.getCurrentNode());
	    	String uri = "getLog4Config";
	    	SqlSession sqlSession = null;
	    	try{	
				sqlSession = DAOFactory.getInstance().getSqlSession();
	    		dataBeans = sqlSession.selectList(uri,map);
				// With no stored row the form is reset to a blank local config in add mode, so
				// save inserts rather than updates.
				if (dataBeans.size() == 0){ 
					dataBean.setLocationId(locationId);					
					dataBean.setConfigType("local");
					dataBean.setConfigInfo("");
					dataBean.SetEditType("add");
				} else {
					
					(dataBeans.get(0)).valueCopy(dataBean) ;
					dataBean.SetEditType("edit");
				}
				// Saving is enabled only after a successful load; if the query throws, canSaved
				// keeps its earlier value.
				canSaved = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				if(sqlSession != null)
					sqlSession.close();
			}
			
			
    	}
    	else{
    		// A null node or the root clears canSaved, and the phase listener then pushes that to
    		// the form.
    		canSaved = false;
    	}

    }

    /**
     * Save form data to DB.
     * 
     * @param event
     *            Standard JSF Event triggered by Command Button.
     */
    public void save(ActionEvent event) {
    
    	FacesContext context = FacesContext.getCurrentInstance();

	    UIComponent component = event.getComponent();
        
    	String message = "";
    	// Only the database type needs content; a local config may be saved with empty text.
    	if(dataBean.getConfigType().equals("database") && CommonUtil.isNull(dataBean.getConfigInfo())){
        	message = "日志内容不能为空";
        	FacesMessage msg = new FacesMessage(message);
        	context.addMessage(component.getClientId(context), msg);
        	return;
        }
		Map<String, Object> rowMap = new HashMap<String, Object>();
		
		SqlSession sqlSession = null;
		String insertStr = "addLogConfig";
		String updateStr = "updateLogConfig";		
    	try {
			sqlSession = DAOFactory.getInstance().getSqlSession();
			rowMap.put("LocationId", dataBean.getLocationId());

			rowMap.put("ConfigType", dataBean.getConfigType());
			// The text is stored as GBK bytes, so characters outside GBK cannot be kept as
			// entered.
			rowMap.put("ConfigInfo", dataBean.getConfigInfo().getBytes("gbk"));
			rowMap.put("nodeid", FacesUtils.getCurrentNode());
			
        	// Add and edit are checked separately; in any one save call only the flags set on
        	// dataBean decide whether it inserts, updates or does neither.
        	if(dataBean.getIsAdd()){
        		sqlSession.insert(insertStr, rowMap);
        	}
        	
        	if(dataBean.getIsEdit()){
        		sqlSession.update(updateStr, rowMap);
         	}
    		sqlSession.commit();
    		
    		message = "保存成功!";
    		// After a first insert the form switches to edit, so a second save updates the row
    		// just added.
    		dataBean.SetEditType("edit");
    		Util.showInfoMsg(message);
    		
    	} catch (Exception e) {
    		// getMessage may be null, and then the message shows "null" as the reason.
    		message = "保存失败，错误原因：\n" + e.getMessage();
    		Util.showMsg(message);
    		if(sqlSession != null)
    			sqlSession.rollback();
        	e.printStackTrace();
    		return;
    	}finally{
    		if(sqlSession != null)
    			sqlSession.close();
    		
    	}

    }
    
    

    /**
     * Tree node find action..
     * 
     * @param name
     *            String as node name to describe tree node.
     * @return DefaultMutableTreeNode as found tree object.
     */
    private DefaultMutableTreeNode findTreeNode(String name) {

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) this.treeModel
                .getRoot();

        Enumeration<?> nodes = root
                .depthFirstEnumeration();

        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            IceUserObject userObject = (IceUserObject) node.getUserObject();
            // The search is depth-first by display text, so the first node whose text equals the
            // name wins.
            if (name.equals(userObject.getText())) {
                return node;
            }
        }
        return null;

    }

}
