package com.dc.esb.container.protocol.ejb.client;

/**
 * Where an EJB home is named: the naming service URL and the JNDI name, written together as
 * "url#jndiName" (e.g. "corbaname:iiop:127.0.0.1:1050#ejb/Acct"); without "#" the whole text is
 * the JNDI name of the default naming context.
 */
public class NamingEndpoint {
    private final String providerUrl;
    private final String jndiName;

    public NamingEndpoint(String name) {
        // Only the first '#' splits the text, so "a#b#c" gives the URL "a" and the JNDI name
        // "b#c".
        int index = name.indexOf('#');
        // A null URL here, not an empty string, is what makes EJBObjectFactory leave PROVIDER_URL
        // unset.
        this.providerUrl = index < 0 ? null : name.substring(0, index);
        this.jndiName = index < 0 ? name : name.substring(index + 1);
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public String getJndiName() {
        return jndiName;
    }
}
