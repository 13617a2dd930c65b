/*
 * Gives each request a flow number. It reuses the context's "uuid" or generates one with
 * SequenceGenerator, stores that as "UniqueFlowNo" unless a value is already present, and passes
 * the resulting flow number to UniqueFlowNoGetter.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log4j.extended.UniqueFlowNoGetter;
import com.dc.esb.journallog.SequenceGenerator;

public class FlowNoGenerateService implements IBaseService {
	/**
	 * Defaults to false until start is called.
	 */
	private boolean started;
	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException {
		
		String uuid = context.getDelocalizedValue("uuid");
		// An empty string counts as missing, so a freshly generated id replaces it.
		if (uuid == null || "".equals(uuid)) {
			uuid = SequenceGenerator.getInstance().generate();
			((ITransferableContext) context).setDelocalizedValue("uuid", uuid, PropertyType.CONSTANT);
		}
		// An existing UniqueFlowNo takes precedence over the uuid, so the two values may differ.
		if(context.getDelocalizedValue("UniqueFlowNo")==null)
			((ITransferableContext) context).setDelocalizedValue("UniqueFlowNo", uuid, PropertyType.PARAMVAR);
		// Read back from the context so the getter receives whichever value is now stored.
		String flowNo = context.getDelocalizedValue("UniqueFlowNo");
		UniqueFlowNoGetter.setUniqueFlowNo(flowNo);
		return data;
	}


	public boolean isStarted() {
		return this.started;
	}


	public void start() throws ServiceMaintainException {
		this.started = true;
	}


	public void stop() throws ServiceMaintainException {
		this.started = false;
	}

}
