/*
 * Edits a condition expression for either one process task or one transition between two nodes,
 * and writes it back to the process definition taken from MainFrame.pd. The constructor chosen
 * sets the mode: the task constructor loads the task's expression, while the transition
 * constructor also loads service id and parameter index text by searching transition lists,
 * recursing into grouped nodes. Four radio buttons refill one shared list model with function,
 * operator, constant or variable labels, and a double-click inserts the matching snippet into the
 * text area at the caret. When MainFrame.m_nCurrWSRight is 1 the editor is read-only and the save
 * methods return true without writing.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.PanelFactory;
import com.zalneno.dcflexwork.client.gui.swing.WfButton;
import com.zalneno.dcflexwork.client.gui.swing.WfLabel;
import com.zalneno.dcflexwork.client.gui.swing.WfList;
import com.zalneno.dcflexwork.client.gui.swing.WfPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfRadioButton;
import com.zalneno.dcflexwork.client.gui.swing.WfScrollPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfTextArea;
import com.zalneno.dcflexwork.offline.engineInfo.ExpressionInfo;
import com.zalneno.dcflexwork.offline.engineInfo.Variable;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.studio.team.TeamInfo;
import com.zalneno.dcflexwork.studio.transition.TransitionExtendInfo;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * <p>
 * 功能分列表、输入域和提交区。
 * 列表中有功能、操作符、常量和变量四种，双击表达式到输入域
 * 任意删减、修改、拷贝输入域的内容变成表达式，作为"流程任务"或"转移"的条件。
 * </p>
 * <p>
 * Title: work flow description language
 * </p>
 */

public class ConditionExpressionPane extends WfPanel {

    //运算符(与、或、括号、乘、除、模、加、减及比较运算)
    private final String[] m_strOps = {" and ", " or ", " () ", " * ", " div ", " mod ", " + ", " - ", " < ", " <= ", " = ", " != ", " > ", " >= "};
    //运算符名称列表
    private final String[] m_strOpNames = {"与", "或", "(括号)", "乘", "除", "取模", "加", "减", "小于", "小于等于", "等于", "不等于", "大于", "大于等于"};

    //表达式中常量代表行(""\r\n\f\t'\"\\\0 , , , true false null)
    private final String[] m_strLitsChar = {"\"\"", "\\r", "\\n", "\\f", "\\t", "'", "\"", "\\\\", "\\0", "0", "0.0", "'true'", "'false'", "null"};
    //表达式常量名称列表
    private final String[] m_strListCharNames = {"字符串", "  回车", "  换行符", "  走纸换页", "  TAB键", "  单引号", "  双引号", "  反斜杠", "  空字符", "整数", "浮点数", "布尔真", "布尔假", "空"};
    //函数代表行：
    private String[] m_strFuncNames = {"number(p)", "floor(p)", "ceiling(p)", "round(p)", "string(p)",
    "starts-with(p, q)", "contains(p, q)", "substring-before(p, q)", "substring-after(p, q)", "substring(p, begin, length?)", "string-length(p)", "boolean(p)", "not(p)"};

    /**
     * Inserted text for each function, parallel by index to m_strFuncNames, because paste() reads
     * the list's selected index into this array. The operator and constant arrays pair with their
     * name arrays in the same way, so each pair must keep the same length and order. For example,
     * index 9 shows "substring(p, begin, length?)" and inserts "substring(,,)".
     */
    private String[] m_strFuncs = {"number()", "floor()", "ceiling()", "round()", "string()",
    "starts-with(,)", "contains(,)", "substring-before(,)", "substring-after(,)", "substring(,,)",
    "string-length()", "boolean()", "not()"};

    //结果进行文档处理的父对象句柄
    private ProcessDefinition m_pdParent = null;
    //流程定义中的所有变量扩展信息
    private Collection m_collVariables = null;
    //流程定义中的所有函数扩展信息
    private String[] m_strFunctions = null;

    //针对任务条件表达时的流程任务ID
    private long m_lngTaskID = 0 ;
    //针对转移条件表达时的fromID和toID
    private long m_fromID = 0;
    /**
     * Only the transition constructor sets m_fromID and m_toID, and only the task constructor sets
     * m_lngTaskID, so in either mode the unused ids stay 0.
     */
    private long m_toID = 0;
    //流程定义的名字
    private String m_strDefName = null;

