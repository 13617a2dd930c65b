/*
 * Drives cluster loop control for the monitor view and stores loop flags and control policies
 * through named MyBatis statements. The detect, isolate and force methods look a loop up by id in
 * the LoopStatusManageCenter map held by the ClusterControlManage singleton, then call that center
 * directly. openMonitor and closeMonitor first send an UPDATE_MONITOR_CONFIG admin message to the
 * local monitor app. They commit the MOI flag only if the reply reports success. The database
 * methods open and close their own session, except the closeMonitor overload that takes the
 * caller's session, which neither commits nor closes it.
 */
package com.dc.esb.monitor.view.clusterMng;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.model.MonitorConfigCtrModel;
import com.dc.esb.monitor.model.MonitorConfigModel;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.cluster.ClusterControlManage;
import com.renribex.impls.esb.admin.cluster.LoopControlPolicy;
import com.renribex.impls.esb.admin.cluster.LoopPolicyManager;
import com.renribex.impls.esb.admin.cluster.LoopStatus;
import com.renribex.impls.esb.admin.cluster.LoopStatusManageCenter;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

public class ClusterSvc {
    private static MyLog logger = MyLogHelper.getFactory().getLog(ClusterSvc.class);

    /**
     * Every loop lookup in this class goes through this manager's getAllLoopDetecteSet map.
     */
    private ClusterControlManage manage = ClusterControlManage.getInstance();


