/*
 * Builds address choices for views from PAddressUtil.getAllAddress, either as MyPAddress wrappers
 * or as JSF SelectItems. Nothing is cached, so every getter call loads the address list again.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.monitor.impls.util.PAddressUtil;
import com.dc.esb.monitor.view.groupMng.DataSelect;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.renribex.impls.esb.admin.config.beans.PAddress;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

public class CommonViewBean {

    public CommonViewBean() {

    }

    public DataSelect getQueueList() {
        List<PAddress> list = PAddressUtil.getAllAddress();
        List<DataObject> selList = new ArrayList<DataObject>();
        for (PAddress item : list) {
            MyPAddress mock = new MyPAddress(item);
            selList.add(mock);
        }
        // Same wrapping as getAllAddress, handed to DataSelect.
        final DataSelect queueList = new DataSelect(selList);
        return queueList;
    }

    public List<SelectItem> getQueueList2() {
        final List<SelectItem> queueList = new ArrayList<SelectItem>();
        List<PAddress> list = PAddressUtil.getAllAddress();
        for (PAddress addr : list) {
            // The item value is the address ID, and the label joins name and provider URL with
            // three spaces, e.g. name Q1 and URL U give "Q1   U".
            SelectItem item = new SelectItem(addr.getID(), addr.getName() + "   "
                    + addr.getProviderURL());
            queueList.add(item);
        }
        return queueList;
    }

    public List<DataObject> getAllAddress() {
        List<PAddress> list = PAddressUtil.getAllAddress();
        List<DataObject> selList = new ArrayList<DataObject>();
        for (PAddress item : list) {
            MyPAddress mock = new MyPAddress(item);
            selList.add(mock);
        }
        return selList;
    }

}
