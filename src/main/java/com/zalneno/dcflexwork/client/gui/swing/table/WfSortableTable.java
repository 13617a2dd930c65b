package com.zalneno.dcflexwork.client.gui.swing.table;

import javax.swing.table.TableModel;

/**
 *
 * <p>Description: 可排序的表格，排序由 WfTableSorter 完成</p>
 **/
public class WfSortableTable extends WfTable {
  /**
   * Sorting goes through m_oTableSorter, which wraps the real model; the table itself holds the
   * sorter as its model.
   */
  protected boolean m_bEnableSorting = true;
  protected WfTableSorter m_oTableSorter = new WfTableSorter();
  protected String[] m_strSortableColumns = null;
  public WfSortableTable() {
    super();
  }
  public WfSortableTable(String label_) {
    super(label_);
  }

  public void setSortingEnabled(boolean flag_) {
    m_bEnableSorting = flag_;
  }

  public boolean isSortingEnabled() {
    return m_bEnableSorting;
  }
  /**
   * true if only specific sortable columns are set.
   * @return boolean
   */
  public boolean isSortBySpecialColumns(){
    // A non-null array, even an empty one, counts as restricting sorting to specific columns.
    if(m_strSortableColumns!=null){
      return true;
    }
    return false;
  }

  /**
   * Returns the wrapped model instead of the sorter, so callers see the original WfTableModel and
   * not the one set on JTable.
   */
  public TableModel getModel() {
    if (m_oTableSorter != null) {
      return m_oTableSorter.getModel();
    }
    else {
      return super.getModel();
    }
  }

  /**
   * Only this WfTableModel overload wraps the model in the sorter; passing a plain TableModel goes
   * to JTable.setModel directly.
   */
  public void setModel(WfTableModel model_) {
    if (m_oTableSorter != null) {
      m_oTableSorter.setModel(model_);
      super.setModel(m_oTableSorter);
      m_oTableSorter.addMouseListenerToHeaderInTable(this);
    }
    else {
      super.setModel(model_);
    }
  }

  public void resetHeaderState(){
    if(m_oTableSorter != null){
      m_oTableSorter.resetState();
    }
  }

  /**
   * Row indexes go to the sorter, which maps the view row to the underlying model row; this call
   * throws once clear() has nulled the sorter.
   */
  public void setValueAt(Object value_, int row_, int column_) {
    m_oTableSorter.setValueAt(value_, row_, column_);
  }

  public Object getValueAt(int row_, int column_) {
    if (m_oTableSorter == null) {
      return super.getValueAt(row_, column_);
    }
    return m_oTableSorter.getValueAt(row_, column_);
  }

  /**
   * set the columns the table will sort.
   * @param columns_
   */
  public void setSortableColumns(String[] columns_){
    m_strSortableColumns = columns_;
  }
  /**
   * get sortable columns of the table.
   * @return String[]
   */
  public String[] getSortableColumns(){
    return m_strSortableColumns;
  }
  /**
   * check if a column is sortable.
   * @param title_
   * @return boolean
   */
  public boolean containsColumn(String title_){
    if(m_strSortableColumns!=null){
      for (int i = 0; i < m_strSortableColumns.length; i++) {
        if(m_strSortableColumns[i].equals(title_)){
          return true;
        }
      }
    }
    return false;
  }

  public int[] getSortIndexs(){
    if(m_oTableSorter!= null){
      return m_oTableSorter.getSortIndexs();
    }
    return null;
  }
  /**
   * remove all child components and release the sorter and sortable columns.
   */
  public void clear(){
    // After this the sorter is gone, so getModel, setModel and getValueAt fall back to JTable
    // behaviour while setValueAt fails.
    this.removeAll();
    m_oTableSorter=null;
    m_strSortableColumns=null;
  }
}
