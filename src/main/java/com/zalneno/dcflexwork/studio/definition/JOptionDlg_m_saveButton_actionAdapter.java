/*
 * Routes action events from m_saveButton to JOptionDlg.m_saveButton_actionPerformed, which stores
 * result code 0 and disposes the dialog.
 */
package com.zalneno.dcflexwork.studio.definition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JOptionDlg_m_saveButton_actionAdapter 
  implements ActionListener
{
  private JOptionDlg adaptee;
  JOptionDlg_m_saveButton_actionAdapter(JOptionDlg adaptee)
  {
    this.adaptee=adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.m_saveButton_actionPerformed(e);
  }
}
