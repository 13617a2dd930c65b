package com.dc.esb.monitorApp.data;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources (channels, protocols, services) of a node with their status, as one JSON answer.
 */
public class ResourceUnit {

	private List<Resource> resources = new ArrayList<Resource>();

	public void addResource(Resource resource) {
		resources.add(resource);
	}

	public List<Resource> getResources() {
		return resources;
	}

	/**
	 * The JSON is an object holding one array, resources, in the order they were added.
	 */
	public String toJson() {
		return new Gson().toJson(this);
	}
}
