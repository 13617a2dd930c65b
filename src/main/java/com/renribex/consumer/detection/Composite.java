package com.renribex.consumer.detection;

import java.util.Objects;
import java.util.Properties;

/**
 * an abstract model to store the channel and service
 */
public class Composite implements IComposite {
	private static final String CHANNEL = "channelName";
	private static final String SERVICE = "serviceName";
	private String channelName;
	private String serviceName;
	
	/**
	 * create Composite object by channel and service
	 * @param channel
	 * @param service
	 */
	public Composite(String channel, String service) {
		this.channelName = channel;
		this.serviceName = service;
	}
	
	/**
	 * create Composite object by Properties, which contains the channel and service
	 * @param pro
	 */
	public Composite(Properties pro) {
		// A missing key yields a null channel or service, which equals() and hashCode() handle
		// through Objects.
		this((String)pro.get(CHANNEL), (String)pro.get(SERVICE));
	}
	
	public String getChannel() {
		return channelName;
	}

	public String getService() {
		return serviceName;
	}

	public String toString() {
		return new StringBuilder().append("FromServiceName is [")
									.append(channelName).append("]").append("\n")
									.append("ToServiceName is [").append(serviceName)
									.append("]").toString();
	}
	
	/**
	 * This hash is consistent with equals(), since both compare channel and service with null
	 * allowed. Swapping channel and service gives the same hash.
	 */
	public int hashCode() {
		return Objects.hashCode(channelName) + Objects.hashCode(serviceName);
	}
	
	public boolean equals(Object o) {
		if(o == null) return false;
		// Only another Composite can be equal; any other IComposite implementation compares as not
		// equal.
		if(o instanceof Composite) {
			Composite obj = (Composite)o;
			if(Objects.equals(obj.channelName, this.channelName) && 
					Objects.equals(obj.serviceName, this.serviceName))
				return true;
		}
		return false;
	}
}
