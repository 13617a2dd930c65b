/*
 * Stand-in for the WebLogic UDDI client's FindBusiness (weblogic.uddi.client, served by no registry):
 * a find_business request by name ('*' matches any text).
 */
package weblogic.uddi.client.structures.request;

import weblogic.uddi.client.structures.datatypes.Name;

public class FindBusiness {
    private Name name;

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }
}