    //表达式处理的选择按钮组
    private ButtonGroup m_groupRadio = new ButtonGroup();

    /**
     * Shared factory; jbInit takes the radio-button panel jPanel1 from it.
     */
    private PanelFactory pf = PanelFactory.getSingelFactory();
    JScrollPane jScrollPane1 = new WfScrollPanel();
    JTextArea m_areaExpr = new WfTextArea();
    JLabel jLabel1 = new WfLabel();
    JRadioButton m_rbFunc = new WfRadioButton();
    JRadioButton m_rbOper = new WfRadioButton();
    JRadioButton m_rbConstant = new WfRadioButton();
    JRadioButton m_rbVariable = new WfRadioButton();
    JScrollPane jScrollPane2 = new WfScrollPanel();
    /**
     * One model serves all four categories: each radio handler empties it and refills it, so the
     * list shows one category at a time.
     */
    DefaultListModel listmodel =  new DefaultListModel();
    JList jList1 = new WfList( listmodel );
    /**
     * jbInit hides this button; its handler runs checkGUI and then getResult.
     */
    JButton m_btnXPath = new WfButton();

    JPanel jPanel1 = null;
    TitledBorder titledBorder1;
    TitledBorder titledBorder2;
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JLabel jLabel2 = new JLabel();
    JLabel jLabel3 = new WfLabel();
    JScrollPane jScrollPane3 = new WfScrollPanel();
    JScrollPane jScrollPane4 = new WfScrollPanel();
    JTextArea areaServiceId = new WfTextArea();
    JTextArea areaParam = new  JTextArea();
    GridBagLayout gridBagLayout2 = new GridBagLayout();

