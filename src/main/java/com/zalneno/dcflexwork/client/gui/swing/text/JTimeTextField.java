/*
 * Time entry field for HH:MM:SS text on a WfTimeDocument. setText writes only text passing
 * isTimeStringLegal, and getText maps the document's initial string to "" and any illegal text to
 * null.
 */
package com.zalneno.dcflexwork.client.gui.swing.text;

import java.awt.Font;
import java.util.StringTokenizer;

import javax.swing.JTextField;

public class JTimeTextField extends JTextField
{
  public JTimeTextField()
  {
    setDocument(new WfTimeDocument(this));
    setColumns(5);
    setFont(new Font("DialogInput", Font.PLAIN, 12));
  }

  /**
   * Illegal text is dropped without a beep or any other signal.
   */
  public void setText(String _text)
  {
    if (_text.equals(""))
      reset();
    else if (isTimeStringLegal(_text)) {
      WfTimeDocument oDoc = (WfTimeDocument)getDocument();
      oDoc.set(_text);

      invalidate();
    }
  }

  /**
   * Needs at most eight characters and exactly three colon-separated integers, with upper bounds
   * only: hour 23, minutes and seconds 59. E.g. 23:59:59 passes, while 24:00:00 fails at the hour
   * check.
   */
  protected boolean isTimeStringLegal(String _text) {
    int iLength = _text.length();
    if (iLength > 8) return false;

    StringTokenizer oTokenizer = new StringTokenizer(_text, ":");
    int iSegmentCount = oTokenizer.countTokens();
    if (iSegmentCount != 3) return false;

    String strSegment1 = oTokenizer.nextToken();
    String strSegment2 = oTokenizer.nextToken();
    String strSegment3 = oTokenizer.nextToken();

    try {
      int iSegment1 = Integer.parseInt(strSegment1);
      int iSegment2 = Integer.parseInt(strSegment2);
      int iSegment3 = Integer.parseInt(strSegment3);

      if (iSegment1 > 23) return false;

      if (iSegment2 > 59) return false;
      if (iSegment3 > 59) return false;
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void reset()
  {
    ((WfTimeDocument)getDocument()).reset();

    invalidate();
  }

  public String getText()
  {
    String strText = super.getText();
    if(strText.equals(WfTimeDocument.m_strInitString))
      return "";

    if (isTimeStringLegal(strText)) {
      return strText;
    }
    return null;
  }
}
