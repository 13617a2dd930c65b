package com.zalneno.dcflexwork.studio.transition;

import com.zalneno.dcflexwork.offline.engineInfo.TransitionInfo;
import com.zalneno.dcflexwork.studio.node.Node;
import com.zalneno.dcflexwork.studio.processdefinition.ProcessDefinition;
import com.zalneno.dcflexwork.studio.team.Team;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

/**
 * 工作流设计器中，节点元素（迁移条件Transition）扩展属性类
 * 功能描述：
 *     	1)定义、获得、查询，工作流设计器中，迁移条件的扩展属性，以及扩展属性所对应的绘图接口。
 * 注意与其他模块之间的耦合：
 *     	1)无
 * 异常描述：
 *     	1)无
 */
public class Transition
{
	/**
	 * 迁移条件信息
	 */
	private TransitionInfo infoTran = null;
	/**
	 * 迁移条件元素所在的流程定义对象
	 */
	private ProcessDefinition parentPD = null;

	/**
	 * Method getTransitionInfo.获取迁移条件元素的扩展信息
	 * @return TransitionInfo 迁移条件扩展信息
	 */
	public TransitionInfo getTransitionInfo()
	{
		return infoTran;
	}
	/**
	 * Method getProcessDefinition.获得迁移条件所在的流程定义元素
	 * @return ProcessDefinition 所在的流程定义元素对象
	 */
	public ProcessDefinition getProcessDefinition()
	{
		return parentPD;
	}
	/**
	 * Method getNodeComp.通过ID号，获得指定节点元素的绘图接口对象
	 * @param nodeId ，节点元素ID号
	 * @return Node,节点元素的绘图接口对象
	 */
	private Node getNodeComp(long nodeId)
	{
		// Without a parent team no node can be found, so the lookup returns null.
		if (parentContainer!=null)
		{
			List nodes = parentContainer.getNodeCompList();
			if (nodes != null && nodes.size() > 0)
			{
				int size = nodes.size();
				Node compNode = null;
				for (int i = 0; i < size; i++)
				{
					compNode = (Node) nodes.get(i);
					if (compNode.getId() == nodeId)
						return compNode;
				}
			}
		}
		return null;
	}
	/**
	 * 起点节点的中心位置
	 */
	private Point fromNodeLocation = new Point();
	
	/**
	 * Method getFromNodeLocation.获得连线，起点所在节点元素的位置坐标,
	 * @return Point,节点的位置对象
	 */
	public Point getFromNodeLocation()
	{    
		// Uses the node centre, for example x 100 and width 40 give 120; needs nodeFrom to be set
		// already.
		fromNodeLocation.x=nodeFrom.getX()+nodeFrom.getWidth()/2;
		fromNodeLocation.y=nodeFrom.getY()+nodeFrom.getHeight()/2;
		return fromNodeLocation;
	}
	private Point toNodeLocation = new Point();
	//终止位置
	/**
	 * Method getToNodeLocation.获得连线，终点所在节点元素的位置坐标,
	 * @return Point,节点的位置对象
	 */
	public Point getToNodeLocation()
	{
		// Uses the node centre, same as the start point; needs nodeTo to be set already.
		toNodeLocation.x=nodeTo.getX()+nodeTo.getWidth()/2;
		toNodeLocation.y=nodeTo.getY()+nodeTo.getHeight()/2;
		return toNodeLocation;
	}

	/**
	 * Method setIdFrom.设置或修改，迁移条件元素，起点所连接的节点元素的ID号
	 * @param idFrom ，节点元素的ID号
	 */
	public void setIdFrom(long idFrom)
	{
		infoTran.setIdFrom(idFrom);
	}

	/**
	 * Method setIdTo.设置或修改，迁移条件元素，终点所连接的节点元素的ID号
	 * @param IdTo long,节点元素的ID号
	 */
	public void setIdTo(long IdTo)
	{
		infoTran.setIdTo(IdTo);
	}

