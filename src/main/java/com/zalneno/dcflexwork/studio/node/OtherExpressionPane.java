/*
 * A Swing panel for editing the condition attached to one transition, identified by its from and
 * to node ids, together with the serviceId and paramsIndexes text kept on the matching
 * TransitionExtendInfo. The constructor takes the process definition from MainFrame.pd, lays out
 * three text areas and fills them from that definition. setTranGUIDataToServer writes the
 * expression back, storing it or deleting it by the from/to ids, and copies serviceId and
 * paramsIndexes onto the transition object. That object is found by a recursive search through
 * team nodes. The task-keyed pair init_GUI and setGUIDataToServer does the same for an expression
 * stored under m_lngTaskID.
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
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class OtherExpressionPane extends WfPanel{
	/**
	 * Display signatures and insertion templates: the two arrays hold 13 entries each and line up
	 * index by index, so "substring(p, begin, length?)" pairs with "substring(,,)".
	 */
	private String []m_strFuncNames = {"number(p)","floor(p)","ceiling(p)","round(p)","string(p)","starts-with(p, q)"
			,"contains(p, q)","substring-before(p, q)","substring-after(p, q)","substring(p, begin, length?)","string-length(p)","boolean(p)","not(p)"};
	private String[] m_strFuncs = {"number()","floor()","ceiling()","round()","string()","starts-with(,)"
			,"contains(,)","substring-before(,)","substring-after(,)","substring(,,)","string-length()","boolean()","not()"};
	
	private ProcessDefinition m_pdParent = null;
	private Collection m_collVariables = null;
    private String[] m_strFunctions = null;

	/**
	 * Private and assigned only by this initializer, so every task-keyed call below passes the
	 * string "0".
	 */
	private long m_lngTaskID = 0;

	/**
	 * Endpoints of the edited transition; they are passed to the process definition as decimal
	 * strings and compared with getIdFrom/getIdTo.
	 */
	private long m_fromID = 0;
	private long m_toID = 0;

	private String m_strDefName = null;
	
	private PanelFactory pf=PanelFactory.getSingelFactory();

	/**
	 * m_pdParent must be set before initTran_GUI, which dereferences it. Any exception is only
	 * printed, so the panel can appear with some fields unfilled.
	 */
	public OtherExpressionPane(long fromID,long toID,String strPDName)
	{
		super(2);
		try {
			m_pdParent = MainFrame.pd;
			m_strDefName = strPDName;
			m_fromID = fromID;
			m_toID = toID;
			jbInit();
			initTran_GUI();
			setFuncEnabled(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}

	public void setFuncEnabled(boolean b){
	}


	JScrollPane jScrollPane1 = new WfScrollPanel();
	JTextArea m_areaExpr = new WfTextArea();
	JTextArea m_serviceIDExpr=new WfTextArea();
	JLabel jLabel1 = new WfLabel();
	JLabel jLabel3 = new WfLabel();

	JScrollPane jScrollPane3 = new WfScrollPanel();
	JTextArea m_paramExpr = new WfTextArea();

	JScrollPane jScrollPane2 = new WfScrollPanel();
	TitledBorder titledBorder1;
	TitledBorder titledBorder2;
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	JLabel jLabel2 = new JLabel();
	/**
	 * Stacks the rows top to bottom: serviceId label (0), serviceId area (1), paramsIndexes label
	 * (2), params area (3), expression label (4), expression area (5). Each area spans both
	 * columns and stretches with the panel.
	 */
	void jbInit() throws Exception {
		titledBorder1 = new TitledBorder("");
		titledBorder2 = new TitledBorder("");
		this.setLayout(gridBagLayout2);
		jLabel1.setText("表达式");
		jLabel2.setText("serviceId ");
		jLabel3.setText("paramsIndexes ");
		m_areaExpr.setText("");
		m_serviceIDExpr.setText("");
		m_paramExpr.setText("");
		jScrollPane1.getViewport().add(m_areaExpr, null);
		jScrollPane2.getViewport().add(m_serviceIDExpr, null);
		jScrollPane3.getViewport().add(m_paramExpr, null);
		this.add(jScrollPane1, new GridBagConstraints(0, 5, 2, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 9, 5, 8), 335, 83));
		this.add(jScrollPane2, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 9, 5, 8), 100, 32));
		this.add(jScrollPane3, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 9, 5, 8), 100, 32));
		this.add(jLabel1, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 9, 0, 14), 56, 1));
		this.add(jLabel2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 9, 0, 14), 56, 0));
		this.add(jLabel3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 9, 0, 14), 56, 0));
	}



	/**
	 * Loads the expression stored under the task id; when none exists, the expression area keeps
	 * its current text.
	 */
	public void init_GUI(){
        try
        {
            m_collVariables=m_pdParent.getAllPDVars();
            ExpressionInfo info = m_pdParent.getConTaskExpr(""+m_lngTaskID);
            if ( info != null )
                m_areaExpr.setText(info.getExpr());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        if(MainFrame.m_nCurrWSRight==1){
		}
	}

    /**
     * Fills the expression from the from/to keyed store, then looks up the matching transition for
     * serviceId and paramsIndexes. If no transition matches, those two areas stay empty.
     */
    private void initTran_GUI(){
        try
        {
            m_collVariables=m_pdParent.getAllPDVars();
            ExpressionInfo info = m_pdParent.getMulConTaskExpr(""+m_fromID,""+m_toID);
			if (info != null)
                m_areaExpr.setText(info.getExpr());
			ArrayList tran_lis = (ArrayList)m_pdParent.getTranInfoList();
			ArrayList node_lis = (ArrayList)m_pdParent.getNodeInfoList();
			TransitionExtendInfo tran_info = findTranExtendInfo(tran_lis,node_lis,m_fromID,m_toID);
			if (tran_info!=null){
				m_serviceIDExpr.setText(tran_info.getServiceID());
				m_paramExpr.setText(tran_info.getParamIndex());
			}


        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        if(MainFrame.m_nCurrWSRight==1){
		} 
	}

	/**
	 * Returns null when input is acceptable, otherwise the message to show. Text that is only
	 * whitespace counts as empty. When MainFrame.m_nCurrWSRight is 1 the check is skipped.
	 */
	String checkGUI(){
		if(MainFrame.m_nCurrWSRight==1) return null;


        String strServiceId = m_serviceIDExpr.getText();
        if ( strServiceId==null || "".equals(strServiceId) || "".equals(strServiceId.trim()))
        {
            return "serviceId不能为空！";
        }
        String strParamsIndexes = m_paramExpr.getText();
        if ( strParamsIndexes==null || "".equals(strParamsIndexes) || "".equals(strParamsIndexes.trim()))
        {
            return "paramsIndexes不能为空！";
        }

		return null;
	}
	/**
	 * Evaluates the current expression text through the process definition and returns the
	 * result's string form.
	 */
	String getResult(){
		String strExpr = m_areaExpr.getText();
		Object check = m_pdParent.evaluateExpr(strExpr);
		return check.toString();
	}

    public static boolean isValid(String strExpr){
        return true;
    }

	/**
	 * Returns false only when checkGUI rejects the input. Storage failures show a dialog but still
	 * return true. A blank expression deletes the stored one without running checkGUI.
	 */
	public boolean setGUIDataToServer() {
		if(MainFrame.m_nCurrWSRight==1){
			return true;
		}
		String strExpr = m_areaExpr.getText();
		if ((strExpr==null)||("".equals(strExpr))||("".equals(strExpr.trim())))
		{
			try
			{
				m_pdParent.deleteConTaskExpr(""+m_lngTaskID);
			}
			catch(Exception ex)
			{
				JOptionPane.showMessageDialog(this,"保存表达式出错！\r\n"+ex.getMessage());
			}
		}else{
			String strcheck=checkGUI();
			if(strcheck!=null && !"".equals(strcheck)){
				JOptionPane.showMessageDialog(this,strcheck);
				return false;
			}
			try
			{
				m_pdParent.setConTaskExpr(""+m_lngTaskID,strExpr);
			}
			catch(Exception ex)
			{
				JOptionPane.showMessageDialog(this,"保存表达式出错！\r\n"+ex.getMessage());
			}
		}
		return true;
	}

    /**
     * Unlike the task version, this does not call checkGUI. serviceId and paramsIndexes are
     * written onto the transition even when the expression is blank, and the boolean from
     * setTranExtendInfo is ignored, so a missing transition goes unreported.
     */
    public boolean setTranGUIDataToServer() {

        if(MainFrame.m_nCurrWSRight==1){
            return true;
        }
        String strExpr = m_areaExpr.getText();
        if ((strExpr==null)||("".equals(strExpr))||("".equals(strExpr.trim())))
        {
            try
            {
                m_pdParent.deleteMulConTaskExpr(""+m_fromID,""+m_toID);
            }
            catch(Exception ex)
            {
                JOptionPane.showMessageDialog(this,"保存表达式出错！\r\n"+ex.getMessage());
            }
        }else{
            try
            {
                m_pdParent.setMulConTaskExpr(""+m_fromID,""+m_toID,strExpr);
            }
            catch(Exception ex)
            {
                JOptionPane.showMessageDialog(this,"保存表达式出错！\r\n"+ex.getMessage());
            }
        }

        String strServiceId = m_serviceIDExpr.getText();
        String strParamsIndexes = m_paramExpr.getText();

	    ArrayList tran_lis = (ArrayList)m_pdParent.getTranInfoList();
	    ArrayList node_lis = (ArrayList)m_pdParent.getNodeInfoList();
	    setTranExtendInfo(tran_lis,node_lis,strServiceId,strParamsIndexes,m_fromID,m_toID);

	    return true;
    }

	/**
	 * Updates the first transition whose endpoints match and returns true. It searches the given
	 * level first, then recurses into each team node's sub-transitions and sub-nodes, stopping at
	 * the first level that reports a match.
	 */
	private boolean setTranExtendInfo(ArrayList m_tranlis,ArrayList m_nodelis,String m_serviceID,String m_param,long m_fromID,long m_toID){

		ArrayList tran_lis = m_tranlis;
		ArrayList node_lis = m_nodelis;
		ArrayList subtran_lis = new ArrayList();
		ArrayList subnode_lis = new ArrayList();
		TransitionExtendInfo tran_info = null;
		TeamInfo team_info = null;
		boolean flag = false;
		// With no lists at this level there is nothing to update, so the search reports no match.
		if ((tran_lis ==null)&&(node_lis==null))
			return flag;

		if (tran_lis!=null){
			for (int i=0;i<tran_lis.size();i++){
				tran_info = (TransitionExtendInfo) tran_lis.get(i);
				if (tran_info.getIdFrom()==m_fromID && tran_info.getIdTo()==m_toID){
					tran_info.setServiceID(m_serviceID);
					tran_info.setParamIndex(m_param);

					flag = true;
				}

				if (flag) break;
			}
		}

		if ((!flag)&&(node_lis!=null)){
			for (int i=0;i<node_lis.size();i++){
				team_info = (TeamInfo) node_lis.get(i);
				// team node types lie between 20 and 30; search their sub-transitions
				if (team_info.getType()>20 && team_info.getType()<30){
					subtran_lis = (ArrayList) team_info.getAllSubTrans();
					subnode_lis = (ArrayList) team_info.getAllSubNodes();
					// The nested result becomes flag, so a team node without a match lets the loop
					// move on to the next node.
					flag = setTranExtendInfo(subtran_lis , subnode_lis,
							m_serviceID,m_param,m_fromID,m_toID);
				}

				if (flag)
					break;
			}
		}

		return flag;
	}

	/**
	 * Same search order as setTranExtendInfo, but it returns the first matching transition, or
	 * null when no level holds one.
	 */
	private TransitionExtendInfo findTranExtendInfo(ArrayList m_tranlis,ArrayList m_nodelis,long m_fromID,long m_toID){

		ArrayList tran_lis = m_tranlis;
		ArrayList node_lis = m_nodelis;
		ArrayList subtran_lis = new ArrayList();
		ArrayList subnode_lis = new ArrayList();
		TransitionExtendInfo tran_info = null;
		TeamInfo team_info = null;
		TransitionExtendInfo ret_tranInfo =null;
		boolean flag = false;
		if ((tran_lis ==null)&&(node_lis==null))
			return ret_tranInfo;

		if (tran_lis!=null){
			for (int i=0;i<tran_lis.size();i++){
				tran_info = (TransitionExtendInfo) tran_lis.get(i);
				if (tran_info.getIdFrom()==m_fromID && tran_info.getIdTo()==m_toID){
					ret_tranInfo = tran_info;
					flag = true;
				}

				if (flag) break;
			}
		}

		if ((!flag)&&(node_lis!=null)){
			for (int i=0;i<node_lis.size();i++){
				team_info = (TeamInfo) node_lis.get(i);
				// team node types lie between 20 and 30; search their sub-transitions
				if (team_info.getType()>20 && team_info.getType()<30){
					subtran_lis = (ArrayList) team_info.getAllSubTrans();
					subnode_lis = (ArrayList) team_info.getAllSubNodes();
					ret_tranInfo = findTranExtendInfo(subtran_lis , subnode_lis,
							m_fromID,m_toID);
					flag = (ret_tranInfo != null);
				}

				if (flag)
					return ret_tranInfo;
			}
		}

		return ret_tranInfo;
	}


	/**
	 * Replaces every occurrence of waitRepStr with repStr. A null or empty marker or replacement
	 * returns exprS unchanged. Example: "a$x$y" with "$"→"#" builds "#x", then "#x#y", and the
	 * prefix "a" is added last, giving "a#x#y".
	 */
	public static String replaceVarPre(String exprS,String waitRepStr,String repStr){
		if ((waitRepStr==null)||("".equals(waitRepStr))
			||(repStr == null)||("".equals(repStr)))
			return exprS;

		StringBuffer sbRet = new StringBuffer();

		int nPos=0;
		int nPosbak=-1;
		int nPos2 = 0;

		while (nPos!=-1){
			// On the first pass nPosbak is -1, which indexOf treats as 0.
			nPos=exprS.indexOf(waitRepStr,nPosbak);
			if (nPos!=-1){
				// The text copied after each replacement ends at the next occurrence, or at the
				// end of the string when none follows.
				nPos2 = exprS.indexOf(waitRepStr,nPos+waitRepStr.length());
				if (nPos2!=-1){
					sbRet.append(repStr+exprS.substring(nPos+waitRepStr.length() , nPos2));
				}else{
					sbRet.append(repStr+exprS.substring(nPos+waitRepStr.length()));
				}
			}else{
				nPos2=-1;
				// Reached only when the first search finds nothing; nPos is -1, so substring(0)
				// copies the whole input.
				sbRet.append(exprS.substring(nPos+1));
			}

			if (nPos2!=-1){
				// Resuming one past the current match makes the next search land on nPos2, the
				// following occurrence.
				nPosbak = nPos+1;
			}else{
				nPos=-1;
			}
		}

		// The loop only appended text from the first match onward, so any prefix before it is put
		// back here.
		nPos=exprS.indexOf(waitRepStr,0);
		if (nPos>0){
			sbRet.insert(0 ,exprS.substring(0,nPos));
		}

		return sbRet.toString();
	}

}
