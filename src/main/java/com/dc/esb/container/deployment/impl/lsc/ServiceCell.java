/*
 * Holds one service's name, its instance, a started flag and a thread-safe property map, and
 * reports whether its configuration is complete enough to start on its own. The constructor seeds
 * the map with a default impl class, the IService interface name, version "0" and the BUSINESS
 * type. After that, isSelfContained still needs a contribution property and a non-empty name.
 * start and stop only flip the flag and never touch the service instance. toString prints the
 * name, the flag, the instance and every property as an aligned text block.
 */
package com.dc.esb.container.deployment.impl.lsc;

import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.service.ServiceType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceCell implements IServiceCell {

	private String serviceName = null;
	private IService service = null;
	private boolean isStarted = false;
	/**
	 * Keyed by the IServiceCell key constants. ConcurrentHashMap rejects null keys and values, so
	 * passing null to setServiceProperty throws NullPointerException instead of clearing the
	 * entry.
	 */
	private Map<String, Object> ht = new ConcurrentHashMap<String, Object>();

	public ServiceCell() {
		ht.put(_impl, "com.dc.esb.container.service.DefaultBusinessService");
		ht.put(_interface, "com.dc.esb.container.core.sclite.IService");
		ht.put(_version, "0");
		// The type is stored as a ServiceType enum value, not a string, so whoever reads _type
		// gets that enum back.
		ht.put(_type, ServiceType.BUSINESS);
	}

	public IService getService() {
		return this.service;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	public void setService(IService service) {
		this.service = service;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public boolean isStarted() {
		return isStarted;
	}

	public void start() {
		// The guard makes a repeated start a no-op. stop below mirrors it.
		if (isStarted())
			return;
		isStarted = true;
	}

	public void stop() {
		if (!isStarted())
			return;
		isStarted = false;
	}

	public Object getServiceProperty(String propertyName) {
		return ht.get(propertyName);
	}

	public void setServiceProperty(String propertyName, Object property) {
		ht.put(propertyName, property);
	}

	public Map<String, Object> getServiceProperties() {
		// Returns the live map, not a copy, so callers' puts and removes change this cell's
		// properties directly.
		return this.ht;
	}

	/**
	 * 返回当前ServiceCell的配置Property
	 * 
	 * @return 返回当前ServiceCell的配置Property
	 */
	public String toString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);

		String divided = "-----------------------------------";
		pw.println();
		pw.println(divided);
		// "%15s" right-aligns each label in 15 columns and "%-15s" left-pads the value to 15
		// without truncating. For example, "IS STARTED" (10 chars) gets 5 leading spaces, and a
		// null name prints as "null".
		pw.printf("%15s = %-15s\n", "SERVICE NAME", getServiceName());
		pw.println(divided);
		pw.printf("%15s = %-15s\n", "IS STARTED", isStarted());
		pw.printf("%15s = %-15s\n", "INSTANCE", getService());
		// Keys print upper-cased in ConcurrentHashMap iteration order, which is not tied to
		// insertion order.
		for (Iterator iter = ht.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			pw.printf("%15s = %-15s\n", key.toUpperCase(), ht.get(key));
		}
		pw.printf("%15s = %-15s\n", "SELF-CONTAINED", isSelfContained());
		pw.println(divided);
		// Closing the PrintWriter flushes its buffer into baos. Without it, toByteArray could
		// return nothing.
		pw.close();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Decodes with the platform default charset, the same one PrintWriter used to encode the
		// text.
		return new String(baos.toByteArray());
	}

	/**
	 * ServiceCell配置的完整性判断，判断是否能自动启动
	 * 
	 * @return 如果ServiceCell IMPL完整,不需要其他变量或对象就能自动初始化Service Instance,则返回true
	 */
	public boolean isSelfContained() {
		boolean isSelfContained = false;

		// Example: a fresh cell named "ddd" has type and impl from the constructor but no
		// contribution, so this is false until setServiceProperty(_contribution, ...) is called.
		// An empty name also gives false.
		isSelfContained = serviceName != null && !"".equals(serviceName)
				&& getServiceProperty(_type) != null
				&& getServiceProperty(_contribution) != null
				&& getServiceProperty(_impl) != null;
		return isSelfContained;
	}
	
	/**
	 * Prints a cell named "ddd", showing the constructor defaults and SELF-CONTAINED = false.
	 */
	public static void main(String[] args) {
		ServiceCell cell = new ServiceCell();
		cell.setServiceName("ddd");
		System.out.println(cell);
	}
}
