/*
 * Routes action events from m_saveAsButton to JOptionDlg.m_saveAsButton_actionPerformed, which
 * stores result code 1 and disposes the dialog.
 */
package com.zalneno.dcflexwork.studio.definition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JOptionDlg_m_saveAsButton_actionAdapter 
  implements ActionListener
{
  private JOptionDlg adaptee;
  JOptionDlg_m_saveAsButton_actionAdapter(JOptionDlg adaptee)
  {
    this.adaptee=adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.m_saveAsButton_actionPerformed(e);
  }
}
