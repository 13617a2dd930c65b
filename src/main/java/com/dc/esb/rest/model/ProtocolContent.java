/*
 * Fills a dom4j protocol element from this bean: the five string fields become attributes on the
 * element, and each non-null ProtocolAttr becomes a child element. The connector name in
 * protocolName decides the layout of the request, response and security children: HTTP and WS
 * connectors get fixed attributes, nested keyStore/trustStore elements or header elements, and
 * other connectors get one attribute per field. Generic children are built by a JSON round trip
 * through the shared Gson instance, which turns a ProtocolAttr into a flat string map.
 */
package com.dc.esb.rest.model;

import com.dc.esb.monitor.view.CommonValidator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class ProtocolContent {
	/**
	 * Shared by every JSON conversion below; disabling HTML escaping keeps characters such as < or
	 * & literal in the errorCode JSON text.
	 */
	Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * 节点protocol属性
	 */
	//protocol协议名_
	private String protocolName;
	//id标识_
	private String id;	
	//类型_
	private String mode;
	//输入输出_
	private String ioDirection;
	//主备服务
	private String side;
	
	/**********************************下面是protocol子节点************************/
	private ProtocolAttr common;
	/**
	 * The fields are declared in this order, but transfer2xml writes security before advanced, so
	 * the XML child order comes from the call order there.
	 */
	private ProtocolAttr request;
	private ProtocolAttr response;
	private ProtocolAttr advanced;
	private ProtocolAttr security;
	private ProtocolAttr reconn;
	
	/**
	 * 对象转xml
	 * @param protocol protocol节点
	 * @return 填充后的protocol节点
	 */
	public Element transfer2xml(Element protocol){
		
		// Each attribute is written only when CommonValidator.isNull rejects the value, so unset
		// fields leave no attribute at all.
		if (!CommonValidator.isNull(protocolName)) {
			protocol.addAttribute("protocolName", protocolName);
		}
		if (!CommonValidator.isNull(id)) {
			protocol.addAttribute("id", id);
		}
		if (!CommonValidator.isNull(mode)) {
			protocol.addAttribute("mode", mode);
		}
		if (!CommonValidator.isNull(ioDirection)) {
			protocol.addAttribute("ioDirection", ioDirection);
		}
		if (!CommonValidator.isNull(side)) {
			protocol.addAttribute("side", side);
		}
		
		/**********************************下面是protocol子节点************************/
		//common
		if (!CommonValidator.isNull(common)) {
			// Every child element is appended to the caller's protocol element, so calling
			// transfer2xml twice on one element duplicates the children.
			getAttrField(protocol, common, "common");
		}
		//request
		if (!CommonValidator.isNull(request)) {
			// Only the two service-side connectors use the HTTP request layout;
			// HTTPChannelConnector and WSChannelConnector fall through to the generic attribute
			// form.
			if("HTTPServiceConnector".equalsIgnoreCase(protocolName) || "WSServiceConnector".equalsIgnoreCase(protocolName)){
				getAttrField_HTTPReq(protocol, request, "request");
			} else{
				getAttrField(protocol, request, "request");
			}
		}
		//response
		if (!CommonValidator.isNull(response)) {
			// This is the mirror of the request rule: only the channel-side connectors get the
			// HTTP response layout with contentType and headers.
			if("HTTPChannelConnector".equalsIgnoreCase(protocolName) || "WSChannelConnector".equalsIgnoreCase(protocolName)){
				getAttrField_HTTPRes(protocol, response, "response");
			} else{
				getAttrField(protocol, response, "response");
			}
		}
		//security
		if (!CommonValidator.isNull(security)) {
			// All four HTTP/WS connector names share the keyStore/trustStore security layout.
			if("HTTPChannelConnector".equalsIgnoreCase(protocolName) || "HTTPServiceConnector".equalsIgnoreCase(protocolName) || "WSServiceConnector".equalsIgnoreCase(protocolName) || "WSChannelConnector".equalsIgnoreCase(protocolName)){
				getAttrField_HTTPSec(protocol, security, "security");
			} else{
				getAttrField(protocol, security, "security");
			}
		}
		//advanced
		if (!CommonValidator.isNull(advanced)) {
			// advanced ignores the connector name and never renames keys.
			getAttrFields(protocol, advanced, "advanced");
		}
		//reconn
		if (!CommonValidator.isNull(reconn)) {
			// reconn is always written in the count/errorCode form, whatever the connector.
			getAttrField_ibmp(protocol, reconn, "reconn");
		}
		// The same element passed in is returned after being changed in place.
		return protocol;
	}
	
	/*********************创建common\request\response\security子节点 **************/
	private void getAttrField(Element protocol,ProtocolAttr attr,String node) {
		// A non-null keyValue list takes precedence, and every other field of attr is then
		// ignored; its pairs are added in list order without a null check.
		Element e = protocol.addElement(node);
		if (attr.getKeyValue() != null) {
			for (int i = 0; i < attr.getKeyValue().size(); i++) {
				e.addAttribute(attr.getKeyValue().get(i).getKey(), attr.getKeyValue().get(i).getValue());
			}
		} else {
			//把对象转化成Map
			Map<String, String> map = gson.fromJson(gson.toJson(attr),new TypeToken<Map<String, String>>(){}.getType());
			// Gson leaves out null fields by default, so the map holds only the fields that were
			// set, keyed by Java field name.
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key = entry.getKey();				
				//WS
				if ("WSChannelConnector".equalsIgnoreCase(protocolName) && "serverType".equals(key)){
					// For example, a WSChannelConnector field serverType="x" is written as
					// ServerType="x"; other connectors keep serverType.
					key = "ServerType";								
				} 
				//IbmQ
				if ("IbmQChannelConnector".equalsIgnoreCase(protocolName) || "IbmQServiceConnector".equalsIgnoreCase(protocolName)){
					// For IbmQ connectors contentEncoding becomes content-encoding, and QueueName
					// and ConnectionFactory are lower-cased at the first letter; other keys pass
					// through unchanged.
					if ("contentEncoding".equals(key)){
						key = "content-encoding";
					}
					if ("QueueName".equals(key)){
						key = "queueName";
					}
					if ("ConnectionFactory".equals(key)){
						key = "connectionFactory";
					}
				} 
				Object value = entry.getValue();
				// Keys whose value CommonValidator.isNull rejects are skipped rather than written
				// as empty attributes.
				if(!CommonValidator.isNull(value)){
					e.addAttribute(key, String.valueOf(value));
				}
			}
		}
	}
	
	/********************************创建security子节点 HTTP ********************/
	private void getAttrField_HTTPSec(Element protocol,ProtocolAttr attr,String node) {
		
		// protocol and bidirectional are always written, as "" when null, unlike the optional
		// attributes elsewhere.
		Element e = protocol.addElement(node);
		e.addAttribute("protocol",(attr.getProtocol()==null) ? "" : attr.getProtocol());
		e.addAttribute("bidirectional",(attr.getBidirectional()==null) ? "" : attr.getBidirectional());
		
		//把keyStore对象转化成Map
		Map<String, String> mapKeyStore = gson.fromJson(gson.toJson(attr.getKeyStore()),new TypeToken<Map<String, String>>(){}.getType());
		// A null keyStore serializes to the JSON text null, and reading that back yields a null
		// map, so this check omits the keyStore element; an empty object omits it too.
		if (mapKeyStore!=null && mapKeyStore.size()!=0){
			Element ks= e.addElement("keyStore");
			for (Map.Entry<String, String> entry : mapKeyStore.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if(!CommonValidator.isNull(value)){
					ks.addAttribute(key, String.valueOf(value));
				}
			}
		}
			
		//把trustStore对象转化成Map
		Map<String, String> mapTrustStore = gson.fromJson(gson.toJson(attr.getTrustStore()),new TypeToken<Map<String, String>>(){}.getType());
		if (mapTrustStore!=null && mapTrustStore.size()!=0){
			Element mts= e.addElement("trustStore");
			for (Map.Entry<String, String> entry : mapTrustStore.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if(!CommonValidator.isNull(value)){
					mts.addAttribute(key, String.valueOf(value));
				}
			}			
		}
			
	}
	
	/*********************** advanced ********************/
	private void getAttrFields(Element protocol,ProtocolAttr attr,String node) {
		// This follows the same keyValue-or-reflection path as getAttrField, but without the
		// connector-specific key renames.
		Element e = protocol.addElement(node);
		if (attr.getKeyValue() != null) {
			for (int i = 0; i < attr.getKeyValue().size(); i++) {
				e.addAttribute(attr.getKeyValue().get(i).getKey(), attr.getKeyValue().get(i).getValue());
			}
		} else {
			//把对象转化成Map
			Map<String, String> map = gson.fromJson(gson.toJson(attr),new TypeToken<Map<String, String>>(){}.getType());
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if(!CommonValidator.isNull(value)){
					e.addAttribute(key, String.valueOf(value));
				}
			}
		}
	}
	/*********************** 创建reconn子节点 ********************/
	private void getAttrField_ibmp(Element protocol,ProtocolAttr attr,String node) {
		Element e = protocol.addElement(node);
		// count is always present, written as "" when null; errorCode appears only when the list
		// is non-null.
		e.addAttribute("count",(attr.getCount()==null) ? "" : attr.getCount());
		List<String> list = attr.getErrorCode();
		if (list!=null){
			// The list is stored as pretty-printed JSON array text, e.g. a list with E1 and E2
			// becomes a multi-line ["E1", "E2"] string in the attribute.
			e.addAttribute("errorCode",gson.toJson(list));
		}
	}
	
	/**
	 * 创建request子节点 HTTP
	 */
	private void getAttrField_HTTPReq(Element protocol,ProtocolAttr attr,String node) {
		
		// encoding and action are always written, as "" when null; action takes its value from the
		// contentType field.
		Element e = protocol.addElement(node);
		e.addAttribute("encoding",(attr.getEncoding()==null) ? "" : attr.getEncoding());
		e.addAttribute("action",(attr.getContentType()==null) ? "" : attr.getContentType());
		List<Map<String, String>> header = attr.getHeader();
		if (header!=null){
			for (int i = 0; i < attr.getHeader().size(); i++) {
				Map<String, String> map = attr.getHeader().get(i);
				for (Map.Entry<String, String> entry : map.entrySet()) {
					// One header element is created per map entry, so a list of two maps with two
					// entries each yields four header elements.
					Element Chi_Header= e.addElement("header");
					String key = entry.getKey();
					Object value = entry.getValue();
					if(!CommonValidator.isNull(value)) {
						Chi_Header.addAttribute("name", key);
						Chi_Header.addAttribute("value", String.valueOf(value));
					}
				}
			}
		}
		
	}
	
	/**
	 * 创建response子节点 HTTP
	 */
	private void getAttrField_HTTPRes(Element protocol,ProtocolAttr attr,String node) {	
	
		Element e = protocol.addElement(node);
		// The three fixed attributes are always present, as "" when their fields are null; the
		// headers follow the same per-entry rule as the request.
		e.addAttribute("contentType",(attr.getContentType()==null) ? "" : attr.getContentType());
		e.addAttribute("encoding",(attr.getEncoding()==null) ? "" : attr.getEncoding());
		e.addAttribute("responseAdaprer",(attr.getResponseAdaprer()==null) ? "" : attr.getResponseAdaprer());
		List<Map<String, String>> header = attr.getHeader();
		if (header!=null){
			for (int i = 0; i < attr.getHeader().size(); i++) {
				Map<String, String> map = attr.getHeader().get(i);
				for (Map.Entry<String, String> entry : map.entrySet()) {
					Element Chi_Header= e.addElement("header");
					String key = entry.getKey();
					Object value = entry.getValue();
					if(!CommonValidator.isNull(value)) {
						Chi_Header.addAttribute("name", key);
						Chi_Header.addAttribute("value", String.valueOf(value));
					}
				}
			}
		}
	}

	/*********************************get set 方法 *******************************************/
	public ProtocolAttr getSecurity() {
		return security;
	}

	public void setSecurity(ProtocolAttr security) {
		this.security = security;
	}
	
	public String getProtocolName() {
		return protocolName;
	}

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getIoDirection() {
		return ioDirection;
	}

	public void setIoDirection(String ioDirection) {
		this.ioDirection = ioDirection;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}	

	public ProtocolAttr getCommon() {
		return common;
	}

	public void setCommon(ProtocolAttr common) {
		this.common = common;
	}

	public ProtocolAttr getRequest() {
		return request;
	}

	public void setRequest(ProtocolAttr request) {
		this.request = request;
	}

	public ProtocolAttr getResponse() {
		return response;
	}

	public void setResponse(ProtocolAttr response) {
		this.response = response;
	}

	public ProtocolAttr getAdvanced() {
		return advanced;
	}

	public void setAdvanced(ProtocolAttr advanced) {
		this.advanced = advanced;
	}

	public ProtocolAttr getReconn() {
		return reconn;
	}

	public void setReconn(ProtocolAttr reconn) {
		this.reconn = reconn;
	}
	
}
