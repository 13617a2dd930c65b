/*
 * Fills a four-point arrowhead at p2 for a line from p1: the tip, two barbs 10 pixels back at 20
 * degrees either side of the line, and a notch 8 pixels back on the line.
 */
package com.zalneno.dcflexwork.studio.component;

import java.awt.Graphics;
import java.awt.Point;

public class CurveLine2 {
	
		public CurveLine2() {
		}
		
		public static void drawArrow(Graphics g, Point p1, Point p2) {
			double h=10.0; //设置箭头长度
			double w=8.0; //箭头底部宽度
			int[] xPoints=new int[4];
			int[] yPoints=new int[4];
			//角度计算
			double angle;
			double d=20.0d/360.0d*(2*Math.PI);
			if(p1.x==p2.x){
			if(p1.y>p2.y)
				angle=-Math.PI/2;
			else
				angle=Math.PI/2;
	    }
			else{
				// atan only yields angles between -90 and 90 degrees, so offsets are added when
				// the line runs right to left and subtracted otherwise; p1 (0,0) to p2 (10,0)
				// gives angle 0, notch (2,0) and barbs (0,-3) and (0,3).
				double k=(double)(p2.y-p1.y)/(double)(p2.x-p1.x);
				angle=Math.atan(k);
	    }
			if(p1.x>p2.x){
		  xPoints[0]=p2.x;
				yPoints[0]=p2.y;
				xPoints[1]=(int)(xPoints[0]+h*Math.cos(angle+d));
				yPoints[1]=(int)(yPoints[0]+h*Math.sin(angle+d));
				xPoints[2]=(int)(xPoints[0]+w*Math.cos(angle));
				yPoints[2]=(int)(yPoints[0]+w*Math.sin(angle));
				xPoints[3]=(int)(xPoints[0]+h*Math.cos(angle-d));
				yPoints[3]=(int)(yPoints[0]+h*Math.sin(angle-d));
			}else{
		  xPoints[0]=p2.x;
				yPoints[0]=p2.y;
				xPoints[1]=(int)(xPoints[0]-h*Math.cos(angle+d));
				yPoints[1]=(int)(yPoints[0]-h*Math.sin(angle+d));
				xPoints[2]=(int)(xPoints[0]-w*Math.cos(angle));
				yPoints[2]=(int)(yPoints[0]-w*Math.sin(angle));
				xPoints[3]=(int)(xPoints[0]-h*Math.cos(angle-d));
				yPoints[3]=(int)(yPoints[0]-h*Math.sin(angle-d));
			}
			g.fillPolygon(xPoints,yPoints,4);
		}

}
