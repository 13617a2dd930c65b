/*
 * A plain document that caps its text by a unit count in which each GBK byte costs one unit, so a
 * two-byte character costs two. count holds the units used and becomes one on the first insert, as
 * clear also sets it; an insert is refused once count exceeds m_iSize, so at most m_iSize units
 * fit. remove takes the GBK byte length of the removed text off count, so the count stays in step
 * with what insertString charged. The processed flag set by insertString can make the next remove
 * do nothing.
 */
package com.zalneno.dcflexwork.client.gui.swing.text;

import java.nio.charset.Charset;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class WfStrDocument extends PlainDocument {

  int m_iSize;
  int count;
  String keep;
  int AddLen=0;
  boolean processed=false;
  boolean Dis=true;
  int NotInsert=0;
  private static final Charset GBK = Charset.forName("GBK");


   public WfStrDocument(int iSize) {
    m_iSize = iSize;
    count = 0;
  }
  public void insertString(int offset, String s, AttributeSet attributeSet) throws BadLocationException {
    AddLen=0;
    // GBK is used rather than the platform default so that every Chinese character is exactly two
    // bytes, which the loop below relies on when it takes bytes i and i+1 as one character.
    byte[] check=s.getBytes(GBK);
    String str  = new String();
    processed=true;
    NotInsert=0;
    if(check.length==1){ //只输入一个字符 -> 字母 数字 空格 字符
      if (count==0)count++;
      processed=false;
      if (count > m_iSize) //插入后长度越界
        return;
      else{
        super.insertString(offset, s, attributeSet); //直接取插
        count+=1;
      }
    }else{ //输入多个字符 中文: 插入前面的字符，再长度判断
      boolean is_ch=false;
    for (int i=0;i<check.length;i++){
      if (count==0)count++;
      // A negative byte starts a two-byte character: with m_iSize 5 and count 4, 4 > 4 is false,
      // so the character goes in and count becomes 6; at count 5 it is skipped.
      if(check[i] < 0)//中文
      {
        processed=false;
        if (count > m_iSize - 1) //压到最后一个占两个字符的汉字
          i+=1;
        else{
          // Single-byte characters gathered before the first two-byte character are inserted
          // first, so they keep their order.
          if (!is_ch && !str.equals("")) {
            super.insertString(offset, str, attributeSet);
            count += str.length();
            offset += str.length();
          }
          str = new String(check,i,2,GBK);
          count+=2;
          super.insertString(offset, str, attributeSet);
          // Two bytes make one character in the document, so the offset moves by one while count
          // grows by two.
          offset+=1;
          i+=1;
          is_ch=true;
        }
      }
      else{ //英文
        // Once over the limit the rest of the string is dropped; single-byte characters gathered in
        // str still go in below.
        if (count + (is_ch ? 0 : str.length()) > m_iSize) //长度越界
         break;
        // After a two-byte character each single-byte character goes in at once; before any, they
        // collect in str and are inserted together after the loop.
        if (is_ch)//前面是中文 插入前面的字符
          str = new String(check,i,1);
        else //前面是英文 取取到前面的
          str+= new String(check,i,1);
        if (is_ch){
        super.insertString(offset, str, attributeSet);
        count += 1;
        offset += 1;
        }
       processed=false;
      }
    }
    if (!is_ch)
        { super.insertString(offset, str, attributeSet);
           count += str.length();
        }
      }
  }


  public void remove(int offset, int length) throws BadLocationException {
  keep = getText(offset,length);
  offset+=NotInsert;
  length-=NotInsert;
  // processed is still true here only when the last insert handled no character: an empty string,
  // or a multi-byte string whose first single-byte character was already over the limit.
  if(processed){
    processed=false;
    NotInsert=0;
    return;
    }
  // Example: removing one Chinese character and one letter gives 3 GBK bytes for 2 characters, so
  // AddLen is 1 and count drops by 3.
  AddLen=keep.getBytes(GBK).length-length;
  super.remove(offset,length);
  count-=length+AddLen-NotInsert;
  NotInsert=0;
  }

  public void clear()
  {
    // Resets only the unit count to its starting value of one; the text itself is not touched.
    count=1;
  }

}
