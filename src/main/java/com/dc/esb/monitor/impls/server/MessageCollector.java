/*
 * Handles messages from monitoring components according to the MXSD_MC_REPORT_TYPE header. A login
 * gets a fixed two-byte reply. A report carries a compressed batch, which is expanded, split,
 * unpacked and queued on the message manager for the sending location. Null headers or any other
 * type fall through to a null reply.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.mc.AsynMessageManager;
import com.dc.esb.monitor.impls.mc.AsynMsgManagerFactory;
import com.dc.esb.monitor.impls.mc.MessageItem;
import com.dc.esb.monitor.impls.util.Bzip2Util;
import com.dc.esb.monitor.interfaces.IMessageCollector;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.InvokerDesc;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

@InvokerDesc(code = "MessageCollector", description = "Server", type = "")
public class MessageCollector implements ICompInvoker
{
    private final static MyLog log = MyLogHelper.getFactory().getLog(MessageCollector.class);


    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException
    {
        if( headers != null && "login".equalsIgnoreCase(headers.getProperty( "MXSD_MC_REPORT_TYPE" )))
        {
            if(log.isDebugEnabled())
                log.debug( "[" + headers.getProperty("MXSD_DISTINCT_FROM") + "] MC Component Login");
            return new byte[]{0,0};
        }
        else if( headers != null && "report".equalsIgnoreCase(headers.getProperty( "MXSD_MC_REPORT_TYPE" )) )
        {
            String location = headers.getProperty( "MXSD_DISTINCT_FROM" );
            if(log.isDebugEnabled())
                log.debug("[" + location + "] synchronize message");
            Bzip2Util util = new Bzip2Util();
            try
            {
                // The body is decoded as UTF-8 text before extraction, so the compressed payload
                // arrives as a string.
                String buff = util.extract( new String(body, "utf8"));
                // Items are separated by the six-character marker &&&&&&.
                String[] items = buff.split( "&&&&&&" );
                if(log.isDebugEnabled())
                    log.debug( "Message size:" + items.length );
                // One manager per location, taken from MXSD_DISTINCT_FROM, receives all items of
                // this batch.
                AsynMessageManager mm = AsynMsgManagerFactory.getFactory().getMsgManager( location );
                for(int i = 0; i < items.length; i++)
                {
                    MessageItem mi = IMessageCollector.packer.unpack( items[i] );
                    // Each item is stamped with the sender's location before queuing.
                    mi.setLocation( location );
                    mm.putMessage( mi );
                }

            }
            catch (UnsupportedEncodingException e)
            {
                if(log.isErrorEnabled())
                {
                    log.error( e, e );
                }
            }
        }

        // Reports also get a null reply, even after successful queuing.
        return null;
    }
}
