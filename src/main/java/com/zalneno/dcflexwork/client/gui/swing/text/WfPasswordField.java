/*
 * A password field that sets a monospaced dialog font when built, fills its text from a String
 * property value and returns its contents as a String. A null value, or any value that is not a
 * String, leaves the text unchanged. setHelpInfo adds or removes the field as its own focus
 * listener, then stores the new help text. The focus handlers look up the enclosing window only
 * while help text is set, through isWindowAvailable, which walks the parent chain and caches the
 * window it finds.
 */
package com.zalneno.dcflexwork.client.gui.swing.text;

import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JPasswordField;

public class WfPasswordField extends JPasswordField implements FocusListener {
  // Member for field's tip
  protected String      m_strHelpInfo   = null;
  protected Window      m_oWindow       = null;
  private   boolean     m_bUpdateSynchronous  =  true;

  public WfPasswordField() {
    // init runs from the constructor, so an override of it in a subclass runs before that
    // subclass's own field initializers.
    init();
  }

  protected void init()
  {
    // font setting
    setFont( new Font( "DialogInput" , Font.PLAIN , 12 ) );
  }

  public void updateFromProperty( Object inValue )
  {
    if ( inValue == null )
    {
      return;
    }

    // Refresh differently according to the type of inValue.
    if ( inValue instanceof String )
    {
      setText( (String)inValue );
    }
    else
    {
      return;
    }
  }

  public Object getValue() {
    // Builds a String from the char array that getPassword returns; an empty field gives an empty
    // string.
    char[] oPassword = this.getPassword();
    return new String( oPassword );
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
    // This test reads the help text stored by the previous call, since the new value is assigned
    // only afterwards.
    if ( m_strHelpInfo != null ) {
      addFocusListener(this);
    }
    else {
      removeFocusListener(this);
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
    // The window is looked up once and cached in m_oWindow; a failed lookup leaves it null, so the
    // next call searches again.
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
