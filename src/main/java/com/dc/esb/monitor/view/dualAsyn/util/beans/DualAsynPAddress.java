/*
 * Holds one queue address for the dual-async monitor: its name, a three-part connection URL,
 * location dependency, direction, session count and load status, and renders it as a queue element
 * of the config XML or as key/value command text. The URL has the form
 * "factory#providerURL#connFactory" and is kept twice, as the prop array and as three named
 * fields. setUrl and the three-argument constructor split it into both. The single-part setters
 * write one named field plus the matching prop slot, and getUrl rebuilds the joined form from
 * whichever side applies. Status is only exposed for queues typed "out".
 */
package com.dc.esb.monitor.view.dualAsyn.util.beans;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.dualAsyn.util.CommonHelper;

public class DualAsynPAddress extends DataObject {
	private String id;
	//JNDIContextFactory#providerURL#queueConnFactory
	protected String url;
	//队列名称
	protected String name;
	//队列部署位置
	protected String locationdepend;
	/**
	 * Slot order follows the URL segments: 0 is the context factory, 1 the provider URL, 2 the
	 * queue connection factory; getUrl reads these slots when no url string has been set.
	 */
	protected String[] prop = new String[3];
	private String dualAsynId;
	//判断队列是输入还是输出(out/in)
	private String queueType;
	//批量消息流，一次输入批量消息流
	private String batchMessage;
	//JNDIContextFactory
	protected String JNDIContextFactory;
	//providerURL
	protected String providerURL;
	//部署位置
	protected String locationDepend;
	//queue_connfactoryName
	protected String queueConnFactory;
	
	//队列使用的session个数
	private String sessionCount="20";
	
	/**
	 * Only "out" queues get a description, matched case-insensitively. A null, empty or "true"
	 * (any case) status gives "正常", and any other value gives "隔离". Input queues and an unset type
	 * give "". Example: queueType "OUT", status "false" → "隔离".
	 */
	public String getStatusDesc(){
		String status_desc = "";
		if(queueType!=null&&!queueType.equals("")&&queueType.equalsIgnoreCase("out")){
			if(status!=null && !status.equals("") && !status.equalsIgnoreCase("true")){
				status_desc = "隔离";
			} else{
				status_desc = "正常";
			}
		}
		
		return status_desc;
	}
	
	/**
	 * Input queues and queues with no type report "", so only output queues expose the loaded
	 * status, which may still be null.
	 */
	public String getStatus(){
		String status_queue = "";
		if(queueType!=null&&!queueType.equals("")&&queueType.equalsIgnoreCase("out")){
			status_queue = status;
		}
		
		return status_queue;
	}
	
	public void setStatus(String status){
		this.status = status;
	}
	
	public String getLocationdepend(){
		return locationdepend;		
	}
	
	/**
	 * Writes the camel-case field and the lower-case locationdepend, which getLocationdepend,
	 * getLocationDepend and toConfigXML all read.
	 */
	public void setLocationDepend(String locationDepend) {
		this.locationDepend = locationDepend;
		this.locationdepend = locationDepend;
	}
	
	/**
	 * Mirroring into prop[0] (and prop[1], prop[2] in the next two setters) lets getUrl assemble
	 * the URL from parts set one by one when no url string was given.
	 */
	public void setJNDIContextFactory(String JNDIContextFactory) {
		this.JNDIContextFactory = JNDIContextFactory;
		prop[0] = JNDIContextFactory;
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
		prop[1] = providerURL;
	}

	public void setQueueConnFactory(String queueConnFactory) {
		this.queueConnFactory = queueConnFactory;
		prop[2] = queueConnFactory;
	}
	
	/**
	 * 加载时的状态
	 */
	protected String status = null;

	public boolean isLogic() {
		return logic;
	}

	public void setLogic(boolean logic) {
		this.logic = logic;
	}

	private boolean logic = false;

	/**
	 * The new address is bound to the dual-async location currently selected in CommonHelper.
	 */
	public DualAsynPAddress() {
		dualAsynId = CommonHelper.getCurrentDualAsynLocationName();
	}

	/**
	 * 
	 * @param name
	 * @param url
	 * @param locationdepend
	 */
	public DualAsynPAddress(String name, String url, String locationdepend) {
		this.name = name;
		this.url = url;
		this.locationdepend = locationdepend;
		if (url == null) {
			url = "";
		} else {
			prop = url.split("#");
			JNDIContextFactory = prop[0];
			providerURL = prop[1];
			queueConnFactory = prop[2];
		}
	}

	public void setId(String id) {
		this.id=id;
	}
	
	/**
	 * @return the jNDIContextFactory
	 */
	public String getJNDIContextFactory() {
		return JNDIContextFactory;
	}

	/**
	 * @return the providerURL
	 */
	public String getProviderURL() {
		return providerURL;
	}

