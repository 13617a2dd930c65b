/*
 * Stand-in for the metadata governance library's service data object (SDO): a tree of values
 * addressed by paths such as "/body/list[2]/name". Each level keeps its entries under "/name";
 * an entry is a plain value, a child SDO, or a list of SDOs addressed with "[index]".
 */
package com.dc.governance.metadata.impls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dc.esb.container.core.data.IServiceDataObject;

public class SDO implements IServiceDataObject, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

	public HashMap getMap() throws CloneNotSupportedException {
		return map;
	}

	private static String[] segments(String path) {
		List<String> parts = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (s.length() > 0) {
				parts.add(s);
			}
		}
		return parts.toArray(new String[parts.size()]);
	}

	private static String name(String segment) {
		int i = segment.indexOf('[');
		return "/" + (i < 0 ? segment : segment.substring(0, i));
	}

	private static int index(String segment) {
		int i = segment.indexOf('[');
		return i < 0 ? -1 : Integer.parseInt(segment.substring(i + 1, segment.indexOf(']', i)).trim());
	}

	/** The value of one segment at this level, or null. */
	private Object step(String segment) {
		Object value = map.get(name(segment));
		int index = index(segment);
		if (index < 0) {
			return value;
		}
		if (value instanceof List) {
			List list = (List) value;
			return index < list.size() ? list.get(index) : null;
		}
		return index == 0 ? value : null;
	}

	/** The SDO holding the last segment, created on the way when create is set. */
	private SDO parent(String[] parts, boolean create) {
		SDO current = this;
		for (int i = 0; i < parts.length - 1; i++) {
			Object next = current.step(parts[i]);
			if (!(next instanceof SDO)) {
				if (!create) {
					return null;
				}
				next = new SDO();
				current.put(parts[i], next);
			}
			current = (SDO) next;
		}
		return current;
	}

	private void put(String segment, Object value) {
		int index = index(segment);
		if (index < 0) {
			map.put(name(segment), value);
			return;
		}
		Object old = map.get(name(segment));
		List list;
		if (old instanceof List) {
			list = (List) old;
		} else {
			list = new ArrayList<IServiceDataObject>();
			if (old != null) {
				list.add(old);
			}
			map.put(name(segment), list);
		}
		while (list.size() <= index) {
			list.add(new SDO());
		}
		list.set(index, value);
	}

	public Object get(String path) {
		String[] parts = segments(path);
		if (parts.length == 0) {
			return this;
		}
		SDO parent = parent(parts, false);
		return parent == null ? null : parent.step(parts[parts.length - 1]);
	}

	public void set(String path, Object value) {
		String[] parts = segments(path);
		if (parts.length > 0) {
			parent(parts, true).put(parts[parts.length - 1], value);
		}
	}

	public void add(String path, IServiceDataObject data) {
		String[] parts = segments(path);
		if (parts.length == 0) {
			return;
		}
		SDO parent = parent(parts, true);
		String key = name(parts[parts.length - 1]);
		Object old = parent.map.get(key);
		if (old instanceof List) {
			((List) old).add(data);
		} else {
			List<IServiceDataObject> list = new ArrayList<IServiceDataObject>();
			if (old instanceof IServiceDataObject) {
				list.add((IServiceDataObject) old);
			}
			list.add(data);
			parent.map.put(key, list);
		}
	}

	public List<IServiceDataObject> getList(String path) {
		Object value = get(path);
		if (value instanceof List) {
			return (List<IServiceDataObject>) value;
		}
		if (value instanceof IServiceDataObject) {
			List<IServiceDataObject> list = new ArrayList<IServiceDataObject>();
			list.add((IServiceDataObject) value);
			return list;
		}
		return null;
	}

	public IServiceDataObject remove(String path) {
		String[] parts = segments(path);
		SDO parent = parts.length == 0 ? null : parent(parts, false);
		if (parent == null) {
			return null;
		}
		String last = parts[parts.length - 1];
		Object removed;
		if (index(last) < 0) {
			removed = parent.map.remove(name(last));
		} else {
			Object list = parent.map.get(name(last));
			removed = list instanceof List && index(last) < ((List) list).size()
					? ((List) list).remove(index(last)) : null;
		}
		return removed instanceof IServiceDataObject ? (IServiceDataObject) removed : null;
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public SDO clone() {
		SDO copy = new SDO();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			copy.map.put(e.getKey(), copyOf(e.getValue()));
		}
		return copy;
	}

	private static Object copyOf(Object value) {
		if (value instanceof IServiceDataObject) {
			try {
				return ((IServiceDataObject) value).clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (List) value) {
				list.add(copyOf(o));
			}
			return list;
		}
		return value;
	}

	public String toString() {
		return map.toString();
	}
}
