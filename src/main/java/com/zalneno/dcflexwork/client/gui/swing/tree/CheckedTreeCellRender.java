/*
 * Renders every tree row with the same check box. For a CheckTreeNode it shows the text of the
 * user object and the checked flag; for any row it sets the foreground and background by
 * selection. Colours come from the UIManager tree keys, except the selected background, which is a
 * fixed colour.
 */
package com.zalneno.dcflexwork.client.gui.swing.tree;

import com.zalneno.dcflexwork.client.gui.swing.WfCheckBox;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

public class CheckedTreeCellRender extends WfCheckBox implements TreeCellRenderer {
	protected Color 	m_oTextSelectionColor    = UIManager.getColor("Tree.selectionForeground");
	protected Color 	m_oTextNonSelectionColor = UIManager.getColor("Tree.textForeground");
	protected Color 	m_oBkSelectionColor      = new Color( 200 , 200 , 245 );
	protected Color 	m_oBkNonSelectionColor   = UIManager.getColor("Tree.textBackground");
  
	public CheckedTreeCellRender() {
    super();
	}

  // to display 
	public Component getTreeCellRendererComponent(	JTree   tree     ,
														                	Object  value    ,
														                	boolean selected ,
														                	boolean expanded ,
														                	boolean leaf     ,
														                	int     row      ,
                                          boolean hasFocus ) {
    // Text and check state change only for CheckTreeNode values; the same component is returned
    // for every row.
    if ( value instanceof CheckTreeNode ) {
			CheckTreeNode oNode = (CheckTreeNode)value;
      String oText = oNode.getUserObject().toString();
      setText(oText);
      setSelected( oNode.isChecked() );
    }

    // Both colours are set on every call so that a selected row's colours do not carry over to the
    // next row drawn.
    setForeground( selected ? m_oTextSelectionColor : m_oTextNonSelectionColor );
    setBackground( selected ? m_oBkSelectionColor : m_oBkNonSelectionColor );

    return this;
	}
}
