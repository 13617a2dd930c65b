/*
 * Draws each JList entry as a checkbox, reusing this one component for every row, with the tick
 * taken from the item's checked flag and the label from its text. The row at the list's selected
 * index gets a light blue background, and every other row is white.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.WfCheckBox;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

class CheckedListCellRender extends WfCheckBox implements
        ListCellRenderer {

    /**
     * Creates a check list renderer.
     */
    public CheckedListCellRender() {
        super();
    }

    /**
     * 重载方法，实现自己的渲染器，使得JList也能实现选中状态变化。
     */
    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
    	// Every value must be a ListModelItem, or the cast throws ClassCastException.
    	ListModelItem item = (ListModelItem)value;
    	if(item.hasChecked()){
    		this.setSelected(true);
		}else{
			this.setSelected(false);
		}
        this.setText(value.toString());
        // getSelectedIndex returns the lowest selected index, or -1 when nothing is selected, so
        // at most one row is tinted and isSelected is not used.
        if (index == list.getSelectedIndex()) {
        	this.setBackground(new Color(200,200,245));
        }else{
        	 this.setBackground(Color.WHITE);
        }
        return this;
    }

}
