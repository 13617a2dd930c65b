/*
 * Document for a yyyy-mm-dd field holding ten characters with '-' at offsets 4 and 7. Typed digits
 * overwrite in place, deletions put back '0', and a typed '-' moves the caret to the next segment,
 * so editing never changes the length. reset and set replace the whole text through the
 * PlainDocument methods, outside these rules. Caret moves are made on the field passed to the
 * constructor.
 */
package com.zalneno.dcflexwork.client.gui.swing.text;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class WfDateDocument extends PlainDocument
{
  public static String m_strInitString = "0000-00-00";

  protected static int m_iStringLength = 10;
  protected int m_iOffset = 0;
  protected int m_iCurrentSegment = 0;

  protected JTextField m_oTextField = null; 
  public WfDateDocument(JTextField _textField)
  {
    m_oTextField = _textField;
    try {
      // The mask takes the reset branch of insertString, which writes it through the superclass.
      insertString(0, m_strInitString, null);
    }
    catch (Exception e)
    {
    }
  }

  public void insertString(int _offset, String _string, AttributeSet _set)
    throws BadLocationException
  {
    if (_offset >= m_iStringLength) {
      alarm();
      return;
    }

    // Offsets 4 and 7 match no branch and keep the previous segment.
    if (_offset < 4) { m_iCurrentSegment = 0;
    } else if ((_offset > 4) && (_offset < 7)) {
      m_iCurrentSegment = 1;
    } else if (_offset > 7) {
      m_iCurrentSegment = 2;
    }

    if (_string.equals(m_strInitString)) {
      reset();
      return;
    }

    if (_string.equals("-")) {
      jumpToNextSegment();
      return;
    }

    try {
      Integer.parseInt(_string);
    } catch (Exception e) {
      alarm();
      return;
    }

    m_iOffset = _offset;
    // Typing on a separator writes into the next segment instead; e.g. offset 4 writes at 5.
    if (atSeparator(m_iOffset)) {
      m_iOffset += 1;
      m_oTextField.setCaretPosition(m_iOffset);
    }
    // This overwrites: each character replaces one digit, skipping separators, so the length stays 10.
    int pos = m_iOffset;
    for (int i = 0; i < _string.length(); i++) {
      if (atSeparator(pos)) {
        pos += 1;
      }
      if (pos >= m_iStringLength) {
        alarm();
        break;
      }
      super.remove(pos, 1);
      super.insertString(pos, _string.substring(i, i + 1), _set);
      pos += 1;
    }
  }

  public void remove(int _offset, int _length)
    throws BadLocationException
  {
    // Only one character is cleared whatever _length says; a separator stays in place and only the
    // caret moves there.
    if (atSeparator(_offset)) {
      m_oTextField.setCaretPosition(_offset);
    } else if (_offset >= 0) {
      super.remove(_offset, 1);
      super.insertString(_offset, "0", null);
      m_oTextField.setCaretPosition(_offset);

    }
    else
    {
      alarm();
    }
  }

  protected boolean atSeparator(int _position)
  {
    if ((_position == 4) || (_position == 7)) {
      return true;
    }
    return false;
  }

  protected void jumpToNextSegment()
  {
    // Segment 0 jumps to offset 5 and segment 1 to offset 8; from the day segment nothing happens.
    if (m_iCurrentSegment < 2) {
      if (m_iCurrentSegment == 0)
        m_iOffset = 5;
      else if (m_iCurrentSegment == 1) {
        m_iOffset = 8;
      }
      m_oTextField.setCaretPosition(m_iOffset);
      m_iCurrentSegment += 1;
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
      super.insertString(0, m_strInitString, null);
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
