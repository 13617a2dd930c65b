/*
 * Exposes REST endpoints under /transClassify for listing, adding, modifying, deleting and
 * clearing journal classification rules, stored through MyBatis statements. Add and modify both
 * parse a JSON form field into ClassifyBean_, wrap it in ClassifyBean and pass it through save,
 * which validates and then calls the static add or update. Each database method opens its own
 * session, commits once after all its statements and closes the session in finally, so a rule and
 * its extend rows are written or rolled back together. Clear reuses remove for every stored rule,
 * and remove goes through the static delete.
 */
package com.dc.esb.monitor.view.monitor.trans.rest.resource;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactoryApp;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassiedSvc;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassifyBean;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassifyBean_;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;

import java.util.HashMap;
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

import org.apache.ibatis.session.SqlSession;

@Path("/transClassify")
public class TransClassifyResource {
    private static MyLog log = MyLogHelper.getFactory().getLog(TransClassifyResource.class);

    @GET
    @Path("getList")
    @Produces("text/plain")
    public String getRules(@QueryParam("name") String name, @QueryParam("location") String location) {
        // Both filters go into the map even when null; how a null is treated is left to the
        // queryAllClassify mapping.
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", name);
        map.put("location", location);
        SqlSession session = null;
        try {
            session = DAOFactoryApp.getInstance().newSqlSession();
            final List<ClassifyBean> dataBeans = session.selectList("queryAllClassify", map);
            return Message.buildSuccessMessage(dataBeans);
        } catch (final Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e.getMessage(), e);
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
        // Reached only after an exception, so the caller receives null rather than an error
        // message.
        return null;
    }

    /**
     * A null from save means the rule passed validation and was inserted; any other text is
     * returned through buildFieldMessage as the failure reason.
     */
    @POST
    @Path(value = "add")
    @Produces("text/plain")
    public String addNew(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        Gson gson = new Gson();
        ClassifyBean_ bean_ = gson.fromJson(data, ClassifyBean_.class);
        ClassifyBean bean = new ClassifyBean(bean_);
        String msg = save(bean, true);
        if (msg == null) {
            return Message.buildSuccessMessage("新增成功");
        } else {
            return Message.buildFieldMessage(msg);
        }
    }

    /**
     * Same flow as add but with isAdd false, so the duplicate-name check is skipped; update then
     * uses the rule's name as its ID.
     */
    @POST
    @Path(value = "modify")
    @Produces("text/plain")
    public String update(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        Gson gson = new Gson();
        ClassifyBean_ bean_ = gson.fromJson(data, ClassifyBean_.class);
        ClassifyBean bean = new ClassifyBean(bean_);
        String msg = save(bean, false);
        if (msg == null) {
            return Message.buildSuccessMessage("更新成功");
        } else {
            return Message.buildFieldMessage(msg);
        }
    }

