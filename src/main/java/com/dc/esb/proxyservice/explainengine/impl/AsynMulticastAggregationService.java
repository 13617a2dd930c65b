/*
 * Combines the replies of a multicast into one result. The request SDO stored in the context under
 * multicast.request.sdo is cloned, and each unit reply's fields that differ from the request are
 * written into the clone by path. Separately, the units' raw original payloads are joined into one
 * string that becomes the context's original data, and the code and message of any failing unit
 * are copied onto the aggregated context.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.proxyservice.explainengine.interfaces.IAsynMulticastAggregation;
import com.dc.governance.metadata.impls.SDO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AsynMulticastAggregationService implements
		IAsynMulticastAggregation {
	private static MyLog log = MyLogHelper.getFactory().getLog(AsynMulticastAggregationService.class);

	public IServiceDataObject aggregation(List<ServiceUnitData> unitDataList,
			IBaseContext context) {
			IServiceDataObject data;
			IServiceDataObject reqSDO = (IServiceDataObject)context.getLocalizedValue("multicast.request.sdo");
			data=mergeSDO(unitDataList,reqSDO);
			Object originalData = mergeOriginalData(unitDataList,context); 
			if(log.isDebugEnabled())
			{
				log.debug("merge  OriginalData  :"+originalData);
				log.debug("merge  SDO  :"+data);
			}
			AdaptorHelper.setOriginalData(context, originalData);
			return data;
	}
	
	protected IServiceDataObject mergeSDO(List<ServiceUnitData> unitDataList,IServiceDataObject reqSDO)
	{
		IServiceDataObject desData=null;
		try {
			desData=reqSDO.clone();
		} catch (CloneNotSupportedException e1) {
			log.error("合并sdo失败", e1);
		}
		
		// Later units overwrite earlier ones at the same path, so list order decides which reply
		// wins; units without data are skipped.
		for(int i=0;i<unitDataList.size();i++)
		{
			IServiceDataObject data=unitDataList.get(i).getData();	
			if(data==null){
				continue;
			}
			desData=margeSDO(null,desData,data,reqSDO);
		}
		return desData;
	}
	
	// 将 data 中与请求 SDO 不同的值按路径递归写入 sourceData
	private IServiceDataObject margeSDO(String parentPath,IServiceDataObject sourceData,IServiceDataObject data,IServiceDataObject reqSDO)
	{ 
		if(data ==null){
			return sourceData;
		}
		// Only SDO instances are walked; any other data object leaves sourceData unchanged.
		if(data instanceof SDO ){
			SDO sdo=(SDO)data;
			try {
				HashMap objects=sdo.getMap();
				Iterator i=objects.keySet().iterator();
				while(i.hasNext()){
					StringBuffer path=new StringBuffer();
					if(parentPath!=null){
						path.append(parentPath);
					}
					// The full path is the parent path followed directly by the key, while the
					// value is read from this SDO by the key alone, because the substring strips
					// the parent prefix.
					path.append((String)i.next());
					Object value=null;
					if(parentPath!=null){
						String setPath =path.toString().substring(parentPath.length());
						value=sdo.get(setPath);
					}else{
						value=sdo.get(path.toString());
					}
					
					if(value instanceof IServiceDataObject){
						sourceData=margeSDO(path.toString(),sourceData,(IServiceDataObject)value,reqSDO);
					}else if(value instanceof List){
						List ls=(List)value;
						int size =ls.size();
						for(int j=0;j<size;j++){
							StringBuffer subPath=new StringBuffer();
							// List elements are treated as SDOs and addressed by index; for
							// example, a key items with two elements recurses into items[0] and
							// items[1].
							subPath.append(path).append("[").append(j).append("]");
							sourceData=margeSDO(subPath.toString(),sourceData,(IServiceDataObject)ls.get(j),reqSDO);
						}
					}else{						
						String xpath=path.toString();
						// Values equal to the request are already in the clone and are skipped:
						// with request amt=10, a reply of amt=10 is not written but amt=12 is, and
						// nulls and paths missing from the request are written too.
						if(reqSDO.get(xpath)==null || value==null || !value.toString().equals(reqSDO.get(xpath).toString()) )
						{
							sourceData.set(xpath, value);
						}	
					}
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return sourceData;
	}
	
	protected Object mergeOriginalData(List<ServiceUnitData> unitDataList,
			IBaseContext newcontext) {
		StringBuilder sb = new StringBuilder();
		for (ServiceUnitData unitData : unitDataList) {
			if (unitData == null)
				continue;
			IBaseContext context = unitData.getContext();
			// Each failing unit's code and message overwrite the previous ones, so the last
			// failing unit's values end up as global variables.
			if (!ESBCodes.isSuccessful(context)) {

				String code = context.getDelocalizedValue("code");
				String message = context
						.getDelocalizedValue("message");
				ITransferableContext newcontext1 = (ITransferableContext) newcontext;
				newcontext1.setDelocalizedValue("code", code,
						PropertyType.RGLOBALVAR);
				newcontext1.setDelocalizedValue("message", message,
						PropertyType.RGLOBALVAR);
			}

			Object data = context.getLocalizedValue("originalData");
			if (data == null)
				continue;
			// Byte payloads are decoded with the platform charset and SDO payloads are skipped.
			// Each kept payload is prefixed by a newline, so bytes A then B give \nA\nB, and no
			// payload at all yields null.
			if (data instanceof byte[]) {
				sb.append("\n").append(new String((byte[]) data));
			} else if (data instanceof IServiceDataObject) {
				continue;
			} else {
				sb.append("\n").append(data.toString());
			}
		}
		if (sb.length() == 0) {
			return null;
		} else {
			return sb.toString();
		}
	}
}
