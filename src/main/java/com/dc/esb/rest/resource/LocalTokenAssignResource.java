package com.dc.esb.rest.resource;

import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.beans.LocalFlowCtrl;
import com.dc.esb.monitor.impls.service.LocalFlowCtrlSvc;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.monitor.flowControl.multiLocalFlowCtrl.MultiLocalFlowCtrlBean;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * REST resource for the local flow-control tokens of a dimension and keyword (esb2_in_flow_ctrl).
 * Every write changes the database, tells the containers through UPDATE_LOCAL_FLOWCTRL with
 * MXSD_FLOW_IS_LOCAL (rolled back when they refuse), then commits.
 */
@Path("localTokenAssign")
public class LocalTokenAssignResource {

    /**
     * 根据维度取本地流控列表
     */
    @GET
    @Path("getList")
    @Produces(MediaType.TEXT_PLAIN)
    public String getList(@QueryParam("dimension") String dimension) {
        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlSession();
            Map<String, String> map = new HashMap<String, String>();
            // A blank dimension is sent to the query as null rather than as the blank text.
            map.put("dimension", CommonValidator.isNull(dimension) ? null : dimension);
            List<MultiLocalFlowCtrlBean> list = session.selectList("getAllMultiLocalFlowCtrl", map);
            return Message.buildSuccessMessage(list);
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        } finally {
            // The session is closed on every path, including early returns and exceptions.
            if (session != null)
                session.close();
        }
    }

    @POST
    @Path("add")
    @Produces(MediaType.TEXT_PLAIN)
    public String addNew(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        try {
            // Malformed JSON is answered as a field message, not as an exception message.
            return persistentData(new Gson().fromJson(data, MultiLocalFlowCtrlBean.class), true);
        } catch (JsonSyntaxException e) {
            return Message.buildFieldMessage("[data] " + e.getMessage());
        }
    }

    @POST
    @Path("modify")
    @Produces(MediaType.TEXT_PLAIN)
    public String update(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        try {
            return persistentData(new Gson().fromJson(data, MultiLocalFlowCtrlBean.class), false);
        } catch (JsonSyntaxException e) {
            return Message.buildFieldMessage("[data] " + e.getMessage());
        }
    }

    /**
     * 保存本地流控：isAdd 时不存在则新增、已存在则更新；否则只更新已有的配置
     */
    public String persistentData(MultiLocalFlowCtrlBean bean, boolean isAdd) {
        // Validation runs before a session is opened, so invalid input never reaches the database.
        String warnMsg = bean.validate();
        if (warnMsg != null)
            return Message.buildFieldMessage(warnMsg);
        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlSession();
            // The lookup by dimension and keyword decides between insert and update. An add on an
            // existing key therefore updates it.
            MultiLocalFlowCtrlBean old = session.selectOne("getLocalFlowCtrlByKey",
                    TokenAssignResource.keyMap(bean.getDimension(), bean.getKeyword()));
            String method;
            if (old == null) {
                // A modify of a missing key is refused instead of creating it.
                if (!isAdd)
                    return Message.buildFieldMessage(TokenAssignResource.notFound(bean.getDimension(), bean.getKeyword()));
                // A new row gets a random UUID. An update keeps the stored controlId, so the
                // containers are told about the same entry.
                bean.setControlId(UUID.randomUUID().toString());
                session.insert("addMultiLocalFlowCtrl", bean);
                method = LocalFlowCtrlSvc.METHOD_ADD;
            } else {
                bean.setControlId(old.getControlId());
                session.update("updateMultiLocalFlowCtrl", bean);
                method = LocalFlowCtrlSvc.METHOD_UPDATE;
            }
            // Containers are told before the commit so a refusal can undo the write. The database
            // changes only when this returns null.
            String fail = TokenAssignResource.notifyContainers(toLocalFlowCtrl(bean), method, true);
            if (fail != null) {
                session.rollback();
                return Message.buildFieldMessage(fail);
            }
            session.commit();
            return Message.buildSuccessMessage("保存成功!");
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * 删除维度与关键字对应的本地流控
     */
    @DELETE
    @Path("delete")
    @Produces(MediaType.TEXT_PLAIN)
    public String remove(@QueryParam("dimension") String dimension, @QueryParam("keyword") String keyword) {
        // Only the dimension is required. The keyword may be blank.
        if (CommonValidator.isNull(dimension))
            return Message.buildFieldMessage("维度名称不能为空！");
        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlSession();
            MultiLocalFlowCtrlBean old = session.selectOne("getLocalFlowCtrlByKey",
                    TokenAssignResource.keyMap(dimension, keyword));
            if (old == null)
                return Message.buildFieldMessage(TokenAssignResource.notFound(dimension, keyword));
            // Deletes by the stored controlId and sends the stored row to the containers, since
            // the request carries only the dimension and keyword.
            session.delete("deleteMultiLocalFlowCtrl", old.getControlId());
            String fail = TokenAssignResource.notifyContainers(toLocalFlowCtrl(old), LocalFlowCtrlSvc.METHOD_DELETE, true);
            if (fail != null) {
                session.rollback();
                return Message.buildFieldMessage(fail);
            }
            session.commit();
            return Message.buildSuccessMessage("删除成功！");
        } catch (Exception e) {
            // Here an exception is answered as a field message with the exception's text, unlike
            // the other writes.
            return Message.buildFieldMessage("删除出现错误" + e);
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Copies what the containers receive. The dimension comes from getDimensionForCN, not
     * getDimension.
     */
    private static LocalFlowCtrl toLocalFlowCtrl(MultiLocalFlowCtrlBean bean) {
        LocalFlowCtrl item = new LocalFlowCtrl();
        item.setControlId(bean.getControlId());
        item.setLocation(bean.getLocation());
        item.setDimension(bean.getDimensionForCN());
        item.setKeyword(bean.getKeyword());
        item.setTokenTotalQuantity(bean.getTokenTotalQuantity());
        item.setInMultiDate(bean.getInMultiDate());
        item.setInDate(bean.getInDate());
        item.setInWeek(bean.getInWeek());
        item.setInMonth(bean.getInMonth());
        item.setInYear(bean.getInYear());
        item.setNodeid(bean.getNodeid());
        return item;
    }
}