    /**
     * Builds a bean holding only name and location and hands it to delete; a null result means
     * success, and any exception is turned into an exception message.
     */
    @DELETE
    @Path(value = "delete")
    @Produces("text/plain")
    public String remove(@NotNull(message = "[name] param can not be null")
                         @Size(min = 1, message = "The size of [name] param must >= 1")
                         @QueryParam(value = "name") String name,
                         @NotNull(message = "[location] param can not be null")
                         @Size(min = 1, message = "The size of [location] param must >= 1")
                         @QueryParam(value = "location") String location) {
        try {
            ClassifyBean bean = new ClassifyBean();
            bean.setLocation(location);
            bean.setName(name);
            String s = delete(bean);
            if (null == s) {
                return Message.buildSuccessMessage("删除成功");
            } else {
                return Message.buildFieldMessage(s);
            }
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
    }

    /**
     * Returns null on success, otherwise the validation message or the text returned by add or
     * update.
     */
    public String save(ClassifyBean curObject, boolean isAdd) {
        String s = null;
        // Copies the extend data into the extends table before validation and persistence, because
        // add and update read the extend rows from getExtendsList.
        curObject.getExtendsList().setData(curObject.getExtend());
        curObject.getOptionalList().getData();
        s = validate(curObject, isAdd);
        if (s != null) {
            return s;
        }
        if (isAdd) {//add or modify
            s = add(curObject);
        } else {
            s = update(curObject);
        }
        if (s == null) {
            return null;
        }
        return s;
    }

    /**
     * Runs the bean's own checks first; on add only, it also rejects a name matching any stored
     * rule ignoring case, e.g. a new rule named pay when Pay already exists.
     */
    private String validate(ClassifyBean curObject, boolean isAdd) {
        String s;
        s = curObject.validate();
        if (s != null) {
            return s;
        } else if (isAdd) {
            for (ClassifyBean bean : ClassiedSvc.query(null)) {
                if (bean.getName().equalsIgnoreCase(curObject.getName())) {
                    s = "名称为：" + curObject.getName() + "的流水分类已存在！";
                    return s;
                }
            }
            return s;
        } else {
            return s;
        }
    }

    /**
     * Each stored rule is removed in turn; the results of remove are not inspected, so only an
     * exception from the query or the loop produces the failure message.
     */
    @DELETE
    @Path("clear")
    @Produces("text/plain")
    public String clear() {
        try {
            List<ClassifyBean> listBean = ClassiedSvc.query(null);
            if (listBean != null) {
                for (ClassifyBean cb : listBean) {
                    remove(cb.getName(), cb.getLocation());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return Message.buildFieldMessage("清空流水信息分类失败");
        }
        return Message.buildSuccessMessage("清空流水信息分类成功");
    }

    /**
     * Inserts the main rule row, then one extend row per DataObject, each tagged with the rule
     * name as its ID, all in one transaction. Returns null after commit and "false" after any
     * exception.
     */
    public static String add(ClassifyBean dataBean) {
        String sqlOpt = "insertClassifyOpt";
        String sqlExtends = "insertClassifyExtends";
        SqlSession session = null;
        DataTable optdata = dataBean.getOptionalList();
        DataTable entends = dataBean.getExtendsList();
        try {
            session = DAOFactoryApp.getInstance().newSqlSession();
            List<Param> data = optdata.getData();
            if (data != null) {
                // The three option checkboxes map onto flag fields as the strings true or false;
                // params with other names are ignored. E.g. a checked preFlowNo gives preflowno
                // "true".
                for (Param p : data) {
                    if (p.getName().equals("preFlowNo")) {
                        dataBean.setPreflowno(String.valueOf(p.isCheck()));
                    }
                    if (p.getName().equals("postFlowNo")) {
                        dataBean.setPostflowno(String.valueOf(p.isCheck()));
                    }
                    if (p.getName().equals("serviceFlow")) {
                        dataBean.setServiceflow(String.valueOf(p.isCheck()));
                    }
                }
            }
            // The flags must be set before this insert because it writes them from dataBean.
            session.insert(sqlOpt, dataBean);
            List<DataObject> dataExtends = entends.getData();
            for (DataObject obj : dataExtends) {
                obj.setID(dataBean.getName());
                session.insert(sqlExtends, obj);
            }
            session.commit();
            return null;
        } catch (Exception e) {
            session.rollback();
            if (log.isErrorEnabled()) {
                log.error(e.getMessage(), e);
                return "false";
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return "false";
    }


    /**
     * Updates the main row, deletes every existing extend row for the rule and inserts the current
     * ones, so the stored extends end up matching the request.
     */
    public static String update(ClassifyBean dataBean) {
        String result = null;
        String sqlOpt = "updateClassifyOpt";
        String delExtends = "deleteClassifyExtends";
        String addExtends = "insertClassifyExtends";
        SqlSession session = null;
        dataBean.setID(dataBean.getName());
        List<Param> params = dataBean.getOptionalList().getData();
        // Unlike add, any param not named preFlowNo or postFlowNo sets serviceflow.
        for (Param p : params) {
            if (p.getName().equals("preFlowNo")) {
                dataBean.setPreflowno(String.valueOf(p.isCheck()));
            } else if (p.getName().equals("postFlowNo")) {
                dataBean.setPostflowno(String.valueOf(p.isCheck()));
            } else {
                dataBean.setServiceflow(String.valueOf(p.isCheck()));
            }
        }
        try {
            session = DAOFactoryApp.getInstance().newSqlSession();
            session.update(sqlOpt, dataBean);
            // The delete runs before the inserts so that extend rows dropped from the request do
            // not remain.
            session.delete(delExtends, dataBean);
            List<DataObject> dataExtends = dataBean.getExtendsList().getData();
            for (DataObject obj : dataExtends) {
                obj.setID(dataBean.getName());
                session.insert(addExtends, obj);
            }
            session.commit();
        } catch (Exception e) {
            session.rollback();
            if (log.isErrorEnabled()) {
                log.error(e.getMessage(), e);
                result = "false";
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return result;
    }

    /**
     * Deletes the extend rows before the main rule row, both keyed by name only; the location set
     * by remove is not passed to either statement. Returns null on success or an error text after
     * rollback.
     */
    public static String delete(ClassifyBean bean) {
        String result = null;
        String sqlopt = "deleteClassifyOpt";
        String sqlextend = "deleteClassifyExtends";
        SqlSession session = null;
        try {
            session = DAOFactoryApp.getInstance().newSqlSession();
            session.delete(sqlextend, bean.getName());
            session.delete(sqlopt, bean.getName());
            session.commit();
        } catch (Exception e) {
            log.error("删除流水规则错误!");
            result = "删除流水规则发生异常!";
            log.error(e);
            try {
                session.rollback();
            } catch (Exception e1) {
                log.error(e1);
            }
            session.rollback();
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return result;
    }
}
