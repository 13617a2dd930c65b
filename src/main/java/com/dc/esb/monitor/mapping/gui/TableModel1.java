/*
 * Single-choice variant of TableModel for MappingRightTable. Writing a Boolean to any row first
 * clears column 1 in every row, then stores the value in the given row, so at most one row is
 * ticked. array holds at most that row's id and is sent to MappingRightTable.updateTab1 after each
 * change.
 */
package com.dc.esb.monitor.mapping.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * serviceid单选对象
 * 
 */
class  TableModel1  extends DefaultTableModel {  
		 //继承DefaultTableModel ，实现CheckBox 列表
		private MappingRightTable mt = null;
		private List list =new ArrayList();
		private List array =new ArrayList();//用来存放选择的serviceId
		private static final String columnNames[] = {"可选择的参与映射的serviceId", "参数值"};
		public TableModel1 (List list ,MappingRightTable mt){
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
	 public Class  getColumnClass(int c)  {  
	  return getValueAt(0, c).getClass();  
	 }  
	 //记录选中的serviceId放到Array
	 public void setValueAt (Object value , int row, int col)  {  
	  if ((col >= 0) && (value instanceof Boolean))  {  
	  	if(dataVector.size()==0)	return;
	  	//先把所有行的选择置为false，只允许单选
	  	for(int i=0;i<dataVector.size();i++){
	  		Vector data = (Vector)dataVector.get(i);  
	  		data.set (1, new Boolean(false));  
	  		fireTableCellUpdated(	i, 1);
	  	}
	  		Object obj  = dataVector.get(row);
	  		Vector data = (Vector)obj;
	  	
	   if (col == 1)  
	   {  
			//变成选中的vector
	    data.set(col, value);  
	   }  
	   fireTableCellUpdated(row, col);
	   Boolean boo = (Boolean)value;
	   if(list!=null&&boo){
		   array.clear();
	   	array.add(list.get(row));//把选择的值放到Selecte集合
		// With at most one element in array, the HashSet pass changes nothing.
		Set set = new HashSet();
	   	set.addAll(array);//把选择的值放到Selecte集合,去除相同的
	   	array.clear();
	   	array.addAll(set);
	   	//更新已选择的表格
	   	mt.updateTab1(array);
	   	return;
	   }
	   if(list!=null&&!boo){
	   	//除去已经选中的项
			list.get(row);
			  // Every untick empties the selection, since no other row can still be ticked after
			  // the clearing loop.
			  array.clear();
	   	mt.updateTab1(array);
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
	 	
	 		// Each true write clears the others, so when datataget matches several ids only the
	 		// last one matched stays ticked: list [a,b,c] with datataget [a,c] ends with row 2
	 		// ticked and array [c].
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
