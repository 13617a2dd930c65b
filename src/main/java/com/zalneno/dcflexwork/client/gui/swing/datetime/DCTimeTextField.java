/*
 * A Swing text field that holds a time as fixed HH:MM:SS text and edits it in place through
 * TimeDocument. The document overwrites one digit at a time, beeps on rejected input and never
 * lets the colons be deleted. setText validates with isTimeStringLegal and then replaces the whole
 * text through TimeDocument.set. reset goes through TimeDocument.reset. Both of those use the
 * PlainDocument methods directly, so they skip the per-digit checks. getText validates again and
 * returns null for failing text. The document keeps a reference to the field so it can move the
 * caret.
 */
package com.zalneno.dcflexwork.client.gui.swing.datetime;

import com.zalneno.dcflexwork.client.gui.swing.WfTextField;
import com.zalneno.dcflexwork.common.GlobalResource;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.StringTokenizer;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

 public class DCTimeTextField
     extends WfTextField {
   
   
   
   /**
    * Shared by every instance: TimeDocument inserts this exact string verbatim, bypassing the
    * digit checks, and reset restores it.
    */
   public static String m_strInitString = "00:00:00"; // Default time string

   /**
    * The TimeDocument is installed first, so the field starts with the default time. Minimum and
    * preferred size are both fixed at 70x20.
    */
   public DCTimeTextField() {
     super();
     setDocument(new TimeDocument(this));
     getDocument().addDocumentListener(new FieldsHandler());
     setMinimumSize(new Dimension(70, 20));
     setPreferredSize(new Dimension(70, 20));
     setFont(GlobalResource.DEFAULT_FONT);
      }

   public void setText(String _text) { // An empty string resets the field to
     //                     the default time string "00:00:00".
     //                     A legal time string is set as actual text.
     //                     In all other cases an error message is printed
     //                     and the text stays unchanged.

     _text = _text.trim();
     if (_text.equals("")) {
        reset();
     }
     else {
      if (isTimeStringLegal(_text)) {
         TimeDocument oDoc = (TimeDocument) getDocument();
         StringTokenizer oTokenizer = new StringTokenizer(_text, ":");
         // Each segment is re-padded to two digits so the document keeps its eight-character
         // layout; for example "7:5:3" becomes "07:05:03".
         oDoc.set(padSegment(oTokenizer.nextToken()) + ":" + padSegment(oTokenizer.nextToken()) + ":"
             + padSegment(oTokenizer.nextToken()));
         invalidate();
      }
      else {
        System.out.println("Exception : Illegal Time format string!");
       }
     }
       }

   private String padSegment(String _segment) {
     int iValue = Integer.parseInt(_segment);
     return (iValue < 10 ? "0" : "") + iValue;
   }

   /**
    * Accepts at most eight characters split by colons into exactly three integer tokens, with
    * hours up to 23 and minutes and seconds up to 59. Each failure prints a message and returns
    * false. StringTokenizer drops empty tokens, so "12::30" yields two tokens and is rejected.
    */
   protected boolean isTimeStringLegal(String _text) {
      _text = _text.trim();

      /* 增加对时分秒的判断 */
      int iLength = _text.trim().length();
      if(iLength > 8){
        return false;
      }
      StringTokenizer oTokenizer = new StringTokenizer(_text,":");
      int iSegmentCount = oTokenizer.countTokens();
      if(iSegmentCount != 3){
        System.out.println(new StringBuffer("时间值[").append(_text).append("]不正确！").toString());
        return false;
      }
      String strSegment1 = oTokenizer.nextToken();
      String strSegment2 = oTokenizer.nextToken();
      String strSegment3 = oTokenizer.nextToken();
      try{
        int iSegment1 = Integer.parseInt(strSegment1);
        int iSegment2 = Integer.parseInt(strSegment2);
        int iSegment3 = Integer.parseInt(strSegment3);
        if(iSegment1 > 23){
          System.out.println(new StringBuffer("时间值[").append(_text).append("]不正确！").toString());
          return false;
        }
        if(iSegment2 > 59){
          System.out.println(new StringBuffer("时间值[").append(_text).append("]不正确！").toString());
          return false;
        }
        if(iSegment3 > 59){
          System.out.println(new StringBuffer("时间值[").append(_text).append("]不正确！").toString());
          return false;
        }
        return true;

      }catch(Exception e){
       System.out.println(new StringBuffer("时间值[").append(_text).append("]不正确！").toString());
       return false;
      }
  }

   public void reset() { // Clears the text in the field setting it to default
     //                    time("00:00:00"). Doesn't affect the state of other
     //                    instance members.
     ( (TimeDocument) getDocument()).reset();
     invalidate();
}

   /**
    * Gives callers either a valid time string or null, never malformed text.
    */
   public String getText() {
     String strText = super.getText();
     if (isTimeStringLegal(strText)==true){
       return strText;
     }
     else{
       return null;
     }
   }

   /**
    * A fixed-length overwrite document: each accepted digit replaces the character at its
    * position, so the length stays eight with colons at indexes 2 and 5.
    */
   public class TimeDocument
      extends PlainDocument {

     protected int m_iOffset = 0;
     /**
      * Set at the start of each insertString call to the first character as it was then. Case 1
      * reads it to cap the second hour digit at 3 when the first digit is 2.
      */
     String keep="0" ;
     protected int m_iCurrentSegment = 0;
     protected JTextField m_oTextField = null;
     private String oldString = null ;
     public TimeDocument(JTextField _textField) {
       m_oTextField = _textField;
       try {
         insertString(0, m_strInitString, null);
      }
       catch (Exception e) {
       System.out.println(e.toString());
    }
     }

     public void insertString(int _offset, String _string, AttributeSet _set) throws
     BadLocationException {
       keep =this.getText(0 ,1 );
       if(_offset>7){
          alarm();
          return ;
       }
       m_iCurrentSegment = _offset / 3;
       int value = 0;
       if (_string.equals(m_strInitString) == true) { // if the string to be
         //                                              inserted is the default
         //                                              time string("00:00:00"),
         //                                              it is accepted irrespective
         //                                             of its position within
         //                                             the document
         super.insertString(_offset, _string, _set);
         return;
      }

       // A colon moves the caret to the start of the next segment instead of being inserted, for
       // example from offset 1 to 3. In the seconds segment it does nothing.
       if (_string.equals(":")) {
         jumpToNextSegment(); // control goes to the next segment
         return;
      }
       // Parsing comes before the length check, so non-numeric input beeps here. Multi-digit input
       // such as a pasted "12" beeps at the length check.
       try {
         value = Integer.parseInt(_string);
      }

       catch

       (Exception ex) {
         alarm();
         return;
      }
       if (_string.length() != 1) {
         alarm();
         return;
      }

       // A separator offset is checked as the digit after it: 2 is treated as minute tens (3) and
       // 5 as seconds tens (6). Positions 4 and 7 accept any digit.
       switch (atSeparator(_offset) ? _offset + 1 : _offset) { // check if specific positions
         case 0:
                if(value>2){
                     alarm();
                    return;
                  }
                  // When the first hour digit is 2, a nested insert first resets the second digit
                  // to 0. Typing 2 over "19:30:00" therefore gives "20:30:00", keeping the hour at
                  // or below 23.
                  if(value ==2 ){
                     insertString(1 , "0" , _set);
                  }
                  keep=value+"";
                  // проверка на возможность ввода первой цифры
                 break;
         case 1:
                   if("2".equals(keep)){
                     if(value >3){
                       alarm();
                       return;
                    }

                   }
                   break;
         case 3:
                 if (value > 5) {
                   alarm();
                   return;
                }
                 break;
         case 6:
                 if (value > 5) {
                   alarm();
                   return;
                }
                 break;
      }

       // A digit typed at a separator lands one place to the right, and the caret moves past the
       // colon. Removing before inserting keeps the length at eight.
       m_iOffset = _offset;
       if (atSeparator(m_iOffset) == true) {
         m_iOffset++;
         m_oTextField.setCaretPosition(m_iOffset);
          }
       super.remove(m_iOffset, 1);
       super.insertString(m_iOffset, _string, _set);
        }

     /**
      * Never shortens the text: only the character at _offset becomes "0", whatever _length is,
      * and a colon position only moves the caret. Deleting at offset 0 of "12:34:56" gives
      * "02:34:56".
      */
     public void remove(int _offset, int _length) throws BadLocationException {
       if (atSeparator(_offset) == true) { // if the removed char was at
         //                       position where
         //                       separator cannot be deleted
         m_oTextField.setCaretPosition(_offset);
      }
       else if (_offset >= 0) {
         super.remove(_offset, 1);
         super.insertString(_offset, "0", null);
         m_oTextField.setCaretPosition(_offset);
      }
       else {
         alarm();
      }
        }

     protected boolean atSeparator(int _position) {
       if ( (_position == 2) || (_position == 5)) {
         return true;
      }
       else {
         return false;
      }
        }

     protected void jumpToNextSegment() {
       if (m_iCurrentSegment < 2) {
         m_iCurrentSegment++;
         m_iOffset = 3 * m_iCurrentSegment;
         m_oTextField.setCaretPosition(m_iOffset);
      }
        }

     protected void alarm() { // Makes the application beep
       Toolkit.getDefaultToolkit().beep();
     }

      /**
       * Restores the default through the PlainDocument methods, bypassing the per-digit checks in
       * the overrides.
       */
      public void reset() {
        int length = getLength();
        try {
          super.remove(0, length);
          super.insertString(0, m_strInitString, null);
        }
        catch (Exception e) {
          System.out.println(e.toString());
        }
       }

      /**
       * Writes _text without any checks, so callers pass an already validated and padded string,
       * as setText does.
       */
      public void set(String _text) {
        int length = getLength();
        try {
          oldString = _text;
          super.remove(0, length);
          super.insertString(0, _text, null);
        }
        catch (Exception e) {
          System.out.println(e.toString());
        }
      }
    }
  


/**
 * Attached by the constructor, but all three callbacks have empty bodies, so document events
 * trigger nothing from it.
 */
private class FieldsHandler implements DocumentListener {
  public void changedUpdate(DocumentEvent de) {}
  public void insertUpdate(DocumentEvent de) {}
  public void removeUpdate(DocumentEvent de) {}
  private void textEdit(JTextField textField) {
    textField.getCaretPosition();
    int first = 0, second = 0;
    StringBuffer buffer = new StringBuffer();
    String valueString = textField.getText();
    try {
      String firstString = valueString.substring(0, 1);
      first = new Integer(firstString).intValue();
    } catch (Exception ex) {
      first = 0;
    }
    try {
      buffer.append(first);
      if (valueString.length() < 2)
        second = 0;
      else {
        String secondString = valueString.substring(1, 2);
        second = new Integer(secondString).intValue();
      }
      buffer.append(second);
    } catch (Exception ex) {
      buffer.append(second);

    }
  }
}
 }
