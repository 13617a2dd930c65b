/*
 * Builds a modal about dialog with an icon label, three text lines and an OK button at fixed pixel
 * positions, then shows it from inside the constructor. Because the dialog is modal, construction
 * does not return until OK hides it, and the dialog is then hidden, not disposed.
 */
package com.zalneno.dcflexwork.studio;

import com.zalneno.dcflexwork.client.gui.swing.PanelFactory;
import com.zalneno.dcflexwork.client.gui.swing.WfButton;
import com.zalneno.dcflexwork.client.gui.swing.WfLabel;
import com.zalneno.dcflexwork.common.Util;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDlg extends JDialog {
	JPanel panel1 = null;
	WfButton m_btnOK = new WfButton();
	JLabel m_lblIcon = new WfLabel();
	JLabel jLabel1 = new WfLabel();
	JLabel jLabel2 = new WfLabel();
	JLabel jLabel3 = new WfLabel();
	
	private PanelFactory pf = PanelFactory.getSingelFactory();

	public AboutDlg(Frame frame) {
		super(frame, "关于 sm@rt workflow", true);
		// A failure during layout is only printed, so the object is still created, possibly
		// incomplete and unshown.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void jbInit() throws Exception {

		this.setFont(new Font("宋体", 0, 12));
		this.panel1 = pf.getPanel(1);
		// With no layout manager, each child is placed only by the bounds set below.
		this.panel1.setLayout(null);
		m_btnOK.setBounds(new Rectangle(175, 112, 65, 23));
		m_btnOK.setText("确定");
		m_lblIcon.setText("");
		m_lblIcon.setBounds(new Rectangle(8, 11, 63, 46));
		// These placeholder texts are replaced after the listener is attached.
		jLabel1.setText("jLabel1");
		jLabel1.setBounds(new Rectangle(105, 13, 256, 25));
		jLabel2.setText("jLabel2");
		jLabel2.setBounds(new Rectangle(105, 40, 256, 25));
		jLabel3.setText("jLabel3");
		jLabel3.setBounds(new Rectangle(105, 71, 256, 25));
		getContentPane().add(panel1);
		panel1.add(m_lblIcon, null);
		panel1.add(jLabel1, null);
		panel1.add(jLabel2, null);
		panel1.add(jLabel3, null);
		panel1.add(m_btnOK, null);
		m_btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_btnOK_actionPerformed(e);
			}
		});
		jLabel1.setText("      smart workflow V1.0");
		jLabel2.setText("版权所有 2004-2008 Acme Soft");
		jLabel3.setText("      support@studio.example");
		this.setSize(new Dimension(380, 170));
		this.setResizable(false);
		Util.centerWindowOnDeskTop(this);
		this.show();
	}


	void m_btnOK_actionPerformed(ActionEvent e) {
		this.setVisible(false);
	}

}
