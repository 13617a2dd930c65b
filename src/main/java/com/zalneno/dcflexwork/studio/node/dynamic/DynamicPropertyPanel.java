/*
 * Builds the node property editor, with a name field, an optional type selector, an optional
 * mapping-id field and a three-column table of name, description and value. It also writes the
 * edited values back into the node and its process definition. On construction, jbInit fills the
 * table from the configured entries for the node's numeric type, and myInitData then picks the
 * combo entry and loads stored task variables into the value column. Changing the combo reloads
 * the table from the chosen type name. The arrays data and comBoxModel hold one entry per table
 * row, in row order. checkGUI validates the table, and setGUIDataToServer stores it.
 */
package com.zalneno.dcflexwork.studio.node.dynamic;

import com.zalneno.dcflexwork.client.gui.swing.WfComboBox;
import com.zalneno.dcflexwork.client.gui.swing.WfComboboxExt;
import com.zalneno.dcflexwork.client.gui.swing.WfLabel;
import com.zalneno.dcflexwork.client.gui.swing.WfPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfScrollPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfTextField;
import com.zalneno.dcflexwork.client.gui.swing.table.WfTable;
import com.zalneno.dcflexwork.common.ConfigFileReader;
import com.zalneno.dcflexwork.offline.engineInfo.Variable;
import com.zalneno.dcflexwork.resource.define.IUpdatable;
import com.zalneno.dcflexwork.studio.node.Node;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.studio.team.Team;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <p>Description: 节点动态属性编辑面板</p>
 */
