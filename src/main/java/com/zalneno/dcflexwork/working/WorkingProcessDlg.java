/*
 * Puts a WorkingProcess panel in an undecorated 400×100 dialog that is centred and shown during
 * construction. finished passes the message to the panel, which stops its animation, and then
 * disposes the dialog.
 */
package com.zalneno.dcflexwork.working;

import com.zalneno.dcflexwork.common.Util;

import java.awt.Frame;

import javax.swing.JDialog;

public class WorkingProcessDlg extends JDialog
{
    private WorkingProcess 				m_process = null;
	
	public WorkingProcessDlg(Frame frame, String tips, int timeSecond)
	{
	    try
	    {
	    	m_process = new WorkingProcess(frame, "",timeSecond);
			jbInit();
	    }
	    catch(Exception ex) 
		{
	    	ex.printStackTrace();
		}
	}

	private void jbInit() throws Exception
	{
		getContentPane().add(this.m_process);
		setSize(400, 100);
		setResizable(false);
		Util.centerWindowOnDeskTop(this);
		// Undecorated must be set before show makes the dialog displayable.
		setUndecorated(true);
        show();
	}
	
	public void finished(String finish)
	{
		if (m_process != null)
		{
			m_process.finished(finish);
		}		
		this.dispose();
	}

}
