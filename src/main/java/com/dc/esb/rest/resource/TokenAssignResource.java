package com.dc.esb.rest.resource;

import com.dc.esb.flowcontrol.impl.TokenManageDispatchImp;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.beans.LocalFlowCtrl;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.LocalFlowCtrlSvc;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.monitor.flowControl.multiTokenAssign.MultiTokenAssignDataBean;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.admin.cluster.interfaces.IIsSuccess;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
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

import net.sf.json.JSONObject;

import org.apache.ibatis.session.SqlSession;

/**
 * REST resource for the flow-control tokens of a dimension and keyword (esb2_flow_ctrl). Every
 * write changes the database, tells the containers through UPDATE_LOCAL_FLOWCTRL (rolled back when
 * they refuse), commits, and then tells the flow-control locations.
 */
@Path("tokenAssign")
public class TokenAssignResource {

    /**
     * 根据维度取令牌列表
     */
    @GET
    @Path("getList")
    @Produces(MediaType.TEXT_PLAIN)
    public String getList(@QueryParam("dimension") String dimension) {
        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlSession();
            Map<String, String> map = new HashMap<String, String>();
            map.put("dimension", CommonValidator.isNull(dimension) ? null : dimension);
            List<MultiTokenAssignDataBean> list = session.selectList("getAllMultiTokenAssign", map);
            return Message.buildSuccessMessage(list);
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        } finally {
            if (session != null)
                session.close();
        }
    }

    @POST
    @Path("add")
    @Produces(MediaType.TEXT_PLAIN)
    public String addNew(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        try {
            return persistentData(new Gson().fromJson(data, MultiTokenAssignDataBean.class), true);
        } catch (JsonSyntaxException e) {
            return Message.buildFieldMessage("[data] " + e.getMessage());
        }
    }

    @POST
    @Path("modify")
    @Produces(MediaType.TEXT_PLAIN)
    public String update(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        try {
            return persistentData(new Gson().fromJson(data, MultiTokenAssignDataBean.class), false);
        } catch (JsonSyntaxException e) {
            return Message.buildFieldMessage("[data] " + e.getMessage());
        }
    }

    /**
     * 保存令牌配置：isAdd 时不存在则新增、已存在则更新（导入的“添加/更新”）；否则只更新已有的配置
     */
    public String persistentData(MultiTokenAssignDataBean bean, boolean isAdd) {
        String warnMsg = bean.validate();
        if (warnMsg != null)
            return Message.buildFieldMessage(warnMsg);
        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlSession();
            MultiTokenAssignDataBean old = session.selectOne("getTokenAssignByKey", keyMap(bean.getDimension(), bean.getKeyword()));
            String method;
            if (old == null) {
                if (!isAdd)
                    return Message.buildFieldMessage(notFound(bean.getDimension(), bean.getKeyword()));
                bean.setControlid(UUID.randomUUID().toString());
                session.insert("addMultiTokenAssign", bean);
                method = LocalFlowCtrlSvc.METHOD_ADD;
            } else {
                bean.setControlid(old.getControlid());
                session.update("updateMultiTokenAssign", bean);
                method = LocalFlowCtrlSvc.METHOD_UPDATE;
            }
            String fail = notifyContainers(toLocalFlowCtrl(bean), method, false);
            if (fail != null) {
                session.rollback();
                return Message.buildFieldMessage(fail);
            }
            session.commit();
            String remote = notifyLocations(bean, LocalFlowCtrlSvc.METHOD_ADD.equals(method)
                    ? TokenKeywords.TABALEPRO_INSERT : TokenKeywords.TABALEPRO_UPDATE);
            if (remote != null)
                return Message.buildWarnMessage("数据保存成功，但" + remote);
            return Message.buildSuccessMessage("保存成功!");
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * 删除维度与关键字对应的令牌配置
     */
    @DELETE
    @Path("delete")
    @Produces(MediaType.TEXT_PLAIN)
    public String remove(@QueryParam("dimension") String dimension, @QueryParam("keyword") String keyword) {
        if (CommonValidator.isNull(dimension))
            return Message.buildFieldMessage("维度名称不能为空！");
        SqlSession session = null;
        try {
            session = DAOFactory.getInstance().getSqlSession();
            MultiTokenAssignDataBean old = session.selectOne("getTokenAssignByKey", keyMap(dimension, keyword));
            if (old == null)
                return Message.buildFieldMessage(notFound(dimension, keyword));
            session.delete("deleteMultiTokenAssign", old.getControlid());
            String fail = notifyContainers(toLocalFlowCtrl(old), LocalFlowCtrlSvc.METHOD_DELETE, false);
            if (fail != null) {
                session.rollback();
                return Message.buildFieldMessage(fail);
            }
            session.commit();
            String remote = notifyLocations(old, TokenKeywords.TABALEPRO_DELETE);
            if (remote != null)
                return Message.buildFieldMessage(remote);
            return Message.buildSuccessMessage("删除成功！");
        } catch (Exception e) {
            return Message.buildFieldMessage("删除出现错误" + e);
        } finally {
            if (session != null)
                session.close();
        }
    }

    static Map<String, String> keyMap(String dimension, String keyword) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("dimension", dimension);
        map.put("keyword", keyword == null ? "" : keyword);
        return map;
    }

    static String notFound(String dimension, String keyword) {
        return "维度[" + dimension + "]关键字[" + keyword + "]的令牌配置不存在";
    }

    private static LocalFlowCtrl toLocalFlowCtrl(MultiTokenAssignDataBean bean) {
        LocalFlowCtrl item = new LocalFlowCtrl();
        item.setControlId(bean.getControlid());
        item.setDimension(bean.getDimensionForCN());
        item.setKeyword(bean.getKeyword());
        item.setTokenTotalQuantity(bean.getTokentotalquantity());
        item.setInMultiDate(bean.getInmultidate());
        item.setInDate(bean.getIndate());
        item.setInWeek(bean.getInweek());
        item.setInMonth(bean.getInmonth());
        item.setInYear(bean.getInyear());
        item.setNodeid(bean.getNodeid());
        return item;
    }

    /**
     * Sends the entry as the JSON list that UpdateLocalFlowCtrlInvoker reads (MXSD_ACTION add,
     * update or delete; MXSD_FLOW_IS_LOCAL for local tokens) to every center loop. Returns null when
     * all of them answered SUCCESS, else the failure text.
     */
    static String notifyContainers(LocalFlowCtrl item, String method, boolean isLocal) throws Exception {
        List<LocalFlowCtrl> list = new ArrayList<LocalFlowCtrl>();
        list.add(item);
        byte[] body = new Gson().toJson(list).getBytes("utf-8");
        String location = GlobalParam.getInstance().getCurInLoc();
        Properties prop = new Properties();
        prop.setProperty("MXSD_ADMIN_SUB_TYPE", LocalFlowCtrlSvc.NOTIFY_UPDATE_LOCAL_FLOWCTRL);
        if (location != null)
            prop.setProperty("MXSD_DISTINCT_TO", location);
        prop.setProperty("MXSD_ACTION", method);
        if (isLocal)
            prop.setProperty("MXSD_FLOW_IS_LOCAL", "true");
        List<String> loops = new GlobalNodeSvc().getAllCenterLoopId();
        byte[] ret = ClusterNotifyClient.instance().send(loops, body, prop,
                ESBConfig.getConfig().getSleepTime(), new IIsSuccess() {
                    @Override
                    public boolean isSuccess(byte[] result) {
                        return Arrays.equals(ICompInvoker.SUCCESS, result);
                    }
                });
        if (ret != null && "SUCCESS".equals(JSONObject.fromObject(new String(ret, "utf-8")).optString("status")))
            return null;
        return "通知容器[" + location + "]失败!" + (ret == null ? "" : new String(ret, "utf-8"));
    }

    /**
     * Hands the token change to the flow-control locations (type 8) as an ESB_FLOW_CTRL parameter
     * update, as the dimension pages do; returns null when each of them answered success.
     */
    private static String notifyLocations(MultiTokenAssignDataBean bean, String tableProType) {
        Properties prop = new Properties();
        prop.setProperty(TokenKeywords.TABLENAME, TokenKeywords.ESB_FLOW_CTRL);
        prop.setProperty(TokenKeywords.PROCESSTYPE, TokenKeywords.PARAMETERUPDATEPRO);
        prop.setProperty(TokenKeywords.TABLEPROTYPE, tableProType);
        prop.setProperty(TokenKeywords.DIMENSION, nvl(bean.getDimensionForCN()));
        prop.setProperty(TokenKeywords.KEYWORD, nvl(bean.getKeyword()));
        prop.setProperty(TokenKeywords.MAX, nvl(bean.getTokentotalquantity()));
        prop.setProperty(TokenKeywords.MULTI_DATE, nvl(bean.getInmultidate()));
        prop.setProperty(TokenKeywords.DATE, nvl(bean.getIndate()));
        prop.setProperty(TokenKeywords.WEEK, nvl(bean.getInweek()));
        prop.setProperty(TokenKeywords.MONTH, nvl(bean.getInmonth()));
        prop.setProperty(TokenKeywords.YEAR, nvl(bean.getInyear()));
        StringBuffer sb = new StringBuffer();
        for (String location : LocationUtil.getLocationList(8)) {
            Properties reply = TokenManageDispatchImp.getInstance().process(prop);
            if (reply == null || !TokenKeywords.SUCCESS.equals(reply.getProperty(TokenKeywords.MESSAGE)))
                sb.append("通知容器[" + location + "]失败!");
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }
}
