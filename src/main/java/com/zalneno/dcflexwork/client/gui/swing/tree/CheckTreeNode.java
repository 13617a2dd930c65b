/*
 * A tree node that carries a checked flag alongside its user object. The flag is set in the
 * constructor and changed only through setChecked, with no effect on parent or children.
 */
package com.zalneno.dcflexwork.client.gui.swing.tree;

import javax.swing.tree.DefaultMutableTreeNode;

public class CheckTreeNode extends DefaultMutableTreeNode {
  protected boolean m_bChecked = false;

  public    CheckTreeNode(Object _userData  ,
                          boolean _checked  ) {
    super(_userData);
    m_bChecked = _checked;
  }
  // Getting the Checked flag
	public boolean isChecked() {
		return m_bChecked;
	}

	//  Setting the Checked flag
	public void setChecked(boolean _checked) {
		m_bChecked = _checked;
	}
}
