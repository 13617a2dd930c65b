/*
 * Builds and drives the property pane for a human-interaction task node, where the performer is
 * either a set of checked organizations, roles and users in two check-box trees or the name of a
 * process variable. The constructor lays out the components and then loads the node's current
 * condition string into them. setGUIDataToServer writes the edited choice back into the same node,
 * either as "ORG(ids)ROLE(ids)USER(ids)" or as "$" followed by a variable name. splitCondition is
 * the shared parser for the first form: it is used both when checking tree nodes from a condition
 * and when rebuilding one. The check box switches which of the two inputs is enabled, and the
 * mouse handlers keep check marks consistent between a node, its descendants and its ancestors.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.PanelFactory;
import com.zalneno.dcflexwork.client.gui.swing.WfCheckBox;
import com.zalneno.dcflexwork.client.gui.swing.WfComboBox;
import com.zalneno.dcflexwork.client.gui.swing.WfLabel;
import com.zalneno.dcflexwork.client.gui.swing.WfPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfScrollPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfTextField;
import com.zalneno.dcflexwork.client.gui.swing.tree.CheckTreeNode;
import com.zalneno.dcflexwork.client.gui.swing.tree.CheckedTree;
import com.zalneno.dcflexwork.client.gui.swing.tree.IconData;
import com.zalneno.dcflexwork.client.gui.swing.tree.TreeNodeDataWrapper;
import com.zalneno.dcflexwork.common.Util;
import com.zalneno.dcflexwork.offline.engineInfo.Variable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * <p>Description: 创建 人机交互节点 属性面板</p>
 */
public class TaskManualPropertyPane extends WfPanel 
{
  private PanelFactory pf = PanelFactory.getSingelFactory();
	
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel jPanel1 = null;
  
  /**
   * Node being edited; setGUIDataToServer writes the new condition straight into it, so callers
   * see the change without a copy.
   */
  private Node m_nodeData = null;
  private String m_strPDName = null;
  
  JScrollPane jScrollPane2 = new WfScrollPanel();
  WfLabel jLabel6 = new WfLabel();
  
  /**
   * Left-hand tree, shown in jScrollPane2; condition ids of all three types are searched in it.
   */
  private CheckedTree m_treeOrgUser = new CheckedTree();
  private CheckTreeNode m_treeNodeOrgUser = null;
  private DefaultTreeModel m_treeModelOrgUser = null;
  
  /**
   * Right-hand tree, shown in jScrollPane3; on save, user ids are looked up here after the org
   * tree.
   */
  private CheckedTree m_treeRoleUser = new CheckedTree();
  private CheckTreeNode m_treeNodeRoleUser = null;
  private DefaultTreeModel m_treeModelRoleUser = null;
  
  /**
   * Checked nodes collected by getCheckNodeData, keyed by element 0 of each node's data vector and
   * holding that whole vector; one map per node type.
   */
  private HashMap m_listUsers = new HashMap();
  private HashMap m_listRoles = new HashMap();
  private HashMap m_listOrgs = new HashMap();
  
  JScrollPane jScrollPane3 = new WfScrollPanel();
  WfComboBox m_comboVarSel = new WfComboBox();
  WfLabel m_lblVarSel = new WfLabel();
  WfTextField m_txtProperty2 = new WfTextField();
  WfLabel m_lblProperty2 = new WfLabel();
  
  /**
   * Only the "string" typed process variables loaded by init_GUI; findVar matches names against
   * this list, not against every process variable.
   */
  private Collection m_collGlobalVars = null;
  /**
   * When selected, the performer comes from m_comboVarSel and both trees are disabled; when
   * cleared, the reverse.
   */
  WfCheckBox m_checkOperSel = new WfCheckBox();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  
  public TaskManualPropertyPane(
      Node node,
      String strPDName)
  {
	super(1);
    try 
    {
      m_nodeData = node;
      m_strPDName = strPDName;
      
      // For any node type other than these three, the constructor returns here, so no layout,
      // listeners or data are set up.
      if(m_nodeData.getType() != 3 && 
         m_nodeData.getType() != 9 &&
         m_nodeData.getType() != 11)
      {
      	return;
      }
      // Order matters: components and listeners must exist before init_GUI fills the combo and
      // applies the stored condition to them.
      jbInit();
      init_OrgAndRoleTree();
      init_GUI();
    } 
    catch(Exception ex) 
    {
      ex.printStackTrace();
    }
  }

