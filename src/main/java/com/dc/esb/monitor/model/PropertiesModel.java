package com.dc.esb.monitor.model;

import java.util.List;

/**
 * Properties sent between the console and a node, as a list of key and value.
 */
public class PropertiesModel {

	/**
	 * Null until set. Nothing here rejects a key that appears twice or a null value.
	 */
	private List<KeyValue> keyValue;

	public List<KeyValue> getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(List<KeyValue> keyValue) {
		this.keyValue = keyValue;
	}

	public static class KeyValue {

		private String key;

		private String value;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
