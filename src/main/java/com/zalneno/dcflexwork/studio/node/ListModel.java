/*
 * Builds, for one node, a Swing list of the other nodes in its container, and keeps the outgoing
 * transitions of that node in step with which items are checked. The private constructor means
 * getModel is the only way to build one: it reads the existing outgoing transitions, fills items
 * and nodeMap, and pushes each item into the visible list. For type 12 nodes, setSelected creates
 * or deletes transitions at once through the ProcessDefinition, filtered by the condition flag.
 * For other nodes it only toggles checks and sets dirty, and save later rewrites the transitions
 * from the checked items.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.studio.transition.Transition;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

/**
 * 包装了一个当前节点的指向关系的列表.
 */

class ListModel extends DefaultListModel {
	
	/**
	 * Filled in the same order as the visible list, so an index passed to setSelected addresses
	 * the same item in both.
	 */
	private List items = new ArrayList();
	
	//将节点Id映射到节点信息.
	private Map nodeMap = new HashMap();
	
	//对开始节点,结束节点,分支节点,会签节点,子流程节点
	boolean isSwitchNode = false;
	
	/**
	 * Set by each accepted setSelected call; cleared only by a save on a node whose type is not
	 * 12.
	 */
	private boolean dirty = false;
	
	/**
	 * True pairs with transition condition 1 and false with condition 0; it is also the value
	 * passed to createTransition.
	 */
	boolean condition = true; // 分支节点条件节点列表
	
	private Node m_thisNode = null;
	
	private ProcessDefinition m_pDef = null;
	
	private ListModel(ProcessDefinition ppd,Node pnode) {
		m_thisNode = pnode;
		m_pDef = ppd;
	}
	
	/**
	 * An index outside items returns at once and leaves dirty unchanged.
	 */
	public void setSelected(int i) {
		
		if(i < 0 || i >= items.size())
			return;
		
		// 设置缺省路径,只能选中一个..
		if (m_thisNode.getType() == 12 && !condition) {
			int size = items.size();
			for (int it = 0; it < size; it++) {
				ListModelItem t = (ListModelItem) items.get(it);
				if (it != i) {
					// 不是选中节点
					// 如果该节点已经选中,需要执行删除
					List trans = m_thisNode.getParentContainer()
							.getTranCompList();
					int size1 = trans.size();
					// Walking from the end means that, if deleteTransition removes the entry from
					// this list, the entries not yet visited keep their indexes.
					for (int i1 = size1 - 1; i1 >= 0; i1--) {
						Transition transi = (Transition) trans.get(i1);
						if (transi.getFromNode().getId() == m_thisNode.getId()
								&& transi.getToNode().getId() == t.getId()
								&& transi.getCondition() == 0) {
							m_pDef.deleteTransition(transi);
						}
					}		
					t.setChecked(false);
				} else {
					// Choosing the item that is already checked deletes its transition and then
					// unchecks it, so no item is left chosen.
					if(t.hasChecked())
					{
						List trans = m_thisNode.getParentContainer()
								.getTranCompList();
						int size1 = trans.size();
						for (int i1 = size1 - 1; i1 >= 0; i1--) {
							Transition transi = (Transition) trans.get(i1);
							if (transi.getFromNode().getId() == m_thisNode.getId()
									&& transi.getToNode().getId() == t.getId()
									&& transi.getCondition() == 0) {
								m_pDef.deleteTransition(transi);
							}
						}			
					}
					else
					{
						Node endNode = (Node) nodeMap.get(String.valueOf(t.getId()));
						m_pDef.createTransition(m_thisNode, endNode, condition, endNode
									.getParentContainer(), "", "default");
						
					}
					// 选中该节点
					t.setChecked(!t.hasChecked());
				}
			}
		} else if(m_thisNode.getType() == 12 && condition){
			ListModelItem t = (ListModelItem) items.get(i);
			if(t.hasChecked())
			{
				//该节点已经选中,需要执行删除
				List trans = m_thisNode.getParentContainer()
						.getTranCompList();
				int size1 = trans.size();
				for (int i1 = size1 - 1; i1 >= 0; i1--) {
					Transition transi = (Transition) trans.get(i1);
					if (transi.getFromNode().getId() == m_thisNode.getId()
							&& transi.getToNode().getId() == t.getId()
							&& transi.getCondition() == 1) {
						m_pDef.deleteTransition(transi);
					}
				}			
			}
			else
			{
				//   该节点应该选中,需要执行添加
				Node endNode = (Node) nodeMap.get(String.valueOf(t.getId()));
				m_pDef.createTransition(m_thisNode, endNode, condition, endNode
							.getParentContainer(), "", "");
			}
			// 选中该节点
			t.setChecked(!t.hasChecked());
		}
		else
		{
			// Only the check mark changes here; the transitions are written later by save.
			ListModelItem t = (ListModelItem) items.get(i);
			t.setChecked(!t.hasChecked());
		}
		dirty = true;
	}
	
