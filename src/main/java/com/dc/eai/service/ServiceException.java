package com.dc.eai.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A service's error: its code, its message key and the scene (named values) it arose in.
 */
public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String code;

	private final Map<String, Object> scene = new LinkedHashMap<String, Object>();

	public ServiceException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void addScene(String name, Object value) {
		// A repeated name replaces its value but keeps its place in the scene.
		scene.put(name, value);
	}

	public String getMessage() {
		// Code E01, message "not found" and scene id=7 give "E01:not found {id=7}".
		return code + ":" + super.getMessage() + (scene.isEmpty() ? "" : " " + scene);
	}
}
