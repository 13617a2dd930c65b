/*
 * Base for periodic collectors: each instance runs on its own thread, calling the subclass's
 * gatherParam, encoding the result with the configured IParamFormat and passing the bytes plus
 * admin-message headers to the invoker, then sleeping for period milliseconds. init must be called
 * before run, because run uses the invoker, format, period and type that init sets.
 */
package com.dc.esb.container.parametermonitor.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public abstract class AbstractParamTimingGather implements IParamTimingGather {
	private static MyLog log = MyLogHelper.getFactory().getLog(AbstractParamTimingGather.class);
    protected ICompInvoker invoker;
    protected long period;
    protected IParamFormat format;
    protected String type;
    /**
     * Checked at the top of each loop; after it is cleared the thread still finishes its current
     * send and sleep before it exits.
     */
    protected boolean runing = true;
    
	public AbstractParamTimingGather() {

	}

	public abstract Object gatherParam() ;

	
	@Override
	public void run() {
		while(runing){
			byte[] paramInfo = null;
			try {
				Object param = gatherParam();
				// With no format the send still happens, with a null body.
				if (null == format) {
					log.error("format is null !");
				}else{
					paramInfo = format.format(param);
				}
				invoker.invoke(paramInfo, createHeaders());
			} catch (AdminServiceException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isRuning() {
		return runing;
	}
    @Override
	public void setRuning(boolean r){
		this.runing = r;
	}
    
	@Override
	public void init(ICompInvoker invoker, long period, IParamFormat form,
			String type) {
		this.invoker = invoker;
		this.period = period;
		this.format = form;
		this.type = type;
	}

	private Properties createHeaders() {
		Properties headers = new Properties();
		headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		headers.setProperty("MXSD_DISTINCT_TO", "adminSrv");
		headers.setProperty("MXSD_ADMIN_SUB_TYPE", "MONITOR_PARAM_PROCESS");
		headers.setProperty("MXSD_MONITOR_PARAM_TYPE", type);
		return headers;
	}
    
    
}
