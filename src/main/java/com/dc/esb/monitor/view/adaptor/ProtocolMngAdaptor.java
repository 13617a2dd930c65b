/*
 * Translates between Protocol view objects and stored ProtocolBind records. A parser from
 * BindParserFactory, chosen by protocol type, does the translation, and each call works through a
 * new ProtocolBindSvc. add, update and delete return null on success and a message text otherwise.
 * start and stop return whatever message the service holds after the call.
 */
package com.dc.esb.monitor.view.adaptor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;

import java.util.ArrayList;
import java.util.List;

public class ProtocolMngAdaptor {

	private ProtocolBindSvc svc;
	private static MyLog log = MyLogHelper.getFactory().getLog(ProtocolMngAdaptor.class);
	public ProtocolMngAdaptor() {
	}
	
	public String add(Protocol p) {
		svc = new ProtocolBindSvc();
		ProtocolBind pb = null;
		try {
			// After the parser's transform, the request adapter, response adapter, thread pool and
			// bind type are copied onto the result before it is stored.
			pb = (ProtocolBind)BindParserFactory.getInstance().getParser(p.getType()).transform(p);
			pb.setRequestAdapter(p.getRequestAdapter());
			pb.setResponseAdaprer(p.getResponseAdaprer());
			pb.setThreadPool(p.getThreadPool());
			pb.setBindType(p.getType());
			
			// Null means success; otherwise the service's own message follows the failure prefix.
			if (svc.addProtocol(pb))
				return null;
			else
				return "添加协议失败:"+svc.getMessage();
		} catch (Exception e) {
			if(log.isErrorEnabled()) 
				log.error(e,e);
			
			return "添加协议失败:"+ e.getMessage();
		}
	}

	public String update(Protocol p) {
		svc = new ProtocolBindSvc();
		ProtocolBind pb = null;
		try {
			pb = (ProtocolBind)BindParserFactory.getInstance().getParser(p.getType()).transform(p);
			pb.setRequestAdapter(p.getRequestAdapter());
			pb.setResponseAdaprer(p.getResponseAdaprer());
			pb.setThreadPool(p.getThreadPool());
			pb.setBindType(p.getType());
			
			// Null on success; otherwise the returned text includes pb's string form.
			if (svc.updateProtocol(pb))
				return null;
			else
				return "更新协议完成:"+pb;
		} catch (Exception e) {
			if(log.isErrorEnabled()) 
				log.error(e,e);
		
			return "添加协议失败:"+ e.getMessage();
		}
	}

	public String delete(Protocol p) {
		svc = new ProtocolBindSvc();

		List<String> list = new ArrayList<String>();
		list.add(p.getId());
		// Passes null as the first argument and a one-element id list; the success message is
		// shown before returning null.
		if (svc.delete(null,list)) {
			Util.showOperMessage(p.getId(), "协议", OperateType.DELETESUCCESS, "");
			return null;
		}
		else
			return svc.getMessage();
	}
	
	public String start(List<Channel> channelList) {
		svc = new ProtocolBindSvc();
		List<String> locations = new ArrayList<String>();
		for(Channel channel:channelList){
			locations.add(channel.getLocation());
		}
		// Collects every channel's location but passes only the first channel's ID, so channelList
		// must not be empty.
		svc.startProtocol(locations,channelList.get(0).getID());
		
		return svc.getMessage();
	}
	
	public String stop(List<Channel> channelList) {
		svc = new ProtocolBindSvc();
		List<String> locations = new ArrayList<String>();
		for(Channel channel:channelList){
			locations.add(channel.getLocation());
		}
		// Same shape as start: every location, first channel's ID, and a non-empty list is
		// required.
		svc.stopProtocol(locations,channelList.get(0).getID());
		
		return svc.getMessage();
	}

	public List<Protocol> retreive() {		
		List<Protocol> p = new ArrayList<Protocol>();
		svc = new ProtocolBindSvc();
		List<ProtocolBind> list = svc.getAllProtolcolsByid();
		for (ProtocolBind bind : list) {
            // 隐藏类型的协议不显示
            try {
            	// Hidden types are skipped. A bind that fails to parse is logged and dropped, so
            	// one bad entry does not lose the rest.
            	if(BindParserFactory.getInstance().isHiddenType(bind.getType())){
            		continue;
            	}
            	Protocol pp = BindParserFactory.getInstance().getParser(bind.getType()).reverse(bind);            	          
            	p.add(pp);
			} catch (Exception e) {
				if(log.isErrorEnabled()) 
					log.error("解析协议配置异常:" + bind, e);						
			}
		}
		
		return p;
	}
}
