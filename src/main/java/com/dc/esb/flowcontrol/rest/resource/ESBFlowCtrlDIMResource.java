/*
 * REST endpoints under /flowdim that list, add, edit, delete and clear flow-control dimensions
 * stored in the database through MyBatis sessions. Each write reads every stored dimension, checks
 * the request against them and changes the database. It then rebuilds the full dimension list,
 * turns it into a container request with FlowUtil.getContainerRequest and hands it to invoker,
 * which loads the dimension priorities into the in-memory TokenManager. The database commit comes
 * only after invoker returns, so a failed in-memory push leaves the change uncommitted. Helper
 * results are Message strings, and exceptions that reach the outer endpoints are printed and
 * turned into a null response.
 */
package com.dc.esb.flowcontrol.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.DimensionBean;
import com.dc.esb.flowcontrol.impl.MultiDimensionalTokenContainer;
import com.dc.esb.flowcontrol.impl.TokenManager;
import com.dc.esb.flowcontrol.impl.TokenServerContainerFactory;
import com.dc.esb.flowcontrol.impl.util.DimensionUtil;
import com.dc.esb.monitor.dao.DAOFactoryApp;
import com.dc.esb.monitor.view.monitor.flowControl.multiTokenAssign.MultiTokenAssignDataBean;
import com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl.MultiFlowCtrlDataBean;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.ibatis.session.SqlSession;

@Path("/flowdim")
public class ESBFlowCtrlDIMResource {
    private final static MyLog log = MyLogHelper.getFactory().getLog(ESBFlowCtrlDIMResource.class);

    @SuppressWarnings("rawtypes")
    @POST
    @Path("addDim")
    @Produces("text/plain")
    public String addDim(@NotNull(message = "[data] param can not be null")
    @FormParam("data")
    String data) {
        Gson gson = new Gson();
        // Gson fills the bean from the posted JSON; a null or malformed body throws here, outside
        // the try, so it is not turned into a null response.
        MultiFlowCtrlDataBean dataBean = gson.fromJson(data, MultiFlowCtrlDataBean.class);
        Map map = new HashMap();
        SqlSession session = null;
        try {
            session = DAOFactoryApp.getInstance().getSqlSession();
            @SuppressWarnings("unchecked")
            List<MultiFlowCtrlDataBean> dataBeans = session.selectList("getAllMultiFlowCtrlNoCondition", map);
            // Tags the bean as an addition before save, which branches on getIsAdd and getIsEdit.
            dataBean.SetEditType("add");
            // save opens, commits and closes its own session; this one only serves the read and is
            // closed in finally.
            return save(dataBean, dataBeans);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (session != null)
                session.close();
        }
    }

    @SuppressWarnings("rawtypes")
    @POST
    @Path("updateDimMem")
    @Produces("text/plain")
    public String addDimMem() {
        Map map = new HashMap();
        SqlSession session = null;
        try {
            session = DAOFactoryApp.getInstance().getSqlSession();
            @SuppressWarnings("unchecked")
            List<MultiFlowCtrlDataBean> dataBeans = session.selectList("getAllMultiFlowCtrlNoCondition", map);
            return saveMem(dataBeans);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (session != null)
                session.close();
        }
    }

