package com.zalneno.dcflexwork.client.gui.swing.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * 包装表格模型, 点击表头按该列升序/降序排列; 行号经排序索引映射到被包装模型的行
 */
public class WfTableSorter extends AbstractTableModel implements TableModelListener {
	private TableModel model;
	private Integer[] indexes = new Integer[0];
	private int sortColumn = -1;
	private boolean ascending = true;

	public TableModel getModel() {
		return model;
	}

	public void setModel(TableModel model) {
		if (this.model != null) {
			this.model.removeTableModelListener(this);
		}
		this.model = model;
		// The model must not be null. The sorter listens to it so that the row mapping follows its
		// changes.
		model.addTableModelListener(this);
		resetState();
	}

	/** 取消排序, 恢复模型原有行序 */
	public void resetState() {
		sortColumn = -1;
		ascending = true;
		reindex();
		fireTableDataChanged();
	}

	/** 各显示行对应的模型行 */
	public int[] getSortIndexs() {
		int[] result = new int[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			result[i] = indexes[i].intValue();
		}
		return result;
	}

	/**
	 * View row i shows model row indexes[i]. The mapping is rebuilt from the row count on every
	 * change, so the sort survives inserted and deleted rows.
	 */
	private void reindex() {
		int rows = model == null ? 0 : model.getRowCount();
		indexes = new Integer[rows];
		for (int i = 0; i < rows; i++) {
			indexes[i] = Integer.valueOf(i);
		}
		if (sortColumn >= 0) {
			final int column = sortColumn;
			Arrays.sort(indexes, new Comparator() {
				public int compare(Object a, Object b) {
					Object va = model.getValueAt(((Integer) a).intValue(), column);
					Object vb = model.getValueAt(((Integer) b).intValue(), column);
					int c;
					if (va == null || vb == null) {
						// Nulls come first in ascending order.
						c = va == null ? (vb == null ? 0 : -1) : 1;
					} else if (va instanceof Comparable && va.getClass() == vb.getClass()) {
						c = ((Comparable) va).compareTo(vb);
					} else {
						c = va.toString().compareTo(vb.toString());
					}
					return ascending ? c : -c;
				}
			});
		}
	}

	public void sortByColumn(int column) {
		// Clicking the sorted column again toggles the direction. A new column always starts
		// ascending.
		ascending = column == sortColumn ? !ascending : true;
		sortColumn = column;
		reindex();
		fireTableDataChanged();
	}

	/** 点击表头排序; WfSortableTable 可关闭排序或只允许指定列排序 */
	public void addMouseListenerToHeaderInTable(final JTable table) {
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
				if (viewColumn < 0) {
					return;
				}
				// The view index is mapped to the model index so that moved columns sort by the
				// right data.
				int column = table.convertColumnIndexToModel(viewColumn);
				if (table instanceof WfSortableTable) {
					WfSortableTable st = (WfSortableTable) table;
					// Special columns are matched by column name, not by index.
					if (!st.isSortingEnabled() || (st.isSortBySpecialColumns() && !st.containsColumn(getColumnName(column)))) {
						return;
					}
				}
				sortByColumn(column);
			}
		});
	}

	public void tableChanged(TableModelEvent e) {
		reindex();
		// A whole-table event is fired because the model's row numbers no longer match the view
		// rows.
		fireTableChanged(new TableModelEvent(this));
	}

	public int getRowCount() {
		return indexes.length;
	}

	public int getColumnCount() {
		return model == null ? 0 : model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		// row is a view row and goes through the mapping. The same holds for getValueAt and
		// setValueAt.
		return model.isCellEditable(indexes[row].intValue(), column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(indexes[row].intValue(), column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, indexes[row].intValue(), column);
	}
}
