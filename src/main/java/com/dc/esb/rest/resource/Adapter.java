/*
 * Exposes adapter templates over REST under the "adapter" path: list, query, delete, detail, add
 * and update. Each request builds its own service and manager objects, so no state is shared
 * between calls. Add and update first check the name against the full template list. They then
 * convert the posted JSON AdapterModel into a template bean, persist it and call doNotify,
 * treating a non-null return as a failure message. getDetail builds the response model in the
 * other direction, from the stored template, the destination list parsed from it, and the
 * per-service parameters stored by adapter name.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.beans.BaseSvcParamBean;
import com.dc.esb.monitor.impls.service.AdapterTemplateSvc;
import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateBean;
import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateManager;
import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateMngBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.rest.model.AdapterAttribute;
import com.dc.esb.rest.model.AdapterModel;
import com.dc.esb.rest.model.AdapterParam;
import com.dc.esb.rest.util.JsonFormatTool;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

@Path("adapter")
public class Adapter {

    /**
     * Returns every template from AdapterTemplateMngBean, unfiltered, wrapped in a success
     * message.
     */
    @GET
    @Path("getAllAdapter")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAll() {
        AdapterTemplateMngBean mngbean = new AdapterTemplateMngBean();

        List<AdapterTemplateBean> templates = mngbean.getAll();
        return Message.buildSuccessMessage(templates);
    }

    /**
     * Query-by-example: the three parameters are copied into an AdapterTemplate and passed to
     * queryforAdapterTemplate. Each stored entity that comes back is converted to an
     * AdapterTemplateBean before it is serialized.
     */
    @GET
    @Path("getAdapter")
    @Produces(MediaType.TEXT_PLAIN)
    public String query(@NotNull(message = "[name] param can not be null") @QueryParam("name") String name,
                        @NotNull(message = "[type] param can not be null") @QueryParam("type") String type,
                        @NotNull(message = "[projectid] param can not be null") @QueryParam("projectid") String projectid) {
        AdapterTemplateSvc templateService = new AdapterTemplateSvc();
        AdapterTemplate queryObj = new AdapterTemplate();
        queryObj.setName(name);
        queryObj.setType(type);
        queryObj.setProjectid(projectid);
        List<AdapterTemplate> list = templateService.queryforAdapterTemplate(queryObj);
        List<AdapterTemplateBean> templates = new ArrayList<AdapterTemplateBean>();
        for (AdapterTemplate template : list) {
            templates.add(template.toAdapterTemplateBean());
        }
        return Message.buildSuccessMessage(templates);
    }

    /**
     * Deletes one or more templates named in a comma-separated list. For example, "a,b" deletes
     * "a", notifies, then deletes "b". The loop stops at the first failed delete and returns that
     * name with the service's message, so names deleted earlier in the list stay deleted.
     */
    @DELETE
    @Path("deleteAdapter")
    @Produces(MediaType.TEXT_PLAIN)
    public String removeAdapter(@NotNull(message = "[name] param can not be null") @Size(min = 1, message = "The size of [name] param must >= 1") @QueryParam("name") String name) {
        AdapterTemplateSvc templateService = new AdapterTemplateSvc();
        for (String n : name.split(",")) {
            AdapterTemplate temp = new AdapterTemplate();
            temp.setName(n);
            if (!templateService.delete(temp))
                return Message.buildFieldMessage("删除适配流程[" + n + "]失败," + templateService.getMessage());
            // The notification is sent for each name right after its own delete succeeds, before
            // the next name is processed.
            templateService._doNotify(temp);
        }
        return Message.buildSuccessMessage("删除适配流程成功");
    }

    /**
     * projectid is optional here and is passed through as-is to getDetail. A null model means the
     * template was not found.
     */
    @GET
    @Path("getAdapterDetail")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAdapterDetail(@NotNull(message = "[name] param can not be null") @QueryParam("name") String name,
                                   @QueryParam("projectid") String projectid) {
        AdapterModel model = getDetail(name, projectid);
        if (model == null) {
            return Message.buildFieldMessage("名称为[" + name + "]的适配流程不存在");
        }
        // Only @Expose-annotated fields of AdapterModel are serialized. HTML escaping is off, so
        // characters such as < and & stay literal. The pretty-printed JSON is then re-indented
        // with tabs.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().disableHtmlEscaping().create();
        return JsonFormatTool.formatJson(gson.toJson(model), "\t");
    }

    /**
     * Creates a template from the JSON in the form field "data". The create is refused if any
     * existing template has exactly the same, case-sensitive name.
     */
    @POST
    @Path("addAdapter")
    @Produces(MediaType.TEXT_PLAIN)
    public String addNew(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        AdapterTemplateMngBean mngbean = new AdapterTemplateMngBean();
        Gson gson = new Gson();

        AdapterModel model = gson.fromJson(data, AdapterModel.class);

        List<AdapterTemplateBean> templates = mngbean.getAll();
        for (AdapterTemplateBean t : templates) {
            if (t.getName().equals(model.getName())) {
                return Message.buildFieldMessage("名称为[" + t.getName() + "]的适配流程已存在");
            }
        }
        AdapterTemplateBean g = null;
        try {
            // Conversion errors from the model are returned as an exception message before
            // anything is stored.
            g = model.toAdapterTemplateBean();
            g.setRemark("");
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
        AdapterTemplateSvc templateService = new AdapterTemplateSvc();
        // toAdapterTemplate is called separately for the add and for the notification, so each
        // call gets its own converted object. If doNotify returns a message, that message is
        // returned as a failure even though the add has already been stored.
        if (templateService.add(g.toAdapterTemplate())) {
            String msg = templateService.doNotify(g.toAdapterTemplate());
            if (msg != null) {
                return Message.buildFieldMessage(msg);
            }
            return Message.buildSuccessMessage("新增适配流程成功");
        }
        return Message.buildFieldMessage("新增适配流程失败");
    }

    /**
     * Mirrors addNew but requires the name to already exist. The match is exact and case-sensitive
     * against the full list. Persistence goes through update instead of add.
     */
    @POST
    @Path("updateAdapter")
    @Produces(MediaType.TEXT_PLAIN)
    public String modifyAdapter(@NotNull(message = "[data] param can not be null") @FormParam("data") String data) {
        AdapterTemplateMngBean mngbean = new AdapterTemplateMngBean();
        Gson gson = new Gson();

        AdapterModel model = gson.fromJson(data, AdapterModel.class);
        List<AdapterTemplateBean> templates = mngbean.getAll();
        boolean flag = false;
        for (AdapterTemplateBean t : templates) {
            if (t.getName().equals(model.getName())) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            return Message.buildFieldMessage("名称为[" + model.getName() + "]的适配流程不存在");
        }
        AdapterTemplateBean g = null;
        try {
            g = model.toAdapterTemplateBean();
            g.setRemark("");
        } catch (Exception e) {
            return Message.buildExceptionMessage(e);
        }
        AdapterTemplateSvc templateService = new AdapterTemplateSvc();
        if (templateService.update(g.toAdapterTemplate())) {
            String msg = templateService.doNotify(g.toAdapterTemplate());
            if (msg != null) {
                return Message.buildFieldMessage(msg);
            }
            return Message.buildSuccessMessage("更新适配流程成功");
        }
        return Message.buildFieldMessage("更新适配流程失败");
    }

    /**
     * Returns null when no template matches the name and projectid, or when its bean conversion
     * yields null. Otherwise it fills the name, type, rule ids and protocol flag, then builds one
     * flow entry for each destination service.
     */
    protected AdapterModel getDetail(String name, String projectid) {
        AdapterModel model = new AdapterModel();
        AdapterTemplate temp = new AdapterTemplateSvc().query(name, projectid);
        if (temp == null) {
            return null;
        }
        AdapterTemplateBean curObject = temp.toAdapterTemplateBean();
        if (curObject == null) {
            return null;
        }
        model.setName(curObject.getName());
        model.setType(curObject.getType());
        model.setIdentifyRuleid(curObject.getIdentifyRuleid());
        model.setJorunalClassifyid(curObject.getJorunalClassifyid());
        model.setProtocolAdapter(curObject.isProtocolAdapter());
        List<AdapterParam> flow = new ArrayList<>();
        List<AdapterAttribute> attribute = new ArrayList<>();
        // The flow list is attached before it is filled, so entries added in the loop below appear
        // in the model.
        model.setFlow(flow);

        AdapterTemplateManager mng = new AdapterTemplateManager();
        AdapterTemplate template = curObject.toAdapterTemplate();
        // parseTemplate turns the stored template into an AdaptorConfig. Its destination list
        // gives the flow steps in order.
        AdaptorConfig curAdaptorConfig = mng.parseTemplate(template, null);
        curAdaptorConfig.setProAdp(template.isProAdpter());
        // Service-level parameters are looked up by adapter name only, with projectid not applied.
        // The result is a map keyed by service name.
        Map<String, List<Param>> bsp = new AdapterTemplateSvc().queryBsvcParam(new BaseSvcParamBean(name, null));
        List<Service> sl = curAdaptorConfig.getDestList();
        for (Service sc : sl) {
            AdapterParam adapterParam = new AdapterParam();
            flow.add(adapterParam);
            String sn = sc.getName();
            adapterParam.setId(sn);
            adapterParam.setAdapterType(sc.getAdapterType());
            adapterParam.setForcedExec(sc.isForcible());

            // A service with no entry in the map gets an empty list. Its AdapterParam therefore
            // never has setAttribute called.
            List<Param> params = bsp.get(sn) == null ? new ArrayList<>() : bsp.get(sn);
            List<AdapterAttribute> attr = new ArrayList<>();

            for (Param p : params) {
                AdapterAttribute at = new AdapterAttribute();
                at.setKey(p.getName());
                at.setValue(p.getValue());
                attr.add(at);
                // The same list is set on every pass, so the effect is one setAttribute call
                // holding all of the service's parameters.
                adapterParam.setAttribute(attr);
            }
        }
        // The model-level attribute list is attached only when the template has at least one
        // adapter parameter. Otherwise the model's attribute is left unset.
        List<Param> params = curObject.getAdapterParam();
        if (params != null && params.size() > 0) {
            model.setAttribute(attribute);
            for (Param p : params) {
                AdapterAttribute at = new AdapterAttribute();
                attribute.add(at);
                at.setOwner(p.getDescription());
                at.setKey(p.getName());
                at.setValue(p.getValue());
                // A parameter whose value is "BIGFILE" carries its content in getAdvance(),
                // decoded as UTF-8. A decoding failure is printed and the content stays unset.
                if ("BIGFILE".equals(p.getValue())) {
                    try {
                        at.setContent(new String(p.getAdvance(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return model;
    }


}