	/**
	 * Method setCondition.设置迁移条件Transition的扩展属性
	 * @param condition int,迁移条件的属性，1为有效的迁移；0为无效的迁移
	 */
	public void setCondition(int condition)
	{
		infoTran.setCondition(condition);
	}
	/**
	* Method setProcessdefinitionname.设置迁移条件所在流程定义的名称
	* @param processdefinitionname String,流程定义名称
	*/
	public void setProcessdefinitionname(String processdefinitionname)
	{
		infoTran.setProcessDefinitionName(processdefinitionname);
	}

	/**
	 * Method getIdFrom.获取迁移条件元素，起点所连接的节点元素的ID号
	 * @return long,获得起点所连接的节点元素ID号
	 */
	public long getIdFrom()
	{
		return infoTran.getIdFrom();
	}

	/**
	 * Method getIdTo.获取迁移条件元素，终点所连接的节点元素的ID号
	 * @return long,获得终点所连接的节点元素ID号
	 */
	public long getIdTo()
	{
		return infoTran.getIdTo();
	}

	/**
	 * Method getCondition.获取迁移条件Transition的扩展属性
	 * @return long,扩展属性，1为有效的迁移；0为无效的迁移
	 */
	public long getCondition()
	{
		return infoTran.getCondition();
	}

	/**
	 * Method getProcessdefinitionname.获取迁移条件所在流程定义的名称
	 * @return String,流程定义名称
	 */
	public String getProcessdefinitionname()
	{
		return infoTran.getProcessDefinitionName();
	}

	/**
	 * Method isOnPath.判断指定点是否位于连线上
	 * @param ptPoint
	 * @return boolean
	 */
	public boolean isOnPath(Point ptPoint)
	{
		int nDeltX, nDeltY, nDeltX1, nDeltY1;
		int nMinX, nMaxX, nMinY, nMaxY;
		if (nodeFrom == null || nodeTo == null)
			return false;
		else
		{
			// The centre points are rebuilt here from the current node positions, since nodes may
			// have moved since construction.
			fromNodeLocation=new Point(nodeFrom.getX()+nodeFrom.getWidth()/2,nodeFrom.getY()+nodeFrom.getHeight()/2);
			toNodeLocation=new Point(nodeTo.getX()+nodeTo.getWidth()/2,nodeTo.getY()+nodeTo.getHeight()/2);
			nDeltX = toNodeLocation.x - fromNodeLocation.x;
			nDeltY = toNodeLocation.y - fromNodeLocation.y;
			double dLengthSE = Math.sqrt(nDeltX * nDeltX + nDeltY * nDeltY);
			nDeltX1 = ptPoint.x - fromNodeLocation.x;
			nDeltY1 = ptPoint.y - fromNodeLocation.y;
			double dLengthSE1 = Math.sqrt(nDeltX1 * nDeltX1 + nDeltY1 * nDeltY1);
			// The sine of dx divided by length serves as a direction key; both keys are rounded to
			// hundredths so nearby points count as on the line.
			double dAngle = Math.sin(nDeltX / dLengthSE);
			double dAngle1 = Math.sin(nDeltX1 / dLengthSE1);
			long lAngle = Math.round(dAngle * 100);
			long lAngle1 = Math.round(dAngle1 * 100);
			if (fromNodeLocation.x >= toNodeLocation.x)
			{
				nMaxX = fromNodeLocation.x;
				nMinX = toNodeLocation.x;
			}
			else
			{
				nMinX = fromNodeLocation.x;
				nMaxX = toNodeLocation.x;
			}
			if (fromNodeLocation.y >= toNodeLocation.y)
			{
				nMaxY = fromNodeLocation.y;
				nMinY = toNodeLocation.y;
			}
			else
			{
				nMinY = fromNodeLocation.y;
				nMaxY = toNodeLocation.y;
			}
			// The point must be closer to the start than the end point, share the rounded
			// direction, and lie inside the bounding box of both centres.
			if (dLengthSE1 < dLengthSE && lAngle == lAngle1
				&& ptPoint.x>=nMinX && ptPoint.x<=nMaxX
				&& ptPoint.y>=nMinY && ptPoint.y<=nMaxY
				)
				return true;
			else
				return false;
		}
	}
	/**
	 * Method getFromNode.获得迁移条件（连接线），起点所在的节点元素
	 * @return Node,节点元素
	 */
	public Node getFromNode()
	{
		return nodeFrom;
	}
	/**
	 * Method getToNode.获得迁移条件（连接线），终点所在的节点元素
	 * @return Node,节点元素
	 */
	public Node getToNode()
	{
		return nodeTo;
	}
	/**
	 * Method setFromNode.将不同的节点元素绑定为，迁移条件（连接线）的起点
	 * @param _fromnode Node,某个节点元素
	 */
	public void setFromNode(Node _fromnode)
	{
		this.nodeFrom = _fromnode;
	}
	/**
	 * Method setToNode.将不同的节点元素绑定为，迁移条件（连接线）的终点
	 * @param _tonode
	 */
	public void setToNode(Node _tonode)
	{
		this.nodeTo = _tonode;
	}

