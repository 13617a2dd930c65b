/*
 * Holds the children of a team node in the workflow designer: a list of sub nodes and a list of
 * sub transitions, alongside the node settings inherited from NodeExtendInfo. setType also
 * refreshes the display name from the node descriptions read through ConfigFileReader. Callers
 * add, replace, set or remove children through index- or object-based methods that act directly on
 * the two lists, and the getters return those same lists. clone asks the studio server for a new
 * node, copies the settings, clones each child team, and points each cloned transition at the new
 * children through an old-to-new id map.
 */
package com.zalneno.dcflexwork.studio.team;

import com.zalneno.dcflexwork.common.ConfigFileReader;
import com.zalneno.dcflexwork.offline.ActivityMetaExtendInfo;
import com.zalneno.dcflexwork.offline.LocalModelManager;
import com.zalneno.dcflexwork.offline.engineInfo.NodeInfo;
import com.zalneno.dcflexwork.offline.engineInfo.TransitionInfo;
import com.zalneno.dcflexwork.studio.node.NodeExtendInfo;
import com.zalneno.dcflexwork.studio.transition.TransitionExtendInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作流设计器中，节点元素（团队Team）扩展属性类
 * 功能描述：
 *     	1)定义、获取、查询工作流设计器中，Team类扩展属性信息。
 * 注意与其他模块之间的耦合：
 *     	1）继承于NodeExtendInfo类
 * 异常描述：
 *     	1)无	
 */
public class TeamInfo extends NodeExtendInfo
{
	/**
	 * Starts empty. After addSubNodes is called, this field and the caller refer to the same list
	 * object.
	 */
	private List listSubNodes=new ArrayList(0);
	private List listSubTrans=new ArrayList(0);
	public TeamInfo()
	{
		super();
	}
	public TeamInfo(long id)
	{
		super(id);
	}
	public void setType(int type)
	{
		boolean flag = false;
		// The flag records whether the type really changes, because that decides below whether an
		// existing name is overwritten.
		if(type != this.getType())
			flag = true;
		super.setType(type);
		ConfigFileReader.getInstance();
		// Descriptions are keyed by the type as a decimal string, so type 12 looks up "12". With
		// no entry, the name is left as it was.
		ActivityMetaExtendInfo info = (ActivityMetaExtendInfo)ConfigFileReader.getNodesMap().get(""+type);
		if(info!=null)
		{
			if(this.getName()==null||this.getName().trim().length()==0)
			{
				this.setName(info.getDescription());
			}
			// A changed type replaces any existing name with the new type's description, while an
			// unchanged type only fills a blank name.
			if(flag)
			{
				this.setName(info.getDescription());
			}
				
		}
	}
	/**
	 * 获取Team类中的所有节点元素
	 * @return List,所有节点元素的集合
	 */
	public List getAllSubNodes()
	{
		// Returns the live list rather than a copy, so a caller's changes show up here and the
		// reverse.
		return listSubNodes;
	}
	/**
	 * 对Team类，新增节点
	 * @param subInfo nodeInfo,节点扩展信息对象
	 */
	public void addSubNode(NodeInfo subInfo)
	{
		listSubNodes.add(subInfo);
	}
	/**
	 * 对Team类，新增节点
	 * @param subInfos List,节点扩展信息集合对象
	 */
	public void addSubNodes(List subInfos)
	{
		// Replaces the held list with the caller's list instead of appending to it. A null
		// argument makes later calls on this list throw.
		listSubNodes=subInfos;
	}

	/**
	 * 移除Team类中，指定的扩展节点
	 * @param subInfo NodeInfo,节点信息对象
	 */
	public void removeSubNode(NodeInfo subInfo)
	{
		listSubNodes.remove(subInfo);
	}

	/**
	 * 移除Team类中，指定索引号的节点元素
	 * @param Idx int,索引值
	 */
	public void removeSubNode(int Idx)
	{
		// Removes by position, not by element. An index outside 0 to size-1 throws
		// IndexOutOfBoundsException.
		listSubNodes.remove(Idx);
	}
	/**
	 * 为Team类中，指定索引值的节点设置节点信息
	 * @param Idx int,索引值
	 * @param subInfo NodeInfo,节点信息对象
	 */
	public void setSubNode(int Idx,NodeInfo subInfo)
	{
		listSubNodes.set(Idx,subInfo);
	}

	/**
	 * 获取Team类中的所有迁移条件对象
	 * @return List,所有迁移条件对象的集合
	 */
	public List getAllSubTrans()
	{
		return listSubTrans;
	}
	/**
	 * 为Team类，新增迁移信息
	 * @param subInfo TransitionInfo
	 */
	public void addSubTran(TransitionInfo subInfo)
	{
		listSubTrans.add(subInfo);
	}
	/**
	 * 为Team类，新增迁移集
	 * @param subInfos List,迁移信息的集合
	 */
	public void addSubTrans(List subInfos)
	{
		listSubTrans=subInfos;
	}