    @POST
    @Path("delDim")
    @Produces("text/plain")
    public String delDim(@NotNull(message = "[data] param can not be null")
    @FormParam("data")
    String data) {
        Gson gson = new Gson();
        List<String> list = gson.fromJson(data, new TypeToken<List<String>>() {
        }.getType());
        // Each name overwrites result, so only the last name's message is returned. For ["a","b"]
        // where a fails and b succeeds, the caller sees only b's success. A null or empty list
        // returns the empty string.
        String result = "";
        if (list != null && list.size() > 0) {
            for (String name : list) {
                // Each entry is matched against the dimension id, not the dimension name, and is
                // deleted in its own sessions.
                result = confirmDelete(name);
            }
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    @POST
    @Path("updateDim")
    @Produces("text/plain")
    public String updateDim(@NotNull(message = "[data] param can not be null")
    @FormParam("data")
    String data) {
        Gson gson = new Gson();
        MultiFlowCtrlDataBean dataBean = gson.fromJson(data, MultiFlowCtrlDataBean.class);
        Map map = new HashMap();
        SqlSession session = null;
        try {
            session = DAOFactoryApp.getInstance().getSqlSession();
            @SuppressWarnings("unchecked")
            List<MultiFlowCtrlDataBean> dataBeans = session.selectList("getAllMultiFlowCtrlNoCondition", map);
            // Tags the bean as an edit, so save updates the existing row instead of inserting.
            dataBean.SetEditType("edit");
            return save(dataBean, dataBeans);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (session != null)
                session.close();
        }
    }

    @SuppressWarnings("rawtypes")
    @GET
    @Path("getDim")
    @Produces("text/plain")
    public String getDim(@QueryParam("dimension")
    String dimension, @QueryParam("nodeid")
    String nodeid) {
        Gson gson = new Gson();
        Map<String, String> map = new HashMap<String, String>();
        // Blank input is turned into null, so "  " is sent as a null dimension rather than a
        // whitespace string.
        map.put("dimension", (dimension == null || dimension.trim().length() == 0) ? null : dimension);

        SqlSession session = null;
        try {
            session = DAOFactoryApp.getInstance().getSqlSession();
            @SuppressWarnings("unchecked")
            List<MultiFlowCtrlDataBean> dataBeans = session.selectList("getAllMultiFlowCtrl", map);
            return gson.toJson(dataBeans);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (session != null)
                session.close();
        }
    }

    @GET
    @Path("getAllMultiFlowCtrlByKeyword")
    @Produces("text/plain")
    public String getAllMultiFlowCtrlByKeyword() {        
        SqlSession session = null;
        try {
            Gson gson = new Gson();
            session = DAOFactoryApp.getInstance().getSqlSession();
            @SuppressWarnings("unchecked")
            List<MultiFlowCtrlDataBean> dataBeans = session.selectList("getAllMultiFlowCtrlNoCondition");
            return gson.toJson(dataBeans);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (session != null)
                session.close();
        }
    }    

    /**
     * Copies the rows into a fresh list, so a null or empty input becomes an empty list, and
     * pushes them as an "update". Any exception becomes an exception message instead of the
     * success text.
     */
    private String saveMem(List<MultiFlowCtrlDataBean> dataBeans) {
        try {
            List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<MultiFlowCtrlDataBean>();
            if (dataBeans != null && dataBeans.size() > 0) {
                arrFlowCtrl.addAll(dataBeans);
            }
            // The second argument is null here, as it is at every call site in this class.
            Properties pro = FlowUtil.getContainerRequest(arrFlowCtrl, null, "update");
            invoker(pro);
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
        return Message.buildSuccessMessage("保存成功!");
    }

    @SuppressWarnings("unused")
    private String save(MultiFlowCtrlDataBean dataBean, List<MultiFlowCtrlDataBean> dataBeans) {
        // The session is opened before try, so early returns from validation are still closed in
        // finally.
        SqlSession session = DAOFactoryApp.getInstance().getSqlSession();try {
        
            String warnMsg = validate(dataBean, dataBeans);
            // Any non-null text from validate stops the save and is returned as a field message.
            if(null != warnMsg) return Message.buildFieldMessage(warnMsg);
            
            // If the bean is neither an add nor an edit, no branch runs and the success message is
            // still returned.
            if (dataBean.getIsAdd()) {
                @SuppressWarnings("unused")
                MultiFlowCtrlDataBean dbBean;
                String tempStringDim = dataBean.getDimension();
                // Type "1" marks a combined dimension whose name lists its member dimensions
                // separated by commas.
                if ("1".equals(dataBean.getType())) {
                    // A combined name needs at least one comma: "a,b" passes, but "a" is rejected.
                    if (tempStringDim.indexOf(",") == -1) {
                        return Message.buildFieldMessage("组合维度至少包括两个维度！");
                    }

                    for (MultiFlowCtrlDataBean bean : dataBeans) {
                        // The comparison is on the exact string, so "a,b" and "b,a" count as
                        // different combined dimensions.
                        if (bean.getDimension().equals(tempStringDim)) {
                            return Message.buildFieldMessage("组合维度已存在！");
                        }
                    }
                    dbBean = new MultiFlowCtrlDataBean(dataBean.getDimensionid(), tempStringDim,
                            dataBean.getPriority(), dataBean.getType(), dataBean.getUsed());
                    
                } else {
                    dbBean = new MultiFlowCtrlDataBean(dataBean.getDimensionid(),
                            dataBean.getDimension(), dataBean.getPriority(),
                            dataBean.getType(), dataBean.getUsed());
                }

                // The insert goes through before the memory push but is only made permanent by the
                // commit below.
                session.insert("addMultiFlowCtrl", dbBean);
                List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<MultiFlowCtrlDataBean>();
                arrFlowCtrl.addAll(dataBeans);
                // The memory request must carry every dimension, so the new bean is appended to
                // all existing rows.
                arrFlowCtrl.add(dbBean);

                Properties pro = FlowUtil.getContainerRequest(arrFlowCtrl, null, "insert");
                invoker(pro);
                // The commit follows invoker, so if the in-memory push throws, the insert is never
                // committed and the session is closed in finally.
                session.commit();   
            } else if (dataBean.getIsEdit()) {

                MultiFlowCtrlDataBean dbBean = new MultiFlowCtrlDataBean(
                        dataBean.getDimensionid(), dataBean.getDimension(),
                        dataBean.getPriority(), dataBean.getType(),
                        dataBean.getUsed());

                // The node id is copied only for dimensions other than these three names.
                if (!"realChannel".equals(dataBean.getDimension())
                        && !"immuneChannelid".equals(dataBean.getDimension())
                        && !"immuneServiceid".equals(dataBean.getDimension())) {
                    dbBean.setNodeid(dataBean.getNodeid());
                }
                session.update("updateMultiFlowCtrlByDimension", dbBean);
                List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<MultiFlowCtrlDataBean>();
                arrFlowCtrl.addAll(dataBeans);
                // The entry with the same dimension name is replaced by the edited bean; if none
                // matches, the bean is simply appended.
                for (MultiFlowCtrlDataBean b : arrFlowCtrl) {
                    if (b.getDimension().equals(dataBean.getDimension())) {
                        arrFlowCtrl.remove(b);
                        // Breaking right after remove stops the for-each loop before it steps past
                        // a list it has just changed, which would otherwise throw
                        // ConcurrentModificationException.
                        break;
                    }
                }

                arrFlowCtrl.add(dbBean);
                Properties pro = FlowUtil.getContainerRequest(arrFlowCtrl, null, "update");
                invoker(pro);
                session.commit();
            }
        } catch(Exception e){
            return Message.buildExceptionMessage(e);
        }finally {
            if (session != null)
            session.close();
        }

        return Message.buildSuccessMessage("保存成功!");
    }

    @SuppressWarnings("rawtypes")
    private String confirmDelete(String dim) {
        SqlSession session = DAOFactoryApp.getInstance().getSqlSession();
        Map<String, String> map1 = new HashMap<String, String>();
        // An empty map is passed, so the same query as getDim runs with no dimension key.
        List<MultiFlowCtrlDataBean> dataBeans = session.selectList("getAllMultiFlowCtrl", map1);
        
        map1.clear();
        
        MultiFlowCtrlDataBean dataBean = null;
        // The loop does not stop at a match: if several rows share the id, the last one is kept,
        // and any default match returns at once.
        for(MultiFlowCtrlDataBean b : dataBeans) {
            if(b.getDimensionid().equals(dim)){
                dataBean = b;
                if(b.getType().equals("default")){
                    // These early returns come before the try/finally, so the session has to be
                    // closed by hand.
                    session.close();
                    return Message.buildFieldMessage("[" + dim + "]是默认维度，不允许删除");
                }
            }    
        }
        if(dataBean == null) {
            session.close();
            return Message.buildFieldMessage("名称为[" + dim + "]的维度不存在");
        }
            
        try {       
            // Only a single dimension (type "0") is checked. Deleting "b" while a combined "a,b"
            // exists is refused because the split pieces are compared exactly.
            if(dataBean.getType().equals("0")) {
                for(MultiFlowCtrlDataBean item1 : dataBeans){
                    if(item1.getType().equals("1")){
                        String arry[] = item1.getDimension().split(",");
                        for(String old : arry) {
                            if(old.equals(dataBean.getDimension())){
                                return Message.buildFieldMessage("名称为[" + item1.getDimension() + "]的组合维度正在使用该维度，请先删除组合维度");
                            }
                        }
                    }
                }
            }

            // The rows are copied before the session is swapped, since later steps rebuild the
            // memory list from this copy.
            List<MultiFlowCtrlDataBean> tempDeleteBeans = new ArrayList<MultiFlowCtrlDataBean>();
            tempDeleteBeans.addAll(dataBeans);
        
            // The first session is closed before it is replaced, so finally closes the second
            // session.
            session.close();
            session = DAOFactoryApp.getInstance().getSqlSession();
            Map<String, String> map = new HashMap<String, String>();
            map.put("dimension", dataBean.getDimension());
            @SuppressWarnings("unchecked")
            List<MultiTokenAssignDataBean> multiToken = session.selectList("getTokenAssignByDimensionExact", map);
            if(null != multiToken && 0 != multiToken.size()){
                return Message.buildFieldMessage("维度"+ dataBean.getDimension()+"有绑定流控令牌信息,请先删除流控令牌绑定！");
            }
            // The delete is keyed by the dimension name in map, not by the id the caller passed.
            session.delete("deleteMultiFlowCtrl", map);
            List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<MultiFlowCtrlDataBean>();
            arrFlowCtrl.addAll(tempDeleteBeans);
            // dataBean is itself an element of the copied list, so this drops that entry from the
            // list sent to memory.
            arrFlowCtrl.remove(dataBean);
            Properties pro = FlowUtil.getContainerRequest(arrFlowCtrl, null, "delete");
            invoker(pro);
            session.commit();   
            tempDeleteBeans.remove(dataBean);
        } catch (Exception e) {
            // Rolling back undoes the uncommitted delete when the memory push or a query fails.
            session.rollback();
            return Message.buildFieldMessage("删除出现错误" + e);
        } finally {
            if (session != null)
                session.close();
        }

        return Message.buildSuccessMessage("删除成功！");
    }
    
    /**
     * Loads the dimension priorities from a container request into the singleton container's
     * TokenManager, then calls FlowUtil.save. The request must hold a Map under "dimensionInfos";
     * if it is missing, values() throws a NullPointerException, which the callers turn into an
     * error message or a null response.
     */
    public static void invoker(Properties tokenInfo) 
    {
        MultiDimensionalTokenContainer container = TokenServerContainerFactory.getInstance().getTokenServerContainer();
        TokenManager manager = container.getTokenManager();
        
        Map dimensionInfos = (Map)tokenInfo.get("dimensionInfos");
        // The priority array is built from the map's values alone, so the map keys play no part in
        // the order.
        DimensionBean[] dimensionBeans = DimensionUtil.cretaDimensionPriority(dimensionInfos.values());
        manager.setTokenPriority(dimensionBeans);
          //流控到内存
        FlowUtil.save();
    }
    
    /**
     * For an add, the existing rows are scanned in list order and the first one with the same name
     * or the same priority stops the check, with the name tested first. For example, with existing
     * {a,1},{b,2}, a new {b,1} hits row a first and gets the priority message. For an edit, only a
     * different dimension holding the same priority fails, so keeping a dimension's own priority
     * is allowed. Otherwise the bean's own validate decides the result.
     */
    public static String validate(MultiFlowCtrlDataBean dataBean, List<MultiFlowCtrlDataBean> dataBeans) {
        String s = "";
        if(dataBean.getIsAdd()) {
            for (MultiFlowCtrlDataBean bean : dataBeans) {
                if (bean.getDimension().equals(dataBean.getDimension())) {
                    s = "名称为" + dataBean.getDimension() + "的维度已存在！";
                        return s;
                } else if (bean.getPriority().equals(dataBean.getPriority())) {
                    s = "优先级：" + dataBean.getPriority() + "已存在！";
                    return s;
                }
            }
        }
        if(dataBean.getIsEdit()) {
            // tempList is the same list, not a copy, and is only read here.
            List<MultiFlowCtrlDataBean> tempList = dataBeans;
            for(MultiFlowCtrlDataBean bean : tempList) {
                if (!bean.getDimension().equals(dataBean.getDimension()) && bean.getPriority().equals(dataBean.getPriority())){
                    s = "优先级:" + dataBean.getPriority() + "已存在！";
                    return s;
                }
            }
        }
        s = dataBean.validate();
        return s;
    }
    
    @SuppressWarnings("rawtypes")
    @DELETE
    @Path("clear")    
    @Produces("text/plain")
    public String clear()  {
        SqlSession sessions = null;
        try{
            Map<String, String> map = new HashMap<String, String>();
            // The dimension key is null here, the same way getDim passes a blank filter.
            map.put("dimension", null);
            sessions = DAOFactoryApp.getInstance().getSqlSession();
            List<MultiTokenAssignDataBean> listTokenAssign = sessions.selectList("getAllMultiTokenAssign", map);
            // This early return sits inside try, so finally still closes the session.
            if(listTokenAssign.size() != 0) return Message.buildWarnMessage("请先清空令牌配置！");
            sessions.delete("clearMultiFlowCtrlNotDefault");
            // The memory push gets an empty list rather than a re-read of the rows left in the
            // database.
            Properties pro = FlowUtil.getContainerRequest(new ArrayList<MultiFlowCtrlDataBean>(), null, "delete");
            invoker(pro);
            sessions.commit();
        } catch (Exception e) {  
            // A failure is sent back as a failure message.
            return Message.buildFieldMessage("清空流控失败！" + e);
        } finally {
            if (sessions != null) {
                sessions.close();
            }
        }
        return Message.buildSuccessMessage("清空流控成功！"); 
    }
}
