package com.zalneno.dcflexwork.client.gui.swing.datetime;

import com.zalneno.dcflexwork.client.gui.swing.WfComboBox;

import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期选择框: 可编辑的下拉框, 缺省为当天; 输入的日期按 yyyy-MM-dd 校验, 不合法时恢复上次的日期
 */
public class DCDatePicker extends WfComboBox {
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private Date date = new Date();

	public DCDatePicker() {
		setEditable(true);
		// Strict parsing: a day such as 02-30 is rejected rather than rolled into the next month.
		format.setLenient(false);
		addItem(format.format(date));
		addActionListener(new JDatePicker_this_actionAdapter(this));
	}

	void this_actionPerformed(ActionEvent e) {
		Object item = getSelectedItem();
		try {
			date = format.parse(String.valueOf(item).trim());
		} catch (ParseException ex) {
			// Restores the last valid date. setSelectedItem fires another action event, which then
			// parses cleanly.
			setSelectedItem(format.format(date));
		}
	}
}
