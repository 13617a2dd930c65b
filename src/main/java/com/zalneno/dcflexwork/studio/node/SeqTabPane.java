/*
 * Shows a process node's transitions in a scrollable table backed by a NodeTranTableModel, which
 * is built from the definition, the node and the condition flag. myInit installs the model, adds
 * the button and combo columns for condition nodes, and then sets minimum widths for columns
 * looked up by their header text. Accessors expose the node, the model, the flag and the table.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.WfPanel;
import com.zalneno.dcflexwork.client.gui.swing.WfScrollPanel;
import com.zalneno.dcflexwork.client.gui.swing.table.WfTable;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class SeqTabPane extends WfPanel {
	BorderLayout borderLayout1 = new BorderLayout();
	JScrollPane jScrollPane1 = new WfScrollPanel();
	NodeTranTableModel model = null;
	JTable tb = new WfTable();
	private Node node = null;
	ProcessDefinition pd = null;
	boolean condition = true;
	/**
	 * Construct the panel
	 */
	public SeqTabPane(ProcessDefinition pd, Node node, boolean condition) {
		super(1);
		try {
			this.pd = pd;
			this.node = node;
			this.condition = condition;
			// The model is created before jbInit and myInit, because myInit installs it on the
			// table.
			model = NodeTranTableModel.getModel(pd, node, condition);
			jbInit();
			myInit();
		}
		catch(Exception exception){
			exception.printStackTrace();
		}
	}
	
	/**
	 * Component initialization
	 * @throws Exception 
	 */
	private void jbInit() throws Exception  {
		setLayout(borderLayout1);
		add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(tb);
	}
	
	private void myInit() {
		tb.setModel(model);
		/**仅当为条件迁移(节点类型12)时才使用表达式按钮*/
		if(node.getType() == 12&&condition){
			ButtonColumn bc = new ButtonColumn(tb, 4);
			ComboBoxColumn cbc = new ComboBoxColumn(tb,2);
		}
		
		initTable();	// 调整表格的显示风格
		
		MainFrame mf = MainFrame.mf;
		if(MainFrame.m_nCurrWSRight == 1 || MainFrame.m_nCurrWSRight == 3){
		}
	}
	
	/**
	 * 调整表格的显示风格
	 */
	private void initTable(){
		// JTable.getColumn throws IllegalArgumentException when no column has the given header. If
		// the model lacks one of these five names, the exception reaches the constructor's catch
		// block and the remaining widths are not set.
		model.listData(model.getItems());
		tb.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		TableColumn tbname = tb.getColumn("节点名称");
		tbname.setMinWidth(30);
		TableColumn tbcheck = tb.getColumn("连线");
		tbcheck.setMinWidth(15);
		TableColumn tbtype = tb.getColumn("类型");
		tbtype.setMinWidth(40);
		TableColumn tbchange = tb.getColumn("更改表达式");
		tbchange.setMinWidth(40);
		TableColumn tbexpr = tb.getColumn("表达式");
		tbexpr.setMinWidth(150);
	}
	
	public void setComponentEnableState(boolean enableState){
	}
	
	public Node getNode() {
		return node;
	}

	public NodeTranTableModel getModel() {
		return model;
	}
	public boolean isCondition() {
		return condition;
	}
	public JTable getTb() {
		return tb;
	}
	/**
	 * Replaces only the field; the table keeps the model installed in myInit unless the caller
	 * also calls tb.setModel.
	 */
	public void setModel(NodeTranTableModel model) {
		this.model = model;
	}
	
}
