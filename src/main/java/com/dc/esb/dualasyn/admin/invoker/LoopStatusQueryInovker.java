/*
 * Answers a loop status query by listing every address from Config.getOutQueueAddress together
 * with its isolation state. getAllStatus builds an Address-to-Boolean map from
 * QueueControllerImpl, and invoke turns each entry into a record of three string fields. The
 * records are packed by NewConvertUtil into the reply bytes. The request bytes and properties are
 * not read.
 */
package com.dc.esb.dualasyn.admin.invoker;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.esb.dualasyn.impls.config.Config;
import com.dc.esb.dualasyn.impls.momclient.QueueControllerImpl;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class LoopStatusQueryInovker implements ICompInvoker{

	private static MyLog log = MyLogHelper.getFactory().getLog(LoopStatusQueryInovker.class);
	
	@Override
	public byte[] invoke(byte[] request, Properties properties)
			throws AdminServiceException {
		HashMap<Address, Boolean> status = getAllStatus();
		CompositeData cd = new CompositeData();
		Set<Map.Entry<Address, Boolean>> entrySet = status.entrySet();
		Array array = new Array();
		for(Map.Entry<Address, Boolean> entry : entrySet){
			CompositeData record = new CompositeData();
			Address address = entry.getKey();
			addCloumnToStruct("queuename", address.getQueueName(), record);
			addCloumnToStruct("providerurl", address.getServeruri(), record);
			// The status field is the text true when the address is not isolated and false when it
			// is isolated; records come out in HashMap iteration order, so their order is not
			// fixed.
			addCloumnToStruct("status", entry.getValue().toString(), record);
			array.addStruct(record);
		}
		// With no addresses the record array is left out and an empty CompositeData is packed.
		if(array.size() > 0)
			cd.addArray("record", array);
		if (log.isInfoEnabled())
			log.info("the compositeData representing loop status is :"
					+ cd);
		NewConvertUtil convert = new NewConvertUtil();
		return convert.pack(cd);
	}
	
	private HashMap<Address, Boolean> getAllStatus(){
		HashMap<Address, Boolean> status = new HashMap<Address, Boolean>();
		Vector<Address> composites;
		try {
			composites = Config.getInstance().getOutQueueAddress();
			for(Address addr : composites){
				boolean _geli = !QueueControllerImpl.getInstance().isolated(addr);
				status.put(addr, _geli);
			}
		} catch (ServerException e) {
			// If the lookup fails, the map is returned with whatever entries were added before the
			// failure, possibly none, and the query still answers.
			e.printStackTrace();
		}
		return status;
	}
	
	private void addCloumnToStruct(String fieldName, String fieldValue,
			CompositeData record) {
		Field queueName = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		queueName.setValue(fieldValue);
		record.addField(fieldName, queueName);
		if (log.isInfoEnabled()) {
			log.info("add field named[" + fieldName + "] with value["
					+ fieldValue + "] to " + record.hashCode() + " finish.");
		}
	}

}
