/*
 * Part of the stand-in for the WebLogic UDDI client (weblogic.uddi.client, served by no registry):
 * turns its requests and answers into those of the UDDI v3 API (org.uddi.api_v3 of Apache jUDDI's
 * uddi-ws) and opens the JAX-WS ports that carry them to the registry at a URL.
 */
package weblogic.uddi.client.service;

import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.uddi.v3_service.DispositionReportFaultMessage;

import weblogic.uddi.client.structures.datatypes.AccessPoint;
import weblogic.uddi.client.structures.datatypes.BindingTemplate;
import weblogic.uddi.client.structures.datatypes.BindingTemplates;
import weblogic.uddi.client.structures.datatypes.BusinessEntity;
import weblogic.uddi.client.structures.datatypes.BusinessService;
import weblogic.uddi.client.structures.datatypes.BusinessServices;
import weblogic.uddi.client.structures.datatypes.CategoryBag;
import weblogic.uddi.client.structures.datatypes.Description;
import weblogic.uddi.client.structures.datatypes.ErrInfo;
import weblogic.uddi.client.structures.datatypes.InstanceDetails;
import weblogic.uddi.client.structures.datatypes.KeyedReference;
import weblogic.uddi.client.structures.datatypes.Name;
import weblogic.uddi.client.structures.datatypes.OverviewDoc;
import weblogic.uddi.client.structures.datatypes.Result;
import weblogic.uddi.client.structures.datatypes.TModel;
import weblogic.uddi.client.structures.datatypes.TModelInstanceDetails;
import weblogic.uddi.client.structures.datatypes.TModelInstanceInfo;
import weblogic.uddi.client.structures.exception.UDDIException;
import weblogic.uddi.client.structures.exception.XML_SoapException;
import weblogic.uddi.client.structures.response.DispositionReport;

class V3 {
    private static final QName SERVICE = new QName("urn:uddi-org:v3_service", "UDDIService");

    static <T> T port(Class<T> type, String url) {
        T port = Service.create(SERVICE).getPort(type);
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
        return port;
    }

    /** A registry fault becomes a UDDIException with its report, anything else an XML_SoapException. */
    static Exception fail(Exception e) {
        if (e instanceof DispositionReportFaultMessage) {
            DispositionReport report = new DispositionReport();
            org.uddi.api_v3.DispositionReport v3 = ((DispositionReportFaultMessage) e).getFaultInfo();
            if (v3 != null) {
                for (org.uddi.api_v3.Result r : v3.getResult()) {
                    Result result = new Result();
                    result.setErrno(r.getErrno());
                    ErrInfo info = new ErrInfo(r.getErrInfo() == null ? e.getMessage() : r.getErrInfo().getValue());
                    result.setErrInfo(info);
                    report.getResultVector().add(result);
                }
            }
            if (report.getResultVector().isEmpty()) {
                Result result = new Result();
                result.setErrInfo(new ErrInfo(e.getMessage()));
                report.getResultVector().add(result);
            }
            return new UDDIException(e.getMessage(), report);
        }
        return new XML_SoapException(e.getMessage(), e);
    }

    static void rethrow(Exception e) throws UDDIException, XML_SoapException {
        Exception f = fail(e);
        if (f instanceof UDDIException) {
            throw (UDDIException) f;
        }
        throw (XML_SoapException) f;
    }

    static org.uddi.api_v3.Name name(String value) {
        org.uddi.api_v3.Name n = new org.uddi.api_v3.Name();
        n.setValue(value);
        return n;
    }

    static void descriptionsTo(Vector from, List<org.uddi.api_v3.Description> to) {
        for (Object d : from) {
            org.uddi.api_v3.Description v3 = new org.uddi.api_v3.Description();
            v3.setValue(((Description) d).getValue());
            to.add(v3);
        }
    }

    static void descriptionsFrom(List<org.uddi.api_v3.Description> from, Vector to) {
        for (org.uddi.api_v3.Description d : from) {
            to.add(new Description(d.getValue()));
        }
    }

    static Name nameOf(List<org.uddi.api_v3.Name> names) {
        return new Name(names.isEmpty() ? null : names.get(0).getValue());
    }

