package com.zalneno.dcflexwork.working;

import javax.swing.SwingUtilities;

/**
 * 在后台线程执行 construct(), 完成后在事件线程调用 finished()
 */
public abstract class SwingWorker {
	private Object value;
	private Thread thread;

	/** 后台线程中执行的工作, 返回结果 */
	public abstract Object construct();

	/** construct() 完成后在事件线程中调用 */
	public void finished() {
	}

	public Object getValue() {
		return value;
	}

	public void start() {
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					// finished() is queued on the event thread even when construct() throws; value
					// is then left unset.
					value = construct();
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							finished();
						}
					});
				}
			}
		});
		// 后台进度线程不阻止程序退出
		thread.setDaemon(true);
		thread.start();
	}
}
