/*
 * Maps a logical URL to a physical URL within a cluster, keyed by a mapping id, with all four
 * fields marked @Expose for Gson. toLogicAddressMappingBean copies them into the view bean.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.logicAddressMapingMng.LogicAddressMappingBean;
import com.google.gson.annotations.Expose;

public class LogicAddressMapping
{
    
    @Expose
    private String mappingId;
    
    @Expose
    private String clusterIdentify;
    
    @Expose
    private String phsicUrl;
    
    @Expose
    private String logicUrl;
    

    public String getMappingId()
    {
      return mappingId;
    }

    public void setMappingId(String mappingId)
    {
      this.mappingId = mappingId;
    }

    public String getClusterIdentify()
    {
      return clusterIdentify;
    }

    public void setClusterIdentify(String clusterIdentify)
    {
      this.clusterIdentify = clusterIdentify;
    }

    public String getPhsicUrl()
    {
      return phsicUrl;
    }

    public void setPhsicUrl(String phsicUrl)
    {
      this.phsicUrl = phsicUrl;
    }

    public String getLogicUrl()
    {
      return logicUrl;
    }

    public void setLogicUrl(String logicUrl)
    {
      this.logicUrl = logicUrl;
    }
    
    public LogicAddressMappingBean toLogicAddressMappingBean(){
        // The mapping id is used twice, as both the bean's name and its mapping id; values are
        // copied by reference with no null checks.
        LogicAddressMappingBean c = new LogicAddressMappingBean();
        c.setName(this.mappingId);
        c.setLogicUrl(this.logicUrl);
        c.setPhsicUrl(this.phsicUrl);
        c.setClusterIdentify(this.clusterIdentify);
        c.setMappingId(this.mappingId);
        return c;
    }
    
}
