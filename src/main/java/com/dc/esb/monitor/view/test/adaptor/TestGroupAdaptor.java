/*
 * Test group adaptor that reports zero running and zero stopped services and serves an empty
 * service list, created lazily.
 */
package com.dc.esb.monitor.view.test.adaptor;

import com.dc.esb.monitor.view.adaptor.GroupAdaptor;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.serviceMng.Service;

import java.util.ArrayList;
import java.util.List;

public class TestGroupAdaptor extends GroupAdaptor {

    List m = new ArrayList();

    public TestGroupAdaptor(Group g) {
        super(g);
         for(int i=0;i<20;i++){
            m.add("Group_"+i);
        }
    }

    public int getRunningSvc() {
        return 0;
    }

    public int getStopedSvc() {
        return 0;
    }

    /**
     * Creates the inherited gsvcList only while it is null, so entries that callers add are kept
     * between calls.
     */
    public List<Service> getSvcList(){
      if (gsvcList==null)  gsvcList = new ArrayList<Service>();
      return gsvcList;
    }
}
