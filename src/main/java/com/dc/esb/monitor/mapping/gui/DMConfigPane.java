/*
 * A Swing panel for composing an expression in a text area, with a list of insertable items and a
 * separate field for output-parameter text. Three exclusive radio buttons choose what the list
 * shows: function names, operator names, or the strings in listOutParams. Double-clicking a row
 * pastes the matching text at the caret. Function and operator rows are looked up by position in
 * parallel arrays, so each display name must sit at the same index as its inserted text. The
 * constructor builds the layout in jbInit, then fills the text area and field in init_GUI, and
 * getConfig and getOutConnfig read them back.
 */
package com.dc.esb.monitor.mapping.gui;

import com.dc.esb.monitor.mapping.data_info.Variable;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class DMConfigPane  extends JPanel {

    /**
     * Inserted text for operators, matched by index to m_strOpNames (9 entries each); for example,
     * the row at index 6 inserts " + ".
     */
    private final String[] m_strOps = {
        " && ", " || ", " () ", " * ", " / ", " % ", " + ", " - ", "$"
    };
    private final String[] m_strOpNames = {
             "与", "或", "(括号)", "乘", "除", "取模",
             "加", "减", "自定义标识符"
    };
    private final String[] m_strLitsChar = {
            "\"\"", "\\r", "\\n", "\\f", "\\t",
            "'", "\"", "\\\\", "\\0", "0", "0.0","'true'","'false'", "null", ","
    };
    /**
     * Holds the output text passed to the constructor; init_GUI copies it into jt, and later edits
     * are read from jt, not from this field.
     */
    private String m_strListCharNames = null;
    /**
     * Display names for the function list; each index pairs with the same index in m_strFuncs (17
     * entries each).
     */
    private String[] m_strFuncNames = {
        "number(p)", "floor(p)", "ceiling(p)", "round(p)",
        "string(p)", "starts-with(p, q)", "ends-with(p,q)","contains(p, q)",
        "string-length(p)", "boolean(p)", "not(p)", "TRIM(p)","INT2STR(p)",
        "STR2INT(p)", "concat(p,q)", "and(p,q,...)", "or(p,q,...)"

    };

    /**
     * Templates inserted for each function; paste puts the caret just after the first '(' so the
     * argument can be typed in place.
     */
    private String[] m_strFuncs = {
    		"$XPATH.number()", "$XPATH.floor()", "$XPATH.ceiling()", "$XPATH.round()",
            "$XPATH.string()", "$XPATH.starts-with(,)", "$XPATH.ends-with(,)",
            "$XPATH.contains(,)",
            "$XPATH.string-length()","$XPATH.boolean()", "$XPATH.not()", "$XPATH.TRIM()", 
            "$XPATH.INT2STR()","$XPATH.STR2INT()","$XPATH.concat(,)", "$XPATH.and(,...)", "$XPATH.or(,...)"

    };

    /**
     * Must hold Variable objects, because m_rbVariable_actionPerformed casts each one and lists
     * its getName value.
     */
    private List listPDVars = null;
    /**
     * Must hold Strings, because m_rbOut_actionPerformed casts each entry and paste inserts the
     * selected one unchanged.
     */
    private List listOutParams = null;
    private String dmConfig = null;
    private ButtonGroup m_groupRadio = new ButtonGroup();

	JScrollPane jScrollPane1 = new JScrollPane();
    JTextArea m_areaExpr = new JTextArea();
    JLabel jLabel1 = new JLabel();
    JLabel jl = new JLabel("  输出参数:");
    JRadioButton m_rbFunc = new JRadioButton();
    JRadioButton m_rbOper = new JRadioButton();
    JScrollPane jScrollPane2 = new JScrollPane();
    JScrollPane jScrollPane3 = new JScrollPane();
    DefaultListModel listmodel = new DefaultListModel();
	JList jList1 = new JList(listmodel);
    JButton m_btnXPath = new JButton();
    JPanel jPanel1 = null;
    TitledBorder titledBorder1;
    TitledBorder titledBorder2;
    ButtonGroup buttonGroup1 = new ButtonGroup();
    JRadioButton m_rbOut = new JRadioButton();
    JLabel introduceLabel = new JLabel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    JPanel jPanel2 = new JPanel();
    JTextField jt = new JTextField();
    
    /**
     * Takes the output-parameter list first and the variable list second; any exception from
     * jbInit or init_GUI is printed and swallowed, leaving the panel partly set up.
     */
    public DMConfigPane(List _listOutParams, List _listPdVars,String _config,String out){
        try{
        	this.listPDVars = _listPdVars;
            this.listOutParams = _listOutParams;
            this.dmConfig = _config;
            this.m_strListCharNames = out;
            jbInit();
            init_GUI();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Visibility of the function button doubles as the flag read by isFuncEnabled. Disabling
     * clears all three radio buttons and lists variable names; with no button selected, a
     * double-click pastes an empty string, which only deletes any highlighted text.
     */
    public void setFuncEnabled(boolean enabled){
        m_rbFunc.setVisible(enabled);
        if(enabled){
            m_rbFunc.setSelected(true);
            m_rbFunc_actionPerformed(null);
        }else{
            m_groupRadio.clearSelection();
            m_rbVariable_actionPerformed(null);
        }
    }

    public boolean isFuncEnabled(){
        return m_rbFunc.isVisible();
    }

    void jbInit() throws Exception {

        jPanel1 = new JPanel();
        titledBorder1 = new TitledBorder("");
        titledBorder2 = new TitledBorder("");
        this.setLayout(gridBagLayout2);
        jLabel1.setText("表达式");
        m_rbFunc.setText("函数");
        m_rbOper.setText("操作符");
        m_rbOut.setOpaque(false);
        m_rbOut.setText("输入参数");
        m_btnXPath.setText("校验");
        m_areaExpr.setText("");
        jPanel1.setBorder(titledBorder2);
        jPanel1.setLayout(gridBagLayout1);
        jPanel2.setLayout(new GridBagLayout());
        jScrollPane1.getViewport().add(m_areaExpr, null);

        // Grouping makes the three choices exclusive, so paste finds at most one of them selected.
        m_groupRadio.add(m_rbFunc);
        m_groupRadio.add(m_rbOper);
        m_groupRadio.add(m_rbOut);
        introduceLabel.setText("自定义表达式例子为:$com.packet.Test.method(param)");
        introduceLabel.setForeground(Color.red);
        jPanel1.add(m_rbOper, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 4, 0, 13), 30, -2));
        jPanel1.add(m_rbFunc, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 4, 0, 13), 42, -2));
        jPanel1.add(m_rbOut, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 30, 0));
        
        jPanel2.add(jl, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 1));
        jPanel2.add(jt, new GridBagConstraints(1, 0, 1, 1, 1.0,1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 6, 2), 100, 5));

        jScrollPane2.getViewport().add(jList1);
        this.add(jScrollPane1, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 9, 0, 10), 365, 129));
        this.add(jScrollPane2, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 34, 10, 10), -16, -4));
        this.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 9, 0, 40), 56, 1));
        this.add(jPanel1, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 9, 22, 0), 8, 12));
        this.add(introduceLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 9, 0, 40), 56, 1));
        this.add(jPanel2, new GridBagConstraints(0, 3, 3, 2, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 84), 0, 0));
        m_btnXPath.setVisible(false );
        m_btnXPath.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	m_btnXPath_actionPerformed(e);
            }
        });
        m_rbFunc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_rbFunc_actionPerformed(e);
            }
        });
        m_rbOper.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_rbOper_actionPerformed(e);
            }
        });
        m_rbOut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                m_rbOut_actionPerformed(e);
            }
        });

        jList1.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent mouseevent)
            {
                // isEnabled here is the panel's own flag, so a disabled panel ignores clicks on
                // the list.
                if(!isEnabled())
                    return;
                // Only double-clicks paste; the first click selects the row that paste then reads.
                if(mouseevent.getClickCount() == 2)
                    paste();
            }

        });

        // setSelected does not fire the action listener, so the list is filled by calling the
        // handler directly.
        m_rbFunc.setSelected(true);
        m_rbFunc_actionPerformed(null);
    }

    public void init_GUI(){
        try{
            // A null config leaves the area empty, since setText treats null like an empty string.
            m_areaExpr.setText(this.dmConfig);

            jt.setText(this.m_strListCharNames);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
    public void m_btnXPath_actionPerformed(ActionEvent e){
    }

    public void m_rbFunc_actionPerformed(ActionEvent e){
        // Clears before refilling so that rows from the previous mode do not remain.
        listmodel.removeAllElements();
        int len = m_strFuncNames.length;
        for(int i = 0; i < len; i++) {
            listmodel.addElement(m_strFuncNames[i]);
        }
    }

    public void m_rbOper_actionPerformed(ActionEvent e){
        listmodel.removeAllElements();
        int len = m_strOpNames.length;
        for(int i = 0; i < len; i++) {
            listmodel.addElement(m_strOpNames[i]);
        }
    }

    public void m_rbConstant_actionPerformed(ActionEvent e) {
        listmodel.removeAllElements();
    }

    public void m_rbVariable_actionPerformed(ActionEvent e) {
        // With no list the method returns before clearing, so the previous rows stay visible.
        if(listPDVars == null) {
            return;
        }
        listmodel.removeAllElements();
        Iterator ite = listPDVars.iterator();
        Variable inf = null;
        while(ite.hasNext()) {
            inf = (Variable) ite.next();
            listmodel.addElement(inf.getName());
        }
    }

    
    public void m_rbOut_actionPerformed(ActionEvent e) {
        // Same early return as for variables: the list keeps its old rows when listOutParams is
        // null.
        if(listOutParams == null) {
            return;
        }
        listmodel.removeAllElements();
        Iterator ite = listOutParams.iterator();
        String outParam = null;
        while(ite.hasNext()) {
            outParam = (String) ite.next();
            listmodel.addElement(outParam);
        }
    }
    
    private void paste(){

        // Stays empty when no radio button is selected, so nothing is inserted.
        String strAdd = "";
        if(m_rbFunc != null && m_rbFunc.isSelected()) {
            // Relies on a row being selected, because getSelectedIndex returns -1 otherwise, which
            // is outside the array.
            strAdd = m_strFuncs[jList1.getSelectedIndex()];
        }else if(m_rbOper != null && m_rbOper.isSelected()){
           strAdd = m_strOps[jList1.getSelectedIndex()];
        }
        else if(m_rbOut != null && m_rbOut.isSelected()){
           strAdd = (String) jList1.getSelectedValue();
        }
        
        // Replaces any highlighted text, or inserts at the caret when nothing is highlighted, and
        // leaves the caret after the inserted text.
        m_areaExpr.replaceSelection(strAdd);
        m_areaExpr.grabFocus();
        // place the caret just after the inserted function's opening bracket
        if(m_rbFunc != null && m_rbFunc.isSelected()){
            int sit_bracket = strAdd.indexOf("(");
            if(sit_bracket >= 0){
                int sit = m_areaExpr.getSelectionStart();
                // The caret ends after the insert, so the method subtracts the length and adds the
                // bracket offset. For example, inserting "$XPATH.round()" (length 14, '(' at 12)
                // at position 5 leaves the caret at 19, and 19 - 14 + 12 + 1 = 18, which is just
                // after '('.
                sit = sit - strAdd.length() + sit_bracket + 1;
                // Setting start and end to the same offset leaves an empty selection, so only a
                // bare caret remains.
                m_areaExpr.setSelectionStart(sit);
                m_areaExpr.setSelectionEnd(sit);
            }
        }
    }

    /**
     * Returns the whole expression text, including edits typed by hand.
     */
    public String getConfig(){
        return this.m_areaExpr.getText();
    }
    
    public String getOutConnfig() {
    	return jt.getText();
    }
}
