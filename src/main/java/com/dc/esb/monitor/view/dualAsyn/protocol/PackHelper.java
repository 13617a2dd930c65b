/*
 * Turns grouped binding data into a CompositeData byte array and rebuilds it from those bytes. The
 * data is keyed by process type and holds binding definitions, service-protocol mappings and
 * binding objects. pack walks the map and turns each element into a struct tagged with a
 * "packtype" and its process type. It stores each group under its own key, lists those keys in a
 * "headers" array, and encodes the tree through NewConvertUtil. unpack reads "headers" first,
 * fetches each named array, dispatches on packtype, URL-decodes config strings and re-parses them
 * through BindParserFactory. Helpers split "host:port" addresses, pick a parser by bind-type name
 * for evenlop, and hand out one lazily created shared instance.
 */
package com.dc.esb.monitor.view.dualAsyn.protocol;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.beans.ProtocolMapping;
import com.dc.esb.monitor.impls.beans.ServiceProtocolMapping;
import com.dc.esb.monitor.impls.pm.BindParserFactory;
import com.dc.esb.monitor.impls.pm.BindingObject;
import com.dc.esb.monitor.impls.pm.parser.CommonBindParser;
import com.dc.esb.monitor.impls.pm.parser.EJBBindParser;
import com.dc.esb.monitor.impls.pm.parser.HTTPBindParser;
import com.dc.esb.monitor.impls.pm.parser.IBMQBindParser;
import com.dc.esb.monitor.impls.pm.parser.JDBCBindParser;
import com.dc.esb.monitor.impls.pm.parser.JMSBindParser;
import com.dc.esb.monitor.impls.pm.parser.NormalExtBindParser;
import com.dc.esb.monitor.impls.pm.parser.RESTBindParser;
import com.dc.esb.monitor.impls.pm.parser.TCPBindParser;
import com.dc.esb.monitor.impls.pm.parser.UDDIParser;
import com.dc.esb.monitor.impls.pm.parser.UDPBindParser;
import com.dc.esb.monitor.impls.pm.parser.WSBindParser;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.IBindParser;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.interfaces.IServiceProtocolMapping;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps no per-call state: each pack or unpack call builds its own CompositeData and
 * NewConvertUtil.
 */
public class PackHelper {

	/**
	 * Set by the first getInstance call and returned by every later one.
	 */
	private static PackHelper instance;

	/**
	 * Registered under BindParserFactory's class, so messages from this helper appear under that
	 * logger name.
	 */
	private final static MyLog log = MyLogHelper.getFactory().getLog(
			BindParserFactory.class);

