/*
 * Paged table of exception configurations, 15 rows per page by default, that reads its rows
 * through the DataService set on it. ExceptionManagerBean gives it both the raw list and an
 * EPDataService over that list. getData needs setDataService to have run first.
 */
package com.dc.esb.monitor.view.exceptionprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.DataService;
import com.dc.esb.monitor.view.DataTable;

import java.util.List;

public class EPDataTable extends DataTable {

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            EPDataTable.class);
    private DataService dataService;

    public EPDataTable() {
        this(15);
    }

    public EPDataTable(int pageSize) {
        super.setPageSize(pageSize);
    }

    protected void init() {
        super.init();

    }

    public void setData(List rawList) {
        super.setData(rawList);
    }

    public List getData() {

        return dataService.getAll();
    }

    @Override
    public void setDataService(DataService dataService) {
        super.setDataService(dataService);
        this.dataService = dataService;
    }

    public DataService getDataService() {
        return this.dataService;
    }

}
