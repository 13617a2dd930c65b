/*
 * Parser variant whose getProtocolProcessor returns null, so it supplies no protocol processor.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;

public class UDDIParser extends AbstractParser
{
    public ProtocolProcessor getProtocolProcessor()
    {
        return null;
    }
}
