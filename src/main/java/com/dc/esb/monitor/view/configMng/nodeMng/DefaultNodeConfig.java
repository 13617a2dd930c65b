/*
 * Reads the node list from the common data adapter and passes each kernel, outbound and inbound
 * node location to the GlobalParam singleton, while also collecting those locations into one
 * space-separated string. init() pulls the list through getAll(), then calls setRelationship once
 * and sets initok. The object is a lazily checked singleton, so locations and initok persist
 * across calls.
 */
package com.dc.esb.monitor.view.configMng.nodeMng;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.Util;
import com.renribex.interfaces.esb.AdminServiceException;

import java.util.ArrayList;
import java.util.List;

public class DefaultNodeConfig {
    private static DefaultNodeConfig instance = new DefaultNodeConfig();
    public boolean initok = false;
    public String locations = "";
    /**
     * Returns false only when the adapter itself hands back a null list. An empty list still
     * counts as success.
     */
    public boolean init() {
        List data = getAll();
        if (data != null) {
            int size = data.size();
            for (int i = 0; i < size; i++) {
            	Node node = (Node) data.get(i);
            	// A non-numeric type throws NumberFormatException out of init. In that case initok
            	// stays false, but setters for earlier nodes have already run.
            	int t = Integer.parseInt(node.getType());
            	// 4 = kernel, 2 = out, 1 = in
                if (t == 4) {
                	GlobalParam.getInstance().setCurKernelLoc(
                			node.getLocation());
                	
                	// Each location gets a trailing space, and the field is never reset. For
                	// example, kernel "K1" then out "O1" gives "K1 O1 ", and a second init appends
                	// the same text again.
                	locations = locations + node.getLocation() + " ";
                } else if (t == 2) {
                	GlobalParam.getInstance().setCurOutLoc(
                			node.getLocation());
                	
                	locations = locations + node.getLocation() + " ";
                } else if (t == 1) {
                	GlobalParam.getInstance().setCurInLoc(
                			node.getLocation());
                	
                	locations = locations + node.getLocation() + " ";
                }
            }
            GlobalParam.getInstance().setRelationship();
            setInitok(true);
            return true;
        }
        return false;
    }

    public List getAll() {
        List l = new ArrayList<>();
        try {
            // If the adapter throws, the stack trace is printed and the empty list is returned, so
            // init still reports success with no locations.
            l = Util.getCommonDataAdpt().getNodesList();
        } catch (AdminServiceException e) {
            e.printStackTrace();
        }
        return l;
    }

    public boolean isInitok() {
        return initok;
    }

    public void setInitok(boolean initok) {
        this.initok = initok;
    }

    public String getLocations() {
        return locations;
    }

    public void setLocations(String locations) {
        this.locations = locations;
    }

    public static DefaultNodeConfig getInstance() {
        if (instance == null)
            instance = new DefaultNodeConfig();
        return instance;
    }
}
