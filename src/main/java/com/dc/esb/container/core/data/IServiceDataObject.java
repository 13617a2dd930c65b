package com.dc.esb.container.core.data;

import java.util.List;

/**
 * The message data a service works on, addressed by path. Created through the configured
 * ISDOFactory (see DataFactory) and saved or loaded through its ISDOHelper.
 */
public interface IServiceDataObject {

	Object get(String path);

	void set(String path, Object value);

	void add(String path, IServiceDataObject data);

	List<IServiceDataObject> getList(String path);

	IServiceDataObject remove(String path);

	boolean isEmpty();

	IServiceDataObject clone() throws CloneNotSupportedException;
}
