package com.dc.eai.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A struct of the data tree: named nodes (fields, arrays and nested structs) kept in the order
 * they were added; adding under an existing name replaces the node.
 * <p>
 * getObject and addObject also take a path: names joined by dots, each name followed by any
 * number of [index] parts that select array elements, for example "list[2].name" or "a.b[0][1]".
 * A name that is itself a key of this struct is always taken as a plain name.
 */
public class CompositeData extends AtomData {

	/**
	 * A LinkedHashMap keeps first-insertion order, so replacing a node keeps its place.
	 */
	private Map<String, AtomData> items = new LinkedHashMap<String, AtomData>();

	public void addField(String name, Field field) {
		items.put(name, field);
	}

	public void addArray(String name, Array array) {
		items.put(name, array);
	}

	public void addStruct(String name, CompositeData struct) {
		items.put(name, struct);
	}

	/**
	 * The field of that name, or null when there is none or the node is not a field.
	 */
	public Field getField(String name) {
		AtomData data = items.get(name);
		return data instanceof Field ? (Field) data : null;
	}

	public Array getArray(String name) {
		AtomData data = items.get(name);
		return data instanceof Array ? (Array) data : null;
	}

	public CompositeData getStruct(String name) {
		AtomData data = items.get(name);
		return data instanceof CompositeData ? (CompositeData) data : null;
	}

	/**
	 * The node at a name or path; null when any step of the path is missing, out of range or of
	 * the wrong kind.
	 */
	public AtomData getObject(String path) {
		// An exact key is tried first, so a name holding dots or brackets is still found as it was
		// stored.
		if (items.containsKey(path))
			return items.get(path);
		AtomData current = this;
		for (Step step : parse(path)) {
			if (step.name != null) {
				if (!(current instanceof CompositeData))
					return null;
				current = ((CompositeData) current).items.get(step.name);
			} else {
				if (!(current instanceof Array) || step.index >= ((Array) current).size())
					return null;
				current = ((Array) current).getObject(step.index);
			}
			if (current == null)
				return null;
		}
		return current;
	}

	/**
	 * Puts data at a name or path, creating the structs and arrays on the way that are missing: a
	 * step followed by a name gets a struct, one followed by an index gets an array. An index at
	 * or past the end of an array appends.
	 */
	public void addObject(String path, AtomData data) {
		// Unlike getObject, there is no exact-key check here: a name with dots is always split
		// into a path.
		List<Step> steps = parse(path);
		AtomData current = this;
		for (int i = 0; i < steps.size(); i++) {
			Step step = steps.get(i);
			boolean last = i == steps.size() - 1;
			AtomData next;
			if (step.name != null) {
				if (!(current instanceof CompositeData))
					throw new IllegalArgumentException("not a struct before " + step.name + " in " + path);
				CompositeData struct = (CompositeData) current;
				if (last) {
					struct.items.put(step.name, data);
					return;
				}
				next = struct.items.get(step.name);
				// An existing node of the wrong kind is replaced by a new, empty container, and
				// its content is lost.
				if (!steps.get(i + 1).fits(next)) {
					next = steps.get(i + 1).newContainer();
					struct.items.put(step.name, next);
				}
			} else {
				if (!(current instanceof Array))
					throw new IllegalArgumentException("not an array before [" + step.index + "] in " + path);
				Array array = (Array) current;
				if (last) {
					// "list[5]" on a two-item array stores the node at index 2.
					array.setObject(step.index, data);
					return;
				}
				next = step.index < array.size() ? array.getObject(step.index) : null;
				if (!steps.get(i + 1).fits(next)) {
					next = steps.get(i + 1).newContainer();
					array.setObject(step.index, next);
				}
			}
			current = next;
		}
	}

	/**
	 * The names of the nodes, in the order they were added.
	 */
	public Iterator<String> iterator() {
		return items.keySet().iterator();
	}

	public int size() {
		return items.size();
	}

	public String toString() {
		return items.toString();
	}

	/**
	 * One step of a path: a name within a struct, or an index within an array.
	 */
	private static class Step {
		String name;
		int index;

		boolean fits(AtomData node) {
			return name != null ? node instanceof CompositeData : node instanceof Array;
		}

		AtomData newContainer() {
			return name != null ? new CompositeData() : new Array();
		}
	}

	private static List<Step> parse(String path) {
		List<Step> steps = new ArrayList<Step>();
		// Empty parts add no step. An empty path gives no steps, so getObject returns this struct
		// and addObject does nothing.
		for (String part : path.split("\\.")) {
			int bracket = part.indexOf('[');
			// "b[0][1]" gives the name b, then the indexes 0 and 1. "[2]" gives only the index.
			String name = bracket < 0 ? part : part.substring(0, bracket);
			if (name.length() > 0) {
				Step step = new Step();
				step.name = name;
				steps.add(step);
			}
			while (bracket >= 0) {
				int close = part.indexOf(']', bracket);
				if (close < 0)
					throw new IllegalArgumentException("unclosed [ in " + path);
				Step step = new Step();
				// A non-numeric index throws NumberFormatException. Spaces inside the brackets are
				// allowed.
				step.index = Integer.parseInt(part.substring(bracket + 1, close).trim());
				steps.add(step);
				bracket = part.indexOf('[', close);
			}
		}
		return steps;
	}
}
