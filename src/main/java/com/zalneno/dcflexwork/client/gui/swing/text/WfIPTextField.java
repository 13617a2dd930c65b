/*
 * JIPTextField with a property-style interface: updateFromProperty pushes string values through
 * setText, and getValue returns getText's result. A help text makes this field its own focus
 * listener, and setupWindow and isWindowAvailable find and cache the enclosing Window.
 */
package com.zalneno.dcflexwork.client.gui.swing.text;

import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;

public class WfIPTextField extends JIPTextField
  implements FocusListener
{
  protected String m_strHelpInfo = null;
  protected Window m_oWindow = null;
  
  private boolean m_bUpdateSynchronous = true;

  private String m_strEnterControlID;

  public WfIPTextField()
  {
    init();
  }

  /**
   * The argument becomes m_sType, so "mask" or "ips" changes validation.
   */
  public WfIPTextField(String ips)
  {
    super(ips);
    init();
  }

  protected void init()
  {
    setFont(new Font("DialogInput", 0, 12));
  }

  public void setUpdateSynchronous(boolean _flag)
  { this.m_bUpdateSynchronous = _flag;
  }

  public boolean isUpdateSynchronous()
  {
    return this.m_bUpdateSynchronous;
  }

  public void updateFromProperty(Object inValue)
  {
    // Null and non-string values are ignored and leave the text unchanged.
    if (inValue == null)
      return;

    if (inValue instanceof String)
      setText((String)inValue);
  }

  public Object getValue() {
    return getText();
  }

  public void setReadOnly(boolean inReadOnly)
  {
  }

  public void focusGained(FocusEvent inEvent)
  {
    if ((this.m_strHelpInfo != null) && (isWindowAvailable())) {
    }
  }

  public void focusLost(FocusEvent inEvent)
  {
    super.focusLost(inEvent);
  }

  public void setHelpInfo(String _info) {
    if (this.m_strHelpInfo != null) {
      addFocusListener(this);
    }
    else {
      removeFocusListener(this);
    }
    this.m_strHelpInfo = _info;//set help title here
  }

  public void setHelpInfo(String _info, Icon _icon)
  {
  }
 
  protected Window setupWindow()
  {
    Container oParent = getParent();
    // Walks up the parent chain until a Window is found; reaching a container with no parent
    // yields null.
    while (!(oParent instanceof Window)) {
      Container oTemp = oParent.getParent();
      if (oTemp == null) {
        return null;
      }
      oParent = oTemp;
    }
    return (Window)oParent;
  }

  protected boolean isWindowAvailable()
  {
    // A found Window is cached, but a null result is not, so the search runs again on the next
    // call.
    if (this.m_oWindow == null) {
      this.m_oWindow = setupWindow();
      if (this.m_oWindow == null)
        return false;
      return true;
    }
    return true;
  }

}
