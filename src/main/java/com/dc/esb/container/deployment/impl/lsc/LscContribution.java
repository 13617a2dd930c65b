/*
 * Holds one lsc deployable unit: a map of service cells keyed by service name, plus its name,
 * location, container type, deploy type, version, status, description and extract path. addService
 * stores each cell under the name the cell reports, so a second cell with the same name replaces
 * the first. isSelfContained reports whether the identifying fields are filled in, and toString
 * turns the fields and service names into a fixed-width text report. A new instance starts STOPPED
 * with type "lsc", deploy type "base" and version "0". Name and location start null, so the
 * instance is not self-contained until both are set.
 */
package com.dc.esb.container.deployment.impl.lsc;

import com.dc.esb.container.deployment.interfaces.IContribution;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LscContribution implements IContribution {

	/**
	 * Keys are always the cell's own getServiceName(), because addService is the only method here
	 * that inserts.
	 */
	private Map<String, IServiceCell> services = new HashMap<String, IServiceCell>();
	private Status status = Status.STOPPED;
	private String containerType = "lsc";
	private String location = null;
	private String deployType = "base";
	private String version = "0";
	private String name = null;
	private String extract_path = null;

	private String desc = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean hasService(String serviceName) {
		return services.containsKey(serviceName);
	}

	/**
	 * Returns a new HashSet on each call, so callers can change the result without touching this
	 * contribution. Iteration order is unspecified.
	 */
	public Set<IServiceCell> getServices() {
		Collection<IServiceCell> colls = services.values();
		if (colls != null) {
			return new HashSet<IServiceCell>(colls);
		}
		return null;
	}

	public IServiceCell getService(String serviceName) {
		return services.get(serviceName);
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getContainerType() {
		return containerType;
	}

	public String getDeployLocation() {
		return location;
	}

	public String getDeployType() {
		return deployType;
	}

	public String getVersion() {
		return version;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public void setDeployLocation(String location) {
		this.location = location;
	}

	public void setDeployType(String deployType) {
		this.deployType = deployType;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * True only when version, location, name and containerType are all non-null and non-empty and
	 * status is non-null. deployType, desc and the extract path are not checked. Example: a fresh
	 * instance returns false because name and location are null.
	 */
	public boolean isSelfContained() {
		return version != null && !"".equals(version) && location != null
				&& !"".equals(location) && name != null && !"".equals(name)
				&& status != null && containerType != null
				&& !"".equals(containerType);
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Each row is the label right-aligned in 21 columns, then " = ", then the value padded to 25
	 * columns. Null fields print as "null". Services are numbered SERVICE1, SERVICE2 and so on, in
	 * the set's iteration order.
	 */
	public String toString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		String divided = "==========================================";
		pw.println();
		pw.println(divided);
		pw.printf("%21s = %-25s\n", "CONTRIBUTION NAME", this.getName());
		pw.println(divided);
		pw.printf("%21s = %-25s\n", "DEPLOY LOCATION", this.getDeployLocation());
		pw.printf("%21s = %-25s\n", "CONTAINER TYPE", this.getContainerType());
		pw.printf("%21s = %-25s\n", "DEPLOY TYPE", this.getDeployType());
		pw.printf("%21s = %-25s\n", "VERSION", this.getVersion());
		pw.printf("%21s = %-25s\n", "STATUS", this.getStatus());
		// getServices builds a fresh copy each time, so the check and the loop each make their own
		// copy.
		if (this.getServices() != null) {
			int i = 1;
			for (IServiceCell cell : this.getServices()) {
				pw.printf("%21s = %-25s\n", "SERVICE" + (i++), cell.getServiceName());
			}
		}
		pw.printf("%21s = %-25s\n", "SELF-CONTAINED", this.isSelfContained());
		pw.println(divided);
		// Closing the PrintWriter flushes its buffered text into baos. Without the close,
		// toByteArray could return nothing.
		pw.close();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Decodes with the platform default charset, the same one the PrintWriter used to encode.
		return new String(baos.toByteArray());
	}
	
	/**
	 * Overwrites any cell already stored under the same service name.
	 */
	public void addService(IServiceCell cell) {
		services.put(cell.getServiceName(), cell);
	}
	
	public IServiceCell removeService(String serviceid) {
		return services.remove(serviceid);
	}
	
	public void setExtract_path(String path)
	{
		this.extract_path = path;
	}
	
	public String getExtract_path()
	{
		return extract_path;
	}
	
    /**
     * Prints the report for a default instance: null name and location, STOPPED, no services, and
     * SELF-CONTAINED false.
     */
    public static void main(String[] args) {
        System.out.println(new LscContribution());
    }
    
}
