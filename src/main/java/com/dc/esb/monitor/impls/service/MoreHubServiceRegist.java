/*
 * Fans service definitions in an SVMPList packet out across loop nodes and records a hub route for
 * each copy. Every public method first deep-copies the input with cloneCD, so the caller's packet
 * is never edited. cloneSM makes one copy of a service per LoopModel, points its input address at
 * that loop's IP and tags it with a nodeid. getAddress turns a servicein struct into an Address.
 * The routed variants reuse one HubRouterBean, clearing and refilling its address list before each
 * HubRouterSvc call, so the bean ends up holding the last service handled.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.hubrouter.HubRouterBean;
import com.dc.esb.monitor.view.hubrouter.HubRouterSvc;
import com.dc.esb.monitor.view.hubrouter.ServiceAddress;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MoreHubServiceRegist {

	// 对SVSS数据包中的数据进行复制和拆分
	public CompositeData addService(List<LoopModel> serviceHost, boolean desitionIsLocal, CompositeData original,
			HubRouterBean routerAddressBean) {
		CompositeData mCD = cloneCD(original);
		if(desitionIsLocal){
			Array SVMPList = mCD.getArray("SVMPList");
			for(int i=0;i<SVMPList.size();i++){
				CompositeData struct = SVMPList.getStruct(i);
				
				CompositeData structIn = struct.getStruct("servicein");
				structIn.getField("providerUrl").setValue("memory://127.0.0.1");
				
				CompositeData structOut = struct.getStruct("serviceout");
				structOut.getField("providerUrl").setValue("memory://127.0.0.1");
				
				if (routerAddressBean != null) {
					String serviceName = struct.getField("name").strValue();
					routerAddressBean.setServicename(serviceName);
					Address inaddress = getAddress(structIn);
					Address outaddress = getAddress(structOut);
					ServiceAddress serviceAddress = new ServiceAddress();
					serviceAddress.setInAddress(inaddress);
					serviceAddress.setOutAddress(outaddress);
					routerAddressBean.getServiceAddress().clear();
					routerAddressBean.addServiceAddress(serviceAddress);
				}
				HubRouterSvc hubRS = new HubRouterSvc();
				if (hubRS.isExits(routerAddressBean))
					hubRS.updateHubrouter(routerAddressBean);
				else
					hubRS.addHubRouter(routerAddressBean);
			}
		}else{
			// smList is cleared for each service, so it holds exactly the n clones of that
			// service, where n is serviceHost.size().
			List<CompositeData> smList = new ArrayList<CompositeData>();
			Array SVMPList = mCD.getArray("SVMPList");
			// size is read before any insert, so the clones added below are not visited again.
			int size = SVMPList.size();
			for (int i = 0; i < size; i++) {
				// Each round puts n clones ahead of the originals, so original i has been pushed
				// back by i*n. With n = 2, round 0 reads index 0 and inserts two clones, moving
				// the originals to index 2 onward. Round 1 then reads 1 + 1*2 = 3, which is the
				// second original. The originals stay in the list after their clones.
				CompositeData sm = SVMPList.getStruct(i + i * serviceHost.size());
				smList.clear();
				cloneSM(sm, serviceHost, smList);
	
				for (int j = 0; j < serviceHost.size(); j++) {
					CompositeData svmp = smList.get(j);
					SVMPList.addStruct(j, svmp);
					if (routerAddressBean != null) {
						CompositeData structIn = svmp.getStruct("servicein");
						String serviceName = svmp.getField("name").strValue();
						routerAddressBean.setServicename(serviceName);
						Address inaddress = getAddress(structIn);
						// The route's address id and loopid come from the LoopModel at index j,
						// because smList.get(j) was cloned from serviceHost.get(j).
						inaddress.setId(serviceHost.get(j).getLoopId());
						ServiceAddress serviceAddress = new ServiceAddress();
						serviceAddress.setInAddress(inaddress);
						routerAddressBean.getServiceAddress().clear();
						routerAddressBean.addServiceAddress(serviceAddress);
						routerAddressBean.setLoopid(inaddress.getId());
					}
					HubRouterSvc hubRS = new HubRouterSvc();
					if (hubRS.isExits(routerAddressBean))
						hubRS.updateHubrouter(routerAddressBean);
					else
						hubRS.addHubRouter(routerAddressBean);
				}
			}
		}
		return mCD;
	}

	// 按loop节点对SVSS数据包中的数据进行复制和拆分，并登记路由
	public CompositeData addloopService(List<LoopModel> serviceHost, CompositeData original,
			HubRouterBean routerAddressBean) {
		// Two independent copies are made. mCD is only read, so its SVMPList size and indexes stay
		// fixed. Clones are inserted into mCD1, which is the copy returned.
		CompositeData mCD = cloneCD(original);
		CompositeData mCD1 = cloneCD(original);
		List<CompositeData> smList = new ArrayList<CompositeData>();// 循环过程中累积的拆分结果
		Array SVMPList = mCD.getArray("SVMPList"); // 源
		Array svmList = mCD1.getArray("SVMPList"); // 目标

		int size = SVMPList.size();
		// j 跨外层循环保留，只处理本轮新拆分出的服务
		int j = 0;
		for (int i = 0; i < size; i++) {
			CompositeData sm = SVMPList.getStruct(i);

			// smList is never cleared here, so each call appends n more clones and the inner loop,
			// starting at j, handles only those.
			cloneSM(sm, serviceHost, smList);

			for (; j < smList.size(); j++) {
				CompositeData svmp = smList.get(j);
				// Inserting at j keeps the clones in creation order at the head of the target,
				// ahead of all originals. With 3 services and 2 loops the result holds 6 clones
				// followed by the 3 originals.
				svmList.addStruct(j, svmp);
				if (routerAddressBean != null) {
                    CompositeData structIn = svmp.getStruct("servicein");
                    String serviceName = svmp.getField("name").strValue();
                    routerAddressBean.setServicename(serviceName);
                    Address inaddress = getAddress(structIn);
                    // The id comes from the nodeid field cloneSM wrote, which is that clone's loop
                    // id.
                    inaddress.setId((String) structIn.getField("nodeid").getValue());
                    ServiceAddress serviceAddress = new ServiceAddress();
                    serviceAddress.setInAddress(inaddress);
                    routerAddressBean.getServiceAddress().clear();
                    routerAddressBean.addServiceAddress(serviceAddress);
				}
				HubRouterSvc hubRS = new HubRouterSvc();
                // Routes are added without the existence check that addService makes.
                hubRS.addHubRouter(routerAddressBean);
			}			
		}
		return mCD1;
	}
	
	// 按loop节点对SVSS数据包中的数据进行复制和拆分，不登记路由
    public CompositeData addloopService1(List<LoopModel> serviceHost, CompositeData original,
            HubRouterBean routerAddressBean) {
        CompositeData mCD = cloneCD(original);
        CompositeData mCD1 = cloneCD(original);
        List<CompositeData> smList = new ArrayList<CompositeData>();// 循环过程中累积的拆分结果
        Array SVMPList = mCD.getArray("SVMPList"); // 源
        Array svmList = mCD1.getArray("SVMPList"); // 目标

        int size = SVMPList.size();
        // Same split as addloopService, but no HubRouterSvc call is made. The bean is only filled
        // and ends with the last clone's name and input address.
        int j = 0;
        for (int i = 0; i < size; i++) {
            CompositeData sm = SVMPList.getStruct(i);

            cloneSM(sm, serviceHost, smList);

            for (; j < smList.size(); j++) {
                CompositeData svmp = smList.get(j);
                svmList.addStruct(j, svmp);
                if (routerAddressBean != null) {
                    CompositeData structIn = svmp.getStruct("servicein");
                    String serviceName = svmp.getField("name").strValue();
                    routerAddressBean.setServicename(serviceName);
                    Address inaddress = getAddress(structIn);
                    inaddress.setId((String) structIn.getField("nodeid").getValue());
                    ServiceAddress serviceAddress = new ServiceAddress();
                    serviceAddress.setInAddress(inaddress);
                    routerAddressBean.getServiceAddress().clear();
                    routerAddressBean.addServiceAddress(serviceAddress);
                }
            }           
        }
        return mCD1;
    }

	// 按loop节点对SVSS数据包中的数据进行复制和拆分，并删除对应路由
	public CompositeData deleteloopService(List<LoopModel> serviceHost, CompositeData original,
			HubRouterBean routerAddressBean) {
		CompositeData mCD = cloneCD(original);
		CompositeData mCD1 = cloneCD(original);
		List<CompositeData> smList = new ArrayList<CompositeData>();// 循环过程中累积的拆分结果
		Array SVMPList = mCD.getArray("SVMPList"); // 源
		Array svmList = mCD1.getArray("SVMPList"); // 目标

		int j = 0;
		// The bound reads the source list, which is never inserted into, so re-reading its size
		// each round gives the same count.
		for (int i = 0; i < SVMPList.size(); i++) {
			CompositeData sm = SVMPList.getStruct(i);

			cloneSM(sm, serviceHost, smList);

			for (; j < smList.size(); j++) {
				CompositeData svmp = smList.get(j);
				svmList.addStruct(j, svmp);
				if (routerAddressBean != null) {
                    CompositeData structIn = svmp.getStruct("servicein");
                    String serviceName = svmp.getField("name").strValue();
                    routerAddressBean.setServicename(serviceName);
                    Address inaddress = getAddress(structIn);
                    inaddress.setId((String) structIn.getField("nodeid").getValue());
                    ServiceAddress serviceAddress = new ServiceAddress();
                    serviceAddress.setInAddress(inaddress);
                    routerAddressBean.getServiceAddress().clear();
                    routerAddressBean.addServiceAddress(serviceAddress);
                }
				HubRouterSvc hubRS = new HubRouterSvc();
                // One route delete per clone, using the bean just filled with that clone's name
                // and input address.
                hubRS.deleteHubRouter(routerAddressBean);
			}			
		}
		return mCD1;
	}

	private CompositeData cloneCD(CompositeData sm) {
		NewConvertUtil util = new NewConvertUtil();
		// Packing to bytes and unpacking again gives a deep copy, so edits to the result leave sm
		// and its nested structs untouched.
		byte[] smBytes = util.pack(sm);
		CompositeData newSM = util.unpack(smBytes);
		return newSM;
	}

	private void cloneSM(CompositeData sm, List<LoopModel> cluster,
			List<CompositeData> resultList) {

		// Appends one clone per loop to resultList without clearing it. Callers either clear the
		// list first or let it accumulate across services.
		for (LoopModel loop : cluster) {
			CompositeData mCD = cloneCD(sm);

			CompositeData structIn = mCD.getStruct("servicein"); // 服务信息-输入地址-接收的请求-直接涂写
			String port = parsePort(structIn);
			structIn.getField("providerUrl").setValue(
					"tcp://" + loop.getLoopIp() + ":" + port);
			Field sessionCount = structIn.getField("sessionCount");
			// A missing sessionCount is added as 1, and an existing null or 0 value is raised to
			// 1, so no clone carries a missing, null or 0 session count.
			if(sessionCount == null){
				Field scF = new Field(new FieldAttr(FieldType.FIELD_STRING,10));
				scF.setValue("1");
				structIn.addField("sessionCount", scF);
			}else{
				Object fvalue = sessionCount.getValue();
				if(fvalue == null || "0".equals(fvalue.toString()))
					sessionCount.setValue("1");
			}
			if ("0".equals(sessionCount)) { // 服务信息-输入地址-接收的请求-如果session为0的话，session就等于1
				structIn.getField("sessionCount").setValue("1");
			}
			CompositeData structOut = mCD.getStruct("serviceout");
			// The output address stays local in memory; only the input address points at the loop
			// node.
			structOut.getField("providerUrl").setValue("memory://127.0.0.1");
			Field nodeField = new Field(
					new FieldAttr(FieldType.FIELD_STRING, 10));
			nodeField.setValue(loop.getLoopId());
			// nodeid records the loop id, which the loop methods read back as the route address
			// id.
			structIn.addField("nodeid", nodeField);
			resultList.add(mCD);
		}
	}

	private String parsePort(CompositeData structIn) {
		String url = structIn.getField("providerUrl").getValue().toString();
		// Takes everything after the last colon. For a URL with no colon, lastIndexOf gives -1, so
		// the whole URL is returned as the port.
		String port = url.substring(url.lastIndexOf(":") + 1);
		return port;
	}

	private Address getAddress(CompositeData routerAddress) {
		String queueName = routerAddress.getField("queueName").strValue();
		String sessionCount = routerAddress.getField("sessionCount").strValue();
		String deliveryMode = routerAddress.getField("deliveryMode").strValue();
		String factory = routerAddress.getField("factory").strValue();
		String conFactory = routerAddress.getField("conFactory").strValue();
		String providerUrl = routerAddress.getField("providerUrl").strValue();
		String locationDepend = routerAddress.getField("locationDepend")
				.strValue();
		String batchMessage = routerAddress.getField("isBatchMessage")
				.strValue();

		// Maps packet field names onto the property keys given to the Address constructor.
		// Properties rejects null values, so a field whose strValue is null makes setProperty
		// throw.
		Properties prop = new Properties();
		prop.setProperty("QueueConnectionFactory", conFactory);
		prop.setProperty("JNDIContextFactory", factory);
		prop.setProperty("QueueName", queueName);
		prop.setProperty("ProviderURL", providerUrl);
		prop.setProperty("DeliveryMode", deliveryMode);
		prop.setProperty("SessionCount", sessionCount);
		prop.setProperty("LocationDepend", locationDepend);
		prop.setProperty("isBatchMessage", batchMessage);
		return new Address(prop);
	}
	
	// 对SVSS数据包中的数据进行复制和拆分
	public CompositeData addService(List<LoopModel> serviceHost, boolean desitionIsLocal, CompositeData original) {
		// Passes a null bean, so the router bean's fields are never filled.
		return addService(serviceHost, desitionIsLocal, original, null);
	}
}
