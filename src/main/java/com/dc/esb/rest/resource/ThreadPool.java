/*
 * Serves REST endpoints under "threadPool" that list, filter, add, delete and update thread pool
 * definitions, and answers each call with a text message built by Message. Reads query the
 * threadpool table directly through DBProcessHelper and turn each row into a ThreadPoolBean.
 * Writes go through ThreadPoolSvc, whose methods return null on success or an error message
 * string. Each method creates its own helper and service objects, so nothing is shared between
 * requests.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.threadPoolMng.ThreadPoolBean;
import com.dc.esb.monitor.view.threadPoolMng.ThreadPoolSvc;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("threadPool")
public class ThreadPool {

    /**
     * Returns every row of the threadpool table as ThreadPoolBeans, in the order the query yields
     * them.
     */
    @GET
    @Path("getAllThreadPool")
    @Produces(MediaType.TEXT_PLAIN)
    public String queryAll() {

        List<ThreadPoolBean> list = new ArrayList<ThreadPoolBean>();
        String sql = "select * from threadpool";
        DBProcessHelper dbPH = new DBProcessHelper();
        try {
            List<Map<String, String>> ret = dbPH.query(sql);

            for (Map<String, String> map : ret) {
                // Map.get gives a String, so String.valueOf resolves to valueOf(Object); a missing
                // column becomes the text "null" rather than a null field.
                String maxNum = String.valueOf(map.get("maxnum"));
                String corNum = String.valueOf(map.get("cornum"));
                String taskQueNum = String.valueOf(map.get("taskquenum"));
                String maxIdleTime = String.valueOf(map.get("maxidletime"));
                String name = String.valueOf(map.get("name"));
                String timeUnit = String.valueOf(map.get("timeunit"));

                list.add(new ThreadPoolBean(maxNum, corNum, taskQueNum, maxIdleTime, name, timeUnit));
            }
        } catch (DBException e) {
            // A DBException turns the whole reply into an exception message, and any beans built
            // before the failure are dropped.
            return Message.buildExceptionMessage(e);
        }
        return Message.buildSuccessMessage(list);
    }

    /**
     * Unlike queryAll, this loads every row and filters in memory rather than in SQL.
     */
    @GET
    @Path("getThreadPool")
    @Produces(MediaType.TEXT_PLAIN)
    public String query(@NotNull(message = "[name] param can not be null") @QueryParam("name") String name) {
        List<ThreadPoolBean> result = new ArrayList<ThreadPoolBean>();
        String sql="select * from threadpool";
        DBProcessHelper dbPH = new DBProcessHelper();
        try {
            List<Map<String, String>> ret =dbPH.query(sql);

            for (Map<String, String> map : ret) {

                String name_ = String.valueOf(map.get("name"));

                // A row is kept only when Util.like accepts its stored name against the request
                // parameter; the bean keeps the stored name_, not the parameter.
                if (Util.like(name_, name)) {
                    String maxNum = String.valueOf(map.get("maxnum"));
                    String corNum = String.valueOf(map.get("cornum"));
                    String taskQueNum = String.valueOf(map.get("taskquenum"));
                    String maxIdleTime = String.valueOf(map.get("maxidletime"));
                    String timeUnit = String.valueOf(map.get("timeunit"));
                    result.add(new ThreadPoolBean(maxNum, corNum, taskQueNum, maxIdleTime, name_, timeUnit));
                }
            }
        } catch (DBException e) {
            return Message.buildExceptionMessage(e);
        }
        return Message.buildSuccessMessage(result);
    }

    /**
     * The annotations declare the limits, such as a name of 1 to 20 characters, pool sizes 1 to
     * 65535, and a timeUnit from a fixed set of four TimeUnit names.
     */
    @POST
    @Path("addThreadPool")
    @Produces(MediaType.TEXT_PLAIN)
    public String addNew(@NotNull(message = "[name] param can not be null") @Size(min = 1, max = 20, message = "The size of [name] param must between 1 and 20") @FormParam("name") String name,
                         @NotNull(message = "[maxNum] param can not be null") @Min(value = 1, message = "[maxNum] param must >= 1") @Max(value = 65535, message = "[maxNum] param must <= 65535") @FormParam("maxNum") String maxNum,
                         @NotNull(message = "[corNum] param can not be null") @Min(value = 1, message = "[corNum] param must >= 1") @Max(value = 65535, message = "[corNum] param must <= 65535")@FormParam("corNum") String corNum,
                         @NotNull(message = "[taskQueNum] param can not be null") @Min(value = 1, message = "[taskQueNum] param must >= 1") @Max(value = 2147483647, message = "[taskQueNum] param must <= 2147483647") @FormParam("taskQueNum") String taskQueNum,
                         @NotNull(message = "[maxIdleTime] param can not be null") @Min(value = 1, message = "[maxIdleTime] param must >= 1") @Max(value = 65535, message = "[maxIdleTime] param must <= 65535")@FormParam("maxIdleTime") String maxIdleTime,
                         @NotNull(message = "[timeUnit] param can not be null") @Pattern(regexp = "(SECONDS|NANOSECONDS|MICROSECONDS|MILLISECONDS)", message = "[timeUnit] param must one of SECONDS|NANOSECONDS|MICROSECONDS|MILLISECONDS") @FormParam("timeUnit") String timeUnit) {

        ThreadPoolSvc svc = new ThreadPoolSvc();
        String msg = null;

        ThreadPoolBean curObject = new ThreadPoolBean(maxNum, corNum, taskQueNum, maxIdleTime, name, timeUnit);

        // The bean's own validate runs first, and a non-null message returns before addData is
        // called, so nothing is written.
        msg = curObject.validate();
        if (msg != null) {
            return Message.buildFieldMessage(msg);
        }

        // A null result from addData is the only success path; any other string goes back as a
        // field message.
        msg = svc.addData(curObject);
        if (msg == null) {
            return Message.buildSuccessMessage("新增成功");
        } else {
            return Message.buildFieldMessage(msg);
        }
    }

    /**
     * Takes one name or a comma-separated list, e.g. "a,b" selects rows named a and b.
     */
    @DELETE
    @Path("deleteThreadPool")
    @Produces(MediaType.TEXT_PLAIN)
    public String del(@NotNull(message = "[name] param can not be null") @Size(min = 1, message = "The size of [name] param must >= 1")  @QueryParam("name") String name) {

        ThreadPoolSvc svc = new ThreadPoolSvc();
        String sql="select * from threadpool";
        DBProcessHelper dbPH = new DBProcessHelper();
        List<ThreadPoolBean> removeList = new ArrayList<ThreadPoolBean>();

        try {
            List<Map<String, String>> ret =dbPH.query(sql);

            for (Map<String, String> map : ret) {

                String name_ = String.valueOf(map.get("name"));

                for (String n : name.split(",")) {
                    // The match is exact and case-sensitive, with no trimming, so "a, b" looks for
                    // " b". A name listed twice, as in "a,a", adds that row to removeList twice.
                    if (name_.equals(n)) {
                        String maxNum = String.valueOf(map.get("maxnum"));
                        String corNum = String.valueOf(map.get("cornum"));
                        String taskQueNum = String.valueOf(map.get("taskquenum"));
                        String maxIdleTime = String.valueOf(map.get("maxidletime"));
                        String timeUnit = String.valueOf(map.get("timeunit"));
                        removeList.add(new ThreadPoolBean(maxNum, corNum, taskQueNum, maxIdleTime, name_, timeUnit));
                    }
                }
            }


            // The request fails only when no name matched; names that match no row are skipped
            // silently as long as at least one matched.
            if (removeList.size() == 0) {
                return Message.buildFieldMessage("指定删除的数据不存在");
            }

            String msg = svc.deletaData(removeList);
            if (msg == null) {
                return Message.buildSuccessMessage("删除成功");
            } else {
                return Message.buildFieldMessage(msg);
            }

        } catch (Exception e) {
            // Catches any Exception, including failures from deletaData, whereas the query methods
            // catch only DBException.
            return Message.buildExceptionMessage(e);
        }
    }

    /**
     * Only maxNum, corNum and maxIdleTime can change; taskQueNum and timeUnit keep their stored
     * values.
     */
    @POST
    @Path("updateThreadPool")
    @Produces(MediaType.TEXT_PLAIN)
    public String update(@NotNull(message = "[name] param can not be null") @Size(min = 1, max = 20, message = "The size of [name] param must between 1 and 20")  @FormParam("name") String name,
                         @NotNull(message = "[maxNum] param can not be null") @Min(value = 1, message = "[maxNum] param must >= 1") @Max(value = 65535, message = "[maxNum] param must <= 65535") @FormParam("maxNum") String maxNum,
                         @NotNull(message = "[corNum] param can not be null") @Min(value = 1, message = "[corNum] param must >= 1") @Max(value = 65535, message = "[corNum] param must <= 65535") @FormParam("corNum") String corNum,
                         @NotNull(message = "[maxIdleTime] param can not be null") @Min(value = 1, message = "[maxIdleTime] param must >= 1") @Max(value = 65535, message = "[maxIdleTime] param must <= 65535")@FormParam("maxIdleTime") String maxIdleTime) {


        ThreadPoolSvc svc = new ThreadPoolSvc();
        // The existing pool is located through the service's full list, not through a direct
        // query.
        List<ThreadPoolBean> tempList = svc.getAllData();

        ThreadPoolBean curObject = null;
        boolean isExist = false;
        for (ThreadPoolBean tpb : tempList) {
            // The name match is exact and case-sensitive, and the break keeps the first match.
            if (tpb.getName().equals(name)) {
                curObject = tpb;
                isExist = true;
                break;
            }
        }

        // isExist is true exactly when curObject was found, so the setters below never see null.
        if (!isExist) {
            return Message.buildFieldMessage("线程池名称对应的信息不存在");
        }

        String msg = null;

        // These setters change the bean returned by getAllData in place, before validation checks
        // the new combination.
        curObject.setMaxNum(maxNum);
        curObject.setCorNum(corNum);
        curObject.setMaxIdleTime(maxIdleTime);

        msg = curObject.validate();
        if (msg != null) {
            return Message.buildFieldMessage(msg);
        }

        // The modified bean is saved through addData, the same call addNew uses.
        msg = svc.addData(curObject);
        if (msg == null) {
            return Message.buildSuccessMessage("更新[ "+ name + " ]成功");
        } else {
            return Message.buildFieldMessage(msg);
        }
    }

}
