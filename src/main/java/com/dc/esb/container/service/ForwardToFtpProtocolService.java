/*
 * Queues a file-transfer task. It reads the file path, file name, service id, host, port and store
 * mode from the request data, then looks up the FtpTaskQueue for that host and port. A QData built
 * from those values is offered to the queue. Every exit returns the input data unchanged, and
 * problems only produce log entries.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ftp.task.FtpTaskQueue;
import com.dc.esb.container.protocol.ftp.task.FtpTaskQueueManager;
import com.dc.esb.container.protocol.ftp.task.QData;

public class ForwardToFtpProtocolService implements IBaseService {
	
	private MyLog log = MyLogHelper.getFactory().getLog(ForwardToFtpProtocolService.class);
	

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		// Each field maps null to null and otherwise casts to String, so a non-String value at
		// that path raises ClassCastException.
		String path = (data.get("/sdoroot/filepath") == null) ? null : (String) data.get("/sdoroot/filepath");
		String name = (data.get("/sdoroot/filename") == null ) ? null : (String) data.get("/sdoroot/filename");
		String serviceid = (data.get("/sdoroot/serviceid") == null ) ? null : (String) data.get("/sdoroot/serviceid");
		String host = (data.get("/sdoroot/host") == null ) ?  null : (String) data.get("/sdoroot/host");
		// The port value is read from "/sdoroot/post".
		String port = (data.get("/sdoroot/post") == null) ? null : (String) data.get("/sdoroot/post");

		String storeMode = (data.get("/sdoroot/storeMode")==null)?null:(String) data.get("/sdoroot/storeMode");

		// Only host and port are required; path, name, serviceid and storeMode may be null and are
		// passed on as they are.
		if (host == null || port == null ) {
			log.error("host is " + host + ", port is " + port);
			return data;
		}

		// Integer.valueOf needs a decimal string such as "21"; anything else throws
		// NumberFormatException out of invoke.
		FtpTaskQueue<QData> queue = FtpTaskQueueManager.getInstance().getTaskQueue(host, Integer.valueOf(port));
		
		if (queue == null) {
			log.error("taskQueue is null! host is" + host + ", port is " + port);
			return data;
		}

		QData qdata = new QData(path, name, serviceid);
		//set storeMode
		qdata.setStoreMode(storeMode);
		
		// A false return is logged as a full queue, and the task is dropped.
		boolean success = queue.offer(qdata);
		
		if (!success) {
			log.warn("ftpTaskQueue is full! " + qdata + " add failed!");
		}
		return data;
	}

	
	public void start() throws ServiceMaintainException {}

	
	public void stop() throws ServiceMaintainException {}

	
	/**
	 * Always reports started, because start and stop hold no state.
	 */
	public boolean isStarted() {
		return true;
	}
}