    /** A name with '*' is looked up as a v3 approximate match ('%'). */
    static org.uddi.api_v3.FindQualifiers likeName(String value, List<org.uddi.api_v3.Name> names) {
        names.add(name(value.replace('*', '%')));
        if (value.indexOf('*') < 0) {
            return null;
        }
        org.uddi.api_v3.FindQualifiers q = new org.uddi.api_v3.FindQualifiers();
        q.getFindQualifier().add("approximateMatch");
        return q;
    }

    static BusinessEntity from(org.uddi.api_v3.BusinessEntity v3) {
        BusinessEntity b = new BusinessEntity();
        b.setBusinessKey(v3.getBusinessKey());
        b.setName(nameOf(v3.getName()));
        descriptionsFrom(v3.getDescription(), b.getDescriptionVector());
        if (v3.getBusinessServices() != null) {
            BusinessServices services = new BusinessServices();
            for (org.uddi.api_v3.BusinessService s : v3.getBusinessServices().getBusinessService()) {
                services.addBusinessService(from(s));
            }
            b.setBusinessServices(services);
        }
        return b;
    }

    static org.uddi.api_v3.BusinessEntity to(BusinessEntity b) {
        org.uddi.api_v3.BusinessEntity v3 = new org.uddi.api_v3.BusinessEntity();
        v3.setBusinessKey(b.getBusinessKey());
        if (b.getName() != null) {
            v3.getName().add(name(b.getName().getValue()));
        }
        descriptionsTo(b.getDescriptionVector(), v3.getDescription());
        if (b.getBusinessServices() != null) {
            org.uddi.api_v3.BusinessServices services = new org.uddi.api_v3.BusinessServices();
            for (Object s : b.getBusinessServices().getBusinessServiceVector()) {
                services.getBusinessService().add(to((BusinessService) s));
            }
            v3.setBusinessServices(services);
        }
        return v3;
    }

    static BusinessService from(org.uddi.api_v3.BusinessService v3) {
        BusinessService s = new BusinessService();
        s.setServiceKey(v3.getServiceKey());
        s.setBusinessKey(v3.getBusinessKey());
        s.setName(nameOf(v3.getName()));
        descriptionsFrom(v3.getDescription(), s.getDescriptionVector());
        if (v3.getBindingTemplates() != null) {
            BindingTemplates templates = new BindingTemplates();
            for (org.uddi.api_v3.BindingTemplate t : v3.getBindingTemplates().getBindingTemplate()) {
                templates.addBindingTemplate(from(t));
            }
            s.setBindingTemplates(templates);
        }
        return s;
    }

    static org.uddi.api_v3.BusinessService to(BusinessService s) {
        org.uddi.api_v3.BusinessService v3 = new org.uddi.api_v3.BusinessService();
        v3.setServiceKey(s.getServiceKey());
        v3.setBusinessKey(s.getBusinessKey());
        if (s.getName() != null) {
            v3.getName().add(name(s.getName().getValue()));
        }
        descriptionsTo(s.getDescriptionVector(), v3.getDescription());
        if (s.getBindingTemplates() != null) {
            org.uddi.api_v3.BindingTemplates templates = new org.uddi.api_v3.BindingTemplates();
            for (Object t : s.getBindingTemplates().getBindingTemplateVector()) {
                templates.getBindingTemplate().add(to((BindingTemplate) t));
            }
            v3.setBindingTemplates(templates);
        }
        return v3;
    }

    static BindingTemplate from(org.uddi.api_v3.BindingTemplate v3) {
        BindingTemplate t = new BindingTemplate();
        t.setBindingKey(v3.getBindingKey());
        if (v3.getAccessPoint() != null) {
            AccessPoint point = new AccessPoint();
            point.setValue(v3.getAccessPoint().getValue());
            point.setURLType(v3.getAccessPoint().getUseType());
            t.setAccessPoint(point);
        }
        if (v3.getTModelInstanceDetails() != null) {
            TModelInstanceDetails details = new TModelInstanceDetails();
            for (org.uddi.api_v3.TModelInstanceInfo i : v3.getTModelInstanceDetails().getTModelInstanceInfo()) {
                TModelInstanceInfo info = new TModelInstanceInfo();
                info.setTModelKey(i.getTModelKey());
                if (i.getInstanceDetails() != null && !i.getInstanceDetails().getOverviewDoc().isEmpty()) {
                    InstanceDetails instance = new InstanceDetails();
                    instance.setOverviewDoc(from(i.getInstanceDetails().getOverviewDoc().get(0)));
                    info.setInstanceDetails(instance);
                }
                details.addTModelInstanceInfo(info);
            }
            t.setTModelInstanceDetails(details);
        }
        return t;
    }