	/**
	 * @return the queueConnFactory
	 */
	public String getQueueConnFactory() {
		return queueConnFactory;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * With a non-empty url the result is rebuilt from the named fields. Otherwise it comes from
	 * the prop slots, and unset parts print as "null". Example: url never set, parts set to "F",
	 * "P", "Q" → "F#P#Q".
	 */
	public String getUrl() {
		if (url != null && !"".equals(url)) {
			StringBuffer sb = new StringBuffer();
			sb.append(JNDIContextFactory).append("#").append(providerURL)
					.append("#").append(queueConnFactory);
			return sb.toString();
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(prop[0]).append("#").append(prop[1]).append("#").append(
					prop[2]);
			return sb.toString();
		}
	}

	public String getLocationDepend() {
		return locationdepend;
	}

	/**
	 * @return the sessionCount
	 */
	public String getSessionCount() {
		return sessionCount;
	}

	/**
	 * @param sessionCount the sessionCount to set
	 */
	public void setSessionCount(String sessionCount) {
		this.sessionCount = sessionCount;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getID() {
		return this.id;
	}

	/**
	 * This boolean overload writes only the lower-case field, as "true" or "false", which
	 * toConfigXML compares against.
	 */
	public void setLocationDepend(boolean depend) {
		locationdepend = String.valueOf(depend);
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param locationdepend the locationdepend to set
	 */
	public void setLocationdepend(String locationdepend) {
		this.locationdepend = locationdepend;
	}

	/**
	 * A null or empty url skips splitting, so previously set parts survive and getUrl falls back
	 * to prop. The url itself is stored either way.
	 */
	public void setUrl(String url) {
		if (url != null && !"".equals(url)) {
			prop = url.split("#");
			JNDIContextFactory = prop[0];
			providerURL = prop[1];
			queueConnFactory = prop[2];
		}
		this.url = url;
	}

	/**
	 * @return the dualAsynId
	 */
	public String getDualAsynId() {
		return dualAsynId;
	}

	/**
	 * @param dualAsynId
	 *            the dualAsynId to set
	 */
	public void setDualAsynId(String dualAsynId) {
		this.dualAsynId = dualAsynId;
	}

	/**
	 * @return the queueType
	 */
	public String getQueueType() {
		return queueType;
	}

	/**
	 * @param queueType
	 *            the queueType to set
	 */
	public void setQueueType(String queueType) {
		this.queueType = queueType;
	}

	/**
	 * @return the batchMessage
	 */
	public String getBatchMessage() {
		return batchMessage;
	}

	/**
	 * @param batchMessage
	 *            the batchMessage to set
	 */
	public void setBatchMessage(String batchMessage) {
		this.batchMessage = batchMessage;
	}
	
	public String getLocationDependStr(){
		return this.locationdepend;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("id=" + getID());
		sb.append(";QueueConnFactory=" + getQueueConnFactory());
		sb.append(";JNDIContextFactory=" + getJNDIContextFactory());
		sb.append(";locationDepended=" + getLocationDepend());
		sb.append(";name=" + getName());
		sb.append(";ProviderURL=" + getProviderURL());
		sb.append(";dualAsynId=" + getDualAsynId());
		sb.append(";queueType=" + getQueueType());

		return sb.toString();
	}

	/**
	 * Space-separated form of the three URL parts followed by the queue name.
	 */
	public String valueOfString() {
		return getJNDIContextFactory() + " " + getProviderURL() + " "
				+ getQueueConnFactory() + " " + name;
	}
	
	/**
	 * The element name is the queue type, and the locationDepended attribute appears only when the
	 * value equals "false" in any case. A null locationdepend throws NullPointerException here.
	 * Example: type "in", name "Q1", providerURL "P", locationdepend "true", sessionCount "20" →
	 * \t\t<in  name="Q1" providerurl="P" sessioncount="20"/>.
	 */
	public String toConfigXML(){
		StringBuffer sb = new StringBuffer();

		sb.append("\t\t<"	);
		sb.append(getQueueType());
		sb.append("  name=\"" +  getName());
		sb.append("\" providerurl=\"" + getProviderURL());
		if(getLocationdepend().equalsIgnoreCase("false"))
			sb.append("\" locationDepended=\"" + getLocationdepend());
		sb.append("\" sessioncount=\"" + getSessionCount());
		sb.append("\"/>\n");
		return sb.toString();
	}
	
	/**
	 * One key=value pair per line, with no newline after the final sessioncount entry; command is
	 * written as commandtype.
	 */
	public String toConfigKeyValue(String command){
		StringBuffer sb = new StringBuffer();
		sb.append("commandtype=").append(command).append("\n");
		sb.append("providerurl=").append(getProviderURL()).append("\n");
		sb.append("queuename=").append(getName()).append("\n");
		sb.append("queuetype=").append(getQueueType()).append("\n");
		sb.append("locationDepended=").append(getLocationDepend()).append("\n");
		sb.append("sessioncount=").append(getSessionCount());
		return sb.toString();
	}

}