    /**
     * Task mode. The order matters: m_pdParent must be set before init_GUI reads variables and the
     * stored expression from it, and jbInit must build the components before init_GUI fills them.
     * setFuncEnabled(true) runs last and leaves the function list showing. Any exception is only
     * printed, which leaves a partly initialised pane.
     */
    public ConditionExpressionPane(long lngTaskID, String strPDName) {
        super(2);

        try {
            m_pdParent = MainFrame.pd;
            m_strDefName = strPDName;
            m_lngTaskID = lngTaskID;
            jbInit();
            init_GUI();
            setFuncEnabled(true);
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Transition mode, in the same order as the task constructor, but initTran_GUI also fills the
     * serviceId and paramsIndexes areas. m_lngTaskID stays 0 here.
     */
    public ConditionExpressionPane(long fromID,long toID, String strPDName) {
        super(2);

        try {
            m_pdParent = MainFrame.pd;
            m_strDefName = strPDName;
            m_fromID = fromID;
            m_toID = toID;
            jbInit();
            initTran_GUI();
            setFuncEnabled(true);
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * When functions are disabled, the function button is hidden and the selection moves to
     * variables, so the list never stays on a category whose button cannot be seen.
     */
    public void setFuncEnabled(boolean enabled) {
        m_rbFunc.setVisible(enabled);
        if (enabled) {
            m_rbFunc.setSelected(true);
            m_rbFunc_actionPerformed( null);
        } else {
            m_rbVariable.setSelected(true);
            m_rbVariable_actionPerformed(null);
        }
    }

    /**
     * The button's visibility is the only record of this setting.
     */
    public boolean isFuncEnabled() {
        return m_rbFunc.isVisible();
    }

    /**
     * Lays out the grid: row 0 holds the serviceId label and area, row 1 the paramsIndexes label
     * and area, row 2 the expression label, and row 3 the expression area across both columns.
     * Below that, the category list is on the right and the radio panel and hidden check button
     * are on the left. All listeners are attached here, so they exist before either init method
     * runs.
     */
    void jbInit() throws Exception {

        jPanel1 = pf.getPanel(2);
        titledBorder1 = new TitledBorder("");
        titledBorder2 = new TitledBorder("");
        setLayout(gridBagLayout2);
        //表达式显示域
        jLabel1.setText("表达式");
        //功能选择按钮
        m_rbFunc.setText("函数");
        //操作符按钮
        m_rbOper.setText("操作符");
        //常量按钮
        m_rbConstant.setText("常量");
        //变量按钮
        m_rbVariable.setText("变量");
        //校验按钮
        m_btnXPath.setText("校验");
        m_btnXPath.setVisible(false);
        m_areaExpr.setText("");
        jPanel1.setBorder(titledBorder2);
        jPanel1.setLayout(gridBagLayout1);
        jLabel2.setText("serviceId ");
        jLabel3.setText("paramsIndexes ");
        jScrollPane1.getViewport().add(m_areaExpr, null);
        jPanel1.add(m_rbOper, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                                     , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                     new Insets(6, 6, 0, 0), 30, -2));
        jPanel1.add(m_rbConstant, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                                         , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                         new Insets(0, 6, 0, 0), 42, -2));
        jPanel1.add(m_rbVariable, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
                6, 6, 1, 0), 42, -2));
        jPanel1.add(m_rbFunc, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(-1, 6,
                0, 0), 42, -2));
        jScrollPane2.getViewport().add(jList1, null);
        // Grouping makes the four buttons mutually exclusive, so paste() finds at most one of them
        // selected.
        m_groupRadio.add(m_rbFunc);
        m_groupRadio.add(m_rbOper);
        m_groupRadio.add(m_rbConstant);
        m_groupRadio.add(m_rbVariable);
        jScrollPane3.getViewport().add(areaParam);
        jScrollPane4.getViewport().add(areaServiceId);
        add(jScrollPane1, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0
                                                 , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                 new Insets(0, 4, 0, 7), 383, 31));
        add(jScrollPane2, new GridBagConstraints(1, 4, 1, 2, 1.0, 1.0
                                                 , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                 new Insets(9, 0, 6, 7), 55, -41));
        add(jPanel1, new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0
                                            , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                            new Insets(0, 4, 6, 0), -5, -21));
        add(m_btnXPath, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                                               , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                               new Insets(0, 4, 0, 0), 47, -3));
        add(jScrollPane3, new GridBagConstraints(1, 1, 1, 2, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(6, 0, 0, 7), 274, 26));
        add(jScrollPane4, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 0, 0, 7), 274, 22));
        add(jLabel2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                            , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(3, 4, 8, 42), 11, 15));
        add(jLabel1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                            , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(0, 4, 0, 65), 10, 1));
        add(jLabel3, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 4, 0, 13), 25, 10));
        m_rbFunc.setSelected(true);
/**
 * 校验功能事件
 */
        m_btnXPath.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_btnXPath_actionPerformed(e);
            }
        });

/**
 * 选择功能或操作符或常量或变量事件
 */
        m_rbFunc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_rbFunc_actionPerformed(e);
            }
        });

        m_rbOper.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_rbOper_actionPerformed(e);
            }
        });

        m_rbConstant.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_rbConstant_actionPerformed(e);
            }
        });

        m_rbVariable.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_rbVariable_actionPerformed(e);
            }
        });

