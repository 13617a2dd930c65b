package com.zalneno.dcflexwork.studio.node.dynamic;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * <p>Description: 节点动态属性表格模型</p>
 */
class  DynamicPropertyPanelModel extends DefaultTableModel {
  private static final String[] columnNames = {"名称",  "描述", "参数值"};

    /**
     * 只有第二个与第三个列可能编辑
     * @param row
     * @param col
     * @return boolean
     */
    @Override
    public boolean isCellEditable(int row, int col) {
      if (col == 1 || col == 2 ) {
        return true;
      }
      return false;
    }
    /**
     * 设置第二个与第三个列的模型值
     * @param value Object
     * @param row int
     * @param col int
     */
    @Override
    public void setValueAt(Object value, int row, int col) {
      // Ignores writes while the table is empty.
      if (dataVector.size() == 0) return;
      Object dataVector = this.dataVector.get(row);
      Vector data = (Vector) dataVector;
      // Only the description and value columns are stored. The name column is never changed here,
      // though an update event is still fired.
      if (col == 1 || col ==2) {
        data.set(col, value);
      }
      this.fireTableCellUpdated(row, col);

    }
    /**
     * 只能取得缺省的名称
     * @param col int
     * @return String
     */
    @Override
    public String getColumnName(int col) {
      if (col<columnNames.length&&col >= 0)
        return columnNames[col];
      else
        return "";
    }
    /**
     * 获取列数
     * @return int
     */
    @Override
    public int getColumnCount() {
      return columnNames.length;
    }

	/**
	 * 设置表格展现的数据
	 * @param data DynamicNodeInfo[]
	 */
	public void listData(DynamicNodeInfo[] data) {
	  //初始化表格模型
	  this.dataVector.clear();
	  // The view is notified after clearing, so it drops old rows before addRow adds new ones.
	  this.fireTableDataChanged();
	  if (data == null) {
		return;
	  }
      for(int i = 0; i< data.length; i++) {
    	  // Column order is name, description, value. getData reads indices 0, 1 and 2 in that
    	  // order.
    	  this.addRow(new Object[] {data[i].getName(),data[i].getText(), data[i].getPropertyValue()});
      }
	}


}
