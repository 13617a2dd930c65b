/*
 * Builds AdaptorConfig objects from stored adapter templates or adapter data, and lists template
 * names for selection boxes. DataAdapterBean parses a template's adapters text into the
 * destination services. The source list comes from SvcMngAdaptor, using channel services for IN
 * and business services for OUT. In adapter text the literal "default" stands for the target
 * service and is replaced when a real service name is given.
 */
package com.dc.esb.monitor.view.adapterTmpMng;

import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.service.AdapterTemplateSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.util.DataAdapterBeanUtil;
import com.dc.esb.monitor.impls.util.ServiceQueryUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.serviceMng.Service;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

public class AdapterTemplateManager {
    public static String OUT = "OUT";
    public static String IN = "IN";

    public static String DEFAULT_SERVICE = "default";

    public Service consumerClientService;

    /**
     * The looked-up service replaces the one built here and is shared by the methods that build IN
     * configs.
     */
    public AdapterTemplateManager() {
        consumerClientService = new Service("ConsumerClientService", "BASE");
        consumerClientService = ServiceQueryUtil.getServiceInfo(consumerClientService);
    }

    /**
     * This is the fallback when no stored template is found. IN gets the consumer client service,
     * OUT gets a "default" placeholder of adapter type OTHER, and any other type gets an empty
     * list, which is serialized to adapter text.
     */
    public AdapterTemplate getDefaultTemplate(String name, String type) {
        AdapterTemplate template = new AdapterTemplate();
        template.setType(type);
        template.setName(name);
        List<Service> dataAdapter = new ArrayList<Service>();
        if (IN.equalsIgnoreCase(type)) {
            dataAdapter.add(consumerClientService);
        } else if (OUT.equalsIgnoreCase(type)) {
            Service temp = new Service(DEFAULT_SERVICE);
            temp.setAdapterType("OTHER");
            dataAdapter.add(temp);
        }
        DataAdapterBean bean = new DataAdapterBean("", dataAdapter, type);
        template.setAdapters(bean.getDataAdapterContents());
        return template;
    }

    /**
     * Types match case-insensitively; a type that is neither IN nor OUT leaves the source and
     * required lists empty.
     */
    public AdaptorConfig parseTemplate(AdapterTemplate template, String defaultService) {
        List<Service> srcList = new ArrayList<Service>();
        List<Service> descList = new ArrayList<Service>();
        List<Service> reqList = new ArrayList<Service>();
        String adapters = template.getAdapters();
        SvcMngAdaptor serviceAdaptor = new SvcMngAdaptor();
        if (IN.equalsIgnoreCase(template.getType())) {
            srcList = serviceAdaptor.getChannelAdaptorServices();
            reqList.add(consumerClientService);
        } else if (OUT.equalsIgnoreCase(template.getType())) {
            srcList = serviceAdaptor.getBussAdaptorServices();
            if (Util.isNull(defaultService)) {
                Service temp = new Service(DEFAULT_SERVICE);
                temp.setAdapterType("OTHER");
                reqList.add(temp);
            } else {
                adapters = adapters.replaceAll(DEFAULT_SERVICE, defaultService);
                reqList.add(new Service(defaultService));
            }
        }

        DataAdapterBean bean = new DataAdapterBean("", template.getType(), adapters);
        descList = bean.getDataAdapter();
        AdaptorConfig ac = new AdaptorConfig(descList, srcList, reqList, template.getAdapterParam());
        ac.setIdentifyRuleID(template.getIdentifyRuleid());
        return ac;
    }

    /**
     * The template is looked up by name only, with null as the second argument; a blank name or a
     * failed lookup falls back to the default template for the type.
     */
    public AdaptorConfig getAdaptorConfig(String name, String type, String defaultService) {
        AdapterTemplate template = null;
        AdapterTemplate query = new AdapterTemplate();
        query.setName(name);
        query.setType(type);
        if (!Util.isNull(name)) {
            AdapterTemplateSvc templateService = new AdapterTemplateSvc();
            template = templateService.query(name, null);
        }
        if (template == null) {
            template = getDefaultTemplate(name, type);
        }
        return parseTemplate(template, defaultService);

    }

    /**
     * The bean's own ID serves as the default service, so "default" in its template is rewritten
     * to that ID.
     */
    public AdaptorConfig getAdaptorConfig(DataAdapterBean bean) {
        return getAdaptorConfig(bean.getAdapterTemplate(), bean.getAdapterType(), bean.getDataAdapterID());
    }

