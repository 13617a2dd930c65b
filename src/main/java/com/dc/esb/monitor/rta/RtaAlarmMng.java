/*
 * Keeps alarm records in a database through MyBatis statements and announces every change in an
 * admin message. queryAlarms reads all rows and parses each row's JSON content into an
 * EmergencyBean. addAlarm, updateAlarm and deleteAlarm run one statement per alarm in a single
 * session, then call notify, committing only if the message reports success and rolling back
 * otherwise. Errors are logged, not thrown: the query returns whatever list it holds and the
 * writers return false.
 */
package com.dc.esb.monitor.rta;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.rest.model.EmergencyBean;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

public class RtaAlarmMng {
    public static final  MyLog log = MyLogHelper.getFactory().getLog(RtaAlarmMng.class);

    Gson gson = new Gson();
    Gson gbson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
            .setPrettyPrinting().disableHtmlEscaping().create();

    public List<AlarmBean> queryAlarms() {
        SqlSession session = null;
        String sql = "getAlarms";
        List<AlarmBean> list = new ArrayList<AlarmBean>();
        try {
            session = DAOFactory.getInstance().getSqlSession();
            list = session.selectList(sql);
            for (AlarmBean bean : list) {
                // contentstr holds the JSON written by addAlarm or updateAlarm; malformed JSON
                // throws and is caught, so the remaining beans keep a null content while the list
                // is still returned.
                EmergencyBean eb = gson.fromJson(bean.getContentstr(), EmergencyBean.class);
                bean.setContent(eb);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e);
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }

        return list;
    }

    public boolean addAlarm(List<AlarmBean> alarms) {
        SqlSession session = null;
        String sql = "addAlarm";
        try {
            session = DAOFactory.getInstance().getSqlSession();
            for(AlarmBean bean: alarms){
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", bean.getName());
                // The content is stored as Gson JSON of the EmergencyBean, which queryAlarms
                // parses back.
                params.put("content", gson.toJson(bean.getContent()));
                session.insert(sql, params);
            }
            // Rows are written but not committed until notify succeeds, so a failed message
            // discards the whole batch; an empty list inserts nothing but still sends a message
            // with "[]".
            if (notify(alarms, "add")) {
                session.commit();
                return true;
            } else {
                session.rollback();
                return false;
            }
        } catch (Exception e) {
            if (session != null) {
                session.rollback();
            }
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            return false;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    public boolean updateAlarm(List<AlarmBean> alarms) {
        SqlSession session = null;
        String sql = "updateAlarm";
        try {
            session = DAOFactory.getInstance().getSqlSession();
            for(AlarmBean bean : alarms){
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", bean.getName());
                params.put("content", gson.toJson(bean.getContent()));
                session.update(sql, params);
            }
            if (notify(alarms, "update")) {
                session.commit();
                return true;
            } else {
                session.rollback();
                return false;
            }
        } catch (Exception e) {
            if (session != null) {
                session.rollback();
            }
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            return false;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    public boolean deleteAlarm(List<AlarmBean> alarms) {
        SqlSession session = null;
        String sql = "deleteAlarms";
        try {
            session = DAOFactory.getInstance().getSqlSession();
            for(AlarmBean bean: alarms){
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", bean.getName());
                // Only the name is needed to delete a row.
                session.delete(sql, params);
            }

            if (notify(alarms, "delete")) {
                session.commit();
                return true;
            } else {
                session.rollback();
                
            }
            
            // Reached only after a rollback when the notification failed.
            return false;
        } catch (Exception e) {
            if (session != null) {
                session.rollback();
            }
            if(log.isErrorEnabled()){
                log.error(e);
            }
            return false;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Sends the change to the current in-location as an admin message, with the operation name in
     * MXSD_OPERATION, and reports whether the reply counts as a success. Exceptions from process
     * other than the encoding one propagate to the caller, which rolls back.
     */
    private boolean notify(List<AlarmBean> alarms, String opt) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
        prop.setProperty("MXSD_OPERATION", opt);
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_MONITOR_DIMENSION");

        byte[] result = null;
        try {
            if ("delete".equals(opt)) {
                List<Param> ps = new ArrayList<Param>();
                for (AlarmBean alarm : alarms) {
                    Param param = new Param();
                    param.setName(alarm.getName());
                    ps.add(param);
                }
                // A delete sends only names, wrapped as Param objects, while add and update send
                // the full alarm list through a default Gson.
                result = ManagerFactory.getManager().process(
                        gbson.toJson(ps).getBytes("utf-8"), prop);
            } else {
                result = ManagerFactory.getManager().process(
                        new Gson().toJson(alarms).getBytes("utf-8"), prop);
            }
            if (ESBNotifyHelper.isSuccess(result)) {
                log.debug("增加告警指标通知成功");
                return true;
            } else {
                log.debug("增加告警指标通知失败");
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }

        return false;
    }
}