	/**
	 * 迁移条件（连接线）的起点元素节点
	 */
	private Node nodeFrom;
	/**
	 * 迁移条件（连接线）的终点元素节点
	 */

	private Node nodeTo;
	/**
	 * Method showPopup.弹出右键菜单
	 * @param position Point，弹出右键菜单的位置
	 * @param parent Component
	 */
	public void showPopup(Point position, Component parent)
	{
		TransitionPopupMenu popupMenu = new TransitionPopupMenu(this);
		popupMenu.show(parent, position);

	}
	//条件值
	private String condExpr = null;
	public static final int CONDITION_TRUE = 1;
	public static final int CONDITION_FALSE = 0;

	//连线所在的父元素容器
	private Team parentContainer = null;

	public Transition(TransitionInfo info, ProcessDefinition _pd,
		Team _parentContainer)
	{
		super();
		infoTran = info;
		parentPD = _pd;
		parentContainer = _parentContainer;
		// Ends are resolved only when a parent team is given; otherwise the nodes stay null until
		// set.
		if (parentContainer != null)
		{
			nodeFrom = getNodeComp(infoTran.getIdFrom());
			nodeTo = getNodeComp(infoTran.getIdTo());
			// Points are filled here only when both ends are found; the location getters update
			// them on request.
			if (nodeFrom != null && nodeTo != null)
			{
				fromNodeLocation=new Point(nodeFrom.getX()+nodeFrom.getWidth()/2,nodeFrom.getY()+nodeFrom.getHeight()/2);
				toNodeLocation=new Point(nodeTo.getX()+nodeTo.getWidth()/2, nodeTo.getY()+nodeTo.getHeight()/2);
			}
		}
	}
	/**
	 * Method getCondExpr.获取迁移条件，条件表达式
	 * @return String，迁移条件表达式
	 */
	public String getCondExpr()
	{
		return condExpr;
	}

	/**
	 * Method setCondExpr.设置迁移条件Transition，条件表达式
	 * @param _condExpr，String，条件表达式
	 */
	public void setCondExpr(String _condExpr)
	{
		this.condExpr = _condExpr;
	}

	/**
	 * Method getParentContainer.获取与迁移条件Transition绑定的父节点
	 * @return Team，与Transition绑定的父节点
	 */
	public Team getParentContainer()
	{
		return parentContainer;
	}

