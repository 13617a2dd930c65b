package com.zalneno.dcflexwork.client.gui.swing.tree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * 带勾选框与图标的树节点显示: CheckTreeNode 的勾选状态, IconData 的图标与名称
 */
public class IconCheckDefaultTreeCellRenderer extends JPanel implements TreeCellRenderer {
	private JCheckBox m_check = new JCheckBox();
	private JLabel m_label = new JLabel();

	public IconCheckDefaultTreeCellRenderer() {
		super(new BorderLayout());
		// Only the label paints a background, so the selection colour covers the text and not the
		// check box.
		m_check.setOpaque(false);
		m_label.setOpaque(true);
		add(m_check, BorderLayout.WEST);
		add(m_label, BorderLayout.CENTER);
		setOpaque(false);
	}

	/**
	 * One panel is reused for every row, so the icon, text and colours are set again on each call.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		m_label.setFont(tree.getFont());
		if (value instanceof CheckTreeNode) {
			CheckTreeNode node = (CheckTreeNode) value;
			m_check.setSelected(node.isChecked());
			Object user = node.getUserObject();
			m_label.setIcon(user instanceof IconData ? ((IconData) user).getIcon() : null);
			// For IconData the label text is the string of its data.
			m_label.setText(String.valueOf(user));
		} else {
			m_label.setIcon(null);
			m_label.setText(String.valueOf(value));
		}
		m_label.setForeground(selected ? UIManager.getColor("Tree.selectionForeground") : UIManager.getColor("Tree.textForeground"));
		// Selected rows use a fixed light blue instead of the look-and-feel selection background.
		m_label.setBackground(selected ? new Color(200, 200, 245) : UIManager.getColor("Tree.textBackground"));
		return this;
	}
}
