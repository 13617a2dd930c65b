/*
 * Applies a mailbox address change made in the manager page. invoke turns the page XML into a
 * properties message and records the address id and ESB location from it. It then finds which
 * default mailboxes and which channel mailboxes use that address and sends each one an admin
 * message to SystemAdminService, aimed through MXSD_DISTINCT_TO. Last, it sends the message to the
 * ESB container itself. Each reply is stored by location, and the page gets success XML only when
 * every reply reads true; otherwise it gets error XML carrying the failing reply.
 */
package com.renribex.impls.esb.admin.invokers;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.framework.controller.util.UnPackXMLImp;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBProcessorImpls;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IDBProcessor;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 
 * 此类负责处理从manager管理界面修改信箱的操作 并封装格式发送消息给Esb容器和对应的信箱 后端实现修改操作
 * 全部成功返回提交成功的xml, 任一失败返回带失败信息的xml
 * 
 */
public class ModMailboxInvoker implements ICompInvoker {

	/**
	 * Set by convert from the page's addressid field. Both location queries read it, so convert
	 * must run before them.
	 */
	private String addressid = "";

	private ConsumerClient listener;

	/**
	 * The reply timeout in milliseconds passed to the consumer client's send. Whenever the
	 * configured sleep time is non-zero, that value replaces it.
	 */
	private long TIME = 10000;

	/**
	 * The target container location, also set by convert, which throws when the page leaves it
	 * empty.
	 */
	private String ESBLOCATION;

	private IDBProcessor dbProcessor;

	/**
	 * Maps each location to the raw reply bytes from its send. If a location is sent to more than
	 * once, only its last reply is kept.
	 */
	private Hashtable statusResult = new Hashtable();

	private MyLog log = MyLogHelper.getFactory().getLog(ModMailboxInvoker.class);

