/*
 * Edits the condition expression of one transition, identified by its source and target node IDs,
 * together with serviceId and paramsIndexes text kept on the transition's TransitionExtendInfo.
 * The constructor builds the layout in jbInit and loads current values in initTran_GUI.
 * setTranGUIDataToServer writes them back: it stores or deletes the expression in the process
 * definition and updates the matching TransitionExtendInfo, found by a recursive search through
 * transitions nested in team nodes. A parallel task-keyed path (init_GUI, setGUIDataToServer) does
 * the same for the expression alone. When MainFrame.m_nCurrWSRight is 1 the expression is
 * read-only and both save paths return without writing.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.PanelFactory;
import com.zalneno.dcflexwork.client.gui.swing.WfLabel;
import com.zalneno.dcflexwork.client.gui.swing.WfPanel;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class BeanshellExpressionPane
    extends WfPanel {

  /**
   * Operator texts; there are 14, in the same order as the 14 display names in m_strOpNames.
   */
  private final String[] m_strOps = {
      " and ", " or ", " () ", " * ", " div ", " mod ", " + ", " - ", " < ",
      " <= ", " = ", " != ", " > ", " >= "};

  private final String[] m_strOpNames = {
      "\u4e0e",
      "\u6216",
      "(\u62ec\u53f7)",
      "\u4e58",
      "\u9664",
      "\u53d6\u6a21",
      "\u52a0",
      "\u51cf",
      "\u5c0f\u4e8e",
      "\u5c0f\u4e8e\u7b49\u4e8e",
      "\u7b49\u4e8e",
      "\u4e0d\u7b49\u4e8e",
      "\u5927\u4e8e",
      "\u5927\u4e8e\u7b49\u4e8e"};

  /**
   * Literal texts; there are 14, in the same order as the 14 display names in m_strListCharNames.
   */
  private final String[] m_strLitsChar = {
      "\"\"", "\\r", "\\n", "\\f", "\\t", "'", "\"", "\\\\", "\\0", "0", "0.0",
      "'true'", "'false'", "null"};

  private final String[] m_strListCharNames = {
      "\u5b57\u7b26\u4e32",
      "  \u56de\u8f66",
      "  \u6362\u884c\u7b26",
      "  \u8d70\u7eb8\u6362\u9875",
      "  TAB\u952e",
      "  \u5355\u5f15\u53f7",
      "  \u53cc\u5f15\u53f7",
      "  \u53cd\u659c\u6760",
      "  \u7a7a\u5b57\u7b26",
      "\u6574\u6570",
      "\u6d6e\u70b9\u6570",
      "\u5e03\u5c14\u771f",
      "\u5e03\u5c14\u5047",
      "\u7a7a"};

  /**
   * Function signatures placed in the list. m_strFuncs holds the same 13 functions in the same
   * order, as call skeletons that keep only the argument commas.
   */
  private String[] m_strFuncNames = {
      "number(p)", "floor(p)", "ceiling(p)", "round(p)", "string(p)",
      "starts-with(p, q)",
      "contains(p, q)", "substring-before(p, q)", "substring-after(p, q)",
      "substring(p, begin, length?)", "string-length(p)", "boolean(p)",
      "not(p)"};

  private String[] m_strFuncs = {
      "number()", "floor()", "ceiling()", "round()", "string()",
      "starts-with(,)",
      "contains(,)", "substring-before(,)", "substring-after(,)",
      "substring(,,)",
      "string-length()", "boolean()", "not()"};

  /**
   * Taken from the static MainFrame.pd once, at construction. Every load and save goes through
   * this object, so a later change to MainFrame.pd is not seen by this pane.
   */
  private ProcessDefinition m_pdParent = null;
  private Collection m_collVariables = null;
  private String[] m_strFunctions = null;
  /**
   * Never reassigned, so the task-keyed methods always use the key "0".
   */
  private long m_lngTaskID = 0l;
  /**
   * Source and target node IDs of the edited transition. They are passed as decimal strings to the
   * expression calls and compared as longs in the transition search.
   */
  private long m_fromID = 0l;
  private long m_toID = 0l;
  private String m_strDefName = null;
  private ButtonGroup m_groupRadio = new ButtonGroup();
  private PanelFactory pf = PanelFactory.getSingelFactory();

  JScrollPane jScrollPane1 = new WfScrollPanel();
  JTextArea areaExpr = new WfTextArea();
  JLabel jLabel1 = new WfLabel();
  /**
   * Shared list content refilled by the m_rb handlers. Each handler removes all elements first, so
   * only the last chosen category is present.
   */
  DefaultListModel listmodel = new DefaultListModel();
  TitledBorder titledBorder1;
  TitledBorder titledBorder2;
  private String strExpr;
  JLabel jLabel2 = new JLabel();
  JLabel jLabel3 = new WfLabel();
  JScrollPane jScrollPane2 = new WfScrollPanel();
  JTextArea areaServiceId = new WfTextArea();
  JScrollPane jScrollPane3 = new WfScrollPanel();
  JTextArea areaParam = new WfTextArea();
  GridBagLayout gridBagLayout1 = new GridBagLayout();

  /**
   * Order matters: jbInit must create and place the text areas before initTran_GUI fills them. Any
   * exception is printed and leaves the pane partly filled.
   */
  public BeanshellExpressionPane(long fromID, long toID, String strPDName) {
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

  public void setFuncEnabled(boolean enabled) {
  }

  /**
   * Component initialization
   * @throws java.lang.Exception
   */
  void jbInit()
      throws Exception {
    titledBorder1 = new TitledBorder("");
    titledBorder2 = new TitledBorder("");

    // Single-column grid in which rows 0 to 5 alternate label and scrolled area: serviceId,
    // paramsIndexes, then the expression. Only the three areas carry weight 1.0, so extra space is
    // split evenly among them, and the labels' large right insets keep them at the left edge.
    this.setLayout(gridBagLayout1);
    jLabel1.setText("\u8868\u8fbe\u5f0f");
    areaExpr.setText("");
    jLabel2.setText("serviceId ");
    jLabel3.setText("paramsIndexes ");
    jScrollPane1.getViewport().add(areaExpr, null);
    jScrollPane3.getViewport().add(areaParam);
    jScrollPane2.getViewport().add(areaServiceId);

    this.add(jScrollPane1,
        new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0
                               , GridBagConstraints.CENTER,
                               GridBagConstraints.BOTH,
                               new Insets(6, 7, 8, 8), 381, 79));
    this.add(jScrollPane2,
        new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                               , GridBagConstraints.CENTER,
                               GridBagConstraints.BOTH,
                               new Insets(0, 7, 0, 8), 382, 32));
    this.add(jScrollPane3,
             new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
                                    , GridBagConstraints.CENTER,
                                    GridBagConstraints.BOTH,
                                    new Insets(0, 7, 0, 8), 382, 40));
    this.add(jLabel2,
             new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                    , GridBagConstraints.WEST,
                                    GridBagConstraints.NONE,
                                    new Insets(3, 7, 0, 306), 27, 4));
    this.add(jLabel3,
             new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                    , GridBagConstraints.WEST,
                                    GridBagConstraints.NONE,
                                    new Insets(0, 7, 0, 275), 20, 0));
    this.add(jLabel1,
             new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                                    , GridBagConstraints.WEST,
                                    GridBagConstraints.NONE,
                                    new Insets(0, 7, 0, 300), 56, 1));
  }

  /**
   * Task-keyed counterpart of initTran_GUI. It starts the list on function names, caches all
   * process variables for m_rbariable_actionPerformed and loads the expression stored under the
   * task key. The read-only check sits after the try, so it applies even when loading throws.
   */
  public void init_GUI() {
    try {
      m_rbFunc_actionPerformed(null);
      m_collVariables = m_pdParent.getAllPDVars();
      ExpressionInfo expr = m_pdParent.getConTaskExpr("" + m_lngTaskID);
      if (expr != null) {
        areaExpr.setText(expr.getExpr());
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    MainFrame mf = MainFrame.mf;
    if (MainFrame.m_nCurrWSRight == 1) {
      areaExpr.setEditable(false);
    }
  }

  /**
   * Loads the condition from getMulConTaskExpr and the serviceId and parameter text from the
   * matching TransitionExtendInfo. The ArrayList casts throw ClassCastException if the definition
   * returns another Collection type; the catch prints it and leaves the later areas unfilled.
   */
  private void initTran_GUI() {
    try {
      m_rbFunc_actionPerformed(null);
      m_collVariables = m_pdParent.getAllPDVars();
      ExpressionInfo expr = m_pdParent.getMulConTaskExpr("" + m_fromID, "" + m_toID);
      if (expr != null) {
        areaExpr.setText(expr.getExpr());
      }
      ArrayList  tran_lis = (ArrayList) m_pdParent.getTranInfoList();
      ArrayList  node_lis = (ArrayList)m_pdParent.getNodeInfoList();
      TransitionExtendInfo  tran_info = this.findTranExtendInfo(tran_lis, node_lis, m_fromID, m_toID);
      if (tran_info != null) {
        areaServiceId.setText(tran_info.getServiceID());
        areaParam.setText(tran_info.getParamIndex());
      }
      
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    MainFrame mf = MainFrame.mf;
    // Only the expression area is locked here. The serviceId and parameter areas stay editable,
    // but setTranGUIDataToServer writes nothing in this mode.
    if (MainFrame.m_nCurrWSRight == 1) {
      areaExpr.setEditable(false);
    }
  }

  /**
   * Returns null on every path, including read-only mode and a blank expression; a blank one is
   * first reported in a message. Callers treat null or empty as no error, so they always go on.
   */
  String checkGUI() {
    MainFrame mf = MainFrame.mf;
    if (MainFrame.m_nCurrWSRight == 1) {
      return null;
    }
    String strExpr = areaExpr.getText();
    if (strExpr != null && !"".equals(strExpr) && !"".equals(strExpr.trim())) {
      String str = strExpr;
    }
    else {
      JOptionPane.showMessageDialog(this,
                                    "\u6761\u4ef6\u8868\u8fbe\u5f0f\u6ca1\u6709\u914d\u7f6e\uff01");
      this.requestFocus();
    }
    return null;
  }

  /**
   * Evaluates the current text through the process definition and returns the result as a string,
   * which m_btnXPath_actionPerformed shows as a test result.
   */
  String getResult() {
    String strExpr = areaExpr.getText();
    Object check = null;
    check = m_pdParent.evaluateExpr(strExpr);
    return check.toString();
  }

  public static boolean isValid(String strExpr) {
    return true;
  }

  /**
   * Non-blank text is stored under the task key, and blank or whitespace-only text deletes the
   * stored expression. Save errors are shown in a message, but the method still returns true. Only
   * a non-empty checkGUI result returns false, and read-only mode returns true without writing.
   */
  public boolean setGUIDataToServer() {
    MainFrame mf = MainFrame.mf;
    if (MainFrame.m_nCurrWSRight == 1) {
      return true;
    }
    String strExpr = areaExpr.getText();
    if (strExpr != null && !"".equals(strExpr) && !"".equals(strExpr.trim())) {
      String strcheck = checkGUI();
      if (strcheck != null && !"".equals(strcheck)) {
        JOptionPane.showMessageDialog(this, strcheck);
        this.requestFocus();
        return false;
      }
      try {
        m_pdParent.setConTaskExpr("" + m_lngTaskID, strExpr);
      }
      catch (Exception ex) {
        JOptionPane.showMessageDialog(this,
                                      "\u4fdd\u5b58\u8868\u8fbe\u5f0f\u51fa\u9519\uff01" + "\r\n" +
                                      ex.getMessage());
        this.requestFocus();

      }
    }
    else {
      try {
        m_pdParent.deleteConTaskExpr("" + m_lngTaskID);
      }
      catch (Exception ex) {
        JOptionPane.showMessageDialog(this,
                                      "\u4fdd\u5b58\u8868\u8fbe\u5f0f\u51fa\u9519\uff01" + "\r\n" +
                                      ex.getMessage());
        this.requestFocus();

      }
    }
    return true;
  }

  /**
   * After the expression is stored or deleted (errors are shown, not returned), the serviceId and
   * parameter texts are written into the matching TransitionExtendInfo even if the expression step
   * failed. Whether a match was found is not reported, and the result is always true.
   */
  public boolean setTranGUIDataToServer() {
    MainFrame mf = MainFrame.mf;
    if (MainFrame.m_nCurrWSRight == 1) {
      return true;
    }
    String strExpr = areaExpr.getText();
    if (strExpr != null && !"".equals(strExpr) && !"".equals(strExpr.trim())) {
      try {
        m_pdParent.setMulConTaskExpr("" + m_fromID, "" + m_toID, strExpr);
      }
      catch (Exception ex) {
        JOptionPane.showMessageDialog(this,
                                      "\u4fdd\u5b58\u8fbe\u5f0f\u51fa\u9519\uff01" + "\r\n" +
                                      ex.getMessage());
        this.requestFocus();

      }
    }
    else {
      try {
        m_pdParent.deleteMulConTaskExpr("" + m_fromID, "" + m_toID);
      }
      catch (Exception ex) {
        JOptionPane.showMessageDialog(this,
                                      "\u4fdd\u5b58\u8868\u8fbe\u5f0f\u51fa\u9519\uff01" + "\r\n" +
                                      ex.getMessage());
        this.requestFocus();
      }
    }
    String strServiceId = areaServiceId.getText();
    String strParamsIndexes = areaParam.getText();
    ArrayList  tran_lis = (ArrayList) m_pdParent.getTranInfoList();
    ArrayList  node_lis = (ArrayList)m_pdParent.getNodeInfoList();
    this.setTranExtendInfo(tran_lis, node_lis, strServiceId, strParamsIndexes, m_fromID, m_toID);
    return true;
  }

  /**
   * Because checkGUI yields null, the expression is evaluated and its result shown. The else
   * branch would show any message text checkGUI returned.
   */
  public void m_btnXPath_actionPerformed(ActionEvent e) {
    String str = checkGUI();
    if (str == null || "".equals(str)) {
      String result = getResult();
      JOptionPane.showMessageDialog(this,
                                    "\u8868\u8fbe\u5f0f\u5b9a\u4e49\u6b63\u786e\uff01" +
                                    "\n" +
                                    "\u62df\u8ba1\u7b97\u7ed3\u679c\u4e3a" +
                                    result);
      this.requestFocus();
    }
    else {
      JOptionPane.showMessageDialog(this, str);
      this.requestFocus();
    }
  }

  /**
   * Both init methods call this with null, so the list first shows the 13 function signatures.
   */
  public void m_rbFunc_actionPerformed(ActionEvent e) {
    listmodel.removeAllElements();
    int len = m_strFuncNames.length;
    for (int i = 0; i < len; i++) {
      listmodel.addElement(m_strFuncNames[i]);
    }
  }

  public void m_rbOper_actionPerformed(ActionEvent e) {
    listmodel.removeAllElements();
    int len = m_strOpNames.length;
    for (int i = 0; i < len; i++) {
      listmodel.addElement(m_strOpNames[i]);
    }
  }

  public void m_rbConstant_actionPerformed(ActionEvent e) {
    listmodel.removeAllElements();
    int len = m_strListCharNames.length;
    for (int i = 0; i < len; i++) {
      listmodel.addElement(m_strListCharNames[i]);
    }
  }

  /**
   * Lists the names of the cached process variables, casting each element to Variable. Before an
   * init method has run, m_collVariables is null and the list stays empty.
   */
  public void m_rbariable_actionPerformed(ActionEvent e) {
    listmodel.removeAllElements();
    if (m_collVariables == null) {
      return;
    }
    Iterator ite = m_collVariables.iterator();
    Variable inf = null;
    while (ite.hasNext()) {
      inf = (Variable) ite.next();
      listmodel.addElement(inf.getName());
    }
  }

  private void paste() {
    String strAdd = "";
  }

  // Replaces each occurrence of waitRepStr in exprS with repStr
  public static String replaceVarPre(String exprS, String waitRepStr,
                                     String repStr) {
    // A null or empty search or replacement text returns exprS unchanged, so this method cannot
    // delete occurrences. exprS itself must be non-null.
    if (waitRepStr == null || "".equals(waitRepStr) || repStr == null ||
        "".equals(repStr)) {
      return exprS;
    }
    StringBuffer sbRet = new StringBuffer();
    int nPos = 0;
    int nPosbak = -1;
    int nPos2 = 0;
    // Each pass appends the replacement plus the text up to the next occurrence. For exprS "a$b$c"
    // with "$" to "#", pass one finds 1 and 3 and appends "#b"; pass two finds 3, finds no next
    // occurrence and appends "#c". The prefix "a" is added after the loop, giving "a#b#c".
    while (nPos != -1) {
      // The start index of -1 behaves like 0 in String.indexOf.
      nPos = exprS.indexOf(waitRepStr, nPosbak);
      if (nPos != -1) {
        nPos2 = exprS.indexOf(waitRepStr, nPos + waitRepStr.length());
        if (nPos2 != -1) {
          sbRet.append(repStr +
                       exprS.substring(nPos + waitRepStr.length(), nPos2));
        }
        else {
          sbRet.append(repStr + exprS.substring(nPos + waitRepStr.length()));
          break;
        }
      }
      else {
        nPos2 = -1;
        // Reached only when the string has no occurrence at all: nPos is -1, so substring(0)
        // appends the whole string.
        sbRet.append(exprS.substring(nPos + 1));
        break;
      }
      if (nPos2 == -1) {
        nPos = -1;
      }
      else {
        nPosbak = nPos + 1;
      }
    }
    // The text before the first occurrence is prepended last; when the first occurrence is at
    // index 0 there is nothing to add.
    nPos = exprS.indexOf(waitRepStr, 0);
    if (nPos > 0) {
      sbRet.insert(0, exprS.substring(0, nPos));
    }
    return sbRet.toString();
  }
  
  // Looks for the transition in the list, then in the sub-transitions of team nodes (types 21-29)
  private TransitionExtendInfo findTranExtendInfo(ArrayList m_tranlis,  ArrayList m_nodelis, long m_fromID, long m_toID)  {
    ArrayList tran_lis = m_tranlis;
    ArrayList node_lis = m_nodelis;
    ArrayList subtran_lis = new ArrayList();
    ArrayList subnode_lis = new ArrayList();
    TransitionExtendInfo tran_info = null;
    TeamInfo team_info = null;
    TransitionExtendInfo ret_tranInfo = null;
    boolean flag = false;
    // Returns null when both lists are null or when no transition matches anywhere in the tree.
    if (tran_lis == null && node_lis == null) {
      return ret_tranInfo; 
    }
    // The first transition in this list with equal from and to IDs wins, before any nested search.
    if (tran_lis != null) {
      for (int i = 0; i < tran_lis.size(); i++) {
        tran_info = (TransitionExtendInfo) tran_lis.get(i);
        if (tran_info.getIdFrom() == m_fromID && tran_info.getIdTo() == m_toID) {
          ret_tranInfo = tran_info;
          flag = true;
        }
        if (flag == true)
          break;          
      }    
    }
    // Every node element is cast to TeamInfo before its type is tested, so a list holding other
    // node classes throws ClassCastException. The first nested hit in list order is returned, and
    // nesting depth is limited only by the data.
    if (flag == false && node_lis != null) {
      for (int i = 0; i < node_lis.size(); i++) {
        team_info = (TeamInfo) node_lis.get(i);
        if (team_info.getType() > 20 && team_info.getType() < 30) {
          subtran_lis = (ArrayList)team_info.getAllSubTrans();
          subnode_lis = (ArrayList)team_info.getAllSubNodes();
          ret_tranInfo = this.findTranExtendInfo(subtran_lis, subnode_lis, m_fromID, m_toID);
          flag = ret_tranInfo != null;
        }
        if (flag == true)
          return ret_tranInfo;
      }
    } else {
      return ret_tranInfo;  
    }
    return ret_tranInfo;
  }

  
  /**
   * Same search order as findTranExtendInfo, but it overwrites serviceID and paramIndex on the
   * first matching transition in place and returns true. False means no transition in the tree
   * matched and nothing changed.
   */
  private boolean setTranExtendInfo(ArrayList m_tranlis, ArrayList m_nodelis, String m_serviceID, String m_param, long m_fromID, long m_toID) {
    ArrayList tran_lis = m_tranlis;
    ArrayList node_lis = m_nodelis;
    ArrayList subtran_lis = new ArrayList();
    ArrayList subnode_lis = new ArrayList();
    TransitionExtendInfo tran_info = null;
    TeamInfo team_info = null;
    boolean flag = false;
    if (tran_lis == null && node_lis == null) {
      return flag; 
    }
    if (tran_lis != null) {
      for (int i = 0; i < tran_lis.size(); i++) {
        tran_info = (TransitionExtendInfo) tran_lis.get(i);
        if (tran_info.getIdFrom() == m_fromID && tran_info.getIdTo() == m_toID) {
          tran_info.setServiceID(m_serviceID);
          tran_info.setParamIndex(m_param);
          flag = true;
        }
        if (flag == true)
          break;          
      }    
    }
    if (flag == false && node_lis != null) {
      for (int i = 0; i < node_lis.size(); i++) {
        team_info = (TeamInfo) node_lis.get(i);
        if (team_info.getType() > 20 && team_info.getType() < 30) {
          subtran_lis = (ArrayList)team_info.getAllSubTrans();
          subnode_lis = (ArrayList)team_info.getAllSubNodes();
          // The recursive result becomes flag, so a hit inside a nested team stops this loop and
          // passes true upward.
          flag = this.setTranExtendInfo(subtran_lis, subnode_lis, m_serviceID, m_param, m_fromID, m_toID);
        }
        if (flag == true)
          return flag;
      }
    } else {
      return flag;  
    }
    return flag;
  }
}
