/*
 * Swing table model that lists the other nodes of a node's container as possible targets, one row
 * each with a name, a connect mark, an expression type, an expression and an edit-expression cell.
 * getModel builds the rows from the container's nodes and the transitions already leaving the
 * source node. setValueAt sends edits to setSelected: for type 12 sources it creates or deletes
 * transitions at once, and for other sources it only flips marks and sets dirty. save writes the
 * result back: for type 12 it puts condition values and expressions onto existing transitions, and
 * for other types it deletes the outgoing transitions and recreates one per checked row. The items
 * list and the table's dataVector run in parallel by row index, and listData rebuilds the rows
 * from items.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.offline.engineInfo.ExpressionInfo;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.studio.transition.Transition;
import com.zalneno.dcflexwork.studio.transition.TransitionExtendInfo;
import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

class NodeTranTableModel extends DefaultTableModel
{
	/**
	 * Row backing objects; once listData has run, table row r shows items.get(r), so both must
	 * keep the same order and length.
	 */
	private List items = new Vector();//节点和状态的集合
	/**
	 * Node id as a string mapped to its Node, filled for every node of the container, including
	 * the source and skipped nodes, so a row's id can be resolved to a Node for createTransition.
	 */
	private Map nodeMap = new HashMap();
	boolean isSwitchNode = false;//分流节点
	
	/**
	 * Set by setSelected; only the non-type-12 branch of save reads and clears it, and that branch
	 * does nothing while it is false.
	 */
	private boolean dirty = false;	
	/**
	 * Fixed by getModel. For a type 12 source, true edits transitions with condition 1 and false
	 * edits those with condition 0 (see match); it is also passed straight to createTransition.
	 */
	boolean condition = true;//是否条件连线
	private Node m_thisNode = null;
	private ProcessDefinition m_pDef = null;
	/**
	 * Replaced in the constructor by the container type; the value 21 turns on the
	 * single-successor check in setSelected.
	 */
	private int teamType = 28;
	/**
	 * Only getModel calls this, and it sets the rows and the condition flag right after.
	 */
	private NodeTranTableModel(ProcessDefinition ppd,Node pnode)
	{
		m_thisNode = pnode;
		m_pDef	   = ppd;
		teamType  = pnode.getParentContainer().getType();
	}
	
	//当前所选节点和其他节点之间的状态改变
	public void setSelected(int i)
	{		
		// memory and memoryToNode keep the row index and target id of the condition-0 transition
		// removed below, so it can be recreated if the new choice is refused; flag says whether
		// one was removed.
		int memory = 0;
		int memoryToNode =0;
		boolean flag = false;
		// Out-of-range rows are ignored and leave dirty unchanged.
		if(i >= 0 && i< items.size())
		{						
			// Default-line mode keeps the condition-0 transition on one row at most. Example: rows
			// 0..3, default on row 1, click on row 3: rows 0 to 2 are unchecked and row 1's
			// transition is deleted (memory=1); then row 3 either gets a new default line or, if a
			// transition to it already exists, row 1's line is recreated and the method returns.
			if(this.m_thisNode.getType()==12 && this.condition == false)//条件节点默认出线0
			{			
				int size = items.size();
				for(int it = 0; it < size;it++)
				{
					ListModelItem1 t = (ListModelItem1)items.get(it);
					if(it != i)//条件节点默认出线，只能一条
					{						
							List trans = m_thisNode.getParentContainer().getTranCompList();
							int size1 = trans.size();
							// Iterates from the end, so indices still to visit stay valid if
							// deleteTransition removes the entry from this list.
							for(int i1=size1-1; i1>=0; i1--)
							{
								Transition transi = (Transition)trans.get(i1);
								//首先找到是哪个连线关联，
								if(transi.getFromNode().getId()== m_thisNode.getId() 
									&&transi.getToNode().getId() == t.getId()
									&& transi.getCondition()== 0L)//TYPE1
								{		
									memory = it;//记录先前TYPE1条件的索引值
									memoryToNode=t.getId();//连线的出度							
									flag = true;//是否有TYPE1条件的标识
									m_pDef.deleteTransition(transi);
									
								}
							}
								
							t.setChecked(false);
					}
					else
					{
						// Clicking a checked row removes its default transition; the toggle below
						// then unchecks it.
						if(t.hasChecked())
						{
																				
								List trans = m_thisNode.getParentContainer().getTranCompList();
								int size1  = trans.size();
								for(int i1=size1-1; i1>=0; i1--)
								{
									Transition  transi= (Transition)trans.get(i1);
									//首先找到是哪个连线关联，
									if(transi.getFromNode().getId()== m_thisNode.getId()
										&&transi.getToNode().getId() == t.getId()
										&& transi.getCondition() == 0L)
									{
										m_pDef.deleteTransition(transi);
									}
								}
							
							
						
						}//false,条件节点可以多条连线，至少有一条默认出线TYPE1
						else{
							/*
							 * 互连线不允许画线，判断只于连线的节点有关系了，因为多条出线过滤表达式都一样，
							 * 连线和节点一 一对应
							*/
							if(this.m_thisNode.getType()==12 && isDuplicate(m_thisNode.getId(),t.getId()))
							{
								JOptionPane.showMessageDialog(MainFrame.mf, "不允许重复画线！");
								MainFrame.mf.requestFocus();
								//如果之前存在 一条默认出线，点击不允许就得改回来
								if(flag)
								{
									ListModelItem1 memoryt = (ListModelItem1)items.get(memory);
									// The loop just unchecked this row, so the toggle checks it
									// again.
									memoryt.setChecked(!memoryt.hasChecked());//需重新认定所选中的该条为TYPE1							
									Node endNode = (Node)nodeMap.get(String.valueOf(memoryToNode));
									m_pDef.createTransition(m_thisNode,endNode, condition, endNode.getParentContainer(), "","");//默认连线

								}
								t.setChecked(false);	
								
								return;
								
							}
							
							Node endNode = (Node)nodeMap.get(String.valueOf(t.getId()));
							//这个连线的表达式通过双击对应的出线名字来设置
							m_pDef.createTransition(m_thisNode,endNode, condition, endNode.getParentContainer(), "","");//默认连线
						}
						t.setChecked(!t.hasChecked());//保存关系
						
					}
					
				}
			}		
			else if(this.m_thisNode.getType()==12 && this.condition == true)//条件节点，非默认出线0为false
			{
				ListModelItem1 t = (ListModelItem1)items.get(i); 					
				if(t.hasChecked())
				{
																
					{
						List trans = m_thisNode.getParentContainer().getTranCompList();
						int size = trans.size();
						for(int i1=size-1; i1>=0; i1--)
						{
							Transition  transi= (Transition)trans.get(i1);
							//首先找到是哪个连线关联，
							if(transi.getFromNode().getId()== m_thisNode.getId()
								&&transi.getToNode().getId() == t.getId()
								&& transi.getCondition()== 1L)
							{
								m_pDef.deleteTransition(transi);
								// The expression belongs to the deleted line, so it is cleared
								// with it.
								t.setExpress("");//取消连线需清空表达式
							}
						}
					}
					
				}
				else
				{					
					/*
					 * 互连线不允许画线，判断只于连线的节点有关系了，因为多条出线过滤表达式都一样，
					 * 连线和节点一 一对应
					*/							
					if(isDuplicate(m_thisNode.getId(),t.getId()))
					{
						JOptionPane.showMessageDialog(MainFrame.mf, "不允许重复画线！");
						MainFrame.mf.requestFocus();
						return ;
						
					}
					// In a type 21 container the source may have one outgoing transition at most,
					// of either condition, so any existing one blocks the new line.
					if(teamType ==21)
					{
						List list=this.m_thisNode.getParentContainer().getTranCompList();
						if(list.size()>0)
						{						
							int size = list.size();
							for(int i1=size-1; i1>=0; i1--)
							{
								Transition  transi= (Transition)list.get(i1);
								if(transi.getFromNode().getId()== m_thisNode.getId())
								{
									JOptionPane.showMessageDialog(MainFrame.mf, "过滤组的条件节点只能有一个条件后继！");
									MainFrame.mf.requestFocus();
									return ;
								}
							}
						}
						Node endNode = (Node)nodeMap.get(String.valueOf(t.getId()));					
						m_pDef.createTransition(m_thisNode,endNode, condition, endNode.getParentContainer(),t.getType(),t.getExpress());
					}
					else
					{
						Node endNode = (Node)nodeMap.get(String.valueOf(t.getId()));					
						m_pDef.createTransition(m_thisNode,endNode, condition, endNode.getParentContainer(),t.getType(),t.getExpress());
						// After creating the line, a condition-0 transition to the same target
						// triggers a message, and its extra toggle cancels the one at the end, so
						// the row stays unchecked.
						List trans = m_thisNode.getParentContainer().getTranCompList();
						int size = trans.size();
						for(int i1=size-1; i1>=0; i1--)
						{
							Transition  transi= (Transition)trans.get(i1);
							//首先找到是哪个连线关联，
							if(transi.getFromNode().getId()== m_thisNode.getId()
								&&transi.getToNode().getId() == t.getId()
								&& transi.getCondition()== 0L)
							{
								JOptionPane.showMessageDialog(MainFrame.mf, "默认为default连线！");
								MainFrame.mf.requestFocus();
								t.setChecked(!t.hasChecked());	
							}
						}
					}
					
				}
				// Shared toggle for the delete and create paths; the early returns above leave the
				// row as it was.
				t.setChecked(!t.hasChecked());//保存关系
					
				
			}
			else
			{
				//非条件节点，最多只有一条出线
				ListModelItem1 tSel = (ListModelItem1)items.get(i);
				// Other sources: a click only changes marks, and save builds the transitions.
				// Checking a row is refused while another row is checked, so one target at most is
				// marked; unchecking is always allowed.
				if(tSel.checked==false)
				{
					int selCnt = 0;
					int size = items.size();
					for(int it = 0; it < size;it++)
					{
						ListModelItem1 t = (ListModelItem1)items.get(it);
						if(it != i&& t.checked==true)
						{
							selCnt++;
						}
					}
					if(selCnt>0)
					{
						JOptionPane.showMessageDialog(MainFrame.mf, "不允许添加多条出连线！");
						MainFrame.mf.requestFocus();
					}
					else
					{
						tSel.setChecked(!tSel.hasChecked());//保存关系
					}
					// dirty is set even when the check was refused, so save still rebuilds the
					// outgoing transitions from the current marks.
					dirty = true;
					return;
				}
				else
				{
					tSel.setChecked(!tSel.hasChecked());//保存关系
				}		
			
				
			}
		
			dirty = true;
		}	
		
	
	}
	
	
	//判断是否连线重复
	private boolean isDuplicate(int fromId, int toId) 
	{
		// Compares only the endpoint ids, so transitions of either condition count.
		List list=this.m_thisNode.getParentContainer().getTranCompList();
		
		if(list.size()==0){
			return false;
		}
		
		Transition info=null;
		for(int i=0;i<list.size();i++){
			info=(Transition)list.get(i);
			if(info.getIdFrom()==fromId&&info.getIdTo()==toId){
				return true;
			}
		}
		
		return false;
	
	}

	public void save()
	{
		Node endNode = null;
		
		List tran_lis = new ArrayList();
		Transition tran = null;
		TransitionExtendInfo info = null;

		// Default mode for type 12: setSelected already created the transition, so save only sets
		// the condition value "default" on the transition of the first checked row and stops
		// there.
		if(this.condition == false && this.m_thisNode.getType() == 12)//默认出线TYPE1，不能多条
		{
			boolean flag = false;
			int size = items.size();
			for(int it =0; it<size;it++)
			{
				ListModelItem1 t = (ListModelItem1)items.get(it);
				if(!t.hasChecked())
				{
					continue;
				}
				endNode = (Node)nodeMap.get(String.valueOf(t.getId()));
				// The transition is looked up in the target node's container list.
				tran_lis = endNode.getParentContainer().getTranCompList();
				if(tran_lis != null && tran_lis.size()>0)
				{
					for(int i =0;i<tran_lis.size();i++)
					{
						tran = (Transition)tran_lis.get(i);
						if(tran.getIdFrom() == this.m_thisNode.getId()&&tran.getIdTo() == t.getId())
						{
							info = (TransitionExtendInfo)tran.getTransitionInfo();
							info.setConditionValue("default");
							break;
						}
					}
				}
				flag = true;
				break;	
			}
            // With no checked row there is no default path; the user is only warned.
            if(!flag){
            	JOptionPane.showMessageDialog(MainFrame.mf, "没有设置缺省路径，如需要请重新设置！");
    			MainFrame.mf.requestFocus();
            }
		}
		else if(this.m_thisNode.getType() == 12)//非默认出线TYPE0
		{
			int size = items.size();
			for(int it=0; it < size; it++)
			{
				ListModelItem1 t = (ListModelItem1)items.get(it);
				if(!t.checked)
				{
					continue;
				}
				endNode = (Node)nodeMap.get(String.valueOf(t.getId()));	
				tran_lis = endNode.getParentContainer().getTranCompList();
				if(tran_lis == null || tran_lis.size()<=0)
				{
					continue;
				}
				for(int i =0;i<tran_lis.size();i++)
				{
					tran = (Transition)tran_lis.get(i);
					if(tran.getIdFrom() == this.m_thisNode.getId()&&tran.getIdTo() == t.getId())
					{
						info = (TransitionExtendInfo)tran.getTransitionInfo();
						info.setConditionValue(t.getExpress());//设置条件表达式
						info.setConditionType(t.getType());
						/* 先创建连线，在设置表达式*/
						setMultiExpr(tran.getIdFrom()+"",tran.getIdTo()+"",t.getExpress());
						break;
					}
				}
									
			}
		}
		else
		{
	     // Other sources: nothing happens unless setSelected recorded a change.
	     if(!dirty) return;
			
			List trans = m_thisNode.getParentContainer().getTranCompList();
			int size = trans.size();
			// This branch only runs for sources that are not type 12, so the first part of the
			// test always holds and every outgoing transition of the source is deleted before the
			// rebuild from the checked rows.
			for(int i=size-1; i>=0; i--)
			{
				Transition transi = (Transition)trans.get(i);
				//首先找到是哪个连线关联，
				if(transi.getFromNode().getId()== m_thisNode.getId() 
						&&(m_thisNode.getType() != 12   || match(transi.getCondition(),condition))
					)
				{			
								
					m_pDef.deleteTransition(transi);
					
				}
			}
		
			int size1 = items.size();
			for(int it =0; it<size1;it++)
			{
				ListModelItem1 t = (ListModelItem1)items.get(it);
				if(t.checked==true)
				{
					endNode = (Node)nodeMap.get(String.valueOf(t.getId()));
					// Each new transition gets an empty type and the row's expression.
					m_pDef.createTransition(m_thisNode,endNode, condition, endNode.getParentContainer(), "",t.getExpress());				
				}		
				
			}
		
			dirty = false;
		}			
	
		
	}
	
	/**
	 * Exceptions from storing the expression are printed and swallowed, so save goes on with the
	 * remaining rows.
	 */
	private void setMultiExpr(String s,String t,String expstr){
		try {			
			m_pDef.setMulConTaskExpr(s+"", t+"", expstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*建模界面上节点之间连线的 table 模型*/
	static public NodeTranTableModel getModel(ProcessDefinition ppd,Node pnode,boolean condition)
	{
		// Builds the model but not the table rows; dataVector is filled only when listData runs.
		NodeTranTableModel lm = new NodeTranTableModel(ppd,pnode);
		List list = pnode.getParentContainer().getNodeCompList();//获得子流程的节点集合
		Node node = null;
		lm.condition = condition;
		// arrows keeps the first outgoing transition to each target id and arrows1 any later one,
		// so a target joined by both a default and a conditional line appears in both maps.
		Map arrows = new HashMap();
		Map arrows1 = new HashMap();
	
		
	
		List tranList = pnode.getParentContainer().getTranCompList();
		int size = tranList.size();
		for(int i=0; i< size;i++)
		{
			Transition transi = (Transition)tranList.get(i);
			if(transi!=null && transi.getFromNode()!= null &&  pnode.getId() == transi.getFromNode().getId())
			{
				if(arrows.containsKey(String.valueOf(transi.getToNode().getId())))
				{
					arrows1.put(String.valueOf(transi.getToNode().getId()),transi);
				}
				else
				{
					arrows.put(String.valueOf(transi.getToNode().getId()),transi);
				}
			}
		}
		
		int count = 0;
		int size1 = list.size();
		for(int i=0; i< size1;i++)
		{
			ListModelItem1 lmi = new ListModelItem1(i);
			node = (Node)list.get(i);
			// Registered before the skip test, so nodeMap also holds nodes that get no row.
			lm.nodeMap.put(String.valueOf(node.getId()),node);
			// No row for the source itself, for type 1 nodes, or for type 5 nodes when the source
			// is type 11.
			if(node.getId() == pnode.getId() || node.getType()==1 
					|| (pnode.getType()== 11&& node.getType() ==5 )  )
			{
				continue;
			}

			lmi.setId(node.getId());
			lmi.setCaption(node.getNodeName().getText());
			// Conditional rows start with the expression type "xpath" and the button text for
			// column 4.
			if(condition == true && pnode.getType() == 12)//条件节点
			{
				lmi.setType("xpath");//获取 表达式的类型
				lmi.setJb("创建表达式");
		
				
			}
			lm.items.add(lmi);
			if(lm.m_thisNode.getType()==12 && condition == true)//设置连线的表达式 开始
			{
				MainFrame mf = MainFrame.mf;
				// An expression already stored for this source and target pair is loaded into the
				// row.
				ExpressionInfo info=MainFrame.pd.getMulConTaskExpr(lm.m_thisNode.getId()+"",lmi.getId()+"");
				if(info!=null)
				{
					String strExp=info.getExpr();
					lmi.setExpress(strExp);
				}
			}

			Transition transi = (Transition) arrows.get(String.valueOf(node.getId()));
			if(transi != null)
			{
				if(lm.m_thisNode.getType() == 12)//条件节点
				{
					// For a type 12 source the row is checked when the first transition to it has
					// the condition this model edits; otherwise it is still checked when a second
					// transition to that target is in arrows1.
					if((transi.getCondition()== 0L && !lm.condition) || (transi.getCondition()== 1L && lm.condition))
					{
						lmi.setChecked(true);
						int j = 9;	//随便申明一个临时变量
						TransitionExtendInfo  tran_info = (TransitionExtendInfo)transi.getTransitionInfo();
						// The row's type is replaced by the one stored on the transition.
						lmi.setType(tran_info.getConditionType());
					}
					else
					{
						if(arrows1.get(String.valueOf(node.getId())) != null)
						{
							lmi.setChecked(true);
						}
						else
						{
							lmi.setChecked(false);
						}
						
					}
				}
				else
				{
					// Other sources: any outgoing transition to the node checks the row.
					lmi.setChecked(true);
				}
				
			}
			else
			{
				lmi.setChecked(false);
			}
			
		}
		
		return lm;
	}
	
	/**
	 * Pairs condition 0 with default mode and 1 with conditional mode; other values never match.
	 */
	private boolean match(long type, boolean condition)
	{
		if((type == 0L && !condition) || (type == 1L && condition))
		{
			return true;
		}
		return false;
	}

	public boolean isDirty()
	{
		return this.dirty;
	}
	
	public List getItems()
	{
		return this.items;
	}
	
	
	/**
	 * Column order matches the row arrays built in listData: name, connect mark, expression type,
	 * expression, edit button.
	 */
	private static final String[] columnNames = {"节点名称","连线","类型","表达式","更改表达式"
      };

	@Override
	public boolean isCellEditable(int row, int col)
   {
		// Column 1 holds the row's checked Boolean, read from the displayed data.
		Vector data = (Vector)dataVector.get(row);
		Boolean flag=(Boolean)data.get(1);
		
		ListModelItem1 lm = (ListModelItem1)items.get(row);
		
		// The connect and expression columns are editable for every source; the type and edit
		// columns only for type 12 sources on rows that are already connected.
		if(col==1)//连线勾选列
		{
			return true;
		}	
		if(col==3)//表达式，设置点击
		{
			return true;
		}
		if(this.m_thisNode.getType()!=12 && col==4 )//任何点击都没用
		{
			return false;
		}
		if(col==4 && flag)//是条件节点且已连线
		{
			return true;
		}
		if(this.m_thisNode.getType()!=12 && col==2 )//任何点击都没用
		{
			return false;
		}
		if(col==2 && flag)//条件表达式类型
		{
			return true;
		}
		return false;
   }
	
	@Override
	public void setValueAt(Object value, int row, int col)
	{
		// Edits are ignored when the table is empty or no cell is given.
		if (dataVector.size() == 0)return;
		if(row==-1 || col==-1)return;
		Vector data=(Vector)dataVector.get(row);
		
		if(col==1)
		{
		   data.set(col, value);
			// listData rebuilds the rows at the end, so the mark shown afterwards is whatever
			// setSelected decided, including a refusal.
			setSelected(row);
		}
		// Column 4 opens the expression dialog for the row's type and passes its result back
		// through column 3, which updates both the item and the cell.
		if(this.condition && col==4){//条件节点并且是表达式
				ListModelItem1 lm = (ListModelItem1)items.get(row);
				if(lm.getType()==null || lm.getType().equals("")){
					JOptionPane.showConfirmDialog(MainFrame.mf, "请选择连线表达式类型");
					MainFrame.mf.requestFocus();
				}else{
					TaskNodePropertyDlg dl=new TaskNodePropertyDlg(MainFrame.mf,m_thisNode.getId(),lm.getId(),lm.getType());
					dl.setVisible(true);
					setValueAt(dl.getExprValue(),row,3);
				}
							
		}
			
		if(col==3){//表达式
				ListModelItem1 lm = (ListModelItem1)items.get(row);
				// value must be non-null here, since toString is called on it.
				lm.setExpress(value.toString());
				data.set(col, value);
		}
		if(col==2){//表达式的类型
				ListModelItem1 lm = (ListModelItem1)items.get(row);
				lm.setType(value.toString());
				data.set(col, value);
		}
		fireTableCellUpdated(row, col);
		// Rebuilds every row from items, so changes setSelected made to other rows, such as
		// unchecking the previous default, become visible.
		listData(items);
	}
	
	@Override
	public Class getColumnClass(int c)
	{
		// Takes the class from row 0, so the table must have at least one row when this is called.
		return getValueAt(0, c).getClass();
		
	}
	
	
	@Override
	public String getColumnName(int col)
   {
		// Out-of-range columns get an empty header.
		if(col>=columnNames.length || col<0)
			return "";
		return columnNames[col] ;
   }
   
	@Override
	public int getColumnCount()
   {
		return columnNames.length;
   }
	public void listData(List data)
	{
		// Clears all rows and notifies listeners before adding them again, so the view redraws
		// from scratch.
		this.dataVector.clear();
		this.fireTableDataChanged();
		if(data==null)return;
		for(int i=0; i<data.size(); i++){
			// Rows are read from items by index, up to the size of data; the only call here passes
			// items itself.
			ListModelItem1 t=(ListModelItem1)items.get(i);
			addRow(new Object[]{t.getCaption(),t.checked,t.type,t.getExpress(),t.getJb()});
		}
	}

}
