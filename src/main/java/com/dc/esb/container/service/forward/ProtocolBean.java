/*
 * Groups, for one protocol name, the parser that extracts a loop identifier from a request context
 * and the map from loop name to the sender that forwards to that loop. Instances are built by
 * LoopAddressMappingConfig.refresh and read by ProtocolForwordBaseService.invoke.
 */
package com.dc.esb.container.service.forward;

import com.dc.esb.container.service.forward.interfaces.IForwardSender;
import com.dc.esb.container.service.forward.interfaces.ILoopIdentifierParser;

import java.util.Map;

public class ProtocolBean
{
    private String name;

    private ILoopIdentifierParser loopParser;

    private Map<String, IForwardSender> loopList;

    public ProtocolBean(String name, ILoopIdentifierParser loopParser, Map<String, IForwardSender> loopList)
    {
        this.name = name;
        this.loopParser = loopParser;
        // The map is stored by reference; its values may be null for loops whose sender could not
        // be created.
        this.loopList = loopList;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public ILoopIdentifierParser getLoopParser()
    {
        return loopParser;
    }

    public void setLoopParser(ILoopIdentifierParser loopParser)
    {
        this.loopParser = loopParser;
    }

    public Map<String, IForwardSender> getLoopList()
    {
        return loopList;
    }

    public void setLoopList(Map<String, IForwardSender> loopList)
    {
        this.loopList = loopList;
    }

    public String toString()
    {
        return "ProtocolBean [name=" + name + ", loopParser=" + loopParser + ", loopList=" + loopList + "]";
    }

}
