/*
 * Lets the user draw and reshape polylines on the main frame's drawing pane, keeping all editing
 * state in static fields. With drag false, clicks and moves build a line point by point. With drag
 * true, a press picks the nearest segment and drags move one of its ends, add a bend, or, after a
 * double click squares the lines, shift the whole segment. Handlers repaint the pane after
 * changes.
 */
package com.zalneno.dcflexwork.studio.component;

import com.zalneno.dcflexwork.teststudio.MainFrame;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class Line {
	Point head;//header
	Point tail;
	boolean isSelect = false;

	private static Line line = new Line();

	public static Line getIntance() {
		return line;
	}
	
	private Line(){}
	
	public boolean isSelect() {
		return isSelect;
	}
	
	static ArrayList myList = new ArrayList(); // 记录自定义所有的曲线
	static CurveLine cLine;                    // 当前正在画的曲线
	static int selectedCurve = -1;             //点中的曲线
	static int np;                            //np代表起点，s标志鼠标是否在点周围的3个像素范围内
	static int s;
	static Point startPoint = new Point();     //鼠标刚按时的坐标
	static int x2 = -1;                        //x2、y2记录当前画线的状态
	static int y2 = -1;
	static boolean drag = false;               //当这个状态为true时，鼠标在拖动结点
	static boolean drag2 = false; //判断是否只拖动一个结点还是2个结点

	Image offImg;
	Graphics offGra;

	/**
	 * 判断点是否在线上
	 *  
	 */
	public int lineHit() // 检测鼠标是否点中曲线
	{
	    // Returns the first polyline in list order with a segment near the stored press point, so
	    // earlier lines win on overlap; returns -1 when none is near.
	    for (int i = 0; i < myList.size(); i++) {
		CurveLine l = (CurveLine) myList.get(i);
		if (l.isSelected() != -1)
		    return i;
	     }
	    return -1;
	}

	// 鼠标点击响应处理
	public void mouse_Clicked(MouseEvent e) {

		// The first left click stores the start and sets x2 to 0 so the next move creates the
		// line. A later left click while x2 is 1 or 2 sets it to 1, fixing the live point. A right
		// click resets x2 and y2 to -1, ending the line.
		if (!drag) {
			drag2 = false;
			if (x2 == -1) {
				startPoint.x = e.getX();
				startPoint.y = e.getY();
				x2 = 0;
			} else if (x2 != 0)
				x2 = 1;
			if (SwingUtilities.isRightMouseButton(e))
				x2 = y2 = -1;
		} else if (drag && e.getClickCount() == 2) {
			for (int i = 0; i < myList.size(); i++) {
				CurveLine l = (CurveLine) myList.get(i);
			    if (l.size() > 2)
				{
				    Point p1 = l.getPoint(0); 
				    Point p2 = l.getPoint(1); 
				    int t = 0; //若t为1，代表水平方向，否则为垂直方向
				    if (p1.x == p2.x) 
				    {
						t = 2;
					} 
				    else 
					{
						double k = Math.abs((double) (p1.y - p2.y)							/ (double) (p1.x - p2.x));
						if (k < 1) 
						{
							t = 1;
							l.getPoint(1).y = l.getPoint(0).y;
						} 
						else
						{
							t = 2;
							l.getPoint(1).x = l.getPoint(0).x;
						}
				    } 
					for (int j = 1; j < l.size() - 1; j++)
				    {
						if (t == 1) 
						{
							t = 2;
							l.getPoint(j).x = l.getPoint(j + 1).x;
						} 
						else 
						{
							t = 1;
							l.getPoint(j).y = l.getPoint(j + 1).y;
						}
				    }
					// A middle point is dropped when it shares x with both neighbours, or, when
					// its x differs from the previous point's, when it shares y with the next
					// point.
					for (int j = 1; j < l.size() - 1; j++)
					{
						if (l.getPoint(j).x == l.getPoint(j - 1).x) 
						{
							if (l.getPoint(j).x == l.getPoint(j + 1).x)
									l.remove(j);
						} 
						else if (l.getPoint(j).y == l.getPoint(j + 1).y)
							l.remove(j);
				    }
				}
			}
			// Later presses and drags shift whole segments until a click with drag false clears
			// drag2.
			drag2 = true;
		}
		
		MainFrame.mf.getPaneDraw().repaint();
	}

	//鼠标按下响应处理
	public void mouse_Pressed(MouseEvent e) {
		if (drag) {
			startPoint.x = e.getX();
			startPoint.y = e.getY();
			selectedCurve = lineHit();
			if (selectedCurve != -1) {
				CurveLine l = (CurveLine) myList.get(selectedCurve);
				np = l.isSelected();
				if(drag2)
				{
					// Shifting an end segment would move the line's start or end, so a copy of
					// that point is inserted beside it; the shifted segment then ends at the copy,
					// leaving the true end fixed.
					if(np==0)
					{
						Point p=new Point(l.getPoint(np));
						l.addPoint(np+1,p);
						np++;
					}
					else if(np==l.size()-2)
					{
						Point p=new Point(l.getPoint(np+1));
						l.addPoint(np+1,p);
					}
				}
				else
				{
				// s becomes 0 near the segment's start, 1 near its end, else -1; the drag handler
				// reads it to choose what to move.
				Point p1 = l.getPoint(np); 
				Point p2 = l.getPoint(np + 1); 

				// 判断鼠标是否位于结点或起点或终点周围3个象素之内
				if (Math.sqrt((p1.x - startPoint.x) * (p1.x - startPoint.x)+ (p1.y - startPoint.y) * (p1.y - startPoint.y)) <= 3) 
					s = 0;
				else if (Math
						.sqrt((p2.x - startPoint.x) * (p2.x - startPoint.x)
								+ (p2.y - startPoint.y) * (p2.y - startPoint.y)) <= 3)
					s = 1;
				else
					s = -1;
				}
				MainFrame.mf.getPaneDraw().repaint();

			}
		}
	}

	//鼠标移动响应处理
	public void mouse_Moved(MouseEvent e) {
		if (drag)
			return;

		if (x2 != -1) 
		    {
			if (x2 == 0) {
				Point p = new Point(startPoint);
				cLine = new CurveLine();
				cLine.addPoint(p);
				x2 = 1;
			    }

			Point p = new Point();
			// 加入新点（坐标是局部变量,不能用成员坐标代替）
			p.x = e.getX();
			p.y = e.getY();
			if (x2 == 1) {
		            x2 = 2;
			    cLine.addPoint(p);
			    } 
			else {
			    int i = cLine.size() - 1;
			    cLine.set(i, p);
			}

			// y2 is -1 only on a new line's first move, so each line joins myList once; later
			// moves store the same object again.
			if (y2 == -1) {
			    y2 = 1;
			    myList.add(cLine);
			    } 
			else {
			    int j = myList.size() - 1;
			    myList.set(j, cLine);
			}
			MainFrame.mf.getPaneDraw().repaint();
		    }

	    }

	// 鼠标拖动响应处理
	public void mouse_Dragged(MouseEvent e) {
	if (drag2 && selectedCurve != -1)
	    {
		CurveLine l = (CurveLine) myList.get(selectedCurve);
		// A vertical segment moves by the horizontal mouse delta and any other by the vertical
		// delta. startPoint advances so each event adds only its own step: press at x 50, drag to
		// 54, and both points gain 4.
		if (l.getPoint(np).x == l.getPoint(np + 1).x) 
		    {
		    l.getPoint(np).x = e.getX() - startPoint.x + l.getPoint(np).x;
		    l.getPoint(np + 1).x = e.getX() - startPoint.x
			    + l.getPoint(np + 1).x;
		    startPoint.x = e.getX();
		    } 
		else 
		    {
		    l.getPoint(np).y = e.getY() - startPoint.y + l.getPoint(np).y;
		    l.getPoint(np + 1).y = e.getY() - startPoint.y
			    + l.getPoint(np + 1).y;
		    startPoint.y = e.getY();
		    }
	    }
	else if (drag && selectedCurve != -1)
	    {
	    CurveLine l = (CurveLine) myList.get(selectedCurve);
		if (s == 0) {
		    l.getPoint(np).x = e.getX();
		    l.getPoint(np).y = e.getY();
		    } 
		else if (s == 1) {
		    l.getPoint(np + 1).x = e.getX();
		    l.getPoint(np + 1).y = e.getY();
		    } 
		else 
		    {
		    // Dragging from mid-segment inserts a bend at np+1 and sets s to 1, so further drag
		    // events move that bend.
		    Point p = new Point();
		    p.x = e.getX();
		    p.y = e.getY();
		    s = 1;
		    l.addPoint(np + 1, p);
		    }
	    }
	MainFrame.mf.getPaneDraw().repaint();
	}

	class CurveLine 
	{
		ArrayList list = new ArrayList();

		public CurveLine() {
		}

		public void addPoint(Point p) {
			list.add(p);
		}

		public void addPoint(int n, Point p) {
			list.add(n, p);
		}

		public void remove(int n) {
			list.remove(n);
		}

		public int size() {
			return list.size();
		}

		/**
		 * Returns the first segment whose squared distance from the shared press point is at most
		 * 10 (about 3.2 pixels) as its first point's index; a line with fewer than two points
		 * gives -1.
		 */
		public int isSelected() {
			for (int i = 1; i < list.size(); i++) {
				Line2D l = new Line2D.Double(getPoint(i - 1).x,
						getPoint(i - 1).y, getPoint(i).x, getPoint(i).y);
				double a = l.ptSegDistSq(startPoint.x, startPoint.y);
				
				if (a <= 10)
					return i - 1;
			}
			return -1;
		}

		
		public void set(int n, Point p) {
			list.set(n, p);
		}

		public Point getPoint(int n) {
			return (Point) list.get(n);
		}

	}
	
	//显示函数
	public void _update(Graphics g) {
		offGra = g;
		offGra.setColor(Color.blue);
		// 画出所有曲线和直线
		for (int i = 0; i < myList.size(); i++) {
			CurveLine l = (CurveLine) myList.get(i);
		    for (int j = 1; j < l.size(); j++) 
		    {
		    	Point p1 = l.getPoint(j - 1);
				Point p2 = l.getPoint(j);
				
				offGra.setColor(Color.black);
				offGra.drawLine(p1.x, p1.y, p2.x, p2.y);
			}
		}
		//画出选中曲线的结点
		if (selectedCurve != -1) 
		{
			CurveLine l = (CurveLine) myList.get(selectedCurve);
		    for (int j = 0; j < l.size(); j++) {
				Point p3 = l.getPoint(j);
				offGra.setColor(Color.green);
				offGra.fillRect(p3.x - 2, p3.y - 2, 4, 4);
				offGra.setColor(Color.black);
				offGra.drawRect(p3.x - 2, p3.y - 2, 4, 4);
		    	}
		}
	    }
}
