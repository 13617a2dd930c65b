/*
 * JDateTextField that sets the same DialogInput font again in init.
 */
package com.zalneno.dcflexwork.client.gui.swing.text;

import java.awt.Font;

public class WfDateTextField extends JDateTextField
{
  public WfDateTextField()
  {
    init();
  }

  protected void init()
  {
    setFont(new Font("DialogInput", 0, 12));
  }
}
