/*
 * A JTable that applies a shared font and header styling. It records row selections into a
 * WfTableModel when the mouse is released, and it relays every selection change to one optional
 * ActionListener. Only the label constructor calls initTable, which turns off column reordering,
 * installs an empty DefaultTableModel, sets single selection and registers the table as its own
 * mouse listener. Within this class, that registration is what makes mouseReleased run.
 */
package com.zalneno.dcflexwork.client.gui.swing.table;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class WfTable extends JTable implements MouseListener{
  protected Object m_oComponentLabel = "kkk";

  public WfTable() {
    setFont(GlobalResource.DEFAULT_FONT);
    getTableHeader().setBackground(new Color(202,228,248));
    getTableHeader().setFont(new Font("宋体", Font.PLAIN, 12));
  }

  public WfTable(int rows, int columns) {
    super(rows, columns);
    setFont(GlobalResource.DEFAULT_FONT);
    getTableHeader().setBackground(new Color(202,228,248));
    getTableHeader().setFont(new Font("宋体", Font.PLAIN, 12));
  }

  public WfTable(TableModel tableModel) {
    super(tableModel);
    setFont(GlobalResource.DEFAULT_FONT);
    getTableHeader().setBackground(new Color(202,228,248));
    getTableHeader().setFont(new Font("宋体", Font.PLAIN, 12));
  }

  /**
   * Unlike the other constructors, this one leaves the header background at its default.
   */
  public WfTable(Object[][] data, Object[] columnNames) {
    super(data, columnNames);
    setFont(GlobalResource.DEFAULT_FONT);
    getTableHeader().setFont(new Font("宋体", Font.PLAIN, 12));
  }

  public WfTable(TableModel tableModel, TableColumnModel tableColumnModel) {
    super(tableModel, tableColumnModel);
    setFont(GlobalResource.DEFAULT_FONT);
    getTableHeader().setBackground(new Color(202,228,248));
    getTableHeader().setFont(new Font("宋体", Font.PLAIN, 12));
  }

  public WfTable(TableModel tableModel, TableColumnModel tableColumnModel,
                 ListSelectionModel listSelectionModel) {
    super(tableModel, tableColumnModel, listSelectionModel);
    setFont(GlobalResource.DEFAULT_FONT);
    getTableHeader().setBackground(new Color(202,228,248));
    getTableHeader().setFont(new Font("宋体", Font.PLAIN, 12));
  }

  public WfTable(Object _label) {
    super();
    m_oComponentLabel = _label;
    initTable();
    getTableHeader().setBackground(new Color(202,228,248));
  }

  protected void initTable() {
    JTableHeader oHeader = this.getTableHeader();
    oHeader.setReorderingAllowed(false);
    setModel(new DefaultTableModel());
    setIntercellSpacing(new Dimension(0, 0));
    setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setColumnSelectionAllowed(false);

    this.addMouseListener(this);
  }

  public void mouseClicked(MouseEvent _event) {
  }

  public void mouseEntered(MouseEvent _event) {
  }

  public void mouseExited(MouseEvent _event) {
  }

  public void mousePressed(MouseEvent _event) {
  }

  /**
   * Exactly one selected row stores a single index. Otherwise an index array is stored only when
   * the modifiers equal a plain left button with no Shift or Ctrl, so a plain click with nothing
   * selected stores an empty array. Indexes are view rows as JTable reports them.
   */
  public void mouseReleased(MouseEvent _event) {
    int iCount = this.getSelectedRowCount();
    if (iCount == 1) {
      saveSelectedRowIndex(this.getSelectedRow());
    }
    else {
      if (_event.getModifiers() == InputEvent.BUTTON1_MASK) {
        int[] iIndexes = this.getSelectedRows();
        saveSelectedRowIndexes(iIndexes);
      }
    }
  }

  /**
   * Does nothing unless getModel() returns a WfTableModel. A subclass that overrides getModel
   * decides which model receives the index.
   */
  protected void saveSelectedRowIndex(int _index) {
    TableModel oModel = getModel();
    if (oModel != null && oModel instanceof WfTableModel) {
      ( (WfTableModel) oModel).setSelectedRowIndex(_index);
    }
  }

  protected void saveSelectedRowIndexes(int[] _indexes) {
    TableModel oModel = getModel();
    if (oModel != null && oModel instanceof WfTableModel) {
      ( (WfTableModel) oModel).setSelectedRowIndexes(_indexes);
    }
  }

  /**
   * Holds at most one listener: addValueChanged replaces any previous one and removeValueChanged
   * drops it.
   */
  ActionListener m_ActionListener = null;
  public void addValueChanged(ActionListener e) {
    m_ActionListener = e;
  }
  public void removeValueChanged() {
    m_ActionListener = null;
  }
  void valueChangedProcess() {
    if(m_ActionListener!=null){
      ActionEvent e = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"SELECTED");
      m_ActionListener.actionPerformed(e);
    }
  }

  /**
   * Removes child components and the value-change listener; the model and its rows are untouched.
   */
  public void clear(){
    this.removeAll();
    m_ActionListener=null;
  }

  /**
   * Runs JTable's own selection handling first, then fires an ACTION_PERFORMED event with command
   * "SELECTED". This happens for every selection event, including those sent while a selection is
   * still adjusting.
   */
  public void valueChanged(ListSelectionEvent e){
    super.valueChanged(e);
    valueChangedProcess();
  }

}
