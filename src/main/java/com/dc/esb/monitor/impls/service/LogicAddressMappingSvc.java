/*
 * Keeps logical-to-physical address mappings in the database through LogicAddressMappingDao and
 * pushes changes to containers. Add, update and each successful delete call notifyContainer once
 * per key of LocationUtil.getLocationList(). notifyContainer packs the mappings and an operation
 * name with getSendContent into a CompositeData message, sends it as an admin message through
 * ManagerFactory's manager, and reports true only on a "success" reply. The add, update and delete
 * methods do not look at that reply, so their own results depend only on the database step.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.impl.LogicAddressMappingDao;
import com.dc.esb.monitor.impls.beans.LogicAddressMapping;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class LogicAddressMappingSvc {
    private static final MyLog log = MyLogHelper.getFactory().getLog(LogicAddressMappingSvc.class);

    public LogicAddressMapping getLogicAddressMapping(String logicUrl) {
        LogicAddressMapping mapping;
        LogicAddressMappingDao dao = new LogicAddressMappingDao();
        mapping = dao.queryById(logicUrl);
        return mapping;
    }

    /**
     * Returns null when every mapping was deleted; it stops at the first mapping whose delete
     * returns false and returns the message. Earlier mappings stay deleted and already notified.
     * For example, with [A, B, C] and B absent, A is removed and pushed, the message is returned,
     * and C is not touched.
     */
    public String deleteLogicAddressMapping(List<LogicAddressMapping> mappingList) {
        LogicAddressMappingDao dao = new LogicAddressMappingDao();
        List<LogicAddressMapping> mp = new ArrayList<LogicAddressMapping>();
        for (LogicAddressMapping logicAddress : mappingList) {
            if (dao.delete(logicAddress)) {
                // The one-element list is reused, so it is cleared so that each notification
                // carries only the mapping just deleted.
                mp.clear();
                mp.add(logicAddress);
                for (String location : LocationUtil.getLocationList().keySet()) {
                    notifyContainer(mp, location, "delete");
                }
            } else {
                return "删除失败，指定的数据不存在";
            }
        }
        return null;
    }

    /**
     * Deletes in the database only and sends no notification to any container.
     */
    public boolean deleteLogicAddressMappingByProperties(LogicAddressMapping mapping) {
        LogicAddressMappingDao dao = new LogicAddressMappingDao();
        return dao.delete(mapping);
    }

    /**
     * Returns true whenever dao.update does not throw; the DAO's outcome and the container replies
     * are not checked.
     */
    public boolean updateLogicAddressMapping(LogicAddressMapping logicAddress) {
        LogicAddressMappingDao dao = new LogicAddressMappingDao();
        dao.update(logicAddress);
        for (String location : LocationUtil.getLocationList().keySet()) {
            notifyContainer(Arrays.asList(logicAddress), location, "update");
        }
        return true;
    }

    public boolean addLogicAddressMapping(LogicAddressMapping logicAddress) {
        LogicAddressMappingDao dao = new LogicAddressMappingDao();
        dao.add(logicAddress);
        for (String location : LocationUtil.getLocationList().keySet()) {
            notifyContainer(Arrays.asList(logicAddress), location, "add");
        }
        return true;
    }

    /**
     * Blank cluster or logic URL filters are set to null on the caller's object before the query,
     * and a null DAO result becomes an empty list, so this never returns null.
     */
    public List<LogicAddressMapping> getAllLogicAddressMapping(LogicAddressMapping logicAddress) {
        if ("".equals(logicAddress.getClusterIdentify())) {
            logicAddress.setClusterIdentify(null);
        }
        if ("".equals(logicAddress.getLogicUrl())) {
            logicAddress.setLogicUrl(null);
        }
        LogicAddressMappingDao dao = new LogicAddressMappingDao();
        List<LogicAddressMapping> list = dao.queryAll(logicAddress);
        if (list == null) {
            list = new ArrayList<LogicAddressMapping>();
        }
        return list;
    }

    public LogicAddressMapping getLogicAddressMappingByLogic(String logicAddressId) {
        LogicAddressMapping mapping;
        LogicAddressMappingDao dao = new LogicAddressMappingDao();
        mapping = dao.queryByLogic(logicAddressId);
        return mapping;
    }

    public LogicAddressMapping getLogicAddressMappingByPhsic(String phsicAddressId) {
        LogicAddressMapping mapping;
        LogicAddressMappingDao dao = new LogicAddressMappingDao();
        mapping = dao.queryByPhsic(phsicAddressId);
        return mapping;
    }

    /**
     * Message layout: a top-level "method" string (null sent as ""), plus a "mappings" array with
     * one struct per mapping holding identify, logicUrl and phsicUrl, in list order.
     */
    public byte[] getSendContent(List<LogicAddressMapping> mapping, String method) {
        CompositeData cd = new CompositeData();
        Field methodF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        methodF.setValue(method == null ? "" : method);
        cd.addField("method", methodF);
        Array array = new Array();

        for (LogicAddressMapping logcAddress : mapping) {
            CompositeData cd2 = new CompositeData();
            Field identifyF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            Field logicNameF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            Field phsicNameF = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
            identifyF.setValue(logcAddress.getClusterIdentify());
            logicNameF.setValue(logcAddress.getLogicUrl());
            phsicNameF.setValue(logcAddress.getPhsicUrl());
            cd2.addField("identify", identifyF);
            cd2.addField("logicUrl", logicNameF);
            cd2.addField("phsicUrl", phsicNameF);
            array.addStruct(cd2);
        }
        cd.addArray("mappings", array);
        return new NewConvertUtil().pack(cd);
    }

    /**
     * The properties mark the message as an admin message of subtype UPDATE_LOGIC_ADDRESS_MAPPING
     * and address it to the given location.
     */
    public boolean notifyContainer(List<LogicAddressMapping> mapping, String location, String method) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_DISTINCT_TO", location);
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_LOGIC_ADDRESS_MAPPING");
        byte[] result = ManagerFactory.getManager().process(getSendContent(mapping, method), prop);
        if (result != null) {
            try {
                // The reply is decoded as UTF-8 and must equal "success" exactly; a null reply or
                // a decoding exception also gives false.
                String msg = new String(result, "utf8");
                log.debug("容器返回消息：" + msg);
                if ("success".equals(msg)) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                log.error(e, e);
                return false;
            }
        } else {
            return false;
        }
    }

}
