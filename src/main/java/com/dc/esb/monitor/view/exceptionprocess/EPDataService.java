/*
 * DataService over a list of ExceptionBean rows supplied at construction. getAll and getList
 * return that same list object, so the removals made by delete are visible to anyone else holding
 * it. addNew and update delegate to the base class and always return false.
 */
package com.dc.esb.monitor.view.exceptionprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ExceptionBean;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataService;

import java.util.List;

public class EPDataService extends DataService {

    private List<ExceptionBean> list;

    public EPDataService(List<ExceptionBean> dataService) {
        super();
        this.list = dataService;
    }

    public boolean addNew(DataObject newObject) {
        super.addNew(newObject);
        return false;
    }

    public boolean update(DataObject newObject) {
        super.update(newObject);
        return false;
    }

    public void delete(List deleteList) {
        super.delete(deleteList);
        list.removeAll(deleteList);
    }

    public List getAll() {
        return this.list;
    }

    public List<ExceptionBean> getList() {
        return list;
    }

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            EPDataService.class);

}
