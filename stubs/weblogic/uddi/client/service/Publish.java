/*
 * Stand-in for the WebLogic UDDI client's publish service (weblogic.uddi.client, served by no
 * registry): each call is handed on as the matching UDDI v3 publication call, and the auth token
 * calls as UDDI v3 security calls (Apache jUDDI's uddi-ws ports over JAX-WS), to the registry at
 * the publish URL.
 */
package weblogic.uddi.client.service;

import java.util.List;
import java.util.Vector;

import org.uddi.v3_service.UDDIPublicationPortType;
import org.uddi.v3_service.UDDISecurityPortType;

import weblogic.uddi.client.structures.datatypes.AuthInfo;
import weblogic.uddi.client.structures.datatypes.BusinessEntity;
import weblogic.uddi.client.structures.datatypes.BusinessService;
import weblogic.uddi.client.structures.datatypes.TModel;
import weblogic.uddi.client.structures.exception.UDDIException;
import weblogic.uddi.client.structures.exception.XML_SoapException;
import weblogic.uddi.client.structures.request.DeleteBinding;
import weblogic.uddi.client.structures.request.DeleteBusiness;
import weblogic.uddi.client.structures.request.DeleteService;
import weblogic.uddi.client.structures.request.DeleteTModel;
import weblogic.uddi.client.structures.request.DiscardAuthToken;
import weblogic.uddi.client.structures.request.GetAuthToken;
import weblogic.uddi.client.structures.request.SaveBusiness;
import weblogic.uddi.client.structures.request.SaveService;
import weblogic.uddi.client.structures.request.SaveTModel;
import weblogic.uddi.client.structures.response.AuthToken;
import weblogic.uddi.client.structures.response.BusinessDetail;
import weblogic.uddi.client.structures.response.DispositionReport;
import weblogic.uddi.client.structures.response.ServiceDetail;
import weblogic.uddi.client.structures.response.TModelDetail;

public class Publish {
    private String url;
    private UDDIPublicationPortType port;
    private UDDISecurityPortType security;

    public void setURL(String url) {
        this.url = url;
        this.port = null;
        this.security = null;
    }

    private UDDIPublicationPortType port() {
        if (port == null) {
            port = V3.port(UDDIPublicationPortType.class, url);
        }
        return port;
    }

    private UDDISecurityPortType security() {
        if (security == null) {
            security = V3.port(UDDISecurityPortType.class, url);
        }
        return security;
    }

    private static String token(AuthInfo authInfo) {
        return authInfo == null ? null : authInfo.getValue();
    }

    public AuthToken getAuthToken(GetAuthToken gat) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.GetAuthToken v3 = new org.uddi.api_v3.GetAuthToken();
        v3.setUserID(gat.getUserID());
        v3.setCred(gat.getCred());
        AuthToken token = new AuthToken();
        try {
            token.setAuthInfo(new AuthInfo(security().getAuthToken(v3).getAuthInfo()));
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return token;
    }

    public DispositionReport discardAuthToken(DiscardAuthToken dat) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.DiscardAuthToken v3 = new org.uddi.api_v3.DiscardAuthToken();
        v3.setAuthInfo(token(dat.getAuthInfo()));
        try {
            security().discardAuthToken(v3);
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return new DispositionReport();
    }

    public BusinessDetail saveBusiness(SaveBusiness sb) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.SaveBusiness v3 = new org.uddi.api_v3.SaveBusiness();
        v3.setAuthInfo(token(sb.getAuthInfo()));
        for (Object b : sb.getBusinessEntityVector()) {
            v3.getBusinessEntity().add(V3.to((BusinessEntity) b));
        }
        BusinessDetail detail = new BusinessDetail();
        try {
            for (org.uddi.api_v3.BusinessEntity b : port().saveBusiness(v3).getBusinessEntity()) {
                detail.getBusinessEntityVector().add(V3.from(b));
            }
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return detail;
    }

    public ServiceDetail saveService(SaveService ss) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.SaveService v3 = new org.uddi.api_v3.SaveService();
        v3.setAuthInfo(token(ss.getAuthInfo()));
        for (Object s : ss.getBusinessServiceVector()) {
            v3.getBusinessService().add(V3.to((BusinessService) s));
        }
        ServiceDetail detail = new ServiceDetail();
        try {
            for (org.uddi.api_v3.BusinessService s : port().saveService(v3).getBusinessService()) {
                detail.getBusinessServiceVector().add(V3.from(s));
            }
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return detail;
    }

    public TModelDetail saveTModel(SaveTModel st) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.SaveTModel v3 = new org.uddi.api_v3.SaveTModel();
        v3.setAuthInfo(token(st.getAuthInfo()));
        for (Object t : st.getTModelVector()) {
            v3.getTModel().add(V3.to((TModel) t));
        }
        TModelDetail detail = new TModelDetail();
        try {
            for (org.uddi.api_v3.TModel t : port().saveTModel(v3).getTModel()) {
                detail.getTModelVector().add(V3.from(t));
            }
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return detail;
    }

    private static void keys(Vector from, List<String> to) {
        for (Object k : from) {
            to.add((String) k);
        }
    }

    public DispositionReport deleteBusiness(DeleteBusiness db) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.DeleteBusiness v3 = new org.uddi.api_v3.DeleteBusiness();
        v3.setAuthInfo(token(db.getAuthInfo()));
        keys(db.getBusinessKeyVector(), v3.getBusinessKey());
        try {
            port().deleteBusiness(v3);
        } catch (Exception e) {
            V3.rethrow(e);
        }
        // Here, as in the other deletes and in discardAuthToken, the report is always empty,
        // whereas a UDDI v2 registry answers a successful call with a report holding one success
        // result (errno 0).
        return new DispositionReport();
    }

    public DispositionReport deleteService(DeleteService ds) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.DeleteService v3 = new org.uddi.api_v3.DeleteService();
        v3.setAuthInfo(token(ds.getAuthInfo()));
        keys(ds.getServiceKeyVector(), v3.getServiceKey());
        try {
            port().deleteService(v3);
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return new DispositionReport();
    }

    public DispositionReport deleteBinding(DeleteBinding db) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.DeleteBinding v3 = new org.uddi.api_v3.DeleteBinding();
        v3.setAuthInfo(token(db.getAuthInfo()));
        keys(db.getBindingKeyVector(), v3.getBindingKey());
        try {
            port().deleteBinding(v3);
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return new DispositionReport();
    }

    public DispositionReport deleteTModel(DeleteTModel dt) throws UDDIException, XML_SoapException {
        org.uddi.api_v3.DeleteTModel v3 = new org.uddi.api_v3.DeleteTModel();
        v3.setAuthInfo(token(dt.getAuthInfo()));
        keys(dt.getTModelKeyVector(), v3.getTModelKey());
        try {
            port().deleteTModel(v3);
        } catch (Exception e) {
            V3.rethrow(e);
        }
        return new DispositionReport();
    }
}
