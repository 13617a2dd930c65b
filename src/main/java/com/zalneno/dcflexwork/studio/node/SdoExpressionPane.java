/*
 * Edits the condition expression and the paramsIndexes text of one transition, the arc from
 * m_fromID to m_toID, in the process definition held by MainFrame.pd. The constructor builds the
 * layout and then loads both text areas: the expression comes from getMulConTaskExpr, and the
 * parameter text comes from a TransitionExtendInfo found by a recursive search.
 * setTranGUIDataToServer writes both values back. The expression goes through the definition's set
 * or delete call, and the parameter text is written straight into the matching
 * TransitionExtendInfo object. When the workspace right is 1, the expression area is read-only,
 * and the check and save methods return without touching any data.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.PanelFactory;
import com.zalneno.dcflexwork.client.gui.swing.WfLabel;
import com.zalneno.dcflexwork.client.gui.swing.WfPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfScrollPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfTextArea;
import com.zalneno.dcflexwork.offline.engineInfo.ExpressionInfo;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.studio.team.TeamInfo;
import com.zalneno.dcflexwork.studio.transition.TransitionExtendInfo;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class SdoExpressionPane extends WfPanel{
	/**
	 * The definition is taken from the static MainFrame.pd rather than from the constructor's
	 * strPDName argument.
	 */
	private ProcessDefinition m_pdParent = null; // 本流程的模板定义类
	private long m_lngTaskID = 0;					//节点ID
	private long m_fromID = 0;						//弧线的源节点ID
	private long m_toID = 0;						//弧线的目标节点ID
	
	// PanelFactory:面板工厂(完成面板布局和界面的初始化)
	private PanelFactory pf = PanelFactory.getSingelFactory(); 
	
	JScrollPane jScrollPane1 = new WfScrollPanel();
	JTextArea areaExpr = new WfTextArea();
	JLabel jLabel1 = new WfLabel();
	DefaultListModel listmodel = new DefaultListModel();
	TitledBorder titledBorder1,titledBorder2;
	JLabel jLabel3 = new WfLabel();
	JScrollPane jScrollPane3 = new WfScrollPanel();
	JTextArea areaParam = new WfTextArea();
	JLabel jLabel2 = new JLabel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	
	/**
	 * jbInit runs before initTran_GUI, so the areas are already placed when they are filled. Any
	 * exception from either step is only printed, which can leave the panel partly built.
	 */
	public SdoExpressionPane(long fromID,long toID,String strPDName) {
		super(2);
		try {
			m_pdParent = MainFrame.pd; 
			m_fromID = fromID;
			m_toID = toID;
			jbInit();
			initTran_GUI();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Lays out five rows in one grid column: the paramsIndexes label, the format hint, the
	 * parameter area, the expression label and the expression area. Both scroll panes have weighty
	 * 1.0, so they share any extra height evenly.
	 */
	void jbInit() throws Exception {
		titledBorder1 = new TitledBorder("");
		titledBorder2 = new TitledBorder("");
		this.setLayout(gridBagLayout1);
		jLabel1.setText("表达式");    
		areaExpr.setText("");  
		
		jLabel3.setText("paramsIndexes ");
		jLabel2.setText("格式：0?path=body/data.0/field/scale,aa?path=body/data.0/field/scale");
	
		jScrollPane3.getViewport().add(areaParam);
		this.add(jScrollPane3, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
	            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 7, 0, 9), 426, 127));
		this.add(jLabel3, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 319), 20, 0));
		
		this.add(jScrollPane1, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0
	            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 7, 11, 9), 426, 124));
		this.add(jLabel1, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 7, 0, 345), 56, 1));
		this.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 20), 9, 10));	
		
		jScrollPane1.getViewport().add(areaExpr, null);
	}
	

	/**
	 * 初始化节点的界面信息 
	 */
	private void initTran_GUI(){
		try {
			// The arc ids are turned into strings by concatenation, which is the key form the
			// definition's multi-condition expression methods take.
			ExpressionInfo info = m_pdParent.getMulConTaskExpr(""+m_fromID,""+m_toID);
			if(info != null)
				areaExpr.setText(info.getExpr());
			
			ArrayList tran_lis = (ArrayList)m_pdParent.getTranInfoList();
			ArrayList node_lis = (ArrayList)m_pdParent.getNodeInfoList();
			TransitionExtendInfo tran_info = null;
			// A null result, meaning no arc matched at any level, leaves the parameter area empty.
			tran_info = findTranExtendInfo(tran_lis,node_lis,m_fromID,m_toID);
			
			if(tran_info != null){
				areaParam.setText(tran_info.getParamIndex());
			}	

		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		// 判断工作空间的权限只读(1),则表达式不可编辑
		MainFrame mf = MainFrame.mf;
		if(MainFrame.m_nCurrWSRight == 1)
			areaExpr.setEditable(false);
	}
	
	/**
	 * Returns null on every path, so a caller that tests for non-null text never sees a failure.
	 * Blank input is reported only through the dialogs shown here.
	 */
	public String checkGUI(){
		// 判断工作空间的权限只读,则不检查数据的正确性
		MainFrame mf = MainFrame.mf;
		if(MainFrame.m_nCurrWSRight == 1)
			return null;
		String strExpr = areaExpr.getText();
		// A null, empty or whitespace-only expression counts as missing. For example, "   " trims
		// to "" and triggers the dialog.
		if(strExpr == null || "".equals(strExpr) || "".equals(strExpr.trim())){
			JOptionPane.showMessageDialog(this, "条件表达式没有配置！");
			return null;
		}

		String param = areaParam.getText();
		if(param == null || "".equals(param) || "".equals(param.trim())){
			JOptionPane.showMessageDialog(this, "paramsIndexes 没有配置！");
			return null;
		}
			return null;
	}
	
	/**
	 * 向数据库保存条件信息
	 * @return 保存是否成功
	 */
	public boolean setGUIDataToServer(){
		// 判断工作空间的权限只读,则不向数据库保存
		MainFrame mf = MainFrame.mf;
		if(MainFrame.m_nCurrWSRight == 1)
			return true;
		String strExpr = areaExpr.getText();
		if(strExpr == null || "".equals(strExpr) || "".equals(strExpr.trim())){
			try{
				m_pdParent.deleteConTaskExpr(""+m_lngTaskID);
			}catch(Exception ex){
				JOptionPane.showMessageDialog(this, "保存表达式出错！\r\n" + ex.getMessage());
			}
		}else{
			String strcheck = checkGUI();
			if(strcheck != null && !"".equals(strcheck)){
				JOptionPane.showMessageDialog(this,strcheck);
				return false;
			}
			
			try{
				m_pdParent.setConTaskExpr(""+m_lngTaskID,strExpr);
			}catch(Exception ex){
				JOptionPane.showMessageDialog(this, "保存表达式出错！\r\n" + ex.getMessage());
			}
		}
		return true;
	}
	
	/**
	 * 向数据库保存条件信息
	 * @return 保存是否成功
	 */
	public boolean setTranGUIDataToServer(){
		// 判断工作空间的权限只读,则不向数据库保存
		MainFrame mf = MainFrame.mf;
		if(MainFrame.m_nCurrWSRight == 1)
			return true;
		
		String strExpr = areaExpr.getText();
		// A blank expression deletes the stored expression for the arc instead of saving an empty
		// one.
		if(strExpr == null || "".equals(strExpr) || "".equals(strExpr.trim())){
			try{
				m_pdParent.deleteMulConTaskExpr(""+m_fromID,""+m_toID);
			}catch(Exception ex){
				JOptionPane.showMessageDialog(this, "保存表达式出错！\r\n" + ex.getMessage());
			}
		}else{
			try{
				m_pdParent.setMulConTaskExpr(""+m_fromID,""+m_toID,strExpr);
			}catch(Exception ex){
				JOptionPane.showMessageDialog(this, "保存达式出错！\r\n" + ex.getMessage());
			}
		}
		
		String strParamsIndexes = areaParam.getText();

		ArrayList tran_lis = (ArrayList)m_pdParent.getTranInfoList();
		ArrayList node_lis = (ArrayList)m_pdParent.getNodeInfoList();
		// Passes "" as the service id, so the matching transition's service id is overwritten with
		// an empty string along with the new parameter text. If no arc matches, the return value
		// is ignored and nothing is written.
		setTranExtendInfo(tran_lis,node_lis,"",strParamsIndexes,m_fromID,m_toID);
		
		return true;
	}	
	
	/**
	 * Depth-first search for the TransitionExtendInfo whose from and to ids equal the given pair.
	 * The transitions at the current level are checked first. Then, in list order, each node whose
	 * type lies strictly between 20 and 30 is searched by recursing into its sub-transitions and
	 * sub-nodes. Returns null if both lists are null or nothing matches.
	 */
	private TransitionExtendInfo findTranExtendInfo(ArrayList m_tranlis, ArrayList m_nodelis, long m_fromID,long m_toID){
		ArrayList tran_lis = m_tranlis;
		ArrayList node_lis = m_nodelis;
		ArrayList subtran_lis = new ArrayList();
		ArrayList subnode_lis = new ArrayList();
		TransitionExtendInfo tran_info = null;
		TeamInfo team_info = null;
		TransitionExtendInfo ret_tranInfo = null;
		boolean flag = false;
		
		if(tran_lis == null && node_lis == null)
			return ret_tranInfo;
		
		if(tran_lis != null){
			for(int i = 0;i < tran_lis.size();i++){
				tran_info = (TransitionExtendInfo)tran_lis.get(i);
				if(tran_info.getIdFrom() == m_fromID && tran_info.getIdTo() == m_toID){
					ret_tranInfo = tran_info;
					flag =true;
				}
				if(flag)
					break;
			}
		}
		// This branch runs only when no direct match was found. A type of 25 qualifies, while 20
		// and 30 do not.
		if(!flag && node_lis != null){
			for(int i = 0;i < node_lis.size();i++){
				team_info = (TeamInfo)node_lis.get(i);
				if(team_info.getType() > 20 && team_info.getType() < 30){
					subtran_lis = (ArrayList)team_info.getAllSubTrans();
					subnode_lis = (ArrayList)team_info.getAllSubNodes();
					ret_tranInfo = findTranExtendInfo(subtran_lis,subnode_lis,m_fromID,m_toID);
					// The search stops at the first such container node that holds the pair.
					flag = (ret_tranInfo != null);
				}
				if(flag)
					return ret_tranInfo;
			}
		}
		else
			return ret_tranInfo;
		
		return ret_tranInfo;
			
	}
	
	/**
	 * Follows the same traversal order as findTranExtendInfo, but sets the service id and
	 * parameter index on the first matching transition in place. Returns true once a match has
	 * been written.
	 */
	private boolean setTranExtendInfo(ArrayList m_tranlis, ArrayList m_nodelis, String m_serviceID,String m_param,long m_fromID,long m_toID){
		ArrayList tran_lis = m_tranlis;
		ArrayList node_lis = m_nodelis;
		ArrayList subtran_lis = new ArrayList();
		ArrayList subnode_lis = new ArrayList();
		TransitionExtendInfo tran_info = null;
		TeamInfo team_info = null;
		boolean flag = false;
		
		if(tran_lis == null && node_lis == null)
			return flag;
		
		if(tran_lis != null){
			for(int i = 0;i < tran_lis.size();i++){
				tran_info = (TransitionExtendInfo)tran_lis.get(i);
				if(tran_info.getIdFrom() == m_fromID && tran_info.getIdTo() == m_toID){
					tran_info.setServiceID(m_serviceID);
					tran_info.setParamIndex(m_param);
					flag =true;
				}
				if(flag)
					break;
			}
		}
		if(!flag && node_lis != null){
			for(int i = 0;i < node_lis.size();i++){
				team_info = (TeamInfo)node_lis.get(i);
				if(team_info.getType() > 20 && team_info.getType() < 30){
					subtran_lis = (ArrayList)team_info.getAllSubTrans();
					subnode_lis = (ArrayList)team_info.getAllSubNodes();
					// Like the lookup, the loop goes on to later container nodes when this one
					// holds no match.
					flag = setTranExtendInfo(subtran_lis,subnode_lis,m_serviceID,m_param,m_fromID,m_toID);
				}
				if(flag)
					return flag;
			}
		}
		else
			return flag;
		
		return flag;
			
	}

}
