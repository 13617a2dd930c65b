/*
 * Holds one JMS destination: the JNDI factory, provider URL, queue connection factory and queue
 * name, plus service name, delivery mode, session count, node id, loop IP and two flags. An
 * Address can be filled from Properties with case-insensitive keys, or through constructors and
 * setters. It renders itself as XML fragments: a Service element from getInAddressString and an
 * inbox element from getOutAddressString. Fields marked @Expose are the ones Gson includes when
 * its expose filter is on, and id is not one of them. clone is Object's shallow field copy.
 */
package com.renribex.impls.esb;

import com.renribex.interfaces.esb.IAddress;
import com.google.gson.annotations.Expose;

import java.util.Enumeration;
import java.util.Properties;

public class Address implements IAddress, Cloneable {
    private String id;
    @Expose
    private String jndiContextFactory;
    @Expose
    private String providerURL;
    @Expose
    private String queueConnectionFactory;
    @Expose
    private String queueName;
    @Expose
    private String serviceName;
    @Expose
    private String deliverymode;
    /**
     * Stays 20 whenever no SessionCount is given or the given value is empty.
     */
    @Expose
    private int sessionCount = 20;
    @Expose
    private boolean locationDepend = false;
    @Expose
    private boolean isBatchMessage = false;
    @Expose
    private String type;
    @Expose
    private String loopip;

    public Address() {
    }

    /**
     * Each key is matched ignoring case, so providerurl and PROVIDERURL both set providerURL.
     * Unknown keys are ignored, and type and loopip cannot be set this way.
     */
    public Address(Properties prop) {
        Enumeration names = prop.keys();

        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();

            if (name.equalsIgnoreCase("JNDIContextFactory")) {
                jndiContextFactory = prop.getProperty(name);
            } else if (name.equalsIgnoreCase("ProviderURL")) {
                providerURL = prop.getProperty(name);
            } else if (name.equalsIgnoreCase("QueueConnectionFactory")) {
                queueConnectionFactory = prop.getProperty(name);
            } else if (name.equalsIgnoreCase("QueueName")) {
                queueName = prop.getProperty(name);
            } else if (name.equalsIgnoreCase("ServiceName")) {
                serviceName = prop.getProperty(name);
            } else if (name.equalsIgnoreCase("DeliveryMode")) {
                deliverymode = prop.getProperty(name);
            } else if (name.equalsIgnoreCase("SessionCount")) {
                // A non-empty, non-numeric value throws NumberFormatException from the
                // constructor.
                String sc = prop.getProperty(name);

                if ((null != sc) && !sc.equalsIgnoreCase("")) {
                    sessionCount = Integer.parseInt(sc);
                }
            } else if (name.equalsIgnoreCase("LocationDepend")) {
                String sc = prop.getProperty(name);

                if (sc != null) {
                    // Only the exact lower-case true enables this flag, whereas isBatchMessage
                    // below accepts true in any letter case.
                    locationDepend = sc.equals("true");
                }
            } else if (name.equalsIgnoreCase("id")) {
                id = prop.getProperty("id");
            } else if (name.equalsIgnoreCase("isBatchMessage")) {
                String batchMessage = prop.getProperty(name);

                if ((batchMessage == null) ||
                        (batchMessage.trim().length() == 0)) {
                    // A null or blank value leaves the default false unchanged.
                    continue;
                }

                isBatchMessage = batchMessage.equalsIgnoreCase("true");
            }
        }
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJndiContextFactory() {
        return jndiContextFactory;
    }

    public void setJndiContextFactory(String jndiContextFactory) {
        this.jndiContextFactory = jndiContextFactory;
    }

    public String getDeliverymode() {
        return deliverymode;
    }

    public void setQueueConnectionFactory(String queueConnectionFactory) {
        this.queueConnectionFactory = queueConnectionFactory;
    }

