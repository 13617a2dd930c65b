/*
 * A modal dialog for editing a workflow node's properties or, through a second constructor, one
 * branch expression between two nodes. Each constructor calls jbInit first to build the tab pane
 * and buttons, then fills the tabs with init_GUI (node mode) or initTran_GUI (expression mode).
 * The flag_expr field, set only by the expression constructor, picks which branch OK and Cancel
 * take. OK validates each pane, pushes its data through the panes' setGUIDataToServer methods and
 * closes only if every step succeeds. In expression mode the stored expression is then copied into
 * m_expr for getExprValue.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.PanelFactory;
import com.zalneno.dcflexwork.client.gui.swing.WfButton;
import com.zalneno.dcflexwork.client.gui.swing.WfTabPanel;
import com.zalneno.dcflexwork.common.Util;
import com.zalneno.dcflexwork.offline.engineInfo.ExpressionInfo;
import com.zalneno.dcflexwork.offline.engineInfo.Variable;
import com.zalneno.dcflexwork.studio.node.dynamic.DynamicPropertyPanel;
import com.zalneno.dcflexwork.studio.node.mapping.MappedPanel;
import com.zalneno.dcflexwork.studio.node.mapping.MappingLeftTable;
import com.zalneno.dcflexwork.studio.node.mapping.MappingRightTable;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TaskNodePropertyDlg extends JDialog
{
	/**
	 * Matches one or more ASCII letters, digits, underscores or dots across the whole text, so
	 * "svc.order_1" passes while "svc-1" and the empty string fail.
	 */
	private static final java.util.regex.Pattern pattern_serviceId = java.util.regex.Pattern.compile("[a-zA-Z_0-9.]+");
	private PanelFactory pf = PanelFactory.getSingelFactory();
    private Node m_nodeData = null;
    private String m_strPDID = null;
    private ConditionExpressionPane m_panExpression = null;
    private BeanshellExpressionPane m_panBeanShellExpression = null;
    private OtherExpressionPane m_panOtherExpression = null;
    private NodeSequelaPane m_nodeSequela = null;
    private DynamicPropertyPanel dyproPanel = null;
    private MappedPanel mapp = null;
    private int fromNode;
	private int toNode;
	/**
	 * True only when the expression constructor ran; m_nodeData then stays null.
	 */
	boolean flag_expr=false;
	/**
	 * Stays empty unless OK or Cancel in expression mode gets a non-null ExpressionInfo back from
	 * the process definition.
	 */
	String m_expr = "";
	String type_expr="";
	ProcessDefinition pd=null;
    MainFrame frame;
    
	JPanel panel1 = null;
	JPanel jbPanel = null;
	/**
	 * Taken from the dynamic property panel and handed to MappedPanel, so it must be set before
	 * the mapping panel is built.
	 */
	JTextField mapTxt = null;  // 数据映射用的关联JTextField
    WfTabPanel jTabbedPane1 = new WfTabPanel();
    WfButton m_btnOK = new WfButton();
    WfButton m_btnCancel = new WfButton();
    GridBagLayout gridBagLayout1 = new GridBagLayout();

    /**
     * Node mode. Any exception is only printed, so the dialog can open partly built; the parent is
     * the static MainFrame.mf, not the mf argument.
     */
    public TaskNodePropertyDlg(MainFrame mf,Node node)
    {
        super(MainFrame.mf, "节点属性", true);
        try
        {
        	frame=mf;
            m_nodeData = node;
            m_strPDID = MainFrame.m_strCurrPDID;
            
            pd=mf.getCurrentProDef();
			jbInit();
			init_GUI();
        }
        catch(Exception ex)
        {
			ex.printStackTrace();
        }
    }
	
	/**
	 * Expression mode. A type other than xpath, beanshell or others (case-insensitive) adds no
	 * tab, and OK then only disposes.
	 */
	public TaskNodePropertyDlg(MainFrame mf,int fromNode,int toNode,String type)
	{
	    super(MainFrame.mf, "配置分支表达式", true);
		try
		{
			type_expr = type;
			
			frame=mf;
			this.fromNode=fromNode;
			this.toNode=toNode;
			flag_expr=true;
			m_strPDID = MainFrame.m_strCurrPDID;
			pd=mf.getCurrentProDef();
			jbInit();
			initTran_GUI(type_expr); 					
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
    /**
     * Row 0 of panel1 holds the tab pane with weight 1.0 and 400x300 internal padding; row 1 holds
     * the button bar. The 500x400 size set here can be replaced by init_GUI.
     */
    private void jbInit() throws Exception {
        // 选择父层容器
    	panel1 = pf.getPanel(1);
    	jbPanel = pf.getPanel(1);
		
        panel1.setLayout(gridBagLayout1);
        m_btnOK.setText("确定");
        m_btnCancel.setText("取消");
        getContentPane().add(panel1);
        // 此处面板要充满对话框，故用weightx,weighty		
		panel1.add(jTabbedPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5)
                    , 400, 300));
        panel1.add(jbPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
        jbPanel.add(m_btnOK, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0));
		jbPanel.add(m_btnCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
		setSize(new Dimension(500,400));
        Util.centerWindowOnDeskTop(this);
        m_btnOK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_btnOK_actionPerformed(e);
            }
        });
		m_btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_btnCancel_actionPerformed(e);
            }
        });
        
        // 增加面板刷新事件
        jTabbedPane1.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				changeState(e);
			}   });    
    }
    
    /**
     * Returns at once in expression mode because m_nodeData is null there.
     */
    public void changeState(ChangeEvent e){
		if(m_nodeData==null) {
			return;
		}
		// 切换到数据映射页时重建映射树
		if ((m_nodeData.getType() ==14 || m_nodeData.getType() ==1 || m_nodeData.getType() ==2)
					&&jTabbedPane1!=null&&jTabbedPane1.getSelectedComponent() instanceof MappedPanel && mapp!=null	){
			
			// The tree is rebuilt on every switch to the mapping tab, not once, so each visit
			// redoes the build.
			mapp.getMapm().buildTreeInOpen();
		}
		
		
	}
	
	/**
	 * The dynamic property panel is created first because its mapTxt field is passed into
	 * MappedPanel. The three mapping tabs and the 1200x700 size apply only to node types 14, 1 and
	 * 2.
	 */
	private void init_GUI() {
		
		// 创建常用面板
		dyproPanel = new DynamicPropertyPanel(m_nodeData);
		jTabbedPane1.addTab("属性1",dyproPanel);
		if(dyproPanel.getMapTxt()!=null){
			mapTxt = dyproPanel.getMapTxt();
		}
		
		if ((m_nodeData.getType() ==14 || m_nodeData.getType() ==1 || m_nodeData.getType() ==2)
			           ){
		    setSize(1200, 700);
	        Util.centerWindowOnDeskTop(this);
			MappingLeftTable mt0 = new MappingLeftTable(m_nodeData);
			jTabbedPane1.addTab("源映射服务id", mt0);
			MappingRightTable mt1 = new MappingRightTable(m_nodeData);
			jTabbedPane1.addTab("目的映射服务id",mt1);
			mapp = new MappedPanel(m_nodeData,mt0,mt1,mapTxt);
			jTabbedPane1.addTab("数据映射",mapp);
		}
		
		// Created for every node, even type 2 where its tab is not added, so OK still saves it.
		m_nodeSequela = new NodeSequelaPane(pd,m_nodeData);
		if(m_nodeData.getType() != 2){
			jTabbedPane1.addTab("后继&&表达式", m_nodeSequela);
		}
			
		panel1.updateUI();
		// 判断只读所看模板的情况
		if (MainFrame.m_nCurrWSRight == 1 
			|| MainFrame.m_nCurrWSRight == 3
			||(MainFrame.m_nCurrWSRight == 2 
				||MainFrame.m_nCurrWSRight == 0) 
					&& MainFrame.m_nCurrOpen == 0)
		{
			if (m_nodeSequela != null)
				m_nodeSequela.setComponentEnableState(false);
		}
		// Locks the mapping text field only when the frame's update flag is set and the field
		// already holds non-blank text.
		if(MainFrame.mf.getUpdateFlag()&&mapTxt!=null&&(mapTxt.getText()!=null && !mapTxt.getText().trim().equals(""))){
		
			mapTxt.setEnabled(false);
		}
	}
	
	/**
	 * The three ifs are independent, so at most one pane is added. A null type throws here, and
	 * the constructor catches it.
	 */
	private void initTran_GUI(String m_type) {
		
		//表达式类型为xpath
		if(m_type.toLowerCase().equals("xpath"))
		{			
			//添加tabpanel
			m_panExpression = new ConditionExpressionPane(fromNode,toNode,m_strPDID); 
			jTabbedPane1.addTab("Xpath表达式", m_panExpression);
		}
		
		//表达式类型为beanshell
		if(m_type.toLowerCase().equals("beanshell"))
		{
			//添加tabpanel
			m_panBeanShellExpression = new BeanshellExpressionPane(fromNode,toNode,m_strPDID); 
			jTabbedPane1.addTab("BeanShell表达式", m_panBeanShellExpression);
		}
		
		//表达式类型为其他
		if(m_type.toLowerCase().equals("others"))
		{			
			//添加tabpanel				
			m_panOtherExpression = new OtherExpressionPane(fromNode,toNode,m_strPDID);
			jTabbedPane1.addTab("others表达式", m_panOtherExpression);
		}
	}
	
	/**
	 * Holds the expression read back by OK or Cancel in expression mode, or "" otherwise.
	 */
	public String getExprValue() {
		return m_expr;
	}
    public void m_btnOK_actionPerformed(ActionEvent e)
    {
        try
        {
            String message = null;

			//判断是不是对分支表达式进行设置
			if(flag_expr){
				if(type_expr.toLowerCase().equals("xpath")){
					//界面数据检查
					message = m_panExpression.checkGUI();
					// A non-empty message keeps the dialog open for correction; nothing has been
					// saved yet.
					if (message != null && message.length() > 0)
					{
						javax.swing.JOptionPane.showMessageDialog(this, message);
						requestFocus();
						return ;
					}
					//将界面数据传送到服务端
					boolean flag = m_panExpression.setTranGUIDataToServer();
			
					//调用服务端成功获取表达式
					if(!flag)
					{
						return ;
					}
					// Node ids are turned into strings for the lookup; m_expr keeps its old value
					// if nothing is stored.
					ExpressionInfo exprinfo=pd.getMulConTaskExpr(""+fromNode,""+toNode);
					if(exprinfo!=null){
						m_expr=exprinfo.getExpr();
					}
				}
				if(type_expr.toLowerCase().equals("beanshell")){
					message = m_panBeanShellExpression.checkGUI();
					if (message != null && message.length() > 0)
					{
						javax.swing.JOptionPane.showMessageDialog(this, message);
						requestFocus();
						return ;
					}
					//将界面数据传送到服务端
					boolean flag = m_panBeanShellExpression.setTranGUIDataToServer();
			
					//调用服务端成功获取表达式
					if(!flag)
					{
						return ;
					}
					ExpressionInfo exprinfo=pd.getMulConTaskExpr(""+fromNode,""+toNode);
					if(exprinfo!=null){
						m_expr=exprinfo.getExpr();
					}
					
				}
				
				if(type_expr.toLowerCase().equals("others")){
					message = m_panOtherExpression.checkGUI();
					if (message != null && message.length() > 0)
					{
						javax.swing.JOptionPane.showMessageDialog(this, message);
						requestFocus();
						return ;
					}
					//将界面数据传送到服务端
					boolean flag = m_panOtherExpression.setTranGUIDataToServer();
			
					//调用服务端成功获取表达式
					if(!flag)
					{
						return ;
					}
					ExpressionInfo exprinfo=this.pd.getMulConTaskExpr(""+fromNode,""+toNode);
					if(exprinfo!=null){
						m_expr=exprinfo.getExpr();
					}
				}
				
			}else{
				// 服务定义服务ID 正则格式正则验证			
				if(m_nodeData.getType() == 14 && dyproPanel.getMapTxt()!=null){
			        if(!pattern_serviceId.matcher(dyproPanel.getMapTxt().getText()).matches()){
			            javax.swing.JOptionPane.showMessageDialog(this, "ServiceID不合法,只允许字母、数字和下划线");
	                    requestFocus();
	                    return ;
			        }
		        }
			   
				//界面数据检查
				message = checkGUI();
				if (message != null && message.length() > 0)
				{
					javax.swing.JOptionPane.showMessageDialog(this, message);
					requestFocus();
					return ;
				}
				
				//条件节点配置条件数据持久化到服务端
				boolean boolRet = true;
				// m_panExpression is only created in expression mode, so here it is still null for
				// type 8 nodes and this call is skipped.
				if (m_nodeData.getType() == 8 && m_panExpression != null)
				{
					boolRet = m_panExpression.setGUIDataToServer();
					if (!boolRet){
						return ;
					}
				}
	        
				// The return value of this save is ignored, so a failure here does not stop the
				// later saves.
				if(this.dyproPanel!=null){				
					this.dyproPanel.setGUIDataToServer();
				
					// 保存流程名称 
					if(m_nodeData.getType() ==1){
						Variable varuri=m_nodeData.getProcessDefinition().getPDVar("_taskuri_"+m_nodeData.getId());
						if (varuri!=null){
							Object objValue = varuri.getValue();
							if (objValue != null)
							{
								String strvalue=objValue.toString();
								// Strips the "nmd:" prefix, so "nmd:Order" sets the name "Order";
								// any other value is used as is.
								if(strvalue.length()>0&&strvalue.startsWith("nmd:")){
									MainFrame.mf.setPDName(strvalue.substring(4));
								}else{
									MainFrame.mf.setPDName(strvalue);
								}
							}
						}
					}
					
				}
		// 系统Tabsheet面板数据持久化(分支后继和表达式)			
				if(m_nodeSequela != null ){
					m_nodeSequela.setGUIDataToServer();
					MainFrame.mf.getPaneDraw().repaint();
					String str=m_nodeSequela.getAllExpr();	
					
					m_nodeData.setToolTipContent(str);
				}
				
		// 数据映射面板数据持久化			
				if(mapp!=null){
					// Runs last; returning false keeps the dialog open, but the property and
					// successor data above are already saved.
					if(!mapp.setGUIDataToServer())
						return ;	
				}
			}			
			// Reached only if no check or save returned early; an exception is printed and also
			// leaves the dialog open.
			this.dispose();

        }
        catch(Exception ex)
        {
   		    ex.printStackTrace();
        }
    }

    /**
     * Returns the first non-empty message or null. The expression check depends on
     * m_panExpression, which is null in node mode.
     */
    private String checkGUI()
    {
        String message = null;

        if (m_nodeData.getType() == 8 && m_panExpression != null)
        {
            message = m_panExpression.checkGUI();
            if (message != null && message.length() > 0)
                return message;
        }

        // The dynamic property panel is validated only for node types 1, 10 and 101; other types
        // skip its check.
        if (m_nodeData.getType() == 1||m_nodeData.getType() ==10
        		||m_nodeData.getType() ==101)
        {
            if (this.dyproPanel != null){            	
                message = this.dyproPanel.checkGUI();
                if (message != null && message.length() > 0){
                    return message;
                }
            }
        }

        return null;
    }

    /**
     * In expression mode the stored expression is read again, so m_expr shows what the server
     * holds, not the edits that were discarded.
     */
    public void m_btnCancel_actionPerformed(ActionEvent e)
    {
 		if(flag_expr){
			ExpressionInfo exprinfo=this.pd.getMulConTaskExpr(""+fromNode,""+toNode);
			if(exprinfo!=null){
				m_expr=exprinfo.getExpr();
			}
		}
  		dispose();
    }
    public DynamicPropertyPanel getDyproPanel(){
        return dyproPanel;
    }
}
