/*
 * A modal dialog that wraps a DMConfigPane for editing an expression and an output-parameter
 * string, with OK and Cancel buttons below it. The four-argument constructor stores its inputs and
 * builds the layout in jbInit, which creates the pane from them. The caller shows the dialog,
 * which blocks until it is closed, then reads getConfig and getOutConfig. OK copies both texts out
 * of the pane before disposing. Cancel disposes without copying, so getConfig stays null and
 * getOutConfig keeps the value passed in.
 */
package com.dc.esb.monitor.mapping.gui;

import com.dc.esb.monitor.mapping.util.Util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

@SuppressWarnings("serial")
public class DMConfigDlg extends JDialog {
	
    private DMConfigPane panelDM = null;
    private List listPDVars = null;
    private List listOutParams = null ;
    private String initConfig = null;
    /**
     * Starts as the output text passed in and is replaced by the pane's output field only when OK
     * is pressed.
     */
    private String out = null;
    
    
    /**
     * Set only by OK; it stays null after Cancel or closing the window, which lets the caller tell
     * a confirmed edit from an abandoned one.
     */
    private String currConfig = null;

    JPanel rootpanel = null;
    JPanel jPanel1 = null;
    JPanel jPanel2 = null;
    JButton btnOK = new JButton();
    JButton btnCancel = new JButton();
    BorderLayout borderLayout1 = new BorderLayout();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    TitledBorder title = new TitledBorder("");

    /**
     * Builds no components; jPanel1 and panelDM stay null, so setComponentEnableState and
     * btnOK_actionPerformed need the four-argument constructor.
     */
    public DMConfigDlg() {
    }
    
    public DMConfigDlg(List _listPDVars,List _listOutParams,String _config,String out) {
        // Any exception from building the layout is printed and swallowed, so the dialog can be
        // left partly built.
        try {
            this.listPDVars = _listPDVars;
            this.listOutParams = _listOutParams;
            this.initConfig = _config;
            this.out = out;
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void jbInit() throws Exception {
        rootpanel = new JPanel();
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jPanel1.setBorder(title);
        this.getContentPane().setLayout(borderLayout1);
        rootpanel.setLayout(new GridBagLayout());

        // The content panel in row 0 takes all extra space (weights 1.0, fill BOTH), while the
        // button row in row 1 keeps its preferred size.
        rootpanel.add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        rootpanel.add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));


        jPanel1.setLayout(null);
        jPanel2.setLayout(gridBagLayout1);
        btnOK.setText("确定");
        btnCancel.setText("取消");
        // Because the dialog is modal, setVisible(true) does not return to the caller until the
        // dialog is closed or disposed.
        this.setModal(true);
        this.setTitle("编辑修改服务");
        this.getContentPane().add(rootpanel, BorderLayout.CENTER);
        jPanel2.add(btnCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
        jPanel2.add(btnOK, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btnOK_actionPerformed(e);
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btnCancel_actionPerformed(e);
            }
        });

        // Created after the lists and strings are stored, because the pane's constructor reads
        // them.
        panelDM = new DMConfigPane(listPDVars,listOutParams,initConfig,out);
        // Replaces the null layout set earlier so the pane fills the titled panel.
        jPanel1.setLayout(new BorderLayout());
        jPanel1.add(panelDM,BorderLayout.CENTER);

        // The size is set before the centering call, so that call receives the already-sized
        // window.
        this.setSize(650, 500);
        Util.centerWindowOnDeskTop(this);
    }

    /**
     * Only changes the enabled flag of the titled container; Swing does not pass this on to the
     * pane or its children.
     */
    public void setComponentEnableState(boolean enableState){
        jPanel1.setEnabled(enableState);
    }

	public void btnOK_actionPerformed(ActionEvent e) {
		
        String check = null;
        // With check left null, OK takes this path: it copies the expression and output text from
        // the pane, then closes the dialog.
        if(check == null){
            currConfig = this.panelDM.getConfig();
            out = this.panelDM.getOutConnfig();
            this.dispose();
        }else{
            JOptionPane.showMessageDialog(this,check);
            this.requestFocus();
        }
    }
	
	public void btnCancel_actionPerformed(ActionEvent e){
			this.dispose();
	}
	
	
	/**
	 * Null unless OK was pressed.
	 */
	public String getConfig(){
		return currConfig;
	}
    
    public String getOutConfig(){
    	return out;
    }
}