	public ModMailboxInvoker() {
		this.listener = ConsumerClient.getInstance();
		this.dbProcessor = DBProcessorImpls.getInstance();
	}

	
	/**
	 * 
	 * 此方法负责解析从manager界面传入的信息,并和esb容器进行通信 最终返回处理情况的xml格式返回给manager的界面
	 */
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {

		/**
		 * 将传过来的xml格式的byte[]进行转换,封装成Properties发给服务端
		 */
		byte[] msg = convert(body);

		/**
		 * 查询使用该地址的所有信箱位置, 发送消息给这些信箱
		 */

		List defaultLocs = getDefautLocs();
		// Default mailboxes receive the converted properties text unchanged.
		for (Iterator it = defaultLocs.iterator(); it.hasNext();) {

			String location = (String) it.next();

			/**
			 * 通知信箱
			 */
			byte[] responseFromClient = send(msg, location, headers);
			statusResult.put(location, responseFromClient);
		}

		// Channel mailboxes get a properties map instead, keyed by the service names of the
		// channels at that location that use this address.
		List locswithChannel = getChannelLocs();
		for (Iterator it = locswithChannel.iterator(); it.hasNext();) {

			String locationwithChannel = (String) it.next();

			Map map = new HashMap();
			map.put("outaddressid", addressid);
			map.put("location", locationwithChannel);
			List services = new ArrayList();
			try {
				services = dbProcessor.query("channelwithlocandoutaddr__query",
						map);
			} catch (DBException e) {
				e.printStackTrace();
				throw new AdminServiceException(e);
			}

			Properties msgTemp = new Properties();
			for (Iterator item = services.iterator(); item.hasNext();) {
				Map mapItem = (Map) item.next();
				// Every value in each row is taken as a service name and mapped to the whole
				// converted message, so a row with two columns adds two entries.
				for (Iterator serviceItem = mapItem.keySet().iterator(); serviceItem
						.hasNext();) {
					String serviceName = (String) mapItem.get(serviceItem
							.next());
					msgTemp.put(serviceName, new String(msg, Charset.forName("UTF-8")));
				}
			}

			byte[] msgToClientwithChannel = null;
			try {
				// Properties.toString renders the map as "{svcA=..., svcB=...}", and that text is
				// what the channel mailbox receives.
				msgToClientwithChannel = msgTemp.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			byte[] response = send(msgToClientwithChannel, locationwithChannel,
					headers);
			statusResult.put(locationwithChannel, response);
		}

		// The ESB container is told last, after every mailbox has replied.
		byte[] responseFromESB = send(msg, ESBLOCATION, headers);
		statusResult.put(ESBLOCATION, responseFromESB);

		// Any reply other than "true" (parseBoolean ignores case) fails the whole call. The first
		// such reply met in Hashtable order is returned as the error text; for example, a reply of
		// "false" yields ret="false".
		for (Iterator it = statusResult.keySet().iterator(); it.hasNext();) {
			String location = (String) it.next();
			String statusValue = "";
			synchronized (statusResult) {
				try {
					statusValue = new String((byte[]) statusResult.get(location), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			boolean status = Boolean.parseBoolean(statusValue);
			if (!status) {
				return errorBack(statusValue);
			}
		}
		return successBack();

	}

	/**
	 * 查询使用当前addressid的所有信箱位置
	 */
	private List getDefautLocs() throws AdminServiceException {

		List queryRltFromClientLocation = new ArrayList();
		List defaultLocationList = new ArrayList();

		String queryClientLocation = "clientlocationwithoutaddr__query";

		try {
			queryRltFromClientLocation = dbquery(addressid,
					queryClientLocation);
		} catch (DBException e) {

			log.error("Query locations which used addressid [" + addressid
					+ "] error");
			throw new AdminServiceException(e);
		}

		for (Iterator it = queryRltFromClientLocation.iterator(); it.hasNext();) {
			Map item = (Map) it.next();

			defaultLocationList.add(item.get("location"));
		}

		return defaultLocationList;
	}

	/**
	 * 查询使用当前addressid的channel，找到它们所在的信箱
	 */
	private List getChannelLocs() throws AdminServiceException {

		List queryRltFromChannel = new ArrayList();
		List locationList = new ArrayList();

		String queryChannel = "channelwithoutaddr__query";

		try {
			queryRltFromChannel = dbquery(addressid, queryChannel);
		} catch (DBException e) {
			log.error("Query locations which used addressid in channel["
					+ addressid + "] error");
			throw new AdminServiceException(e);
		}

		for (Iterator it = queryRltFromChannel.iterator(); it.hasNext();) {

			Map item = (Map) it.next();
			locationList.add(item.get("location"));
		}

		return locationList;
	}

	/**
	 * Sends one admin message to a single location through the consumer client and returns the
	 * reply. The headers object is changed in place and reused by every send in invoke, so each
	 * call overwrites the destination set by the one before.
	 */
	private byte[] send(byte[] msg, String location, Properties headers)
			throws AdminServiceException {
		// Example: a configured sleep time of 0 keeps the current TIME (10000 at first), while
		// 5000 makes this send and later ones wait 5000.
		long time = ESBConfig.getConfig().getSleepTime();
		if (time != 0)
			this.TIME = time;
		byte[] response = null;
		try {
			IllegalAppHeaderException.checkAppHeaders(headers);
		} catch (IllegalAppHeaderException e2) {
			// When the application headers fail the check, the sender, reply and destination
			// headers are removed so that none of that incoming routing is forwarded.
			if (headers.containsKey("MXSD_FROM")) {
				headers.remove("MXSD_FROM");
			}
			if (headers.containsKey("MXSD_MSG_REPLYCONNFACTYNAME")) {
				headers.remove("MXSD_MSG_REPLYCONNFACTYNAME");
			}
			if (headers.containsKey("MXSD_MSG_REPLYNAME")) {
				headers.remove("MXSD_MSG_REPLYNAME");
			}
			if (headers.containsKey("MXSD_MSG_REPLYQUEUE")) {
				headers.remove("MXSD_MSG_REPLYQUEUE");
			}
			if (headers.containsKey("MXSD_MSG_REPLYURL")) {
				headers.remove("MXSD_MSG_REPLYURL");
			}
			if (headers.containsKey("MXSD_TO")) {
				headers.remove("MXSD_TO");
			}

		}			
		headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		// MXSD_DISTINCT_TO selects the mailbox or container that should apply the change.
		headers.setProperty("MXSD_DISTINCT_TO", location);
		try {
			//向SystemAdminService发送
			response = listener.send("SystemAdminService", msg, TIME, headers);
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("AddServiceInvoker commiunicate error");
			}
			try {
				response = e.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}
			// Any send failure ends the whole invoke with AdminServiceException, so later
			// locations are not contacted.
			throw new AdminServiceException(e);
		}

		return response;
	}

	/**
	 * 此方法负责解析页面传入的参数,将传过来的页面数据转换成propertyes发给ESB容器和后台修改
	 */
	private byte[] convert(byte[] body) throws AdminServiceException {
		CompositeData cd = new CompositeData();
		ByteArrayInputStream in = new ByteArrayInputStream(body);

		UnPackXMLImp unpack = new UnPackXMLImp();
		cd = unpack.streamToComps(in);
		if (log.isDebugEnabled()) {
			log.debug("AddServiceInvoker unpack msg from page to >> " + cd);
		}
		// Only the first struct of ROOT.commandData is read.
		Array array = cd.getStruct("ROOT").getArray("commandData");
		CompositeData struct = array.getStruct(0);

		Properties pro = new Properties();

		String esblocation = (String) struct.getField("esblocation").getValue();
		if (esblocation != null && !esblocation.equalsIgnoreCase(""))
			ESBLOCATION = esblocation;
		else {
			log.error("There is no ESB location in message form page");
			throw new AdminServiceException(
					"There is no ESB location in message form page");
		}

		String sessionCount = (String) struct.getField("sessioncount")
				.getValue();
		// Optional page fields are copied into the properties only when present.
		if (sessionCount != null) {
			pro.setProperty("sessionCount", sessionCount);
		}

		String deliverymode = (String) struct.getField("deliverymode")
				.getValue();
		if (deliverymode != null) {
			pro.setProperty("deliverymode", deliverymode);
		}

		String addressid = (String) struct.getField("addressid").getValue();
		this.addressid = addressid;
		Map map = new HashMap();
		map.put("addressid", addressid);

		try {
			// The PADDRESS row for the address id supplies the remaining properties, and only the
			// first row returned is used.
			List list = dbProcessor.query("paddresswithid__query", map);
			map = (Map) list.get(0);
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				String value = (String) map.get(key);

				// Example: url "F#P#Q" becomes JNDIContextFactory=F, ProviderURL=P and
				// QueueConnectionFactory=Q. Other columns are copied under their own names.
				if (key.equalsIgnoreCase("url")) {
					// url 格式: JNDIContextFactory#ProviderURL#QueueConnectionFactory
					String[] url = value.split("#");
					pro.setProperty("JNDIContextFactory", url[0]);
					pro.setProperty("ProviderURL", url[1]);
					pro.setProperty("QueueConnectionFactory", url[2]);
				} else {
					pro.setProperty(key, value);
				}

			}
			// Turns the Properties text into line-separated pairs. "{a=1, b=2}" loses its braces
			// and each comma becomes a newline, giving "a=1\n b=2" with the space kept.
			String msg = pro.toString();
			msg = msg.substring(1, msg.length() - 1);
			msg = msg.replaceAll(",", "\n");

			return msg.getBytes("UTF-8");
		} catch (DBException e) {
			log.error("Query table PADDRESS for addressid = " + addressid
					+ " error" + e);
			throw new AdminServiceException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Runs the named query with the address under the key outaddressid, the parameter both
	 * location queries expect.
	 */
	private List dbquery(String addressID, String sqlText) throws DBException {
		List result = new ArrayList();
		Map map = new HashMap();
		map.put("outaddressid", addressID);
		result = dbProcessor.query(sqlText, map);

		return result;

	}

	/**
	 * Maps a reply to page XML. Null gives an error naming the null reply, "true" in any case
	 * gives success, and anything else is echoed back as the error text.
	 */
	private byte[] getResponse(byte[] res) {
		if (res == null)
			return errorBack("The response is null");
		try {
			if (new String(res, "UTF-8").equalsIgnoreCase("true"))
				return successBack();
			else
				return errorBack(new String(res, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}

	}

	/**
	 * Page reply XML whose ret field reads "submit sucess".
	 */
	private byte[] successBack() {

		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dcfs><page><piece><data><![CDATA[<CompositeData name=\"ROOT\"><Field name=\"ret\" value=\"submit sucess\" type=\"\" length=\"\" scale=\"\"/></CompositeData>]]></data></piece></page></dcfs>"
				.getBytes();
	}

	/**
	 * The same XML shape as the success reply, with errorMsg placed in the ret field's value
	 * attribute.
	 */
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

}
