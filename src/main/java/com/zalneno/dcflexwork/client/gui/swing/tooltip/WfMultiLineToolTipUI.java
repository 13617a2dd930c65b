package com.zalneno.dcflexwork.client.gui.swing.tooltip;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * 按换行符分行显示的提示框外观
 */
public class WfMultiLineToolTipUI extends BasicToolTipUI {
	private static final int GAP = 3;

	private String[] lines(JComponent c) {
		String text = ((JToolTip) c).getTipText();
		// Null text gives no lines, so the tip is 2*GAP square. split drops trailing empty lines.
		return text == null ? new String[0] : text.split("\n");
	}

	public void paint(Graphics g, JComponent c) {
		FontMetrics fm = c.getFontMetrics(c.getFont());
		g.setColor(c.getForeground());
		String[] lines = lines(c);
		for (int i = 0; i < lines.length; i++) {
			// The baseline of line i is GAP + ascent + i*height. With ascent 12 and height 15 the
			// lines sit at 15, 30 and 45.
			g.drawString(lines[i], GAP, GAP + fm.getAscent() + i * fm.getHeight());
		}
	}

	public Dimension getPreferredSize(JComponent c) {
		FontMetrics fm = c.getFontMetrics(c.getFont());
		String[] lines = lines(c);
		int width = 0;
		for (int i = 0; i < lines.length; i++) {
			width = Math.max(width, fm.stringWidth(lines[i]));
		}
		// The widest line plus GAP on each side, by the line count times the height plus GAP above
		// and below.
		return new Dimension(width + 2 * GAP, lines.length * fm.getHeight() + 2 * GAP);
	}
}