  void jbInit() throws Exception
  {
    jPanel1 = pf.getPanel(2);
    jPanel1.setLayout(gridBagLayout1);
    jLabel6.setOpaque(false);
    jLabel6.setText("执行者"); 
    // Editable so that a variable name, or for type 5 a count, can be typed in; checkGUIData and
    // setGUIDataToServer read that typed text.
    m_comboVarSel.setEditable(true);
    m_lblVarSel.setText("执行者变量");
    m_txtProperty2.setText("");
    m_lblProperty2.setText("属性2");
    
    m_checkOperSel.setAlignmentX((float) 0.0);
    m_checkOperSel.setText("选择变量");
    m_checkOperSel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        m_checkOperSel_actionPerformed(e);
      }   
    });
    
    // Grid layout: row 0 holds the hidden property field and the check box, row 1 the variable
    // label and combo, and row 2 the performer label with both tree scroll panes, which take all
    // extra space.
    jPanel1.add(m_txtProperty2, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 1));
    jPanel1.add(m_lblProperty2, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 33), -2, 1));
    jPanel1.add(m_comboVarSel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(8, 6, 7, 0), 62, -1));
    jPanel1.add(m_lblVarSel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, 12));
    jPanel1.add(jLabel6, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 225, 0), 25, 8));
    jPanel1.add(m_checkOperSel,  new GridBagConstraints(3, 0, 1, 2, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 27, 0, 71), 45, 0));
    jPanel1.add(jScrollPane2, new GridBagConstraints(2, 2, 1, 1, 1.0, 1.0
        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 144, -86));
    jPanel1.add(jScrollPane3, new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0
        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 12), 152, -87));
  
    jScrollPane3.getViewport().add(m_treeRoleUser, null);
    jScrollPane2.getViewport().add(m_treeOrgUser, null);
    this.setLayout(new BorderLayout());
    this.add(jPanel1, BorderLayout.CENTER);
		
    // Both trees react to single clicks; the handlers toggle a check mark only when the click
    // lands on the selected row.
    m_treeOrgUser.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        m_treeOrgUser_mouseClicked(e);
      }
    });
    
    m_treeRoleUser.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        m_treeRoleUser_mouseClicked(e);
      }
    });
    
    // The property-2 field and its label are placed in the grid but kept hidden.
    m_txtProperty2.setVisible(false);
    m_lblProperty2.setVisible(false);
    
    setSize(new Dimension(390, 340));
  }
  
  public void init_GUI()
  {
    try
    {
      // Reads variables from the node's process definition; any exception here is only printed,
      // and the condition is still applied below.
      Collection collVars = m_nodeData.getProcessDefinition().getAllPDVars();
      m_collGlobalVars = new ArrayList();
      if(collVars != null)
      {
      	Iterator iteVars = collVars.iterator();
      	Variable info = null;
      	while(iteVars.hasNext())
      	{
      	  info = (Variable)iteVars.next();
      	  // Only string variables are offered, since the chosen variable's value is stored as the
      	  // performer condition.
      	  if("string".equals(info.getType()))
      	  {
            m_comboVarSel.addItem(info.getName());
            m_collGlobalVars.add(info);
      	  }	
      	}
      } 
    }
    catch(Exception ex)
    {
      ex.printStackTrace();	
    }
    
    if(m_nodeData != null)
    {
      // A "$" anywhere in the condition selects variable mode; otherwise the condition is parsed
      // as ORG/ROLE/USER id lists and applied to both trees.
      if(m_nodeData.getCondition().indexOf("$") < 0)
      {
      	m_checkOperSel.setSelected(false);
      	
      	setNodeSelected(m_treeNodeOrgUser, m_nodeData.getCondition());
        setNodeSelected(m_treeNodeRoleUser, m_nodeData.getCondition());
        
        jScrollPane2.setEnabled(true);
        jScrollPane3.setEnabled(true);
	    m_treeOrgUser.setEnabled(true);
	    m_treeRoleUser.setEnabled(true);
	    
	    m_comboVarSel.setEnabled(false);
      }
      else
      {
      	String strCond = m_nodeData.getCondition();
      	m_checkOperSel.setSelected(true);
      	// Drops the first character, expecting the "$" prefix; e.g. "$approver" selects "approver"
      	// in the combo.
      	m_comboVarSel.setSelectedItem(strCond.substring(1));
      	
      	jScrollPane2.setEnabled(false);
        jScrollPane3.setEnabled(false);
	    m_treeOrgUser.setEnabled(false);
	    m_treeRoleUser.setEnabled(false);
	    
	    m_comboVarSel.setEnabled(true);
      }
    }
  }
  
  /**
   * Unlike the check-box handler, this enables or disables the trees and the combo together and
   * sets the check box to the same state.
   */
  public void setComponentEnableState(boolean enableState)
  {
    m_checkOperSel.setSelected(enableState);
    
    jScrollPane2.setEnabled(enableState);
    jScrollPane3.setEnabled(enableState);
    m_treeOrgUser.setEnabled(enableState);
    m_treeRoleUser.setEnabled(enableState);
    
    m_comboVarSel.setEnabled(enableState);
  }
  
  private void init_OrgAndRoleTree()
  {
  }
  
  /**
   * Appends one unchecked child per element of listData; each element is a Vector whose element 0
   * is what the other methods compare as the id.
   */
  private void addTreeNode(
      CheckTreeNode treeNode, 
      Vector listData,
      int nType)
  {
    ImageIcon icon = null;
    Vector vec = null;	
    int nSize = listData.size();
	CheckTreeNode child = null;
	
    for(int i=0; i<nSize; i++)
	{
      vec = (Vector)listData.get(i);
      icon = getImageIcon(vec, nType);
      // The node's data wrapper carries both the vector and nType, which getCheckNodeData and the
      // id searches read back.
      child = new CheckTreeNode(new IconData(icon, new TreeNodeDataWrapper(vec, nType)), false);
      treeNode.add(child);
	}
  }
  
  /*
   * 检查页面数据数据是否完整
   */
  private String checkGUIData()
  {
  	// Only type 5 nodes are validated; every other type passes and null means the data is
  	// complete.
  	if(m_nodeData.getType() == 5)
  	{
  		Object obj = m_comboVarSel.getSelectedItem();
  		if(obj == null)
  		{
  			return "请选择变量或输入任务完成数量！";
  		}
  		// Valid entries are the fixed "all completed" text, a known string variable name, or a
  		// positive integer; e.g. "3" passes, while "0" or an unknown name like "abc" returns the
  		// positive-integer message.
  		if(!"全部完成".equals(obj))
  		{
  		  boolean blnFind = findVar(obj.toString());
  		  if(!blnFind)
  		  {
  		  	try
  		  	{
  		  	  int n = Integer.parseInt(obj.toString());
  		  	  if(n <= 0)
  		  	  {
  		  		return "请输入正整数！";
  		  	  }
  		  	}
  		  	catch(Exception ex)
  		  	{
  		  	  return "请输入正整数！";	
  		  	}
  		  }
  		}
  	}
  	return null;
  }

  /*
   * 设置页面数据到服务器
   */
  public boolean setGUIDataToServer() 
  {
    // A non-null result is the message to show; the node is left unchanged and false tells the
    // caller not to proceed.
    String strCheck = checkGUIData();
    if(strCheck != null)
    {
      JOptionPane.showMessageDialog(this, strCheck);
      requestFocus();
      return false;
    }
    
    // Tree mode: rebuild the condition from the checked nodes plus any old ids that no longer
    // appear in either tree.
    if(!m_checkOperSel.isSelected())
    {
      //取得组织用户ID, 角色ID, 及用户ID && 记录选中节点 
      getCheckNodeData(m_treeNodeOrgUser);
      // Both roots are walked into the same three maps, so an id checked in both trees is kept
      // once.
      getCheckNodeData(m_treeNodeRoleUser);
      
      // Ids come out in HashMap key order, not tree order, and each is followed by a comma that is
      // trimmed later.
      StringBuffer sbUserIDs = new StringBuffer();
      Set keySet = m_listUsers.keySet();
      Object[] objKey = keySet.toArray();
      Vector vec = null;
      for(int i=0; i<objKey.length; i++)
      {
        vec = (Vector)m_listUsers.get(objKey[i]);
        sbUserIDs.append(vec.get(0) + ",");
      }
      
      StringBuffer sbRoleIDs = new StringBuffer();
      keySet = m_listRoles.keySet();
      objKey = keySet.toArray();
      for(int i=0; i<objKey.length; i++)
      {
        vec = (Vector)m_listRoles.get(objKey[i]);
        sbRoleIDs.append(vec.get(0) + ",");
      }
      
      StringBuffer sbOrgIDs = new StringBuffer();
      keySet = m_listOrgs.keySet();
      objKey = keySet.toArray();
      for(int i=0; i<objKey.length; i++)
      {
        vec = (Vector)m_listOrgs.get(objKey[i]);
        sbOrgIDs.append(vec.get(0) + ",");
      }
      
      //判断条件里面是否有已删除组织结构或角色或用户 
      //如果人机交互节点人员和原来有人员不一样
      String[] strSplits = splitCondition(m_nodeData.getCondition());
      //-----------------组织-----------------
      if(strSplits[0] != null && !"".equals(strSplits[0]))
      {
        // Ids in the old condition that have no node in the tree are appended as they are, so a
        // condition is not lost when the tree does not show that entry.
        String[] strIDs = Util.transToStrArray(strSplits[0], ",");
        boolean blnRet = false;
        
	    for(int i=0; i<strIDs.length; i++)
	    {
	      blnRet = findTreeNode(m_treeNodeOrgUser, strIDs[i], 1);
	      if(!blnRet)
	      {
	      	sbOrgIDs.append(strIDs[i] + ",");
	      }
	    }
      }
      
      //-----------------角色-----------------
      if(strSplits[1] != null && !"".equals(strSplits[1]))
      {
      	String[] strIDs = Util.transToStrArray(strSplits[1], ",");
        boolean blnRet = false;
    	for(int i=0; i<strIDs.length; i++)
    	{
    	  blnRet = findTreeNode(m_treeNodeRoleUser, strIDs[i], 3);
    	  if(!blnRet)
    	  {
    	  	sbRoleIDs.append(strIDs[i] + ",");
    	  }
    	}
      }
      
      //-----------------用户-----------------
      if(strSplits[2] != null && !"".equals(strSplits[2]))
      {
      	String[] strIDs = Util.transToStrArray(strSplits[2], ",");
        boolean blnRet = false;
    	for(int i=0; i<strIDs.length; i++)
    	{
    	  // A user id is kept only if it appears as a type-2 node in neither the org tree nor the
    	  // role tree.
    	  blnRet = findTreeNode(m_treeNodeOrgUser, strIDs[i], 2);
    	  if(!blnRet)
    	  {
            blnRet = findTreeNode(m_treeNodeRoleUser, strIDs[i], 2);
      	    if(!blnRet)
      	  	{
      	      sbUserIDs.append(strIDs[i] + ",");
      	  	}
    	  }
    	}
      }
      
      //根据取得的组织用户ID, 角色ID, 及用户ID去除最后一个','号
      if(sbUserIDs.length() > 0)
      {
      	// Removes the trailing comma; an empty list stays empty, giving "ORG()" and so on.
      	sbUserIDs.deleteCharAt(sbUserIDs.length() - 1);
      }
      if(sbRoleIDs.length() > 0)
      {
      	sbRoleIDs.deleteCharAt(sbRoleIDs.length() - 1);
      }
      
      if(sbOrgIDs.length() > 0)
      {
      	sbOrgIDs.deleteCharAt(sbOrgIDs.length() - 1);
      }
      
      //设置人机交互节点的人员条件
      String strCondition = "ORG(" + sbOrgIDs.toString() + ")ROLE(" + 
                            sbRoleIDs.toString() + ")USER(" + 
                            sbUserIDs.toString() + ")";//ORG(1,2,3)ROLE(1,2,3)USER(1,2,3)
      
      // Example: checked org "4", role "9" and no users gives "ORG(4)ROLE(9)USER()".
      m_nodeData.setCondition(strCondition);
    }
    else
    {
    	// Uses the editor text rather than the selected item, so a typed name that is not in the
    	// list is saved as well.
    	if(!"".equals(m_comboVarSel.getEditor().getItem()))
    	{
    	  m_nodeData.setCondition("$" + m_comboVarSel.getEditor().getItem());
    	}
    	else
    	{
    	  // An empty variable name falls back to the empty tree condition, which setNodeSelected
    	  // treats as nothing to check.
    	  m_nodeData.setCondition("ORG()ROLE()USER()");	
    	}
    }
    
    return true;
  }
  
  /**
   * Depth-first walk that records every checked node by its type; unchecked nodes are still
   * descended into, so a checked node under an unchecked parent is found.
   */
  private void getCheckNodeData(
      CheckTreeNode _oCheckNode)
  {
    int iCount = _oCheckNode.getChildCount();//孩子节点个数
    for(int i = 0; i < iCount; i++)
    {
      CheckTreeNode treeNodeChild = (CheckTreeNode)_oCheckNode.getChildAt(i);
      if(treeNodeChild.isChecked())
      {
      	TreeNodeDataWrapper objModel = (TreeNodeDataWrapper)((IconData)treeNodeChild.getUserObject()).getObject();
      	int nType = objModel.getType();
      	Vector vec = (Vector)objModel.getDataContainer();
      	switch(nType)
      	{
      	  case 1: // 组织
      	    // When an id is already present, the first vector seen for it is kept.
      	    if(!m_listOrgs.containsKey(vec.get(0)))
            {
              m_listOrgs.put(vec.get(0), vec);
            }
      	  	break;
      	  case 2: // 用户
      	  	if(!m_listUsers.containsKey(vec.get(0)))
            {
              m_listUsers.put(vec.get(0), vec);
            }
            break;
      	  case 3: // 角色
      	    if(!m_listRoles.containsKey(vec.get(0)))
            {
              m_listRoles.put(vec.get(0), vec);
            }
            break;
      	} 
      }
      //判断孩子节点个数
      if(treeNodeChild.getChildCount() > 0)
      {
        // Recursion depth follows the tree depth.
        getCheckNodeData(treeNodeChild);
      }
    }
  }
  
  /**
   * Ignores clicks while the tree is disabled in variable mode or when nothing is selected.
   */
  public void m_treeOrgUser_mouseClicked(MouseEvent e)
  {
    if(!m_treeOrgUser.isEnabled())
    {
      return;	
    }
    TreePath otreePath = m_treeOrgUser.getSelectionPath();
    if(otreePath == null) 
    {
      return;
    }
    // Row is -1 when the click is not on any row; m_treeOrgUser_set then does nothing.
    int row = m_treeOrgUser.getRowForLocation(e.getX(), e.getY());
    CheckTreeNode node = (CheckTreeNode)otreePath.getLastPathComponent();
    
    // expendOrgUserTreeChildren returns false, so this handler always goes to the toggle branch.
    if(expendOrgUserTreeChildren(m_treeOrgUser))
    {
      setNodeSelected(node, m_nodeData.getCondition());
    }
    else
    {
      m_treeOrgUser_set(row);
    }
  }
  
  private void m_treeOrgUser_set(int row)
  {
    TreePath otreePath = m_treeOrgUser.getSelectionPath();
    CheckTreeNode objNode = null;
    if(row != -1)
    {
      TreePath path = m_treeOrgUser.getPathForRow(row);
      objNode = (CheckTreeNode)path.getLastPathComponent();
      Object objPath = otreePath.getLastPathComponent();
      if(objPath != null)
      {		
        CheckTreeNode otreeCheckNode = (CheckTreeNode)objPath;
        // Toggles only when the clicked row is the selected node, so clicking empty space or
        // another row leaves the check marks unchanged.
        if(objNode.equals(otreeCheckNode))
        {
          boolean bCheckBox = otreeCheckNode.isChecked();
          otreeCheckNode.setChecked(!bCheckBox);	
          // Unchecking a node also unchecks every ancestor up to the root; checking a node leaves
          // its ancestors as they are.
          if(bCheckBox)
          {
            setParentsNodeSelected(otreeCheckNode);
          }
          repaint();
          // The new state is pushed to every descendant; e.g. checking an org checks all users
          // beneath it.
          setAllChildNodeSelected(otreeCheckNode, !bCheckBox);
        }
      }	
    }	
  }
  
  /**
   * Looks only at direct children; grandchildren are not examined.
   */
  private boolean checkChildSelected(
      CheckTreeNode parentNode)
  {
    int iCount = parentNode.getChildCount();//孩子节点个数
    if(iCount == 0)
    {
      return false;	
    }
    for(int i = 0; i < iCount; i++)
    {
      CheckTreeNode oChildNode = (CheckTreeNode)parentNode.getChildAt(i);
      if(oChildNode.isChecked())
      {
        return true;	
      }
    }
    return false;
  }
  
  private void setParentsNodeSelected(
      CheckTreeNode _oTreeNodePrama)
  {
    CheckTreeNode oTreeNodeFather = (CheckTreeNode)_oTreeNodePrama.getParent();
    if(oTreeNodeFather != null)
    {
      // Walks up recursively, clearing each parent until getParent returns null at the root.
      oTreeNodeFather.setChecked(false);
      setParentsNodeSelected(oTreeNodeFather);
    }
    else
    {
      return;
    }
  }
  
  /**
   * Sets the given state on the whole subtree below the node, but not on the node itself.
   */
  private void setAllChildNodeSelected(
      CheckTreeNode _otreeNodePrame,
      boolean _bCheckBoxPrama)
  {
    int iCount = _otreeNodePrame.getChildCount();//判断孩子节点个数 
    if(iCount == 0)
    {
      return;
    }
    for(int i = 0; i < iCount; i++)
    {
      CheckTreeNode oChildNode = (CheckTreeNode)_otreeNodePrame.getChildAt(i);
      oChildNode.setChecked(_bCheckBoxPrama);
      setAllChildNodeSelected(oChildNode, _bCheckBoxPrama);
    }
  }
  
  /**
   * Returns false for every tree passed in.
   */
  private boolean expendOrgUserTreeChildren(CheckedTree rootTree)
  {
    return false;
  }
  /*
   * 设置选中条件 
   */
  private boolean setNodeSelected(
      CheckTreeNode treeNode, 
      String strOperator)
  {
    // Null, empty or the empty-lists condition means nothing to check; false is returned and the
    // tree is not touched.
    if(strOperator == null || "".equals(strOperator) || 
       "ORG()ROLE()USER()".equals(strOperator.trim()))
    {
      return false;	
    }
    // Org ids are matched as type 1, role ids as type 3 and user ids as type 2 anywhere under
    // treeNode.
    String[] strSplits = splitCondition(strOperator);
    //-----------------组织-----------------
    if(strSplits[0] != null && !"".equals(strSplits[0]))
    {
      String[] arrOrgs = Util.transToStrArray(strSplits[0], ",");
      for(int i=0; i<arrOrgs.length; i++)
      {
        setTreeNodeSelected(treeNode, arrOrgs[i], 1);	
      }
    }
    //-----------------角色-----------------
    if(strSplits[1] != null && !"".equals(strSplits[1]))
    {
      String[] arrRoles = Util.transToStrArray(strSplits[1], ",");
      for(int i=0; i<arrRoles.length; i++)
      {
        setTreeNodeSelected(treeNode, arrRoles[i], 3);	
      }
    }
    //-----------------用户-----------------
    if(strSplits[2] != null && !"".equals(strSplits[2]))
    {
      String[] arrUsers = Util.transToStrArray(strSplits[2], ",");
      for(int i=0; i<arrUsers.length; i++)
      {
        setTreeNodeSelected(treeNode, arrUsers[i], 2);	
      }
    }
    return true;
  }
  /*人机交互节点的人员条件ORG(1,2,3)ROLE(1,2,3)USER(1,2,3)
   * 
   */
  private String[] splitCondition(
      String strOperator)
  {
    // Unset parts stay null, so callers test both null and "" before splitting.
    String[] strArrRet = new String[3];
    if(strOperator == null || "".equals(strOperator) || 
       "ORG()ROLE()USER()".equals(strOperator.trim()))
    {
      return strArrRet;	
    }
    
    // Each part runs from its opening "(" to the first ")" after it; e.g. "ORG(1,2)ROLE()USER(7)"
    // yields "1,2", "" and "7". A missing keyword leaves that part null.
    int nPosOrg1 = strOperator.indexOf("ORG(");
    int nPosOrg2 = nPosOrg1;
    if(nPosOrg1 > -1)
    {
      nPosOrg2 = strOperator.indexOf(")", nPosOrg1 + 1);
      if(nPosOrg2 > nPosOrg1)
      {
      	strArrRet[0] = strOperator.substring(nPosOrg1+4, nPosOrg2);
      }	
    }
    
    int nPosRole1 = strOperator.indexOf("ROLE(");
    int nPosRole2 = nPosRole1;
    if(nPosRole1 > -1)
    {
      nPosRole2 = strOperator.indexOf(")", nPosRole1 + 1);
      if(nPosRole2 > nPosRole1)
      {
      	strArrRet[1] = strOperator.substring(nPosRole1+5, nPosRole2);
      }	
    }
    
    int nPosUser1 = strOperator.indexOf("USER(");
    int nPosUser2 = nPosUser1;
    if(nPosUser1 > -1)
    {
      nPosUser2 = strOperator.indexOf(")", nPosUser1 + 1);
      if(nPosUser2 > nPosUser1)
      {
      	strArrRet[2] = strOperator.substring(nPosUser1+5, nPosUser2);
      }	
    }
    return strArrRet;
  }
  
  /**
   * Returns at once on a null node, so calling it on a tree root that was never built does
   * nothing.
   */
  private void setTreeNodeSelected(
      CheckTreeNode treeNode, 
      String strId,
      int nType)
  {
    if(treeNode == null || strId == null || "".equals(strId))
    {
      return;	
    }
    
    int nChildCount = treeNode.getChildCount();
    for(int i=0; i<nChildCount; i++)
    {
      CheckTreeNode nodeChild = (CheckTreeNode)treeNode.getChildAt(i);	
      TreeNodeDataWrapper data = 
        (TreeNodeDataWrapper)((IconData)nodeChild.getUserObject()).getObject();
      
      // Match needs both the same type code and element 0 of the data vector equal to strId.
      if(nType == data.getType() && strId.equals(((Vector)data.getDataContainer()).get(0)))
      {
        nodeChild.setChecked(true);
        // The break ends only the loop at this level; searches into earlier siblings' subtrees
        // have already run, so the same id can be checked at more than one place.
        break;
      }
      else
      {
        if(nodeChild.getChildCount() > 0)
        {
          setTreeNodeSelected(nodeChild, strId, nType);
        }	
      }
    }
  }

  // 角色树选中框处理
  public void m_treeRoleUser_mouseClicked(MouseEvent e)
  {
	// Same logic as the org tree handler, applied to the role tree.
	if(!m_treeRoleUser.isEnabled())
	{
	  return;	
	}
	TreePath otreePath = m_treeRoleUser.getSelectionPath();
	if(otreePath == null) 
	{
	  return;
	}
	int row = m_treeRoleUser.getRowForLocation(e.getX(), e.getY());
	CheckTreeNode node = (CheckTreeNode)otreePath.getLastPathComponent();
	
	if(expendOrgUserTreeChildren(m_treeRoleUser))
	{
	  setNodeSelected(node, m_nodeData.getCondition());
	}
	else
	{
	  m_treeRoleUser_set(row);
	}
  }

  /**
   * Same toggle rules as m_treeOrgUser_set: uncheck clears the ancestors, and either state is
   * copied to every descendant.
   */
  private void m_treeRoleUser_set(int row)
  {
    TreePath otreePath = m_treeRoleUser.getSelectionPath();
    CheckTreeNode objNode = null;
    if(row != -1)
    {
      TreePath path = m_treeRoleUser.getPathForRow(row);
      objNode = (CheckTreeNode)path.getLastPathComponent();
      
      Object objPath = otreePath.getLastPathComponent();
      if(objPath != null)
      {		
        CheckTreeNode otreeCheckNode = (CheckTreeNode)objPath;
        if(objNode.equals(otreeCheckNode))
        {
          boolean bCheckBox = otreeCheckNode.isChecked();
          otreeCheckNode.setChecked(!bCheckBox);	
          if(bCheckBox)
          {
            setParentsNodeSelected(otreeCheckNode);
          }
          repaint();
          setAllChildNodeSelected(otreeCheckNode, !bCheckBox);
        }
      }	
    }	
  }
  
  /**
   * Returns true on the first depth-first match of type and id; false for a null node, a null or
   * empty id, or no match.
   */
  private boolean findTreeNode(
      CheckTreeNode treeNode, 
      String strID, 
      int nType)
  {
  	if(treeNode == null || strID == null || "".equals(strID))
  	{
  	  return false;	
  	}
  	int nChileCnt = treeNode.getChildCount();
  	for(int i=0; i<nChileCnt; i++)
  	{
  	  CheckTreeNode nodeChild = (CheckTreeNode)treeNode.getChildAt(i);
  	  TreeNodeDataWrapper data = 
        (TreeNodeDataWrapper)((IconData)nodeChild.getUserObject()).getObject();
  	  if(data.getType() == nType && strID.equals(((Vector)data.getDataContainer()).get(0)))
  	  {
  		return true;	
  	  }
  	  else
  	  {
  		if(nodeChild.getChildCount() > 0)
  		{
  		  if(findTreeNode(nodeChild, strID, nType))
  		  {
  		    return true;	
  		  }
  		}
  	  }
  	}
  	return false;
  }
  
  /**
   * Picks the icon by type code only; a type other than 1, 2 or 3 gives null.
   */
  private ImageIcon getImageIcon(Vector vecRootRole, int nType)
  {
    ImageIcon iconRet = null;
	switch(nType)
	{
	  case 1:
	  	iconRet = Util.getImageIcon("org.gif");
	  	break;
	  case 2:
	  	iconRet = Util.getImageIcon("user.gif");
	    break;
	  case 3:
	  	iconRet = Util.getImageIcon("role.gif");
	    break;
	}
  	return iconRet;
  }
  
  /**
   * Exact, case-sensitive name match against the string variables loaded by init_GUI; false before
   * init_GUI has run.
   */
  private boolean findVar(String strName)
  {
  	if(strName == null || "".equals(strName))
  	{
  	  return false;	
  	}
  	if(m_collGlobalVars != null)
  	{
  	  String strVarName = null;
      Iterator iteVars = m_collGlobalVars.iterator();
	  Variable info = null;
	  while(iteVars.hasNext())
	  {
	    info = (Variable)iteVars.next();
	    strVarName = info.getName();
	    if(strVarName.equals(strName))
	    {
	  	  return true;	
	    }
	  }
  	}
  	return false;
  }

  /**
   * Switches between variable mode, with only the combo enabled, and tree mode, with only the
   * trees enabled; the stored condition is not changed until setGUIDataToServer.
   */
  void m_checkOperSel_actionPerformed(ActionEvent e)
  {
  	if(m_checkOperSel.isSelected())
  	{
  	  jScrollPane2.setEnabled(false);
      jScrollPane3.setEnabled(false);
	  m_treeOrgUser.setEnabled(false);
	  m_treeRoleUser.setEnabled(false);
	  
	  m_comboVarSel.setEnabled(true);
  	}
  	else
  	{
  	  jScrollPane2.setEnabled(true);
      jScrollPane3.setEnabled(true);
	  m_treeOrgUser.setEnabled(true);
	  m_treeRoleUser.setEnabled(true);
	  
	  m_comboVarSel.setEnabled(false);
  	}
  }
  
}
