/*
 * An editable combo box that selects items as the user types. When it is built with bedit true, it
 * listens for key releases in its text editor. Each release matches the typed text against the
 * item strings. An item is matched from its start, or, if it contains "(", from just after the
 * first "(". Enter picks the first match and closes the popup, or clears the selection when
 * nothing matches. Other keys, except the arrows, open the popup and preselect the first match
 * while keeping the typed text.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ComboBoxModel;
import javax.swing.JTextField;

public class WfComboboxExt extends WfComboBox implements KeyListener {

	/**
	 * No key listener is added here, so typing does not drive any matching.
	 */
	public WfComboboxExt() {
		super();
	}

	public WfComboboxExt(boolean bedit) {

		setFont(GlobalResource.DEFAULT_FONT);
		setEditable(bedit);
		// 添加文本框KeyListener
		if (bedit) {
			// The cast assumes the editor component is a JTextField, which holds for the default
			// editor.
			JTextField tx = (JTextField)getEditor().getEditorComponent();
			tx.addKeyListener(this);
		}
	}

	public void keyTyped(KeyEvent e) {
	}
	public void keyPressed(KeyEvent e) {
	}
	public void keyReleased(KeyEvent e) {
				//选择内容匹配
				JTextField tx=(JTextField)this.getEditor().getEditorComponent();
				String strInput=tx.getText();
				// Blank input changes nothing.
				if((strInput==null)||("".equals(strInput.trim()))){
					return;
				}
				// Key code 10 is Enter.
				if(e.getKeyCode()==10){
					//弹出列表中选中一内容
					int Cnt=this.getItemCount();
					String strItem=null;
					ComboBoxModel model=this.getModel();
					int nPos=0;//查找字符在串中的位置
					for(int n=0;n<Cnt;n++){
						// Items must be Strings. Example: the input "ab" matches "x(abc)" and
						// "abc", but not "ab(x)", because that item is only compared after its
						// "(".
						strItem=(String)this.getItemAt(n);
						nPos=strItem.indexOf("(");
						if(nPos>=0){
							if(strItem.startsWith(strInput, nPos+1)){
								this.setSelectedItem(strItem);
								this.hidePopup();
								return;
							}
						}else{
							if(strItem.startsWith(strInput)){
								this.setSelectedItem(strItem);
								this.hidePopup();
								return;
							}
						}
					}
					this.setSelectedIndex(-1);
					this.hidePopup();
					return;
				}else{
					//键盘输入
					int nKey=e.getKeyCode();
					// Arrow keys return early so they can move through the open popup.
					if(nKey==KeyEvent.VK_UP||nKey==KeyEvent.VK_DOWN||nKey==KeyEvent.VK_LEFT||nKey==KeyEvent.VK_RIGHT){
						return;
					}
					this.setPopupVisible(true);
					int Cnt=this.getItemCount();
					String strItem=null;
					ComboBoxModel model=this.getModel();
					int nPos=0;//查找字符在串中的位置
					for(int n=0;n<Cnt;n++){
						strItem=(String)this.getItemAt(n);
						nPos=strItem.indexOf("(");
						if(nPos>=0){
							if(strItem.startsWith(strInput, nPos+1)){
								this.setSelectedItem(strItem);
								// Selecting an item replaces the editor text with the item, so the
								// typed text is put back.
								tx.setText(strInput);
								return;
							}
						}else{
							if(strItem.startsWith(strInput)){
								this.setSelectedItem(strItem);
								tx.setText(strInput);
								return;
							}
						}
					}
					this.setPopupVisible(false);
					return;
				}
				
				
			
	}
	
}
