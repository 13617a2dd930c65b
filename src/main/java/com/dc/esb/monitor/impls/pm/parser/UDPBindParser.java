/*
 * Supplies a new UDP protocol processor on each call, and validates UDP bindings through the
 * AbstractParser check, returning that check's message unchanged.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.udp.UDPProtocolConfig;
import com.dc.esb.container.protocol.udp.UDPProtocolProcessor;
import com.dc.esb.monitor.interfaces.IProtocolBind;

public class UDPBindParser extends AbstractParser
{
    private static final MyLog log = MyLogHelper.getFactory().getLog(UDPBindParser.class);
    
    public ProtocolProcessor getProtocolProcessor()
    {
        return new UDPProtocolProcessor();
    }

    /**
     * A null return signals a valid binding. Any non-null message from the superclass is passed
     * back as is, with no UDP-specific message added.
     */
    public String validate(IProtocolBind bind)
    {
        String msg = super.validate(bind);
        
        if(msg == null)
        {
            UDPProtocolConfig innerBind = (UDPProtocolConfig) bind.getInnerBind();

            return null;
        }
        else
        {
            return msg;
        }
    }
}
