/*
 * A chain interceptor that sends a flow-control status query to each flow-control center location
 * and stores a successful reply in the shared map. invoke uses the same gate as the other
 * invokers: the query runs only while executestate is "success". A result other than "success"
 * flips the state to failure and is appended to errormessage. The map is then passed to the next
 * invoker. invokeRequest reuses the caller's "flowquery" Properties for every location and tags it
 * with the status-show process type.
 */
package com.dc.esb.monitor.view.monitor.chainimpl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitor.chain.Interceptor;
import com.dc.esb.monitor.view.monitor.chain.Invoker;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FlowQueryInvoker implements Interceptor {
	static MyLog log = MyLogHelper.getFactory().getLog(DBInterceptor.class);
	private Invoker next;

	@Override
	public Invoker getNext() {
		return next;
	}

	@Override
	public void setNext(Invoker next) {
		this.next = next;
	}

	@Override
	public Object invoke(Object data) {
		Map map = (Map) data;
		if (map.get("executestate").equals("success")) {
			String result = invokeRequest(map);
			if (!result.equals("success")) {
				map.put("executestate", "failure");
				String errorMessage = (String) map.get("errormessage");
				if (errorMessage == null) {
					map.put("errormessage", result);
				} else {
					map.put("errormessage", errorMessage + "\n" + result);
				}
			}
			if (next != null) {
				map = (Map) next.invoke(data);
			}
			result = invokeResponse(map);
		} else {
			if (next != null) {
				map = (Map) next.invoke(data);
			}
		}
		return map;
	}
	
	private String invokeRequest(Map map) {
		String result = "success";
		List<Map<String, String>> datas = null;

		//循环获取所有的流中控中心位置，对所有流中控中心进行查询。
		for (int i = 0; i < TokenKeywords.FLOWCONTROL_LOCATION.size(); i++) {

			// The same Properties object from the map is modified and sent on each pass. Its
			// PROCESSTYPE is overwritten, so the caller's object keeps the status-show type
			// afterwards.
			Properties prop = (Properties) map.get("flowquery");
			prop.setProperty(TokenKeywords.PROCESSTYPE, TokenKeywords.STATUSSHOWPRO);

			Properties header = new Properties();
			header.setProperty("MXSD_ADMIN_SUB_TYPE", "SENDCONTROLCOMMAND");
			header.setProperty("MXSD_ADMIN_SUB_TYPE_DESTINATION", "SENDCONTROLCOMMAND");
			// Each pass addresses one center location, in list order.
			header.setProperty("MXSD_DISTINCT_TO", TokenKeywords.FLOWCONTROL_LOCATION.get(i));

			IManageComponent manager = ManagerFactory.getManager();
			byte[] ret = null;
			try {
				ret = manager.process(TokenTools.unpackProps(prop,
						"UTF-8"), header);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (ret != null) {
					// The reply is parsed back into Properties; its MESSAGE must be present or
					// equalsIgnoreCase throws.
					Properties retProp = TokenTools.packProps(ret);
					String retStr = retProp.getProperty("MESSAGE");
					// On success the lower-cased word becomes result and the whole reply goes into
					// flowqueryresult. Each pass overwrites result, so only the last location's
					// outcome counts, e.g. success at the first center and a failure text at the
					// second returns the failure text. flowqueryresult keeps the last successful
					// reply.
					if(retStr.equalsIgnoreCase("success")){
						result = retStr.toLowerCase();
						map.put("flowqueryresult", retProp);
					}else {
						result = retStr;
					}
					
				} else {
					// No reply from a center makes this text the result unless a later location
					// overwrites it.
					result = "流控服务器无响应!";
				}
			} catch (UnsupportedEncodingException  ex) {
				result = ex.getMessage();
			} catch (InvalidPropertiesFormatException ex) {
				result = ex.getMessage();
				ex.printStackTrace();
			} catch (IOException ex) {
				result = ex.getMessage();
				ex.printStackTrace();
			} catch (SAXException ex) {
				result = ex.getMessage();
				ex.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
		
		// With no locations configured the loop never runs and "success" is returned.
		return result;
	}

	private String invokeResponse(Map map) {
		return "success";
	}

}