	/**
	 * Matches bindType case-insensitively, and most protocol families accept both their Channel
	 * and Service connector names. JDBC matches only "JDBCClient" and UDDI matches its two
	 * service-connector names. Any other non-null type falls through to CommonBindParser, so a
	 * parser is returned for every non-null input. For example, "httpchannelconnector" yields an
	 * HTTPBindParser.
	 */
	public IBindParser getParser(String bindType) throws Exception {
		// Null is the only rejected input, and the message then reads "Unknown Bind Type: null".
		if (bindType == null) {
			throw new Exception("Unknown Bind Type: " + bindType);
		}
		if ("EJBChannelConnector"
				.equalsIgnoreCase(bindType)
				|| "EJBServiceConnector"
						.equalsIgnoreCase(bindType)) {
			return new EJBBindParser();
		} else if ("JMSChannelConnector"
				.equalsIgnoreCase(bindType)
				|| "JMSServiceConnector"
						.equalsIgnoreCase(bindType)) {
			return new JMSBindParser();
		} else if ("TCPServiceConnector"
				.equalsIgnoreCase(bindType)
				|| "TCPChannelConnector"
						.equalsIgnoreCase(bindType)) {
			return new TCPBindParser();
		} else if ("HTTPServiceConnector"
				.equalsIgnoreCase(bindType)
				|| "HTTPChannelConnector"
						.equalsIgnoreCase(bindType)) {
			return new HTTPBindParser();
		} else if ("WSServiceConnector"
				.equalsIgnoreCase(bindType)
				|| "WSChannelConnector"
						.equalsIgnoreCase(bindType)) {
			return new WSBindParser();
		} else if ("UDDIServiceServiceConnector"
				.equalsIgnoreCase(bindType)
				|| "UDDINodeServiceConnector"
						.equalsIgnoreCase(bindType)) {
			return new UDDIParser();
		} else if ("JDBCClient"
				.equalsIgnoreCase(bindType)) {
			return new JDBCBindParser();
		} else if ("RESTServiceConnector"
				.equalsIgnoreCase(bindType)
				|| "RESTChannelConnector"
						.equalsIgnoreCase(bindType)) {
			return new RESTBindParser();
		} else if ("UDPChannelConnector"
				.equalsIgnoreCase(bindType)
				|| "UDPServiceConnector"
						.equalsIgnoreCase(bindType)) {
			return new UDPBindParser();
		} else if ("IbmQChannelConnector"
				.equalsIgnoreCase(bindType)
				|| "IbmQServiceConnector"
						.equalsIgnoreCase(bindType)) {
			return new IBMQBindParser();
		} 
		
		else {
			// Fallback for every name not matched above.
			return new CommonBindParser();
		}
	}

	public static String getHost(String address) throws Exception {
		if (address == null)
			return null;
		try {
			return address.substring(0, address.lastIndexOf(":"));
		} catch (Throwable e) {
			throw new Exception("Invalid Address(host:port)");
		}
	}

	/**
	 * Parses the text after the last colon, so "host:8080" gives 8080, and null or colon-free
	 * input gives -1. A trailing colon such as "host:" leaves an empty string, and parseInt then
	 * throws NumberFormatException, as it does for any non-numeric suffix.
	 */
	public static int getPort(String address) {
		if (address == null || address.lastIndexOf(":") < 0
				|| address.lastIndexOf(":") >= address.length())
			return -1;
		return Integer.parseInt(address.substring(address.lastIndexOf(":") + 1,
				address.length()));
	}

	/**
	 * Ignores bindType and returns a new NormalExtBindParser.
	 */
	private IBindParser loadFromExt(String bindType) throws Exception {
		return new NormalExtBindParser();
	}

	@SuppressWarnings("unchecked")
	public byte[] pack(Map<String, List> map) throws Exception {
		CompositeData cd = new CompositeData();
		// Collects process-type names in key-iteration order. unpack relies on it to know which
		// arrays to read.
		Array headerarray = new Array();// 定义一个头部的数组
		for (Iterator<String> procTypes = (map.keySet()).iterator(); procTypes
				.hasNext();) {
			Array array = new Array();
			String procType = procTypes.next();// 将所有的procType放入Array中
			List chs = map.get(procType);
			// One Field instance is attached to every struct in this group.
			Field pt = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			pt.setValue(procType);
			// BindingDefine is tested first, so an element matching more than one type is packed
			// as a binding definition.
			for (Object channel : chs) {
				CompositeData cd2 = null;
				if (channel instanceof BindingDefine) {
					// a bind def
					cd2 = packBindDefine((BindingDefine) channel);
				} else if (channel instanceof IServiceProtocolMapping) {
					// a serviceProtocolMapping
					cd2 = packServiceProtocolMapping((IServiceProtocolMapping) channel);

				} else if (channel instanceof BindingObject) {
					// a binding object
					cd2 = packBindingObject((BindingObject) channel);
				}
				// Each struct records its process type alongside the packtype tag set by the pack
				// helper.
				cd2.addField("processtype", pt);
				array.addStruct(cd2);
			}
			cd.addArray(procType, array);
			Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			field.setValue(procType);
			headerarray.addField(field);
			// Re-adding "headers" on each pass stores the same growing array. With an empty map it
			// is never added, and unpack then finds no headers and returns an empty map.
			cd.addArray("headers", headerarray);
			// 和array一起添加
		}
		NewConvertUtil util = new NewConvertUtil();
		return util.pack(cd);
	}

