/*
 * A document that holds a fixed eight-character time "hh:mm:ss", starting at "00:00:00". Typing a
 * digit overwrites the character at the offset, stepping over a colon; typing ":" moves the caret
 * to the next two-digit segment; deleting a digit puts "0" in its place, so these edits never
 * change the length. Every other input beeps. It moves the caret of the text field given to the
 * constructor, so that field must be the one showing this document. reset and set rewrite the
 * whole text through the superclass with no checks.
 */
package com.zalneno.dcflexwork.client.gui.swing.text;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class WfTimeDocument extends PlainDocument {
  public static String m_strInitString = "00:00:00";
  protected int m_iOffset = 0;
  protected int m_iCurrentSegment = 0;// Current segment number
  protected JTextField m_oTextField = null;
  public WfTimeDocument(JTextField _textField) {
    super();
    m_oTextField = _textField;
    try {
      // The text equals m_strInitString, so insertString takes its direct path; any exception is
      // ignored.
      insertString( 0 , m_strInitString , null );
    }
    catch (Exception ex) {
      ;
    }
  }

  public void insertString(int _offset,String _string,AttributeSet _set) throws BadLocationException{
    // Offsets 0 to 7 are the eight characters; inserting at offset 8, after the last digit, is
    // refused.
    if ( _offset > 7 ) {
      alarm();
      return;
    }

    // Segments 0, 1 and 2 are hours, minutes and seconds; for example offset 4 gives 4/3 = 1.
    m_iCurrentSegment = _offset/3;

    if ( _string.equals( m_strInitString) ) {
      super.insertString( _offset , _string , _set );
      return;
    }

    if ( _string.equals( ":")  ) {
      jumpToNextSegment();
      return;
    }

    // If not ":", judge whether it is a number, if not, alarm
    // return directly, if yes, continue the operation.
    try {
      // Only a single digit passes; multi-digit or signed strings are rejected below.
      Integer.parseInt( _string );
    }
    catch (Exception ex) {
      alarm();
      return;
    }
    // Only one digit passes; a string such as "12" parses but is refused here.
    if ( _string.length() != 1 ) {
      alarm();
      return;
    }

    // Insert a new number
    m_iOffset = _offset;
    // A digit typed at a colon goes to the next position: typed at offset 2, it replaces the first
    // minute digit at offset 3.
    if ( atSeparator( m_iOffset ) ) {
      m_iOffset++;
      m_oTextField.setCaretPosition( m_iOffset );
    }
    // Removing one character before inserting one keeps the text at eight characters.
    super.remove( m_iOffset , 1 );
    super.insertString( m_iOffset , _string , _set );

  }


  public void remove(int _offset,int _length) throws BadLocationException{
    // Clear a number
    if ( atSeparator( _offset  )  ) {
      m_oTextField.setCaretPosition( _offset );
    }
    else                   {
      if ( _offset >= 0 ) {
        super.remove( _offset , 1 );
        super.insertString( _offset , "0" , null );
        m_oTextField.setCaretPosition( _offset );
      }
      else               {
        alarm();
      }
    }
  }
  protected boolean atSeparator( int _position ) {
    // Positions 2 and 5 hold the colons of "00:00:00".
    if ( _position == 2 || _position == 5 ) {
      return true;
    }
    else{           return false;}
  }

  protected void jumpToNextSegment() {
    // From segment 0 the caret goes to offset 3 and from segment 1 to offset 6; in the seconds
    // segment it stays where it is.
    if ( m_iCurrentSegment < 2 ) {
      m_iCurrentSegment++;
      m_iOffset = 3*m_iCurrentSegment;
      m_oTextField.setCaretPosition( m_iOffset );
    }
  }

  protected void alarm() {
    Toolkit.getDefaultToolkit().beep();
  }

  public void reset() {
    int length = getLength();
    try {
      super.remove( 0 , length );
      super.insertString( 0 , m_strInitString , null );
    }
    catch (Exception ex) {
      ;
    }
  }

  public void set( String _text ) {
    int length = getLength();
    try {
      super.remove( 0 , length );
      // Any text is accepted here, so later edits line up only if _text keeps the "hh:mm:ss"
      // layout; exceptions are ignored.
      super.insertString( 0 , _text , null );
    }
    catch (Exception ex) {
      ;
    }
  }

}
