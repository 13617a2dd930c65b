/*
 * Gate service that runs a series of checks on each request. It checks that the caller's channel
 * is started; when enabled in ContainerConfig, that the target service and the real system are not
 * marked faulty; when enabled, that channel and service are within their validity periods; and
 * finally that two access-control rules allow the call. The first check that fails records an
 * error code and message on the context and returns the data unchanged. Passing every check also
 * returns the data unchanged, so callers must read the context for errors.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.channelcontrol.ChannelControler;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.ClientServicePeriodCheck;
import com.dc.esb.flowcontrol.impl.client.ServiceControlManager;
import com.dc.esb.flowcontrol.impl.client.ServiceFailureManager;

public class AccessCheckService implements IBaseService{
	/**
	 * Only set and reported by the lifecycle methods; invoke does not consult it.
	 */
	private boolean started=true;
	private static final MyLog log=MyLogHelper.getFactory().getLog(AccessCheckService.class);

	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		String logicChannel = context.getDelocalizedValue("immuneChannelid");
		// fromid stays null when the context has no channel; only logicChannel is replaced by ""
		// below.
		String fromid=logicChannel;
		if(fromid==null){
			fromid=logicChannel;
		}
		String toid = context.getDelocalizedValue("immuneServiceid");
		String message = null;
		String sysid = context.getDelocalizedValue("realSystem");
		// A missing or empty system id is checked under "default".
		if(sysid==null||sysid.equals("")){
			sysid="default";
		}
		//检验通道的是否可用
		if(log.isDebugEnabled()){
			log.debug(" Start to check status of channel["+logicChannel+"]");
		}
		logicChannel = logicChannel == null ? "" : logicChannel;
		String status = ChannelControler.instance.getChannelState(logicChannel);
        String code = null;
		// A null state means the channel is unknown (E-000044); any state other than "start"
		// counts as stopped (E-000025).
		if(status == null){
			message = "Can not find channel [" + logicChannel + "]";
            code = "ESB-E-000044";
		}else if (!status.equals("start")) {
            message = "The channel [" + logicChannel + "] is stopped";
            code = "ESB-E-000025";
        }
		if (message != null) {
			log.error(message);
            AdaptorHelper.setError(context,code,message);
            return data;
        }

		if (ContainerConfig.getInstance().isFaultServiceOpen()) {
			if(log.isDebugEnabled()){
				log.debug("Start to check service [" + fromid + "/" + toid + "]");
			}

			// validate returns null when the id passes and an error message otherwise; the service
			// is checked before the system.
			String messagess = ServiceFailureManager.getInstance().validate(toid);
			if (messagess != null) {
				if(log.isErrorEnabled()){
					log.error(messagess);
				}
				AdaptorHelper.setError(context,"ESB-E-000035",messagess);
				return data;
			}
			
			String sysmessagess = ServiceFailureManager.getInstance().validate(sysid);
			if (sysmessagess != null) {
				if(log.isErrorEnabled()){
					log.error(sysmessagess);
				}
				AdaptorHelper.setError(context,"ESB-E-000010",sysmessagess);
				return data;
			}
		}

		if(ContainerConfig.getInstance().isServicePeriodOpen()){
			// The first argument chooses the kind of check; the third call combines the ids, for
			// example service "S1" and channel "C1" give "S1:C1".
			if (!ClientServicePeriodCheck.getInstance().validate("3", fromid)) {
				message = "[" + fromid + "]渠道不在有效期内";
				if(log.isErrorEnabled()){
					log.error(message);
				}
				AdaptorHelper.setError(context,"ESB-E-000036",message);
				return data;
			}
			
			if(!ClientServicePeriodCheck.getInstance().validate("1", toid)){
				message = "[" + toid + "]服务不在有效期内";
				if(log.isErrorEnabled()){
					log.error(message);
				}
				AdaptorHelper.setError(context,"ESB-E-000014",message);
				return data;
				
			}
			
			if(!ClientServicePeriodCheck.getInstance().validate("4", toid+":"+fromid)){
				message = "[" + toid + "]服务不在有效期内";
				if(log.isErrorEnabled()){
					log.error(message);
				}
				AdaptorHelper.setError(context,"ESB-E-000014",message);
				return data;
			}
		}else{
			if(log.isInfoEnabled()){
				log.info("Service period is not open. Skip checking service/channel in period or not");
			}
		}

		// Access control runs whether or not the service period check is switched on.
		if (!ServiceControlManager.getInstance().validate(toid, fromid,sysid)) {
			message = "渠道" + fromid + "被禁止访问" + toid + "服务";
			if(log.isErrorEnabled()){
				log.error(message);
			}
			AdaptorHelper.setError(context,"ESB-E-000051",message);
			return data;
		}
		
		// A second rule check with the same arguments and the same error code; both checks must
		// pass.
		if (!ServiceControlManager.getInstance().validateDefault(toid, fromid,sysid)) {
			message = "渠道" + fromid + "被禁止访问" + toid + "服务";
			if(log.isErrorEnabled()){
				log.error(message);
			}
			AdaptorHelper.setError(context,"ESB-E-000051",message);
			return data;
		}

		return data;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() throws ServiceMaintainException {
		this.started=true;

	}

	@Override
	public void stop() throws ServiceMaintainException {
		this.started=false;

	}

}
