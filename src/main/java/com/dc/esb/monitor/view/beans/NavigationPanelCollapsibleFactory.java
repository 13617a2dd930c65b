/*
 * A map that fills itself: reading a node id not yet stored asks the applicationBuilder managed
 * bean whether that node is expanded and caches the answer. Later reads return the cached value
 * even if the node changes; put overrides it.
 */
package com.dc.esb.monitor.view.beans;

import com.dc.esb.monitor.view.ApplicationBuilder;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.HashMap;

public class NavigationPanelCollapsibleFactory extends
        HashMap<String, Boolean> {

    /**
     * The key is cast to String, so a key of another type throws ClassCastException. A missing
     * applicationBuilder bean or node throws NullPointerException.
     */
    @Override
    public Boolean get(Object nodeId) {
        Boolean panelColapsibleState = super.get(nodeId);
        if (panelColapsibleState == null) {
            ApplicationBuilder applicationBuilder = (ApplicationBuilder)FacesUtils.getManagedBean("applicationBuilder");
            panelColapsibleState = 
                applicationBuilder.getNode((String)nodeId).isExpanded();
            // isExpanded() yields a boolean, so the cached value is never null and the builder is
            // consulted only once per node id.
            put((String)nodeId, panelColapsibleState);
        }
        return panelColapsibleState;
    }
}
