/*
 * Stand-in for the WebLogic UDDI client's ServiceList (weblogic.uddi.client, served by no registry):
 * a serviceList answer.
 */
package weblogic.uddi.client.structures.response;

import weblogic.uddi.client.structures.datatypes.ServiceInfos;

public class ServiceList {
    private ServiceInfos serviceInfos = new ServiceInfos();

    public ServiceInfos getServiceInfos() {
        return serviceInfos;
    }

    public void setServiceInfos(ServiceInfos serviceInfos) {
        this.serviceInfos = serviceInfos;
    }
}