	/**
	 * 删除Team类中，指定的迁移条件
	 * @param subInfo TransitionInfo
	 */
	public void removeSubTran(TransitionInfo subInfo)
	{
		listSubTrans.remove(subInfo);
	}

	/**
	 * 删除Team类中，指定索引值的迁移条件
	 * @param Idx int,索引值
	 */
	public void removeSubTran(int Idx)
	{
		listSubTrans.remove(Idx);
	}
	/**
	 * 为Team类中，指定索引值的迁移条件设置迁移信息
	 * @param Idx int,索引值
	 * @param subInfo TransitionInfo
	 */
	public void setSubTran(int Idx,TransitionInfo subInfo)
	{
		listSubTrans.set(Idx,subInfo);
	}
	/**
	 * 删除Team中，所有的节点对象
	 */
	public void removeAllSubNodes(){
		Object objremove=null;
		// The size is read once and the head removed that many times, so the list ends empty.
		int nodesize=listSubNodes.size();
		for (int i=0;i<nodesize;i++){
			objremove=listSubNodes.get(0);
			listSubNodes.remove(0);
			objremove=null;
		}
	}
	
	/**
	 * 删除Team中，所有的迁移条件对象
	 */
	public void removeAllSubTrans(){
		Object objremove=null;
		int nodesize=listSubTrans.size();
		for (int i=0;i<nodesize;i++){
			objremove=listSubTrans.get(0);	
			listSubTrans.remove(0);
			objremove=null;
		}
	}
	
	/**
	 * Method clone.克隆当前对象
	 * @return TeamInfo 克隆的团队对象
	 */
	public TeamInfo clone()
	{
		TeamInfo newInfo=null;
		try
		{
			newInfo=(TeamInfo)LocalModelManager.getStudioServer().createNode(this.getProcessdefinitionname());
			newInfo.setCondition(this.getCondition());
			newInfo.setConditionDescription(this.getConditionDescription());
			newInfo.setEndTime(this.getEndTime());
			newInfo.setExtend(this.getExtend());
			newInfo.setFirstproperty(this.getFirstproperty());
			newInfo.setFormName(this.getFormName());
			newInfo.setIcon(this.getIcon());
			newInfo.setType(this.getType());
			// The name is copied after setType because setType renames the node whenever the type
			// differs from the new node's type.
			newInfo.setName(this.getName());
			newInfo.setNodecomment(this.getNodecomment());
			newInfo.setPriority(this.getPriority());
			newInfo.setProcessdefinitionname(this.getProcessdefinitionname());
			newInfo.setSecondproperty(this.getSecondproperty());
			newInfo.setStartTime(this.getStartTime());
			newInfo.setTime(this.getTime());
			newInfo.setX(this.getX());
			newInfo.setY(this.getY());
			
			//遍历子对象
			Map mapNodeid=new HashMap();
			List subNodes=this.getAllSubNodes();
			TeamInfo subinfo=null;
			TeamInfo newsubinfo=null;
			for(int i=0,size=subNodes.size();i<size;i++){
				// Every child must be a TeamInfo. Any other type throws, the exception is caught
				// below, and the partly built copy is returned.
				subinfo=(TeamInfo)subNodes.get(i);
				newsubinfo=subinfo.clone();
				// Maps each original child id to its clone's id, so the cloned transitions can be
				// redirected to the cloned children.
				mapNodeid.put(subinfo.getId(),newsubinfo.getId());
				newInfo.addSubNode(newsubinfo);
			}
			//遍历子连线
			List subTrans=this.getAllSubTrans();
			TransitionExtendInfo traninfo=null;
			TransitionExtendInfo newtraninfo=null;
			for (int i=0,sizeTran=subTrans.size();i<sizeTran;i++){
				traninfo=(TransitionExtendInfo)subTrans.get(i);
				newtraninfo=traninfo.clone();
				// An endpoint id with no entry in the map yields null here, which throws. For
				// example, a transition starting at id 5 needs a child with id 5 in this team.
				newtraninfo.setIdFrom(Long.parseLong(mapNodeid.get(Long.valueOf(traninfo.getIdFrom())).toString()));
				newtraninfo.setIdTo(Long.parseLong(mapNodeid.get(Long.valueOf(traninfo.getIdTo())).toString()));
				newInfo.addSubTran(newtraninfo);
			}
			
		}catch(Exception ex){
			// Failures are only printed. The caller gets null if creating the node failed, or a
			// partly filled copy otherwise.
			ex.printStackTrace();
		}
		return newInfo;
	}
	

}
