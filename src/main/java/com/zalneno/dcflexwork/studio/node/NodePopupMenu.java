/*
 * Builds the right-click menu for a node or drawing area from a mouse event and handles its
 * actions. The flag decides the first entry, and setItemEnable enables entries from the clicked
 * component, the static MainFrame rights fields and the shared Team clipboard. Copy fills the
 * static Team.listCopyNodeComps with clones of the selection. Paste clones those again into the
 * clicked Team, keeping their relative offsets around the click point. Delete asks for
 * confirmation and goes through MainFrame.pd.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.client.gui.swing.WfMenuItem;
import com.zalneno.dcflexwork.studio.team.Team;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class NodePopupMenu implements ActionListener {

	private JPopupMenu popupMenu;
	private WfMenuItem createItem;
	private WfMenuItem deleteItem;
	private WfMenuItem propertyItem;
	private WfMenuItem helpItem;
	private WfMenuItem creatVariableItem;
	
	private WfMenuItem cutItem;
	private WfMenuItem copyItem;
	private WfMenuItem pasteItem;
    
	private MouseEvent mouseEvent;
	
	/**
	 * Copied from the constructor flag; only values 1 and 2 let setItemEnable turn on copy and
	 * paste.
	 */
	private int showType = 2;
	//创建一个新的 PopupMenu 构造函数
	/**
	 * 
	 * @param _mouseEvent
	 * @param flag 1 嵌套 2 PaneDraw 3 Node上
	 */
	public NodePopupMenu(MouseEvent _mouseEvent,int flag) {
		mouseEvent = _mouseEvent;
		showType = flag;
		popupMenu = new JPopupMenu("PopupMenu");		
		
		// With flag 1 propertyItem stays null, with 2 or 3 createItem stays null, and any other
		// flag leaves both null.
		if(flag == 1){
			createItem = new WfMenuItem("配置子流程");
			popupMenu.add(createItem);
			// 对nodeCreatePopupMenu进行处理
			createItem.addActionListener(this);
		}else if( flag == 2 || flag == 3){      //Node上的右键
			propertyItem = new WfMenuItem("属性");
			popupMenu.add(propertyItem);
			// 对nodeCreatePopupMenu进行处理
			propertyItem.addActionListener(this);
		}
		// Delete, cut, copy, paste and help start disabled and setItemEnable turns some back on;
		// cutItem is built and listened to but never added to the menu.
		deleteItem     = new WfMenuItem("删除");
		deleteItem.setMnemonic('D');
		creatVariableItem = new WfMenuItem("变量");
		cutItem     = new WfMenuItem("剪切");
		cutItem.setMnemonic('T');
		copyItem   = new WfMenuItem("拷贝");
		copyItem.setMnemonic('C');
		pasteItem = new WfMenuItem("粘贴");
		pasteItem.setMnemonic('P');
		helpItem = new WfMenuItem("帮助");
		helpItem.setMnemonic('H');
		popupMenu.add(deleteItem);
		popupMenu.addSeparator();
		popupMenu.add(creatVariableItem);
		popupMenu.addSeparator();
		popupMenu.add(copyItem);
		popupMenu.add(pasteItem);
		popupMenu.addSeparator();
		popupMenu.add(helpItem);
		
		deleteItem.setEnabled(false);
		cutItem.setEnabled(false);
		copyItem.setEnabled(false);
		pasteItem.setEnabled(false);
		helpItem.setEnabled(false);
		
		
		deleteItem.addActionListener(this);
		cutItem.addActionListener(this);
		copyItem.addActionListener(this);
		pasteItem.addActionListener(this);    //为粘贴添加事件
		creatVariableItem.addActionListener(this);     //为变量添加事件
		
		setItemEnable();
		
	}
	
	private void setItemEnable() 
	{
		// Without an event every item keeps its default state.
		if(mouseEvent == null)
		{
			return;
		}
		Component comp = mouseEvent.getComponent();
		// Delete is enabled only for a Node that has a container, then switched off again when
		// m_nCurrWSRight is 1 or 3, or is 2 or 0 while m_nCurrOpen is 0. Example: right 2 with
		// m_nCurrOpen 1 keeps delete enabled.
		if(comp instanceof Node && ((Node)comp).getParentContainer() != null )//null:与是 porieties  还是 popup menu  点击的不同           
		{		
			deleteItem.setEnabled(true);
			  //如果当前处在非工作流程层上次,不能删除节点和流程
			   if( MainFrame.m_nCurrWSRight != 1 )    //在流程层上下层节点不能删除  
			   {
				   if((MainFrame.m_nCurrWSRight == 3)	|| ( (MainFrame.m_nCurrWSRight == 2|| MainFrame.m_nCurrWSRight == 0	) && (MainFrame.m_nCurrOpen == 0 )))
				   {
					   deleteItem.setEnabled(false); 
				   }
			   }else{
				   deleteItem.setEnabled(false);
			   }	
		}
		else
		{
			propertyItem.setEnabled(false);   // 如果不是节点点击右键出现页面，将属性设置灰色
		}
	//只需要在嵌套里的item和PaneDraw里的item激活	统一在的地方进行处理
		if(showType == 1 || showType == 2){			
			if(((Node)comp).getParentContainer() != null )
			{
				copyItem.setEnabled(true);
			}
			if((Team.listCopyNodeComps) != null ){
				if((Team.listCopyNodeComps).size() > 0)
				pasteItem.setEnabled(true);
			}			
		}
	}

	/**
	 * Uses the stored event's component and coordinates, so it needs a non-null event.
	 */
	public void show(){
		popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
	}	
	
	/**
	 * Each menu item is matched against the event source on its own, so exactly the branch for the
	 * clicked item runs.
	 */
	public void actionPerformed(ActionEvent e){		
		ArrayList subList = new ArrayList(); 
		
			if(e.getSource() == deleteItem){//删除节点
				Node deletedNode = (Node)mouseEvent.getSource();
				int type = deletedNode.getType();
				// For type 0, the names from saveSubFlow are joined with commas, skipping nulls.
				// Example: [A, null, B] gives "A,B". If that list is empty, no dialog appears and
				// num stays 0, so the node is deleted straight away.
				if(type == 0){
					subList = MainFrame.mf.saveSubFlow();
					String str = "";
					int num = 0;
					if(subList.size() > 0){
						for(int i = 0; i < subList.size(); i++){
							if(subList.get(i) != null && i < subList.size() - 1){
								str = str + subList.get(i).toString() + ",";
							}
							if(subList.get(i) != null && i == subList.size() - 1){
								str = str + subList.get(i).toString();
							}
						}
						num = JOptionPane.showConfirmDialog((Component)e.getSource(), 
							    						    "确定删除" + ((Node)mouseEvent.getComponent()).getName() + "？" + 
				    		                                "该流程的父流程被以下流程调用:" + str,
							                                "cofirmDialog",JOptionPane.YES_NO_CANCEL_OPTION); 
						((Component)e.getSource()).requestFocus();
					}
				    // JOptionPane.YES_OPTION is 0, so only Yes deletes; No, Cancel and closing the
				    // dialog do not.
				    if(num == 0)	
					    deleteNode(deletedNode);
				}else{
					int i = JOptionPane.showConfirmDialog((Component)e.getSource(), 
				    "确定删除" + ((Node)mouseEvent.getComponent()).getName() + "？",
				    "cofirmDialog",JOptionPane.YES_NO_CANCEL_OPTION); 
			        ((Component)e.getSource()).requestFocus();
			        if(i == 0)	
					    deleteNode(deletedNode);
		        }
			}
			if(e.getSource() == propertyItem){    // 如果是节点显示为属性页面，其他的应该不显示
				Node node = (Node)mouseEvent.getComponent();
				TaskNodePropertyDlg dlg = new TaskNodePropertyDlg(MainFrame.mf, node);				
				dlg.setVisible(true);
				mouseEvent.getComponent().requestFocus();
			}
			if(e.getSource() == creatVariableItem){
				CreateVariable createVar = new CreateVariable(MainFrame.pd);
				
			}
			
			if(e.getSource() == createItem) {
				Node component = (Node)mouseEvent.getComponent();
				
			}
			if(e.getSource() == copyItem) {
				copyNodes();
			}
			if(e.getSource() == pasteItem) {
				pasteNodes();
			}
	}

	
	/**
	 * If any selected node has type 1 or 2, the whole copy is refused with a message. Otherwise,
	 * for showType 1 or 2, the clipboard is emptied by removing index 0 once per entry and then
	 * refilled with clones in selection order.
	 */
	private void copyNodes()
	{ 
		Node node = (Node)mouseEvent.getSource();
		List selNodes = node.getParentContainer().getSelectedNodes();

		//只要开始节点和结束节点选中 就不能拷贝 其他的情况可以拷贝
		int num = selNodes.size();
		Node sub_node = null;
		boolean flag = false ;
		for(int i = 0; i < num; i++){
			sub_node = (Node)selNodes.get(i);
			if(sub_node.getType() == 1 || sub_node.getType() == 2){
				flag = true;
				break;
			}
		}
		if(flag){   //根据相应的类型 弹出对应的提示信息
			JOptionPane.showMessageDialog(MainFrame.mf, "开始节点和/或结束节点不允许拷贝，请重新选择！");
			MainFrame.mf.requestFocus();
			return;
		}
		
		if(showType == 1 || showType == 2)
		{
			int size = Team.listCopyNodeComps.size();
			Object obj = null;
			for(int i = 0 ; i < size ; i++)
			{
				obj = Team.listCopyNodeComps.get(0);				
				Team.listCopyNodeComps.remove(0);
				obj = null;
			}
			
			int sizesel = selNodes.size();
			Node nodesel = null;
			for(int i = 0 ; i < sizesel ; i++)
			{			    
				nodesel = (Node)selNodes.get(i);
				
				Node newnode = nodesel.clone();
				
				Team.listCopyNodeComps.add( newnode);
			}
			
		} 
		return ;
	}
	

	
	/**
	 * Runs only when the event source is a Team. The anchor is the copied node with the smallest
	 * x, and its y is taken with it rather than the smallest y. Example: copies at (100,50) and
	 * (140,20) give anchor (100,50), so the second lands at click plus (40,-30). Each paste clones
	 * again, so the clipboard can be pasted more than once.
	 */
	private void pasteNodes()
	{    
		Node node = (Node)mouseEvent.getSource();
		if (node instanceof Team ) {
			Team target = (Team)node;
			Node nodeSource = null;
			List listCopys = Team.listCopyNodeComps;
			int size = listCopys.size();
			if(size == 0)
				return;
			
			int nMixX = ((Node)listCopys.get(0)).getLocation().x;       //在这里取得的是组件矩形的位置，而不是真正的图标位置
			int nMixY = ((Node)listCopys.get(0)).getLocation().y;
			for(int i = 0 ; i < size ; i++)
			{
				nodeSource = (Node)listCopys.get(i);
				if(nodeSource.getLocation().x < nMixX )
				{
					nMixX = nodeSource.getLocation().x;
					nMixY = nodeSource.getLocation().y;
				}
			}
			Node nodecopy = null;
			Node newnode = null;
			int offX = 0 ;
			int offY = 0 ;
			for(int i = 0 ; i < size ; i++)
			{
				nodecopy = (Node)listCopys.get(i);	
				newnode = nodecopy.clone( );	
				
				newnode.setParentContainer(target);
				offX =  newnode.getX() - nMixX;
				offY =  newnode.getY() - nMixY;
				newnode.setLocation(mouseEvent.getX() + offX ,mouseEvent.getY() + offY);
							
				target.add(newnode, true );
				
				target.repaint();
			}
		} 
		return ;
	}
	
	/**
	 * Any exception is printed and swallowed; if deleteNode throws, the selection is not cleared
	 * and no repaint happens.
	 */
	public void deleteNode(Node deletedNode){
		try{			
			MainFrame.pd.deleteNode(deletedNode);			
			MainFrame.mf.getPaneDraw().clearSelectedNodes();
			MainFrame.mf.getPaneDraw().repaint();			
		  }catch(Exception ex){
		      ex.printStackTrace();
	   }
	}
	
}
