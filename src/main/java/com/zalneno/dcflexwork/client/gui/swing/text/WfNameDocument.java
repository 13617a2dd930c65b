package com.zalneno.dcflexwork.client.gui.swing.text;

import java.nio.charset.Charset;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain document that caps input at m_iSize byte units and accepts only letters, digits and the
 * characters @ _ - : . plus bytes with the high bit set.
 */
public class WfNameDocument extends PlainDocument {

  int m_iSize;
  int count;
  String keep;
  int AddLen=0;
  boolean processed=false;
  boolean Dis=true;
  int NotInsert=0;


   public WfNameDocument(int iSize) {
    m_iSize = iSize;
    count = 0;
  }
  public void insertString(int offset, String s, AttributeSet attributeSet) throws BadLocationException {
    AddLen=0;
    byte[] check=s.getBytes();
    String str  = new String();
    processed=true;
    NotInsert=0;
    boolean is_ch=false;
    int ci=0;

    for (int i=0;i<check.length;i++){
      byte c = check[i];
      // count starts at 1 on the first insert, so with m_iSize 10 at most 9 single-byte characters
      // fit.
      if (count==0)count++;
      processed=false;
        if (count > m_iSize){ //长度越界
        }else{
          // A negative byte is read as the first byte of a multi-byte character; all its bytes go
          // in as one character costing two units.
          if(c < 0)//中文
          {
            System.out.println("c < 0--->  " + c);
             String ch = new String(Character.toChars(s.codePointAt(ci)));
             // With one unit left a two-unit character cannot fit, so all of its bytes are
             // skipped.
             if (count > m_iSize - 1) //压到最后一个占两个字符的汉字
                  i+=ch.getBytes().length-1;
               else{
                 str  = ch;
                 count+=2;
                 super.insertString(offset, str, attributeSet);
                 // The bytes form one character in the document, so the offset moves by one
                 // while count grows by two.
                 offset+=str.length();
                 i+=ch.getBytes().length-1;
               }
             ci+=ch.length()-1;

          }
          else if(!(c=='@'||c=='_'||c=='-'||c==':'||c=='.'||(c>='0'&&c<='9')||(c>='a'&&c<='z')||(c>='A'&&c<='Z')))
            System.out.println("! ( c == '@' || c=='_'|| c =='-' || c==':'--->  " + c);
          else if(offset==0&&c=='_')
            System.out.println("offset == 0 && c=='_'--->  " + c);
          else{
            System.out.println("打印--->  " + c);
          str = new String(check,i,1);
               super.insertString(offset, str, attributeSet);
           count+=str.length();
            offset+=str.length();
          }
        }
        ci++;
    }

  }


  public void remove(int offset, int length) throws BadLocationException {
  keep = getText(offset,length);
  offset+=NotInsert;
  length-=NotInsert;
  // Set while insertString is active, so a remove arriving during an insert is ignored once.
  if(processed){
    processed=false;
    NotInsert=0;
    return;
    }
  // Extra GBK bytes beyond the character count, so a removed two-byte character gives back the two
  // units that insertString charged, whatever the default charset.
  AddLen=keep.getBytes(Charset.forName("GBK")).length-length;
  super.remove(offset,length);
  count-=length+AddLen-NotInsert;
  NotInsert=0;
  // A name must not start with '_'
  if(offset==0 && getLength()>0)
  {
    keep=getText(offset,1);
    if(keep.equals("_"))
    remove(offset,1);
  }

  }
  /**
   * Resets the unit counter to its starting value of 1 without touching the text.
   */
  public void clear()
  {
    count=1;
  }

}
