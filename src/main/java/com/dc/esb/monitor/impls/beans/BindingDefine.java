/*
 * Defines a protocol binding type: its type name, a container type code, the class names of its
 * invoker, parser and config implementations, and a parameter map filled by parsing the vmpath
 * text. The type name also becomes the DataObject ID and name. The container type is turned into a
 * localized label through MessageBundleLoader, and validate reports the first required field that
 * is missing. Gson serializes only the @Expose fields when it is set to require that annotation,
 * so typeName and vmpath are left out in that mode.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 协议绑定定义
 */
public class BindingDefine extends DataObject implements Serializable {
	
	private static final long serialVersionUID = -1130078393802024507L;

	/**
	 * In getConvert2Type, 1, 2 and 3 map to the in, out and common labels; any other value is
	 * shown as its number.
	 */
	@Expose
	int containerType;
	
	String typeName;

	String vmpath; // paramname,paramvalue|paramname1,paramvalue1

	@Expose
    String containerTypeStr;
	
	@Expose
	String invokerImpl;
	
	@Expose
	String parserImpl;
	
	@Expose
	String configImpl;
	
	/**
	 * Insertion-ordered, so parameters keep the order in which they appeared in vmpath.
	 */
	@Expose
	Map<String,String> params=new LinkedHashMap<String,String>();
	
	/**
	 * Always computed from containerType; the stored containerTypeStr is not read here.
	 */
	public String getContainerTypeStr() {
		return this.getConvert2Type();
	}

	public void setContainerTypeStr(String containerTypeStr) {
		this.containerTypeStr = containerTypeStr;
	}

	public Map<String,String> getParams() {
		return params;
	}

	public void setParams(Map<String,String> params) {
		this.params = params;
	}
	
	public String getVmpath() {
		return vmpath;
	}

	/**
	 * Pairs are split on "|" and each pair on ","; e.g. "a,1|b" adds a="1" and b="". Entries merge
	 * into the existing map, so a repeated key overwrites its value and keys from earlier calls
	 * remain. vmpath is stored even when Util.isNull rejects it and nothing is parsed.
	 */
	public void setVmpath(String vmpath) {
		if(!Util.isNull(vmpath)){
			String ps[]=vmpath.split("\\|");
			for(String p:ps){
				String temp[] =p.split(",");
				String key=temp[0];
				String value="" ;
				if(temp.length<2){
					value="";
				}else{
					value=temp[1];
				}
				this.params.put(key, value );
			}
		}
		this.vmpath = vmpath;
	}

	public String getConfigImpl() {
		return configImpl;
	}

	public int getContainerType() {
		return containerType;
	}

	public String getInvokerImpl() {
		return invokerImpl;
	}

	public String getParserImpl() {
		return parserImpl;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setConfigImpl(String configImpl) {
		this.configImpl = configImpl;
	}

	public void setContainerType(int containerType) {
		this.containerType = containerType;
	}

	public void setInvokerImpl(String invokerImpl) {
		this.invokerImpl = invokerImpl;
	}

	public void setParserImpl(String parserImpl) {
		this.parserImpl = parserImpl;
	}

	/**
	 * Passing the value to setID and setName keeps the DataObject ID and name equal to the type
	 * name.
	 */
	public void setTypeName(String typeName) {
		this.setID(typeName);
		this.setName(typeName);
		this.typeName = typeName;
	}

	public String getId() {
		return this.getTypeName();
	}

	/**
	 * Returns a new copy with its own params map, so changes through the result leave the original alone.
	 */
	@Override
	public DataObject clone() {
		BindingDefine define = new BindingDefine();
		clone(define);
		define.typeName = this.typeName;
		define.containerType = this.containerType;
		define.vmpath = this.vmpath;
		define.containerTypeStr = this.containerTypeStr;
		define.invokerImpl = this.invokerImpl;
		define.parserImpl = this.parserImpl;
		define.configImpl = this.configImpl;
		define.params = this.params == null ? null : new LinkedHashMap<String,String>(this.params);
		return define;
	}

	/**
	 * Compares the decimal text, e.g. 2 becomes "2" and selects the out label, while 7 returns
	 * "7".
	 */
	public String getConvert2Type() {
		String str = String.valueOf(this.containerType);
		if ("1".equals(str)) {
			return MessageBundleLoader.getMessage("protocol.deployType.in");
		} else if ("2".equals(str)) {
			return MessageBundleLoader.getMessage("protocol.deployType.out");
		} else if ("3".equals(str)) {
			return MessageBundleLoader.getMessage("protocol.deployType.common");
		} else {
			return str;
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("type:[");
		sb.append(this.getTypeName());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Checks in a fixed order and returns the message for the first missing field only; null means
	 * all four fields are present.
	 */
	public String validate() {
		if (Util.isNull(this.getTypeName())) {
			return MessageBundleLoader.getMessage("protocol.define.typeName");
		}
		if (Util.isNull(this.getConfigImpl())) {
			return MessageBundleLoader.getMessage("protocol.define.configImpl");
		}
		if (Util.isNull(this.getParserImpl())) {
			return MessageBundleLoader.getMessage("protocol.define.processor");
		}
		if (Util.isNull(this.getInvokerImpl())) {
			return MessageBundleLoader.getMessage("protocol.define.invoker");
		}
		return null;
	}
}
