/*
 * A modal dialog for listing, adding, changing and deleting the variables of one process
 * definition. The constructor loads the type choices and existing variable names in init_GUI, then
 * lays out the form and opens it in jbInit. Button and list-selection listeners call the handler
 * methods, which validate the form fields and then read or change the variables through the parent
 * ProcessDefinition. The list model holds only names, so every index-based lookup assumes the list
 * order matches the order of getAllPDVars(). The form becomes read-only when the current
 * permission values in MainFrame call for it.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.PanelFactory;
import com.zalneno.dcflexwork.client.gui.swing.WfButton;
import com.zalneno.dcflexwork.client.gui.swing.WfComboBox;
import com.zalneno.dcflexwork.client.gui.swing.WfLabel;
import com.zalneno.dcflexwork.client.gui.swing.WfList;
import com.zalneno.dcflexwork.client.gui.swing.WfScrollPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfTextArea;
import com.zalneno.dcflexwork.client.gui.swing.WfTextField;
import com.zalneno.dcflexwork.client.gui.swing.WfTitledBorder;
import com.zalneno.dcflexwork.common.GlobalConfig;
import com.zalneno.dcflexwork.common.Util;
import com.zalneno.dcflexwork.offline.engineInfo.Variable;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

/**
 * Modal dialog owned by MainFrame.mf; all state lives in the Swing components and the parent
 * definition.
 */
public class CreateVariable extends JDialog
{
    private PanelFactory pf = PanelFactory.getSingelFactory();

    JPanel buttonPanel = null;
    JPanel panel = null;
    JPanel  rootpanel = null;
    WfTitledBorder title1 = new WfTitledBorder("");
    WfLabel m_lblName = new WfLabel();
    WfTextField m_txtName = new WfTextField();
    WfLabel m_lblType = new WfLabel();
    WfComboBox m_comboType = new WfComboBox();
    /**
     * Fixed set of type names offered for a new variable; filled in init_GUI, and checkData and
     * getVariableValue compare against these exact strings.
     */
    DefaultComboBoxModel m_combomodelType = new DefaultComboBoxModel();
    WfLabel m_lblValue = new WfLabel();
    WfTextField m_txtValue = new WfTextField();
    WfLabel m_lblDesc = new WfLabel();

    JScrollPane jScrollPane1 = new WfScrollPanel();
    WfList m_listDefinedVar = new WfList();
    /**
     * Holds variable names only, in the order getAllPDVars() returned them when loaded, with new
     * names appended on save; selected indexes are used directly as positions in
     * getAllPDVars().toArray().
     */
    DefaultListModel m_listmodelDefinedVar = new DefaultListModel();
    WfLabel jLabel1 = new WfLabel();
    WfButton m_btnSave = new WfButton();
    WfButton m_btnDelete = new WfButton();
    WfButton m_btnClose = new WfButton();

