/*
 * Loads service priority settings (pool size, buffer size, mode and member services) from the
 * database into ServicePriorityBean objects, and converts lists of those beans to and from bytes
 * built on CompositeData. Each database read fills the member services through getSvcList. That
 * method gives a group's services when GroupBeanUtil knows the id as a group at that location, and
 * otherwise a one-element list holding the id itself. pack writes each bean as one struct of a
 * "priorities" array, joining its services with unpackList(List); unpack and _unpack read that
 * array back and split the text with unpackList(String). Database errors are logged, not rethrown.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ServicePriorityBean;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.GroupSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.svcprior.Svcprior;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.impls.esb.client.ClientConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriorityBeanUtil {

    private static final MyLog log = MyLogHelper.getFactory().getLog(PriorityBeanUtil.class);

    public static final String INNER_PRIORITY_PREFIX = "MXSD_SP_";

    /**
     * Selectors for getPreServices: MODE_SERVICE lists the location's ungrouped services, and any
     * other value, MODE_GROUP included, lists all groups.
     */
    public static final int MODE_SERVICE = 0;
    public static final int MODE_GROUP = 1;

    /**
     * Always returns a new list, never null; a null from ServiceUtil or GroupSvc leaves it empty.
     * In group mode the location argument is not used.
     */
    public static List<String> getPreServices(String location, int type) {
        List<String> svc = null;
        List<String> groups = null;
        List<String> svcs = new ArrayList<String>();
        if (type == MODE_SERVICE) {
            svc = ServiceUtil.getUngroupedSvcs(location);
            if (svc != null) {
                svcs.addAll(svc);
            }
        } else {
            groups = new GroupSvc().getGroups();
            if (groups != null) {
                svcs.addAll(groups);
            }
        }

        return svcs;

    }

    /**
     * 通过服务名称及位置获取优先级信息
     * 
     * @param serviceid
     * @param location
     * @return
     */
    public static ServicePriorityBean getPriorityBean(String serviceid, String location) {
        // Named statement run by DBProcessHelper.execute, bound to the serviceid and location
        // parameters below.
        String sql = "getServicePriority";

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("serviceid", serviceid);
        param.put("location", location);
        try {
            List<Map<String, String>> rest = DBProcessHelper.execute(sql, param);
            // Only the first row is used, because the loop returns at once; an empty result falls
            // through to the null below.
            for (Map<String, String> item : rest) {
                // A null mode column defaults to "0", the MODE_SERVICE value; a non-numeric mode
                // throws NumberFormatException, which the DBException handler does not catch.
                return new ServicePriorityBean(serviceid, item.get("poolsize"), item.get("buffersize"), location, getSvcList(serviceid,
                        location), Integer.parseInt(item.get("mode") == null ? "0" : item.get("mode")));
            }
            return null;
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
            return null;
        }
    }

    /**
     * Same lookup, using the current outbound location from GlobalParam.
     */
    public static ServicePriorityBean getPriorityBean(String serviceName) {
        return getPriorityBean(serviceName, GlobalParam.getInstance().getCurOutLoc());
    }

    /**
     * Builds one bean per row at the location. Mode comes from the servicemode column here, with
     * no default for null, while getPriorityBean reads mode.
     */
    public static List<ServicePriorityBean> getAllByLoc(String location) {
        String sql = "getPrioritiesByLoc";

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("location", location);
        List<ServicePriorityBean> list = new ArrayList<ServicePriorityBean>();
        try {
            List<Map<String, String>> rest = DBProcessHelper.execute(sql, param);
            for (Map<String, String> item : rest) {
                ServicePriorityBean bean = new ServicePriorityBean(item.get("serviceid"), item.get("poolsize"), item.get("buffersize"),
                        location, getSvcList(item.get("serviceid"), location), Integer.parseInt(item.get("servicemode")));
                list.add(bean);
            }
            // On DBException the error is logged and the list built so far is returned below, so
            // callers get a list, never null.
            return list;
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return list;
    }

    /**
     * Selects all rows at the current outbound location, sorted by serviceid, and narrows them by
     * a case-insensitive prefix on serviceid when a name is given. For example, the name ab
     * matches AB1 and abc.
     */
    public static List<ServicePriorityBean> getAllByProperty(Svcprior queryObj) {
        List<ServicePriorityBean> list = new ArrayList<ServicePriorityBean>();

        String location = GlobalParam.getInstance().getCurOutLoc();
        StringBuffer sql = new StringBuffer();
        sql.append(" select * from servicepriority where 1=1 and  location= '" + location + "'");
        if (!Util.isNull(queryObj.getName())) {
            // escape single quotes so the name stays a literal
            sql.append("  and upper(serviceid)like upper('" + queryObj.getName().replace("'", "''") + "%')");
        }
        sql.append(" order by serviceid asc");

        try {
            // The values are already inline in the SQL text, so no parameter map is passed.
            List<Map<String, String>> rest = DBProcessHelper.doQuery(sql.toString(), null);

            for (Map<String, String> item : rest) {
                ServicePriorityBean bean = new ServicePriorityBean(item.get("serviceid"), item.get("poolsize"), item.get("buffersize"),
                        location, getSvcList(item.get("serviceid"), location), Integer.parseInt(item.get("servicemode")));
                list.add(bean);
            }
            return list;
        } catch (DBException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return list;
    }

    /**
     * Each bean becomes one struct. groupname holds the bean's serviceId, services holds its list
     * joined with a comma after every entry, and the sizes and mode are stored as decimal strings.
     * For example, services [A, B] are stored as "A,B,".
     */
    public static byte[] pack(List<ServicePriorityBean> beans) {
        CompositeData cd = new CompositeData();
        Array prioities = new Array();
        for (ServicePriorityBean bean : beans) {
            CompositeData config = new CompositeData();
            Field svcIdField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            Field bfSizeField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            Field plSizeField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            Field groupField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            Field modeField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            groupField.setValue(bean.getServiceId());
            bfSizeField.setValue(String.valueOf(bean.getBufferSize()));
            plSizeField.setValue(String.valueOf(bean.getThreadPoolSize()));
            svcIdField.setValue(unpackList(bean.getServices()));
            modeField.setValue(String.valueOf(bean.getMode()));
            config.addField("services", svcIdField);
            config.addField("buffersize", bfSizeField);
            config.addField("poolsize", plSizeField);
            config.addField("groupname", groupField);
            config.addField("mode", modeField);
            prioities.addStruct(config);
        }
        cd.addArray("priorities", prioities);
        // unpack and _unpack read these bytes back with the same NewConvertUtil.
        return new NewConvertUtil().pack(cd);
    }

    /**
     * Rebuilds full beans from pack's output. Null input only logs a warning and returns an empty
     * list.
     */
    public static List<ServicePriorityBean> unpack(byte[] ret) {
        List<ServicePriorityBean> list = new ArrayList<ServicePriorityBean>();
        if (ret != null) {
            CompositeData cd = new NewConvertUtil().unpack(ret);
            Array priorityArray = cd.getArray("priorities");
            if (priorityArray != null) {
                int size = priorityArray.size();
                for (int i = 0; i < size; i++) {
                    CompositeData priConfig = priorityArray.getStruct(i);
                    String groupName = priConfig.getField("groupname").strValue();
                    String buffersize = priConfig.getField("buffersize").strValue();
                    String poolsize = priConfig.getField("poolsize").strValue();
                    String serviceList = priConfig.getField("services").strValue();
                    String mode = priConfig.getField("mode").strValue();
                    // The mode stays -1 when the field is null, blank or not an integer.
                    int _mode = -1;
                    if (mode != null && mode.trim().length() > 0) {
                        try {
                            _mode = Integer.parseInt(mode);
                        } catch (Exception e1) {
                        }
                    }
                    try {
                        // The location comes from ClientConfig, not from the data, so every bean
                        // carries the local client location.
                        ServicePriorityBean spb = new ServicePriorityBean(groupName, poolsize, buffersize, ClientConfig.getInstance()
                                .getLocation(), unpackList(serviceList), _mode);
                        spb.setMode(_mode);
                        list.add(spb);
                    } catch (Throwable e) {
                        if (log.isErrorEnabled()) {
                            log.error(e, e);
                        }
                    }
                }
            }
        } else if (log.isWarnEnabled()) {
            log.warn("管理监控服务器无响应");
        }
        return list;
    }

    /**
     * Reads only groupname and services. The other properties are left as the no-arg constructor
     * sets them.
     */
    public static List<ServicePriorityBean> _unpack(byte[] ret) {
        List<ServicePriorityBean> list = new ArrayList<ServicePriorityBean>();
        if (ret != null) {
            CompositeData cd = new NewConvertUtil().unpack(ret);
            Array priorityArray = cd.getArray("priorities");
            if (priorityArray != null) {
                int size = priorityArray.size();
                for (int i = 0; i < size; i++) {
                    CompositeData priConfig = priorityArray.getStruct(i);
                    String groupName = priConfig.getField("groupname").strValue();
                    String serviceList = priConfig.getField("services").strValue();
                    try {
                        ServicePriorityBean sb = new ServicePriorityBean();
                        sb.setServiceId(groupName);
                        // The cast holds because unpackList(String) always returns an ArrayList.
                        sb.setServices((ArrayList)unpackList(serviceList));
                        list.add(sb);
                    } catch (Throwable e) {
                        if (log.isErrorEnabled()) {
                            log.error(e, e);
                        }
                    }
                }
            }
        } else if (log.isWarnEnabled()) {
            log.warn("管理监控服务器无响应");
        }
        return list;
    }

    /**
     * Splits on commas, and String.split drops trailing empty parts, so "A,B," gives [A, B] while
     * "A,,B" gives [A, "", B]. Null or "" gives an empty list.
     */
    public static List<String> unpackList(String listStr) {
        List<String> list = new ArrayList<String>();
        if (listStr != null && !"".equalsIgnoreCase(listStr)) {
            String[] l = listStr.split(",");
            for (int i = 0; i < l.length; i++) {
                if (!",".equalsIgnoreCase(l[i])) {
                    list.add(l[i]);
                }
            }
        }
        return list;
    }

    /**
     * Appends a comma after every element, so [A, B] gives "A,B," and null or empty gives "".
     * unpackList(String) reverses this.
     */
    public static String unpackList(List<String> listStr) {
        StringBuffer sb = new StringBuffer();
        if (listStr != null && listStr.size() > 0) {
            for (String str : listStr) {
                sb.append(str);
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * A group gives its member services from GroupBeanUtil; any other id gives a new list holding
     * only that id.
     */
    public static List<String> getSvcList(String serviceid, String location) {
        if (isGroup(serviceid, location)) {
            return GroupBeanUtil.getSvcsByGroup(serviceid, location);
        }
        List<String> svcs = new ArrayList<String>();
        svcs.add(serviceid);
        return svcs;
    }

    /**
     * True exactly when GroupBeanUtil finds a group with this name at the location.
     */
    public static boolean isGroup(String groupName, String location) {
        if (GroupBeanUtil.getGroup(groupName, location) != null) {
            return true;
        }
        return false;
    }
}
