/*
 * A tree that draws its nodes as check boxes and offers mouseReleased, which flips the checked
 * flag of the selected CheckTreeNode on a single plain left click.
 */
package com.zalneno.dcflexwork.client.gui.swing.tree;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CheckedTree extends JTree {

	public CheckedTree() {

		// Sets  cell renderer
    setCellRenderer( new CheckedTreeCellRender() );

    // Setting font
    setFont( GlobalResource.DEFAULT_FONT );
	}

  // Handle mouse response.
	public void mouseReleased(MouseEvent _event) {
		TreePath oPath = getSelectionPath();

		if ( oPath != null ) {
			// Modifiers are compared for equality, so a left click with Shift or Ctrl held does
			// not flip the flag; the flip acts on the selected node, not on the node under the
			// pointer.
			if (_event.getModifiers() != InputEvent.BUTTON3_MASK ) {
        if ( _event.getModifiers() == InputEvent.BUTTON1_MASK ) {
					if (_event.getClickCount() == 1) {
						DefaultMutableTreeNode oNode = (DefaultMutableTreeNode) oPath.getLastPathComponent();
						if ( oNode instanceof CheckTreeNode ) {
							CheckTreeNode oCheckNode = (CheckTreeNode)oNode;
							oCheckNode.setChecked( !oCheckNode.isChecked() );
	            // Repainting redraws the rows so the check box shows the new flag.
	            repaint();
						}
					}
				}
    	}
		}
	}
}
