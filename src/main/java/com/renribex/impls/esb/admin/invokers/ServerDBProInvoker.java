/*
 * Runs a database query or update named by the request headers and returns the result as page XML.
 * invoke checks for MXSD_TABLE and MXSD_PROCESSNAME, uses bytesToMap to parse the body's
 * ROOT.commandData records into maps, and calls the shared DB processor with the statement id
 * table__process. For queries, getListToCD and mapToBytes pack the rows back into a commandData
 * array. Other operations return the fixed success or error XML.
 */
package com.renribex.impls.esb.admin.invokers;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.framework.controller.util.PackXMLAble;
import com.renribex.framework.controller.util.UnPackXMLImp;
import com.renribex.impls.esb.admin.dbprocess.DBProcessorImpls;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IDBProcessor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 此类负责根据消息头中的表名和操作名执行数据库查询或更新操作
 */
public class ServerDBProInvoker implements ICompInvoker {

	private static MyLog log= MyLogHelper.getFactory().getLog(ServerDBProInvoker.class);

	public ServerDBProInvoker() {
	}

	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		
		if (log.isDebugEnabled()) {
			log.debug("in ServerDBPro ... ");
		}

		// Missing headers are reported as error XML, not as an exception.
		if (!headers.containsKey("MXSD_TABLE")) {
			return errorBack("db table is not exist");	
		}
		if (!headers.containsKey("MXSD_PROCESSNAME")) {
			return errorBack("PROCESSNAME is not exist");
		}

		String tableName = headers.getProperty("MXSD_TABLE");
		String processName = headers.getProperty("MXSD_PROCESSNAME"); 
		if (log.isDebugEnabled()) {
			log.debug("the table is: " + tableName + ", the process type is: "+ processName);
		}
		List list = bytesToMap(body);
		IDBProcessor pro = DBProcessorImpls.getInstance();
		// The statement id joins table and process with two underscores, so table "service" and
		// process "query" give "service__query". The process name is matched here ignoring case
		// but passed on exactly as sent.
		if ("query".equalsIgnoreCase(processName)) {
			List respList = new ArrayList();
			Map map = null;
			// No records gives an empty condition map, used here to ask for every row. One record
			// is used as the conditions, and more than one is rejected.
			if(list.size()==0){
				if (log.isDebugEnabled()) {
					log.debug("请求条件为空,查询全部信息");
				}
				map = new HashMap();
				try {
					respList = pro.query(tableName + "__"+ processName, map);
				} catch (DBException e1) {
					return errorBack(e1);
				}
			}else if(list.size()==1){
				map = (Map)list.get(0);
				try {
					respList = pro.query(tableName + "__"+ processName, map);
				} catch (DBException e1) {
					return errorBack(e1);
				}
			}else{
				return errorBack("请求数据为多条记录");
			}
			
			if (log.isDebugEnabled()) {
				log.debug("查询操作结束");
			}
			return mapToBytes(respList);
			
		} else {			
			// Any other process name goes through execute and needs exactly one record as its
			// parameters. If execute returns false, the caller gets error XML.
			if(list.size()==1){
				Map map = (Map)list.get(0);
				try {
					boolean status = pro.execute(tableName + "__"+ processName, map);
					if (log.isDebugEnabled()) {
						log.debug("数据库操作结束");
					}
					if (status) {
						return successBack();
					} else {
						return errorBack("数据操作失败");
					}
				} catch (DBException e) {
					return errorBack(e);
				} 
			}else {
				return errorBack("请求数据不存在");
			}
		}
	}
	
	private byte[] successBack() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dcfs><page><piece><data><![CDATA[<CompositeData name=\"ROOT\"><Field name=\"ret\" value=\"submit sucess\" type=\"\" length=\"\" scale=\"\"/></CompositeData>]]></data></piece></page></dcfs>"
				.getBytes();
	}

	private byte[] errorBack(String errorMsg) {

		try {
			return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><dcfs><page><piece><data><![CDATA[<CompositeData name=\"ROOT\"><Field name=\"ret\" value=\""
					+ errorMsg
					+ "\" type=\"\" length=\"\" scale=\"\"/></CompositeData>]]></data></piece></page></dcfs>")
					.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	private byte[] errorBack(DBException e) {

		// A null message becomes an empty ret value.
		String message = e.getMessage();
		e.getErrPosition();

		try {
			return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><dcfs><page><piece><data><![CDATA[<CompositeData name=\"ROOT\"><Field name=\"ret\" value=\""
					+ (message == null ? "" : message)
					+ "\" type=\"\" length=\"\" scale=\"\"/></CompositeData>]]></data></piece></page></dcfs>")
					.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return null;

	}

	/**
	 * Each struct in ROOT.commandData becomes one map of field name to field value, kept in array
	 * order, so two structs yield a list of two maps.
	 */
	private List bytesToMap(byte[] bytes) {

		InputStream is = new ByteArrayInputStream(bytes);
		UnPackXMLImp unpack = new UnPackXMLImp();
		CompositeData cd = unpack.streamToComps(is);
		Array array = cd.getStruct("ROOT").getArray("commandData");
		List list = new ArrayList();
		int size = array.size();
		for (int i = 0; i < size; i++) {
			Map map = new HashMap();
			CompositeData in2 = array.getStruct(i);
			Iterator ite2 = in2.iterator();
			while (ite2.hasNext()) {
				String name = (String) ite2.next();
				map.put(name, in2.getField(name).getValue());
			}
			list.add(map);
		}
		return list;
	}

	/**
	 * Packs the result rows as XML under the name "data" and returns the bytes in the platform
	 * default charset.
	 */
	private byte[] mapToBytes(List list) {

		CompositeData cd = getListToCD(list);
		PackXMLAble pack = new CompositeDataToXMLAdapter();
		String back = pack.composToXMl(cd, "data");
		if(log.isDebugEnabled()){
			log.debug("the response data is : " + back);
		}
		
		return back.getBytes();
	}

	/**
	 * Every row value is cast to String and stored as a string field of length 0. The rows form
	 * the commandData array of a new CompositeData, in list order.
	 */
	private CompositeData getListToCD(List list) {

		Array array = new Array();
		for (int i = 0, j = list.size(); i < j; i++) {
			Map map = (Map) list.get(i);
			CompositeData in = new CompositeData();
			for (Iterator ite = map.keySet().iterator(); ite.hasNext();) {
				String name = (String) ite.next();
				Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 0));
				field.setValue((String) map.get(name));
				in.addField(name, field);
			}
			array.addStruct(in);
		}
		CompositeData cd = new CompositeData();
		cd.addArray("commandData", array);
		return cd;
	}

}
