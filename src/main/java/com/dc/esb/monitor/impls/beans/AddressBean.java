/*
 * Describes a queue endpoint (JNDI context factory, provider URL, queue connection factory, queue
 * name, service name, session count, delivery mode, batch flag and an optional node id) and
 * renders it as XML fragments. getOutAddressString writes an inbox element. getInAddressString
 * writes a Service element that also carries a DeliveryMode element and, when a node id is set, a
 * nodeid attribute. Values are joined into the text by string concatenation, so a null value
 * appears as the word null between the tags.
 */
package com.dc.esb.monitor.impls.beans;

import com.renribex.interfaces.esb.IAddress;

import java.io.Serializable;

public class AddressBean implements IAddress, Serializable {
    private static final long serialVersionUID = 4579068288124720682L;
    private String jndiContextFactory;
    /**
     * When non-blank, getInAddressString adds it as a nodeid attribute; getOutAddressString leaves
     * it out.
     */
    private String nodeid;
    public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	private String providerURL;
    private String queueConnectionFactory;
    private String queueName;
    private String serviceName;
    private String deliverymode;

    public String getDeliverymode() {
        return deliverymode;
    }

    public void setDeliverymode(String deliverymode) {
        this.deliverymode = deliverymode;
    }

    /**
     * The default of 20 is written as the SessionCount element unless changed.
     */
    private int sessionCount = 20;
    /**
     * Stored and exposed only; neither address string includes it.
     */
    private boolean locationDepend = false;
    private boolean isBatchMessage = false;

    private String type;

    public String getJndiContextFactory() {
        return jndiContextFactory;
    }

    public void setJndiContextFactory(String jndiContextFactory) {
        this.jndiContextFactory = jndiContextFactory;
    }

    public String getProviderURL() {
        return providerURL;
    }

    public void setProviderURL(String providerURL) {
        this.providerURL = providerURL;
    }

    public String getQueueConnectionFactory() {
        return queueConnectionFactory;
    }

    public void setQueueConnectionFactory(String queueConnectionFactory) {
        this.queueConnectionFactory = queueConnectionFactory;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public boolean isLocationDepend() {
        return locationDepend;
    }

    public void setLocationDepend(boolean locationDepend) {
        this.locationDepend = locationDepend;
    }

    public boolean isBatchMessage() {
        return isBatchMessage;
    }

    public void setBatchMessage(boolean isBatchMessage) {
        this.isBatchMessage = isBatchMessage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Elements come in a fixed order: JNDIContextFactory, ProviderURL, QueueConnectionFactory,
     * SessionCount, QueueName, isBatchMessage. For example, service name S1 with the default
     * session count and no batching yields <inbox name="S1"> with <SessionCount>20</SessionCount>
     * and <isBatchMessage>false</isBatchMessage> before </inbox>.
     */
    public String getOutAddressString() {
        StringBuffer addressStr = new StringBuffer();
        addressStr.append("<inbox name=\"" + this.getServiceName() + "\">");
        addressStr.append("<JNDIContextFactory>" + this.getJNDIContextFactory() + "</JNDIContextFactory>");
        addressStr.append("<ProviderURL>" + this.getProviderURL() + "</ProviderURL>");
        addressStr.append("<QueueConnectionFactory>" + this.getQueueConnectionFactory() + "</QueueConnectionFactory>");
        addressStr.append("<SessionCount>" + this.getSessionCount() + "</SessionCount>");
        addressStr.append("<QueueName>" + this.queueName + "</QueueName>");
        addressStr.append("<isBatchMessage>" + this.isBatchMessage + "</isBatchMessage>");
        addressStr.append("</inbox>");
        return addressStr.toString();
    }

    public String getInAddressString() {
        StringBuffer addressStr = new StringBuffer();
        // The blank check uses trim, so a nodeid of "  " counts as absent and the plain tag is
        // written; "N1" gives name="S1"  nodeid="N1", with the two spaces of the literal.
        if (nodeid!=null &&nodeid.trim().length()>0){
            addressStr.append("<Service name=\"" + this.getServiceName() + "\"  nodeid=\""+nodeid+"\">");}
        else {
        	  addressStr.append("<Service name=\"" + this.getServiceName() + "\">");
        }
        addressStr.append("<JNDIContextFactory>" + this.getJNDIContextFactory() + "</JNDIContextFactory>");
        addressStr.append("<ProviderURL>" + this.getProviderURL() + "</ProviderURL>");
        addressStr.append("<QueueConnectionFactory>" + this.getQueueConnectionFactory() + "</QueueConnectionFactory>");
        addressStr.append("<SessionCount>" + this.getSessionCount() + "</SessionCount>");
        addressStr.append("<QueueName>" + this.queueName + "</QueueName>");
        addressStr.append("<DeliveryMode>" + this.getDeliveryMode() + "</DeliveryMode>");
        addressStr.append("<isBatchMessage>" + this.isBatchMessage + "</isBatchMessage>");
        addressStr.append("</Service>");
        return addressStr.toString();
    }

    public String getDeliveryMode() {
        return null;
    }

    public String getID() {
        return null;
    }

    public String getJNDIContextFactory() {
        return null;
    }

    public void setID(String id) {

    }

    public String valueOfString() {
        return null;
    }

    public String getLoopip() {
        return null;
    }

    public void setLoopip(String looopip) {
    }
}
