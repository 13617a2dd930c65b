/*
 * Check-box table model for MappingLeftTable with service ids in column 0 and an editable Boolean
 * in column 1. Row i is tied to list.get(i). Ticking a row adds its id to array, removing
 * duplicates, and unticking removes it; each change sends array to MappingLeftTable.updateTab1.
 * Any number of rows can be ticked at once.
 */
package com.dc.esb.monitor.mapping.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * serviceid选择对象
 * 
 */
class  TableModel  extends DefaultTableModel {  
		 //继承DefaultTableModel ，实现CheckBox 列表
		private MappingLeftTable mt = null;
		private List list =new ArrayList();
		private List array =new ArrayList();//用来存放选择的serviceId
		private static final String columnNames[] = {"可选择的参与映射的serviceId", "参数值"};
		public TableModel (List list ,MappingLeftTable mt){
			this.list = list;
			 this.mt = mt;
		}
		public List getSelecList(){
			return array;
		}
	 
	 public boolean  isCellEditable (int row, int col)  {  
	  if (col == 1)  
	   return true;  
	  else  
	   return false;  
	 }  
	 /**
	  * Reads row 0, so it throws while the model has no rows.
	  */
	 public Class  getColumnClass(int c)  {  
	  return getValueAt(0, c).getClass();  
	 }  
	 //记录选中的serviceId放到Array
	 public void setValueAt (Object value , int row, int col)  {  
	  // Only Boolean values are stored or tracked; with no rows the call does nothing.
	  if ((col >= 0) && (value instanceof Boolean))  {  
	  	if(dataVector.size()==0)	return;
	  	Vector data = (Vector)dataVector.get(row);  
	   if (col == 1)  
	   {  
			//变成选中的vector
	    data.set(col, value);  
	   }  
	   fireTableCellUpdated(row, col);
	   Boolean boo = (Boolean)value;
	   if(list!=null&&boo){
	   	array.add(list.get(row));//把选择的值放到Selecte集合
		Set set = new HashSet();
	   	// The HashSet removes duplicates but loses order, so array follows the set's iteration
	   	// order, not the order of the ticks.
	   	set.addAll(array);//把选择的值放到Selecte集合,去除相同的
	   	array.clear();
	   	array.addAll(set);
	   	//更新已选择的表格
	   	mt.updateTab1(array);
	   	return;
	   }
	   if(list!=null&&!boo){
	   	//除去已经选中的项
			Object obj =list.get(row);
	   	// Only the first equal entry is removed, which is enough because duplicates were removed
	   	// on add; unticking an id not in array leaves the lower table untouched.
	   	for(int i=0;i<array.size();i++){
	   		if(array.get(i).equals(obj)){
		   		array.remove(i);
	   			mt.updateTab1(array);
		   		return;
	   		}
	   	}
	   }
	  }  
	 }  
	

	 public String  getColumnName(int col)  
	 {  
	  return col<columnNames.length && col >=0 ? columnNames[col] : "";  
	 }  
	 public int  getColumnCount()  
	 {  
	  return columnNames.length;  
	 }  
	 //返回当前的dataVector
	 public Vector getVector(){
		return dataVector;
	}
	 //提供方法更新Table数据
	 public void listData(List datataget){
	 	
	 		// Unticks every row, then ticks each row whose id equals an entry of datataget; for
	 		// example list [a,b] and datataget [b] leaves row 1 ticked and array [b]. With null it
	 		// only fires the change event.
	 		fireTableDataChanged();
	 		if(datataget == null ){
	 			return ;
	 		}	
	 		//先全部设置为false
	 		for(int j=0;j<list.size();j++){
	 				setValueAt(new Boolean(false),j,1);
	 		}	
	 			for(int i=0;i<datataget.size();i++){
	 				String  src =  (String)datataget.get(i);
	 				for(int j=0;j<list.size();j++){
	 					String  tar =  (String)list.get(j);
		 				if(src.equals(tar)){
		 					setValueAt(new Boolean(true),j,1);
	 					
		 				}
	 				}
	 			}
	 			
	 	}

 }
