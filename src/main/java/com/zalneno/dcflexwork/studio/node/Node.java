/*
 * Contract for the components drawn on the process diagram: numeric id and type code, position and
 * size, descriptive strings, the owning Team, icon and image, and the related ProcessDefinition
 * and NodeInfo. ListModel compares ids and type codes and reads the container's node and
 * transition lists through getParentContainer. NodePopupMenu takes a Node from a mouse event's
 * component or source, and uses clone and the location methods to copy and paste.
 */
package com.zalneno.dcflexwork.studio.node;

import com.zalneno.dcflexwork.offline.engineInfo.NodeInfo;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.studio.team.Team;

import java.awt.Image;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JTextArea;

public interface Node {
	public int getId(); 
	public int getType();
	public int getX();
	public int getY();
	public int getPriority();
	public String getName();
	public String getProcessdefinitionname();
	public String getTimeLimit();
	public String getNodecomment();
	public String getCondition();
	public String getFirstProperty();
	public String getSecondProperty();
	public String getStartTime();
	public String getEndTime();
	public String getFormName();
	
	public void setId(long id);
	public void setType(int type);
	public void setX(int x);
	public void setY(int y);
	public void setPriority(int priority);
	public void setName(String name);
	public void setProcessdefinitionname(String processdefinitionname);
	public void setTimeLimit(String timeLimit);
	public void setNodecomment(String nodecomment);
	public void setCondition(String condition);
	public void setFirstProperty(String firstProperty);
	public void setSecondProperty(String secondProperty);
	public void setStartTime(String startTime);
	public void setEndTime(String endTime);
	public void setFormName(String formName);
	
	public void setToolTipText(String text);
	
	/**
	 * NodePopupMenu treats a null container as "not a placed node" and keeps delete and copy
	 * disabled for it.
	 */
	public Team getParentContainer();
	public void setParentContainer(Team parent);
	
	public void setIcon(Icon icon);
	public void setImage(Image image);
	public void changeImageIcon(String imageName);
	
	public ProcessDefinition getProcessDefinition();
	
	public NodeInfo getNodeInfo();	
	
	/**
	 * ListModel takes the text of this area as an item's caption.
	 */
	public JTextArea getNodeName();
	
	public Point getLocation();
	public void setLocation(int x,int y);
	public int getHeight();
	public int getWidth();
	
	public void setSize(int x,int y);
	//复制节点函数
	public Node clone();
	public void setToolTipContent(String content);
	
}
