/*
 * Backs the database log list and detail pages, keeping a query bean, a table of results and the
 * record being viewed, all loaded through one DBLogSvc instance. The query bean is created lazily
 * with a one-day window ending now. Both the table's init and the query action fetch rows with it.
 * The navigation methods return the outcome strings LIST_PAGE and INFO_PAGE.
 */
package com.dc.esb.monitor.view.dblog;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.DBLogSvc;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.Calendar;
import java.util.Date;

import javax.faces.event.ActionEvent;

public class DBLogMngBean  {
    private static final MyLog log = MyLogHelper.getFactory().getLog(DBLogMngBean.class);

    public static final String LIST_PAGE = "listPage";
    public static final String INFO_PAGE = "infoPage";

    protected DataTable dataList;
    private DBLogBean queryObj;
    private DBLogBean curObject;
    private DBLogSvc templateService =new DBLogSvc();

    public  DBLogMngBean() {
    	
        
    }

    /**
     * 查询
     * @param ev
     */
    public void query(ActionEvent ev) {
        // Replaces the table contents with rows for the current criteria; getQueryObj supplies the
        // default window if none was set.
        getDataList().setData(templateService.getAllBaseLog(this.getQueryObj()));
    }

    public DataObject  newObject() {
    	DBLogBean bean = new DBLogBean();
        // Flags the bean as new through the parent class.
        bean.setNewguy(true);
        return bean;
    }

    public  String toAddPage() {
    	// Reads the record key from the request parameter objectId and loads that record before
    	// switching to the detail page.
    	String objId = FacesUtils.getRequestParameter("objectId");
    	curObject = templateService.getDBLog(objId);
        return INFO_PAGE;
    }

  

    public DataTable getDataList() {
        // The table is built once per bean, and the anonymous subclass fills data during init so
        // that its first display already has rows.
        if (dataList == null) {
            dataList =new DataTable()
            {
                protected void init()
                {
                super.init();
                data= templateService.getAllBaseLog(getQueryObj());
                 }
            };
        }
        return dataList;
    }

    public DBLogBean getQueryObj() {
        if (queryObj == null) {
            queryObj = (DBLogBean)newObject();
            // The default window runs from now minus one calendar day to now, e.g. a query made at
            // 10:00 covers 10:00 the previous day to 10:00 today; the date setters also fill the
            // text times.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DATE, -1);
            queryObj.setStartDate(calendar.getTime());
            queryObj.setEndDate(new Date());
        }
        return queryObj;
    }

    public void setQueryObj(DBLogBean queryObj) {
        this.queryObj = queryObj;
    }

    public DBLogBean getCurObject() {
    	
        return curObject;
    }

    public void setCurObject(DBLogBean curObject) {
        this.curObject = curObject;
    }

    public String back() {
        return LIST_PAGE;
    }

}
