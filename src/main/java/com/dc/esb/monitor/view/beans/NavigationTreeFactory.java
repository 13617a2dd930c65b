/*
 * A map that fills itself: reading a parent node id not yet stored asks the applicationBuilder
 * managed bean for that node's child tree model and caches it, so later reads reuse the same
 * model.
 */
package com.dc.esb.monitor.view.beans;

import com.dc.esb.monitor.view.ApplicationBuilder;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.HashMap;

import javax.swing.tree.DefaultTreeModel;

public class NavigationTreeFactory extends HashMap<String, DefaultTreeModel> {
    /**
     * The key is cast to String, so a key of another type throws ClassCastException.
     */
    @Override
    public DefaultTreeModel get(Object parentNodeId) {
        DefaultTreeModel childTreeModel = super.get(parentNodeId);
        if (childTreeModel == null) {
            ApplicationBuilder applicationBuilder = (ApplicationBuilder)FacesUtils.getManagedBean("applicationBuilder");
            childTreeModel = applicationBuilder.getChildNodeTree((String)parentNodeId);
            // If the builder returned null, null is stored; super.get then keeps returning null,
            // so the builder is called again on each read.
            put((String)parentNodeId, childTreeModel);
        }
        return childTreeModel;
    }
}
