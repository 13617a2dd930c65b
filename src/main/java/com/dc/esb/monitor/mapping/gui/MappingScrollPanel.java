/*
 * Scroll pane that repaints the MappedPanel it holds whenever either scroll bar's value changes;
 * setMapp swaps the panel, and a null panel means nothing is repainted.
 */
package com.dc.esb.monitor.mapping.gui;

import java.awt.Graphics;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * 拖动滚动面板
 *
 */
public class MappingScrollPanel  extends JScrollPane{
	/**
	 * Both bars forward to adjustmentValueChanged1, so vertical and horizontal scrolling are
	 * handled the same way.
	 */
	MappingScrollPanel(MappedPanel mapp) {
		 this.mapp = mapp;
		 JScrollBar bar = 	getVerticalScrollBar();
		 bar.addAdjustmentListener(new AdjustmentListener(){
			public void adjustmentValueChanged(AdjustmentEvent e) {
				adjustmentValueChanged1(e);
				}
			 
		 });
		 JScrollBar bar1 = 	getHorizontalScrollBar();
		 bar1.addAdjustmentListener(new AdjustmentListener(){
			public void adjustmentValueChanged(AdjustmentEvent e) {
				adjustmentValueChanged1(e);
				}
			 
		 });
	  }
	public void adjustmentValueChanged1(AdjustmentEvent e) {
		if(mapp!=null)
			mapp.repaint();
	}
	
	private MappedPanel mapp = null;

	public void paint(Graphics g){
		super.paint(g);
	}
	public MappedPanel getMapp() {
		return mapp;
	}
	public void setMapp(MappedPanel mapp) {
		this.mapp = mapp;
	}
}
