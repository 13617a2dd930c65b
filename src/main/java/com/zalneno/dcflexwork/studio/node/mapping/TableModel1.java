/*
 * A single-choice version of the two-column model. Checking a row first unchecks every row, so at
 * most one list entry is selected. That one-element selection is pushed to the MappingRightTable
 * through updateTab1. Unchecking any row empties the selection.
 */
package com.zalneno.dcflexwork.studio.node.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

class TableModel1 extends DefaultTableModel{  
	 public TableModel1(List list,MappingRightTable mt) {  
	     this.list= list;  
	     this.mt=mt;
	 }  
	 private MappingRightTable mt=null; 
	 private List list = new ArrayList();                    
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
		  // 单选：先清除所有行的选中状态
		  for(int i=0;i<this.dataVector.size();i++){
			  // Column 1 of every row is reset whatever col was passed, and each reset fires its
			  // own cell update.
			  Vector  data = (Vector)this.dataVector.get(i);
			  data.set(1, new Boolean(false)); 
			  fireTableCellUpdated(i,1);  
		  }
			  Object dataVector = this.dataVector.get(row);  
			  Vector data = (Vector)dataVector;  
			  
			  if( col == 1){
				  data.set(col, value);  
			  }
			  
			  fireTableCellUpdated(row,col);  
			  
			  Boolean boo= (Boolean)value;
			 
			  if(list!=null&&boo)
			  {
				  // Clearing before the add keeps exactly the one checked entry; the HashSet pass
				  // below cannot change a single element.
				  array.clear();
				  array.add(list.get(row));
				  Set set=new HashSet();
				  set.addAll(array);
				  array.clear();
				  array.addAll(set);
				 mt.updateTab1(array);
				
			  }else if(list!=null&&!boo)
			  {
				  list.get(row);
				
						 // The whole selection is cleared, not just this row's entry, since it
						 // never holds more than one entry.
						 array.clear();
						  mt.updateTab1(array);
				  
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
		 // Each true call below unchecks all other rows, so when several strings match, the last
		 // match in datataget order wins. With datataget ["x","y"] and list ["y","x"], row 1 is
		 // checked for "x", then row 0 for "y", leaving only row 0 checked.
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
