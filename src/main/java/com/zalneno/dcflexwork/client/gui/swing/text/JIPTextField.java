/*
 * Text field for dotted four-segment addresses, checked according to m_sType: "ip", "mask", or
 * "ips", where "ips" lets the fourth segment hold '*'. Its WfIPDocument keeps a fixed layout of
 * three-wide segments and reads m_sType back through a cast to this class. setText validates the
 * input, pads it with formatIPText and writes it with set. getText trims the padded document text
 * through isIPStringLegal, which stores the normalized address in m_strText as a side effect, so
 * getText returns what that call has just built.
 */
package com.zalneno.dcflexwork.client.gui.swing.text;

import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.StringTokenizer;

import javax.swing.JTextField;

public class JIPTextField extends JTextField
  implements FocusListener
{

	public JIPTextField()
  {
	this("ip");
  }
	
  public JIPTextField(String iptype)
  {
    m_sType = iptype;
    setDocument(new WfIPDocument(this));
    setFont(new Font("DialogInput", 0, 12));
  }

  String m_strText = null;
  public String getText()
  {
    String strText = super.getText();
    if(strText.equals(WfIPDocument.m_strInitString))
      return "";
    if (isIPStringLegal(strText)) {
      return m_strText;
    }
    return null;
  }

  /**
   * Read by WfIPDocument to decide whether '*' is allowed in the last segment.
   */
  public String m_sType = "ip";  
  public void setText(String _text) 
  {
    if (_text.equals(""))
      reset();
    else if (this.isIPStringLegal(_text)) {
      WfIPDocument oDoc = (WfIPDocument)getDocument();
      String strIPText = formatIPText(_text);
      oDoc.set(strIPText);

      invalidate();
    }
  }

  public boolean isIPStringLegal(String _text) 
  {
    int iLength = _text.length();
    if (iLength > 150) return false;
    
    StringTokenizer oTokenizer = new StringTokenizer(_text, ".");
    int iSegmentCount = oTokenizer.countTokens();
    if (iSegmentCount != 4) return false;

    String strSegment1 = oTokenizer.nextToken().trim();
    String strSegment2 = oTokenizer.nextToken().trim();
    String strSegment3 = oTokenizer.nextToken().trim();
    String strSegment4 = oTokenizer.nextToken().trim();

    try {
      int iSegment1 = Integer.parseInt(strSegment1);
      int iSegment2 = Integer.parseInt(strSegment2);
      int iSegment3 = Integer.parseInt(strSegment3);
      int iSegment4 = 0;

      String strSegment = strSegment4;
      // A '*' counts as 0 for the range checks, and a two-character segment also gets a trailing
      // 0, so "1*" becomes 100 and "*" becomes 0.
      if(strSegment.indexOf("*")>=0)//test '*' value
      {
    	  strSegment = strSegment.replace('*','0');
    	  if( strSegment.length() == 2)
    		  strSegment = strSegment + "0";	  
      }
      iSegment4 = Integer.parseInt(strSegment);
      
      // A mask may use 0 in any segment, but nothing may be more than 255. That accepts
      // 255.255.255.0.
      if(m_sType.equals("mask"))//support mask
      {
	      if (iSegment1 > 255) return false;
	      if (iSegment2 > 255) return false;
	      if (iSegment3 > 255) return false;
	      if (iSegment4 > 255) return false;
      }
      else
      {
    	//ip segment range
	      if (iSegment1 >= 255) return false;
	      if (iSegment1 == 0) return false;
	      if (iSegment2 > 255) return false;
	      if (iSegment3 > 255) return false;
	      if (iSegment4 >= 255) return false;
	      if (iSegment4 == 0 && m_sType.equals("ip")) return false;
      }

      //default return value for String ip,mask      
      if(m_sType.equals("ips"))
      {
	      // In "ips" mode a wildcard segment is kept as typed, so 192.168.1.* is not turned into
	      // 192.168.1.0.
	      if(strSegment4.indexOf("*")>=0)//does not format '*' value
	    	  m_strText = Integer.toString(iSegment1) + "." +
		          Integer.toString(iSegment2) + "." +
		          Integer.toString(iSegment3) + "." +
		          strSegment4;//segment value has * char
	      else
	    	  m_strText = Integer.toString(iSegment1) + "." +
	              Integer.toString(iSegment2) + "." +
	              Integer.toString(iSegment3) + "." +
	              Integer.toString(iSegment4);
      }
      else
      {
        m_strText = Integer.toString(iSegment1) + "." +
                    Integer.toString(iSegment2) + "." +
                    Integer.toString(iSegment3) + "." +
                    Integer.toString(iSegment4);      	  
      }
      
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  protected String formatIPText(String _text)
  {
    int iLength = _text.length();
    if (iLength == 15)
      return _text;
    StringBuffer oBuffer = new StringBuffer(15);

    int iSegmentLength = 0;
    for (int i = 0; i < iLength; i++) {
      char c = _text.charAt(i);
      if (c == '.') {
        if (iSegmentLength < 3) {
          for (int j = iSegmentLength; j < 3; j++) {
            oBuffer.append(' ');
          }
        }
        oBuffer.append('.');
        iSegmentLength = 0;
      }
      else {
        oBuffer.append(c);
        iSegmentLength++;
      }
    }
    iLength = oBuffer.length() + 1;
    for (int i = iLength; i < 16; i++) {
      oBuffer.append(' ');
    }
    return new String(oBuffer);
  }

  public void reset()
  {
    ((WfIPDocument)getDocument()).reset();
    
    invalidate();
  }

  public void focusGained(FocusEvent inEvent)
  {
  }

  public void focusLost(FocusEvent inEvent)
  {
    String strText = super.getText();
    if(strText.equals(WfIPDocument.m_strInitString))
      return;
  }
}