    /**
     * Writes the loop's MI as a string through updateLoopMI, so mi 1 is stored as "1". Errors are
     * logged and rolled back but not rethrown, so the caller cannot tell that an update failed.
     */
    public void updateDbMI(String loopId, int mi) {

        String sql = "updateLoopMI";
        SqlSession session = null;
        LoopModel dataBean = new LoopModel();
        dataBean.setLoopId(loopId);
        dataBean.setMi(String.valueOf(mi));
        try {
            session = DAOFactory.getInstance().getSqlSession();
            session.update(sql, dataBean);
            session.commit();
        } catch (Exception e) {
            session.rollback();
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage());
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Same flow as updateDbMI, writing RI through updateLoopRI.
     */
    public void updateDbRI(String loopId,int ri){
        String sql = "updateLoopRI";
        SqlSession session = null;
        LoopModel dataBean = new LoopModel();
        dataBean.setLoopId(loopId);
        dataBean.setRi(String.valueOf(ri));
        try {
            session = DAOFactory.getInstance().getSqlSession();
            session.update(sql, dataBean);
            session.commit();
        } catch (Exception e) {
            session.rollback();
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage());
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * The loop id must be a key in the manager's map; otherwise get returns null and the call
     * throws. The reply is wrapped by buildSuccessMessage.
     */
    public String openLoopDetect(String loopid) {

        LoopStatusManageCenter loopStatusManageCenter = manage.getAllLoopDetecteSet().get(loopid);

        loopStatusManageCenter.startAutoDetector();

        return Message.buildSuccessMessage(Message.SUCCESS);
    }

    /**
     * Refuses to stop detection while auto isolation is running, because isolation depends on it,
     * and returns a warning instead. So callers must run stopAutoIsLate before this. On success it
     * returns plain Message.SUCCESS, not the wrapped form that openLoopDetect returns.
     */
    public String stopLoopDetect(String loopid) {

        LoopStatusManageCenter loopStatusManageCenter = manage.getAllLoopDetecteSet().get(loopid);
        String msg=Message.SUCCESS;
        if(loopStatusManageCenter.isAutoIsolate()){
            msg=Message.buildWarnMessage("自动隔离还在运行，有依赖关系, 无法停止.");
        }else{
            loopStatusManageCenter.stopAutoDetector();
        }

        return msg;
    }

    /**
     * Starts auto isolation without checking whether detection is already running.
     */
    public String openAutoIsolate(String loopid) {

        LoopStatusManageCenter loopStatusManageCenter = manage.getAllLoopDetecteSet().get(loopid);
        loopStatusManageCenter.startAutoIsolate();

        return Message.buildSuccessMessage(Message.SUCCESS);
    }

    public String stopAutoIsLate(String loopid) {

        LoopStatusManageCenter loopStatusManageCenter = manage.getAllLoopDetecteSet().get(loopid);
        loopStatusManageCenter.stopAutoIsolate();

        return Message.SUCCESS;
    }
    /**
     * Builds a config for one loop: the IP of the node's first loop entry, loopid as the name, the
     * node's monitor port or "2231" when that is null, and out port "2232". The config is sent as
     * an addition.
     */
    public String openMonitor(String loopid) {

        IManageComponent manager = ManagerFactory.getManager();
        MonitorConfigCtrModel ctrModel = new MonitorConfigCtrModel();
        List<MonitorConfigModel.Loop> loops = new ArrayList<MonitorConfigModel.Loop>();

        MonitorConfigModel model = new MonitorConfigModel();

        GlobalNodeModel node = new GlobalNodeSvc().getNodeInfoByLoopId(loopid);
        MonitorConfigModel.Loop loop = new MonitorConfigModel.Loop();
        loop.setIpAddress(node.getLoops().get(0).getLoopIp());
        loop.setLoopName(loopid);
        loop.setPort(node.getMonitorport()==null?"2231":node.getMonitorport());
        loop.setOutPort("2232");
        loops.add(loop);
        model.setLoops(loops);
        ctrModel.setModelAdd(model);

        // getBytes without a charset encodes the JSON in the platform default charset.
        byte[] msg = new Gson().toJson(ctrModel).getBytes();

        Properties appHeaders = new Properties();

        appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        appHeaders.setProperty("MXSD_DISTINCT_TO", "local_monitorApp");
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_MONITOR_CONFIG");
        // The admin message is processed before any database work, so the monitor app has already
        // changed even if the MOI update that follows fails.
        byte[] res = manager.process(msg, appHeaders);

        String sql = "updateLoopMOI";
        SqlSession session = null;
        Map<String, String> param = new HashMap<String, String>();
        param.put("loopid", loopid);
        // openMonitor writes "1" here, and both closeMonitor methods write "0".
        param.put("moi", "1");
        try {
            session = DAOFactory.getInstance().getSqlSession();
            session.update(sql, param);

            // The update runs before the reply is checked. It is committed only if
            // ESBNotifyHelper.isSuccess accepts the reply; otherwise it is rolled back and the
            // reply text is logged.
            if(ESBNotifyHelper.isSuccess(res)) {
                session.commit();
            } else {
                session.rollback();
                logger.error("添加" + loopid + " 到监控APP失败: " + new String(res));
                return Message.FAILEID;
            }
        } catch (Exception e) {
            session.rollback();
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage());
            }
            return Message.FAILEID;
        } finally {
            if (session != null) {
                session.close();
            }
        }

        return Message.SUCCESS;
    }
    /**
     * Mirrors openMonitor: it sends the same loop config as a deletion through setModelDel and
     * writes MOI "0".
     */
    public String closeMonitor(String loopid) {
        IManageComponent manager = ManagerFactory.getManager();
        MonitorConfigCtrModel ctrModel = new MonitorConfigCtrModel();
        List<MonitorConfigModel.Loop> loops = new ArrayList<MonitorConfigModel.Loop>();

        MonitorConfigModel model = new MonitorConfigModel();

        GlobalNodeModel node = new GlobalNodeSvc().getNodeInfoByLoopId(loopid);
        MonitorConfigModel.Loop loop = new MonitorConfigModel.Loop();
        loop.setIpAddress(node.getLoops().get(0).getLoopIp());
        loop.setLoopName(loopid);
        loop.setPort(node.getMonitorport()==null?"2231":node.getMonitorport());
        loop.setOutPort("2232");
        loops.add(loop);
        model.setLoops(loops);
        ctrModel.setModelDel(model);

        byte[] msg = new Gson().toJson(ctrModel).getBytes();

        Properties appHeaders = new Properties();

        appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        appHeaders.setProperty("MXSD_DISTINCT_TO", "local_monitorApp");
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_MONITOR_CONFIG");
        byte[] res = manager.process(msg, appHeaders);

        String sql = "updateLoopMOI";
        SqlSession session = null;
        Map<String, String> param = new HashMap<String, String>();
        param.put("loopid", loopid);
        param.put("moi", "0");
        try {
            session = DAOFactory.getInstance().getSqlSession();
            session.update(sql, param);
            if(ESBNotifyHelper.isSuccess(res)) {
                session.commit();
            } else {
                session.rollback();
                logger.error("从监控APP删除[" + loopid + "]失败: " + new String(res));
                return Message.FAILEID;
            }
        } catch (Exception e) {
            session.rollback();
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage());
            }
            return Message.FAILEID;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return Message.SUCCESS;
    }
    /**
     * Works inside the caller's transaction and never opens, commits or closes the session. On
     * success the update stays pending until the caller commits. On failure it rolls back the
     * whole session, which also undoes the caller's earlier statements in it.
     */
    public String closeMonitor(String loopid , SqlSession session) {
        IManageComponent manager = ManagerFactory.getManager();
        MonitorConfigCtrModel ctrModel = new MonitorConfigCtrModel();
        List<MonitorConfigModel.Loop> loops = new ArrayList<MonitorConfigModel.Loop>();

        MonitorConfigModel model = new MonitorConfigModel();

        GlobalNodeModel node = new GlobalNodeSvc().getNodeInfoByLoopId(loopid);
        MonitorConfigModel.Loop loop = new MonitorConfigModel.Loop();
        loop.setIpAddress(node.getLoops().get(0).getLoopIp());
        loop.setLoopName(loopid);
        loop.setPort(node.getMonitorport()==null?"2231":node.getMonitorport());
        loop.setOutPort("2232");
        loops.add(loop);
        model.setLoops(loops);
        ctrModel.setModelDel(model);

        byte[] msg = new Gson().toJson(ctrModel).getBytes();

        Properties appHeaders = new Properties();

        appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        appHeaders.setProperty("MXSD_DISTINCT_TO", "local_monitorApp");
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_MONITOR_CONFIG");
        byte[] res = manager.process(msg, appHeaders);

        String sql = "updateLoopMOI";
        Map<String, String> param = new HashMap<String, String>();
        param.put("loopid", loopid);
        param.put("moi", "0");
        try {
            session.update(sql, param);
            if(ESBNotifyHelper.isSuccess(res)) {
            } else {
                session.rollback();
                logger.error("从监控APP删除[" + loopid + "]失败: " + new String(res));
                return Message.FAILEID;
            }
        } catch (Exception e) {
            session.rollback();
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage());
            }
            return Message.FAILEID;
        }
        return Message.SUCCESS;
    }
    /**
     * Collects the current LoopStatus of every loop, in the map's iteration order.
     */
    public List<LoopStatus> getLoopsState() {

        Map<String, LoopStatusManageCenter> loopStatusManageCenter = manage.getAllLoopDetecteSet();

        Collection<LoopStatusManageCenter> values = loopStatusManageCenter.values();
        List<LoopStatus> list = new ArrayList<LoopStatus>();
        for (LoopStatusManageCenter value : values) {
            list.add(value.getLoopStatus());
        }

        return list;
    }


    /**
     * The LoopStatus is fetched before manualIsolate and read after it, so the value returned is
     * whatever that object holds once the call returns.
     */
    public ClusterStatusEnum foceIsolation(String loopid) {

        LoopStatusManageCenter loopStatusManageCenter = manage.getAllLoopDetecteSet().get(loopid);
        LoopStatus loopStatus = loopStatusManageCenter.getLoopStatus();
        loopStatusManageCenter.manualIsolate();

        return loopStatus.getCurStatus();
    }

    /**
     * Same order as foceIsolation, calling manualRecover.
     */
    public ClusterStatusEnum foceRecovery(String loopid) {
        LoopStatusManageCenter loopStatusManageCenter = manage.getAllLoopDetecteSet().get(loopid);
        LoopStatus loopStatus = loopStatusManageCenter.getLoopStatus();
        loopStatusManageCenter.manualRecover();

        return loopStatus.getCurStatus();
    }

    /**
     * Inserts the policy through addClusterPolicy and returns true only after the commit succeeds.
     */
    public boolean addPolicy(LoopControlPolicy bean) {

        String sql = "addClusterPolicy";
        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlSession();
            session.insert(sql, bean);
            session.commit();
            return true;
        } catch (Exception e) {
            session.rollback();
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage());
            }
            return false;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * On error it logs and returns an empty list, so an empty result can mean either no policies
     * or a failed query.
     */
    public List<LoopControlPolicy> qureyPolicy(String loopid) {
        String sql = "getClusterPolicy";
        SqlSession session = null;
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("loopid", loopid);
        List<LoopControlPolicy> selectList = new ArrayList<LoopControlPolicy>();
        try {
            session = DAOFactory.getInstance().getSqlSession();
            selectList = session.selectList(sql, param);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage());
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }

        return selectList;
    }

    /**
     * The database update runs first, then the in-memory LoopPolicyManager update, then the
     * commit. If the manager throws, the database change is rolled back. If the commit fails, the
     * manager already holds the new policy.
     */
    public boolean modifyPolicy(LoopControlPolicy bean) {

        String sql = "updateClusterPolicy";
        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlSession();
            session.update(sql, bean);
            LoopPolicyManager.getInstance().updatePolicy(bean);
            session.commit();
        } catch (Exception e) {
            session.rollback();
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage());
            }
            return false;
        } finally {
            if (session != null) {
                session.close();
            }
        }

        return true;
    }

    /**
     * Deletes one policy per loop id in a single transaction, so any failure rolls back every
     * delete. An empty list commits nothing and still returns true.
     */
    public boolean removeyPolicy(List<String> loopids) {
        String sql = "deleteClusterPolicy";
        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlSession();
            for (String loopid : loopids) {
                session.delete(sql, loopid);
            }
            session.commit();
            return true;
        } catch (Exception e) {
            session.rollback();
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage());
            }
            return false;
        } finally {
            if (session != null) {
                session.close();
            }
        }

    }
}