    /**
     * The process definition whose variables are shown and edited; set once in the constructor,
     * and every handler reads it without a null check.
     */
    private ProcessDefinition m_pdParent = null;
    private String m_strProcessName = "";
    private Collection m_collVarInfos = null;
    JScrollPane jScrollPane2 = new WfScrollPanel();
    WfTextArea m_areaDesc = new WfTextArea();
    JButton m_btnMod = new WfButton();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    String str_process = "";
    private static final String QUERY_FATHER_GROUP_DEFAULT =
            "select SECONDPROPERTY,PROCESSDEFINITIONNAME from node where FIRSTPROPERTY='";
    private static final String QUERY_FATHER_GROUP_DEFAULT1 =
            "' and SECONDPROPERTY like '%";
    private static final String QUERY_CHILD_GROUP_DEFAULT =
            "select SECONDPROPERTY,FIRSTPROPERTY from node where PROCESSDEFINITIONNAME=";
    private static final String QUERY_CHILD_GROUP_DEFAULT1 =
            " and SECONDPROPERTY like '%";
    MainFrame frame;
    /**
     * init_GUI must run before jbInit, because jbInit ends with show(), which blocks on this modal
     * dialog until it is hidden; work placed after it would only happen once the dialog is closed.
     */
    public CreateVariable(ProcessDefinition pd)
    {
        super(MainFrame.mf,"变量配置",true);
        this.m_pdParent = pd;
        init_GUI();
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Builds the layout: a titled form panel on row 0 and a close-button panel on row 1 of
     * rootpanel. It wires each button and the list to its handler, then sizes, centres and shows
     * the dialog.
     */
    private void jbInit() throws Exception
    {
        buttonPanel = pf.getPanel(1);
        buttonPanel.setLayout(new GridBagLayout());
        buttonPanel.add(m_btnClose,     new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                                      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4,4,4,4), 0, 0));
        panel = pf.getPanel(2);
        panel.setBorder(title1);
        rootpanel = pf.getPanel(1);
        panel.setLayout(gridBagLayout2);
        rootpanel.setLayout(gridBagLayout1);
        m_lblName.setText("变量名称");
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(rootpanel, BorderLayout.CENTER);
        rootpanel.add(panel,      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                                                      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8,8,4,8), 0, 0));
        // Zero weights keep the button row at its preferred height while the form panel above
        // takes all extra space.
        rootpanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                                                      ,GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(4,4,4,4), 1, -5));

        m_txtName.setText("");
        m_lblType.setText("变量类型");
        m_lblValue.setText("变量值");
        m_txtValue.setText("");
        m_lblDesc.setText("描述");
        jLabel1.setText("已配置变量");
        m_btnSave.setText("添加");
        m_btnSave.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    m_btnSave_actionPerformed(e);
                }
            });
        m_btnDelete.setText("删除");
        m_btnDelete.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    m_btnDelete_actionPerformed(e);
                }
            });
        m_btnMod.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    m_btnMod_actionPerformed(e);
                }
            });
        m_btnClose.setText("关闭");
        m_btnClose.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    m_btnClose_actionPerformed(e);
                }
            });
        m_listDefinedVar.addListSelectionListener(new javax.swing.event.ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    m_listDefinedVar_valueChanged(e);
                }
            });
        m_listDefinedVar.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_listDefinedVar.setModel(m_listmodelDefinedVar);
        m_comboType.setModel(m_combomodelType);
        m_areaDesc.setText("");
        m_btnMod.setText("修改");
        panel.add(m_lblName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                                      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(14, 10, 0, 0), 22, 0));
        panel.add(m_txtName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                                                                      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(14, 11, 0, 0), 204, -2));
        panel.add(m_lblValue, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 10, 9, 0), 34, 0));
        panel.add(m_txtValue, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 11, 0, 0), 204, -2));
        panel.add(jScrollPane2, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0
                                                       ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 11, 0, 0), 206, 33));
        panel.add(m_lblDesc,              new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                                                                      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 34, 0), 46, 0));
        panel.add(m_lblType, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 9, 0), 22, 0));
        panel.add(m_comboType, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 11, 0, 0), 181, 2));
        panel.add(jScrollPane1, new GridBagConstraints(1, 4, 1, 3, 1.0, 1.0
                                                       ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 10, 9, 0), -49, 74));
        panel.add(jLabel1,        new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                                                                      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 10, 0, 0), 10, 7));
        panel.add(m_btnSave,         new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
                                                                      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(7, 26, 0, 9), 5, -3));
        panel.add(m_btnDelete,    new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
                                                                      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 26, 0, 9), 5, -3));
        panel.add(m_btnMod,      new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0
                                                                      ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(1, 26, 119, 9), 5, -3));
        // The list and the description area are placed in scroll panes so long content scrolls
        // inside the fixed 450x550 dialog.
        jScrollPane1.getViewport().add(m_listDefinedVar, null);
        jScrollPane2.getViewport().add(m_areaDesc, null);
        this.setSize(new Dimension(450, 550));
        com.zalneno.dcflexwork.common.Util.centerWindowOnDeskTop(this);
        // For a modal dialog show() does not return until setVisible(false) is called, here by the
        // close handler.
        this.show();
    }
    /**
     * Fills the type choices and the list of existing names, starts with delete and modify
     * disabled, and then applies the permission check; any exception while loading is printed and
     * the dialog still opens.
     */
    public void init_GUI()
    {
        try
        {
            // The order here sets which type is selected by default (the first, "int") for a new
            // variable.
            m_combomodelType.addElement("int");
            m_combomodelType.addElement("string");
            m_combomodelType.addElement("double");
            m_combomodelType.addElement("float");
            m_combomodelType.addElement("boolean");
            m_combomodelType.addElement("long");

            // Only names go into the list model; the Variable objects are fetched again by index
            // when needed.
            Collection collVars = this.m_pdParent.getAllPDVars();
            if (collVars != null)
            {
                Iterator iteVars = collVars.iterator();
                Variable info = null;
                while (iteVars.hasNext())
                {
                    info = (Variable) iteVars.next();
                    m_listmodelDefinedVar.addElement(info.getName());
                }
            }
            // Nothing is selected yet, so the actions that need a selection start disabled;
            // m_listDefinedVar_valueChanged turns them back on.
            m_btnDelete.setEnabled(false);
            m_btnMod.setEnabled(false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
  //权限控制
      if (MainFrame.m_nCurrWSRight == 1
          || ((MainFrame.m_nCurrWSRight == 2
               || MainFrame.m_nCurrWSRight == 0)
              && MainFrame.m_nCurrOpen == 0))
      {
        // Read-only mode applies when the right value is 1, or when it is 2 or 0 while the open
        // flag is 0; in that mode the list itself is disabled, so no selection can re-enable
        // delete or modify.
        m_txtName.setEditable(false);
        m_comboType.setEnabled(false);
        m_txtValue.setEditable(false);
        m_areaDesc.setEditable(false);
        m_listDefinedVar.setEnabled(false);

        m_btnSave.setEnabled(false);
        m_btnDelete.setEnabled(false);
        m_btnMod.setEnabled(false);
      }
    }
    /**
     * Validates the form with checkData, shows the first message found and stops, or else creates
     * the variable and, on success, clears the inputs and appends the name to the list.
     */
    public void m_btnSave_actionPerformed(ActionEvent e)
    {
      String message = checkData();
      if (message != null)
      {
        JOptionPane.showMessageDialog(this, message);
        this.requestFocus();
        return;
      }
      // A null result means createPDVar threw; the exception has already been printed, and the
      // form keeps its text so the user can retry.
      Variable var = addVaraible();
      if (var != null)
      {
          m_txtName.setText("");
          m_txtValue.setText("");
          m_areaDesc.setText("");
          // Appended at the end, so the index lookups elsewhere assume the new variable is also
          // last in getAllPDVars() order.
          m_listmodelDefinedVar.addElement(var.getName());
      }
    }

    /**
     * 增加变量到流程
     */
     private Variable addVaraible()
    {
        // Name and value are trimmed, but the description is passed as typed.
        String strName = m_txtName.getText().trim();
        String strType = m_comboType.getSelectedItem().toString();
        String strValue = m_txtValue.getText().trim();
        String strDefaultValue = m_areaDesc.getText();

        try
        {
            // An empty value is replaced by the type's default before storing, e.g. an empty
            // "long" is stored as "0".
            strValue = getVariableValue(strType,strValue);
            return m_pdParent.createPDVar(strName,strType,strValue,strDefaultValue);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
     /**
      * 检查数据的有效性
      *
      * @return String
      */
     private String checkData()
     {
       // Returns the first failing rule as a message, or null when all pass; the order is empty
       // name, byte length, special characters, value format, duplicate name.
       String name = m_txtName.getText();
       if (name == null || "".equals(name.trim()))
       {
           return "变量名称不能为空！";
       }
       // Counts bytes in the platform default charset, not characters: under UTF-8 each CJK
       // character takes 3 bytes, so 17 of them (51 bytes) are rejected while 50 ASCII letters
       // pass.
       if (name.getBytes().length > 50)
       {
           return "变量名称长度不能超过50个字符！";
       }
       String strName = m_txtName.getText().trim();
       //检查变量是否含特殊符号.
       String checkname = checkSpecialChar(strName);
       // e.g. "1count" or "a-b" gives a message, while "a1b" and "a_b" pass.
       if(checkname!=null){
           return checkname;
       }
       String strType = m_comboType.getSelectedItem().toString();
       String strValue = m_txtValue.getText().trim();
       String strDefaultValue = m_areaDesc.getText();
       //验证变量值
       if (strValue != null && !"".equals(strValue))
       {
           // An empty value skips format checking, since getVariableValue later supplies a default
           // for it.
           String strCheck = Util.checkValueDataClass(strType, strValue);
           if (strCheck != null)
           {
               return strCheck;
           }
       }
       // Exact, case-sensitive comparison of the trimmed name against every listed name; "Total"
       // and "total" count as different names.
       for (int i = 0; i < m_listmodelDefinedVar.getSize(); i++)
       {
           String existingName = (String) m_listmodelDefinedVar.getElementAt(i);
           if (strName.equals(existingName))
           {
               m_txtName.grabFocus();
               return "存在同名变量名，请重新输入名称！";
           }
       }
       return null;
     }
    //名称首字符不允许的符号
     String [] specialchar={
			"0","1","2","3","4","5","6","7","8","9",
			"，","。","-","·","、","/","|",  "<",">","？","[","]","{","}","\\","'","'","~","`","！","@","#","$","%","&","*", "(", ")", "^"
	};
    //名称中任意位置不允许的特殊符号
     String [] inspecialchar={
			"，","。","-","·","、","/","|",  "<",">","？","[","]","{","}","\\","'","'","~","`","！","@","#","$","%","&","*","(", ")", "^"
  };
     /**
      * 检查变量中是否含有特殊字符
      */
    private String checkSpecialChar(String name)
    {
        //左侧检测
        int speciallen=specialchar.length;
        // First pass rejects a name whose first character is any entry of specialchar; since every
        // other entry is also in inspecialchar, this pass adds only the ban on a leading digit.
        for(int i=0;i<speciallen;i++)
        {
            if (name.indexOf(specialchar[i])==0){
                return "变量名称包含特殊字符！";
            }
        }
        //字符串中检测
        int inspeciallen=inspecialchar.length;
        // Second pass rejects any occurrence anywhere. The entries are full-width comma, period,
        // question and exclamation marks, so the ASCII forms of those four are not caught.
        for(int i=0;i<inspeciallen;i++)
        {
            if (name.indexOf(inspecialchar[i])>=0){
                return "变量名称包含特殊字符！";
            }
        }
        return null;
    }
    /**
     * 检查参数的有效性
     */
     private String checkVarRefrence(String var)
     {
       // Throws for a null or empty name and returns null otherwise, so in the delete loop it can
       // stop only by exception.
       if (var == null || var.length() <= 0)
       {
           throw new IllegalArgumentException("Argument var is null.");
       }

       return null;
     }
     /**
      * 判断secondProperty字段中是否引用了变量
      */
     private boolean isRefrenced(String secondProperty, String var)
     {
       // Reports whether secondProperty refers to var. It looks first after the text "wfparas="
       // for "$"+var, then after "returnvalue=" for var without the "$". A match counts only if it
       // ends the text or is followed by a space, comma or semicolon.
       if (secondProperty == null || secondProperty.length() <= 0)
       {
           return false;
       }

       if (var == null || var.length() <= 0)
       {
           throw new IllegalArgumentException("Argument var is null.");
       }

       // Only the first occurrence of each label and of each name after it is examined; a later,
       // properly delimited occurrence is not seen.
       String text = secondProperty;
       String label = "wfparas=";
       int index = text.indexOf(label);
       // Requires at least one character after the label, so text ending in "wfparas=" skips this
       // section.
       if (index >= 0 && index + label.length() < text.length())
       {
           String refName = "$" + var;
           index = text.indexOf(refName, index + label.length());
           if (index >= 0)
           {
               // A match that reaches the end of the text has no following character to test and
               // counts as a reference.
               if (index + refName.length() >= text.length())
               {
                   return true;
               }
               char nextChar = text.charAt(index + refName.length());

               // e.g. with var "amt", "wfparas=$amt,x" matches on ','; "wfparas=$amount" finds
               // "$am" then 'o' follows, so it falls through to the returnvalue check.
               if (nextChar == ' ' || nextChar == ',' || nextChar == ';')
               {
                   return true;
               }
           }
       }
       // Same test for the return-value section, but the name is matched without a "$":
       // "returnvalue=amt;" refers to "amt".
       label = "returnvalue=";
       index = text.indexOf(label);
       if (index >= 0 && index + label.length() < text.length())
       {
           // Because there is no prefix, a longer name that ends with var also matches, e.g.
           // "xamt," when var is "amt".
           String refName = var;
           index = text.indexOf(refName, index + label.length());
           if (index >= 0)
           {
               if (index + refName.length() >= text.length())
               {
                   return true;
               }
               char nextChar = text.charAt(index + refName.length());
               if (nextChar == ' ' || nextChar == ',' || nextChar == ';')
               {
                   return true;
               }
           }
       }
       return false;
     }


    /**
     * Runs the argument check on each selected name, refuses if any selected variable is
     * referenced by a subflow, and only then deletes the variable at the selected index from the
     * definition and from the list.
     */
    public void m_btnDelete_actionPerformed(ActionEvent e)
    {
        // With single selection mode this array holds at most one name.
        Object[] obj = m_listDefinedVar.getSelectedValues();
        if (obj == null)
        {
            return;
        }
        //基本判断
        for(int i = 0;i < obj.length;i++){
            String message = checkVarRefrence(obj[i].toString());
            if (message != null)
            {
                JOptionPane.showMessageDialog(this, message);
                this.requestFocus();
                return;
            }
        }
        // A non-empty result lists the referenced names and blocks the whole delete.
        String strRef = this.isSelectVarReference();
        if(strRef != null && strRef.length() >0){
            JOptionPane.showMessageDialog(this, strRef + "这些变量无法删除！");
            this.requestFocus();
            return;
        }
        try
        {
            // Checked again because the reference check above passes quietly on an empty
            // selection.
            if(m_listDefinedVar.getSelectedIndex() == -1){
                return;
            }
            // The list index maps straight into getAllPDVars() order; the name-based delete below
            // uses that Variable's name, not the list text.
            Object[] objs = m_pdParent.getAllPDVars().toArray();
            Variable var = (Variable)objs[m_listDefinedVar.getSelectedIndex()];
            m_pdParent.deletePDVar(var.getName());

            // removeElement removes the first list entry equal to the name; names are unique
            // because checkData rejects duplicates.
            m_listmodelDefinedVar.removeElement(var.getName());
            m_txtName.setText("");
            m_txtValue.setText("");
            m_areaDesc.setText("");
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
    }
    /**
     * 判断选中的变量是否是某个子流程的引用
     * @return String
     */
   private String isSelectVarReference(){
       // Asks the definition, for each selected name, whether a subflow refers to it, and joins
       // the non-empty answers with no separator; an empty string means none.
       Object[] obj = m_listDefinedVar.getSelectedValues();
       if (obj == null)
       {
           return "";
       }
       StringBuffer sbRef = new StringBuffer();
       String var_str = null;
       String ref = null;
       for(int i = 0;i < obj.length;i++){
           if(obj[i] == null){
               continue;
           }
           var_str = obj[i].toString();
           // Whatever text the definition returns is what the user sees before the "cannot delete"
           // or "cannot modify" text.
           ref = m_pdParent.isVarReferenceBySubflow(var_str);
           if (ref != null && !"".equals(ref))
           {
               sbRef.append(ref);
           }
       }
       // The caller treats any non-empty result as "referenced".
       return sbRef.toString();
   }
    /**
     * Allows only the value and description to change: the name and type in the form must still
     * match the selected variable, the new value must fit the type, and the variable must not be
     * referenced by a subflow.
     */
    public void m_btnMod_actionPerformed(ActionEvent e)
    {
        if (m_listDefinedVar.getSelectedIndex() == -1){
            return;
        }
        // Trims the field in place so the later value checks all see the trimmed text.
        m_txtValue.setText(m_txtValue.getText().trim());
        int idx = m_listDefinedVar.getSelectedIndex();
        // Same index-to-variable mapping as delete; the list and getAllPDVars() must be in the
        // same order.
        Object[] objs = m_pdParent.getAllPDVars().toArray();
        Variable var = (Variable)objs[idx];
        int option = 0;

        //判断变量
        String name = var.getName().trim();
        // The name field is editable, but any change to it here is reported and nothing is saved.
        if (!name.equals(m_txtName.getText().trim()))
        {
          JOptionPane.showMessageDialog(this, "变量名字不允许修改！");
          this.requestFocus();
          return;
        }

        String type = var.getType();
        // Type is compared with the stored type, so switching the combo box blocks the save.
        if (!type.equals(m_comboType.getSelectedItem().toString()))
        {
            JOptionPane.showMessageDialog(this, "变量类型不允许修改！");
            this.requestFocus();
            return;
        }
        // 处理变量值
        if (m_txtValue.getText() != null && !"".equals(m_txtValue.getText()))
        {
            // Validated against the stored type; an empty value is allowed and is replaced by the
            // type's default below.
            String strCheck = Util.checkValueDataClass(type,m_txtValue.getText());
            if (strCheck != null)
            {
                JOptionPane.showMessageDialog(this, strCheck);
                this.requestFocus();
                return;
            }
        }
        //检查引用
        String strRef = this.isSelectVarReference();
        // Applies the same subflow-reference rule as delete, so a referenced variable can be
        // neither removed nor changed.
        if(strRef != null && strRef.length() >0){
            JOptionPane.showMessageDialog(this, strRef + "这些变量无法修改！");
            this.requestFocus();
            return;
        }
        String strType = m_comboType.getSelectedItem().toString();
        String strValue = m_txtValue.getText().trim();

        // e.g. clearing the value of a "double" variable stores "0.0".
        strValue = getVariableValue(strType,strValue);
        var.setValue(strValue);
        var.setDescription(m_areaDesc.getText());

        // The Variable object is updated directly above and the definition is then told through
        // setPDVar, with the untrimmed description.
        m_pdParent.setPDVar(var.getName(),strType,strValue,m_areaDesc.getText());
        JOptionPane.showMessageDialog(this,"变量[" + name + "]修改成功！");
        this.requestFocus();

    }

    /**
     * 如果变量为数值型或布尔型时,其值如果为空,则赋予默认值
     * @return String
     */
    private String getVariableValue(String type, String invalue)
    {
        // Supplies a default when the value is null or empty: "0.0" for double and float, "0" for
        // int and long, "false" for boolean; a "string" keeps its empty value.
        String value = invalue;
        // Each test is independent, but at most one matches, since a type has a single name.
        if(("double".equals(type) || "float".equals(type)) &&
           (value == null || "".equals(value)))
        {
            value = "0.0";
        }
        // Integral types get "0" rather than "0.0", so the default also passes their value check.
        if(("int".equals(type) || "long".equals(type)) &&
           (value == null || "".equals(value)))
        {
            value = "0";
        }
        // e.g. getVariableValue("boolean", "") returns "false", and getVariableValue("boolean",
        // "true") returns "true" unchanged.
        if("boolean".equals(type) &&
           (value == null || "".equals(value)))
        {
            value = "false";
        }
        return value;
    }
    /**
     * Hiding the dialog ends the blocking modal show() started in jbInit; the dialog is not
     * disposed here.
     */
    public void m_btnClose_actionPerformed(ActionEvent e)
    {
        this.setVisible(false);
    }
    /**
     * Keeps the button states and form fields in step with the selection; an empty selection
     * disables delete and modify.
     */
    void m_listDefinedVar_valueChanged(ListSelectionEvent e)
    {
      try
      {
          // Also fires when the selection is cleared, e.g. right after the selected item is
          // removed.
          if (m_listDefinedVar.getSelectedIndex() == -1)
          {
              m_btnDelete.setEnabled(false);
              m_btnMod.setEnabled(false);
              return;
          }
          m_btnDelete.setEnabled(true);
          m_btnMod.setEnabled(true);
          // Reloads the variables for each selection change and picks the one at the selected
          // index.
          Object[] objs = m_pdParent.getAllPDVars().toArray();
          Variable var = (Variable)objs[m_listDefinedVar.getSelectedIndex()];
          // Names in GlobalConfig.definitionVars can be neither deleted nor modified.
          if(isDdefinitionVar(var.getName())){
              m_btnDelete.setEnabled(false);
              m_btnMod.setEnabled(false);
          }
          // Runs after the check above, so a name in definitionVarsExt ends with modify enabled
          // and delete disabled even if it is also in definitionVars.
          if(isDdefinitionVarExt(var.getName())){
              m_btnDelete.setEnabled(false);
              m_btnMod.setEnabled(true);
          }
          // Copies the selected variable into the form so modify starts from the stored name and
          // type, which it requires to stay unchanged.
          m_txtName.setText(var.getName());
          m_comboType.setSelectedItem(var.getType());
          m_txtValue.setText("" + var.getValue());
          m_areaDesc.setText("" + var.getDescription());
      }
      catch (Exception ex)
      {
          ex.printStackTrace();
      }
    }
    /**
     * 判断流程是否配置了某个特殊的变量
     * @param varname String
     * @return boolean
     */
    private boolean isDdefinitionVar(String varname)
    {
        // Exact match of the trimmed name against each entry of GlobalConfig.definitionVars;
        // returns false when that array is empty.
        int len = GlobalConfig.definitionVars.length;
        String trimname = varname.trim();
        for (int i = 0; i < len; i++)
        {
            if (trimname.equals(GlobalConfig.definitionVars[i]))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * 判断流程是否配置了某个特殊的变量扩展
     * @param varname String
     * @return boolean
     */
    private boolean isDdefinitionVarExt(String varname)
    {
        // Same exact match, against GlobalConfig.definitionVarsExt, after trimming the name.
        int len = GlobalConfig.definitionVarsExt.length;
        String trimname = varname.trim();
        for (int i = 0; i < len; i++)
        {
            if (trimname.equals(GlobalConfig.definitionVarsExt[i]))
            {
                return true;
            }
        }
        return false;
    }
}
