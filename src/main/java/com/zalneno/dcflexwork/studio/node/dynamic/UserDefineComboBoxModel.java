package com.zalneno.dcflexwork.studio.node.dynamic;

import javax.swing.DefaultComboBoxModel;

/**
 * 动态属性值的可选项
 */
public class UserDefineComboBoxModel extends DefaultComboBoxModel {
	public UserDefineComboBoxModel(String[] items) {
		// As with DefaultComboBoxModel, a non-empty array makes its first item the initial
		// selection.
		super(items);
	}
}