public class DynamicPropertyPanel extends WfPanel
    implements IUpdatable, ListSelectionListener {
  private ProcessDefinition processDefinition = null;
  private Node node = null;
  JScrollPane jspTable = new WfScrollPanel();
  /**
   * Backs tbVars; each row is a Vector of name, description text and property value, in columns 0,
   * 1 and 2.
   */
  DynamicPropertyPanelModel model = new DynamicPropertyPanelModel();
  /**
   * Used only by checkGUI for the start-node uri; it accepts one or more letters, digits,
   * underscores or dots, so "order.create" passes and "order-create" does not.
   */
  private static final Pattern pattern_serviceId = Pattern.compile("[a-zA-Z_0-9.]+");
  JTable tbVars = new WfTable(model);

  /**
   * Editor for the value column; valueChanged swaps its model to the option list of the selected
   * row.
   */
  WfComboboxExt wfcEdit = new WfComboboxExt(true);

  /**
   * Key under which updateData expects the list of DynamicNodeInfo entries.
   */
  private static String TYPE = "NODEINFO";

  /**
   * One entry per table row, in the same order; initTable, updateData and getData each replace it.
   */
  private DynamicNodeInfo[] data = null;

  /**
   * Indexed like data; an entry stays null when its configured property has no "source" attribute.
   */
  private UserDefineComboBoxModel[] comBoxModel = null;
  JPanel jPanel1 = new WfPanel();
  JComboBox comboType = new WfComboBox();
  JLabel jLabel1 = new JLabel();
  JLabel mapJLabel = new WfLabel();
  JTextField mapTxt = new WfTextField();

  /**
   * Order is significant: combo index i stands for node type 21 + i, so FILTER is 21, PIPELINE is
   * 23 and CHOICE is 28.
   */
  private String[] typeNames = new String[] {
      "FILTER", "LOOP", "PIPELINE", "MULTICAST", "TRY", "CATCH", "FINALLY",
      "CHOICE"};
  /**
   * Combo index 0 stands for node type 10, and any other index stands for 101.
   */
  private String[] typeNames2 = new String[] {"TO", "PROCESS"};
  JLabel jLabel2 = new WfLabel();
  JTextField txtName = new WfTextField();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  BorderLayout borderLayout1 = new BorderLayout();

  /**
   * An exception during initialisation is printed and swallowed, so the panel is still returned
   * and may be only partly built.
   */
  public DynamicPropertyPanel(Node node) {
    super(2);
    try {

      this.processDefinition = node.getProcessDefinition();
      this.node = node;
      // Must follow jbInit, because myInitData selects combo entries and reads table rows that
      // jbInit created.
      jbInit();
      myInitData();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    this.setLayout(borderLayout1);
    jPanel1.setPreferredSize(new Dimension(100, 100));
    jLabel2.setText("节点名称");
    this.add(jspTable, BorderLayout.CENTER);
    this.add(jPanel1, BorderLayout.NORTH);

    // Value cells (column 2) are edited through the shared wfcEdit combo, so valueChanged must
    // load the right options before editing starts.
    tbVars.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(wfcEdit));
    jspTable.getViewport().add(tbVars);
    tbVars.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    tbVars.getSelectionModel().addListSelectionListener(this);
    // First fill of the table, keyed by the node's numeric type through getNodeInfo(int).
    initTable(this.getNodeInfo(node.getType()));
    // The listener is attached before initTypeName or initTypeName2 adds items; adding the first
    // item to the empty combo selects it, so the table is reloaded at once from that item's name.
    comboType.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        typeName_itemStateChanged(e);
      }
    });
    jPanel1.setLayout(gridBagLayout1);
    jLabel1.setText("类型");
    jPanel1.add(comboType, null);
    jPanel1.add(jLabel1, null);
    jPanel1.add(comboType,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 29, 7, 4), 306, 1));
    jPanel1.add(jLabel1,
                new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 3, 7, 365), 57, 10));
    jPanel1.add(jLabel2,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 3, 0, 0), 51, 12));
    jPanel1.add(txtName,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 28, 6, 4), 326, 5));
    // For types 14, 1 and 2 the mapping label and field take grid row 1. The type label and combo
    // also sit in that row but are hidden for these types by the final else branch.
    if (node.getType() == 14  || node.getType() == 1
    	|| node.getType() == 2) {
    	mapJLabel.setText("映射服务Id");
    	jPanel1.add(mapJLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 3, 0, 0), 51, 12));
		jPanel1.add(mapTxt,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 28, 6, 4), 326, 5));
	}
    // Types 20 to 28 get the group names, and types 10 and 101 get TO and PROCESS; every other
    // type hides the type selector.
    if (node.getType() >= 20 &&
        node.getType() <= 28) {
      initTypeName();
    }
    else if (node.getType() == 10
             || node.getType() == 101) {
      initTypeName2();
    }
    else {
      jLabel1.setVisible(false);
      comboType.setVisible(false);
    }

  }

  /**
   * Each combo change fires a DESELECTED event for the old item and a SELECTED event for the new
   * one; only the SELECTED event is acted on.
   */
  public void typeName_itemStateChanged(ItemEvent e) {
    int state = e.getStateChange();
    if (state == ItemEvent.DESELECTED) {
      return;
    }
    // The item name becomes the config key after lowercasing, e.g. "PIPELINE" gives "pipeline".
    // The table is therefore rebuilt before any check below runs.
    if (!e.getItem().toString().equals("")) {
      initTable(e.getItem().toString());
    }

    int nodetype = this.node.getType();
    // For a node whose type is 21 or 28, choosing another group (e.g. index 2 gives 21 + 2 = 23)
    // is refused while any child has type 12. Only a dialog is shown, the selection itself stays,
    // and the return skips the multicast defaults.
    if (nodetype == 28
        || nodetype == 21) {
      int idx = comboType.getSelectedIndex();
      if (idx >= 0) {
        int typesel = 21 + idx;
        if (typesel != 28 &&
            typesel != 21) {
          List listComps = ( (Team) this.node).getNodeCompList();
          int size = listComps.size();
          Node node = null;
          for (int i = 0; i < size; i++) {
            node = (Node) listComps.get(i);
            if (node.getType() == 12) {
              JOptionPane.showMessageDialog(this, "该组节点已经不是 Filter 和 Choice 组, 请删除其内已添加的条件节点！");
              requestFocus();
              return;
            }
          }
        }
      }
    }
    // Defaults are written after initTable, so they land in the freshly loaded rows.
    if (comboType.getSelectedItem().toString().equals("MULTICAST")) {
      this.setGroupDefaultVar("MULTICAST");
    }

  }

  private void initTypeName() {
    int len = this.typeNames.length;
    for (int i = 0; i < len; i++) {
      comboType.addItem(typeNames[i]);
    }

  }

  private void initTypeName2() {
    int len = this.typeNames2.length;
    for (int i = 0; i < len; i++) {
      comboType.addItem(typeNames2[i]);
    }

  }

  /**
   * Turns the option names from DynaReflect into an array. An empty or null result becomes a
   * single "" entry, so the row's combo model always has at least one item.
   */
  private String[] initCheckedBox(String service) {
    DynaReflect.getInstance();
    List list = DynaReflect.refect(service);
    String[] s = null;
    if (list == null || list.size() == 0) {
      s = new String[1]; //没有可选项时，下拉列表里填充一个空串
      s[0] = "";
    }
    else {
      s = new String[list.size()];
      for (int i = 0; i < list.size(); i++) {
        s[i] = (String) list.get(i);
      }
    }

    return s;
  }

  /**
   * Clears the table first, so an unknown key leaves it empty while data and comBoxModel keep
   * their earlier arrays. Rows follow the Hashtable's key enumeration order, and only the "text"
   * and "source" attributes of each entry are read.
   */
  private void initTable(String nodeKey) {
    model.listData(null);
    String nodeName = nodeKey;
    Hashtable hash = ConfigFileReader.getNodeDynaInfoMap();
    if (!hash.containsKey(getNodeInfo(nodeName))) {
      return;
    }

    Hashtable hashtable = (Hashtable) hash.get(getNodeInfo(nodeName));
    if (hashtable == null) {
      return;
    }

    // Both arrays are sized to the number of configured properties, so row i, data[i] and
    // comBoxModel[i] describe the same property.
    data = new DynamicNodeInfo[hashtable.size()];
    comBoxModel = new UserDefineComboBoxModel[hashtable.size()];
    Enumeration keys = hashtable.keys();
    DynamicNodeInfo dataInfo;
    String name;
    Hashtable hashAttribute;
    String var = null;
    int i = 0;
    while (keys.hasMoreElements()) {
      dataInfo = new DynamicNodeInfo();
      name = (String) keys.nextElement();
      dataInfo.setName(name);
      hashAttribute = (Hashtable) hashtable.get(name);
      Enumeration attrKeys = hashAttribute.keys();
      while (attrKeys.hasMoreElements()) {
        var = (String) attrKeys.nextElement();
        if (var.equals("text")) {
          dataInfo.setText( (String) hashAttribute.get(var));
        }
        else if (var.equals("source")) {
          String[] s = initCheckedBox( (String) hashAttribute.get(var));
          comBoxModel[i] = new UserDefineComboBoxModel(s);
        }
      }
      data[i++] = dataInfo;
    }
    tbVars.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    model.listData(data);

  }

  /**
   * Stored values are looked up under "_task" + property name + "_" + node id, e.g. property uri
   * on node 7 reads "_taskuri_7". Table row j is matched to data[j] by position.
   */
  private void myInitData() {
    txtName.setText(this.node.getName());
    int type = this.node.getType();
    if (type >= 20 &&
        type <= 28) {
      // Maps the node type back to a combo index, e.g. type 23 selects index 2 (PIPELINE).
      this.comboType.setSelectedIndex(type - 21);
    }
    else if (this.node.getType() == 10
             || this.node.getType() == 101) {
      if (type == 10) {
        comboType.setSelectedIndex(0);

      }
      else {
        comboType.setSelectedIndex(1);
      }
    }
    Vector vec = model.getDataVector();
    if (vec != null && vec.size() > 0) {
      int size = vec.size();
      for (int j = 0; j < size; j++) {
        Vector property = (Vector) vec.get(j);
        Variable var = this.processDefinition.getTaskVar("" + node.getId(),
            "_task" + ( (String) property.get(0)) + "_" + node.getId());
        if (var != null) {
          data[j].setPropertyValue( (String) var.getValue());

        }
      }
    }
    model.listData(data);
    //开始节点的errorHandlerRef属性为空时设置默认值

    if (this.node.getType() == 1) {
      // For type 1 nodes, an empty errorHandlerRef value is filled with "noErrorHandler" once the
      // stored values are shown.
      this.setSingleDefaultVar("START");
    }

  }

  /**
   * Combo item names become config keys by lowercasing alone.
   */
  private String getNodeInfo(String name) {
    return name.toLowerCase();
  }

  /**
   * Maps a numeric node type to its config key. Types without a case, such as 20 or 21, give "",
   * which normally has no entry, so initTable leaves the table empty.
   */
  private String getNodeInfo(int type) {
    switch (type) {
      case 1:
        return "from";
      case 2:
        return "end";
      case 10:
        return "to";
      case 11:
        return "from";
      case 12:
        return "multicast";
      case 13:
        return "from";
      case 14:
        return "mapping";
      case 22:
        return "loop";
      case 23:
        return "pipeline";
      case 24:
        return "multicast";
      case 25:
        return "try";
      case 26:
        return "catch";
      case 27:
        return "finally";
      case 28:
        return "choice";
      case 101:
        return "process";
    }
    return "";

  }

  /**
   * Replaces the rows with the list stored under TYPE. A null map or a missing list leaves the
   * table empty, and comBoxModel is not rebuilt here.
   */
  @Override
  public void updateData(HashMap listMap) {
    data = null;
    model.listData(data);

    if (listMap == null) {
      return;
    }
    List list = (List) listMap.get(TYPE);
    if (list == null) {
      return;
    }
    data = new DynamicNodeInfo[list.size()];
    for (int i = 0; i < data.length; i++) {
      data[i] = (DynamicNodeInfo) list.get(i);
    }
    model.listData(data);

  }

  /**
   * Rebuilds data from the current table rows, trimming each cell and turning null cells into "".
   * Name comes from column 0, text from column 1 and value from column 2.
   */
  public void getData() {
    Vector vec = model.getDataVector();
    // When the table is empty, data is cleared so no properties remain.
    data = null;
    if (vec.size() > 0) {
      data = new DynamicNodeInfo[vec.size()];
      for (int i = 0; i < vec.size(); i++) {
        Vector property = (Vector) vec.get(i);
        DynamicNodeInfo dataInfo = new DynamicNodeInfo();
        dataInfo.setName( ( (String) property.get(0)).trim());
        if (property.get(2) != null) {
          dataInfo.setPropertyValue( ( (String) property.get(2)).trim());

        }
        else {
          dataInfo.setPropertyValue("");
        }
        if (property.get(1) != null) {
          dataInfo.setText( ( (String) property.get(1)).trim());
        }
        else {
          dataInfo.setText("");
        }
        data[i] = dataInfo;
      }
    }
  }

  /**
   * Runs on each row selection so that the shared value editor offers that row's options. When the
   * row has no option model, the combo is emptied, and configureEditor then shows the row's
   * current value in it.
   */
  @Override
  public void valueChanged(ListSelectionEvent e) {
    int row = tbVars.getSelectedRow();

    if (row < 0) {
      return;
    }
    Object value = tbVars.getValueAt(row, 2);
    ComboBoxEditor editor = wfcEdit.getEditor();

    if (comBoxModel[row] != null) {
      wfcEdit.setModel(comBoxModel[row]);
    }
    else {
      wfcEdit.removeAllItems();
    }
    wfcEdit.configureEditor(editor, value);

  }
  /**
   * 获得GUI数据填充Node数据
   */
  public void setGUIDataToServer() {
    // Writes the name and, for switchable types, the type chosen in the combo, e.g. group index 3
    // sets type 24 and PROCESS sets 101. The properties are then stored as task variables.
    String name = txtName.getText().trim();
    node.setName(name);
    if (node.getType() >= 20 &&
        node.getType() <= 28) {
      int idx = comboType.getSelectedIndex();
      if (idx >= 0) {
        node.setType(21 + idx);
      }
    }
    else if (this.node.getType() == 10
             || this.node.getType() == 101) {
      int idx = comboType.getSelectedIndex();
      if (idx == 0) {
        node.setType(10);
      }
      else {
        node.setType(101);
      }
    }

    // All variables of this task are deleted first, so a property no longer in the table does not
    // keep an old stored value.
    processDefinition.deleteTaskVarsByTaskId("" + node.getId());
    getData();
    DynamicNodeInfo info;
    if (data != null && data.length > 0) {
      info = null;
      for (int i = 0; i < data.length; i++) {
        info = data[i];
        if (info.getText() == null) {
          info.setText("");
        }
        if (info.getPropertyValue() == null) {
          info.setPropertyValue("");
        }
        // Each row becomes a "string" task variable named like "_taskuri_7" for property uri on
        // node 7, with the row text as its description.
        processDefinition.setTaskVar(Integer.toString(node.getId()),
                                     "_task" + info.getName() + "_" +
                                     node.getId(),
                                     "string", info.getPropertyValue(), info.getText());

      }

    }
  }

  /**
   * 在key释放时触发的事件处理方法
   */
  public void txtName_keyReleased() {
    //节点名称与uri属性联动
    setUriValueFromName();
  }

  /**
   * 设置属性页URI值
   */
  private void setUriValueFromName() {
      // Copies the node name into the value cell of every row named "uri", keeping the two in step
      // while the name is typed.
      String nameuri = txtName.getText();
      if (model.getRowCount() > 0) {
        int count = model.getRowCount();
        for (int i = 0; i < count; i++) {
          if ("uri".equals( (String) model.getValueAt(i, 0))) {
            model.setValueAt(nameuri, i, 2);
          }
        }
      }
  }

  /**
   * 在ComboBox编辑框key释放时触发的事件处理方法
   */
  public void wfcEdit_keyReleased() {
    //uri属性与节点名称联动
    int rowIdx = tbVars.getSelectedRow();
    // Mirrors the text in the combo editor back into the name field when the selected row is the
    // uri property.
    if ("uri".equals( (String) model.getValueAt(rowIdx, 0))) { //判断是否为uri属性
      Object obj = wfcEdit.getEditor().getItem();
      if (obj != null) {
        txtName.setText(obj.toString());
      }
	  
    }
  }

  /***
   *
   * @return 校验异常信息
   */
  public String checkGUI() {
    //uri的检测
    if (node.getType() == 1) { //取得开始节点
      // When the update flag is set, a start-node uri that differs from the stored "_taskuri_<id>"
      // variable is put back to the stored value, and the first mismatch returns a message.
      if (MainFrame.mf.getUpdateFlag()) { //从更新流程过来的
        Variable var = processDefinition.getPDVar("_taskuri_" + node.getId());
        if (var != null) {
          String urivalue = var.getValue().toString();
          if (model.getRowCount() > 0) {
            int count = model.getRowCount();
            for (int i = 0; i < count; i++) {
              if ("uri".equals( (String) model.getValueAt(i, 0)) &&
                  !urivalue.equals(model.getValueAt(i, 2))) {
                model.setValueAt(urivalue, i, 2); //若不一致则设置成原来的
                return "更新流程不允许修改开始节点的uri属性,恢复成原始值 [" + urivalue + "]！";
              }
            }
          }

        }
      }
      else {
        // Otherwise the uri is rejected and restored when it is empty, equals "all" in any case,
        // or fails pattern_serviceId. If no stored variable exists, no message is returned and
        // checking goes on.
        if (model.getRowCount() > 0) {
          int count = model.getRowCount();
          for (int i = 0; i < count; i++) {
            if ("uri".equals( (String) model.getValueAt(i, 0))) {
              Object obj = model.getValueAt(i, 2);
              if (obj == null || obj.toString().trim().length() == 0) {
                Variable var = processDefinition.getPDVar("_taskuri_" + node.getId());
                if (var != null) {
                  String urivalue = var.getValue().toString();
                  model.setValueAt(urivalue, i, 2); //恢复成原始值
                  return "流程开始节点的uri属性不能为空,恢复成原始值 [" + urivalue + "]！";
                }
              }
              else if (obj != null && obj.toString().toLowerCase().equals("all")) {
                Variable var = processDefinition.getPDVar("_taskuri_" + node.getId());
                if (var != null) {
                  String urivalue = var.getValue().toString();
                  model.setValueAt(urivalue, i, 2); //恢复成原始值
                  return "流程开始节点的uri属性不能为all或者All,恢复成原始值 [" + urivalue + "]！";
                }
              }
              else if (!pattern_serviceId.matcher(obj.toString().trim())
                       .matches()) {
                Variable var = processDefinition.getPDVar("_taskuri_" + node.getId());
                if (var != null) {
                  String urivalue = var.getValue().toString();
                  model.setValueAt(urivalue, i, 2); //恢复成原始值
                  return "开始节点的uri属性不合法(只允许字母、数字和下划线),恢复成原始值 [" + urivalue + "]！";
                }
              }
            }
          }
        }
      }
    }
    //To节点的属性检测
    if (node.getType() == 10
        || node.getType() == 101) {
      // Uses the current combo choice instead of the stored type, because the type is only written
      // back by setGUIDataToServer.
      int idx = comboType.getSelectedIndex();
      int nodeType = 0;
      if (idx == 0) { //To节点
        nodeType = 10;
      }
      else {
        nodeType = 101;
      }
      if (nodeType == 101) { //此节点为子流程节点
        if (model.getRowCount() > 0) {
          int count = model.getRowCount();
          String indexValue = "";
          String keyValue = "";
          boolean findRef = false; //ref属性值是否为变量函数
          // Every row other than ref and indexes is taken as keyValue, so with several such rows
          // the last one read wins.
          for (int i = 0; i < count; i++) {
            if ("ref".equals( (String) model.getValueAt(i, 0))) {
              Object obj = model.getValueAt(i, 2);
              if (obj == null || obj.toString().trim().length() <= 0) {
                return "Proccess节点的 ref 属性值不能为空！";
              }
              else if (isVarFunc(obj.toString().trim())) {
                // Once ref names one of the funcSetVars, every other property must be non-blank.
                findRef = true;
                //ref属性值为变量函数时，其他属性不能为空
                for (int in = 0; in < count; in++) {
                  if (!"ref".equals( (String) model.getValueAt(in, 0))) {
                    Object objother = model.getValueAt(in, 2);
                    if (objother == null || objother.toString().trim().length() == 0) {
                      return "Proccess节点的 [" + ( (String) model.getValueAt(in, 0)) +
                          "] 属性在 ref 属性值为 [" + funcSetVar + "] 时不能为空," +
                          "请为 [" + ( (String) model.getValueAt(in, 0)) + "] 属性设置有效值！";
                    }
                  }
                }
              }
            }
            else if ("indexes".equals( (String) model.getValueAt(i, 0))) {
              indexValue = (String) model.getValueAt(i, 2);
            }
            else {
              keyValue = (String) model.getValueAt(i, 2);
            }
          }
          // Both lists must have the same number of comma-separated parts, e.g. "1,2" against "a"
          // gives 2 against 1 and is rejected.
          if (findRef && indexValue.split(",").length != keyValue.split(",").length) {
            return "Proccess节点属性在 ref 属性值为 [" + funcSetVar + "] 时, " +
                "[indexes] 和 [keyNames] 属性值必须成对出现(多值时以','分隔), " +
                "请为 [indexes] 和 [keyNames] 属性设置有效值！";
          }

        }
      }
      else {
        //To 节点的 uri 属性不能为空
        if (model.getRowCount() > 0) {
          int count = model.getRowCount();
          for (int i = 0; i < count; i++) {
            if ("uri".equals( (String) model.getValueAt(i, 0))) {
              Object obj = model.getValueAt(i, 2);
              if (obj == null || obj.toString().trim().length() == 0) {
                return "To节点的 uri 属性值不能为空！";
              }
            }
          }
        }
      }
    }
    // An empty string means every check passed; any other return is a message for the user.
    return "";
  }

  public JTextField getMapTxt() {
	return mapTxt;
  }

  /**
   * 为协作组属性初始化变量
   */
  private void setGroupDefaultVar(String m_groupName) {
    // Fills the multicast strategy, parallel flag and thread pool rows, overwriting whatever
    // values they held.
    if (m_groupName.equals("MULTICAST")) {
      if (model.getRowCount() > 0) {
        int count = model.getRowCount();
        for (int i = 0; i < count; i++) {
          if ("strategyRef".equals( (String) model.getValueAt(i, 0))) {
            model.setValueAt("multicastAggregatorStrategy", i, 2);
          }
          if ("parallelProcessing".equals( (String) model.getValueAt(i, 0))) {
            model.setValueAt("true", i, 2);
          }
          if ("threadPoolRef".equals( (String) model.getValueAt(i, 0))) {
            model.setValueAt("mySingleThreadExcutor", i, 2);
          }
        }
      }
    }
  }

  /**
   * 为单个节点属性初始化变量
   */
  private void setSingleDefaultVar(String m_groupName) {
    // Unlike the group defaults, this fills errorHandlerRef only when it is blank.
    if (m_groupName.equals("START")) {
      if (model.getRowCount() > 0) {
        int count = model.getRowCount();
        for (int i = 0; i < count; i++) {
          if ("errorHandlerRef".equals( (String) model.getValueAt(i, 0))) {
            Object obj = model.getValueAt(i, 2);
            if (obj == null || obj.toString().trim().length() == 0) {
              model.setValueAt("noErrorHandler", i, 2);
            }
          }
        }
      }
    }
  }

  /**
   * Values of the process ref property that make the other properties mandatory in checkGUI.
   */
  private static final String[] funcSetVars = {"setVars", "setConstansVar",
      "setGlobalVar"};
  private boolean isVarFunc(String funcName) {
    int len = funcSetVars.length;
    for (int i = 0; i < len; i++) {
      if (funcName.equals(funcSetVars[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * The three names are joined with "或" for use in checkGUI's messages.
   */
  private static final String funcSetVar = funcSetVars[0] + "或" + funcSetVars[1] + "或" +
      funcSetVars[2];
}
