/*
 * Paged table, 15 rows by default, whose rows are read through the DataService given to
 * setDataService rather than held by the table. The service is kept in a local field as well as
 * handed to the base class, and getData and add both work on its getAll list, so setDataService
 * must run before either.
 */
package com.dc.esb.monitor.view.exceptionprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.DataService;
import com.dc.esb.monitor.view.DataTable;

import java.util.List;

public class EPConditionTable extends DataTable {

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            EPDataTable.class);
    private DataService dataService;

    public EPConditionTable() {
        this(15);
    }

    public EPConditionTable(int pageSize) {
        super.setPageSize(pageSize);
    }

    protected void init() {
        super.init();

    }

    @Override
    public void setData(List rawList) {
        super.setData(rawList);
    }

    public List<KeyValuePare> getData() {

        return (List<KeyValuePare>) dataService.getAll();
    }

    @Override
    public void setDataService(DataService dataService) {
        super.setDataService(dataService);
        this.dataService = dataService;
    }

    public DataService getDataService() {
        return this.dataService;
    }

    /**
     * addPosition must lie between 0 and the current list size, or the list throws
     * IndexOutOfBoundsException.
     */
    public void add(int addPosition, KeyValuePare param) {
        dataService.getAll().add(addPosition, param);
    }
}
