/*
 * Stores, queries, updates and removes queue address records, and tells the routers and containers
 * that use an address when it changes. Adding derives the record ID from an MD5 of name plus URL
 * and inserts only when no matching address already exists. Removing first drops the kernel
 * mailbox bound to the address, then checks references before deleting the row. Updating rewrites
 * the row and then runs notifyNode, which packs requests through NotifyHelper and sends them as
 * admin messages via ManagerFactory's manager. Most public methods reset the shared msg buffer
 * that getMessage returns, so one instance reports only its latest call.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.security.keystore.KeyUtil;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.PAddressUtil;
import com.dc.esb.monitor.impls.util.ReferenceChecker;
import com.dc.esb.monitor.impls.util.RouterUtil;
import com.dc.esb.monitor.interfaces.IPageService;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.config.beans.Mailbox;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IPAddress;

import java.io.InvalidObjectException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class PAddressSvc implements IPageService{
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			PAddressSvc.class);
	/**
	 * Result text of the latest operation, rebuilt at the start of each public operation;
	 * getMessage reads it, so it is null until one of them has run.
	 */
	private StringBuffer msg;
	/**
	 * Values sent as MXSD_ADMIN_SUB_TYPE by notifyNode: a mailbox update to routers, then
	 * service-address updates to routers and to containers.
	 */
	public static String NOTIFY_ROUTER_UP_MAILBOX="UPDATE_MAILBOX";
	public static String NOTIFY_ROUTER_UP_SVC_ADDR="UPDATE_ROUTER_SVC_ADDR";
	public static String NOTIFY_CONTER_UP_SVC_ADDR="UPDATE_CONTER_SVC_ADDR";

	/**
	 * Delegates by ID. remove(String) replaces msg again, so any DBException text is appended to
	 * that newer buffer. A null input returns false and leaves msg empty.
	 */
	public  boolean remove(IPAddress input){
		msg = new StringBuffer();
		if(input!=null){
			boolean ret=false;
			IPAddress address = input;
			try {
				ret = remove(address.getID());
			} catch (DBException e) {
				if(log.isErrorEnabled()){
					log.error(e,e);
				}
			
				msg.append(e.getMessage());
			}
			return ret;
		}else
			return false;
	}

	/**
	 * Order matters: the kernel mailbox is removed before the reference check, so a false result
	 * from the check still leaves that mailbox deleted. The row is deleted only when no other
	 * resource refers to the address.
	 */
	public boolean remove(String id) throws DBException{

		msg = new StringBuffer();
		if(id!=null){
			//删除核心MAILBOX
						MailboxSvc svc=new MailboxSvc();
						try {
							// A non-null mailbox ID means a mailbox on the current kernel location
							// points at this address.
							if(RouterUtil.getMailboxID(id, GlobalParam.getInstance().getCurKernelLoc())!=null){
								svc.deleteMailboxByAddressID(id, GlobalParam.getInstance().getCurKernelLoc());
								msg.append("已删除核心路由入口["+id+"]");
							}
						} catch (InvalidObjectException e) {
							if(log.isErrorEnabled()){
								log.error(e,e);
							}
							msg.append(e.getMessage());
							return false;	
						}
						if(!ReferenceChecker.canbeDelMPAddress2(id)){
							// Type code 1 is passed to getRefResource to list the resources that
							// block the delete.
							msg.append("<BR>该地址被其他资源使用,不能删除:"+ReferenceChecker.getRefResource(1,id));
							return false;
						}
			String sql= "deletePaddress";		
			Map<String,Object> paramMap= new HashMap<String,Object>();
			paramMap.put("addressid", id);
			List<Map<String,String>> ret = DBProcessHelper.execute(new DBGhost(sql,paramMap));
			// Any non-null result, even an empty list, counts as a successful delete.
			if(ret!=null){
				msg.append("\r\n删除队列配置完成:"+id);
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}

	}
	/**
	 * Returns the new ID on insert, or null when the input is null, a matching address already
	 * exists, or the database fails; msg explains which.
	 */
	public String add(IPAddress address){

		msg = new StringBuffer();
		if(address==null){
			msg.append("\r\n无效的队列配置");
			return null;
		}
		String url = address.getUrl();
		String queueName = address.getName();
		Map<String,Object> paramMap= new HashMap<String,Object>();
		paramMap.put("url", url);
		paramMap.put("queuename", queueName);
		paramMap.put("batchmessage", ((PAddress)address).isBatchMessage());
		paramMap.put("logicaddress","false");
		paramMap.put("title",((PAddress)address).getTitle());
		
		
		if(address instanceof PAddress){
			String localDepend = ((PAddress)address).getLocationDepend();
			paramMap.put("locationdepend", localDepend);
			paramMap.put("logicaddress", ((PAddress)address).isLogic());
		}
		// The ID is written back into the caller's object before the existence check, so the
		// object carries it even when the insert is skipped.
		String addressid = hashId(address);
		address.setID(addressid);
		paramMap.put("addressid", addressid);
		
		
		DBProcessHelper helper=new DBProcessHelper();
		try {
			// A null ID from PAddressUtil means no stored address matches; otherwise the method
			// falls through to the failure messages below.
			if(PAddressUtil.getAddressID(address)==null){
				
				String sql= "addPaddress";
				helper.addBatch(new DBGhost(sql,paramMap));
				helper.submit();
				if(log.isDebugEnabled()){
					log.debug("添加队列配置完成:"+queueName);
				}
				msg.append("添加队列配置完成:"+queueName);
				return addressid;
				
			}else{
				if(log.isDebugEnabled()){
					log.debug("已存在相同配置的队列:"+queueName);
				}
				msg.append("\r\n已存在相同配置的队列:"+queueName);
			}
			
		} catch (DBException e) {
			// A rollback error is ignored so that the original DBException is the one logged and
			// reported.
			try {
				helper.rollback(null);
			} catch (DBException e1) {
			}
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
			msg.append("\r\n添加队列配置失败:"+queueName+" "+e.getMessage());
		}finally{
			try {
				// Runs on every path, including the early return after submit.
				helper.close();
			} catch (DBException e) {
				if(log.isErrorEnabled()){
					log.error(e,e);
				}
			}
		}
		// Reached for both duplicates and database errors; the generic failure line follows the
		// more specific one.
		if(log.isDebugEnabled()){
			log.debug("添加队列配置失败:"+queueName);
		}
		msg.append("\r\n添加队列配置失败:"+queueName);
		
		return null;
	}
	
	private String hashId(IPAddress address){
		StringBuffer sb=new StringBuffer();
		sb.append(address.getName());
		sb.append(address.getUrl());
		// 计算MD5摘要
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bt = md.digest(sb.toString().getBytes());

			return KeyUtil.byteArr2HexStr(bt);
		} catch (Exception cnse) {

			// If the digest cannot be computed, the raw name plus URL text becomes the ID.
			return sb.toString();
		}
	}
	public static String getAddressID(IPAddress address){
		
		return PAddressUtil.getAddressID(address);
		
	}

	/**
	 * Removes each ID in turn. A false result marks the batch failed but continues. A DBException
	 * stops the loop, and items already removed stay removed. Each remove(String) resets msg, so
	 * afterwards it holds only the last item's text.
	 */
	public boolean remove(List<String> list){
		//判断该配置是否可以删除
		msg = new StringBuffer();
		if(list==null||list.size()<1){
			msg.append("未指定删除对象");
			return false;
		}
		boolean flag=true;
		for(String name:list){
			try {
				
				if(!remove(name)){
					flag=false;
				}
			} catch (DBException e) {
				if(log.isErrorEnabled()){
					log.error(e,e);
				}
				msg.append("删除队列队列配置失败:"+name);
				msg.append("\r\n"+e.getMessage());
				return false;
			}
		}
		return flag;
	}
	/**
	 * The SQL selects every row ordered by queue name, and all filtering is done in memory. The
	 * queuename filter is a case-insensitive prefix match. locationdepend and logic need a
	 * case-insensitive exact match. connectionfactory, providerurl and jndifactory are prefix
	 * matches on values read from the built PAddress. Any exception is logged, and the rows
	 * gathered so far are returned.
	 */
	public List<PAddress> query(Map<String,String> params){
		List<PAddress> list=new ArrayList<PAddress>();
		StringBuffer sql=new StringBuffer();
		sql.append("select * from PADDRESS where ");
		//指定队列名
		String queueNameFilter=params.get("queuename");
		//指定分发策略
		String locationDependFilter=params.get("locationdepend");
		//指定逻辑地址
		String logicFilter=params.get("logic");
		sql.append("1=1 order by paddress.queuename asc");
		String sqlTxt=sql.toString();
		try {
			List<Map<String,String>> result = DBProcessHelper.doQuery(sqlTxt, params);
			for(Map<String, String> item : result){
				// When a name filter is given, a row with no queue name is skipped.
				if(queueNameFilter!=null
						&&(item.get("queuename")==null||!item.get("queuename").toUpperCase().startsWith(queueNameFilter.toUpperCase()))){
					continue;
				}
				if(locationDependFilter!=null&&!locationDependFilter.equalsIgnoreCase(item.get("locationdepend"))){
					continue;
				}
				if(logicFilter!=null&&!logicFilter.equalsIgnoreCase(item.get("logicaddress"))){
					continue;
				}
				PAddress address =  new PAddress(item.get("queuename"),item.get("url"),item.get("locationdepend"));
				address.setID(item.get("addressid"));
				//检查逻辑
				if(item.get("logicaddress")!=null&&"true".equals(item.get("logicaddress"))){
					address.setLogic(true);
				}
				boolean flag=true;
				//检查连接工厂
				if(params.get("connectionfactory")!=null
						&&!address.getQueueConnFactory().toLowerCase().startsWith(params.get("connectionfactory").toLowerCase())){
					flag=false;
				}
				//检查URL
				if(flag&&params.get("providerurl")!=null){
					if(!address.getProviderURL().toLowerCase().startsWith(params.get("providerurl").toLowerCase())){
						list.remove(address);
						flag=false;
					}
				}
				//检查JNDIFactory
				if(flag&&params.get("jndifactory")!=null){
					if(!address.getJNDIContextFactory().toLowerCase().startsWith(params.get("jndifactory").toLowerCase())){
						flag=false;
					}
				}
				if(flag)
					list.add(address);
			}
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		} 
		return list;
	}

	public boolean update(PAddress oldPAddress, PAddress newPAddress) {
		msg = new StringBuffer();
		//判断是否有修改过
		if(hashId(oldPAddress).equalsIgnoreCase(hashId(newPAddress)) 
			&& oldPAddress.getLocationDepend().equals(newPAddress.getLocationDepend()) 
			&& oldPAddress.isBatchMessage()==newPAddress.isBatchMessage()
			&& Objects.equals(oldPAddress.getTitle(), newPAddress.getTitle())){
			return true;
		}
		//同名不同类
		if(oldPAddress.getName().equals(newPAddress.getName())){
			// tempAddr keeps the original record. newPAddress receives the old ID, so notifyNode
			// looks up mailboxes and services by the ID that is actually stored.
			PAddress tempAddr=oldPAddress;
			oldPAddress=newPAddress;
			oldPAddress.setID(tempAddr.getID());
			//执行SQL
			String templateName="updateAddr";
			HashMap<String,Object> map=new HashMap<String,Object>();
			map.put("url",newPAddress.getUrl());
			map.put("locationdepend", newPAddress.getLocationDepend());
			map.put("batchmessage", newPAddress.isBatchMessage());
			map.put("addressid", oldPAddress.getID());
			map.put("title", newPAddress.getTitle());
			DBGhost ghost=new DBGhost(templateName, map);
			try {
				// A failed database update is logged and returned as failure; the nodes below are not notified.
				DBProcessHelper.execute(ghost);
			} catch (DBException e) {
				if(log.isErrorEnabled()){
					log.error(e,e);
				}	
				msg.append("跟新队列异常 "+e.getMessage());
				return false;
			}
			// The row is already updated at this point; a notification failure only logs and
			// returns false.
			try {
				notifyNode(newPAddress,tempAddr);
				if(log.isInfoEnabled()){
					log.info( "队列更新完成");
				}
				msg.append("队列更新完成,无需重启");
				return true;
			} catch (Exception e) {
				if(log.isErrorEnabled()){
					log.error(e,e);
				}
				msg.append("跟新队列异常");
			}
			return false;
			
		}else{
			msg.append("新队列与原队列对象名称不符");
			if(log.isWarnEnabled()){
				log.warn("新队列与原队列对象名称不符");
			}
				return false;

		}
		
	}

	/**
	 * Loads the current record by ID and reuses the two-address update. msg is reset here only for
	 * the not-found case, because update(old,new) resets it otherwise.
	 */
	public boolean update(String id, PAddress newAddress) {
		PAddress oAddr = DBProcessHelper.getAddrByID(id);
		if(oAddr==null){
			msg = new StringBuffer();
			msg.append("指定索引的队列不存在:"+id);
			return false;
		}
		return update(oAddr, newAddress);
	}
	
	@Override
	public  String getMessage(){
		return msg.toString();
	}
	
	/**
	 * Sends, in this order, a mailbox update to the router of each mailbox on the address, a
	 * service-address update to each affected router, and an address update to each container
	 * using it as inbound or outbound. Replies from the manager are not examined.
	 */
	public void notifyNode(PAddress newAddress,PAddress oldAddress){
		NotifyHelper notifyHelper=new NotifyHelper();
		//1.获取所有受影响的MAILBOX 并构造请求通知路由
		MailboxSvc mboxsvc=new MailboxSvc();
		List<Mailbox> arrMbox=mboxsvc.queryMailboxByAddress(newAddress.getID());
		byte[] body;
		//通知路由
			body=notifyHelper.getRequest(newAddress, oldAddress,null ,new ArrayList<String>());
			for(Mailbox mbox:arrMbox){
				notifyHelper.doNotifyLocation(mbox.getRouter().getClientLocation().getLocation(), NOTIFY_ROUTER_UP_MAILBOX, body);
			}
		//2.收集关联的服务名称
			List<String[]> arrService=ServiceUtil.getSvcByInAddress(newAddress.getID());
		//3.通知container
			LocationSvc locaSvc=new LocationSvc();
			arrService.addAll(locaSvc.getLocationsByInAddress(newAddress.getID()));

			Map<String, List<String>> routerService=new HashMap<String, List<String>>();
			Map<String, List<String[]>> arrInService=new HashMap<String, List<String[]>>();
			// Each entry is [name, location, service type, node type]. Entries are grouped by
			// location for the container messages and by router for the router messages.
			for(String service[]:arrService){
				String svcName=service[0];
				String svcLocation=service[1];
				String svcType=service[2];
				String nodeType=service[3];
				if(arrInService.containsKey(svcLocation)){
					arrInService.get(svcLocation).add(service);
				}else{
					ArrayList<String[]> temp = new ArrayList<String[]>() ;
					temp.add(service);
					arrInService.put(svcLocation, temp);
				}
				// parseInt runs only when the service type is null. Bit 4 marks the entry as a
				// router itself, so it is keyed by its own name. For example, node type "5" gives
				// 5&4=4, a router, while "3" gives 0, and the routers are found through
				// RouterUtil.
				if(svcType==null&&(Integer.parseInt(nodeType)&4)==4){//路由服务时
					if(routerService.containsKey(svcName)){
						routerService.get(svcName).add(svcName);
					}else{
						ArrayList<String> temp = new ArrayList<String>() ;
						temp.add(svcName);
						routerService.put(svcName, temp);
					}
				}
				else{
					List<String> arrRouters=RouterUtil.getRoutersByService(svcName);
					for(String router:arrRouters){
						if(routerService.containsKey(router)){
							routerService.get(router).add(svcName);
						}else{
							ArrayList<String> temp = new ArrayList<String>() ;
							temp.add(svcName);
							routerService.put(router, temp);
						}
					}
				}
			}
		//4.通知路由服务地址变动
			for(String router:routerService.keySet()){
				body=notifyHelper.getRequest(newAddress, oldAddress,null,routerService.get(router));
				notifyHelper.doNotifyLocation(router, NOTIFY_ROUTER_UP_SVC_ADDR, body);

			}

		//5.通知container当进出口变化时,需要重新绑定consumer,需要处理的有进口consumer个数和进出口关联关系
			List<String[]> outServiceList=ServiceUtil.getSvcByOutAddress(newAddress.getID());
			outServiceList.addAll(locaSvc.getLocationsByOutAddress(newAddress.getID()));
			Map<String, List<String[]>> arrOutService=new HashMap<String, List<String[]>>();
			for(String service[]:outServiceList){
				String svcLocation=service[1];
				if(arrOutService.containsKey(svcLocation)){
					arrOutService.get(svcLocation).add(service);
				}else{
					ArrayList<String[]> temp = new ArrayList<String[]>() ;
					temp.add(service);
					arrOutService.put(svcLocation, temp);
				}
			}
			//两个Map合并后没有交集,需要分别处理
			for(String container:arrInService.keySet()){
				body=notifyHelper.getContainerRequest(newAddress, arrInService.get(container),arrOutService.get(container));
				notifyHelper.doNotifyLocation(container, NOTIFY_CONTER_UP_SVC_ADDR, body);
				arrOutService.remove(container);
			}
			//此时arrOutService中剩余需要处理的
			for(String container:arrOutService.keySet()){
				// Containers with only outbound use get a request whose inbound list is empty.
				body=notifyHelper.getContainerRequest(newAddress, null,arrOutService.get(container));
				notifyHelper.doNotifyLocation(container, NOTIFY_CONTER_UP_SVC_ADDR, body);
			}

	}

	/**
	 * Builds CompositeData request bodies, packs them with NewConvertUtil, and delivers them as
	 * admin messages addressed to one location.
	 */
	class NotifyHelper{
		/**
		 * The three properties set the message type, the sub-command and the target location; the
		 * manager's reply bytes are returned.
		 */
		public byte[] doNotifyLocation(String location,String cmd,byte[] body){
			Properties prop=new Properties();
			prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			prop.setProperty("MXSD_ADMIN_SUB_TYPE",cmd );
			prop.setProperty("MXSD_DISTINCT_TO", location);

			return ManagerFactory.getManager().process(body, prop);
		}
		/**
		 * Packs the new and old address structs plus a serviceList of ServiceName fields, each a
		 * 32-length string field.
		 */
		public byte[] getRequest(PAddress newAddress,PAddress oldAddress,String pType,List<String> arrService){
			CompositeData cd=new CompositeData();
			CompositeData dcNewAddr=makeCompDataAddress(newAddress);
			CompositeData dcOldAddr=makeCompDataAddress(oldAddress);
			cd.addStruct("newAddress", dcNewAddr);
			cd.addStruct("oldAddress", dcOldAddr);

			Array svcList=new Array();
			for(String svcName:arrService){
				CompositeData cdService = new CompositeData();
				Field serviceName = new Field(new FieldAttr(FieldType.FIELD_STRING,32));
				serviceName.setValue(svcName);
				cdService.addField("ServiceName", serviceName);
				svcList.addStruct(cdService);
			}
			cd.addArray("serviceList", svcList);
			NewConvertUtil util=new NewConvertUtil();
			return util.pack(cd);

		}

		/**
		 * Carries only the new address, with separate inbound and outbound service arrays.
		 */
		public byte[] getContainerRequest(PAddress newAddress,List<String[]> arrInService,List<String[]> arrOutService){
			CompositeData cd=new CompositeData();
			CompositeData dcNewAddr=makeCompDataAddress(newAddress);
			cd.addStruct("newAddress", dcNewAddr);
			Array inService=makeArrayService(arrInService);
			Array outService=makeArrayService(arrOutService);
			cd.addArray("inServiceList", inService);
			cd.addArray("outServiceList", outService);
			NewConvertUtil util=new NewConvertUtil();
			return util.pack(cd);
		}
		/**
		 * A null list yields an empty array. Entries use indices 0, 2 and 3; the location at index
		 * 1 is left out because the message is already addressed to that location.
		 */
		private Array makeArrayService(List<String[]> arrService){
		
			Array svcList=new Array();
			if(arrService==null)return svcList;
			for(String[] svc:arrService){
				CompositeData cdService = new CompositeData();
				Field serviceName = new Field(new FieldAttr(FieldType.FIELD_STRING,32));
				Field serviceType= new Field(new FieldAttr(FieldType.FIELD_STRING,32));
				Field nodeType= new Field(new FieldAttr(FieldType.FIELD_STRING,32));

				serviceName.setValue(svc[0]);
				serviceType.setValue(svc[2]);
				nodeType.setValue(svc[3]);
				cdService.addField("ServiceName", serviceName);
				cdService.addField("servicetype", serviceType);
				cdService.addField("nodetype", nodeType);
				svcList.addStruct(cdService);
			}
			return svcList;
		}

		/**
		 * Title and logic flag are not included. The batch flag is sent as the text "true" or
		 * "false", and each field has the string length given in its FieldAttr.
		 */
		private CompositeData makeCompDataAddress(PAddress address){
			CompositeData cd = new CompositeData();
			Field  addId = new Field(new FieldAttr(FieldType.FIELD_STRING,32));
			Field  jndi = new Field(new FieldAttr(FieldType.FIELD_STRING,50));
			Field  url = new Field(new FieldAttr(FieldType.FIELD_STRING,50));
			Field  connFactory = new Field(new FieldAttr(FieldType.FIELD_STRING,20));
			Field  queueName = new Field(new FieldAttr(FieldType.FIELD_STRING,20));
			Field  locationdepend = new Field(new FieldAttr(FieldType.FIELD_STRING,20));
			Field  batchMessage = new Field(new FieldAttr(FieldType.FIELD_STRING,20));
			addId.setValue(address.getID());
			jndi.setValue(address.getJNDIContextFactory());
			url.setValue(address.getProviderURL());
			connFactory.setValue(address.getQueueConnFactory());
			queueName.setValue(address.getName());
			locationdepend.setValue(address.getLocationDepend());
			batchMessage.setValue(address.isBatchMessage()+"");

			cd.addField("ID", addId);
			cd.addField("JNDIContextFactory", jndi);
			cd.addField("ProviderURL", url);
			cd.addField("QueueConnectionFactory", connFactory);
			cd.addField("QueueName", queueName);
			cd.addField("LocationDepend", locationdepend);
			cd.addField("isBatchMessage", batchMessage);

			return cd;
		}
	}
}
