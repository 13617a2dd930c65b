/*
 * Serves REST endpoints under "topicManage" that query, add, update and delete topics, each
 * answering with a Message string. Queries, adds and updates go through TopicSvc static methods
 * using TopicBean. Delete reads the topic table through DBProcessHelper to collect matching ids
 * and then removes them through a TopicSvc instance. Input passes through several layers in turn:
 * parameter annotations, explicit checks on redelivery, dynamic and identifier,
 * TopicBean.validate, and, for adds, name and service uniqueness. Input problems return warn
 * messages, service errors return field messages, and the rest return success.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.TopicBean;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.service.TopicSvc;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.rest.util.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;

@Path("topicManage")
public class TopicManage {
    @GET
    @Path("getTopic")
    @Produces(MediaType.TEXT_PLAIN)
    public String getTopic(@NotNull(message = "[name] name can not be null") @QueryParam("name") String name,
                            @QueryParam("service") String service, @QueryParam("publisher") String publisher,
                            @QueryParam("subscriber") String subscriber, @QueryParam("status") String status) {
        // Every query parameter is copied into one bean, which TopicSvc.query receives as its
        // filter.
        TopicBean queryBean = new TopicBean();
        queryBean.setName(name);
        queryBean.setService(service);
        queryBean.setPublisher(publisher);
        queryBean.setSubscriber(subscriber);
        queryBean.setStatus(status);

        List<TopicBean> dataBeanList = new ArrayList<TopicBean>();
        // The list allocated above is replaced by the query result.
        dataBeanList = TopicSvc.query(queryBean);
        return Message.buildSuccessMessage(dataBeanList);
    }

    @GET
    @Path("getAllTopic")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAllTopic() {
        // Passing null to TopicSvc.query fetches every topic; addTopic and updateTopic use the
        // same call to get the full list.
        List<TopicBean> dataBeanList = TopicSvc.query(null);
        return Message.buildSuccessMessage(dataBeanList);
    }

    @POST
    @Path("addTopic")
    @Produces(MediaType.TEXT_PLAIN)
    public String addTopic(@NotNull(message = "[name] name can not be null") @FormParam("name") @Size(min = 1, max = 20, message = "The size of [name] param must between 1 and 20") String name,
                           @NotNull(message = "[service] param can not be null") @FormParam("service") String service,
                           @NotNull(message = "[callback] param can not be null") @FormParam("callback") String callback,
                           @NotNull(message = "[publisher] param can not be null") @FormParam("publisher") String publisher,
                           @NotNull(message = "[subscriber] param can not be null") @FormParam("subscriber") String subscriber,
                           @NotNull(message = "[redelivery] param can not be null") @FormParam("redelivery") String redelivery,
                           @DefaultValue("3") @FormParam("retry") String retry, @FormParam("interval") String interval,
                           @DefaultValue("0") @FormParam("status") String status,
                           @DefaultValue("524288") @FormParam("maxlen") String maxlen,
                           @DefaultValue("1") @FormParam("dynamic") String dynamic, @FormParam("identifier") String identifier) {


        TopicBean topicBean = new TopicBean();
        topicBean.setName(name);
        topicBean.setService(service);
        topicBean.setCallback(callback);
        topicBean.setPublisher(publisher);
        topicBean.setSubscriber(subscriber);
        // Only "0" or "1" passes; any other value, including empty, returns a warning before the
        // bean is used further. "1" turns redelivery on and clears retry and interval to empty
        // strings. "0" keeps them, with empty values falling back to "3" and "60". For example,
        // redelivery=0 with retry="" and no interval stores retry "3" and interval "60".
        if ("0" == redelivery || "1" == redelivery || "0".equals(redelivery) || "1".equals(redelivery)) {
            if (!StringUtils.isEmpty(redelivery) && !"0".equals(redelivery)) {
                if ("1".equals(redelivery)) {
                    topicBean.setRedelivery(redelivery);
                    topicBean.setRetry("");
                    topicBean.setInterval("");
                }
            } else {
                topicBean.setRedelivery("0");
                if (StringUtils.isEmpty(retry)) {
                    topicBean.setRetry("3");
                } else {
                    topicBean.setRetry(retry);
                }
                if (StringUtils.isEmpty(interval)) {
                    topicBean.setInterval("60");
                } else {
                    topicBean.setInterval(interval);
                }
            }
        } else {
            return Message.buildWarnMessage("[redelivery] param must one of 0|1");
        }
        topicBean.setStatus(status);
        topicBean.setMaxlen(maxlen);
        topicBean.setDynamic(dynamic);

        // Only dynamic "0" needs an identifier, and it must be one of the names from
        // ServiceUtil.getBaseServices(); other dynamic values leave identifier unset.
        if ("0".equals(dynamic)) {
            if (Util.isNull(identifier)) {
                return Message.buildWarnMessage("[identifier] param can not be null");
            }
            List<String> svcs = ServiceUtil.getBaseServices();
            if (!svcs.contains(identifier)) {
                return Message.buildWarnMessage("[identifier]识别服务非法");
            }
            topicBean.setIdentifier(identifier);
        }

        List<TopicBean> dataBeanList = new ArrayList<TopicBean>();
        // The full list is fetched before validation but is only used by the duplicate-name loop
        // below.
        dataBeanList = TopicSvc.query(null);

        String s = topicBean.validate();
        if (s != null) {
            return Message.buildWarnMessage(s);
        }

        // Names are compared case-insensitively, so an existing "Orders" blocks adding "orders".
        for (TopicBean bean : dataBeanList) {
            if (bean.getName().equalsIgnoreCase(topicBean.getName())) {
                s = "名称为：" + topicBean.getName() + "的主题已存在！";
                return Message.buildWarnMessage(s);
            }
        }

        // A false result from TopicSvc.check means the service already has a topic; each service
        // may have at most one.
        if (!TopicSvc.check(service)) {
            return Message.buildWarnMessage("已经存在服务【" + topicBean.getService() + "】对应的主题，同一个服务不能同时配置多个主题！");
        }

        // TopicSvc.add returns null on success, otherwise an error text sent back as a field
        // message.
        String error = TopicSvc.add(topicBean);
        if (error == null) {
            return Message.buildSuccessMessage("新增成功");
        } else {
            return Message.buildFieldMessage(error);
        }
    }

    /**
     * Applies a partial update to an existing topic found by exact, case-sensitive name.
     * Parameters that arrive empty leave the stored value unchanged.
     */
    @POST
    @Path("updateTopic")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateTopic(@NotNull(message = "[name] name can not be null") @FormParam("name") String name,
                              @NotNull(message = "[service] param can not be null") @FormParam("service") String service,
                              @NotNull(message = "[callback] param can not be null") @FormParam("callback") String callback,
                              @NotNull(message = "[publisher] param can not be null") @FormParam("publisher") String publisher,
                              @NotNull(message = "[subscriber] param can not be null") @FormParam("subscriber") String subscriber,
                              @NotNull(message = "[redelivery] param can not be null") @FormParam("redelivery") String redelivery,
                              @DefaultValue("3") @FormParam("retry") String retry, @FormParam("interval") String interval,
                              @DefaultValue("0") @FormParam("status") String status,
                              @DefaultValue("524288") @FormParam("maxlen") String maxlen,
                              @DefaultValue("1") @FormParam("dynamic") String dynamic, @FormParam("identifier") String identifier) {
        TopicBean topicBean = null;

        List<TopicBean> dataBeanList = new ArrayList<TopicBean>();
        dataBeanList = TopicSvc.query(null);
        String s = null;
        // There is no break, so if several topics share the name, the last one in the list is
        // used.
        for (TopicBean bean : dataBeanList) {
            if (bean.getName().equals(name)) {
                topicBean = bean;
            }
        }
        if (null == topicBean) {
            s = "名称为：" + name + "的主题不存在！";
            return Message.buildWarnMessage(s);
        }

        if (!StringUtils.isEmpty(service)) {
            topicBean.setService(service);
        }
        if (!StringUtils.isEmpty(callback)) {
            topicBean.setCallback(callback);
        }
        if (!StringUtils.isEmpty(publisher)) {
            topicBean.setPublisher(publisher);
        }
        if (!StringUtils.isEmpty(subscriber)) {
            topicBean.setSubscriber(subscriber);
        }
        // The same 0|1 rule as addTopic, but retry and interval are neither defaulted nor cleared
        // here.
        if ("0" == redelivery || "1" == redelivery || "0".equals(redelivery) || "1".equals(redelivery)) {
            if (!StringUtils.isEmpty(redelivery)) {
                topicBean.setRedelivery(redelivery);
            }
        } else {
            return Message.buildWarnMessage("[redelivery] param must one of 0|1");
        }
        // Because of the @DefaultValue annotations, leaving out retry, status, maxlen or dynamic
        // sends "3", "0", "524288" or "1", which are non-empty and so overwrite the stored values.
        if (!StringUtils.isEmpty(retry)) {
            topicBean.setRetry(retry);
        }
        if (!StringUtils.isEmpty(interval)) {
            topicBean.setInterval(interval);
        }
        if (!StringUtils.isEmpty(status)) {
            topicBean.setStatus(status);
        }
        if (!StringUtils.isEmpty(maxlen)) {
            topicBean.setMaxlen(maxlen);
        }
        if (!StringUtils.isEmpty(dynamic)) {
            // The identifier is checked and stored only when dynamic is "0"; the dynamic value
            // itself is set after that check passes.
            if ("0".equals(dynamic)) {
                if (Util.isNull(identifier)) {
                    return Message.buildWarnMessage("[identifier] param can not be null");
                }
                List<String> svcs = ServiceUtil.getBaseServices();
                if (!svcs.contains(identifier)) {
                    return Message.buildWarnMessage("识别服务非法");
                }
                topicBean.setIdentifier(identifier);
            }

            topicBean.setDynamic(dynamic);
        }

        // Validation runs on the merged bean, after every change above has been applied.
        s = topicBean.validate();
        if (s != null) {
            return Message.buildWarnMessage(s);
        }

        if (!TopicSvc.check(service)) {
        }

        // TopicSvc.update returns null on success, otherwise an error text.
        String error = TopicSvc.update(topicBean);
        if (error == null) {
            return Message.buildSuccessMessage("更新成功");
        } else {
            return Message.buildFieldMessage(error);
        }
    }

    /**
     * Takes one id or a comma-separated list of ids, matched as exact strings against the topic_id
     * column.
     */
    @DELETE
    @Path("deleteTopic")
    @Produces(MediaType.TEXT_PLAIN)
    public String deleteTopic(@NotNull(message = "[topicId] name can not be null") @QueryParam("topicId") String topicId) {

        TopicSvc svc = new TopicSvc();
        String sql = "select * from topic";
        DBProcessHelper dbPH = new DBProcessHelper();
        List<TopicBean> removeList = new ArrayList<TopicBean>();

        try {
            List<Map<String, String>> ret = dbPH.query(sql);

            for (Map<String, String> map : ret) {

                String name_ = String.valueOf(map.get("topic_id"));

                for (String n : topicId.split(",")) {
                    if (name_.equals(n)) {
                        // The bean carries only the id, which is all this delete path sets.
                        TopicBean topic = new TopicBean();
                        topic.setId(name_);
                        removeList.add(topic);
                    }
                }

            }
            // The request fails only when no id matched; ids with no row are skipped silently.
            if (removeList.size() == 0) {
                return Message.buildFieldMessage("指定删除的数据不存在");
            }

            String msg = null;
            // Every matched topic is passed to delete, even after an earlier one has failed.
            for (TopicBean topBean_ : removeList) {
                String deleteMsg = svc.delete(topBean_);
                if (msg == null) {
                    msg = deleteMsg;
                }
            }
            // The first failed delete's message decides the reply; later results do not replace it.
            if (msg == null) {
                return Message.buildSuccessMessage("删除成功");
            } else {
                return Message.buildFieldMessage(msg);
            }
        } catch (Exception e) {
            // Any exception becomes an exception message, and deletes that finished before it are
            // not undone here.
            return Message.buildExceptionMessage(e);
        }
    }
}
