/*
 * Exposes REST endpoints under flowcontrolDim that list, add, modify, delete and clear
 * multi-dimension flow-control records stored through MyBatis sessions. Each write follows the
 * same sequence. It reads all records, validates, and changes the database. It then sends the
 * resulting full record list to the local container through mng.notifyLocation_in, rolling back if
 * that returns null and committing otherwise. Finally it calls mng.notifyLocation once per entry
 * of the location list. addNew and update share save, which relies on mng having been given the
 * current records and the parsed bean first; every response is text built by Message.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.monitor.flowControl.multiLocalFlowCtrl.MultiLocalFlowCtrlBean;
import com.dc.esb.monitor.view.monitor.flowControl.multiTokenAssign.MultiTokenAssignDataBean;
import com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl.MultiFlowCtrlDataBean;
import com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl.MultiFlowCtrlMngBean;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.ibatis.session.SqlSession;

@Path("flowcontrolDim")
public class FlowControlDim {

    /**
     * Helper that holds the record list and edited bean for validation and sends container
     * notifications. addNew and update set its data before save calls validate, so those setters
     * must run first.
     */
    MultiFlowCtrlMngBean mng = new MultiFlowCtrlMngBean();

    /**
     * 根据维度取维度列表
     *
     * @param dimension 维度名称
     */
    @GET
    @Path("getList")
    @Produces(MediaType.TEXT_PLAIN)
    public String getDim(@QueryParam("dimension") String dimension) {
        SqlSession sessions = null;
        try {
            sessions = DAOFactory.getInstance().getSqlSession();
            Map<String, String> map = new HashMap<String, String>();
            // CommonValidator.isNull decides whether the requested dimension or null is passed to
            // the query.
            map.put("dimension", CommonValidator.isNull(dimension) ? null : dimension);
            List<MultiFlowCtrlDataBean> li = sessions.selectList("getAllMultiFlowCtrl", map);
            List<MultiFlowCtrlDataBean> resultList = new ArrayList<MultiFlowCtrlDataBean>();
            // Keeps only the first bean whose dimension equals the request value exactly, so the
            // result has at most one element. For example, rows "a" and "b" with dimension "b"
            // give [b]. A null dimension matches no row.
            Iterator it = li.iterator();
            while (it.hasNext()) {
                MultiFlowCtrlDataBean bean = (MultiFlowCtrlDataBean) it.next();
                if (bean.getDimension().equals(dimension)) {
                    resultList.add(bean);
                    break;
                }
            }
            return Message.buildSuccessMessage(resultList);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (sessions != null)
                sessions.close();
        }
    }

    /**
     * 添加新的维度
     *
     * @param data 新增维度
     * @return 添加返回值
     */
    @POST
    @Path("add")
    @Produces(MediaType.TEXT_PLAIN)
    public String addNew(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        SqlSession sessions = null;
        try {
            sessions = DAOFactory.getInstance().getSqlSession();
            Gson gson = new Gson();
            // A JSON syntax error is caught below and yields null; other exceptions from parsing
            // or querying propagate to the caller.
            MultiFlowCtrlDataBean dataBean = gson.fromJson(data, MultiFlowCtrlDataBean.class);
            Map map = new HashMap();
            // An empty map loads every record; save uses this list for the duplicate check and as
            // the base of the notification list.
            List<MultiFlowCtrlDataBean> dataBeans = sessions.selectList("getAllMultiFlowCtrl", map);
            mng.setDataBeans(dataBeans);
            mng.setDataBean(dataBean);
            // save branches on getIsAdd and getIsEdit, so the edit type is set before the call.
            dataBean.SetEditType("add");
            return save(dataBean, dataBeans);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes only this read session; save opens and closes its own.
            if (sessions != null)
                sessions.close();
        }
    }

    /**
     * 修改维度
     *
     * @param data 修改后的维度
     * @return 修改返回值
     */
    @POST
    @Path("modify")
    @Produces(MediaType.TEXT_PLAIN)
    public String update(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        SqlSession sessions = null;
        try {
            sessions = DAOFactory.getInstance().getSqlSession();
            Gson gson = new Gson();
            MultiFlowCtrlDataBean dataBean = gson.fromJson(data, MultiFlowCtrlDataBean.class);
            Map map = new HashMap();
            // Same full read as in addNew; save replaces the matching record in this list with the
            // edited one.
            List<MultiFlowCtrlDataBean> dataBeans = sessions.selectList("getAllMultiFlowCtrl", map);
            mng.setDataBeans(dataBeans);
            mng.setDataBean(dataBean);
            dataBean.SetEditType("edit");
            return save(dataBean, dataBeans);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (sessions != null)
                sessions.close();
        }
    }
    /**
     * Validates through mng, then writes the change in a fresh session and notifies containers. It
     * returns a field message when validation or the local notification fails. It returns a
     * warning when the change committed but a remote notification came back empty. Otherwise it
     * returns the success message, which also happens when neither add nor edit is flagged.
     */
    private String save(MultiFlowCtrlDataBean dataBean, List<MultiFlowCtrlDataBean> dataBeans) {
        SqlSession sqlSession = null;
        try {
            // A non-null warning returns before any session is opened.
            String warnMsg = mng.validate();
            if (null != warnMsg)
                return Message.buildFieldMessage(warnMsg);
            sqlSession = DAOFactory.getInstance().getSqlSession();
            if (dataBean.getIsAdd()) {
                MultiFlowCtrlDataBean dbBean;
                String tempStringDim = dataBean.getDimension();
                //如果做组合维度
                if ("1".equals(dataBean.getType())) {
                    // Composite type "1" needs at least one comma: "a,b" passes while "a" is
                    // rejected. The duplicate check compares the whole string, so "b,a" does not
                    // match an existing "a,b".
                    if (tempStringDim.indexOf(",") == -1)
                        return Message.buildFieldMessage("组合维度至少包括两个维度！");
                    for (MultiFlowCtrlDataBean bean : dataBeans) {
                        if (bean.getDimension().equals(tempStringDim)) {
                            return Message.buildFieldMessage("组合维度已存在！");
                        }
                    }
                    dbBean = new MultiFlowCtrlDataBean(
                            dataBean.getDimensionid(),
                            tempStringDim,
                            dataBean.getPriority(),
                            dataBean.getType(),
                            dataBean.getUsed());
                } else {
                    dbBean = new MultiFlowCtrlDataBean(
                            dataBean.getDimensionid(),
                            dataBean.getDimension(),
                            dataBean.getPriority(),
                            dataBean.getType(),
                            dataBean.getUsed());
                }

                // The insert stays uncommitted until the local container accepts the new list.
                sqlSession.insert("addMultiFlowCtrl", dbBean);
                // The notification list is the records read before the insert plus the new one,
                // i.e. the full state after the insert.
                List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<>();
                arrFlowCtrl.addAll(dataBeans);
                arrFlowCtrl.add(dbBean);

                byte[] restLocal = mng.notifyLocation_in(arrFlowCtrl, null, "insert");
                // A null result from the local notification rolls the insert back, so nothing is
                // stored that the local container did not take.
                if (restLocal == null) {
                    sqlSession.rollback();
                    return Message.buildFieldMessage("通知容器[" + GlobalParam.getInstance().getCurInLoc() + "]失败!");
                } else {
                    sqlSession.commit();
                }
                // notifyLocation is called once per listed location with the same arguments. The
                // first empty result returns a warning naming that location, and later locations
                // are not notified.
                List<String> flowLocation = LocationUtil.getLocationList(8);
                byte[] rest = null;
                int num = 0;
                for (int k = 0; k < flowLocation.size(); k++) {
                    num++;
                    rest = mng.notifyLocation(arrFlowCtrl, null, "insert");
                    if (Util.isNull(rest)) {
                        return Message.buildWarnMessage("数据保存成功，通知容器["
                                + GlobalParam.getInstance().getCurInLoc() + "]成功，但通知容器["
                                + flowLocation.get(k) + "]失败!");
                    }
                }

            } else if (dataBean.getIsEdit()) {
                MultiFlowCtrlDataBean dbBean = new MultiFlowCtrlDataBean(dataBean.getDimensionid(),
                        dataBean.getDimension(),
                        dataBean.getPriority(),
                        dataBean.getType(), dataBean.getUsed());
                // Updates the row by dimension; like the insert, it is committed only after the
                // local notification succeeds.
                sqlSession.update("updateMultiFlowCtrlByDimension", dbBean);
                List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<>();
                arrFlowCtrl.addAll(dataBeans);
                //必须遍历 获取集合中相应对象
                for (MultiFlowCtrlDataBean b : arrFlowCtrl) {
                    if (b.getDimension().equals(dataBean.getDimension())) {
                        arrFlowCtrl.remove(b);
                        break;
                    }
                }
                arrFlowCtrl.add(dbBean);
                // The local container receives the whole list after the edit, with "update" as the
                // operation.
                byte[] restLocal = mng.notifyLocation_in(arrFlowCtrl, null, "update");
                if (restLocal == null) {
                    sqlSession.rollback();
                    return Message.buildFieldMessage("通知容器["
                            + GlobalParam.getInstance().getCurInLoc() + "]失败!");
                } else {
                    sqlSession.commit();
                }
                List<String> flowLocation = LocationUtil.getLocationList(8);
                byte[] rest = null;
                int num = 0;
                // Same per-location loop as the add branch: the first empty result stops it with a
                // warning.
                for (int k = 0; k < flowLocation.size(); k++) {
                    num++;
                    rest = mng.notifyLocation(arrFlowCtrl, null, "update");
                    if (Util.isNull(rest)) {
                        return Message.buildWarnMessage("数据保存成功，通知容器["
                                + GlobalParam.getInstance().getCurInLoc() + "]成功，但通知容器["
                                + flowLocation.get(k) + "]失败!");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from notification, is returned as an exception message;
            // finally still closes the session.
            return Message.buildExceptionMessage(e);
        } finally {
            if (sqlSession != null)
                sqlSession.close();
        }
        return Message.buildSuccessMessage("保存成功!");
    }


    /**
     * Delegates to confirmDelete; the validation annotations require a non-empty dimension.
     */
    @DELETE
    @Path("delete")
    @Produces(MediaType.TEXT_PLAIN)
    public String remove(@NotNull(message = "[dimension] param can not be null")
                         @Size(min = 1, message = "The size of [dimension] param must >= 1")
                         @QueryParam("dimension") String dimension) {
        return confirmDelete(dimension);

    }

    /**
     * 从数据库和缓存中删除flowctrl记录
     *
     * @param dimension 需要删除的维度名称
     */
    private String confirmDelete(String dimension) {
        boolean isFlag = false;
        // This first session is closed explicitly on each early return before the try block,
        // because the finally below only covers the try.
        SqlSession session = DAOFactory.getInstance().getSqlSession();
        List<MultiFlowCtrlDataBean> dataBeans = session.selectList("getAllMultiFlowCtrl", new HashMap());
        MultiFlowCtrlDataBean dataBean = null;
        // Scans all records for the exact dimension. A match whose type is "default" is refused at
        // once.
        for (MultiFlowCtrlDataBean b : dataBeans) {
            if (b.getDimension().equals(dimension)) {
                dataBean = b;
                if (b.getType().equals("default")) {
                    session.close();
                    return Message.buildFieldMessage("[" + dimension + "]是默认维度，不允许删除");
                }
            }
        }
        if (dataBean == null) {
            session.close();
            return Message.buildFieldMessage("名称为[" + dimension + "]的维度不存在");
        }
        try {
            // A plain dimension of type "0" cannot be removed while a composite uses it. Deleting
            // "a" is blocked by composite "a,b" because split(",") yields "a" and "b".
            if (dataBean.getType().equals("0")) {
                for (MultiFlowCtrlDataBean item1 : dataBeans) {
                    // 判断是否是组合维度
                    if (item1.getType().equals("1")) {
                        String[] arry = item1.getDimension().split(",");
                        for (String old : arry) {
                            if (old.equals(dataBean.getDimension())) {
                                return Message.buildFieldMessage("名称为[" + item1.getDimension() + "]的组合维度正在使用该维度，请先删除组合维度");
                            }
                        }
                    }
                }
            }
            // Copy of the records taken before the delete; it is the base for the notification
            // list.
            List<MultiFlowCtrlDataBean> tempDeleteBeans = new ArrayList<>();
            // 浅复制
            tempDeleteBeans.addAll(dataBeans);
            StringBuffer sb = new StringBuffer();
            // The first session is replaced by a new one for the dependency checks and the delete;
            // finally closes whichever session is current.
            session.close();
            session = DAOFactory.getInstance().getSqlSession();
            Map<String, String> map = new HashMap<String, String>();
            map.put("dimension", dataBean.getDimension());
            // Exact-match lookups on the dimension: any bound token assignment or local flow
            // control blocks the delete.
            List<MultiTokenAssignDataBean> multiToken = session.selectList("getTokenAssignByDimensionExact", map);
            if (null != multiToken && 0 != multiToken.size()) {
                return Message.buildFieldMessage("维度" + dataBean.getDimension() + "有绑定流控令牌信息," +
                        "请先删除流控令牌绑定！");
            }
            List<MultiLocalFlowCtrlBean> multiLocal = session.selectList("getFlowCtrlByDimensionExact", map);
            if (null != multiLocal && 0 != multiLocal.size()) {
                return Message.buildFieldMessage("维度" + dataBean.getDimension() + "有配置本地流控信息," +
                        "请先删除对应的本地流控！");
            }
            // The delete is committed only if the local container accepts the list without this
            // record; dataBean itself is also passed along.
            session.delete("deleteMultiFlowCtrl", dataBean.getDimension());
            List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<>();
            arrFlowCtrl.addAll(tempDeleteBeans);
            // Removes the very object found in the scan, so the notification list is all records
            // except the deleted one.
            arrFlowCtrl.remove(dataBean);
            byte[] restLocal = mng.notifyLocation_in(arrFlowCtrl, dataBean, "delete");
            if (restLocal == null) {
                session.rollback();
                return Message.buildFieldMessage("通知容器["
                        + GlobalParam.getInstance().getCurInLoc() + "]失败!");
            } else {
                session.commit();
            }
            isFlag = true;
            tempDeleteBeans.remove(dataBean);
            List<String> flowLocation = LocationUtil.getLocationList(8);
            byte[] rest = null;
            // Unlike save, every location is notified and all failures are concatenated into one
            // field message. The database delete stays committed either way.
            for (int k = 0; k < flowLocation.size(); k++) {
                rest = mng.notifyLocation(arrFlowCtrl, dataBean, "delete");
                if (Util.isNull(rest)) {
                    sb.append("通知容器[" + flowLocation.get(k) + "]失败!");
                }
            }
            if (!sb.toString().equals("")) {
                return Message.buildFieldMessage(sb.toString());
            }
            if (isFlag) {
                return Message.buildSuccessMessage("删除成功！");
            }
        } catch (Exception e) {
            // Exceptions become a field message that includes the exception text.
            return Message.buildFieldMessage("删除出现错误" + e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return Message.buildSuccessMessage("删除成功！");
    }

    /**
     * 清除所有设置的流控维度
     */
    @DELETE
    @Path("clear")
    @Produces(MediaType.TEXT_PLAIN)
    public String clear() {
        SqlSession sessions = null;

        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("dimension", null);
            sessions = DAOFactory.getInstance().getSqlSession();
            // Both dependent tables must be empty before clearing. The same map, with a null
            // dimension, is passed to each query.
            List<MultiTokenAssignDataBean> listTokenAssign = sessions.selectList("getAllMultiTokenAssign", map);
            if (listTokenAssign.size() != 0) {
                return Message.buildWarnMessage("请先清空令牌配置！");
            }

            List<MultiLocalFlowCtrlBean> listLocal = sessions.selectList("getAllMultiLocalFlowCtrl", map);
            if (listLocal.size() != 0) {
                return Message.buildWarnMessage("请先清空本地流控配置！");
            }
            // Deletes every record, then re-reads in the same session so the local container
            // receives what remains after the delete.
            sessions.delete("clearMultiFlowCtrl");
            List<MultiFlowCtrlDataBean> arrFlowCtrl = sessions.selectList("getAllMultiFlowCtrl", map);
            boolean isFlag = false;
            byte[] restLocal = mng.notifyLocation_in(arrFlowCtrl, null, "delete");
            // As elsewhere, a null local result rolls back the uncommitted clear and reports the
            // current location.
            if (restLocal == null) {
                sessions.rollback();
                return Message.buildFieldMessage("通知容器["
                        + GlobalParam.getInstance().getCurInLoc() + "]失败!");
            } else {
                sessions.commit();
            }
            isFlag = true;

            List<String> flowLocation = LocationUtil.getLocationList(8);
            byte[] rest = null;
            StringBuffer sb = new StringBuffer();
            // Remote containers are sent an empty list rather than the re-read one.
            List<MultiFlowCtrlDataBean> li = new ArrayList<>();
            // Every location is tried and the failures are collected; the clear stays committed
            // even if some fail.
            for (int k = 0; k < flowLocation.size(); k++) {
                rest = mng.notifyLocation(li, null, "delete");
                if (Util.isNull(rest)) {
                    sb.append("通知容器[" + flowLocation.get(k) + "]失败!");
                }
            }
            if (!sb.toString().equals("")) {
                return Message.buildFieldMessage(sb.toString());
            }
            if (isFlag) {
                return Message.buildSuccessMessage("清空流控成功！");
            }
        } catch (Exception e) {
            // Exceptions become a field message that includes the exception text.
            return Message.buildFieldMessage("清空流控失败！" + e);
        } finally {
            if (sessions != null) {
                sessions.close();
            }
        }
        return Message.buildSuccessMessage("清空流控成功！");
    }
}
