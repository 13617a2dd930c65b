package com.zalneno.dcflexwork.client.gui.swing.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleConstants;

/**
 * Integer-only document that allows at most m_iSize digits.
 */
public class WfIntDocument extends PlainDocument {
	int m_iSize;
	int count;
	boolean processed = false;
	
	public WfIntDocument(int iSize) {
		m_iSize = iSize;
		count = 0;
				
		putProperty("lineLimit", new Integer(iSize));
	}

	public void insertString(int offset, String s, AttributeSet att) {
		processed = false;
		
		// Any non-ASCII byte rejects the input. Rejected composed text of an input method marks it as
		// processed, so the next remove is skipped.
		byte[] check = s.getBytes();
		for (int i=0; i<check.length; i++) {
			if (check[i]<0) {
				processed = att != null && att.isDefined(StyleConstants.ComposedTextAttribute);
				return;
			}
		}
		
		// Input of 10 or more bytes skips the parse check, because parseInt overflows int at that
		// length. The byte filter below keeps only the digits.
		if (check.length<10)
			try {
				Integer.parseInt(s);
			} catch (Exception ex) {
				if (s.length()>0) Toolkit.getDefaultToolkit().beep();
				processed = att != null && att.isDefined(StyleConstants.ComposedTextAttribute);
				try {
					super.insertString(offset,"",att);
				} catch (Exception e) {
				
				}
				return;
			}
	
			try {
				if (check.length==1) {
					// count starts at 1, so m_iSize characters reach count m_iSize+1 and the next
					// one is refused.
					if ( count==0 )
						count++;
					if (count > m_iSize) {
						return;
					}
					super.insertString(offset,s,att);
					count++;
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
							// Only ASCII digits 0-9 are kept. Other bytes are skipped silently.
							if (c>=48 && c<=57) {
								if ( count==0 )
									count++;
								if (count > m_iSize) {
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

	public void remove(int offset, int length) {
		// Skipped once after rejected composed text: the text component removes its composed text at
		// the next input method event, though it never went in.
		if (processed) {
			processed = false;
			return;
		}
		try {
			super.remove(offset, length);
			count-=length;
		} catch (Exception ex) {
		}
	}

	/**
	 * Sets the counter back to its starting value of 1. Setting it to 0 would let one extra digit
	 * through.
	 */
	public void clear() {
		count = 1; //cant be zero
	}
}
