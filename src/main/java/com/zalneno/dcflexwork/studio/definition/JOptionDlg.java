/*
 * Shows a message in a dialog with three buttons and records which button closed it. The message
 * constructor builds the layout in jbInit and then fills the editor pane in init_GUI. Each
 * button's adapter calls its handler, which stores a code in type and disposes the window, so a
 * caller reads getTypes after the dialog closes.
 */
package com.zalneno.dcflexwork.studio.definition;

import com.zalneno.dcflexwork.client.gui.swing.PanelFactory;
import com.zalneno.dcflexwork.client.gui.swing.WfButton;
import com.zalneno.dcflexwork.client.gui.swing.WfScrollPanel;
import com.zalneno.dcflexwork.common.Util;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class JOptionDlg extends JDialog{
  private PanelFactory pf = PanelFactory.getSingelFactory();
  String message ="";
  
  
  JPanel jPanel1 = null;
  WfButton m_saveButton = new WfButton();
  WfButton jButton2 = new WfButton();
  WfButton m_cancelButton = new WfButton();
  JScrollPane jScrollPane1 = new WfScrollPanel();
  JTextArea jTextArea1 = new JTextArea();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  /**
   * Stays 10 until a button is pressed, then becomes 0, 1 or 2 for m_saveButton, m_saveAsButton or
   * m_cancelButton; closing the window by other means leaves it unchanged.
   */
  int type = 10;
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  JScrollPane jScrollPane2 = new WfScrollPanel();
  JEditorPane jEditorPane1 = new JEditorPane();
  JButton m_saveAsButton = new JButton();
  

  /**
   * Builds the components without an owner or modality and skips init_GUI, so no message is shown.
   */
  public JOptionDlg()
  {
    try
    {
      jbInit();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  public JOptionDlg(MainFrame _frame, String _message)
  {
    // The owner is read from the static MainFrame.mf, and true makes the dialog modal.
    super(MainFrame.mf,"",true);
    try
    {
    	this.setTitle("\u786e\u8ba4");
      message = _message;
      jbInit();
      // Must follow jbInit, which clears the editor text.
      init_GUI();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  private void jbInit() throws Exception{
    jPanel1 = pf.getPanel(1);
    Util.centerWindowOnDeskTop(this);
    getContentPane().setLayout(gridBagLayout2);
    jPanel1.setLayout(gridBagLayout1);
    m_saveButton.setText("\u4fdd\u5b58");
    m_saveButton.addActionListener(new JOptionDlg_m_saveButton_actionAdapter(this));
    m_cancelButton.setText("\u64a4\u9500");
    m_cancelButton.addActionListener(new JOptionDlg_m_cancelButton_actionAdapter(this));
    jEditorPane1.setBackground(UIManager.getColor("Button.background"));
    jEditorPane1.setText("");
    m_saveAsButton.setText("\u53e6\u5b58\u65b0\u7248\u672c");
    m_saveAsButton.addActionListener(new JOptionDlg_m_saveAsButton_actionAdapter(this));
    jScrollPane2.getViewport().add(jEditorPane1);
    // Row 0 is the scrolled editor spanning all three columns with full weight, so it takes all
    // extra space; row 1 holds the buttons in columns 0 to 2.
    jPanel1.add(m_saveButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
    jPanel1.add(m_cancelButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
    jPanel1.add(m_saveAsButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 50, 5, 0), 0, 0));
    jPanel1.add(jScrollPane2, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    getContentPane().add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
    this.setSize(300,200);
    Util.centerWindowOnDeskTop(this);
  }
  private void setType(int _type)
  {
    type=_type;
  }
  public int getTypes()
  {
    return type;
  }
  public void init_GUI() throws Exception
  {
  	// A null message keeps the empty text.
  	if(message!=null)
  		jEditorPane1.setText(message);
  	
  }
  public void m_saveButton_actionPerformed(ActionEvent e) {
    // The code is stored before dispose so it is already set when a caller waiting on the modal
    // dialog resumes.
    setType(0);
    this.dispose();
  }

  public void m_saveAsButton_actionPerformed(ActionEvent e) {
    setType(1);
    this.dispose();
  }
  public void m_cancelButton_actionPerformed(ActionEvent e) {
    setType(2);
    this.dispose();
  }
  
}