	/**
	 * Copies four BindingDefine strings. The name goes into "bindingDefineName", which unpack
	 * writes back into both name and typeName.
	 */
	private CompositeData packBindDefine(BindingDefine define) {
		CompositeData cd2 = new CompositeData();
		Field packType = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field invokerF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field bindingDefineF = new Field(new FieldAttr(FieldType.FIELD_STRING,
				10));
		Field configF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field processorF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		invokerF.setValue(define.getInvokerImpl());
		bindingDefineF.setValue(define.getName());
		configF.setValue(define.getConfigImpl());
		processorF.setValue(define.getParserImpl());
		packType.setValue("BindingDefine");
		cd2.addField("invokerimpl", invokerF);
		cd2.addField("configimpl", configF);
		cd2.addField("processorimpl", processorF);
		cd2.addField("bindingDefineName", bindingDefineF);
		cd2.addField("packtype", packType);
		return cd2;
	}

	/**
	 * Sends the protocol id and service id together with the protocol's config and bind type, both
	 * looked up through ProtocolManager. The receiver can then rebuild the bind without that
	 * registry.
	 */
	private CompositeData packBindingObject(BindingObject channel) {
		CompositeData cd2 = new CompositeData();
		String protocolId = channel.getProtocolid();
		Field packType = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		packType.setValue("BindingObject");
		cd2.addField("packtype", packType);
		Field protocolIdF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		protocolIdF.setValue(protocolId);
		cd2.addField("pid", protocolIdF);
		IProtocolBind bind = ProtocolManager.getInstance()
				.getProtocol(protocolId);
		String uri = bind.getConfig();
		try {
			// URL-encoding as UTF-8 turns the config into one plain string value, and unpack
			// reverses it with URLDecoder. If encoding fails, the raw config is sent and the error
			// is only logged.
			uri = URLEncoder.encode(uri, "utf-8");
		} catch (Exception e) {
			log.error(e, e);
		}
		Field uriF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		uriF.setValue(uri);
		cd2.addField("uri", uriF);

		// The bind type tells unpack which parser to use for this config.
		String proType = bind.getBindType();
		Field proTypeF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		proTypeF.setValue(proType);
		cd2.addField("bindType", proTypeF);
		// 这里只有绑定关系的时候就行服务ID加进去
		Field serviceIdF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		String serviceId = channel.getServiceid();
		serviceIdF.setValue(serviceId);
		cd2.addField("serviceId", serviceIdF);
		return cd2;
	}

	/**
	 * Writes the service id and type, then writes pid, encoded config and bind type for each side
	 * that exists, under the "req" or "resp" prefix. An absent side leaves its fields out
	 * entirely, and unpack checks reqPid and respPid to tell which sides to rebuild.
	 */
	private CompositeData packServiceProtocolMapping(
			IServiceProtocolMapping mapping) {
		CompositeData cd2 = new CompositeData();
		Field packType = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		packType.setValue("ServiceProtocolMapping");
		cd2.addField("packtype", packType);
		String serviceId = mapping.getServiceId();
		Field serviceIdF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		serviceIdF.setValue(serviceId);
		cd2.addField("serviceId", serviceIdF);
		String sType = mapping.getBindType();
		Field stypeF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		stypeF.setValue(sType);
		cd2.addField("servicetype", stypeF);
		if (mapping.getRequestMapping() != null) {
			IProtocolMapping reqest = mapping.getRequestMapping();
			String reqPid = reqest.getProtocolId();
			Field pidF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			pidF.setValue(reqPid);
			cd2.addField("reqPid", pidF);
			IProtocolBind bind = ProtocolManager.getInstance()
					.getProtocol(reqPid);
			String uri = bind.getConfig();
			try {
				uri = URLEncoder.encode(uri, "utf-8");
			} catch (Exception e) {
				log.error(e, e);
			}
			Field uriF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			uriF.setValue(uri);
			cd2.addField("reqUri", uriF);
			String proType = bind.getBindType();
			Field proTypeF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			proTypeF.setValue(proType);
			cd2.addField("reqBindType", proTypeF);
		}

		if (mapping.getResponseMapping() != null) {
			IProtocolMapping response = mapping.getResponseMapping();
			String respPid = response.getProtocolId();
			Field pidF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			pidF.setValue(respPid);
			cd2.addField("respPid", pidF);
			IProtocolBind bind = ProtocolManager.getInstance()
					.getProtocol(respPid);
			String uri = bind.getConfig();
			try {
				uri = URLEncoder.encode(uri, "utf-8");
			} catch (Exception e) {
				log.error(e, e);
			}
			Field uriF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			uriF.setValue(uri);
			cd2.addField("respUri", uriF);
			String proType = bind.getBindType();
			Field proTypeF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			proTypeF.setValue(proType);
			cd2.addField("respBindType", proTypeF);
		}
		return cd2;
	}

