/*
 * Routes action events from m_cancelButton to JOptionDlg.m_cancelButton_actionPerformed, which
 * stores result code 2 and disposes the dialog.
 */
package com.zalneno.dcflexwork.studio.definition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JOptionDlg_m_cancelButton_actionAdapter 
  implements ActionListener
{
  private JOptionDlg adaptee;
  JOptionDlg_m_cancelButton_actionAdapter(JOptionDlg adaptee)
  {
    this.adaptee=adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.m_cancelButton_actionPerformed(e);
  }
}
