/*
 * Handles admin requests about service routing entries. A request flagged
 * MXSD_ADMIN_MESSAGE_REQUEST=true carries a location as UTF-8 text. The services matching that
 * location as channel location or as service location are queried, packed into one "add" entry of
 * a processList structure and returned as bytes. Any other request is forwarded to the nodes of
 * the current loop through the cluster notifier, with a 20-second limit.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.PTService;
import com.dc.esb.monitor.impls.service.PTServiceSvc;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PTServiceInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory()
			.getLog(PTServiceInvoker.class);
	public static final String PROCESS_TYPE_ADD      = "add";
	public static final String PROCESS_TYPE_UPDATE   = "update";
	public static final String PROCESS_TYPE_DELETE   = "delete";

	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {

		long time = ESBConfig.getConfig().getSleepTime();
		if (time == 0) {
			time = 1;
		}

		// 接收前端查询服务列表
		if (headers != null
				&& "true".equals(headers
						.get("MXSD_ADMIN_MESSAGE_REQUEST"))) {
			try {
				// 查询前端对应地址的服务列表
				PTServiceSvc svc = new PTServiceSvc();
				String location = new String(body, "utf8");
				List<PTService> list = new ArrayList<PTService>();
				PTService service = new PTService();
				service.setChannelLocation(location);
				// Results of the channel-location query come first, then those of the
				// service-location query, appended without removing repeats.
				list.addAll(svc.query(service, false));
				PTService service1 = new PTService();
				service1.setServiceLocation(location);
				list.addAll(svc.query(service1, false));

				CompositeData rootCd = new CompositeData();
				loadData(rootCd, PROCESS_TYPE_ADD,list);

				NewConvertUtil cu = new NewConvertUtil();
				return cu.pack(rootCd);
			} catch (UnsupportedEncodingException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
				// An unsupported encoding gives the caller null rather than an exception.
				return null;
			}
		} else {
			ClusterNotifyClient cn = ClusterNotifyClient.instance();
			// Non-query requests are broadcast unchanged, and the reply comes from the cluster
			// notifier.
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(), body,
					headers, 1000 * 20);
		}

	}
	/**
	 * Appends one struct to rootCd's processList array, creating the array if it is missing, so
	 * repeated calls on the same root add one entry each. The struct holds processType and a
	 * listdata array with one sub-struct per service. An empty list still adds an entry, with an
	 * empty listdata.
	 */
	public static void loadData(CompositeData rootCd,String processType,List<PTService> serviceList ){

		if (rootCd.getArray("processList") == null) {
			rootCd.addArray("processList", new Array());
		}
		Array pList = rootCd.getArray("processList");
		CompositeData struct = new CompositeData();

		Field ptField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		ptField.setValue(processType);
		struct.addField("processType", ptField);

		Array array = new Array();
		struct.addArray("listdata", array);

		for (PTService service : serviceList) {

			CompositeData struct2 = new CompositeData();

			String serviceid = service.getServiceId();
			String channelId = service.getChannelId();
			String serviceLoc = service.getServiceLocation();
			String channelLoc = service.getChannelLocation();

			String inaddressId = service.getInAddressId();
			// Both addresses are looked up by id and used below without a check, so each service
			// needs in and out address ids that resolve.
			PAddress inaddr = DBProcessHelper.getAddrByID(inaddressId);
			String outAddressId = service.getOutAddressId();
			PAddress outAddr = DBProcessHelper.getAddrByID(outAddressId);
			String deliveryMode = service.getDeliveryMode();
			// Delivery mode "2" maps to NON_PERSISTENT; any other value, null included, maps to
			// PERSISTENT.
			if ("2".equals(deliveryMode)) {
				deliveryMode = "NON_PERSISTENT";
			} else {
				deliveryMode = "PERSISTENT";
			}
			int sessionCount = service.getSessionCount();

			// Every field is declared as a string of length 10, whatever the value's real length;
			// the session count is turned into text first.
			Field serviceidField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			serviceidField.setValue(serviceid);
			Field chLocationField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			chLocationField.setValue(channelId);
			Field serviceLocField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			serviceLocField.setValue(serviceLoc);
			Field channelLocField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			channelLocField.setValue(channelLoc);
			Field delieryModeField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			delieryModeField.setValue(deliveryMode);
			Field sessionCountField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			sessionCountField.setValue(String.valueOf(sessionCount));

			Field inQNField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			inQNField.setValue(inaddr.getName());
			Field inCFField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			inCFField.setValue(inaddr.getQueueConnFactory());
			Field inJNDIField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			inJNDIField.setValue(inaddr.getJNDIContextFactory());
			Field inUrlField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			inUrlField.setValue(inaddr.getProviderURL());
			Field inDependField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			inDependField.setValue(inaddr.getLocationDepend());

			Field outQNField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			outQNField.setValue(outAddr.getName());
			Field outCFField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			outCFField.setValue(outAddr.getQueueConnFactory());
			Field outJNDIField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			outJNDIField.setValue(outAddr.getJNDIContextFactory());
			Field outUrlField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			outUrlField.setValue(outAddr.getProviderURL());
			Field outDependField = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
			outDependField.setValue(outAddr.getLocationDepend());

			struct2.addField("serviceid", serviceidField);
			struct2.addField("channelid", chLocationField);
			struct2.addField("servicelocation", serviceLocField);
			struct2.addField("channellocation", channelLocField);
			struct2.addField("deliverymode", delieryModeField);

			struct2.addField("sessioncount", sessionCountField);

			// The in- and out- fields copy the queue name, connection factory, JNDI context
			// factory, provider URL and location dependency from the two addresses.
			struct2.addField("in-queuename", inQNField);
			struct2.addField("in-cf", inCFField);
			struct2.addField("in-jndicontext", inJNDIField);
			struct2.addField("in-providerurl", inUrlField);
			struct2.addField("in-locationdepend", inDependField);

			struct2.addField("out-queuename", outQNField);
			struct2.addField("out-cf", outCFField);
			struct2.addField("out-jndicontext", outJNDIField);
			struct2.addField("out-providerurl", outUrlField);
			struct2.addField("out-locationdepend", outDependField);

			array.addStruct(struct2);
		}

		pList.addStruct(struct);
	}
}
