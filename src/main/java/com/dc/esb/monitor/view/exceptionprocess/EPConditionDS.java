/*
 * Exposes a caller-supplied list of KeyValuePare entries as a DataService for table views. addNew
 * and update only delegate to the base class and report false, while delete also removes the given
 * entries from the list. getAll creates an empty list on first use when none was supplied, so
 * callers such as EPConditionTable can insert into it.
 */
package com.dc.esb.monitor.view.exceptionprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataService;

import java.util.ArrayList;
import java.util.List;

public class EPConditionDS extends DataService {

    private List<KeyValuePare> list;

    public EPConditionDS(List<KeyValuePare> dataService) {
        super();
        this.list = dataService;
    }

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            EPConditionDS.class);

    public EPConditionDS() {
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
        if (this.list == null) {
            this.list = new ArrayList<KeyValuePare>();
        }
        return this.list;
    }

    public List<KeyValuePare> getList() {
        return list;
    }

}
