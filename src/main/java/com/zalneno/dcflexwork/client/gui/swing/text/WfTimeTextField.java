/*
 * A time-entry field built on JTimeTextField that sets a monospaced dialog font, returns its text
 * as its value and stores help text. focusLost and focusGained look up the enclosing window only
 * when help text is set, through isWindowAvailable, which walks the parent chain once and caches
 * the window it finds.
 */
package com.zalneno.dcflexwork.client.gui.swing.text;

import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusEvent;

import javax.swing.Icon;

public class WfTimeTextField extends JTimeTextField {
  // Member for tip of field
  protected String      m_strHelpInfo   = null;
  protected Window      m_oWindow       = null;

  public WfTimeTextField() {
    super();

    // The font is set after the superclass constructor has run, so it replaces any font set there.
    init();
  }

  protected void init() {
    // Font setting
    setFont( new Font( "DialogInput" , Font.PLAIN , 12 ) );
  }

  public Object getValue() {
    return getText();
  }

  public void setReadOnly(boolean inReadOnly) {
  }

  // Implementation of FocusListener
  public void focusLost(FocusEvent inEvent) {
    if ( m_strHelpInfo != null ) {
      if ( isWindowAvailable() ) {
      }
    }
  }

  public void focusGained(FocusEvent inEvent) {
    if ( m_strHelpInfo != null ) {
      if ( isWindowAvailable() ) {
      }
    }
  }

  public void setHelpInfo( String _info) {
    if ( m_strHelpInfo != null ) {
    }

    m_strHelpInfo = _info;
  }

  public void setHelpInfo( String _info , Icon _icon) {

  }

  // Setup Window
  protected Window setupWindow() {
    Container oParent = getParent();
    Container oTemp;
    // Climbs the parent chain until a Window is reached; if the chain ends first, null is
    // returned.
    while (!(oParent instanceof Window)) {
      oTemp = oParent.getParent();
      if ( oTemp == null )
      {
        return null;
      }
      else
      {
        oParent = oTemp;
      }
    }
    return (Window)oParent;
  }

  // Query whether Window is available.
  protected boolean isWindowAvailable()
  {
    // The window is cached in m_oWindow after the first successful lookup; a failed lookup is
    // tried again on the next call.
    if ( m_oWindow == null )
    {
      m_oWindow = setupWindow();
      if ( m_oWindow == null )
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    else
    {
      return true;
    }
  }
}
