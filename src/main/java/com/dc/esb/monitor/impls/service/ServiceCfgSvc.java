/*
 * Moves an ESB service into another group, or out of any group, and tells the running container
 * about the new routing. changeGroup queues a group-membership update and a service route insert
 * or update on a DBProcessHelper batch, then submits it. When the group's in/out addresses differ
 * from the location's common config, it also writes a service-partition channel and sends a
 * partition request. Requests are CompositeData trees of per-address queue, JNDI, delivery-mode
 * and session-count fields, packed by NewConvertUtil and sent as admin messages through
 * ManagerFactory's manager. Two lists of group names, kept for the object's lifetime, make only
 * the first service of a group carry a session count. msg is created only by changeGroup, so
 * changeGroup must run before doNotifyContainer or getMessage.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.GroupBean;
import com.dc.esb.monitor.impls.beans.GroupConfig;
import com.dc.esb.monitor.impls.util.ChannelUtil;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.PAddressUtil;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServiceCfgSvc{

	private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceCfgSvc.class);
	/**
	 * Collects user-facing notes and failures during one changeGroup call; getMessage reads and
	 * clears it.
	 */
	private StringBuffer msg;
	/**
	 * Batch holder for the current changeGroup call; updateKernal adds to it, so it must already
	 * be set when updateKernal runs.
	 */
	private DBProcessHelper helper=null;
	/**
	 * Group names whose session count was already sent in a partition request; read and filled by
	 * hasRegGroup, _getAddress and getAddress.
	 */
	private List<String> hasRegGroupSet;
	/**
	 * Separate list with the same role for route updates, read and filled by hasRegGroup2 and
	 * updateKernal.
	 */
	private List<String> hasRegGroupSet2=new ArrayList<String>();

	public ServiceCfgSvc(){
		hasRegGroupSet=new ArrayList<String>();
	}

	/**
	 * 
	 * 交易转换分组
	 * 
	 */
	public boolean changeGroup(String svcId, String newGroupID) {
		// Uses the current out location as the location stored with the group record.
		String location=GlobalParam.getInstance().getCurOutLoc();
		return changeGroup(svcId, location, newGroupID);
	}
	private boolean changeGroup(String svcId, String location,
			String newGroupID) {
		// A fresh buffer and helper per call, so notes and queued statements from an earlier call
		// never mix with this one.
		this.msg = new StringBuffer();
		this.helper = new DBProcessHelper();
		// A null or empty target group means the service is removed from its current group; see
		// the else branch.
		if (newGroupID != null && !"".equals(newGroupID)) {
			GroupBean oldBean = GroupBeanUtil.getGroupBySvcID(svcId);
			// The comparison ignores case, so moving a service from "GrpA" to "grpa" counts as no
			// change and returns true without touching the database.
			if (oldBean != null
					&& oldBean.getName().equalsIgnoreCase(newGroupID)) {
				if (log.isInfoEnabled())
					log.info("分组未变化:" + svcId + " " + oldBean.getName() + "->"
							+ newGroupID);
				msg.append("\r\n分组未变化");
				// 服务没有转移分组,不处理
				return true;
			}
			// The target group must exist and have a config, because its in/out addresses, node
			// and session count drive the route and partition updates.
			GroupBean gb = GroupBeanUtil.getGroup(newGroupID);
			if (gb != null) {
				GroupConfig cfg = gb.getConfig();
				if (cfg != null) {
					try {
						{
							// Only queued here; nothing runs until submit, so a later DBException
							// discards it together with the route change.
							String sql = "updateGroup01";
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("groupname", newGroupID);
							param.put("serviceid", svcId);
							param.put("location", location);
							param.put("hubnodeid", FacesUtils.getCurrentNode());
							this.helper.addBatch(new DBGhost(sql, param));
						}
						
						
						// True when the group's in/out addresses differ from the first common
						// config row for the current out location.
						boolean isSP=shouldBeSPartition(svcId, cfg.getIn().getID(),
									cfg.getOut().getID(), GlobalParam.getInstance().getCurOutLoc());
						// 更新服务定义
						if(isSP){
							// Writes the channel with its own calls rather than through
							// this.helper's batch, and sends the partition request right away.
							updateSD(svcId, cfg);
						}
						// 更新内核
						updateKernal(svcId, cfg);
						// Runs every statement queued on this.helper in one go; success is the
						// only path that returns true from this branch.
						this.helper.submit();
						return true;
					} catch (DBException e) {
						if (log.isWarnEnabled())
							log.warn("无法更新的服务配置:" + svcId);
						try {
							this.helper.rollback(null);
						} catch (DBException e1) {
							if (log.isErrorEnabled())
								log.error("更新的服务配置回滚失败", e1);
						}
					} finally {
						try {
							this.helper.close();
						} catch (DBException e) {
							if (log.isErrorEnabled()) log.error(e, e);
						}
					}
				} else {
					if (log.isWarnEnabled())
						log.warn("无法获取新的分组配置:" + newGroupID);
				}
			} else {
				if (log.isWarnEnabled())
					log.warn("无法获取新的分组信息:" + newGroupID);
			}
			// Reached when the group is unknown, it has no config, or the database update failed.
			return false;
		} else {
			// Removal path: the service is removed from the group it belongs to now, passed as a
			// one-element list.
			GroupBean bean = GroupBeanUtil.getGroupBySvcID(svcId);
			if (bean != null) {
				GroupSvc svc = new GroupSvc();
				List<String> svcs = new ArrayList<String>();
				svcs.add(svcId);
				svc.removeServices(bean.getName(), svcs);
				return true;
			} else {
				if (log.isWarnEnabled())
					log.warn("无法获取服务的分组信息:" + svcId);
				msg.append("\r\n无法获取服务的分组信息:" + svcId);
				// A service with no group is not an error here; the note goes to msg and the call
				// still reports success.
				return true;
			}
		}
	}
	/**
	 * Runs the "getCom" query for the location and looks only at its first row. The result is true
	 * when either address ID differs from that row, ignoring case; e.g. row in "A1"/out "B1" with
	 * inId "a1" and outId "B2" gives true. No rows or a DBException give false.
	 */
	private boolean shouldBeSPartition(String svcId, String inId,
			String outId, String curOutLoc) {
		String sql="getCom";
		Map<String, Object> param=new HashMap<String, Object>();
		param.put("location", curOutLoc);
		boolean flag=false;
		try {
			List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			for (Map<String, String> item: rest) {
				//如果存在,且当前设置和公共配置不一致
				flag=!inId.equalsIgnoreCase(item.get("inaddressid"))||!outId.equalsIgnoreCase(item.get("outaddressid"));
				// Only the first common config row is compared.
				break;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) log.error(e, e);
		}
		return flag;
	}
	
	/**
	 * Builds one parameter map for the service route and queues it as addSvc or updateSvc. It then
	 * merges the map with the in address's JNDI data into a key=value text and sends it to the
	 * kernel location as an ADD_SERVICE_CLIENT admin message.
	 */
	private void updateKernal(String svcID, GroupConfig cfg) throws DBException {
		String in=cfg.getIn().getID();
		String out=cfg.getOut().getID();
		String nodeid=cfg.getNodeid();
		int sessionCount=cfg.getSessionCount();
		String deliveryMode=cfg.getDeliveryMode();
		String sql="";
		// Updates the route when one already exists for the current out location, otherwise
		// inserts it.
		if(ServiceUtil.hasSvcRouteExists(svcID, GlobalParam.getInstance().getCurOutLoc())){
			sql="updateSvc";
		}else{
			sql="addSvc";
		}
		String type="SERVICE";
		Map<String, Object> param=new HashMap<String, Object>();
		param.put("inaddressid", in);
		param.put("addressid", in);
		param.put("nodeid", nodeid);
		param.put("hubnodeid", FacesUtils.getCurrentNode());
		param.put("outaddressid", out);
		param.put("sessioncount", sessionCount);
		param.put("deliverymode", deliveryMode);
		param.put("servicename", svcID);
		param.put("location", GlobalParam.getInstance().getCurOutLoc());
		param.put("projectid", FacesUtils.getCurrentProject());
		// Routes whose addresses differ from the common config are typed SERVICE_PARTITION instead
		// of SERVICE.
		if(shouldBeSPartition(svcID, cfg.getIn().getID(), cfg.getOut().getID(), GlobalParam.getInstance().getCurOutLoc())){
			param.put("type",type+"_PARTITION");
		}else{
			param.put("type", type);
		}
		this.helper.addBatch(new DBGhost(sql, param));

		
		// The in address supplies the JNDI factory, provider URL, connection factory and queue
		// name for the kernel message.
		PAddress address=DBProcessHelper.getAddrByID(in);
		// Numeric delivery modes become names: "2" gives PERSISTENT, "1" gives NON_PERSISTENT; any
		// other value, or null, passes through unchanged.
		if(deliveryMode!=null&&
				(deliveryMode.equalsIgnoreCase("1")||deliveryMode.equalsIgnoreCase("2"))){
			if(deliveryMode.equalsIgnoreCase("2"))deliveryMode="PERSISTENT";else deliveryMode="NON_PERSISTENT";
		}
		
		
		
		String group=cfg.getGroupName();
		// For a grouped service, only the first service of a group seen by this object keeps the
		// configured session count; later ones, or a group on the common config, get 0. E.g. two
		// moves into "G1" send sessionCount 5, then 0.
		if(GroupBeanUtil.inGroup(svcID, GlobalParam.getInstance().getCurOutLoc())||group!=null){
			String groupName = null;
			if(group!=null){
				groupName=group;
			}else{
				groupName=GroupBeanUtil.getGroupName(svcID, GlobalParam.getInstance().getCurOutLoc());
			}
			if(hasRegGroup2(groupName)){
				sessionCount=0;
			}else{
				hasRegGroupSet2.add(groupName);
			}
		}else{
			// An ungrouped service on partition addresses also sends 0 sessions.
			if(shouldBeSPartition(svcID, cfg.getIn().getID(), cfg.getOut().getID(),
					GlobalParam.getInstance().getCurOutLoc())){
				sessionCount=0;
			}
		}
		// Overwrites the values queued above in the same map, so the kernel message carries the
		// adjusted count and named delivery mode.
		param.put("sessioncount",sessionCount);
		param.put("deliverymode",deliveryMode);

		//更新内核的
		Properties prop=new Properties();
		prop.setProperty("JNDIContextFactory", address.getJNDIContextFactory());
		prop.setProperty("ProviderURL", address.getProviderURL());
		prop.setProperty("QueueConnectionFactory", address.getQueueConnFactory());
		prop.put("QueueName", address.getName());
		Iterator<String> names=param.keySet().iterator();
		while(names.hasNext()){
			String name=names.next();
			// Properties is a Hashtable and rejects null values, so null parameters are skipped.
			if(param.get(name)!=null){
				prop.put(name,param.get(name));
			}
		}
		// Properties.toString gives "{a=1, b=2}"; trimming the braces and turning commas into
		// newlines yields "a=1\n b=2".
		String msg=prop.toString();
		msg=msg.substring(1, msg.length()-1);
		msg=msg.replaceAll(",", "\n");
		try {
			byte[] body=msg.getBytes("UTF-8");
			IManageComponent manager = ManagerFactory.getManager();
			Properties appHeaders=new Properties();
			appHeaders.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurKernelLoc());
			appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_SERVICE_CLIENT");
			byte[] ret=manager.process(body, appHeaders);
			if(log.isInfoEnabled())log.info("更新服务路由信息,完成:"+ret);
		}catch (Exception e) {
			if(log.isErrorEnabled())log.error(e,e);
			this.msg.append("\r\n通知容器更新时失败");
		}
	}
	/**
	 * Creates the service's partition channel when none exists at the config's location, or
	 * updates the existing one to SERVICE_PARTITION with the group's addresses. It then sends an
	 * ADD_PARTITION request of type GROUP_SERVICE to the current out location.
	 */
	private void updateSD(String svcID,GroupConfig cfg) throws DBException {
		String in=cfg.getIn().getID();
		String out=cfg.getOut().getID();
		int sessionCount=cfg.getSessionCount();
		String deliveryMode=cfg.getDeliveryMode();
		if(!ChannelUtil.hashExists(svcID, cfg.getLocation())){
			ChannelBean bean=new ChannelBean();
			bean.setDeliveryMode(cfg.getDeliveryMode());
			bean.setDesc(cfg.getDesc());
			bean.setIn(cfg.getIn().getID());
			bean.setOut(cfg.getOut().getID());
			bean.setNodeid(cfg.getNodeid());
			bean.setName(svcID);
			bean.setLocation(GlobalParam.getInstance().getCurOutLoc());
			bean.setSessioncount(cfg.getSessionCount());
			// The new channel gets a copy of the group's data adapter produced under the service
			// ID.
			bean.setDataAdapterBean(cfg.getAdapter().cloneTo(svcID));
			ChannelSvc cSvc=new ChannelSvc();
			cSvc.addService(bean);
		}else{
			String sql="updateCH02";
			Map<String, Object> param=new HashMap<String, Object>();
			param.put("inaddressid",in);
			param.put("outaddressid",out);
			param.put("sessioncount",sessionCount);
			param.put("deliverymode",deliveryMode);
			param.put("channelname",svcID);
			param.put("hubnodeid",FacesUtils.getCurrentNode());
			param.put("type", "SERVICE_PARTITION");
			// Runs at once through the static helper, not through this.helper's batch.
			DBProcessHelper.execute(new DBGhost(sql, param));
		}
		byte[] request=_getRequest(svcID,cfg.getIn(),cfg.getOut(),"svcpartition",cfg.getGroupName(),cfg.getSessionCount());
		//更新内核的
		doNotifyContainer(request, GlobalParam.getInstance().getCurOutLoc(), "ADD_PARTITION", "GROUP_SERVICE");
	
	}
	
	/**
	 * Builds the partition request: the in/out address structs first, then partition type,
	 * partition name (the service ID) and group name, all as string fields of length 10.
	 */
	private byte[] _getRequest(String svcID,IAddress inAddr,IAddress outAddr,String pType,String groupName,int sessioncount) {
	    CompositeData cd = new CompositeData();
	    Field partitionType = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	    Field partitionName = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	    Field methodName = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	    
	    partitionName.setValue(svcID);
	    partitionType.setValue(pType);
	    methodName.setValue(groupName);
	    
	    _getAddress(cd,inAddr,outAddr,svcID,groupName,sessioncount);
	    
	    cd.addField("partitiontype",partitionType);
	    cd.addField("partitionname",partitionName);
	    cd.addField("groupname",methodName);
	    
	    NewConvertUtil util=new NewConvertUtil();
	    return util.pack(cd);
  }
    /**
     * Adds "in" and "out" structs to root for the non-null addresses. The group check runs once
     * before either is built, so both get the same decision. For an unregistered "G1", in and out
     * carry their own address session counts and G1 is recorded; the next call for G1 sends 0 for
     * both.
     */
    private CompositeData _getAddress(CompositeData root,IAddress inAddr,IAddress outAddr,String svcID,String group,int sessionCount) {
    	boolean flag=hasRegGroup(group);
        if (inAddr != null) {
          CompositeData incd = new CompositeData();
          
          Field queueName = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
          Field jndiFactory = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
          Field providerUrl = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
          Field conFactory = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
          Field dm = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
          Field bm = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
          Field sessioncount = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
          Field locationdepend = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
          
          queueName.setValue(inAddr.getQueueName());
          jndiFactory.setValue(inAddr.getJNDIContextFactory());
          providerUrl.setValue(inAddr.getProviderURL());
          conFactory.setValue(inAddr.getQueueConnectionFactory());
          dm.setValue(inAddr.getDeliveryMode());
          bm.setValue(inAddr.isBatchMessage()+"");
          if(GroupBeanUtil.inGroup(svcID, GlobalParam.getInstance().getCurOutLoc())||group!=null){
        	  String groupName = null;
        	  if(group!=null){
        		  groupName=group;
        	  }else{
        		  groupName=GroupBeanUtil.getGroupName(svcID, GlobalParam.getInstance().getCurOutLoc());
        	  }
        	  if(flag){
        		  // The group already sent its sessions, or uses the common config, so this
        		  // partition adds none.
        		  sessioncount.setValue(String.valueOf(0));
        	  }else{
        		  sessioncount.setValue(String.valueOf(inAddr.getSessionCount()));
        		  hasRegGroupSet.add(groupName);
        	  }
          }else{
        	  // Ungrouped services use the session count from the group config passed in, not the
        	  // address's own value.
        	  sessioncount.setValue(String.valueOf(sessionCount));
          }
          
          incd.addField("queuename",queueName);
          incd.addField("jndifactory",jndiFactory);
          incd.addField("confactory",conFactory);
          incd.addField("providerurl",providerUrl);
          incd.addField("sessioncount",sessioncount);
          incd.addField("isBatchMessage",bm);
          //DeliveryMode :"1"非持久化,"2"持久化,"PERSISTENT","NON_PERSISTENT"两种表示
          String dmd=inAddr.getDeliveryMode();
          if(dmd!=null&&
  				(dmd.equalsIgnoreCase("1")||dmd.equalsIgnoreCase("2"))){
  			if(dmd.equalsIgnoreCase("2"))dmd="PERSISTENT";else dmd="NON_PERSISTENT";
  			dm.setValue(dmd);
          }else{
        	  dm.setValue(inAddr.getDeliveryMode());
          }
          
          incd.addField("deliverymode",dm);
          // The location-dependence type is looked up by the address ID.
          String str=PAddressUtil.getLDType(inAddr.getID());
  		  locationdepend.setValue(str);
  		  incd.addField("locationdepend",locationdepend);
          
      	  root.addStruct("in",incd);
        }
        // Same layout and rules as the in struct, filled from the out address.
        if (outAddr != null) {
        	CompositeData outcd = new CompositeData();
        	
        	Field queueName = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
            Field jndiFactory = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
            Field providerUrl = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
            Field conFactory = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
            Field dm = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
            Field bm = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
            Field sessioncount = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
            Field locationdepend = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
            
            queueName.setValue(outAddr.getQueueName());
            jndiFactory.setValue(outAddr.getJNDIContextFactory());
            providerUrl.setValue(outAddr.getProviderURL());
            conFactory.setValue(outAddr.getQueueConnectionFactory());
            dm.setValue(outAddr.getDeliveryMode());
            bm.setValue(outAddr.isBatchMessage()+"");
            
            if(GroupBeanUtil.inGroup(svcID, GlobalParam.getInstance().getCurOutLoc())||group!=null){
            	String groupName = null;
            	if(group!=null){
            		groupName=group;
            	}else{
            		groupName=GroupBeanUtil.getGroupName(svcID, GlobalParam.getInstance().getCurOutLoc());
            	}
            	if(flag){
            		sessioncount.setValue(String.valueOf(0));
            	}else{
            		sessioncount.setValue(String.valueOf(outAddr.getSessionCount()));
            		hasRegGroupSet.add(groupName);
            	}
            }else{
            	sessioncount.setValue(String.valueOf(sessionCount));
            }
            outcd.addField("queuename",queueName);
            outcd.addField("jndifactory",jndiFactory);
            outcd.addField("confactory",conFactory);
            outcd.addField("providerurl",providerUrl);
            outcd.addField("sessioncount",sessioncount);
            outcd.addField("isBatchMessage",bm);
            //DeliveryMode :"1"非持久化,"2"持久化,"PERSISTENT","NON_PERSISTENT"两种表示
            String dmd=outAddr.getDeliveryMode();
            if(dmd!=null&&
    				(dmd.equalsIgnoreCase("1")||dmd.equalsIgnoreCase("2"))){
    			if(dmd.equalsIgnoreCase("2"))dmd="PERSISTENT";else dmd="NON_PERSISTENT";
    			dm.setValue(dmd);
            }else{
            	dm.setValue(outAddr.getDeliveryMode());
            }
    		outcd.addField("deliverymode",dm);
    		String str=PAddressUtil.getLDType(outAddr.getID());
    		locationdepend.setValue(str);
    		outcd.addField("locationdepend",locationdepend);
    		
    		root.addStruct("out",outcd);
        }
        return root;
    }
	/**
	 * Builds a partition request from the service's current group membership. The groupname field
	 * gets a value only when the service is in a group at the current out location.
	 */
	public byte[] getRequest(String svcID,IAddress inAddr,IAddress outAddr,String pType) {
	    CompositeData cd = new CompositeData();
	    Field partitionType = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	    Field partitionName = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	    Field methodName = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	    
	    partitionName.setValue(svcID);
	    partitionType.setValue(pType);
	    // Looks the group up by service ID again rather than by location.
	    if(GroupBeanUtil.inGroup(svcID, GlobalParam.getInstance().getCurOutLoc())){
	    	methodName.setValue(GroupBeanUtil.getGroupBySvcID(svcID).getName());
	    }
	    if (inAddr != null) {
	    	CompositeData in = new CompositeData();
	    	// Each address is checked on its own here, unlike _getAddress. If the group is new,
	    	// the in struct takes its session count and records the group, so the out struct then
	    	// gets 0.
	    	in=getAddress(inAddr,svcID,null);
	    	cd.addStruct("in", in);
	    }
	    if (outAddr != null) {
	    	CompositeData out = new CompositeData();
	    	out=getAddress(outAddr,svcID,null);
	    	cd.addStruct("out", out);
	    }
	    cd.addField("partitiontype",partitionType);
	    cd.addField("partitionname",partitionName);
	    cd.addField("groupname",methodName);
	    
	    NewConvertUtil util=new NewConvertUtil();
	    return util.pack(cd);
	}
	
	  
	  /**
	   * Builds one address struct with queue, JNDI, delivery mode, batch flag, session count and
	   * location-dependence fields, applying the once-per-group session rule of hasRegGroup.
	   */
	  private CompositeData getAddress(IAddress inAddr,String svcID,String group) {
	    CompositeData cd = new CompositeData();
	    if (inAddr != null) {
	     
	      	Field queueName = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	      	Field jndiFactory = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	      	Field providerUrl = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	      	Field conFactory = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	      	Field dm = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	      	Field sessioncount = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	      	Field locationdepend = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	      	Field bmField=new Field(new FieldAttr(FieldType.FIELD_STRING,10));
	      	queueName.setValue(inAddr.getQueueName());
	      	jndiFactory.setValue(inAddr.getJNDIContextFactory());
	      	providerUrl.setValue(inAddr.getProviderURL());
	      	conFactory.setValue(inAddr.getQueueConnectionFactory());
	      	dm.setValue(inAddr.getDeliveryMode());
	      	bmField.setValue(inAddr.isBatchMessage()+"");
	      	
	      	if(GroupBeanUtil.inGroup(svcID, GlobalParam.getInstance().getCurOutLoc())||group!=null){
	      		String groupName = null;
	      		if(group!=null){
	      			groupName=group;
	      		}else{
	      			groupName=GroupBeanUtil.getGroupName(svcID, GlobalParam.getInstance().getCurOutLoc());
	      		}
	      		if(hasRegGroup(groupName)){
	      			sessioncount.setValue(String.valueOf(0));
	      		}else{
	      			sessioncount.setValue(String.valueOf(inAddr.getSessionCount()));
	      			hasRegGroupSet.add(groupName);
	      		}
	      	}else{
	      		// Ungrouped services keep the address's own session count.
	      		sessioncount.setValue(String.valueOf(inAddr.getSessionCount()));
	      	}
	      
	      cd.addField("queuename",queueName);
	      cd.addField("jndifactory",jndiFactory);
	      cd.addField("confactory",conFactory);
	      cd.addField("providerurl",providerUrl);
	      cd.addField("sessioncount",sessioncount);
	      cd.addField("isBatchMessage",bmField);
	      //DeliveryMode :"1"非持久化,"2"持久化,"PERSISTENT","NON_PERSISTENT"两种表示
	      String dmd=inAddr.getDeliveryMode();
	      if(dmd!=null&&
					(dmd.equalsIgnoreCase("1")||dmd.equalsIgnoreCase("2"))){
				if(dmd.equalsIgnoreCase("2"))dmd="PERSISTENT";else dmd="NON_PERSISTENT";
				dm.setValue(dmd);
	      }else{
	    	  dm.setValue(inAddr.getDeliveryMode());
	      }
	      
	      cd.addField("deliverymode",dm);
	      String str=PAddressUtil.getLDType(inAddr.getID());
		  locationdepend.setValue(str);
		  cd.addField("locationdepend",locationdepend);
	
	    }
	    return cd;
	  }
	  
	  /**
	   * True when the group was already recorded, or when its addresses match the common config;
	   * in the second case it is recorded now, so later checks hit the list.
	   */
	  private boolean hasRegGroup(String groupName){
		  if(hasRegGroupSet.contains(groupName)){
			  return true;
		  }else{
			  if(isDefualtConfig(groupName,GlobalParam.getInstance().getCurOutLoc())){
				 hasRegGroupSet.add(groupName);
				 return true;
			  }else{
				 return false; 
			  }
		  }
	  }
	  /**
	   * Same rule as hasRegGroup, but on the list used for route updates, so the two paths count
	   * each group separately.
	   */
	  private boolean hasRegGroup2(String groupName){
		  if(hasRegGroupSet2.contains(groupName)){
			  return true;
		  }else{
			  if(isDefualtConfig(groupName,GlobalParam.getInstance().getCurOutLoc())){
				 hasRegGroupSet2.add(groupName);
				 return true;
			  }else{
				 return false; 
			  }
		  }
	  }
	  /**
	   * A group counts as default when it exists and its own in/out address IDs match the common
	   * config for the current out location; an unknown group is never default.
	   */
	  private boolean isDefualtConfig(String groupName,String curOutLoc){
		  GroupBean gb=GroupBeanUtil.getGroup(groupName);
		  if(gb!=null){
			 if(!shouldBeSPartition(null, gb.getInAddressID(), gb.getOutAddressID(), GlobalParam.getInstance().getCurOutLoc()))
				 return true;
		  }
		  return false;
	  }
	/**
	 * Sends the request bytes as an admin message of the given sub type and partition type to the
	 * given location; failures are logged and noted in msg, not thrown.
	 */
	public void doNotifyContainer(byte[] request, String curOutLoc,String cmd,String type) {
		Properties prop=new Properties();
		prop.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE",cmd);
		prop.setProperty("MXSD_PARTITION_TYPE",type);
		prop.setProperty("MXSD_DISTINCT_TO",curOutLoc);
		try {
			ManagerFactory.getManager().process(request, prop);
		} catch (Exception e) {
			if(log.isErrorEnabled())log.error(e,e);
			this.msg.append("\r\n通知容器更新时失败");
		}
		
	}
	/**
	 * Returns everything gathered since the last call and starts a new empty buffer, so each note
	 * is returned once.
	 */
	public String getMessage(){
		String str=msg.toString();
		this.msg=new StringBuffer();
		return str;
	}
}
