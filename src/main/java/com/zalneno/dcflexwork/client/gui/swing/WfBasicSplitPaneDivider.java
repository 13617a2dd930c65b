/*
 * A split pane divider that paints itself as a light blue raised block and places its one-touch
 * expand buttons with its own layout. The constructor installs the nested DividerLayout. That
 * layout reads the inherited orientation, splitPane, leftButton and rightButton fields. paint
 * draws the fill over the default painting and then repaints both buttons. WfBasicSplitPaneUI
 * creates these dividers.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class WfBasicSplitPaneDivider extends BasicSplitPaneDivider {

	public WfBasicSplitPaneDivider(BasicSplitPaneUI ui) {
		super(ui);
		// Replaces the inherited layout so that layoutContainer below positions the buttons.
		this.setLayout(new DividerLayout());
	}
	protected class DividerLayout extends BasicSplitPaneDivider.DividerLayout{
		
		 DividerLayout(){
			 super();
		 }
		
		public void layoutContainer(Container c) {
	        // Lays out only when both buttons exist and the container being laid out is this
	        // divider.
	        if (leftButton != null && rightButton != null && c == WfBasicSplitPaneDivider.this) {
	            if (splitPane.isOneTouchExpandable()) {
	                Insets       insets = getInsets();

	                if (orientation == JSplitPane.VERTICAL_SPLIT) {
	                    int extraX = (insets != null) ? insets.left : 0;
	                    int blockSize = getHeight();

	                    if (insets != null) {
	                        blockSize -= (insets.top + insets.bottom);
	                        blockSize = Math.max(blockSize, 0);
	                    }
	                    // The button block is capped at 6 pixels.
	                    blockSize = Math.min(blockSize, 6);

	                    // Example: a height of 10 with 2-pixel top and bottom insets gives a block
	                    // of 6 and y = (10-6)/2 = 2; each button is then 12 wide and 6 tall, and
	                    // the right one sits 12 pixels further along.
	                    int y = (c.getSize().height - blockSize) / 2;
	                    leftButton.setBounds(extraX + 2, y,
	                                         blockSize * 2, blockSize);
	                    rightButton.setBounds(extraX + 2 + 12, y,
	                                          blockSize * 2, blockSize);
	                }
	                else {
	                    int extraY = (insets != null) ? insets.top : 0;
	                    int blockSize = getWidth();

	                    if (insets != null) {
	                        blockSize -= (insets.left + insets.right);
	                        blockSize = Math.max(blockSize, 0);
	                    }
	                    blockSize = Math.min(blockSize, 6);

	                    int x = (c.getSize().width - blockSize) / 2;
	                    // In a horizontal split the buttons sit at fixed offsets down the divider:
	                    // the left at extraY+202 and the right at extraY+244, each 6 wide and 12
	                    // tall.
	                    leftButton.setBounds(x, extraY + 2 + 200,
	                                         blockSize, blockSize * 2);
	                    rightButton.setBounds(x, extraY + 2 + 12 +230,
	                                          blockSize, blockSize * 2);
	                }
	            }
	            else {
	                // When the pane is not one-touch expandable, both buttons are moved off-screen
	                // at 1 by 1 pixel so they are not seen.
	                leftButton.setBounds(-5, -5, 1, 1);
	                rightButton.setBounds(-5, -5, 1, 1);
	            }
	        }
	    }
		  
	}

	public void paint(Graphics g)
    {
		super.paint(g);
		g.setColor(new Color(202, 228, 248));
		// The fill is drawn after super.paint and covers the default drawing, so both buttons are
		// repainted above it.
		g.fill3DRect(0, 0, getWidth(), getHeight(), true);
		if (leftButton != null) {
			leftButton.repaint();
		}
		if (rightButton != null) {
			rightButton.repaint();
		}
    }
}
