/*
 * Persists message processors through MyBatis statements, registers each one as a BASE service at
 * its container location, and announces ADD, MODIFY and DELETE to the affected locations. Each
 * public method opens its own SqlSession and closes it in finally. Failures are rethrown as
 * AdminServiceException with a bundle message. Adding commits a service row first, then creates
 * the base service and inserts the processor, undoing the service when a later step fails.
 * Deleting loads the stored processor first so its location is known, then removes the row, the
 * service and the component.
 */
package com.dc.esb.monitor.impls.messageprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.components.IbatisPaginatorList;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.service.AbstractPageService;
import com.dc.esb.monitor.impls.service.BaseServiceSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.service.UndeploySvc;
import com.dc.esb.monitor.impls.service.UninstallCompSvc;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.interfaces.IMessageProcessor;
import com.dc.esb.monitor.interfaces.IModule;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.AdminServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;

public class MsgProcessManager extends AbstractPageService implements IModule {
    private static final MyLog log = MyLogHelper.getFactory().getLog(MsgProcessManager.class);

    /**
     * Returns true only when the processor insert touches exactly one row; the duplicate check's
     * exception is caught below and rethrown as error.updateItem, with no cleanup since nothing
     * was added yet.
     */
    public boolean addMsgProcessor(MessageModel msgModel) throws AdminServiceException {
        SqlSession session = DAOFactory.getInstance().newSqlSession();
        boolean svcAdded = false;
        try {
            if (ServiceUtil.hasExists(msgModel.getMessageProcessServiceId(), msgModel.getContainerConfig()))
                throw new AdminServiceException(sysBundle.getString("warn.alreadyExsits", msgModel.getMessageProcessServiceId()));

            Map<String, String> param = new HashMap<String, String>();
            param.put("serviceid", msgModel.getMessageProcessServiceId());
            param.put("servicetype", "BASE");
            param.put("location", msgModel.getContainerConfig());
            session.insert("addSimpleSvcInfo", param);

            // The service row is committed before the base service is added, which looks it up;
            // a later failure removes it again in the catch below, as the rollback cannot.
            session.commit();
            // Marks the stretch where the service row is committed but the processor row is not,
            // so the catch knows to remove the service.
            svcAdded = true;
            BaseServiceBean bsb = new BaseServiceBean(msgModel.getMessageProcessServiceId());
            bsb.setInner(false);
            bsb.addPropery("subtype", "MESSGEPROCESSOR", "");
            bsb.addPropery("truetype", "ext", "");
            bsb.setLocation(msgModel.getContainerConfig());
            List<BaseServiceBean> list = new ArrayList<BaseServiceBean>();
            list.add(bsb);
            List<String> locList = new ArrayList<String>();
            locList.add(msgModel.getContainerConfig());
            BaseServiceSvc svc = new BaseServiceSvc();
            svc.addBaseService("", list, locList, null);

            int i = session.insert("addProcessor", msgModel);
            session.commit();
            // Cleared after the second commit so a failure in broadCast does not remove a service
            // whose processor is stored.
            svcAdded = false;

            if (i == 1) {
                broadCast(msgModel, "ADD");
                return true;
            }
            // A row count other than one returns false without removing the service added above.
            return false;
        } catch (Exception e) {
            session.rollback();
            if (svcAdded) {
                try {
                    DBProcessHelper helper = new DBProcessHelper();
                    new UndeploySvc().removeSvcs(helper, Arrays.asList(msgModel.getMessageProcessServiceId()), msgModel.getContainerConfig(), "0");
                    helper.submit();
                } catch (Exception e1) {
                    // A cleanup failure is only logged so the original error is still the one
                    // thrown.
                    log.error(e1, e1);
                }
            }
            throw new AdminServiceException(sysBundle.getString("error.updateItem", msgModel.getMessageProcessServiceId()), e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * The processor row and the base service are updated before one commit; a failure in either
     * leaves the processor change uncommitted when the session closes. MODIFY is broadcast only
     * when exactly one row changed.
     */
    public boolean updateMsgProcessor(MessageModel msgModel) throws AdminServiceException {
        SqlSession session = DAOFactory.getInstance().newSqlSession();
        try {
            int i = session.insert("updateProcessor", msgModel);
            BaseServiceBean bsb = new BaseServiceBean(msgModel.getMessageProcessServiceId());
            bsb.setInner(false);
            bsb.addPropery("subtype", "MESSGEPROCESSOR", "");
            bsb.addPropery("truetype", "ext", "");
            bsb.setLocation(msgModel.getContainerConfig());
            BaseServiceSvc svc = new BaseServiceSvc();
            svc.update(msgModel.getMessageProcessServiceId(), bsb);
            session.commit();
            if (i == 1) {
                broadCast(msgModel, "MODIFY");
                return true;
            }
            return false;
        } catch (Exception e) {
            throw new AdminServiceException(sysBundle.getString("error.updateItem", msgModel.getMessageProcessServiceId()), e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    public boolean deleteMsgProcessor(String msgModelId) throws AdminServiceException {
        SqlSession session = DAOFactory.getInstance().newSqlSession();
        try {
            // Loaded before the delete because its container location is needed to remove the
            // service and component afterwards.
            MessageModel sr = getProcessor(msgModelId);
            int i = session.delete("deleteProcessor", msgModelId);
            session.commit();
            // An id with no stored row returns false and leaves services and components untouched.
            if (i == 1) {
                // Sets the requested id on the loaded object so the removal and the DELETE
                // broadcast use the id the caller passed.
                sr.setMessageProcessServiceId(msgModelId);
                UndeploySvc undeploySvc = new UndeploySvc();
                ArrayList<String> servicesList = new ArrayList<String>();
                servicesList.add(sr.getMessageProcessServiceId());
                DBProcessHelper helper = new DBProcessHelper();
                undeploySvc.removeSvcs(helper, servicesList, sr.getContainerConfig(), "0");
                helper.submit();

                UninstallCompSvc svc = new UninstallCompSvc();
                Map<String, String> map = new HashMap<String, String>();
                map.put("BASE", sr.getMessageProcessServiceId());
                svc.uninstallDirect(map, sr.getContainerConfig());

                broadCast(sr, "DELETE");
                return true;
            }
            return false;
        } catch (Exception e) {
            throw new AdminServiceException(sysBundle.getString("error.removeItem", msgModelId), e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    // notifies every affected location; the public container reaches all locations of both kinds
    private void broadCast(MessageModel sr, String actionType) {
        ArrayList<String> notifyList = new ArrayList<String>();
        if ("ESB_PUBLIC_SVC".equalsIgnoreCase(sr.getContainerConfig())) {
            List<String> list = LocationUtil.getLocationList(1);
            notifyList.addAll(list);
            List<String> list2 = LocationUtil.getLocationList(2);
            // Drops type-2 locations already in the type-1 list so none is notified twice, e.g.
            // [A, B] and [B, C] notify A, B, C.
            list2.removeAll(list);
            notifyList.addAll(list2);
        } else {
            notifyList.add(sr.getContainerConfig());
        }
        if (notifyList != null && notifyList.size() > 0) {
            for (String loc : notifyList) {
                Properties prop = new Properties();
                prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
                prop.setProperty("MXSD_ADMIN_SUB_TYPE", "SHARED_RESOURCE");
                prop.setProperty("MXSD_TARGET_TYPE", "MSGPROCESSOR");
                prop.setProperty("MXSD_ACTION_TYPE", actionType);
                prop.setProperty("MXSD_DISTINCT_TO", loc);
                prop.setProperty("MXSD_RESOURCENAME", sr.getMessageProcessServiceId());
                // One message per location; the packed model is the payload, and MXSD_DISTINCT_TO
                // names the target location.
                ManagerFactory.getManager().process(IMessageProcessor.packer.toBytes(sr), prop);
                if (log.isInfoEnabled())
                    log.info(sysBundle.getString("info.notifyLocation", loc));
            }
        }
    }

    public List<MessageModel> getProcessors(Map<String, String> params) {
        // No session is opened here; the list is only given the selectMsgProcessor statement and
        // the parameters, and MessageBean passes null for all rows.
        IbatisPaginatorList<MessageModel> list = new IbatisPaginatorList<MessageModel>();
        list.setStatement("selectMsgProcessor");
        list.setParameter(params);
        return list;
    }

    public MessageModel getProcessor(String messageProcessServiceId) throws AdminServiceException {
        SqlSession session = DAOFactory.getInstance().newSqlSession();
        try {
            // selectOne gives null when no row matches, which callers treat as "not stored"; more
            // than one match throws and is rethrown as info.loadItemError.
            MessageModel resource = (MessageModel) session.selectOne("getProcessorContent", messageProcessServiceId);
            return resource;
        } catch (Exception e) {
            throw new AdminServiceException(sysBundle.getString("info.loadItemError", messageProcessServiceId), e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
