/*
 * Provides a table column whose cells show a combo box offering "xpath", "beanShell" and "others".
 * The constructor installs a DefaultCellEditor wrapping the inner combo on the given column. This
 * object's renderer and editor methods return that same combo for every row. Item listeners
 * attached when the editor component is requested pass selection changes to
 * typeName_itemStateChanged, which prints the current selection to standard output.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.WfComboBox;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class ComboBoxColumn extends WfComboBox implements TableCellRenderer,TableCellEditor,ActionListener{
	JTable table ;
	WfComboBox combo;
	String[] obj = { "xpath", "beanShell", "others" };
   public   ComboBoxColumn(JTable table,int column)
    {
	  this.table=table;
      combo   =   new WfComboBox(obj);
      // These flags are set on this outer component, not on the inner combo that is returned for
      // display.
      this.setEditable(true);   
      this.setEnabled(true);
      TableColumnModel    columnModel     =   table.getColumnModel();
      TableColumn         tableColumn     =   columnModel.getColumn(column);
      // The column editor wraps the same combo the renderer returns, so rendered and edited cells
      // share one instance and its selection.
      tableColumn.setCellEditor(new DefaultCellEditor(combo));
  }
   public Component getTableCellRendererComponent(JTable table, Object   value, boolean isSelected,boolean   hasFocus , int   row,int   column)
    {       
      // The cell value is ignored, so every row shows whatever the combo currently holds.
      return   combo;
  }
  
   
   public void typeName_itemStateChanged(ItemEvent e) {
	       // Events whose item text is empty are skipped.
	       if (!e.getItem().toString().equals("")){
	         System.out.println(combo.getSelectedItem().toString()+"======================");
	       } 
	     }

	
	
	
	
	 public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected,
				int row, int column) {combo.setEditable(true);   
	     combo.setEnabled(true);
	     combo.isEditable();
	     combo.isEnabled() ;
	     // Each call adds another listener to the shared combo, so listeners build up across
	     // edits.
	     combo.addItemListener(new ItemListener()
	     {
	    	          public void itemStateChanged(ItemEvent e)
	          {
	               typeName_itemStateChanged(e);
	          }
	     });
	    return combo;
	}


	@Override
	public void addCellEditorListener(CellEditorListener arg0) {
		
	}


	@Override
	public void cancelCellEditing() {
		
	}


	@Override
	public Object getCellEditorValue() {
		// With no selection, getSelectedItem returns null and toString throws.
		return combo.getSelectedItem().toString();
	}


	@Override
	public boolean isCellEditable(EventObject arg0) {
		// Returning false for every event keeps a table using this editor from starting an edit.
		return false;
	}


	@Override
	public void removeCellEditorListener(CellEditorListener arg0) {
		
	}


	@Override
	public boolean shouldSelectCell(EventObject arg0) {
		return false;
	}


	@Override
	public boolean stopCellEditing() {
		return false;
	}
	 
}