    /**
     * The given services are serialized to adapter text and parsed back, so "default" is
     * substituted with requiredService here too.
     */
    public AdaptorConfig getAdaptorConfig(String type, String requiredService, List<Service> descServices) {
        AdapterTemplate template = new AdapterTemplate();
        template.setName("");
        template.setType(type);
        DataAdapterBean bean = new DataAdapterBean("", descServices, type);
        template.setAdapters(bean.getDataAdapterContents());
        return parseTemplate(template, requiredService);
    }

    /**
     * This works from stored adapter data rather than a template, so the result carries no
     * parameters or identify rule.
     */
    public AdaptorConfig getAdaptorConfig(String name, String type) {
        List<Service> srcList = new ArrayList<Service>();
        List<Service> descList = new ArrayList<Service>();
        List<Service> reqList = new ArrayList<Service>();
        // OUT is compared case-sensitively here, so any other value, including "out", reads from
        // the current IN location.
        String location = OUT.equals(type) ? GlobalParam.getInstance().getCurOutLoc() : GlobalParam.getInstance().getCurInLoc();
        DataAdapterBean bean = DataAdapterBeanUtil.getBeanByID(name, location);
        // With no stored bean, IN seeds the consumer client service, and OUT copies the adapters
        // of the "default_service" template if it exists.
        if (bean == null) {
            bean = new DataAdapterBean(name, descList, type);
            if (IN.equalsIgnoreCase(bean.getAdapterType())) {
                reqList.add(consumerClientService);
                descList.add(consumerClientService);
            } else if (OUT.equalsIgnoreCase(bean.getAdapterType())) {
                AdapterTemplateSvc templateService = new AdapterTemplateSvc();
                AdapterTemplate template = templateService.query("default_service", null);
                DataAdapterBean bean1 = null;
                if (template != null) {
                    bean1 = new DataAdapterBean("", template.getType(), template.getAdapters());
                    bean.setDataAdapter(bean1.getDataAdapter());
                }
            }
        }
        SvcMngAdaptor serviceAdaptor = new SvcMngAdaptor();
        if (IN.equalsIgnoreCase(bean.getAdapterType())) {
            srcList = serviceAdaptor.getChannelAdaptorServices();
            reqList.add(consumerClientService);
        } else if (OUT.equalsIgnoreCase(bean.getAdapterType())) {
            srcList = serviceAdaptor.getBussAdaptorServices();
            reqList.add(new Service(name));
        }
        descList = bean.getDataAdapter();
        return new AdaptorConfig(descList, srcList, reqList);
    }

    /**
     * The leading blank item lets the choice stay empty. Only non-protocol templates are listed,
     * each name serving as both value and label.
     */
    public List<SelectItem> getTemplateOptions(String type) {
        AdapterTemplate query = new AdapterTemplate();

        query.setType(type);
        query.setProAdpter(false);

        AdapterTemplateSvc templateService = new AdapterTemplateSvc();
        List<AdapterTemplate> list = templateService.query(query);
        List<SelectItem> selectItems = new ArrayList<SelectItem>(5);
        selectItems.add(new SelectItem("", ""));
        for (AdapterTemplate temp : list) {
            selectItems.add(new SelectItem(temp.getName(), temp.getName()));
        }
        return selectItems;

    }
    /**
     * Like getTemplateOptions but filtered by proAdp and without the blank entry.
     */
    public List<SelectItem> getProtocolAdapterTemplateOptions(String type,boolean proAdp) {
        AdapterTemplate query = new AdapterTemplate();

        query.setType(type);
        query.setProAdpter(proAdp);

        AdapterTemplateSvc templateService = new AdapterTemplateSvc();
        List<AdapterTemplate> list = templateService.query(query);
        List<SelectItem> selectItems = new ArrayList<SelectItem>(5);
        for (AdapterTemplate temp : list) {
            selectItems.add(new SelectItem(temp.getName(), temp.getName()));
        }
        return selectItems;

    }

    public List<SelectItem> getOutTemplateOptions() {
        return getTemplateOptions(OUT);
    }

    /**
     * Null or empty text is returned unchanged; otherwise "default" is replaced as in
     * parseTemplate.
     */
    public static String replaceDefaultService(String adapters, String defaultService) {
        if(adapters == null || adapters.length() == 0) {
            return adapters;
        }
        return adapters.replaceAll(DEFAULT_SERVICE, defaultService);
    }
}
