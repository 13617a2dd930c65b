/*
 * Hands a proxy service call to ProxyServiceEngin and, as the finish handler, passes a completed
 * exchange back to FrameBroker. invoke records the entry service in proxy_current_service on first
 * entry. Unless the service cell belongs to the "subproxy" group or Flow_SetExParNum is set, it
 * assigns flow numbering values. It then wraps context, data and stack index in a
 * ContainerExchangeMessage for the engine and returns null. handle marks the exchange finished,
 * restores the parent stack index when one exists, and requests the frame.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IProxyService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.proxyservice.ContainerExchangeMessage;
import com.dc.esb.container.proxyservice.broker.BrokerException;
import com.dc.esb.container.proxyservice.broker.FrameBroker;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.journallog.SequenceGenerator;
import com.dc.esb.proxyservice.ProxyFinishHandle;
import com.dc.esb.proxyservice.impl.ProxyServiceEngin;
import com.dc.esb.proxyservice.message.ExchangeMessage;

public class DefaultProxyService implements IProxyService, ProxyFinishHandle
{
    /**
     * Toggled only by start and stop.
     */
    private boolean state = false;

    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
        String serviceid = context.getDelocalizedValue("immuneServiceid");
        //用于存储消息串行之前的路由对象ID，以及获取
        String currentServiceId = context.getDelocalizedValue("proxy_current_service");
        // Only the first entry records its id; nested calls keep the outer id so isSubService can
        // tell them apart.
        if(currentServiceId==null)
        {
            context.setDelocalizedValue("proxy_current_service",serviceid);
        }
        IServiceCell cell = LscManagerContainer.getInstance().getSrvCell(serviceid);
        // The cell's "group" property decides whether flow numbers are assigned at all.
        Object obj = cell.getServiceProperty("group");
        //subproxy 分组的服务不设置流水号
        if (!"subproxy".equals(obj))
        {
            boolean isSubService = isSubService(context);

            if(context.getDelocalizedValue("Flow_SetExParNum") == null)
            {
                // Top-level call: the context's uuid becomes Flow_ExParNum, stored as a
                // PGLOBALVAR.
                if (!isSubService)
                {
                    String uuid = context.getDelocalizedValue("uuid");
                    ((ITransferableContext)context).setDelocalizedValue("Flow_ExParNum", uuid, PropertyType.PGLOBALVAR);
                }
                else
                {
                    String currParNum = context.getDelocalizedValue("Flow_CurrParNum");
                    // Sub-service: the parent number comes from Flow_CurrParNum, which is
                    // initialised once from Flow_ExParNum.
                    if (currParNum == null)
                    {
                        currParNum = context.getDelocalizedValue("Flow_ExParNum");
                        context.setDelocalizedValue("Flow_CurrParNum", currParNum);
                    }

                    String esbSrvFlowNo = SequenceGenerator.getInstance().generate();
                    // For example, parent number "U1" and generated number "S7" give Flow_CurrNum
                    // "U1 S7".
                    String currNum = currParNum+" "+esbSrvFlowNo;
                    context.setDelocalizedValue("Flow_CurrNum", currNum);
                    context.setDelocalizedValue("Flow_CurrSrvNum", esbSrvFlowNo);
                }
            }
        }
        String stackIndex  = context.getDelocalizedValue("Proxy_stackIndex");
        // A missing index defaults to 0, the outermost stack level.
        stackIndex = stackIndex == null ? "0" : stackIndex;
        int currentIndex = Integer.valueOf(stackIndex);
        ExchangeMessage exchangeMessage = new ContainerExchangeMessage(currentIndex, context, data);
        ProxyServiceEngin.getInstance().process(exchangeMessage);
        // Results are not returned here; the engine continues the exchange, and handle forwards it
        // when finished.
        return null;
    }

    @Override
    public boolean isStarted() {
        return this.state;
    }

    @Override
    public void start() throws ServiceMaintainException {
        state = true;
    }

    @Override
    public void stop() throws ServiceMaintainException {
        state = false;
    }

    @Override
    public ExchangeMessage handle(ExchangeMessage exchangeMessage) {
        ContainerExchangeMessage msg = (ContainerExchangeMessage) exchangeMessage;
        msg.setHeader("Proxy_finish", "true", PropertyType.LOCALVAR);
        //进链完成
        msg.setHeader("Proxy_First_MC", "false", PropertyType.RETURNVAR);
        // When a parent index exists, Proxy_stackIndex is reset to it so processing resumes at the
        // parent's level.
        PropertyBean parentIndex = msg.getBean("Proxy_Parent_index");
        if(parentIndex!=null)
        {
            msg.setHeader("Proxy_stackIndex",parentIndex.getValue(),PropertyType.RETURNVAR);
        }
        try
        {
            FrameBroker.requestFrame(msg);
        }
        catch (BrokerException e)
        {
            // Wrapped unchecked because handle declares no checked exceptions.
            throw new RuntimeException(e);
        }
        return null;
    }


    /**
     * 当前服务ID与 proxy 记录的服务ID不同时，视为子服务
     */
    private boolean isSubService(IBaseContext context)
    {
        String serviceID = context.getDelocalizedValue("immuneServiceid");
        String currentServiceId = context.getDelocalizedValue("proxy_current_service");
        // With no recorded proxy service the call counts as top-level; ids are compared
        // case-insensitively.
        if(currentServiceId!=null&&!serviceID.equalsIgnoreCase(currentServiceId))
        {
            return true;
        }
        return false;
    }
}
