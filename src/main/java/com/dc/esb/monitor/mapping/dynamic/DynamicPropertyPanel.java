/*
 * Builds a three-row form (mapping service id, conversion type combo, container combo) and records
 * the combo choices in the static fields type and style. Those fields are shared by every instance
 * and by the static helpers. The item listeners write them on each selection. addType and
 * addContainer look up a saved value, set the same field and return its index for the caller to
 * select. Because the state is static and never reset by the constructor, a new panel starts from
 * whatever the last selection or lookup left, and open panels overwrite each other's choice.
 */
package com.dc.esb.monitor.mapping.dynamic;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 该类用于动态映射的设置显示不同的映射服务(例如有XML2XMLSERVICE，SDO2SDOSERVICE等)
 * 当选中一个条件时，该类得静态变量即改变。另外，该类规划位置，以与动态映射界面相适应
 *
 */
public class DynamicPropertyPanel extends JPanel {

	JLabel mapJLabel = new JLabel();

	JLabel typeLabel = new JLabel();
	JLabel styleLabel = new JLabel(); //参数设置标签

	JTextField mapTxt = new JTextField();
	/**
	 * Index 0 is an empty entry. addType returns 0 both for "" and for an unmatched name.
	 */
	static String[] s = { "", "SDO2SDOService","XML2XMLService"};
	JComboBox combo1 = new JComboBox(s); // 组合框1

	public JComboBox getCombo1() {
		return combo1;
	}

	public JComboBox getCombo2() {
		return combo2;
	}

	/**
	 * in_out is what combo2 shows. in_out1 matches it except that the fourth entry is "IN_OUT",
	 * the value the listener and addContainer store for that row.
	 */
	static String[] in_out = { "", "IN", "OUT","所有节点" };
	static String[] in_out1 = { "", "IN", "OUT","IN_OUT" };

	JComboBox combo2 = new JComboBox(in_out); // 组合框2
    //下面记录当前选中状态
	public static String type = "SDO2SDOService"; //代表服务的类型

	public static String style = "OUT";

	public String getType() {
		return type;
	}

	/**
	 * Writes the static field through an instance, so every panel sees the change.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public JTextField getMapTxt() {
		return mapTxt;
	}

	public void setMapTxt(JTextField mapTxt) {
		this.mapTxt = mapTxt;
	}
 
	/**
	 * 构造函数，用于初始化界面
	 */
	public DynamicPropertyPanel() {
		try {
			jbInit();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	JPanel jPanel1 = new JPanel();

	private void jbInit() throws Exception {

		this.setLayout(new BorderLayout());

		this.add(jPanel1, java.awt.BorderLayout.NORTH);
		mapJLabel.setText("映射服务Id");
		jPanel1.setLayout(new GridBagLayout());
		// mapTxt sits in column 1, row 1, stretches horizontally and gets 326 pixels of extra
		// internal width. The labels in column 0 keep their natural size plus fixed padding.
		jPanel1.add(mapTxt, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 28, 6, 4), 326, 5));
		jPanel1.add(mapJLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 3, 0, 0), 51, 12));

		jPanel1.add(typeLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						3, 0, 0), 51, 12));
		typeLabel.setText("转换类型");

		jPanel1.add(combo1, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 28, 6, 4), 326, 5));

		jPanel1.add(styleLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						3, 0, 0), 51, 12));
		styleLabel.setText("容器设置");

		jPanel1.add(combo2, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 28, 6, 4), 326, 5));

		// 给下拉添加监听器
		combo1.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				System.out.println("下拉");
				// Only SELECTED events update type. The DESELECTED event for the previous item is
				// ignored, so each change writes once.
				if (e.getStateChange() == ItemEvent.SELECTED)
					type = e.getItem().toString(); //记录当前的选中状态

			}
		});
		combo2.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				System.out.println("下拉2");
				if (e.getStateChange() == ItemEvent.SELECTED) {
					int i = combo2.getSelectedIndex(); //获得菜单选中的条目
					// Rows 0 to 2 store the item text itself ("", "IN", "OUT"). Row 3 shows a
					// display label, so "IN_OUT" is stored instead.
					if (i <= 2) {
						style = e.getItem().toString(); //记录当前的选中状态
					}
					else if (i == 3) {
						style = "IN_OUT";
					}
				}
			}
		});
	}

	/**
	 * 
	 * @param style
	 * @return 该函数用于根据参数，设置组合框的下拉初始值
	 */
	public static int addType(String style) {
		// Example: "XML2XMLService" sets type and returns 2. A null or unmatched name leaves type
		// unchanged and returns 0, because equals(null) is false.
		int position = 0;
		for (int i = 0; i < s.length; i++) {
			if (s[i].equals(style)) {
				type = s[i];
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * 
	 * @param style
	 * @return 该函数用于根据参数，设置组合框的下拉初始值
	 */
	public static int addContainer(String style) {
		// Example: "IN_OUT" returns 3, the fourth row of combo2. An unmatched or null name leaves
		// style unchanged and returns 0.
		int position = 0;
		for (int i = 0; i < in_out1.length; i++) {
			if (in_out1[i].equals(style)) {
				DynamicPropertyPanel.style = in_out1[i];
				position = i;
				break;
			}
		}
		return position;
	}
}
