/*
 * Maintains name/value attributes of service systems in the ServiceSystemAttr table, and reads the
 * query-key and reversal-key attributes linked to a transaction code through servicesystemmap.
 * Each method builds its SQL by string concatenation, passes every caller value through sqlQuote,
 * and runs it with DBProcessHelper's static doExecute or query. Write methods return "success" or
 * an error text instead of throwing. Lookups return null or an empty list when input is blank,
 * when no single row matches, or when the database reports an error.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.servicesystem.ServiceSysParam;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerSystemAttr {
    /**
     * AttrName value that marks a system's query key; it is inserted into SQL unquoted because it
     * is a constant.
     */
    public final static String queryKeyName="queryKey";
    /**
     * AttrName value that marks a system's reversal key, used the same way as queryKeyName.
     */
    public final static String reversalKeyName="reversalKey";
    /**
     * Evaluates to the column name "serviceid" used in the servicesystemmap condition.
     */
    private String SERVICEID="SERVICEID".toLowerCase();
    
    static MyLog logger =  MyLogHelper.getFactory().getLog(ServerSystemAttr.class);

    public ServerSystemAttr() {

    }

    /**
     * Doubles single quotes so a value can be placed inside a SQL string literal.
     */
    private static String sqlQuote(String value) {
        // Example: O'Brien becomes O''Brien. A null stays null and would be concatenated as the
        // text null, so callers default or reject nulls first.
        return value == null ? null : value.replace("'", "''");
    }

    public String addAttr(String sysName, String attrName, String attrValue,String attrDesc) {
        String result="success";

        // Checks run in order sysName, attrName, attrValue; the first failure is returned as the
        // message, and no SQL runs.
        if(sysName==null || "".equals(sysName)){
            result="sysName 不能为空 ";
            return result;
        }
        if(attrName==null || "".equals(attrName)){
            result="attrName 不能为空 ";
            return result;
        }
        if(attrValue==null || "".equals(attrValue)){
            result="attrValue 不能为空 ";
            return result;
        }
        // A null description is stored as an empty string.
        if(attrDesc==null) attrDesc="";
        String sql="insert into ServiceSystemAttr(ServiceSystemName,AttrName,AttrValue,AttrDesc) "+
                   "values('"+sqlQuote(sysName)+"','"+sqlQuote(attrName)+"','"+sqlQuote(attrValue)+"','"+sqlQuote(attrDesc)+"')";
        if(logger.isDebugEnabled()){
        	logger.debug(sql);
        }
            try {
                DBProcessHelper.doExecute(sql);
            } catch (DBException e) {
                // A database error becomes the returned result text instead of "success".
                result=e.getMessage();
                logger.error(e);
            }
        return result;
    }

    public String deleteAttr(String sysName, String attrName) {
        String result="success";

        if(sysName==null || "".equals(sysName)){
            result="sysName 不能为空 ";
            return result;
        }
        if(attrName==null || "".equals(attrName)){
            result="attrName 不能为空 ";
            return result;
        }

        // Deletes only rows that match both the system name and the attribute name; no row count
        // is checked, so zero matches still return "success".
        String sql="delete from ServiceSystemAttr where " +
                "ServiceSystemName='"+sqlQuote(sysName)+"' AND " +
        		"AttrName='"+sqlQuote(attrName)+"'";
        if(logger.isDebugEnabled()){
            logger.debug( sql);
        }
            try {
                DBProcessHelper.doExecute(sql);
            } catch (DBException e) {
                result=e.getMessage();
                logger.error(e);
            }

        return result;
    }
    public String updateAttr(String sysName, String attrName, String newAttrValue,String newAttrDesc) {
        String result="success";
        // The SQL prefix is built before validation and is discarded if a check fails.
        String sql="update SERVICESYSTEMATTR set ";
        if(sysName==null || "".equals(sysName)){
            result="sysName 不能为空 ";
            return result;
        }
        if(attrName==null || "".equals(attrName)){
            result="attrName 不能为空 ";
            return result;
        }
        if(newAttrValue==null || "".equals(newAttrValue)){
            result="newAttrValue 不能为空 ";
            return result;
        }
        if(newAttrDesc ==null)newAttrDesc="";
        sql+=" AttrValue='"+sqlQuote(newAttrValue)+"', AttrDesc='"+sqlQuote(newAttrDesc)+"' ";
        sql+=" where ServiceSystemName='"+sqlQuote(sysName)+"' and AttrName='"+sqlQuote(attrName)+"'";
            try {
                logger.debug(sql);
                DBProcessHelper.doExecute(sql);
            } catch (DBException e) {
                result=e.getMessage();
                logger.error(e);
            }
            return result;
    }
    /**
     * 取 一个交易的 查询订单号
     * @param serviceId 交易代码
     * @return 返回查询订单号的名称；若没有，返回null
     */
    public String getQueryServiceId(String serviceId) {
        // A null or empty code returns null without querying.
        if(serviceId==null || "".equals(serviceId))
            return null;
        // Because the WHERE clause tests smap.serviceid, attributes with no mapped system are
        // excluded, so the left join gives the same rows as an inner join.
        String sql="select attr.AttrValue from ServiceSystemAttr attr " +
                "left join servicesystemmap smap" +
                " on attr.ServiceSystemName=smap.name " +
                "where attr.AttrName='"+queryKeyName+"' and smap."+SERVICEID+"='"+sqlQuote(serviceId)+"'";
        if(logger.isDebugEnabled()){
            logger.debug(sql);
        }

        try {
            List<Map<String, String>> rs = DBProcessHelper.query(sql);
            // Exactly one row is required; zero rows, or several rows (for example two systems
            // mapped to the same code, each with a queryKey), give null.
            if(rs.size()!=1)
                return null;
            else
                return rs.get(0).get("attrvalue");
        } catch (DBException e) {
            logger.error(e);
        }
        return null;
    }
    /**
     * 取 一个交易的 撤销订单号
     * @param serviceId 交易代码
     * @return 返回撤销订单号的名称；若没有，返回null
     */
    public String getReversalServiceId(String serviceId) {
        // Same lookup as getQueryServiceId, but for the reversalKey attribute.
        if(serviceId==null || "".equals(serviceId)) return null;
        String sql="select attr.AttrValue from ServiceSystemAttr attr " +
                      "left join servicesystemmap smap" +
                      " on attr.ServiceSystemName=smap.name " +
                      "where attr.AttrName='"+reversalKeyName+"' and smap."+SERVICEID+"='"+sqlQuote(serviceId)+"'";
        if(logger.isDebugEnabled()){
            logger.debug(sql);
        }

        try {
            List<Map<String, String>> rs = DBProcessHelper.query(sql);
            if(rs.size()!=1)
                return null;
            else
                return rs.get(0).get("attrvalue");
        } catch (DBException e) {
            logger.error(e);
        }
        return null;
    }
    /**
     * 获取制定系统的参数值
     *
     * @param sysName
     * @return List<ServiceSysParam>
     */
	public List<ServiceSysParam> getSystemAttrs(String sysName) {
            List<ServiceSysParam> ls=new ArrayList<ServiceSysParam>() ;
            // A blank name returns the empty list, and so does a database error, after logging it.
            if(sysName==null || "".equals(sysName)) return ls;
            String sql="select * from servicesystemattr where ServiceSystemName='"+sqlQuote(sysName)+"'";
            try {
                List<Map<String, String>> rs = DBProcessHelper.query(sql);
                Iterator<Map<String, String>> ii=rs.iterator();
                while(ii.hasNext()){
                    Map<String, String> map=ii.next();
                    ServiceSysParam ssp=new ServiceSysParam();
                    // Columns are read by lower-case name and copied into the ServiceSysParam
                    // fields, one object per row.
                    ssp.setServiceSystemName(map.get("servicesystemname"));
                    ssp.setName(map.get("attrname"));
                    ssp.setValue(map.get("attrvalue"));
                    ssp.setDescription(map.get("attrdesc"));
                    ls.add(ssp);
                }
            } catch (DBException e) {
                logger.error(e);
            }
            return ls;
	}
    
}
