package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.WfButton;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * 表格中以按钮显示的列; 点击按钮即结束编辑, 由表格模型的 setValueAt 处理该列
 */
class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {
	private JTable table;
	/**
	 * Rendering and editing use separate buttons, so painting other cells never changes the button
	 * being clicked.
	 */
	private JButton renderButton = new WfButton();
	private JButton editButton = new WfButton();
	private Object value;

	public ButtonColumn(JTable table, int column) {
		this.table = table;
		editButton.addActionListener(this);
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		tableColumn.setCellRenderer(this);
		tableColumn.setCellEditor(this);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		renderButton.setText(value == null ? "" : value.toString());
		return renderButton;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		// Kept so getCellEditorValue returns the cell's value unchanged; the model's setValueAt
		// receives it when the click ends editing.
		this.value = value;
		editButton.setText(value == null ? "" : value.toString());
		return editButton;
	}

	public Object getCellEditorValue() {
		return value;
	}

	public void actionPerformed(ActionEvent e) {
		// Stopping the edit is what hands the click to the table model's setValueAt.
		fireEditingStopped();
	}
}
