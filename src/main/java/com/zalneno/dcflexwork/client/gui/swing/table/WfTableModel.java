/*
 * A DefaultTableModel that also stores selection state written by WfTable, plus string lists for
 * invisible columns, database column names and declared column types. Selection fields are plain
 * holders: nothing here checks them against the current row count. getColumnClass reads the
 * declared types so that columns marked "int" report Integer.
 */
package com.zalneno.dcflexwork.client.gui.swing.table;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class WfTableModel extends DefaultTableModel{
  /**
   * -1 and null mean no selection, the values clearAllSelection restores.
   */
  protected int m_iSelectedRowIndex = -1;
  protected int[] m_iSelectedRowIndexes = null;
  protected String[] m_strInvisibleColumnIndexes = new String[0];

  protected String[] m_strColumnNames = null;

  public WfTableModel() {
    super();
  }

  public WfTableModel(Object[] _columnNames,int _numRows) {
    super(_columnNames,_numRows);
  }

  public WfTableModel(Vector _data,Vector _columnNames) {
    super(_data,_columnNames);
  }

  /**
   * Delegates to getRowsValue with the last stored multi-row selection, which may be null.
   */
  public Vector getCurrentSelectedRowsValue(){
    return getRowsValue(m_iSelectedRowIndexes);
  }

  public void setSelectedRowIndex(int _index){
    m_iSelectedRowIndex = _index;
  }
  public void setSelectedRowIndexes(int[] _indexes){
    m_iSelectedRowIndexes = _indexes;
  }

  public int getSelectedRowIndex(){
    return m_iSelectedRowIndex;
  }
  public int[] getSelectedRowIndexes(){
    return m_iSelectedRowIndexes;
  }

  public void setInvisibleColumnIndexes(String[] _indexs){
    m_strInvisibleColumnIndexes = _indexs;
  }
  public String[] getInvisibleColumnIndexes(){
    return m_strInvisibleColumnIndexes;
  }

  public void clearAllSelection(){
    m_iSelectedRowIndex = -1;
    m_iSelectedRowIndexes = null;
  }

  public void removeAllRows(){}

  public Object getRowValueAtId(int _rowIndex){
    return null;
  }

  public Object getRowValueAt(int _rowIndex,String _sDbTableName){
    return null;
  }

  public void setRowValueAt (String _strValue,int _iRow,String _strDBTableName){}

  public Vector getRowsValue(int[] _indexes){return null;}
  public Vector getRowsValue_clone(int[] _indexes){return null;}

  public void removeRowAndData(int row){}

  public void setDBColumnsName(String[] _dbColumns){
    m_strColumnNames = _dbColumns;
  }
  public String[] getDBColumnsName(){
    return m_strColumnNames;
  }

  /**
   * Empties the row vector in place, then calls removeAllRows so an override can clear its own
   * data.
   */
  public void clear(){
   Vector vData = this.getDataVector();
    vData.clear();
    vData = null;
    this.removeAllRows();
  }
  protected String[] m_strColumnTypes = null;
  /**
   * Types are matched to columns by index and "int" is case-insensitive. With types {"INT", ""},
   * column 0 reports Integer and column 1 falls back to the superclass. Columns past the array's
   * end, or when no types are set, also fall back.
   */
  public Class getColumnClass(int columnIndex){
    if(m_strColumnTypes==null||columnIndex>=m_strColumnTypes.length||m_strColumnTypes[columnIndex].equals("")){
      return super.getColumnClass(columnIndex);
    }
    if(m_strColumnTypes[columnIndex].toLowerCase().equals("int")){
      Integer iType  =new Integer(1);
      return iType.getClass();
    }else{
      return super.getColumnClass(columnIndex);
    }
  }
  public void setColumnTypes(String[] _typs){
    m_strColumnTypes=_typs;
  }

}
