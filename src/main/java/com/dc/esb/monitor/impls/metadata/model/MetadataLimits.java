package com.dc.esb.monitor.impls.metadata.model;

import com.dc.esb.monitor.interfaces.metadata.model.IMetadataLimits;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes (limits) of one metadata node, kept in the order they were added.
 */
public class MetadataLimits implements IMetadataLimits {

	private static final long serialVersionUID = 1L;

	/**
	 * Insertion-ordered; updating an existing key keeps its position.
	 */
	private final Map<String, String> limits = new LinkedHashMap<String, String>();

	public List getLimitsKey() {
		// A copy, so the keys cannot be changed through the returned list.
		return new ArrayList<String>(limits.keySet());
	}

	public void addLimit(String liminteKey, String liminteValue) {
		limits.put(liminteKey, liminteValue);
	}

	public void removeLimite(String liminteKey) {
		limits.remove(liminteKey);
	}

	/**
	 * The same put as addLimit: an absent key is added.
	 */
	public void updateLimite(String liminteKey, String liminteValue) {
		limits.put(liminteKey, liminteValue);
	}

	public String getLimiteValue(String liminteKey) {
		return limits.get(liminteKey);
	}
}