	/**
	 * 计算从p1指向p2的连线与p2处宽w、高h的节点边框的交点
	 */
	public static Point getPaintPoint(Point p1,Point p2,int w,int h)
	{
		Point PointP2=p2;
		double angle;
		// A vertical line has no finite slope, so the angle is set to plus or minus a quarter turn
		// directly.
		if (p1.x==p2.x)
			if ((p1.y>p2.y)) angle=(-Math.PI/2); else angle=(Math.PI/2);
		else
			angle = Math.atan((double)(p2.y-p1.y)/(p2.x-p1.x));

		// atan only covers half a turn, so the side of p1 relative to p2 picks which face of the
		// box is hit.
		if (p1.x>p2.x)
		{
			// Within 45 degrees of horizontal the line meets a left or right edge; beyond that it
			// meets the top or bottom edge.
			if (-Math.PI/4 <=angle && Math.PI/4>=angle)
				PointP2 = new Point(p2.x+w/2,(int)(p2.y+((double)h/2)*Math.tan(angle)));
			else if (angle<-Math.PI/4)
			{
				if (h<w) PointP2 = new Point ((int)(p2.x-((double)h/2)/Math.tan(angle)),(p2.y-h/2));
				else  PointP2 = new Point ((int)(p2.x-((double)w/2)/Math.tan(angle)),(p2.y-h/2));
			}
			else if (angle>Math.PI/4)
			{
				if (h<w) PointP2 = new Point ((int)(p2.x+((double)h/2)/Math.tan(angle)),(p2.y+h/2));
				else  PointP2 = new Point ((int)(p2.x+((double)w/2)/Math.tan(angle)),(p2.y+h/2));
			}
		}
		else
		{
			if (-Math.PI/4 <=angle && Math.PI/4>=angle)
				PointP2 = new Point(p2.x-w/2,(int)(p2.y-((double)h/2)*Math.tan(angle)));
				else if (angle<-Math.PI/4)
						{
							if (h<w) PointP2 = new Point ((int)(p2.x+((double)h/2)/Math.tan(angle)),(p2.y+h/2));
							else  PointP2 = new Point ((int)(p2.x+((double)w/2)/Math.tan(angle)),(p2.y+h/2));
						}
						else if (angle>Math.PI/4)
								{
									if (h<w) PointP2 = new Point ((int)(p2.x-((double)h/2)/Math.tan(angle)),(p2.y-h/2));
									else  PointP2 = new Point ((int)(p2.x-((double)w/2)/Math.tan(angle)),(p2.y-h/2));
								}
		}
		return PointP2;
	}
	/**
	 * 以绘制点为起点，偏移“pixel”值之后的，所在点
	 * @param p1，绘图起点位置
	 * @param p2，绘图结束位置
	 * @param pixel，以起点为参考坐标，长度为pixel
	 * @return Point,终点坐标
	 */
	public static Point getMidPoint(Point p1,Point p2,int pixel){
		// Distance is truncated to an int; equal points give zero and the division then yields NaN
		// or infinity.
		int bevel=(int)Math.sqrt(((p1.x-p2.x)*(p1.x-p2.x))+((p1.y-p2.y)*(p1.y-p2.y)));
		double sin=((double)p2.y-p1.y)/bevel;
		double cos=((double)p2.x-p1.x)/bevel;
		int aX1=p1.x+(int)(pixel*cos);
		int aY1=p1.y+(int)(pixel*sin);
		return new Point(aX1,aY1);
	}
	/**
	 * 以绘制点为起点，偏移线段长度一定百分比之后的，所在点
	 * @param p1，绘图起点位置
	 * @param p2，绘图结束位置
	 * @param pixel，未使用，偏移长度由percent计算
	 * @param percent，偏移长度占线段长度的百分比
	 * @return Point,终点坐标
	 */
	public static Point getMidPoint(Point p1,Point p2,int pixel,int percent){
		// Percentages above 100 wrap around, so 150 becomes 50 while exactly 100 stays.
		if (percent>100) percent=percent%100;
		int bevel=(int)Math.sqrt(((p1.x-p2.x)*(p1.x-p2.x))+((p1.y-p2.y)*(p1.y-p2.y)));
		// The offset is kept between 50 pixels and 80 percent of the length, for example length
		// 200 at 50 percent gives 100.
		pixel=Math.min(Math.max(50,(bevel*percent)/100),bevel*80/100);
		return getMidPoint(p1,p2,pixel);
	}
}