    public void setBatchMessage(boolean isBatchMessage) {
        this.isBatchMessage = isBatchMessage;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * serviceName and deliverymode stay null and sessionCount stays 20.
     */
    public Address(String jndiContextFactory, String providerURL,
                   String queueConnectionFactory, String queueName) {
        this.jndiContextFactory = jndiContextFactory;
        this.providerURL = providerURL;
        this.queueConnectionFactory = queueConnectionFactory;
        this.queueName = queueName;
    }

    public boolean isBatchMessage() {
        return isBatchMessage;
    }

    public Address(String jndiContextFactory, String providerURL,
                   String queueConnectionFactory, String queueName,
                   String serviceName, String deliveryMode, String sessionCount) {
        this.jndiContextFactory = jndiContextFactory;
        this.providerURL = providerURL;
        this.queueConnectionFactory = queueConnectionFactory;
        this.queueName = queueName;
        this.serviceName = serviceName;
        deliverymode = deliveryMode;

        // Same rule as the Properties path: a null or empty count keeps 20.
        if ((null != sessionCount) && !sessionCount.equalsIgnoreCase("")) {
            this.sessionCount = Integer.parseInt(sessionCount);
        }
    }

    /**
     * Returns the same field as getJndiContextFactory; this is the name the connector's isInValid
     * checks.
     */
    public String getJNDIContextFactory() {
        return jndiContextFactory;
    }

    public String getProviderURL() {
        return providerURL;
    }

    public String getQueueConnectionFactory() {
        return queueConnectionFactory;
    }

    public String getQueueName() {
        return queueName;
    }

    public String toString() {
        return "Address  [" + getID() + "] " + providerURL + "  " + queueName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getDeliveryMode() {
        return deliverymode;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public boolean isLocationDepend() {
        return locationDepend;
    }

    public void setDeliverymode(String deliverymode) {
        this.deliverymode = deliverymode;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void setID(String id) {
        this.id = id;
    }

    /**
     * Substitutes ** for a null id, so toString shows [**] for an address without one; getId
     * returns null in that case.
     */
    public String getID() {
        if (id == null) {
            return "**";
        }

        return id;
    }

    public String valueOfString() {
        return jndiContextFactory + " " + providerURL + " " +
        queueConnectionFactory + " " + queueName;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setLocationDepend(boolean locationDepend) {
        this.locationDepend = locationDepend;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

	/**
	 * Adds a nodeid attribute only for a non-blank id and a loopip attribute only for a non-empty
	 * one. Example: id n1 with no loopip opens with <Service name="S"  nodeid="n1"   > followed by
	 * the child elements. Null values are printed as the text null.
	 */
	public String getInAddressString() {
		StringBuffer addressStr = new StringBuffer();
		
		if (id != null && id.trim().length() > 0) {
			if ( loopip != null && !"".equals(loopip) ){
				addressStr.append("<Service name=\"" + this.getServiceName() + "\"  nodeid=\"" + id + "\" loopip=\""
			    		+ loopip + "\"  >");
			}else{
				addressStr.append("<Service name=\"" + this.getServiceName() + "\"  nodeid=\"" + id + "\"   >");
			}
			
		} else {
			if ( loopip != null && !"".equals(loopip) ){
				addressStr.append("<Service name=\"" + this.getServiceName() + "\"   loopip=\"" + loopip + "\"  >");
			}else{
				addressStr.append("<Service name=\"" + this.getServiceName() + "\">");
			}
		}
		
		
    	addressStr.append("<JNDIContextFactory>" +   this.getJNDIContextFactory() + "</JNDIContextFactory>");
    	addressStr.append("<ProviderURL>" +          this.getProviderURL() + "</ProviderURL>");
    	addressStr.append("<QueueConnectionFactory>" + this.getQueueConnectionFactory() + "</QueueConnectionFactory>");
    	addressStr.append("<SessionCount>" +            this.getSessionCount() +"</SessionCount>");
    	addressStr.append("<QueueName>" +    this.queueName +"</QueueName>");	
    	addressStr.append("<DeliveryMode>" +   this.getDeliveryMode() + "</DeliveryMode>");
    	addressStr.append("<isBatchMessage>" +    this.isBatchMessage +"</isBatchMessage>");
    	addressStr.append("</Service>");
    	return addressStr.toString();
    	
	}
	/**
	 * Unlike the Service element, a blank but non-empty id still yields a nodeid attribute here,
	 * absent attributes leave extra spaces, and DeliveryMode is not written.
	 */
	public String getOutAddressString() {
		StringBuffer addressStr = new StringBuffer();
		String temploopip = "";
		if ( loopip != null && !"".equals(loopip) ){
			temploopip = "loopip=\"" + loopip + "\"";
		}
		String tempnodeid  = "";
		if ( id != null && !"".equals(id) ){
			tempnodeid  = "nodeid=\"" + id + "\"";
		}
		
		
		addressStr.append("<inbox name=\"" + this.getServiceName() + "\"  " + temploopip + " " + tempnodeid + " >");
		addressStr.append("<JNDIContextFactory>" +   this.getJNDIContextFactory() + "</JNDIContextFactory>");
    	addressStr.append("<ProviderURL>" +          this.getProviderURL() + "</ProviderURL>");
    	addressStr.append("<QueueConnectionFactory>" + this.getQueueConnectionFactory() + "</QueueConnectionFactory>");
    	addressStr.append("<SessionCount>" +            this.getSessionCount() +"</SessionCount>");
    	addressStr.append("<QueueName>" +    this.queueName +"</QueueName>");
    	addressStr.append("<isBatchMessage>" +    this.isBatchMessage +"</isBatchMessage>");
    	addressStr.append("</inbox>");
		return addressStr.toString();
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getLoopip() {
		return loopip;
	}

	public void setLoopip(String loopip) {
		this.loopip = loopip;
	}




}
