/*
 * Date entry field for yyyy-mm-dd text backed by a WfDateDocument that keeps a ten-character mask.
 * setText and getText both go through isDateStringLegal, and the untouched mask reads back as an
 * empty string.
 */
package com.zalneno.dcflexwork.client.gui.swing.text;

import java.awt.Font;
import java.util.StringTokenizer;

import javax.swing.JTextField;

public class JDateTextField extends JTextField
{
  public JDateTextField()
  {
    setDocument(new WfDateDocument(this));
    setColumns(7);
    setFont(new Font("DialogInput", 0, 12));
  }
  
  /**
   * An empty string restores the zero mask, and text that fails isDateStringLegal is dropped,
   * leaving the field unchanged.
   */
  public void setText(String _text)
  {
    if (_text.equals(""))
      reset();
    else if (isDateStringLegal(_text)) {
      WfDateDocument oDoc = (WfDateDocument)getDocument();
      oDoc.set(_text);
    }
  }
  
  protected boolean isDateStringLegal(String _text) {
    int iLength = _text.length();
    if (iLength > 10) return false;
    
    StringTokenizer oTokenizer = new StringTokenizer(_text, "-");
    int iSegmentCount = oTokenizer.countTokens();
    if (iSegmentCount != 3) return false;
    
    String strSegment1 = oTokenizer.nextToken();
    String strSegment2 = oTokenizer.nextToken();
    String strSegment3 = oTokenizer.nextToken();
    
    try {
      int iSegment1 = Integer.parseInt(strSegment1);
      int iSegment2 = Integer.parseInt(strSegment2);
      int iSegment3 = Integer.parseInt(strSegment3);
      
      // Because '-' is the token separator, no segment can carry a minus sign, so the only lower
      // bound is the year's 1000; month and day have just the upper bounds 12 and 31.
      if (iSegment1 > 9999) return false;
      if (iSegment1 < 1000) return false;
      
      if (iSegment2 > 12) return false;
      if (iSegment3 > 31) return false;
      
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  public void reset()
  {
    ((WfDateDocument)getDocument()).reset();
   
    invalidate();
  }
  
  /**
   * Returns "" for the untouched mask, the text itself when legal, and null otherwise, so callers
   * must handle null.
   */
  public String getText()
  {
    String strText = super.getText();
    if (strText.equals(WfDateDocument.m_strInitString))
      return "";
    if (isDateStringLegal(strText)) {
      return strText;
    }
    return null;
  }
}
