package com.dc.eai.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data dictionary: the common items by name, and the items of each group by group and name.
 */
public class DataDictionary {

	private static final DataDictionary instance = new DataDictionary();

	/**
	 * Common items and group items are kept in separate maps, so one name may appear in both.
	 */
	private final Map<String, DictionaryItem> items = new ConcurrentHashMap<String, DictionaryItem>();

	private final Map<String, Map<String, DictionaryItem>> groups = new ConcurrentHashMap<String, Map<String, DictionaryItem>>();

	public static DataDictionary instance() {
		return instance;
	}

	public void addItem(String name, DictionaryItem item) {
		items.put(name, item);
	}

	public void addItem(String group, String name, DictionaryItem item) {
		// A group's map is created with its first item. A later item with the same name replaces
		// the earlier one.
		Map<String, DictionaryItem> groupItems = groups.get(group);
		if (groupItems == null) {
			groupItems = new ConcurrentHashMap<String, DictionaryItem>();
			groups.put(group, groupItems);
		}
		groupItems.put(name, item);
	}

}
