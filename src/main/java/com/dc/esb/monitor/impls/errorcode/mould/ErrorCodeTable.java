/*
 * Holds the ErrorCode rows of a DataTable view. Rows added through add are also recorded in a
 * second list, apart from the rows given to the constructor or setData.
 */
package com.dc.esb.monitor.impls.errorcode.mould;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ErrorCode;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;

import java.util.ArrayList;
import java.util.List;

public class ErrorCodeTable extends DataTable {
    
    private static final MyLog log = MyLogHelper.getFactory().getLog(ErrorCodeTable.class);

    private List<ErrorCode> dataList;

    /**
     * Created on the first add and null until then; rows passed to setData or the constructor
     * never appear in it.
     */
    private List<ErrorCode> newItems;

    public ErrorCodeTable(){}

    public ErrorCodeTable(List<ErrorCode> list) {
        setData(list);
    }

    @Override
    public void setData(List data) {
        dataList = data;
    }

    @Override
    public List getData() {
        return dataList;
    }

    /**
     * Appends to the same list object passed to setData, so setData must be called first.
     * curObject must be an ErrorCode, or the cast fails after the row is already in the data list.
     */
    public void add(DataObject curObject) {
        getData().add(curObject);
        if(newItems == null){
            newItems = new ArrayList<ErrorCode>();
        }
        newItems.add((ErrorCode) curObject);
    }

    public List<ErrorCode> getNewItems() {
        return newItems;
    }

}