/**
 * 列表中双击表达式事件
 */
        jList1.addMouseListener(new MouseAdapter() {
            // Checks the pane's own enabled state. Read-only mode disables jList1 itself instead.
            public void mouseClicked(MouseEvent mouseevent) {
                //面板不可用时不处理
                if (!isEnabled())
                    return;
                //双击事件（两下）
                if (mouseevent.getClickCount() == 2) {
                    // By the second click the list selection already points at the item the user
                    // clicked, and paste() reads it.
                    paste();
                }
            }
        });

    }

    /**
     * 动态部件初始化操作
     */
    public void init_GUI() {
        try {
            // The list is filled with functions before m_collVariables is loaded on the next line.
            m_rbFunc_actionPerformed(null);
            //处理GUI初始化操作
            m_collVariables = m_pdParent.getAllPDVars();
            //显示当前节点的表达式
            ExpressionInfo info = m_pdParent.getConTaskExpr("" + m_lngTaskID);
            if (info != null) {
                m_areaExpr.setText(info.getExpr());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        //如果只读则表达式不可用
        if ( MainFrame.m_nCurrWSRight == 1 ) {
            m_rbFunc.setEnabled(false);
            m_rbOper.setEnabled(false);
            m_rbConstant.setEnabled(false);
            m_rbVariable.setEnabled(false);
            m_btnXPath.setEnabled(false);
            m_areaExpr.setEditable(false);
            jList1.setEnabled(false);
        }
    }
    
    /**
     * Same steps as init_GUI, but the expression is looked up by the from/to pair and the
     * transition's extension info is shown as well.
     */
    private void initTran_GUI() {
        try {
            m_rbFunc_actionPerformed(null);
            //处理GUI初始化操作
            m_collVariables = m_pdParent.getAllPDVars();
            //显示当前转移的表达式
            ExpressionInfo info = m_pdParent.getMulConTaskExpr("" + m_fromID, "" + m_toID);
            if (info != null) {
                m_areaExpr.setText(info.getExpr());
            }
            
            //显示当前转移的扩展信息
        	ArrayList tran_lis = (ArrayList) m_pdParent.getTranInfoList();
        	ArrayList node_lis = (ArrayList) m_pdParent.getNodeInfoList();
        	// Searches the top-level transitions first and then the sub-transitions of grouped
        	// nodes; if no transition matches, both extension areas stay empty.
        	TransitionExtendInfo tran_info = findTranExtendInfo(tran_lis,node_lis,m_fromID,m_toID);
        	if(tran_info!= null){
        		areaServiceId.setText(tran_info.getServiceID());
        		areaParam.setText(tran_info.getParamIndex());
        	}
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        //如果只读则表达式不可用
        if ( MainFrame.m_nCurrWSRight == 1 ) {
            m_rbFunc.setEnabled(false);
            m_rbOper.setEnabled(false);
            m_rbConstant.setEnabled(false);
            m_rbVariable.setEnabled(false);
            m_btnXPath.setEnabled(false);
            m_areaExpr.setEditable(false);
            jList1.setEnabled(false);
        }
    }

    //检查表达式，表达式为空时提示
    String checkGUI() {

//只读时不执行
         if ( MainFrame.m_nCurrWSRight == 1 ) {
            return null;
        }

         String strExpr = m_areaExpr.getText();
//表达式不为空时通过
         if ( strExpr != null && !"".equals(strExpr) && !"".equals(strExpr.trim())) {
            String str = strExpr;
            return null;
        }
        JOptionPane.showMessageDialog(this, "条件表达式没有配置！");
        return null;
    }

/**
 * 取得结果表达式（GUI -> XML）
 */
    private String getResult() {
        String strExpr = m_areaExpr.getText();
//表达式校验
        Object check = m_pdParent.evaluateExpr(strExpr);
        return check.toString();
    }

    public static boolean isValid(String strExpr) {
        return true;
    }

    /**
     * 设置表达式（Screen to server）
     */
    public boolean setGUIDataToServer() {

//只读时不执行
        if ( MainFrame.m_nCurrWSRight == 1 ) {
            // Reports success in read-only mode so the caller can continue, for example closing
            // the dialog, without writing anything.
            return true;
        }

//字符串为空则删除当前条件
        String strExpr = m_areaExpr.getText();
        // A blank expression means "no condition": the stored task expression is deleted. The
        // method returns true even if the deletion failed after the error dialog.
        if (strExpr == null || "".equals(strExpr) || "".equals(strExpr.trim())) {
//服务端删除当前表达式
            try {
                m_pdParent.deleteConTaskExpr(""+m_lngTaskID);
                //服务端执行失败
            } catch (Exception ex) {
                //设置错误信息",
                JOptionPane.showMessageDialog(this, "保存表达式出错！\r\n" + ex.getMessage());
            }
            return true;
        }

//检查表达式
        String strcheck = this.checkGUI();
        // checkGUI returns null, so this branch is not entered and a non-blank expression goes
        // straight to the save.
        if (strcheck != null && !"".equals(strcheck)) {
//设置错误信息",
            JOptionPane.showMessageDialog(this, strcheck);
            return false;
        }

//保存表达式
        try {
        	// A save failure is shown in a dialog, but the method still returns true.
        	m_pdParent.setConTaskExpr("" + m_lngTaskID,strExpr);
        } catch (Exception ex) {
            //设置错误信息",
            JOptionPane.showMessageDialog(this, "保存表达式出错！\r\n" + ex.getMessage());
        }
        return true;
    }

    /**
     * 设置表达式（Screen to server）   转移
     */
    public boolean setTranGUIDataToServer() {

//只读时不执行
        if ( MainFrame.m_nCurrWSRight == 1 ) {
            return true;
        }

//字符串为空则删除当前条件
        String strExpr = m_areaExpr.getText();
        // Unlike the task version, this branch does not return after deleting, so the extension
        // info below is saved whether or not the expression is blank.
        if (strExpr == null || "".equals(strExpr) || "".equals(strExpr.trim())) {
//删除表达式
            try {
                    m_pdParent.deleteMulConTaskExpr(""+m_fromID,""+m_toID);
            }
//服务端执行失败
            catch (Exception ex) {
//设置错误信息",
                JOptionPane.showMessageDialog(this, "保存表达式出错！\r\n" + ex.getMessage());
            }
        }
        else {
//保存表达式
            try {
                    // The text is stored as typed, with no call to checkGUI in transition mode.
                    m_pdParent.setMulConTaskExpr("" + m_fromID,"" + m_toID,strExpr);
            }
            catch (Exception ex) {
                //设置错误信息",
                JOptionPane.showMessageDialog(this, "保存表达式出错！\r\n" + ex.getMessage());
            }
        }
        //保存转移的扩展信息
        String strServiceId = areaServiceId.getText();
        String strParamsIndexes = areaParam.getText();
        ArrayList tran_lis = (ArrayList) m_pdParent.getTranInfoList();
        ArrayList node_lis = (ArrayList) m_pdParent.getNodeInfoList();
        // The boolean result (whether a matching transition was found) is discarded, and the
        // method returns true either way.
        setTranExtendInfo(tran_lis,node_lis,strServiceId,strParamsIndexes,m_fromID,m_toID);
        
        return true;
    }


//测试按钮
    public void m_btnXPath_actionPerformed(ActionEvent e) {
        // Since checkGUI returns null, this always goes on to evaluate the expression and show the
        // result.
        String str = this.checkGUI();
        if (str != null && !"".equals(str)) {
            JOptionPane.showMessageDialog(this, str);
        } else {
            String result = this.getResult();
            JOptionPane.showMessageDialog(this, "表达式定义正确！\n拟计算结果为" + result);
        }
    }

//表达式（函数）选择
    public void m_rbFunc_actionPerformed(ActionEvent e) {
        // Shows the readable function signatures; the text actually inserted comes from
        // m_strFuncs.
        listmodel.removeAllElements();
        int len = m_strFuncNames.length;
        for( int i=0; i<len; i++ ) {
            listmodel.addElement( m_strFuncNames[i] );
        }
    }

//表达式（操作符）选择
    public void m_rbOper_actionPerformed(ActionEvent e) {
        listmodel.removeAllElements();
        int len = m_strOpNames.length;
        for( int i=0; i<len; i++ ) {
            listmodel.addElement( m_strOpNames[i] );
        }
    }

//表达式（常量）选择
    public void m_rbConstant_actionPerformed(ActionEvent e) {
        listmodel.removeAllElements();
        int len = m_strListCharNames.length;
        for( int i=0; i<len; i++ ) {
            listmodel.addElement( m_strListCharNames[i] );
        }
    }

//表达式（变量）选择
    public void m_rbVariable_actionPerformed(ActionEvent e) {
        // The list stays empty if the variables were never loaded, for example when init failed
        // before getAllPDVars.
        listmodel.removeAllElements();
//数据是否为空
        if (m_collVariables == null) {
            return;
        }
//处理数据
        Iterator ite = m_collVariables.iterator();
        Variable inf = null;
        while (ite.hasNext()) {
            // Each element is cast to Variable, so the collection must hold only Variable objects,
            // and only the name is listed.
            inf = (Variable) ite.next();
            listmodel.addElement( inf.getName() );
        }
    }
    
    //表达式中函数、变量列表双击事件
    //把函数、变量列表中的所选函数、变量或选择的按钮放在当前文本框中
    private void paste() {
        String strAdd = "";
        //根据选中的按钮取列表中所选的项
        if (m_rbFunc != null && m_rbFunc.isSelected()) {
            // Functions, operators and constants are looked up by selected index in their parallel
            // arrays; variables use the displayed text directly.
            strAdd = m_strFuncs[jList1.getSelectedIndex()];
        } else if (m_rbVariable != null && m_rbVariable.isSelected()) {
            // A variable is inserted with a "//" prefix, so selecting amount inserts "//amount".
            strAdd = "//" + (String)jList1.getSelectedValue();
	    } else if (m_rbOper != null && m_rbOper.isSelected()) {
	        strAdd = m_strOps[jList1.getSelectedIndex()];
	    } else if (m_rbConstant != null && m_rbConstant.isSelected()) {
	        strAdd = m_strLitsChar[jList1.getSelectedIndex()];
	    }
        //把当前选择的紧接着插入当前
	    m_areaExpr.replaceSelection(strAdd);
	    //焦点返回当前任务
	    m_areaExpr.grabFocus();
	    //如果是插入的函数，则光标移动到括号内
	    if (m_rbFunc != null && m_rbFunc.isSelected()) {
	        // Moves the caret inside the parentheses just inserted. For example, after inserting
	        // "number()" (length 8, "(" at 6) at position 10, the caret is at 18; 18 - 8 + 6 + 1 =
	        // 17, which lies between "(" and ")".
	        int sit_bracket = strAdd.indexOf("(");
	        if (sit_bracket >= 0) {
	            int sit = m_areaExpr.getSelectionStart();
	            sit = sit - strAdd.length() + sit_bracket +1;
	            m_areaExpr.setSelectionStart(sit);
                m_areaExpr.setSelectionEnd(sit);
	        }
	    }
    }
    
    /**
     * Replaces every occurrence of waitRepStr in exprS with repStr, and returns exprS unchanged
     * when either argument is null or empty. For example, ("a.b.c", ".", "/") builds "/b", then
     * "/b/c", and then prepends the prefix "a" to give "a/b/c".
     */
    public static String replaceVarPre( String exprS, String waitRepStr, String repStr ) {
        if (waitRepStr == null || "".equals(waitRepStr) || repStr == null || "".equals(repStr) ) {
                return exprS;
        }
//逐段替换
        StringBuffer sbRet = new StringBuffer();
        int nPos = 0;
        int nPosbak= -1;
        int nPos2 = 0;
        while( nPos != -1 ) {
            // String.indexOf treats the starting value of -1 as 0. Each later round starts one
            // past the previous match.
            nPos = exprS.indexOf(waitRepStr, nPosbak);
            if( nPos != -1) {
                nPos2 = exprS.indexOf(waitRepStr, nPos+waitRepStr.length() );
                if( nPos2 != -1 ) {
                    // Appends the replacement plus the text up to the next occurrence. When there
                    // is no next occurrence, the rest of the string is appended instead.
                    sbRet.append( repStr + exprS.substring(nPos+waitRepStr.length(), nPos2));
                }
                else {
                    sbRet.append( repStr + exprS.substring(nPos+waitRepStr.length()));
                }
            }
            else {
                nPos2 = -1;
                // Reached only when the text has no occurrence at all, because a later round
                // starts just past a match that is known to be followed by another. Here nPos is
                // -1, so substring(0) copies the whole input.
                sbRet.append(exprS.substring(nPos+1));
            }
            if( nPos2 == -1 ) {
                nPos = -1;
            }
            else {
                nPosbak = nPos+1;
            }
        }
        // The loop emits only the text after each match, so the part before the first match is put
        // back at the front. When the first match is at 0, that part is empty.
        nPos = exprS.indexOf(waitRepStr, 0);
        if( nPos > 0 ) {
            sbRet.insert( 0, exprS.substring(0, nPos) );
        }
        return sbRet.toString();

    }

//查找对应转移的扩展信息
	private TransitionExtendInfo findTranExtendInfo( ArrayList m_tranlis, ArrayList m_nodelis, long m_fromID, long m_toID) {
		//获取转移/节点的列表
		ArrayList tran_lis = m_tranlis;
		// Returns the first TransitionExtendInfo whose from and to ids both match, or null if
		// there is none or both lists are null.
		ArrayList node_lis = m_nodelis;
		ArrayList subtran_lis = new ArrayList();
		ArrayList subnode_lis = new ArrayList();
		TransitionExtendInfo tran_info = null;
		TeamInfo team_info = null;
		TransitionExtendInfo ret_tranInfo = null;
		boolean flag = false;
		if(tran_lis == null && node_lis == null){
			return ret_tranInfo;
		}
		if(tran_lis !=null){
			for(int i=0;i < tran_lis.size();i++){
				tran_info = (TransitionExtendInfo)tran_lis.get(i);
				// The first matching transition at this level wins, and the loop stops there.
				if(tran_info.getIdFrom() == m_fromID && tran_info.getIdTo() == m_toID){
					ret_tranInfo = tran_info;
					flag = true;
				}
				if(flag){
					break;
				}
			}
		}
		if( !flag && node_lis != null){
			for(int i=0;i < node_lis.size();i++){
				team_info = (TeamInfo)node_lis.get(i);
				// Only nodes whose type is strictly between 20 and 30 are searched, recursively
				// through their own sub-transitions and sub-nodes. The search is depth-first, and
				// the first hit at any depth is returned.
				if(team_info.getType() >20 && team_info.getType() < 30){
					subtran_lis = (ArrayList)team_info.getAllSubTrans();
					subnode_lis = (ArrayList)team_info.getAllSubNodes();
					ret_tranInfo = findTranExtendInfo(subtran_lis,subnode_lis,m_fromID,m_toID);
					flag = ret_tranInfo != null;
				}
				if(flag){
					return ret_tranInfo;
				}
			}
		}else{
			// Reached when this level already matched or there is no node list; ret_tranInfo is
			// then the match or null.
			return ret_tranInfo;
		}
		return ret_tranInfo;
	}

	//设置对应转移的扩展信息
	private boolean setTranExtendInfo( ArrayList m_tranlis, ArrayList m_nodelis,String m_serviceID,String m_param, long m_fromID, long m_toID) {
		//获取转移/节点的列表
		boolean flag = false;
		// Uses the same search as findTranExtendInfo, but writes the service id and parameter text
		// into the first matching object. Returns whether a match was found.
		ArrayList tran_lis = m_tranlis;
		ArrayList node_lis = m_nodelis;
		ArrayList subtran_lis = new ArrayList();
		ArrayList subnode_lis = new ArrayList();
		TransitionExtendInfo tran_info = null;
		TeamInfo team_info = null;
		
		if(tran_lis == null && node_lis == null){
			return flag;
		}
		if(tran_lis !=null){
			for(int i=0;i < tran_lis.size();i++){
				tran_info = (TransitionExtendInfo)tran_lis.get(i);
				if(tran_info.getIdFrom() == m_fromID && tran_info.getIdTo() == m_toID){
					// Changes the object taken from the list it was passed in place; there is no
					// separate store call in this method.
					tran_info.setServiceID(m_serviceID);
					tran_info.setParamIndex(m_param);
					flag = true;
				}
				if(flag){
					break;
				}
			}
		}
		if( !flag && node_lis != null){
			for(int i=0;i < node_lis.size();i++){
				team_info = (TeamInfo)node_lis.get(i);
				if(team_info.getType() >20 && team_info.getType() < 30){
					subtran_lis = (ArrayList)team_info.getAllSubTrans();
					subnode_lis = (ArrayList)team_info.getAllSubNodes();
					// The recursion's result tells the loop whether to stop: the first grouped
					// node that contains the transition ends the search.
					flag = setTranExtendInfo(subtran_lis,subnode_lis,m_serviceID,m_param,m_fromID,m_toID);
				}
				if(flag){
					return flag;
				}
			}
		}else{
			return flag;
		}
		return flag;
	}

}
