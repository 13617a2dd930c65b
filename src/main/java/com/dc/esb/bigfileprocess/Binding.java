package com.dc.esb.bigfileprocess;

import java.io.Serializable;

/**
 * Common connection settings shared by the bindings; Serializable so they can be stored or sent.
 */
public interface Binding extends Serializable {

    String getEncoding();
    void setEncoding(String encoding);
    
    String getPassword();
    void setPassword(String password);
    
    String getUserName();
    void setUserName(String userName);

    String getType();
    void setType(String type);
    
    String getId();
    void setId(String id);
    
}
