/*
 * Holds a list of resources for one node with a project name, a status and a summary, in a form
 * both Java serialization and Gson can handle. getLogs indexes the list by project, type and name.
 * main builds a two-entry sample, prints its JSON, then writes it and reads it back with Java
 * serialization at a fixed path.
 */
package com.dc.esb.monitor.view.importZipResource.rollback;

import com.dc.esb.monitor.view.util.FacesUtils;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RollbackLogInfo implements Serializable {
	private static final long serialVersionUID = 4168066239985551887L;

	private String project = "default";
	/**
	 * Read from FacesUtils.getCurrentNode() each time an instance is constructed.
	 */
	private String nodeid = FacesUtils.getCurrentNode();
	/**
	 * Null until setResource is called. getLogs iterates it, so it must be set first.
	 */
	private List<ResourceInfo> resource;
	private String status;
	private String summary;

	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public List<ResourceInfo> getResource() {
		return resource;
	}

	public void setResource(List<ResourceInfo> resource) {
		this.resource = resource;
	}

	/**
	 * Builds a new map on each call, keyed project_type_name. For example, project default, type T
	 * and name protocol_1 give default_T_protocol_1. When entries share a key, only the last one
	 * in list order is kept.
	 */
	public Map<String, ResourceInfo> getLogs() {
		Map<String, ResourceInfo> logs = new HashMap<String, ResourceInfo>();
		for (ResourceInfo r : resource) {
			logs.put(project + "_" + r.getType() + "_" + r.getName(), r);
		}
		return logs;
	}

	public static void main(String[] args) {
		RollbackLogInfo info = new RollbackLogInfo();
		List<ResourceInfo> resource = new ArrayList<ResourceInfo>();
		info.setResource(resource);
		ResourceInfo r1 = new ResourceInfo();
		r1.setType(ResourceInfo.TYPE_PROTOCOL);
		r1.setName("protocol_1");
		r1.setAction(ResourceInfo.ACTION_ADD);
		r1.setResult(ResourceInfo.RESULT_SUCCESS);
		ResourceInfo r2 = new ResourceInfo();
		r2.setType(ResourceInfo.TYPE_ADAPTER);
		r2.setName("adapter_1");
		r2.setAction(ResourceInfo.ACTION_UPD);
		r2.setResult(ResourceInfo.RESULT_FAILED);
		r2.setMessage("404 not found exception");
		
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		map.put("a", "ajdlfalsdjfasldjfa".getBytes());
		
		resource.add(r1);
		resource.add(r2);
		System.out.println(new Gson().toJson(info));
		
		try {
			FileOutputStream fs = new FileOutputStream("e://a.txt");
			ObjectOutputStream os = new ObjectOutputStream(fs);
			// Serializing the object also serializes each ResourceInfo in the list, so that class
			// must be Serializable too.
			os.writeObject(info);
			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			FileInputStream fs1 = new FileInputStream("e://a.txt");
			ObjectInputStream ois = new ObjectInputStream(fs1);
			RollbackLogInfo info1 = (RollbackLogInfo)ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
