/*
 * Implements the service data object interface without holding any data: add and set discard their
 * arguments, every lookup and remove returns null, clone returns a new empty instance, and isEmpty
 * always reports false.
 */
package com.dc.esb.proxyservice.debug;

import com.dc.esb.container.core.data.IServiceDataObject;

import java.util.List;

public class TestSDOImpl implements IServiceDataObject {

    @Override
    public void add(String arg0, IServiceDataObject arg1) {
    }

    @Override
    public Object get(String arg0) {
        return null;
    }

    @Override
    public List<IServiceDataObject> getList(String arg0) {
        return null;
    }

    @Override
    public IServiceDataObject remove(String arg0) {
        return null;
    }

    @Override
    public void set(String arg0, Object arg1) {
    }

    @Override
    public TestSDOImpl clone() {
        return new TestSDOImpl();
    }

    public boolean isEmpty() {
        return false;
    }
}