	/**
	 * Returns a HashMap, so the order of process types from pack is not kept, though each list
	 * keeps its array order. A struct whose packtype matches none of the three tags is skipped
	 * without error.
	 */
	public Map<String, List<Object>> unpack(byte[] data) throws Exception {
		Map<String, List<Object>> binds = new HashMap<String, List<Object>>();
		NewConvertUtil util = new NewConvertUtil();
		CompositeData cd = util.unpack(data);
		// A null decode result is reported as invalid data rather than returning an empty map.
		if (cd == null)
			throw new Exception("Invalid binding data");
		Array array = cd.getArray("headers");
		for (int i = 0; array != null && i < array.size(); i++) {
			String procType = array.getField(i).strValue();
			// Creates one list per process type the first time that name is seen.
			if (binds.get(procType) == null) {
				binds.put(procType, new ArrayList<Object>());
			}
			// 取出一个「array」
			Array array2 = cd.getArray(array.getField(i).strValue());
			int len = array2.size();
			for (int j = 0; j < len; j++) {
				// 取出一个「CompositeData」
				CompositeData cd2 = array2.getStruct(j);
				// Compared case-insensitively against the three tags written by the pack helpers.
				String packType = cd2.getField("packtype").strValue();
				if (packType.equalsIgnoreCase("ServiceProtocolMapping")) {
					IServiceProtocolMapping mapping = new ServiceProtocolMapping();
					mapping.setBindType(cd2.getField("servicetype").strValue());
					mapping.setServiceId(cd2.getField("serviceId").strValue());
					// The request side is rebuilt only when reqPid exists and has a value,
					// mirroring the optional fields written by packServiceProtocolMapping.
					if (cd2.getField("reqPid") != null
							&& cd2.getField("reqPid").strValue() != null) {
						IProtocolMapping request = new ProtocolMapping();
						String pid = cd2.getField("reqPid").strValue();
						String bindType = cd2.getField("reqBindType")
								.strValue();
						String uri = cd2.getField("reqUri").strValue();
						// Reverses the URLEncoder step in pack.
						uri = URLDecoder.decode(uri, "utf-8");
						IProtocolBind bind = new ProtocolBind();
						// The inner bind is parsed from the decoded uri before repalceLogicUrl is
						// applied. The stored config gets the replaced form, unlike the
						// BindingObject branch below, which replaces first.
						bind.setInnerBind(BindParserFactory.getInstance()
								.getParser(bindType).parse(uri));
						bind.setType(bindType);
						bind.setConfig(BindParserFactory.getInstance()
								.getParser(bindType).repalceLogicUrl(uri));
						bind.setProtocolId(pid);
						request.setProtocolId(pid);
						request.setProtocol(bind);
						request.setMapType("request");
						mapping.setRequestMapping(request);
					}
					// Same rebuild as the request side, reading the "resp"-prefixed fields.
					if (cd2.getField("respPid") != null
							&& cd2.getField("respPid").strValue() != null) {
						IProtocolMapping response = new ProtocolMapping();
						String pid = cd2.getField("respPid").strValue();
						String bindType = cd2.getField("respBindType")
								.strValue();
						String uri = cd2.getField("respUri").strValue();
						uri = URLDecoder.decode(uri, "utf-8");
						IProtocolBind bind = new ProtocolBind();
						bind.setInnerBind(BindParserFactory.getInstance()
								.getParser(bindType).parse(uri));
						bind.setType(bindType);
						bind.setConfig(BindParserFactory.getInstance()
								.getParser(bindType).repalceLogicUrl(uri));
						bind.setProtocolId(pid);
						response.setProtocolId(pid);
						response.setProtocol(bind);
						response.setMapType("response");
						mapping.setResponseMapping(response);
					}
					binds.get(procType).add(mapping);
				} else if (packType.equalsIgnoreCase("BindingDefine")) {
					String invokerImpl = cd2.getField("invokerimpl")
							.strValue();
					String configImpl = cd2.getField("configimpl").strValue();
					String processImpl = cd2.getField("processorimpl")
							.strValue();
					String defineName = cd2.getField("bindingDefineName")
							.strValue();
					BindingDefine define = new BindingDefine();
					define.setConfigImpl(configImpl);
					define.setParserImpl(processImpl);
					define.setInvokerImpl(invokerImpl);
					// Only one name was packed, so it fills both typeName and name.
					define.setTypeName(defineName);
					define.setName(defineName);
					binds.get(procType).add(define);
				} else if (packType.equalsIgnoreCase("BindingObject")) {
					// A BindingObject comes back as an AbstractService named by the service id and
					// carrying the rebuilt bind.
					String pid = cd2.getField("pid").strValue();
					String uri = cd2.getField("uri").strValue();
					String serviceId = cd2.getField("serviceId").strValue();
					String bindType = cd2.getField("bindType").strValue();
					uri = URLDecoder.decode(uri, "utf-8");
					// Replacing before parsing means the inner bind and the stored config both see
					// the replaced uri.
					uri = BindParserFactory.getInstance().getParser(bindType)
							.repalceLogicUrl(uri);
					IProtocolBind bind = new ProtocolBind();
					bind.setInnerBind(BindParserFactory.getInstance()
							.getParser(bindType).parse(uri));
					bind.setType(bindType);
					bind.setConfig(uri);
					bind.setProtocolId(pid);
					AbstractService svc = new AbstractService();
					svc.setName(serviceId);
					svc.setProtocolBind(bind);
					binds.get(procType).add(svc);
				}

			}// 取出数据成功

		}
		return binds;
	}

	/**
	 * Selects a parser through this class's getParser and lets it turn the Protocol into an
	 * IProtocolBind. Any exception, including the one for a null type, is logged and the method
	 * returns null.
	 */
	public IProtocolBind evenlop(Protocol protocol) {
		try {
			IBindParser parser = getParser(protocol.getType());
			if (parser != null) {
				IProtocolBind bind = parser.transform(protocol);
				return bind;
			} else {
				if (log.isWarnEnabled()) {
					log.warn("Unkown bind type :" + protocol);
				}

			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return null;
	}

	/**
	 * Creates the shared instance on first call and returns it afterwards.
	 */
	public static PackHelper getInstance() {
		if (instance == null) {
			instance = new PackHelper();
		}
		return instance;
	}

	/**
	 * True only for "UDDINodeServiceConnector", compared case-insensitively. A null type throws
	 * NullPointerException.
	 */
	public boolean isHiddenType(String type) {
		if (type
				.equalsIgnoreCase("UDDINodeServiceConnector")) {
			return true;
		}
		return false;
	}

}