    static org.uddi.api_v3.BindingTemplate to(BindingTemplate t) {
        org.uddi.api_v3.BindingTemplate v3 = new org.uddi.api_v3.BindingTemplate();
        v3.setBindingKey(t.getBindingKey());
        if (t.getAccessPoint() != null) {
            org.uddi.api_v3.AccessPoint point = new org.uddi.api_v3.AccessPoint();
            point.setValue(t.getAccessPoint().getValue());
            point.setUseType(t.getAccessPoint().getURLType());
            v3.setAccessPoint(point);
        }
        if (t.getTModelInstanceDetails() != null) {
            org.uddi.api_v3.TModelInstanceDetails details = new org.uddi.api_v3.TModelInstanceDetails();
            for (Object o : t.getTModelInstanceDetails().getTModelInstanceInfoVector()) {
                TModelInstanceInfo i = (TModelInstanceInfo) o;
                org.uddi.api_v3.TModelInstanceInfo info = new org.uddi.api_v3.TModelInstanceInfo();
                info.setTModelKey(i.getTModelKey());
                if (i.getInstanceDetails() != null && i.getInstanceDetails().getOverviewDoc() != null) {
                    org.uddi.api_v3.InstanceDetails instance = new org.uddi.api_v3.InstanceDetails();
                    instance.getOverviewDoc().add(to(i.getInstanceDetails().getOverviewDoc()));
                    info.setInstanceDetails(instance);
                }
                details.getTModelInstanceInfo().add(info);
            }
            v3.setTModelInstanceDetails(details);
        }
        return v3;
    }

    static OverviewDoc from(org.uddi.api_v3.OverviewDoc v3) {
        OverviewDoc doc = new OverviewDoc();
        doc.setOverviewURL(v3.getOverviewURL() == null ? null : v3.getOverviewURL().getValue());
        return doc;
    }

    static org.uddi.api_v3.OverviewDoc to(OverviewDoc doc) {
        org.uddi.api_v3.OverviewDoc v3 = new org.uddi.api_v3.OverviewDoc();
        if (doc.getOverviewURL() != null) {
            org.uddi.api_v3.OverviewURL url = new org.uddi.api_v3.OverviewURL();
            url.setValue(doc.getOverviewURL().getValue());
            v3.setOverviewURL(url);
        }
        return v3;
    }

    static TModel from(org.uddi.api_v3.TModel v3) {
        TModel t = new TModel();
        t.setTModelKey(v3.getTModelKey());
        t.setName(v3.getName() == null ? null : v3.getName().getValue());
        descriptionsFrom(v3.getDescription(), t.getDescriptionVector());
        if (!v3.getOverviewDoc().isEmpty()) {
            t.setOverviewDoc(from(v3.getOverviewDoc().get(0)));
        }
        if (v3.getCategoryBag() != null) {
            CategoryBag bag = new CategoryBag();
            for (org.uddi.api_v3.KeyedReference k : v3.getCategoryBag().getKeyedReference()) {
                bag.addKeyedReference(k.getTModelKey(), k.getKeyName(), k.getKeyValue());
            }
            t.setCategoryBag(bag);
        }
        return t;
    }

    static org.uddi.api_v3.TModel to(TModel t) {
        org.uddi.api_v3.TModel v3 = new org.uddi.api_v3.TModel();
        v3.setTModelKey(t.getTModelKey());
        if (t.getName() != null) {
            v3.setName(name(t.getName().getValue()));
        }
        descriptionsTo(t.getDescriptionVector(), v3.getDescription());
        if (t.getOverviewDoc() != null) {
            v3.getOverviewDoc().add(to(t.getOverviewDoc()));
        }
        if (t.getCategoryBag() != null) {
            org.uddi.api_v3.CategoryBag bag = new org.uddi.api_v3.CategoryBag();
            for (Object o : t.getCategoryBag().getKeyedReferenceVector()) {
                KeyedReference k = (KeyedReference) o;
                org.uddi.api_v3.KeyedReference v3k = new org.uddi.api_v3.KeyedReference();
                v3k.setTModelKey(k.getTModelKey());
                v3k.setKeyName(k.getKeyName());
                v3k.setKeyValue(k.getKeyValue());
                bag.getKeyedReference().add(v3k);
            }
            v3.setCategoryBag(bag);
        }
        return v3;
    }
}
