/*
 * Handles binding updates in two modes chosen by the MXSD_ADMIN_MESSAGE_REQUEST header. In request
 * mode the body is read as a node location and its node type is resolved. The ProtocolManager
 * binding definitions usable on that node type are then packed by BindParserFactory under
 * LOAD_DEFINE, with an empty LOAD_PROTOCOL list. In the other mode the body and headers are
 * forwarded to the current loop name list through ClusterNotifyClient, with the configured sleep
 * time as the wait.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.InvokerDesc;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@InvokerDesc(code="UPADATE_BINDING",type="Server",description="Update ServiceBinding")
public class UpdateBindingInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateBindingInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		// The headers must not be null. A missing header, or any value other than "true" in any
		// letter case, selects the forwarding branch.
		if(headers.getProperty("MXSD_ADMIN_MESSAGE_REQUEST")!=null&&
				headers.getProperty("MXSD_ADMIN_MESSAGE_REQUEST").equalsIgnoreCase("true")){
			ProtocolManager manager = ProtocolManager.getInstance();
			try {
				String location = new String(body,"utf8");
				if(location == null){
					return null;
				}
				// A node type of -1 means DBProcessHelper could not resolve the location, so the
				// request is answered with null after a warning.
				int nodeType = DBProcessHelper.getNodeType(location);
				if(nodeType== -1){
					if(log.isWarnEnabled()){
						log.warn("无法识别的节点:"+ location);
					}
					return null;
				}
				Map<String,BindingDefine> defines = manager.getBindTypeDefine();
				List<BindingDefine> list = new ArrayList<BindingDefine>();
				// A binding type is kept only if canbeUsed allows it for this node type. A null or
				// empty definition map leaves the list empty, and the empty list is still packed.
				if(defines!=null && defines.size() >0){
					Iterator<String> types = defines.keySet().iterator();
					while(types.hasNext()){
						String bindType = types.next();
						if(manager.canbeUsed(bindType, nodeType)){
							list.add(defines.get(bindType));
						}
					}
				}
				// In this mode LOAD_PROTOCOL is always sent as an empty list.
				List<AbstractService> list2 = new ArrayList<AbstractService>();
				Map<String,List> map = new HashMap<String,List>();
				map.put("LOAD_DEFINE", list);
				map.put("LOAD_PROTOCOL", list2);
				try {
					// A packing error is logged and answered with null, as is the decoding error
					// caught below.
					return BindParserFactory.getInstance().pack(map);
				} catch (Exception e) {
					if(log.isErrorEnabled()){
						log.error(e,e);
					}
					return null;
				}
			} catch (UnsupportedEncodingException e) {
				if(log.isErrorEnabled()){
					log.error(e,e);
				}
				return null;
			}
			
		}else{
			// No exception is caught in this branch, so send failures reach the caller.
			ClusterNotifyClient cn = ClusterNotifyClient.instance();
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(),body,headers,ESBConfig.getConfig().getSleepTime());
		}
		
	}

}
