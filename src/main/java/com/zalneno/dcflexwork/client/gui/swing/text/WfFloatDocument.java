/*
 * Document accepting a decimal number of at most m_iSize characters, with at most iScale digits
 * after the point. count is the text length plus one once the first character is in, and starts at
 * zero. The processed flag ties a rejected input-method insert to the following remove.
 */
package com.zalneno.dcflexwork.client.gui.swing.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleConstants;

public class WfFloatDocument extends PlainDocument {
	int m_iSize;
	int m_iScale;
	int count;
	int scalecount;
	int scaleoffset;
	boolean processed = false;
	boolean hasScale = false;
	
	public WfFloatDocument(int iSize,int  iScale) {
		m_iSize = iSize;
		// One more than the requested scale, because scalecount includes the '.' itself. With
		// iScale 2, text "3.14" before the caret gives scalecount 3, which fails scalecount < 3.
		m_iScale = iScale+1;
		count = 0;
		scalecount = 0;
		scaleoffset=0;
		putProperty("lineLimit", new Integer(iSize));
	}

	public void insertString(int offset, String s, AttributeSet att) {
		processed = false;
				
		if (s.length()==0)
				return;
				
		// Any non-ASCII byte rejects the input. Rejected composed text of an input method marks it as
		// processed, which makes the next remove call a no-op.
		byte[] check = s.getBytes();
		for (int i=0; i<check.length; i++) {
			if (check[i]<0) {
				processed = att != null && att.isDefined(StyleConstants.ComposedTextAttribute);
				return;
			}
		}
		// Short input other than a lone '.' must parse as a float. Input of m_iSize bytes or more
		// skips this check and is filtered byte by byte below.
		if (check.length<m_iSize&&!".".equals(s))
			try {
				Float.parseFloat(s);
			} catch (Exception ex) {
				if (s.length()>0) Toolkit.getDefaultToolkit().beep();
				processed = att != null && att.isDefined(StyleConstants.ComposedTextAttribute);
				try {
					super.insertString(offset,"",att);
				} catch (Exception e) {
				
				}
				return;
			}
	
			String keep = null;
			try {
				keep = getText(0,offset);
				scaleoffset = keep.indexOf(".");
				if(scaleoffset > 0 )
				{
					hasScale = true;
					scalecount = keep.substring(scaleoffset).length();
				}
				else
				{
					hasScale = false;
					scalecount = 0;
					scaleoffset = m_iSize;
				}
				
				if((hasScale || getText(0,getLength()).indexOf(".") >= 0) && ".".equals(s))//can not input 2-. char
					return;
				
				if (check.length==1) {
					if ( count==0 )
						count++;
					if (count <=m_iSize&&(offset<=scaleoffset||scalecount<m_iScale)) {
						// A '.' typed into an empty field is preceded by a recursive "0" insert,
						// giving "0.".
						if (".".equals(s)&&count==1) {
	    				insertString(offset,"0",att);
	    				offset++;
						}
					super.insertString(offset,s,att);
					count++;
					}
					return;
				}
				for (int i=0; i<check.length; i++) {
					byte c = check[i];
					String str = new String(check,i,1);
					if (check[i]<0) {
					}
					else {
						if (c>100) {
							return;
						}
						else {
							// Digits are kept, and '.' only if none lies before the offset; other
							// bytes up to 100 are skipped, while one above 100 ends the insert.
							if ((hasScale==false && c==46 )||(c>=48 && c<=57)) {//.
								if ( count==0 )
									count++;
								if (count > m_iSize||(scalecount>=m_iScale)) {
									break;
								}
								super.insertString(offset,str,att);
								offset++;
								count++;
							}
						}
					}
				}
			} catch (Exception ex) {
			}
	}

	/**
	 * Skipped once after rejected composed text: the text component removes its composed text at the
	 * next input method event, though it never went in.
	 */
	public void remove(int offset, int length) {
		if (processed) {
			processed = false;
			return;
		}
		try {
			super.remove(offset, length);
			count-=length;
			String keep = getText(0,1);
	    	// A leading '.' left by a removal gets a "0" put back in front, so deleting the 0 of
	    	// "0.5" restores "0.5". On an empty document getText throws, and the catch ends the
	    	// call.
	    	if (".".equals(keep)) 
	    		insertString(0,"0",null);	    		
		} catch (Exception ex) {
		}
	}

	public void clear() {
		count = 1; //cant be zero
	}
}
