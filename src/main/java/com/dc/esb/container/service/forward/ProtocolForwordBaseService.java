/*
 * Routes each invocation either to local processing or to another ESB loop. It takes the protocol
 * config id from the context's connector, fetches the matching ProtocolBean (or the default one),
 * asks its parser for a loop identifier, and compares it case-insensitively with this instance's
 * cluster.identify value. When they differ, the original request object is serialised to bytes,
 * sent through that loop's sender, and the frame is terminated. start must run before invoke,
 * because it obtains and refreshes the mapping config.
 */
package com.dc.esb.container.service.forward;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.service.forward.interfaces.IForwardSender;
import com.dc.esb.container.service.forward.interfaces.ILoopIdentifierParser;
import com.dc.esb.container.util.common.ObjectHelper;
import com.renribex.impls.esb.ESBConfig;

public class ProtocolForwordBaseService implements IBaseService
{
    private static final MyLog log = MyLogHelper.getFactory().getLog(ProtocolForwordBaseService.class);

    private LoopAddressMappingConfig config = null;

    private boolean isstarted = false;

    /**
     * Read once when the service object is created.
     */
    private String localLoop = ESBConfig.getConfig().getProperty("cluster.identify");

    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException
    {
        IConnector connector = (IConnector) context.getLocalizedValue("connector");
        String configid = null;
        if (connector != null)
        {
            ProtocolConfig config = connector.getConfig();
            // With no connector or config the id stays null, which getProtocolBean resolves to the
            // "default" protocol.
            configid = config == null ? null : config.getID();
        }
        ProtocolBean bean = this.config.getProtocolBean(configid);
        if (bean == null)
        {
            log.warn("异步协议[" + configid + "] 没有配置转发规则!");
            // Without a forwarding rule the message is processed locally and the data returned
            // unchanged.
            return data;
        }

        ILoopIdentifierParser loopparser = bean.getLoopParser();

        String loop = loopparser.parser(context);

        if (log.isDebugEnabled())
        {
            log.debug("协议 [" + configid + "]： 解析到得loop标识是[ " + loop + "],  本路ESB的loop标识是 [" + localLoop + "]");
        }

        // A matching loop identifier means the message is for this instance, so nothing is
        // forwarded.
        if (!localLoop.equalsIgnoreCase(loop))
        {
            IForwardSender sender = bean.getLoopList().get(loop);

            if (log.isDebugEnabled())
            {
                log.debug("协议 [" + configid + "]：收到非本路ESB的消息，将转发给 [" + sender.getAddress() + "]");
            }

            Object originalData = ContextDataHelper.drawOriginalObject(context);
            byte[] message = ObjectHelper.objectToByteArray(originalData);
            try
            {
                sender.sendMessage(message);
            }
            catch (Exception e)
            {
                // A send failure is only logged; the frame is still terminated below.
                log.error("转发消息失败!", e);
            }

            // Ends local processing of this message once it has been handed to the other loop.
            AdaptorHelper.terminateFrame((ITransferableContext) context);
        }
        return data;
    }

    @Override
    public boolean isStarted()
    {
        return isstarted;
    }

    @Override
    public void start() throws ServiceMaintainException
    {
        if (!isstarted)
        {
            config = LoopAddressMappingConfig.getConfig();
            config.refresh();
            isstarted = true;
        }
    }

    @Override
    public void stop() throws ServiceMaintainException
    {
        // Only clears the flag; the next start fetches and refreshes the config again.
        isstarted = false;
    }

}
