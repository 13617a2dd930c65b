/*
 * Embeds the process-definition editor in an applet. init builds a MainFrame, moves its menu bar
 * and content pane into the applet, sets a fixed admin login and loads workflow data. It then
 * passes the frame a data supplier, the update flag and the process id before calling initPanel.
 * The other public methods forward to the static MainFrame.mf, which only init assigns here.
 */
package com.zalneno.dcflexwork.teststudio;

import com.zalneno.dcflexwork.common.GlobalConfig;
import com.zalneno.dcflexwork.teststudio.esb.DataSupplierImp;
import com.zalneno.dcflexwork.teststudio.esb.IDataSupplier;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.UIManager;

/**
 * 流程定制小程序框架
 *
 */
public class AppletFrame extends JApplet {

	public static final String TITLE = "神州数码 sm@rt workflow 流程定制工具";

	public void init() {

		// A non-blank id turns update mode on. A null, empty or whitespace-only id leaves update
		// false.
		String id = this.getParameter("id");
		String serverurl = this.getParameter("dataserver");
		boolean update = false;
		if (id != null && id.trim().length() > 0) {

			System.out.println("tester test applet 48 id is " + id + "  update is true");
			update = true;
		}
		IDataSupplier ds = new DataSupplierImp();
		
		// Without a dataserver parameter the supplier points at a fixed local default address.
		if (serverurl == null) {
			((DataSupplierImp) ds).setServerURL("http://localhost:7001/monitor/dataService");
			System.out.println("setServerURL is http://localhost:7001/monitor/dataService");
		} else {
			((DataSupplierImp) ds).setServerURL(serverurl);
		}
		try {
			// setLookAndFeel throws when this look and feel is missing or unsupported on the
			// running platform. The catch only logs, so the default look and feel stays in effect.
			String strLAF = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
			UIManager.setLookAndFeel(strLAF);
		} catch (Exception e) {
			System.out.println("error systel");
		}

		getContentPane().removeAll();
		getContentPane().setLayout(new java.awt.BorderLayout());
		this.validate();
		this.setVisible(true);

		try {
			//Create an instance of the test application
			GlobalConfig global = null;
					
			MainFrame mainFrame = new MainFrame(TITLE + " - "
					+ GlobalConfig.LOGIN_USER_TNAME);

			this.getRootPane().setJMenuBar(mainFrame.getJMenuBar());
			this.getContentPane().add(mainFrame.getContentPane(), BorderLayout.CENTER);
			
			// The frame is published in the static field here because the steps below and the
			// public methods reach it only through MainFrame.mf.
			MainFrame.mf = mainFrame;
	
			global = new GlobalConfig();
	
			System.out.println("********************************************************");
			System.out.println("smart workflow : 登录验证");
			System.out.println("********************************************************");
			// The login fields get a fixed admin identity with no check. The title is set again
			// below because the one passed at construction used LOGIN_USER_TNAME before these
			// assignments.
			GlobalConfig.LOGIN_USER_TYPE = 0;
			GlobalConfig.LOGIN_USER_ID = "00000000000";
			GlobalConfig.LOGIN_USER_NAME = "admin";
			GlobalConfig.LOGIN_USER_TNAME = "admin";
			GlobalConfig.LOGIN_USER_ORGID = "00000000000";
			GlobalConfig.LOGIN_TYPE = false;
			com.zalneno.dcflexwork.working.WorkingProcessDlg pp =
				new com.zalneno.dcflexwork.working.WorkingProcessDlg(
				mainFrame, "", 3);
			MainFrame.mf.setTitle(TITLE + " - "
					+ GlobalConfig.LOGIN_USER_TNAME);
			System.out.println("smart workflow : 初始化工作流数据...");
			MainFrame.mf.init_Data();
			MainFrame.mf.setButtonState(false, 0);
			pp.finished("");
			System.out.println("smart workflow ：初始化工作流数据结束*******************");
			System.out.println("********************************************************");
			
			System.out.println("smart workflow ：启动成功*******************");
			System.out.println("********************************************************");
			System.out.println("********************************************************");
			MainFrame.mf.setDataSupplier(ds);
			MainFrame.mf.setUpdateFlag(update);
			if(update ){
				MainFrame.m_strCurrPDID = id;
				
			}	
			MainFrame.mf.initPanel();
			this.repaint();
		} catch (Exception e) {
			e.printStackTrace();
			
		}

	}

	public void stop() {

		setEnabled(false);
	}

	public void newPD() {

		MainFrame.mf.newProcessDefinition();
	}
	public boolean savePD() {

		return MainFrame.mf.savePDOffline();
	}
	public boolean updatePD() {

		return MainFrame.mf.updatePDOffline();
	}
	public void exportPD() {

		MainFrame.mf.exportDefinition(MainFrame.m_strCurrPDName);
	}
	private void restart(){
		this.setVisible(true);
	}
	public static void main(String[] args) {

		// Constructing the applet does not call init, so no editor is built from here.
		new AppletFrame();
	}
}
