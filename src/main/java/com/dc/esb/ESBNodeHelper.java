package com.dc.esb;

import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.importZipResource.ImportThreadUtil;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.ArrayList;
import java.util.List;

public class ESBNodeHelper {
    
    /**
     * Returns an empty list when the import thread-local value is set, so no current node lookup
     * happens.
     */
    public static List<String> getCurrentLoopNameList() {
        
        if(ImportThreadUtil.getThreadLocalValue() != null){
            return new ArrayList<String>();
        }
        
        String currentnode = FacesUtils.getCurrentNode();
        
        GlobalNodeSvc svc = new GlobalNodeSvc();
        
        return svc.getCurrentLoopsName(currentnode);
    }
    
    /**
     * Same import-thread guard as above, returning an empty list before any service call.
     */
    public static List<String> getAllCenterLoopId() {
        
        if(ImportThreadUtil.getThreadLocalValue() != null){
            return new ArrayList<String>();
        }
        
        GlobalNodeSvc svc = new GlobalNodeSvc();
        
        return svc.getAllCenterLoopId();
    }
}
