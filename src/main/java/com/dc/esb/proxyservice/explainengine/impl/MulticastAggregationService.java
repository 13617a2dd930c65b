/*
 * Combines the results of a multicast's branches into one reply. The request SDO is read from the
 * context under "multicast.request.sdo" and cloned. Each branch's leaf values that differ from the
 * request are then laid over the clone, walking nested objects and lists by path strings.
 * Separately, the branches' raw original data is joined into one string and stored on the caller's
 * context, and the code and message of any failing branch are copied there too. Both merges call
 * get on every Future, so they block until each branch has finished.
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
import com.dc.esb.proxyservice.explainengine.interfaces.IMulticastAggregation;
import com.dc.governance.metadata.impls.SDO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

/**
 * 多目标路由的组装逻辑. 转发请求后,各分支返回的结果集指定的字段聚合合并(防止覆盖)操作.
 */
public class MulticastAggregationService implements IMulticastAggregation {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			MulticastAggregationService.class);

	/**
	 * If the branch list or the stored request SDO is missing, the returned SDO is null. The
	 * original-data merge and its write to the context run after that check either way.
	 */
	@Override
	public IServiceDataObject aggregation(List<Future<ServiceUnitData>> unitDataList,
			IBaseContext context) {

		IServiceDataObject reqSDO = (IServiceDataObject) context
				.getLocalizedValue("multicast.request.sdo");

		IServiceDataObject data = null;
		if (unitDataList != null && reqSDO != null) {
			data = mergeSDO(unitDataList, reqSDO);
		}
		Object originalData = mergeOriginalData(unitDataList, context);
		AdaptorHelper.setOriginalData(context, originalData);

		return data;

	}

	/**
	 * Starts from a clone of the request, so values equal to the request can be recognised and
	 * skipped. Branches are merged in list order, and for a path set by several branches the last
	 * differing value wins. For example, with request a=1, branch one a=2 and branch two a=1,
	 * branch two is skipped and the result holds a=2. If cloning throws, the error is logged and
	 * desData stays null.
	 */
	protected IServiceDataObject mergeSDO(List<Future<ServiceUnitData>> unitDataList,
			IServiceDataObject reqSDO) {
		IServiceDataObject desData = null;
		try {
			desData = reqSDO.clone();
		} catch (CloneNotSupportedException e) {
			log.error("合并sdo失败", e);
		}
		for (Future<ServiceUnitData> future : unitDataList) {
			ServiceUnitData unitData = null;
			try {
				// Blocks until the branch completes. A branch whose get throws is printed and left
				// out of the merge.
				unitData = future.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (unitData != null) {

				IServiceDataObject data = unitData.getData();
				if (data != null) {
					desData = margeSDO(null, desData, data, reqSDO);
				}
			}
		}
		return desData;
	}

		/**
		 * Walks the keys of an SDO's map and recurses into nested SDOs with the full path as the
		 * new parent. A list recurses once per element, and any other value is treated as a leaf
		 * and written to sourceData at its full path. Only SDO instances are walked; any other
		 * data is returned with sourceData unchanged.
		 */
		private IServiceDataObject margeSDO(String parentPath, IServiceDataObject sourceData,
			IServiceDataObject data, IServiceDataObject reqSDO) {
		if (data != null && data instanceof SDO) {
			SDO sdo = (SDO) data;
			try {

				HashMap objects = sdo.getMap();

				Iterator i = objects.keySet().iterator();
				while (i.hasNext()) {
					StringBuffer path = new StringBuffer();
					if (parentPath != null) {
						path.append(parentPath);
					}
					// The full path is parentPath immediately followed by the key, with no
					// separator added here.
					path.append((String) i.next());
					Object value = null;
					if (parentPath != null) {
						// Because the path begins with parentPath, this substring is just the key,
						// so the child SDO is read by its own key. The write below uses the full
						// path; for example, parent "head" and key "code" give the write path
						// "headcode".
						String setPath = path.toString().substring(parentPath.length());
						value = sdo.get(setPath);
					} else {
						value = sdo.get(path.toString());
					}
					if (value instanceof IServiceDataObject) {
						// 递归
						sourceData = margeSDO(path.toString(), sourceData,
								(IServiceDataObject) value, reqSDO);
					} else if (value instanceof List) {
						List ls = (List) value;
						int size = ls.size();
						for (int j = 0; j < size; j++) {
							StringBuffer subPath = new StringBuffer();
							// Element j of list "items" gets the parent path "items[2]" when j is
							// 2. Each element is cast to IServiceDataObject.
							subPath.append(path).append("[").append(j).append("]");
							// 递归
							sourceData = margeSDO(subPath.toString(), sourceData,
									(IServiceDataObject) ls.get(j), reqSDO);
						}
					} else {
						String xpath = path.toString();
						// Leaves are compared by their string forms, so Integer 5 and String "5"
						// count as equal. A null leaf is never skipped and is set as null.
						if (reqSDO.get(xpath) != null && value != null
								&& value.toString().equals(reqSDO.get(xpath).toString())) {
							continue; // 值与请求相同,不需要合并
						}
						sourceData.set(xpath, value);
					}
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return sourceData;
	}

	/**
	 * Each text piece is prefixed with "\n", so parts "A" and bytes for "B" give "\nA\nB". When
	 * nothing is appended, null is returned.
	 */
	protected Object mergeOriginalData(List<Future<ServiceUnitData>> unitDataList,
			IBaseContext newcontext) {

		StringBuilder sb = new StringBuilder();

		for (Future<ServiceUnitData> future : unitDataList) {

			ServiceUnitData unitData = null;
			try {
				unitData = future.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (unitData != null) {
				IBaseContext context = unitData.getContext();

				// The code is overwritten on each failing branch, so the last failing branch's
				// code remains. Messages are accumulated, joined by newlines.
				if (!ESBCodes.isSuccessful(context)) {
					String code = context.getDelocalizedValue("code");
					String message = context.getDelocalizedValue("message");
					// The caller context must be an ITransferableContext, or this cast throws
					// ClassCastException.
					ITransferableContext newcontext1 = (ITransferableContext) newcontext;
					newcontext1.setDelocalizedValue("code", code,
							PropertyType.RGLOBALVAR);
					String errMsg = newcontext1
							.getDelocalizedValue("message");
					newcontext1.setDelocalizedValue(
							"message",
							(errMsg == null || errMsg.trim().length() <= 0) ? message
									: errMsg + "\n" + message, PropertyType.RGLOBALVAR);
				}
				Object data = context.getLocalizedValue("originalData");

				if (data != null) {
					if (data instanceof byte[]) {
						// Bytes are decoded with the platform default charset.
						sb.append("\n").append(new String((byte[]) data));
					} else if (data instanceof IServiceDataObject) {
						// SDO 类型的原始数据不参与拼接
					} else
						sb.append("\n").append(data.toString());
				}
			}

		}
		if (sb.length() == 0) {
			return null;
		} else
			return sb.toString();
	}

}
