/*
 * Packs service systems into a CompositeData message and reads them back. pack writes an action
 * field and a sysList array, where each system carries its name, its real-channel flag as text and
 * a serviceArray of service names with their protocols; it then serializes the tree with
 * NewConvertUtil. unpack rebuilds ServiceSystem objects from such a tree, registering each service
 * and a service-to-protocol mapping.
 */
package com.dc.esb.monitor.impls.cdpackunpack;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.beans.ServiceSystem;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.serviceMng.Service;

import java.util.ArrayList;
import java.util.List;

public class ServiceSystemPackUtil {

	public byte[] pack(List<ServiceSystem> sysList,String action){
		NewConvertUtil util = new NewConvertUtil();
		CompositeData cd = new CompositeData();
		Field actionFd = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		actionFd.setValue(action);
		cd.addField("action", actionFd);
		Array sysArray = new Array();
		cd.addArray("sysList", sysArray);
		for(ServiceSystem sys : sysList){
			CompositeData sysCd = new CompositeData();
			Field name = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			Field channel = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			name.setValue(sys.getName());
			// Concatenation gives the text true or false, which unpack reads back with
			// Boolean.parseBoolean.
			channel.setValue(sys.isRealChannel()+"");
			sysCd.addField("name", name);
			sysCd.addField("channel", channel);
			
			Array serviceArray = new Array();
			sysCd.addArray("serviceArray", serviceArray);
			List<Service> services = sys.getSubServiceObj();
			if(services != null){
				for(Service service:sys.getSubServiceObj()){
					CompositeData cp = new CompositeData();
					Field serName = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					serName.setValue(service.getName());
					cp.addField("service", serName);
					
					Field pro_recv = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					Field pro_send = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					// Asynchronous services carry both a receive and a send protocol, while others
					// carry only the receive protocol. unpack tells the two apart by whether
					// Send_protocol is present.
					if(service.isAysnProtocol()){
						pro_recv.setValue(service.getRecv_protocol());
						pro_send.setValue(service.getSend_protocol());
						cp.addField("Recv_protocol", pro_recv);
						cp.addField("Send_protocol", pro_send);
					}else{
						pro_recv.setValue(service.getRecv_protocol());
						cp.addField("Recv_protocol", pro_recv);
					}
					serviceArray.addStruct(cp);
				}
			}
			sysArray.addStruct(sysCd);
		}
		
		return util.pack(cd);
	}
	
	public List<ServiceSystem> unpack(CompositeData cd){
		List<ServiceSystem> sysList = new ArrayList<ServiceSystem>();
		Array array = cd.getArray("sysList");
		for(int i= 0,size=array.size();i<size;i++){
			CompositeData sysCd = array.getStruct(i);
			ServiceSystem sys = new ServiceSystem();
			String name = sysCd.getField("name").strValue();
			// Any text other than true, in any case, gives false.
			boolean channel = Boolean.parseBoolean(sysCd.getField("channel").strValue());
			sys.setName(name);
			sys.setRealChannel(channel);
			Array serviceArray = sysCd.getArray("serviceArray");
			List<Service> serviceObjList = new ArrayList<Service>();
			for(int j=0,ss = serviceArray.size();j<ss;j++){
				
				CompositeData service = serviceArray.getStruct(j);
				
				String s = service.getField("service").strValue();
				// A missing Send_protocol field is read as an empty string, so the synchronous
				// case needs no separate null check.
				String send = service.getField("Send_protocol") == null ? "" : service.getField("Send_protocol").strValue();
				String recv = service.getField("Recv_protocol").strValue();
				// With both protocols the mapping value is send|recv: for example, send tcp and
				// recv http give tcp|http. Otherwise it is the receive protocol alone.
				if(send != null && !"".equals(send))
					sys.addserVproMapping(s, send+"|"+recv);
				else
					sys.addserVproMapping(s, recv);
						
				sys.addService(s);
			}
			sys.setSubServiceObj(serviceObjList);
			sysList.add(sys);
		}
		
		return sysList;
	}
}
