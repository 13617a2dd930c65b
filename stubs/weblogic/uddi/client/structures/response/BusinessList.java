/*
 * Stand-in for the WebLogic UDDI client's BusinessList (weblogic.uddi.client, served by no registry):
 * a businessList answer.
 */
package weblogic.uddi.client.structures.response;

import weblogic.uddi.client.structures.datatypes.BusinessInfos;

public class BusinessList {
    private BusinessInfos businessInfos = new BusinessInfos();

    public BusinessInfos getBusinessInfos() {
        return businessInfos;
    }

    public void setBusinessInfos(BusinessInfos businessInfos) {
        this.businessInfos = businessInfos;
    }
}
