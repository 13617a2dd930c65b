/*
 * Provides the property pane for editing a single workflow node. The constructor stores the node
 * and process-definition name, then runs jbInit to lay out the widgets and hide or show them by
 * node type, then init_GUI to fill them from the node and its task variables. Callers use
 * checkGUIData to get the first validation message, or null. setGUIDataToServer runs that check
 * and writes the name, first property, comment and task variables back to the node and its process
 * definition. The type-5 first-property encoding ("" for all complete, "$" plus a variable name,
 * or a literal count) is shared by init_GUI and setGUIDataToServer, so a change in one must be
 * matched in the other.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.WfCheckBox;
import com.zalneno.dcflexwork.client.gui.swing.WfComboBox;
import com.zalneno.dcflexwork.client.gui.swing.WfLabel;
import com.zalneno.dcflexwork.client.gui.swing.WfPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfScrollPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfTextArea;
import com.zalneno.dcflexwork.client.gui.swing.WfTextField;
import com.zalneno.dcflexwork.common.Util;
import com.zalneno.dcflexwork.offline.engineInfo.Variable;
import com.zalneno.dcflexwork.offline.engineInfo.WorkflowStudioServer;
import com.zalneno.dcflexwork.studio.transition.Transition;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class TaskNormalPropertyPane extends WfPanel {
    WfLabel jLabel1 = new WfLabel();
    JScrollPane jScrollPane2 = new WfScrollPanel();
    WfLabel jLabel3 = new WfLabel();
    WfTextArea m_areaDesc = new WfTextArea();
    WfTextField m_txtName = new WfTextField();
    WfLabel m_lblProperty1 = new WfLabel();
    WfComboBox m_comboProperty1 = new WfComboBox();
    private WorkflowStudioServer m_wfServer = null;
    /**
     * Holds the int and long process variables offered in the type-5 combo. It stays null until
     * init_GUI loads them, so findVar returns false before that or when loading throws.
     */
    private Collection m_collGlobalVars = null;
    /**
     * The node being edited, which every method reads and which setGUIDataToServer writes back to.
     * jbInit dereferences it without a null check.
     */
    private Node m_nodeProperty = null;
    private String m_strPDName = null;
    WfLabel m_lblCond = new WfLabel();
    WfCheckBox m_checkCond = new WfCheckBox();

    JLabel jlTimeLimit = new WfLabel();
    JLabel jlTimeLimitUnit = new WfLabel();
    JComboBox jcbTimeLimitUnit = new WfComboBox();
    JLabel m_lblJoinCnt = new WfLabel();
    JTextField m_txtJoinCnt = new WfTextField();
    JLabel m_lblJoinPer = new WfLabel();
    JTextField m_txtJoinPer = new WfTextField();
    JTextField txtTimeLimit = new JTextField();
    JLabel jLabel2 = new WfLabel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();



    /**
     * TaskNormalPropertyPane
     *
     * @param node Node
     * @param strPDName String
     */
    public TaskNormalPropertyPane(Node node, String strPDName) {
        super(2);

        try {
            // The node must be assigned before jbInit, because jbInit reads its type to decide
            // which rows are visible.
            m_nodeProperty = node;
            m_strPDName = strPDName;

            jbInit();
            init_GUI();
        } catch (Exception ex) {
            // An exception from either setup step is only printed, so the pane can still be shown
            // half-filled.
            ex.printStackTrace();
        }
    }

    /**
     * jbInit
     *
     * @throws Exception
     */
    void jbInit() throws Exception {
        // Grid rows used below: row 0 name, row 1 form or predecessor combo, row 2 time limit and
        // unit, row 3 join count and percent, row 4 end condition, row 5 description.
        this.setLayout(gridBagLayout1);
        jLabel1.setText("名称");
        jLabel3.setText("描述");
        jLabel3.setBounds(new Rectangle(8, 155, 58, 24));
        m_txtName.setText("");
        m_areaDesc.setText("");
        m_lblProperty1.setText("表单");
        m_lblCond.setText("流程结束条件");
        m_lblCond.setBounds(new Rectangle(8, 122, 72, 19));
        m_checkCond.setText("任务全部完成");
        m_checkCond.setBounds(new Rectangle(96, 115, 122, 27));

        jlTimeLimit.setText("时间限制");
        jlTimeLimitUnit.setText("单位");
        m_lblJoinCnt.setRequestFocusEnabled(true);
        m_lblJoinCnt.setText("会签人数");
        m_lblJoinPer.setText("会签百分比");
        m_txtJoinPer.setText("");
        m_txtJoinPer.setBounds(new Rectangle(303, 90, 87, 26));
        txtTimeLimit.setText("");
        jScrollPane2.setBounds(new Rectangle(95, 155, 327, 151));
        jLabel2.setText("  %");
        jLabel2.setBounds(new Rectangle(393, 92, 27, 23));

        this.add(m_lblProperty1,
                 new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                        , GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 8, 0, 9), 39, 6));
        this.add(jScrollPane2, new GridBagConstraints(1, 5, 4, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(14, 15, 8, 10), 323, 128));
        jScrollPane2.getViewport().add(m_areaDesc, null);
        this.add(m_txtName, new GridBagConstraints(1, 0, 4, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(7, 16, 0, 10), 320, 1));
        this.add(m_comboProperty1, new GridBagConstraints(1, 1, 4, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 16, 0, 10), 201, 2));
        this.add(jLabel3, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(14, 8, 135, 14), 5, 5));
        this.add(m_lblCond, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 8, 0, 0), 0, 0));
        this.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 8, 0, 6), 5, 6));
        this.add(m_checkCond, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 25, 0));
        this.add(jlTimeLimitUnit, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 56, 0, 20), 0, -1));
        this.add(txtTimeLimit, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 16, 0, 7), 109, 4));
        this.add(jlTimeLimit, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(11, 8, 0, 24), 0, -1));
        this.add(m_lblJoinCnt, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 8, 0, 0), 21, 5));
        this.add(m_txtJoinCnt, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 16, 0, 7), 109, 1));
        this.add(m_lblJoinPer, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 14, 0, 0), 6, 7));
        this.add(m_txtJoinPer, new GridBagConstraints(3, 3, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 60, 1));
        this.add(jcbTimeLimitUnit, new GridBagConstraints(3, 2, 2, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 3, 10), 80, 1));
        this.add(jLabel2, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 0, 0, 10), 6, 4));
        // An editable combo lets the user type a count or name that is not in the list. The other
        // methods therefore read the editor item rather than the selection.
        m_comboProperty1.setEditable(true);
        this.setSize(new Dimension(434, 314));
        // The checkbox row appears only for type 2, and the combo row only for type 5. The
        // checkbox starts checked here, and init_GUI later sets it from the stored property.
        int nType = m_nodeProperty.getType();
        if (nType == 2) {
            m_lblCond.setVisible(true);
            m_checkCond.setVisible(true);
            m_checkCond.setSelected(true);
            m_lblProperty1.setVisible(false);
            m_comboProperty1.setVisible(false);
        } else {
            m_lblCond.setVisible(false);
            m_checkCond.setVisible(false);

            if (nType == 5) {
                m_lblProperty1.setVisible(true);
                m_comboProperty1.setVisible(true);
            } else {
                m_lblProperty1.setVisible(false);
                m_comboProperty1.setVisible(false);
            }
        }

        // The time-limit row is shown only for types 3, 9, 11 and 13. Its visibility later decides
        // whether checkGUIData validates it and whether setGUIDataToServer saves it.
        if ((nType != 3) && (nType != 9) &&
            (nType != 11) && (nType != 13)){
            jlTimeLimit.setVisible(false);
            txtTimeLimit.setVisible(false);
            jlTimeLimitUnit.setVisible(false);
            jcbTimeLimitUnit.setVisible(false);
        } else {
            jlTimeLimit.setVisible(true);
            txtTimeLimit.setVisible(true);
            jlTimeLimitUnit.setVisible(true);
            jcbTimeLimitUnit.setVisible(true);
        }
        // The join count and percent fields belong to type 11 only, matching the type-11 branches
        // in init_GUI, checkGUIData and setGUIDataToServer.
        if(nType == 11){
            m_lblJoinCnt.setVisible(true);
            m_txtJoinCnt.setVisible(true);
            m_lblJoinPer.setVisible(true);
            m_txtJoinPer.setVisible(true);
            jLabel2.setVisible(true);
        }else{
            m_lblJoinCnt.setVisible(false);
            m_txtJoinCnt.setVisible(false);
            m_lblJoinPer.setVisible(false);
            m_txtJoinPer.setVisible(false);
            jLabel2.setVisible(false);
        }
    }

    /**
     * init_GUI
     */
    private void init_GUI() {
        if (m_nodeProperty != null) {
            m_txtName.setText(m_nodeProperty.getNodeName().getText());
            int nType = m_nodeProperty.getType();

            if (nType == 2) {
                String strCond = m_nodeProperty.getFirstProperty();

                // A null first property is normalized to "" and written back to the node. After
                // this the node holds "" even if the edit is never saved.
                if (strCond == null) {
                    m_nodeProperty.setFirstProperty("");
                    strCond = "";
                }

                // An empty property means the all-complete condition, so the box is checked. Any
                // other value, such as "NONE", unchecks it.
                if ("".equals(strCond)) {
                    m_checkCond.setSelected(true);
                } else {
                    m_checkCond.setSelected(false);
                }
            }

            if ((nType == 3) || (nType == 5) ||
                (nType == 9) || (nType == 11) ||
                    (nType == 13)) {
                // For type 5, index 0 is the all-complete entry, followed by the process variables
                // whose type is int or long.
                if (nType == 5) {
                    m_lblProperty1.setText("前继任务完成数量");
                    m_comboProperty1.addItem("全部完成");

                    Collection collVars = null;

                    try {
                        collVars = m_nodeProperty.getProcessDefinition().
                                    getAllPDVars();

                        // The list is created only after getAllPDVars returns without throwing. If
                        // it throws, both collections stay null and no variables are offered.
                        m_collGlobalVars = new ArrayList();
                    } catch (Exception e) {

                    }

                    if (collVars != null) {
                        Iterator iteVars = collVars.iterator();
                        Variable info = null;

                        while (iteVars.hasNext()) {
                            info = (Variable) iteVars.next();
                            // Only int and long variables are added, both to the combo and to
                            // m_collGlobalVars. This means findVar recognizes exactly the names
                            // listed here.
                            if("int".equals(info.getType())||"long".equals(info.getType())){
                                m_comboProperty1.addItem(info.getName());
                                m_collGlobalVars.add(info);
                            }
                        }
                    }

                } else if (nType == 3 || nType == 9 || nType == 11 || nType == 13) {
                    m_lblProperty1.setText("表单");
                    m_comboProperty1.addItem("");
                }

                // Decodes the stored property. Null or "" selects index 0. A value containing "$"
                // drops its first character, so "$count" selects "count". Anything else, such as
                // "3", is put into the editor as typed text.
                String strCond = m_nodeProperty.getFirstProperty();
                if (strCond == null || "".equals(strCond))
                    m_comboProperty1.setSelectedIndex(0);
				else if(strCond.indexOf("$")>-1)
					m_comboProperty1.setSelectedItem(strCond.substring(1));
                else
                    m_comboProperty1.getEditor().setItem(strCond);

                // The time limit is stored as a per-task variable named "_taskLimitation_" plus
                // the node ID. It is created empty if absent, and an empty value shows the default
                // 10.
                long lngID = m_nodeProperty.getNodeInfo().getID();
                Variable var = m_nodeProperty.getProcessDefinition().getTaskVar(""+lngID,"_taskLimitation_"+lngID);
                if(var==null)
                var = m_nodeProperty.getProcessDefinition().createTaskVar(""+lngID,"_taskLimitation_"+lngID,"string","");
                if(var.getValue()==null ||var.getValue().toString()==""){
                    txtTimeLimit.setText("10");
                }else{
                    txtTimeLimit.setText(var.getValue().toString());
                }


            }


            // Type 11 loads the join count from "_taskHqrs_" plus the ID and the join percentage
            // from "_taskHqtgl_" plus the ID, creating either variable empty if absent.
            if(nType == 11){
                try{

                    long lngID = m_nodeProperty.getNodeInfo().getID();
                    Variable var = m_nodeProperty.getProcessDefinition().getTaskVar(""+lngID,"_taskHqrs_"+lngID);
                    if(var==null)
                    var = m_nodeProperty.getProcessDefinition().createTaskVar(""+lngID,"_taskHqrs_"+lngID,"string","");
                    m_txtJoinCnt.setText((String)var.getValue());

                    var = m_nodeProperty.getProcessDefinition().getTaskVar(""+lngID,"_taskHqtgl_"+lngID);
                    if(var==null)
                    var = m_nodeProperty.getProcessDefinition().createTaskVar(""+lngID,"_taskHqtgl_"+lngID,"string","");

                    // Decodes the stored fraction. "1" gives 100. Otherwise the first two
                    // characters are dropped and a single remaining digit gets a trailing zero, so
                    // "0.5" gives 50 and "0.75" gives 75.
                    if(var.getValue()!=null && ((String)var.getValue())!=""){
                        String tglstr = (String)var.getValue();
                        int tgl =0;
                        if(tglstr.equals("1")){
                            tgl = 100;

                        }else{
                            String sub = tglstr.substring(2);
                            if(sub.length()==1){
                                sub =  sub+"0";
                            }
                            tgl = Integer.parseInt(sub);
                        }
                        m_txtJoinPer.setText(""+tgl);
                    }
                }catch(Exception ex){
                   // A parse failure is only printed, and the fields keep whatever was set before
                   // the error.
                   ex.printStackTrace();
                }
            }

            m_areaDesc.setText(m_nodeProperty.getNodecomment());
            jcbTimeLimitUnit.removeAllItems();
            jcbTimeLimitUnit.setSelectedIndex(0);
            String timeLimit = m_nodeProperty.getTimeLimit();
            if (timeLimit != null && timeLimit.length() > 0) {
            }
        }
    }

    /**
     * setComponentEnableState
     *
     * @param enableState boolean
     */
    public void setComponentEnableState(boolean enableState) {
        // Text fields are made non-editable and the other controls disabled, which gives a
        // read-only view without hiding anything.
        m_txtName.setEditable(enableState);
        m_comboProperty1.setEnabled(enableState);
        txtTimeLimit.setEnabled(enableState);
        jcbTimeLimitUnit.setEnabled(enableState);
        m_areaDesc.setEditable(enableState);
        m_checkCond.setEnabled(enableState);
    }

    /**
     * checkGUIData
     *
     * @return String
     */
    public String checkGUIData() {
        // check node name
        if (m_txtName.getText().trim().length() < 1) {
            // Checks run in a fixed order: name, type-5 combo, time limit, join fields,
            // description. The first failure's message is returned.
            return "请输入节点名称！";
        } else if (m_txtName.getText().trim().getBytes().length > 50) {
            // Length is counted in bytes of the platform default charset. With UTF-8, for example,
            // 17 Chinese characters are 51 bytes and are rejected.
            return "节点名称不能超过50个字符";
        }
        // check the first property
        if (m_nodeProperty.getType() == 5) {
            // Counts the transitions in the parent container whose target node has this node's ID.
            // That count is the number of predecessors an all-complete setting stands for.
            int count = 0;
            List listTrans = m_nodeProperty.getParentContainer().
                             getTranCompList();
            if (listTrans != null) {
                for (int i = 0; i < listTrans.size(); i++) {
                    Transition tran = (Transition) listTrans.get(i);
                    Node ToNode = tran.getToNode();
                    if (ToNode.getId() == m_nodeProperty.getId()) {
                        count++;
                    }
                }
            }
            if (m_comboProperty1.isVisible()) {
                Object obj = m_comboProperty1.getEditor().getItem();
                if (obj != null) {
                    String str_count = obj.toString();
                    int ii = 0;
                    try {
                        // The all-complete entry and known variable names are replaced by the
                        // predecessor count so that the parse below succeeds. Any other text must
                        // itself parse as an integer, or the message is returned.
                        if (str_count.equals("全部完成")) {
                            str_count = Integer.toString(count);
                        } else if (findVar(str_count)) {
                            str_count = Integer.toString(count);
                        }

                        ii = Integer.parseInt(str_count);
                    } catch (Exception e) {
                        return "前继任务完成填写不正确！";
                    }
                }

                if (obj == null) {
                    return "请选择变量或输入任务完成数量！";
                } else if (!"全部完成".equals(obj)) {
                    // A value that is neither all complete nor a known variable must be an integer
                    // greater than zero. For example, "0" or "abc" returns the positive-integer
                    // message.
                    boolean blnFind = findVar(obj.toString());

                    if (!blnFind) {
                        try {
                            int n = Integer.parseInt(obj.toString());

                            if (n <= 0) {
                                return "请输入正整数！";
                            }

                            return null;
                        } catch (Exception ex) {
                            return "请输入正整数！";
                        }
                    }

                }
                String strSel = "";

                // The stored property is capped at 50 bytes, using the same byte counting as the
                // name.
                if (m_comboProperty1.isEditable()) {
                    strSel = ((String) m_comboProperty1.getEditor().getItem()).
                             trim();
                } else {
                    strSel = ((String) m_comboProperty1.getSelectedItem()).trim();
                }

                if (strSel.getBytes().length > 50) {
                    return "表单值长度不能超过50个字符！";
                }

            }

        }
        // The time limit is validated only when its row is visible, and the test is delegated to
        // Util.isPNumeric.
        if(txtTimeLimit.isVisible()){
            String time =  txtTimeLimit.getText();
            if(!Util.isPNumeric(time)){
                return "时间限制请输入正整数！";
            }
        }
        if(m_nodeProperty.getType() == 11){
            String str_num = m_txtJoinCnt.getText();
            if(!Util.isPNumeric(str_num)){
                return "请输入要参与会签的人数，会签人数必须正整数！";
            }
            String sjoinPer = m_txtJoinPer.getText();
            if(!Util.isPNumeric(sjoinPer)){
                return "会签百分比必须是大于等于1小于等于100的正整数！";
            }else{
                try{
                    // After the Util check, the percentage must also fall within 1 to 100
                    // inclusive, so 0 and 150 are both rejected.
                    int djoinPer = Integer.parseInt(sjoinPer.trim());
                    if(djoinPer<1 || djoinPer>100)
                    return "会签百分比必须是大于0小于等于100的正整数！";
                }catch(Exception ex){
                    return "会签百分比必须是大于0小于等于100的正整数！";
                }
            }
        }

        if ((m_areaDesc.getText() != null) &&
            (m_areaDesc.getText().trim().getBytes().length > 50)) {
            return "节点描述不能超过50个字符";
        }

        return null;

    }

    /**
     * findVar
     *
     * @param strName String
     * @return boolean
     */
    private boolean findVar(String strName) {
        // Matching is exact and case-sensitive against the names loaded in init_GUI. Null or empty
        // input never matches.
        if ((strName == null) || ("".equals(strName))) {
            return false;
        }

        if (m_collGlobalVars != null) {
            String strVarName = null;
            Iterator iteVars = m_collGlobalVars.iterator();
            Variable info = null;

            while (iteVars.hasNext()) {
                info = (Variable) iteVars.next();
                strVarName = info.getName();

                if (strVarName.equals(strName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * setGUIDataToServer
     *
     * @return boolean
     */
    public boolean setGUIDataToServer() {
		//读写权限判断
		MainFrame mf = MainFrame.mf;
		// When the current right value is 1, the method reports success without validating or
		// writing anything.
		if(MainFrame.m_nCurrWSRight == 1) return true;
		
		// Validation runs before any write, so a failing check leaves the node unchanged and keeps
		// the pane open with a message.
		String strCheck = checkGUIData();

        if (strCheck != null) {
            JOptionPane.showMessageDialog(this, strCheck);
            this.requestFocus();
            return false;
        }

        // name
        String name = m_txtName.getText().trim();
        // The name is written both to the node and to its displayed name label, so the diagram
        // shows the change.
        m_nodeProperty.setName(name);
        m_nodeProperty.getNodeName().setText(name);
        // first
        if (m_comboProperty1.isVisible()) {
            if (m_comboProperty1.isEditable()) {
                m_nodeProperty.setFirstProperty( ( (String) m_comboProperty1.getEditor().getItem()).
                                                trim());
            } else {
                m_nodeProperty.setFirstProperty( ( (String) m_comboProperty1.getSelectedItem()).trim());
            }
        }
        int nType = m_nodeProperty.getType();
        // Type 2 stores "" when the end-on-all-complete box is checked and "NONE" otherwise, the
        // values init_GUI reads back.
        if (nType == 2) {
            if (m_checkCond.isSelected()) {
                m_nodeProperty.setFirstProperty("");
            } else {
                m_nodeProperty.setFirstProperty("NONE");
            }
        } else if (nType == 5 &&
                   m_comboProperty1.isVisible()) {
            // Encodes the choice for init_GUI. All complete becomes "". A known variable becomes
            // "$" plus its name, for example "$count". Any other text is stored as typed, for
            // example "3".
            Object objSel = m_comboProperty1.getEditor().getItem();
            if ("全部完成".equals(objSel)) {
                m_nodeProperty.setFirstProperty("");
            } else if (findVar(objSel.toString())) {
                m_nodeProperty.setFirstProperty("$" + objSel.toString());
            } else {
                m_nodeProperty.setFirstProperty(objSel.toString());
            }
        }
        String nodeComment = m_areaDesc.getText().trim();

        // An all-blank description is stored as null rather than as an empty string.
        if (nodeComment.length() == 0) {
            m_nodeProperty.setNodecomment(null);
        } else {
            m_nodeProperty.setNodecomment(m_areaDesc.getText().trim());
        }

        if(txtTimeLimit.isVisible()){
            long lngID = m_nodeProperty.getId();
            // Saved under the same variable name that init_GUI reads, with the text as typed.
            m_nodeProperty.getProcessDefinition().setTaskVar(""+lngID,"_taskLimitation_"+lngID,"string",txtTimeLimit.getText(),"");
        }


        // 加入控制的变量 _taskFlag_taskid;
        long lng_ID = m_nodeProperty.getId();
        // Every successful save marks the task with a "_taskFlag_" variable set to "true".
        m_nodeProperty.getProcessDefinition().setTaskVar(""+lng_ID,"_taskFlag_"+lng_ID,"string","true","");

        if(nType ==  11){
            long lngID = m_nodeProperty.getId();
            m_nodeProperty.getProcessDefinition().setTaskVar(""+lngID,"_taskHqrs_"+lngID,"string",m_txtJoinCnt.getText(),"");
            // This parse relies on checkGUIData having already accepted the percentage as a number
            // from 1 to 100.
            int tgl = Integer.parseInt(m_txtJoinPer.getText());
            if(tgl==100){
                m_nodeProperty.getProcessDefinition().setTaskVar(""+lngID,"_taskHqtgl_"+lngID,"string","1","");
            }else{
                // Stores the percentage as a fraction string, so 75 is written as "0.75" and 100
                // is written as "1". Values 1 to 9 become "0.01" to "0.09", which the loader reads
                // back as 1 to 9.
                m_nodeProperty.getProcessDefinition().setTaskVar(""+lngID,"_taskHqtgl_"+lngID,"string","0."+(tgl<10?"0":"")+tgl,"");
            }

        }




        return true;
    }





}
