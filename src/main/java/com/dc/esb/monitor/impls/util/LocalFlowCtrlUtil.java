/*
 * Reads flow-control records from the table ESB2_IN_FLOW_CTRL and maps each row into a
 * LocalFlowCtrl bean. queryByProperty does most of the work: it builds a WHERE clause from
 * whichever fields of the probe bean are non-null and puts the matching values into a map under
 * named #...# keys. It then runs the query through DBProcessHelper.doQuery. isExistByIndex and
 * QueryById call it with a fresh probe that holds only the fields they match on, while queryBlurry
 * builds its own dimension/keyword query. Query errors are logged and the list built so far is
 * returned instead of an exception.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.LocalFlowCtrl;
import com.dc.esb.monitor.view.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalFlowCtrlUtil {
    private static final MyLog log = MyLogHelper.getFactory().getLog(LocalFlowCtrlUtil.class);

    /**
     * Returns true when queryByProperty finds at least one row for a probe whose channel id and
     * service id are taken from the argument's dimension and keyword. A failed query returns an
     * empty list, so it also reads as false here.
     */
    public boolean isExistByIndex(LocalFlowCtrl localFlowCtrl) { //通过维度和关键字判断是否存在
        LocalFlowCtrl param = new LocalFlowCtrl();
        param.setChannelId(localFlowCtrl.getDimension());
        param.setServiceId(localFlowCtrl.getKeyword());
        List<LocalFlowCtrl> arrList = queryByProperty(param);
        if(arrList.size()>0) {
            return true;
        }
        return false;
    }

    /**
     * Looks up by control id alone and returns the first row in DIMENSION, KEYWORD order. It
     * returns null when nothing matches or the query failed. A null control id adds no filter, so
     * the first row of the whole table comes back.
     */
    public LocalFlowCtrl QueryById(LocalFlowCtrl localFlowCtrl){
        LocalFlowCtrl param = new LocalFlowCtrl();
        param.setControlId(localFlowCtrl.getControlId());
        List<LocalFlowCtrl> arrList = queryByProperty(param);
        if(arrList.size()>0) {
            return arrList.get(0);
        }
        return null;
    }

    public List<LocalFlowCtrl> queryByProperty(LocalFlowCtrl localFlowCtrl) {
        List<LocalFlowCtrl> list=new ArrayList<LocalFlowCtrl>();
        StringBuffer sql=new StringBuffer();
        Map<String,String> paramMap = new HashMap<String,String>();
        sql.append(" SELECT");
        sql.append("   *");
        sql.append(" FROM");
        sql.append("   ESB2_IN_FLOW_CTRL");
        // WHERE 1=1 lets every optional filter below begin with AND, so any subset of fields,
        // including none, yields valid SQL. An empty probe therefore returns the whole table.
        sql.append(" WHERE 1=1");
        if(!Util.isNull(localFlowCtrl.getControlId())){
            // Each #KEY# placeholder is paired with the paramMap entry of the same key; keep the
            // two in step when adding or renaming a filter.
            sql.append("  AND CONTROLID=#"+LocalFlowCtrl.CONTROL_ID+"#");
            paramMap.put(LocalFlowCtrl.CONTROL_ID, localFlowCtrl.getControlId());
        }
        if(!Util.isNull(localFlowCtrl.getLocation())){
            sql.append("  AND LOCATION=#"+LocalFlowCtrl.LOCATION+"#");
            paramMap.put(LocalFlowCtrl.LOCATION, "5"); // location is 5
        }
        if(!Util.isNull(localFlowCtrl.getDimension())){
            sql.append("  AND DIMENSION=#"+LocalFlowCtrl.DIMENSION+"#");
            paramMap.put(LocalFlowCtrl.DIMENSION, localFlowCtrl.getDimension());
        }
        if(!Util.isNull(localFlowCtrl.getKeyword())){
            sql.append("  AND KEYWORD=#"+LocalFlowCtrl.KEYWORD+"#");
            paramMap.put(LocalFlowCtrl.KEYWORD, localFlowCtrl.getKeyword());
        }
        if(!Util.isNull(localFlowCtrl.getTokenTotalQuantity())){
            sql.append("  AND TOKENTOTALQUANTITY=#"+LocalFlowCtrl.TOKEN_TOTAL_QUANTITY+"#");
            paramMap.put(LocalFlowCtrl.TOKEN_TOTAL_QUANTITY, localFlowCtrl.getTokenTotalQuantity());
        }
        sql.append(" order by DIMENSION,KEYWORD asc");
        try {
            List<Map<String, String>> result = DBProcessHelper.doQuery(sql.toString(), paramMap);
            for (Map<String, String> item : result) {
                LocalFlowCtrl flowCtrlParam=new LocalFlowCtrl();
                // The first five columns are read by their constant keys as given and the rest by
                // lowercased keys. A column missing from the row map leaves that field null.
                flowCtrlParam.setControlId(item.get(LocalFlowCtrl.CONTROL_ID));
                flowCtrlParam.setLocation(item.get(LocalFlowCtrl.LOCATION));
                flowCtrlParam.setDimension(item.get(LocalFlowCtrl.DIMENSION));
                flowCtrlParam.setKeyword(item.get(LocalFlowCtrl.KEYWORD));
                flowCtrlParam.setTokenTotalQuantity(item.get(LocalFlowCtrl.TOKEN_TOTAL_QUANTITY));
                flowCtrlParam.setInMultiDate(item.get(LocalFlowCtrl.IN_MULTIDATE.toLowerCase()));
                flowCtrlParam.setInDate(item.get(LocalFlowCtrl.IN_DATE.toLowerCase()));
                flowCtrlParam.setInWeek(item.get(LocalFlowCtrl.IN_WEEK.toLowerCase()));
                flowCtrlParam.setInMonth(item.get(LocalFlowCtrl.IN_MONTH.toLowerCase()));
                flowCtrlParam.setInYear(item.get(LocalFlowCtrl.IN_YEAR.toLowerCase()));
                flowCtrlParam.setNodeid(item.get(LocalFlowCtrl.NODEID.toLowerCase()));

                list.add(flowCtrlParam);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return list;
    }

    /**
     * Matches on dimension and keyword together when both are set, otherwise on whichever one is
     * set, with dimension checked first. There is no ORDER BY, so row order is whatever the
     * database returns.
     */
    public List<LocalFlowCtrl> queryBlurry(LocalFlowCtrl localFlowCtrl){
        List<LocalFlowCtrl> list=new ArrayList<LocalFlowCtrl>();
        StringBuffer sql=new StringBuffer();
        Map<String,String> paramMap = new HashMap<String,String>();
        sql.append(" select * from ESB2_IN_FLOW_CTRL where ");
        String dimension=localFlowCtrl.getDimension();
        String keyword=localFlowCtrl.getKeyword();
        if(!Util.isNull(dimension)&&!Util.isNull(keyword)){
            sql.append(" DIMENSION = #"+LocalFlowCtrl.DIMENSION+"#").append(" and KEYWORD = #"+LocalFlowCtrl.KEYWORD+"#");
            paramMap.put(LocalFlowCtrl.DIMENSION, dimension);
            paramMap.put(LocalFlowCtrl.KEYWORD, keyword);
        }else{
            if(!Util.isNull(dimension)){
                sql.append(" DIMENSION = #"+LocalFlowCtrl.DIMENSION+"#");
                paramMap.put(LocalFlowCtrl.DIMENSION, dimension);
            }else if(!Util.isNull(keyword)){
                sql.append(" KEYWORD = #"+LocalFlowCtrl.KEYWORD+"#");
                paramMap.put(LocalFlowCtrl.KEYWORD, keyword);
            }
        }
        try {
            List<Map<String, String>> result = DBProcessHelper.doQuery(sql.toString(), paramMap);
            for (Map<String, String> item : result) {
                LocalFlowCtrl flowCtrlParam=new LocalFlowCtrl();
                flowCtrlParam.setControlId(item.get(LocalFlowCtrl.CONTROL_ID));
                flowCtrlParam.setLocation(item.get(LocalFlowCtrl.LOCATION));
                // Unlike queryByProperty, this maps the DIMENSION and KEYWORD columns into the
                // channel-id and service-id setters, and it does not read the node id.
                flowCtrlParam.setChannelId(item.get(LocalFlowCtrl.DIMENSION));
                flowCtrlParam.setServiceId(item.get(LocalFlowCtrl.KEYWORD));
                flowCtrlParam.setTokenTotalQuantity(item.get(LocalFlowCtrl.TOKEN_TOTAL_QUANTITY));

                flowCtrlParam.setInMultiDate(item.get(LocalFlowCtrl.IN_MULTIDATE.toLowerCase()));
                flowCtrlParam.setInDate(item.get(LocalFlowCtrl.IN_DATE.toLowerCase()));
                flowCtrlParam.setInWeek(item.get(LocalFlowCtrl.IN_WEEK.toLowerCase()));
                flowCtrlParam.setInMonth(item.get(LocalFlowCtrl.IN_MONTH.toLowerCase()));
                flowCtrlParam.setInYear(item.get(LocalFlowCtrl.IN_YEAR.toLowerCase()));
                list.add(flowCtrlParam);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return list;
    }
}
