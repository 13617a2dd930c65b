/*
 * Lists every mapping service id, sorted, in a check-box table backed by TableModel1, which lets
 * only one id be ticked at a time. The ticked id is copied into a one-column table underneath. The
 * constructor fetches the ids, stacks a search bar, the selection table and the copy table in a
 * GridBagLayout, then pre-ticks the ids found for this node's id under "xml_map" in
 * ProcessDefinition's map. The search button cycles through the ids that contain the typed text.
 * Selecting a row in the lower table selects and scrolls to the same id in the upper table.
 */
package com.dc.esb.monitor.mapping.gui;

import com.dc.esb.monitor.mapping.data_info.Node;
import com.dc.esb.monitor.mapping.server.ProcessDefinition;
import com.dc.esb.monitor.mapping.web.IDataSupplier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class MappingRightTable extends JPanel {
	private JScrollPane jf = new JScrollPane();
	private JTable tb = null;
	/**
	 * Sorted ids from getAllServiceId, passed by reference to TableModel1; row i of tb holds
	 * list.get(i) because the constructor adds rows in list order.
	 */
	private List list =new ArrayList();
	private TableModel1 model = null;
	private List selectList 	=new ArrayList();
	private Node node = null;
	private List findList = new ArrayList();
	JPanel jPanel1 = new JPanel();
	JLabel jLabel1 = new JLabel("元数据查询");
	JTextField jTextField1 = new JTextField();
	JButton jButton2 = new JButton("查询");
	JPanel jPanel2 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JTable jTable1 = new JTable();
	JPanel jPanel3 = new JPanel();
	JScrollPane jScrollPane2 = new JScrollPane();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	TitledBorder titledBorder1 = new TitledBorder("");
	TitledBorder titledBorder2 = new TitledBorder("");
	TitledBorder titledBorder3 = new TitledBorder("");
	
	/**
	 * Last search text, compared ignoring case; index counts button presses since key last changed
	 * and picks the next match modulo the match count.
	 */
	private String key ="";
	private int index = 0;
	private final String tableColumSelect[] = { "参与映射的serviceid"};
	/**
	 * Lower table showing the ids currently ticked in the model; it is rewritten only through
	 * updateTab and updateTab1.
	 */
	JTable jTable2 =  new JTable(new DefaultTableModel(tableColumSelect,0));
			

	public MappingRightTable(Node node) {
		this.node =node;
		this.setLayout(gridBagLayout3);
		list = getAllServiceId();
		model = new TableModel1(list,this);
		tb = new JTable(model);
		jf.getViewport().add(tb);
		jf.getViewport().setBackground(Color.white);
		jPanel2.setLayout(borderLayout1);
		jPanel2.add(jf,BorderLayout.CENTER);
		jPanel2.setBorder(titledBorder2);
		jPanel3.setLayout(new BorderLayout());
		jScrollPane2.getViewport().add(jTable2);
		jPanel3.add(jScrollPane2);
		jPanel3.setBorder(titledBorder3);
		jPanel1.setLayout(gridBagLayout1);
		jPanel1.add(jTextField1, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 7, 10, 0), 225, 11));
		jPanel1.setBorder(titledBorder1);
		jPanel1.add(jButton2, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 25, 10, 43), 0, 0));
		jPanel1.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, -10, 10, 0), 44, 14));
		this.add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0));
		this.add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 25), 524, 136));
		this.add(jPanel3, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 64, 64));
		ListSelectionModel selectionMode = jTable2.getSelectionModel();
		selectionMode.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				table_valueChanged();
			}	
			
		});
		tb.setSelectionBackground(Color.BLUE);
		jButton2.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent e) {
				btnFind_actionPerformed(e);
				
				
			}
			
		});
		jButton2.setMnemonic(114);
		// With no ids the table stays empty and no pre-selection runs.
		if(list.size() ==0 ){
			
			return ;
		}
		
			for(int i= 0;i<list.size();i++){
				// TableModel1.getColumnClass reads row 0, so the Boolean in column 1 is what makes
				// that column render as a check box.
				model.addRow(new Object[]{list.get(i),new Boolean(false)});
				}
			List service = new ArrayList();
			// Called before the static map is read; its return value is not used.
			ProcessDefinition.getInstance();
			HashMap map = ProcessDefinition.getM_pdHashMap();
			if(map.containsKey("xml_map")){
				HashMap hash = (HashMap)map.get("xml_map");
				// The node id is turned into a String key; the stored entry is a list whose
				// element at index 1 is the list of service ids to tick.
				if(hash.containsKey(node.getId()+"")){
					List list = (List)hash.get(node.getId()+"");
					service =	(List)list.get(1);
				}
				// Also runs with the empty list when the node has no entry, which unticks every
				// row and empties the lower table.
				model.listData(service);
				
			}
			
		}
	/**
	 * Selects and scrolls to the first upper-table row equal to the id selected below; with no
	 * selection (row -1, as while rows are being removed) or no equal row, nothing happens.
	 */
	public void table_valueChanged(){
		int row = jTable2.getSelectedRow();
		if(row>=0){
		String selectName =(String) jTable2.getValueAt(row, 0);
		for(int i =0;i<model.getRowCount();i++){
			String str = (String)tb.getValueAt(i, 0);
			if(str.equals(selectName)){
				tb.setRowSelectionInterval(i,i);
				tb.scrollRectToVisible(tb.getCellRect(i,0,true));
				return;
			}
		}
		
			
		
		
		}
	}
	/**
	 * Case-insensitive substring search over a fresh copy of the ids. The same text as the
	 * previous search keeps findList and index, so repeated presses step through the same matches.
	 * New text resets both. Empty text shows a prompt and returns findList unchanged.
	 */
	private List find(String str){
				
		if(str == null || str.equals("")){
			JOptionPane.showMessageDialog(MappingFrame.mf, "请输入要查询的关键字");
			return findList;
		}else{
			if (!(str.equalsIgnoreCase(key))) {//key不相同 新查询查询
				findList.clear();
				key = str;
				index = 0;
		
				List list = getAllServiceId();
				for (int i = 0; i < list.size(); i++) {
					String name = (String) list.get(i);
					if (name.toLowerCase().contains(str.toLowerCase())) {
						findList.add(name);
					}
				}
				if (findList.size() == 0) {
					JOptionPane.showMessageDialog(MappingFrame.mf,"没有可以匹配的可选项");
					return findList;
				}
			}
		}
		return findList;
		
		
	}
	public void btnFind_actionPerformed(ActionEvent e) {
		List tempList = find(jTextField1.getText());
		
		if(tempList == null || tempList.size()==0){
			return;
		}
		// index is used, then incremented; with 3 matches, presses 0,1,2,3 select matches 0,1,2,0.
		String selectName = (String)tempList.get((index++)%tempList.size());
		for (int i = 0; i < model.getRowCount(); i++) {
			String str = (String) tb.getValueAt(i, 0);
			if (str.equals(selectName)) {
				tb.setRowSelectionInterval(i, i);
				tb.scrollRectToVisible(tb.getCellRect(i, 0, true));
				break;
			}
		}
		
		

		
	}
		/**
		 * A null result from the supplier also ends in the catch, because sorting null throws, so
		 * the method returns a list whenever MappingFrame.mf is set.
		 */
		private List  getAllServiceId (){
		List list =new ArrayList();
		IDataSupplier supplier = MappingFrame.mf.getDsImp();
		try {
			list = supplier.getAllMappingService();
			Collections.sort(list);
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList();
		}
		return list;
	}
	/**
	 * listData already rewrites the lower table through TableModel1 callbacks; the rows added here
	 * then replace that content with the whole given list.
	 */
	public void updateTab(List list){
		model.listData(list);
		DefaultTableModel ml = (DefaultTableModel)jTable2.getModel();
		// No increment: row 0 is removed until the row count reaches 0.
		for(int i=0;i<ml.getRowCount();){
			ml.removeRow(0);
		}
		for(int i = 0; i < list.size();i++){
			ml.addRow(new Object[]{list.get(i)});
			
		}	
	}
	/**
	 * 只更新表格
	 *
	 */
	public void updateTab1(List list){
		// TableModel1.setValueAt calls this on every tick change; it leaves the model alone, since
		// calling listData here would re-enter setValueAt.
		DefaultTableModel ml = (DefaultTableModel)jTable2.getModel();
		for(int i=0;i<ml.getRowCount();){
			ml.removeRow(0);
		}
		for(int i = 0; i < list.size();i++){
			ml.addRow(new Object[]{list.get(i)});
			
		}	
	}
	public List getSelectList(){
	
		if(model ==null ){
			 return selectList;
		}
		// Returns the model's live selection list, the same object TableModel1 keeps mutating.
		selectList = model.getSelecList();
		return selectList;
		
		
	}
	public TableModel1 getModel() {
		return model;
	}
	/**
	 * 清空选中的数据
	 *
	 */
	public void clearSelectData(){
		// Passing an empty list unticks every row and clears the lower table through the model's
		// callbacks.
		List list =new ArrayList();
		model.listData(list);
	}

}
