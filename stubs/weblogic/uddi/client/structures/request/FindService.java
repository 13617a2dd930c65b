/*
 * Stand-in for the WebLogic UDDI client's FindService (weblogic.uddi.client, served by no registry):
 * a find_service request by name ('*' matches any text).
 */
package weblogic.uddi.client.structures.request;

import weblogic.uddi.client.structures.datatypes.Name;

public class FindService {
    private Name name;

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }
}
