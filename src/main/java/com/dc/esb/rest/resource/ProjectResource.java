/*
 * Exposes REST endpoints under "project" that list, delete, insert-or-update and update project
 * records through a MyBatis SqlSession obtained per request from DAOFactory, returning text built
 * by Message. Each endpoint opens its own session, then commits or rolls back inside a try block
 * and closes the session in finally. Deletion is two-phase: the row is deleted in the session,
 * then doNotifyProject sends a DELETE_PROJECT admin message to the current out-location and then
 * the current in-location. Only if both report success is the delete committed and the project
 * removed from ImportZipUtil's in-memory project list; otherwise it is rolled back.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.importZipResource.ProjectBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.ImportZipUtil;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.ibatis.session.SqlSession;

@Path("project")
public class ProjectResource {

    /**
     * Used only by doNotifyProject, to record the notify outcome for each location.
     */
    private static final MyLog log = MyLogHelper.getFactory().getLog(ProjectResource.class);

    @GET
    @Path("getAllProject")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAllProject() {

        List<ProjectBean> list = new ArrayList<ProjectBean>();
        SqlSession session = DAOFactory.getInstance().getSqlSession();

        try {
            Map<String, String> map = new HashMap<String, String>();
            // Only the nodeid key is supplied, so the listing is limited to the node this instance
            // runs on; addorupdate calls the same query with name as well.
            map.put("nodeid", FacesUtils.getCurrentNode());
            // Queries through the session opened above, which the rollback below also uses and
            // which is closed in the finally block.
            list = session.selectList("getAllProjectByNameOrNodeId", map);

        } catch (Exception e) {
            e.printStackTrace();
            session.rollback();
            return Message.buildExceptionMessage("查询工程异常" + e.getMessage());
        } finally {
            session.close();
        }
        // On a query failure the caller gets an exception message rather than an empty list.
        return Message.buildSuccessMessage(list);

    }

    @DELETE
    @Path("deleteProject")
    @Produces(MediaType.TEXT_PLAIN)
    public String deleteProject(
            @NotNull(message = "[projectid] param can not be null") @QueryParam("projectid") String projectid) {

        SqlSession session = DAOFactory.getInstance().getSqlSession();
        Map<String, String> map = new HashMap<String, String>();
        try {
            // The projectid parameter is stored under the key "name", so the row is matched by
            // name together with the current node. The same value becomes MXSD_PROJECT in the
            // notify headers and is the key removed from ImportZipUtil's project list.
            map.put("name", projectid);
            map.put("nodeid", FacesUtils.getCurrentNode());
            session.delete("deleteProjectByNameAndNodeId", map);

            // The delete stays uncommitted while both locations are notified, so a failed or
            // thrown notification restores the row through rollback.
            if (doNotifyProject(projectid)) {
                session.commit();
                // The cache entry is removed only after the commit, which keeps the in-memory list
                // in step with the table.
                ImportZipUtil.getInstance().getProjectList().remove(projectid);
                return Message.buildSuccessMessage("卸载工程成功");
            } else {
                session.rollback();
                return Message.buildFieldMessage("卸载工程失败");
            }

        } catch (Exception e) {
            session.rollback();
            e.printStackTrace();
            return Message.buildExceptionMessage("卸载工程异常" + e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }

    }

    @POST
    @Path("addorupdate")
    @Produces(MediaType.TEXT_PLAIN)
    public String addorupdate(
            @NotNull(message = "[data] param can not be null") @FormParam("data") String data) {

        // Gson maps the form field onto ProjectBean before the try block, so malformed JSON throws
        // out of this method instead of reaching the catch below.
        ProjectBean pb = new Gson().fromJson(data, ProjectBean.class);

        SqlSession session = DAOFactory.getInstance().getSqlSession();

        try {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", pb.getName());
            map.put("nodeid", pb.getNodeid());
            // This is an existence check for an upsert, keyed by the bean's name and nodeid: an
            // empty result means insert, and any other result means update.
            List<?> queryList = session.selectList("getAllProjectByNameOrNodeId", map);
            if (queryList.isEmpty()) {
                // New rows get a random UUID id and the current time as deployment date,
                // overwriting any values the JSON gave for these fields.
                pb.setID(UUID.randomUUID().toString());
                pb.setDplyDate(new Date());
                session.insert("addProject", pb);
            } else {
                // The update statement receives the map's name and nodeid as match keys, a fresh
                // dplyDate and the bean's state; no other bean fields are passed to it.
                map.put("dplyDate", new Date());
                map.put("state", pb.getState());
                session.update("updateProjectByNameAndNodeId", map);
            }
            session.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
            session.rollback();
            // On failure the exception message is returned as is, not wrapped by Message as on the
            // other paths.
            return e.getMessage();
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return Message.buildSuccessMessage("新增工程成功" + pb.getName());
    }

    @POST
    @Path("updateProject")
    @Produces(MediaType.TEXT_PLAIN)
    public String modify(
            @NotNull(message = "[data] param can not be null") @FormParam("data") String data) {

        ProjectBean pb = new Gson().fromJson(data, ProjectBean.class);
        SqlSession session = DAOFactory.getInstance().getSqlSession();
        try {
            // Unlike addorupdate, the whole bean is the parameter object for the same mapped
            // update, and no existence check is made first.
            session.update("updateProjectByNameAndNodeId", pb);
            session.commit();
        }
        catch (Exception e) {
            session.rollback();
            return e.getMessage();
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return Message.buildSuccessMessage("更新工程成功" + pb.getName());
    }

    /**
     * Returns true only when the out-location and then the in-location both acknowledge; the
     * in-location is not contacted if the out-location fails.
     */
    private boolean doNotifyProject(String projectId) {
        // 通知节点删除工程
        Properties head = createHeader(projectId, "DELETE_PROJECT");
        // Starts as SUCCESS; if process throws, the result is cleared so the call counts as a
        // failure.
        byte[] result = ICompInvoker.SUCCESS;

        // MXSD_DISTINCT_TO selects the destination location for the admin message.
        head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurOutLoc());
        try {
            // The payload is empty, so all information travels in the header properties.
            result = ManagerFactory.getManager().process(new String("").getBytes(),
                    head);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        if ((result != null) && (ESBNotifyHelper.isSuccess(result))) {
            log.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知成功");
        } else {
            log.debug(GlobalParam.getInstance().getCurOutLoc() + " 通知失败");
            return false;
        }

        // A fresh header is built for the second destination rather than changing the first one.
        head = createHeader(projectId, "DELETE_PROJECT");
        head.setProperty("MXSD_DISTINCT_TO", GlobalParam.getInstance().getCurInLoc());
        try {
            result = ManagerFactory.getManager().process(new String("").getBytes(),
                    head);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        if ((result != null) && (ESBNotifyHelper.isSuccess(result))) {
            log.debug(GlobalParam.getInstance().getCurInLoc() + " 通知成功");
        } else {
            log.debug(GlobalParam.getInstance().getCurInLoc() + " 通知失败");
            return false;
        }
        return true;
    }

    /**
     * Builds the shared admin header (message type ADMIN_MESSAGE, the given sub type and the
     * project id); callers add the destination themselves.
     */
    private Properties createHeader(String projectId, String subType) {
        Properties prop = new Properties();
        prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", subType);
        prop.setProperty("MXSD_PROJECT", projectId);
        return prop;
    }
}