	/**
	 * When condition is false on a type 12 node, a warning is shown only if no item is checked.
	 * Either way a type 12 node returns before any rewrite, because setSelected has already
	 * applied its changes.
	 */
	public void save() {
		
		//设置缺省节点路径的需要验证
		if(!condition && m_thisNode.getType() == 12)
		{
			boolean flag = false;
			int size = items.size();
			for (int it = 0; it < size; it++) {
				ListModelItem t = (ListModelItem) items.get(it);
				if (t.hasChecked()) {
					flag = true;		
					break;
				}
			}
			if(flag == false)
			{
				JOptionPane.showMessageDialog(MainFrame.mf,"没有设置缺省路径，如需要请重新设置！");	
			}
			else
			{
				return;
			}			
		}
		if(m_thisNode.getType() == 12)
		{
			return;
		}
		// Returns without touching transitions if no toggle happened since the last save.
		if (isDirty()) {
			List trans = m_thisNode.getParentContainer().getTranCompList();
			int size = trans.size();
			for (int i = size - 1; i >= 0; i--) {
				// 检查所有Node
				Transition transi = (Transition) trans.get(i);
				// Deletes every transition leaving this node. For a type 8 node it deletes only
				// those whose condition matches the flag, so the transitions of the other flag
				// survive.
				if (transi.getFromNode().getId() == m_thisNode.getId()) {
					// 如果是条件节点,还需要检查条件是否吻合
					if(m_thisNode.getType() == 8)
					{
						if(!match(transi.getCondition(),condition))
						{
							continue;
						}
					}
					m_pDef.deleteTransition(transi);					
				}
			}
			// Recreates one transition per checked item, passing the item caption as the last
			// argument.
			int size1 = items.size();
			for (int it = 0; it < size1; it++) {
				ListModelItem t = (ListModelItem) items.get(it);
				if (t.checked) {
					Node endNode = (Node) nodeMap.get(String.valueOf(t.getId()));
					m_pDef.createTransition(m_thisNode, endNode, condition, endNode
							.getParentContainer(), "", t.getCaption());
				}
			}
			dirty = false;
		}
	}
	
	/**
	 * arrows keeps the first transition found to each target id and arrows1 any later one. For a
	 * type 12 node, an item is checked when that first transition's condition matches the flag, or
	 * otherwise when a second transition to the same target exists. Example: with flag true and
	 * the first transition carrying condition 0, the item is checked only if arrows1 holds
	 * another.
	 */
	public static ListModel getModel(ProcessDefinition ppd, Node pnode,
			boolean condition) {
		ListModel lm = new ListModel(ppd,pnode);
		// 可以加入队列的节点列表
		List list = pnode.getParentContainer().getNodeCompList();
		Node node = null;
		lm.condition = condition;
		Transition transi = null;
		
		Map arrows = new HashMap();
		Map arrows1 = new HashMap();
		
		// 设置列表选中状态
		List tranList = pnode.getParentContainer().getTranCompList();
		int size = tranList.size();
		for (int i = 0; i < size; i++) {
			transi = (Transition) tranList.get(i);
			if (pnode.getId() == transi.getFromNode().getId()) {
				if(arrows.containsKey(String.valueOf(transi.getToNode().getId())))
					arrows1.put(String.valueOf(transi.getToNode().getId()), transi);
				else
					arrows.put(String.valueOf(transi.getToNode().getId()), transi);
			}
		}
		
		int count = 0;
		
		int size1 = list.size();
		for (int i = 0; i < size1; i++) {
			ListModelItem lmi = new ListModelItem(i);
			node = (Node) list.get(i);
			lm.nodeMap.put(String.valueOf(node.getId()),node);
			// The list leaves out the node itself, every type 1 node, and type 5 nodes when this
			// node is type 11.
			if (node.getId() != pnode.getId() && node.getType() != 1
					&& !(pnode.getType()==11&&node.getType()==5)) {
				lmi.setId(node.getId());
				lmi.setCaption(node.getNodeName().getText());
				
				lm.items.add(lmi);
				
				transi = (Transition) arrows.get(String.valueOf(node.getId()));
				if (null != transi) {
					if (lm.m_thisNode.getType() == 12) {
						if (transi.getCondition() == 0 && lm.condition == false
								|| transi.getCondition() == 1
								&& lm.condition == true) {
							lmi.setChecked(true);
						} else {
							if (arrows1.get(String.valueOf(node.getId())) != null) {
								lmi.setChecked(true);
							}
							else
							{
								lmi.setChecked(false);
							}
						}
					} else {
						lmi.setChecked(true);
					}
				} else {
					lmi.setChecked(false);
				}			
				lm.add(count++, lmi);        // 这里放入list,更新显示列表,不是放入item列表
			}
		}
		return lm;
	}
	
	/**
	 * Condition 0 matches false and 1 matches true; any other value matches neither.
	 */
	private boolean match(long type, boolean condition) {
		if ((type == 0 && condition == false) || type == 1
				&& condition == true) {

			return true;
		}
		return false;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	/**
	 * Returns the live list itself, so callers see later toggles.
	 */
	public List getItems() {
		return items;
	}
}
