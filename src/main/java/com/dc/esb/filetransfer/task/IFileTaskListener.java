/*
 * Callback that receives each task the queue's worker thread takes.
 */
package com.dc.esb.filetransfer.task;

import com.dc.esb.container.core.data.IServiceDataObject;

/**
 * 文件任务监听器
 */
public interface IFileTaskListener {

	public void dealTask(IServiceDataObject task) ;
	
}
