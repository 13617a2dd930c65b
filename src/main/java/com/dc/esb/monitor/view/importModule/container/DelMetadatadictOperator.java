/*
 * Deletes the metadata dictionary through MetadataPlusResource.delete, which takes no argument,
 * and returns its reply; the bean is ignored.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.MetadataPlusResource;

public class DelMetadatadictOperator implements IOperator {
    @Override
    public String operate(Object bean) {
        MetadataPlusResource mr = new MetadataPlusResource();
        return mr.delete();
    }
}
