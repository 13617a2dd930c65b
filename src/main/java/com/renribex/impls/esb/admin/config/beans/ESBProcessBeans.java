/*
 * Wraps a list of ESBProcessStruct entries; the no-argument form starts empty, and the other form
 * keeps the caller's list as is.
 */
package com.renribex.impls.esb.admin.config.beans;

import java.util.ArrayList;
import java.util.List;

public class ESBProcessBeans
{

    private List<ESBProcessStruct> services = new ArrayList<ESBProcessStruct>();
    
    public ESBProcessBeans()
    {
    }

    public ESBProcessBeans( List<ESBProcessStruct> services)
    {
        this.services = services;
    }
    
    public List<ESBProcessStruct> getServices()
    {
        return services;
    } 
    
}
