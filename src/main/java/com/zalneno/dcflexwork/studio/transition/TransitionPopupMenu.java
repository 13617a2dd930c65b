/*
 * Builds the right-click menu for one transition in the designer, with delete and property items
 * that both report to this listener. The constructor decides which items are enabled from the
 * shared permission value in MainFrame and from the start node's type. show then displays the menu
 * at a point in a component. Choosing delete removes the transition through its process definition
 * and refreshes the drawing pane, while choosing property does nothing.
 */
package com.zalneno.dcflexwork.studio.transition;

import com.zalneno.dcflexwork.client.gui.swing.WfMenuItem;
import com.zalneno.dcflexwork.common.GlobalConfig;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * 功能描述：工作流设计器中，右键菜单--迁移条件（连接线）操作类
 * 单一Transition元素右键菜单操作
 * 注意与其他模块之间的耦合：
 *     	1）实现接口：ActionListener
 * 异常描述：
 *     	1)无
 */
public class TransitionPopupMenu implements ActionListener
{
	private static ProcessDefinition processDef = null; //工作流图形实例

	private JPopupMenu popupMenu = null; //菜单对象
	private JMenuItem deleteItem = null; //删除Transition菜单项
	private JMenuItem propertyItem = null; //Transition-属性菜单项
	private Transition m_tranDel=null; //删除的对象

	public TransitionPopupMenu(Transition tranSel)
	{
		m_tranDel=tranSel;
		popupMenu = new JPopupMenu("PopupMenu");
		propertyItem = new WfMenuItem("属性");
		deleteItem = new WfMenuItem("删除"); //新建菜单项

		deleteItem.setMnemonic('D');
		deleteItem.addActionListener(this);
		propertyItem.addActionListener(this);
		popupMenu.add(deleteItem);
		popupMenu.add(propertyItem);
		//非登录模式下，赋予编辑权限
		if(!GlobalConfig.LOGIN_TYPE)
		{
			// Writes the shared static value, so outside login mode every later reader also sees
			// edit rights.
			MainFrame.m_nCurrWSRight=2;//编辑权限
		}

		// A value of 1 disables both items. Any other value leaves them enabled at this point.
		if(MainFrame.m_nCurrWSRight==1)//只读权限
		{
			deleteItem.setEnabled(false);
			propertyItem.setEnabled(false);
		}

		// Requires the start node to be set, since getFromNode is dereferenced here. Only a start
		// node of type 12 keeps the property item enabled.
		if(m_tranDel.getFromNode().getType()!=12){
			propertyItem.setEnabled(false);
		}
	}

	/**
	 * 显示菜单组件
	 * @param component，菜单所属组件
	 * @param pntLoc，菜单的显示位置
	 */
	public void show(Component component, Point pntLoc)
	{
		popupMenu.show(component, pntLoc.x, pntLoc.y);
	}

	/**
	 * 对各菜单项实现事件响应操作
	 * @param e
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == deleteItem)
		{
			deleteTransition(m_tranDel);
			// The selection is cleared and the pane repainted after the deletion, so the removed
			// line is no longer drawn.
			MainFrame.mf.getPaneDraw().clearSelectedNodes();
			MainFrame.mf.getPaneDraw().repaint();
		}
		if (e.getSource() == propertyItem)
		{
		}
	}

	/**
	 * 删除指定Transition元素对象
	 * @param tranDel Transition,连线对象
	 */
	private void deleteTransition(Transition tranDel)
	{
		ProcessDefinition pd=tranDel.getProcessDefinition();
		pd.deleteTransition(tranDel);
	}

}
