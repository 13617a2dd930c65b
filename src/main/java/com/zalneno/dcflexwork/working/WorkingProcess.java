/*
 * Shows a progress bar above a message label while a SwingWorker steps the bar every half second,
 * restarting from zero after each cycle. The constructor starts the worker, so the animation
 * begins as soon as the panel exists. Calling finished sets a completion message and raises the
 * volatile stop flag that the loop polls, which ends the animation and resets the bar.
 */
package com.zalneno.dcflexwork.working;

import com.zalneno.dcflexwork.client.gui.swing.WfLabel;
import com.zalneno.dcflexwork.client.gui.swing.WfPanel;

import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class WorkingProcess extends WfPanel
{
	private 	int					m_nSecond = 0;
	private     SwingWorker 		worker = null;
	private     volatile boolean 	m_bStop = false;
	JProgressBar 			        m_processView = new JProgressBar();
	JLabel 	jLabel1 = new WfLabel();
	
	public WorkingProcess(Frame frame, String tips, int timeSecond)
	{
		super(1);
		try 
		{
			m_processView.setStringPainted(true);
			m_nSecond = timeSecond;
			m_processView.setMaximum(m_nSecond);
			if (tips != null && !("".equals(tips.trim())))
			{
				this.jLabel1.setText(tips);
			}
			else
			{
				this.jLabel1.setText("正在读取数据，请稍候......");	
			}
			jbInit();
			myInit();
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception 
	{
		m_processView.setBounds(new Rectangle(10, 11, 378, 25));
		jLabel1.setBounds(new Rectangle(11, 45, 374, 31));
		this.setLayout(null);
		this.add(m_processView, null);
		this.add(jLabel1, null);
	}
	
	private void myInit()
	{
		worker = new SwingWorker()
		{
		    public Object construct()
		    {
		    	return doWork();
		    }
		    public void finished()
		    {
		    }
		};
		worker.start();
	}
	
	// Advances the progress bar every half second, restarting until the thread is interrupted
	private Object doWork()
	{
		try
		{
			while (true)
			{
				// The loop takes two steps per second of timeSecond, so 5 gives 10 steps of 500
				// ms. The max of 1 stops a zero or negative time from skipping the sleep and
				// spinning.
				int loopNum = Math.max(1, m_nSecond+m_nSecond);
				for (int i = 0; i < loopNum; ++i)
				{
					this.updateStatus(i);
			        // This check runs after each update, so a stop requested by finished takes
			        // effect within one 500 ms sleep. An interrupt during the sleep also reaches
			        // the catch.
			        if (Thread.interrupted() || m_bStop)
			        {
			        	throw new InterruptedException();
			        }
			        Thread.sleep(500);
				}  
				this.updateStatus(0);
			}   
		}
		catch(InterruptedException e)
		{
	        this.updateStatus(0);
			return "Interrupted";
		}	
	}
	
	
	private void updateStatus(final int i)
    {
        Runnable doSetProgressBarValue = new Runnable()
        {
            public void run()
            {
                m_processView.setValue(i);
            }
        } ;
        // The change is posted to the event dispatch thread because Swing components should not be
        // changed from the worker's thread.
        SwingUtilities.invokeLater(doSetProgressBarValue);
    }
	
	public void finished(String finish)
	{
		if (finish != null && !("".equals(finish.trim())))
		{
			this.jLabel1.setText(finish);
		}
		else
		{
			this.jLabel1.setText("数据读取完成");	
		}
		try 
		{
			Thread.sleep(500);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// This flag is volatile so the loop in doWork sees it on its next check.
		m_bStop = true;
		worker.finished();
	}

}
