/*
 * Maintains service-control records, each a service id and channel id pair, and keeps cluster
 * nodes in step with them. Each add or delete writes through ServiceControlDao first. It then
 * packs the affected records with a method word ("add" or "delete") into a CompositeData message
 * and sends it as an UPADATE_SERVICE_CONCTROL admin message to the loop ids from GlobalNodeSvc.
 * The query methods wrap DAO lookups and return an empty list instead of null.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.dao.impl.ServiceControlDao;
import com.dc.esb.monitor.impls.beans.ServiceControl;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class  ServiceControlSvc {
	
	public boolean addServiceControl(ServiceControl svCtrl){
		ServiceControlDao ectr=new ServiceControlDao();
		ectr.add(svCtrl);
		List<ServiceControl> ctrlList = new ArrayList<ServiceControl>();
		ctrlList.add(svCtrl);
		GlobalNodeSvc gbnSvc = new GlobalNodeSvc();
		// The record is stored before the broadcast; a failed send is reported as false.
		return this.notifyContainer(gbnSvc.getAllCenterLoopId(), ctrlList, "add");
	}
	
	/**
	 * Mirrors addServiceControl: the DAO delete runs before the record is broadcast with method
	 * "delete", so a false result means only that the cluster send failed.
	 */
	public boolean deleteServiceControl(ServiceControl svCtrl){
		List<ServiceControl> ctrlList = new ArrayList<ServiceControl>();
		ServiceControlDao ectr=new ServiceControlDao();
		ectr.delete(svCtrl);
		ctrlList.add(svCtrl);
		GlobalNodeSvc gbnSvc = new GlobalNodeSvc();
		return this.notifyContainer(gbnSvc.getAllCenterLoopId(), ctrlList, "delete");
	}
	
	/**
	 * Never returns null; a null DAO result becomes a new empty list, so callers can iterate
	 * without checking.
	 */
	public List<ServiceControl> getAllServiceControl(ServiceControl svCtrl){
		ServiceControlDao ectr=new ServiceControlDao();
		List<ServiceControl> all=ectr.queryAll(svCtrl);
		if(all==null){
			all=new ArrayList<ServiceControl>();
		}
		return all;
	}
	
	/**
	 * Same null-to-empty rule as getAllServiceControl, but the lookup goes through the DAO's
	 * queryByQdxt.
	 */
	public List<ServiceControl> getServiceControlByQdxt(ServiceControl svCtrl){
		ServiceControlDao ectr=new ServiceControlDao();
		List<ServiceControl> all=ectr.queryByQdxt(svCtrl);
		if(all==null){
			all=new ArrayList<ServiceControl>();
		}
		return all;
	}
	
	/**
	 * Packs the method name and the service controls into a CompositeData message.
	 */
	public byte[] compressNotifyRequest(List<ServiceControl> ctrlList,String method){
		// Message layout is a top-level "method" string field plus an array "serviceConctrols" of
		// structs, each holding "serviceId" and "channelId"; receivers read these exact keys.
		CompositeData cd2 =new CompositeData();
		Field methodF = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
		methodF.setValue(method);
		cd2.addField("method", methodF);
		Array array=new Array();
		cd2.addArray("serviceConctrols", array);
		for(ServiceControl ctl : ctrlList){
			CompositeData cd=new CompositeData();
			Field serviceId=new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			serviceId.setValue(ctl.getServiceId());
			cd.addField("serviceId", serviceId);
			
			Field channelId=new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			channelId.setValue(ctl.getChannelId());
			cd.addField("channelId", channelId);
			
			array.addStruct(cd);
		}
		NewConvertUtil util = new NewConvertUtil();
		return util.pack(cd2);
	}

	/**
	 * Sends through the local admin manager rather than the cluster client; the reply of process
	 * is ignored, so the result is true unless process throws, and that exception propagates to
	 * the caller.
	 */
	public boolean notifyContainer(List<ServiceControl> ctrlList,String servicetype){
		Properties properties=new Properties();
		
		properties.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		properties.setProperty("MXSD_ADMIN_SUB_TYPE", "UPADATE_SERVICE_CONCTROL");
		properties.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
		byte[] data = compressNotifyRequest(ctrlList,servicetype);
		ManagerFactory.getManager().process(data, properties);
		return true;
	}
	/**
	 * Cluster broadcast: the loop ids choose which nodes receive the message, while the headers
	 * and payload are built exactly as in the two-argument overload.
	 */
	public boolean notifyContainer(List<String> loops,List<ServiceControl> ctrlList,String servicetype){
		Properties properties=new Properties();
		
		properties.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		properties.setProperty("MXSD_ADMIN_SUB_TYPE", "UPADATE_SERVICE_CONCTROL");
		properties.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
		byte[] data = compressNotifyRequest(ctrlList,servicetype);
		try {
			// Waits up to 20000 ms; any exception is printed and the method returns false.
			ClusterNotifyClient.instance().send(loops, data, properties, 20000L);
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * Clears the whole table with deleteAll, then broadcasts "delete" for the entries of lst only,
	 * since the table is not read back. An exception from deleteAll propagates before anything is
	 * sent.
	 */
	public boolean deleteALLServiceControl(List<ServiceControl> lst) throws Exception{
		List<ServiceControl> ctrlList = new ArrayList<ServiceControl>();
		ServiceControlDao ectr=new ServiceControlDao();
		ectr.deleteAll();
		ctrlList.addAll(lst);
		
		GlobalNodeSvc gbnSvc = new GlobalNodeSvc();
		return this.notifyContainer(gbnSvc.getAllCenterLoopId(), ctrlList, "delete");
	}
	
}
