/*
 * Hands an incoming XML file-transfer request to a queue for asynchronous processing. The message
 * text comes from the context's "originalData" and is converted into a service data object. The
 * HTTP lock and response, mode, connector and socket are copied into it from the context, so they
 * travel with the task. The task is queued, then the current context frame is ended through
 * AdaptorHelper.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.filetransfer.config.FileTransferXpath;
import com.dc.esb.filetransfer.sdk.util.Xml2SDOTool;
import com.dc.esb.filetransfer.task.FileTransferTaskQueue;

public class FileTransferBaseService implements IBaseService {

	private MyLog log = MyLogHelper.getFactory().getLog(FileTransferBaseService.class);
	private boolean started;

	public FileTransferBaseService() {
		// The service reports started from construction, even before start is called.
		started = true;

	}

	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException {
		String xml = null;
		Object origanalData = context.getLocalizedValue("originalData");
		if (origanalData instanceof byte[]) {
			// Decoded with the platform default charset; any value that is neither bytes nor a
			// String fails the cast.
			xml = new String((byte[])origanalData);
		} else {
			xml = (String) origanalData;
		}
		IServiceDataObject sdo = Xml2SDOTool.xmlToSDO(xml);
		log.debug("FileTransferBaseService 请求报文 sdo ："+sdo);
		FileTransferTaskQueue queue = FileTransferTaskQueue.getInstance();
		// 我们需要加入自定义的数据比如说原始数据的封装
		sdo.set("/root/httpLock", context.getLocalizedValue("httpLock"));
		sdo.set("/root/httpResponse", context.getLocalizedValue("httpResponse"));
		sdo.set(FileTransferXpath.MODE, context.getLocalizedValue("mode"));
		sdo.set(FileTransferXpath.CONNECTOR, context.getLocalizedValue("connector"));
		sdo.set(FileTransferXpath.SOCKET, context.getLocalizedValue("socket"));

		queue.putTask(sdo);
		// Assumes the context also implements ITransferableContext; otherwise the cast throws
		// ClassCastException.
		AdaptorHelper.terminateFrame((ITransferableContext) context);
		return data;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() throws ServiceMaintainException {
		started = true;

	}

	public void stop() throws ServiceMaintainException {

		started = false;
	}

}
