/*
 * Stand-in for the WebLogic UDDI client's inquiry service (weblogic.uddi.client, served by no
 * registry): each call is handed on as the matching UDDI v3 inquiry call (Apache jUDDI's uddi-ws
 * port over JAX-WS) to the registry at the inquiry URL.
 */
package weblogic.uddi.client.service;

import org.uddi.v3_service.UDDIInquiryPortType;

import weblogic.uddi.client.structures.datatypes.BusinessInfo;
import weblogic.uddi.client.structures.datatypes.BusinessKey;
import weblogic.uddi.client.structures.datatypes.ServiceInfo;
import weblogic.uddi.client.structures.datatypes.ServiceKey;
import weblogic.uddi.client.structures.exception.UDDIException;
import weblogic.uddi.client.structures.exception.XML_SoapException;
import weblogic.uddi.client.structures.request.FindBusiness;
import weblogic.uddi.client.structures.request.FindService;
import weblogic.uddi.client.structures.request.GetBusinessDetail;
import weblogic.uddi.client.structures.request.GetServiceDetail;
import weblogic.uddi.client.structures.request.GetTModelDetail;
import weblogic.uddi.client.structures.response.BusinessDetail;
import weblogic.uddi.client.structures.response.BusinessList;
import weblogic.uddi.client.structures.response.ServiceDetail;
import weblogic.uddi.client.structures.response.ServiceList;
import weblogic.uddi.client.structures.response.TModelDetail;

public class Inquiry {
    private String url;
    private UDDIInquiryPortType port;

    public void setURL(String url) {
        this.url = url;
        this.port = null;
    }

    private UDDIInquiryPortType port() {
        if (port == null) {
            port = V3.port(UDDIInquiryPortType.class, url);
        }
        return port;
    }

    public BusinessList findBusiness(FindBusiness fb) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.FindBusiness v3 = new org.uddi.api_v3.FindBusiness();
        // Only the name goes to the registry. The request's other find criteria, such as
        // qualifiers, category and identifier bags and maxRows, are dropped, whereas UDDI's
        // find_business applies them.
        v3.setFindQualifiers(V3.likeName(fb.getName().getValue(), v3.getName()));
        BusinessList list = new BusinessList();
        try {
            org.uddi.api_v3.BusinessList answer = port().findBusiness(v3);
            if (answer.getBusinessInfos() != null) {
                for (org.uddi.api_v3.BusinessInfo i : answer.getBusinessInfos().getBusinessInfo()) {
                    BusinessInfo info = new BusinessInfo();
                    info.setBusinessKey(i.getBusinessKey());
                    info.setName(V3.nameOf(i.getName()));
                    list.getBusinessInfos().getBusinessInfoVector().add(info);
                }
            }
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return list;
    }

    public ServiceList findService(FindService fs) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.FindService v3 = new org.uddi.api_v3.FindService();
        // Only the name goes to the registry, so a businessKey or other criteria of the request
        // are dropped, whereas UDDI's find_service applies them.
        v3.setFindQualifiers(V3.likeName(fs.getName().getValue(), v3.getName()));
        ServiceList list = new ServiceList();
        try {
            org.uddi.api_v3.ServiceList answer = port().findService(v3);
            if (answer.getServiceInfos() != null) {
                for (org.uddi.api_v3.ServiceInfo i : answer.getServiceInfos().getServiceInfo()) {
                    ServiceInfo info = new ServiceInfo();
                    info.setServiceKey(i.getServiceKey());
                    info.setBusinessKey(i.getBusinessKey());
                    info.setName(V3.nameOf(i.getName()));
                    list.getServiceInfos().getServiceInfoVector().add(info);
                }
            }
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return list;
    }

    public BusinessDetail getBusinessDetail(GetBusinessDetail gbd) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.GetBusinessDetail v3 = new org.uddi.api_v3.GetBusinessDetail();
        for (Object key : gbd.getBusinessKeyVector()) {
            v3.getBusinessKey().add(key instanceof BusinessKey ? ((BusinessKey) key).getValue() : (String) key);
        }
        BusinessDetail detail = new BusinessDetail();
        try {
            for (org.uddi.api_v3.BusinessEntity b : port().getBusinessDetail(v3).getBusinessEntity()) {
                detail.getBusinessEntityVector().add(V3.from(b));
            }
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return detail;
    }

    public ServiceDetail getServiceDetail(GetServiceDetail gsd) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.GetServiceDetail v3 = new org.uddi.api_v3.GetServiceDetail();
        for (Object key : gsd.getServiceKeyVector()) {
            v3.getServiceKey().add(key instanceof ServiceKey ? ((ServiceKey) key).getValue() : (String) key);
        }
        ServiceDetail detail = new ServiceDetail();
        try {
            for (org.uddi.api_v3.BusinessService s : port().getServiceDetail(v3).getBusinessService()) {
                detail.getBusinessServiceVector().add(V3.from(s));
            }
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return detail;
    }

    public TModelDetail getTModelDetail(GetTModelDetail gtd) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.GetTModelDetail v3 = new org.uddi.api_v3.GetTModelDetail();
        for (Object key : gtd.getTModelKeyVector()) {
            v3.getTModelKey().add((String) key);
        }
        TModelDetail detail = new TModelDetail();
        try {
            for (org.uddi.api_v3.TModel t : port().getTModelDetail(v3).getTModel()) {
                detail.getTModelVector().add(V3.from(t));
            }
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return detail;
    }
}
