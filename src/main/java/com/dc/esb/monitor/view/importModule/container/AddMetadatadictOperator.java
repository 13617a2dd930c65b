/*
 * Appends metadata dictionary content through MetadataPlusResource. It takes the name, content and
 * project ID from positions 0, 1 and 2 of the request list, and passes content to append before
 * name.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.MetadataPlusResource;

import java.util.List;

public class AddMetadatadictOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        MetadataPlusResource mpr = new MetadataPlusResource();
        List reqList = (List) bean;
        String name = (String) reqList.get(0);
        String content = (String) reqList.get(1);
        String projectid = (String) reqList.get(2);
        return mpr.append(content, name, projectid);
    }
}
