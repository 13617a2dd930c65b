package com.dc.esb.container.data;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.sdo.impls.DataObjectHelperImpl;
import com.dc.esb.container.sdo.interfaces.DataObject;

import org.dom4j.Element;
import org.dom4j.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * A service data object over an element tree of the container's own SDO (DataObject): paths are
 * the tree's paths, a leaf reads as its text and a complex node as a service data object.
 */
public class ServiceDataObject implements IServiceDataObject {

	private final DataObject dataObject;

	public ServiceDataObject(DataObject dataObject) {
		this.dataObject = dataObject;
	}

	public DataObject getDataObject() {
		return dataObject;
	}

	public Object get(String path) {
		Object value = dataObject.getObject(path);
		if (value instanceof DataObject) {
			DataObject node = (DataObject) value;
			List<DataObject> children = node.getClildrenList();
			return children == null || children.isEmpty() ? node.getTextValue() : new ServiceDataObject(node);
		}
		return value;
	}

	public void set(String path, Object value) {
		if (dataObject.getObject(path) == null)
			throw new IllegalArgumentException("No node " + path);
		dataObject.setString(path, value == null ? "" : String.valueOf(value));
	}

	public void add(String path, IServiceDataObject data) {
		DataObject child = ((ServiceDataObject) data).getDataObject();
		Element parent = (Element) dataObject.getObject(path);
		if (parent == null)
			throw new IllegalArgumentException("No node " + path);
		((Element) child).detach();
		parent.add((Element) child);
	}

	public List<IServiceDataObject> getList(String path) {
		List<IServiceDataObject> result = new ArrayList<IServiceDataObject>();
		List<DataObject> nodes = dataObject.getSDOList(path);
		if (nodes != null)
			for (DataObject node : nodes)
				result.add(new ServiceDataObject(node));
		return result;
	}

	public IServiceDataObject remove(String path) {
		Object value = dataObject.getObject(path);
		if (!(value instanceof DataObject))
			return null;
		((Node) value).detach();
		return new ServiceDataObject((DataObject) value);
	}

	public boolean isEmpty() {
		List<DataObject> children = dataObject.getClildrenList();
		String text = dataObject.getTextValue();
		return (children == null || children.isEmpty()) && (text == null || text.trim().length() == 0);
	}

	public IServiceDataObject clone() {
		return new ServiceDataObject(DataObjectHelperImpl.load(DataObjectHelperImpl.save(dataObject)));
	}

	@Override
	public String toString() {
		return ((Element) dataObject).asXML();
	}
}
