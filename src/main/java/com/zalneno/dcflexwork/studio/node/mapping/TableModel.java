/*
 * A two-column table model in which only the second column is editable. Checking a row adds the
 * matching entry of the constructor's list to a selection list, then pushes that selection to the
 * MappingLeftTable through updateTab1. listData resets every row to unchecked, then rechecks the
 * rows whose list entry equals a string in the supplied list.
 */
package com.zalneno.dcflexwork.studio.node.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

class TableModel extends DefaultTableModel {  
	 public TableModel(List list,MappingLeftTable mt) {  
	     this.list= list;  
	     this.mt=mt;
	 }  
	 private MappingLeftTable mt=null; 
	 private List list = new ArrayList();                    
	/**
	 * Entries of list whose rows are checked; read through getSelecList.
	 */
	private List array=new ArrayList();
	 private static final String[] columnNames = { 
		 "可选择的参与映射的serviceId","参数值"};  
	 public List getSelecList(){
		 return array;
	 }
	 public boolean isCellEditable(int row, int col) { 
		 
		 if( col == 1){
		     return true;    
		 }
	  return false; 
	 } 
   
	 public Class getColumnClass(int c) { 
	  return getValueAt(0, c).getClass(); 
	 } 

	  
	 public void setValueAt(Object value, int row, int col) { 
		 	
	  if ( col < 0){  
		  return ;  
	  } 
	  
	  if( value instanceof Boolean){
		  
		  if( (this.dataVector.size()==0))
		  {
			  return ;
		  }
			  Object dataVector = this.dataVector.get(row);  
			  Vector data = (Vector)dataVector;  
			  
			  if( col == 1){
				  data.set(col, value);  
			  }
			  
			  fireTableCellUpdated(row,col);  
			  
			  Boolean boo= (Boolean)value;
			 
			  // The row index is also the index into list, so data rows and list must be in the
			  // same order.
			  if(list!=null&&boo)
			  {
				  array.add(list.get(row));
				  // Passing through a HashSet drops duplicates, e.g. checking the row for "a"
				  // twice leaves one "a"; the order of entries is not kept.
				  Set set=new HashSet();
				  set.addAll(array);
				  array.clear();
				  array.addAll(set);
				 mt.updateTab1(array);
				 
			  }else if(list!=null&&!boo)
			  {
				  Object obj=list.get(row);
				  for(int i=0;i<array.size();i++)
				  {
					  // Only the first equal entry is removed, which is enough because adds never
					  // leave duplicates.
					  if(array.get(i).equals(obj))
					  {
						  array.remove(i);
						  mt.updateTab1(array);
						
						  break;
					  }
				  }
				  
			  }
		  
		  }
	  }

	
	 public String getColumnName(int col){
		 
		 if( col < columnNames.length && col >= 0)               
			  return columnNames[col];        
			 
			 return ""; 
		}
	    
	 
	 /* (non-Javadoc) 
	 * @see javax.swing.table.TableModel#getColumnCount() 
	 */ 
	 public int getColumnCount(){ 
	  return columnNames.length; 
	 } 
	  
	 public Vector getVector(){
		 
		 return super.dataVector;
	 }
	 
	 public void listData(List datataget)
	 {	 
		 super.fireTableDataChanged();
		 if(datataget==null)return;
		 // Unchecking each row first also empties the selection list through the remove path,
		 // before the matching rows are checked again.
		 for(int j=0;j<list.size();j++)
			 setValueAt(new Boolean(false), j, 1);
		 for(int i=0;i<datataget.size();i++)
		 {	String src= (String)datataget.get(i);
		 
				 for(int j=0;j<list.size();j++)
				 {
					 String tar=(String)list.get(j);
					 if(src.equals(tar))
					 {
						 setValueAt(new Boolean(true), j, 1);
					 }
				 }
		 }
	 }
	}
