/*
 * Document for a four-segment address in a 15-character layout: segments of three at offsets 0, 4,
 * 8 and 12, with '.' at 3, 7 and 11. Digits overwrite in place, deletions leave a space and '.'
 * jumps to the next segment, so editing keeps the length. set and reset replace the whole text. In
 * the last segment, when the field's type is "ips", a '*' blanks the rest of the segment.
 */
package com.zalneno.dcflexwork.client.gui.swing.text;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class WfIPDocument extends PlainDocument
{
  public static String m_strInitString = "   .   .   .   ";
  protected int m_iOffset = 0;
  protected int m_iCurrentSegment = 0;

  protected JTextField m_oTextField = null; 
  public WfIPDocument(JTextField _textField)
  {
    m_oTextField = _textField;
    try {
      insertString(0, m_strInitString, null);
    }
    catch (Exception e)
    {
    }
  }

  public void insertString(int _offset, String _string, AttributeSet _set)
    throws BadLocationException
  {
    if (_offset >= 15) {
      alarm();
      return;
    }

    // Integer division maps offsets 0-3 to segment 0, 4-7 to segment 1 and so on, so each
    // separator belongs to the segment before it.
    m_iCurrentSegment = _offset / 4;
    // The initial string skips the digit rules; the constructor and reset fill the layout this
    // way.
    if (_string.equals(m_strInitString)) {
      super.insertString(_offset, _string, _set);
      return;
    }
    if (_string.equals(".")) {
      jumpToNextSegment();
      return;
    }

    //------for support * for '*'
    if((m_iCurrentSegment == 3)&& (((JIPTextField) m_oTextField).m_sType.equals("ips")))
    {
      if (_string.equals("*")) {
	    m_iOffset = _offset;
	    if (atSeparator(m_iOffset)) {
	      m_iOffset += 1;
	      m_oTextField.setCaretPosition(m_iOffset);
	    }
	    // Replaces everything from the offset to the end with the '*' followed by spaces,
	    // restoring the length of 15; e.g. '*' at offset 12 leaves "*" plus two spaces.
	    super.remove(_offset,15-_offset);
	    super.insertString(_offset, _string, _set);
	    for(int k=_offset+1;k<15;k++)
	    	super.insertString(k, " ", _set);      
	    return;
      }

      // A digit typed right after a '*' blanks its position instead, so nothing can follow the
      // wildcard.
      String keep = getText(_offset-1,1);
      if (keep.equals("*")) {
    	  super.remove(_offset, 1);
    	  super.insertString(_offset, " ", _set);
    	  return;
      }      
      
      try {
          Integer.parseInt(_string);
        } catch (Exception e) {
          alarm();
          return;
      }  
    }
    else
    {
	    try {
	      Integer.parseInt(_string);
	    } catch (Exception e) {
	      alarm();
	      return;
	    }  
    }
    
    m_iOffset = _offset;
    if (atSeparator(m_iOffset)) {
      m_iOffset += 1;
      m_oTextField.setCaretPosition(m_iOffset);
    }
    // This overwrites one character per digit and keeps the fixed length.
    for (int i = 0; i < _string.length() && m_iOffset < 15; i++) {
      if (atSeparator(m_iOffset)) {
        m_iOffset += 1;
      }
      super.remove(m_iOffset, 1);
      super.insertString(m_iOffset, _string.substring(i, i + 1), _set);
      m_iOffset += 1;
    }
  }

  public void remove(int _offset, int _length)
    throws BadLocationException
  {
    // Clears only one character whatever _length is; a separator stays and only the caret moves.
    if (atSeparator(_offset)) {
      m_oTextField.setCaretPosition(_offset);
    } else if (_offset >= 0) {
      super.remove(_offset, 1);
      super.insertString(_offset, " ", null);
      m_oTextField.setCaretPosition(_offset);
    } else {
      alarm();
    }
  }

  protected boolean atSeparator(int _position) {
    if ((_position == 3) || (_position == 7) ||
      (_position == 11))
    {
      return true;
    }
    return false;
  }

  protected void jumpToNextSegment() {
    if (m_iCurrentSegment < 3) {
      m_iCurrentSegment += 1;
      m_iOffset = 4 * m_iCurrentSegment;
      m_oTextField.setCaretPosition(m_iOffset);
    }
  }

  protected void alarm() {
    Toolkit.getDefaultToolkit().beep();
  }
  public void reset()
  {
    int length = getLength();
    try {
      super.remove(0, length);
      insertString(0, m_strInitString, null);
    }
    catch (Exception e)
    {
    }
  }

  public void set(String _text)
  {
    int length = getLength();
    try {
      super.remove(0, length);
      super.insertString(0, _text, null);
    }
    catch (Exception e)
    {
    }
  }
}
