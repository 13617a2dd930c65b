/*
 * Dispatches requests arriving at a provider. Detection messages are echoed back and admin
 * messages go to the IManageComponent from ManagerFactory. Other requests are unpacked into
 * CompositeData and executed by the Service component registered under the service name; the
 * output is packed back into bytes. A name with no registered component raises ServiceException,
 * and a null result gives a null reply.
 */
package com.renribex.impls.esb.client;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.Service;
import com.dc.eai.service.ServiceException;
import com.dc.eai.service.ServiceResult;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.util.NewConvertUtil;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.util.Properties;

public class ProviderServiceHanderImpl implements IServiceHandler
{
    private MyLog   log = MyLogHelper.getFactory().getLog(
            ProviderServiceHanderImpl.class);

    public byte[] dispatch(String serviceName, byte[] msg, Properties addHeaders)
    {
        if (log.isDebugEnabled())
            log.debug("Entry provider's dispatch");
        
        // The headers must be non-null; a value equal to "true" in any letter case marks the
        // message as a probe.
        if(addHeaders.getProperty("MXSD_DETECTION_MSG")!=null && addHeaders.getProperty("MXSD_DETECTION_MSG").equalsIgnoreCase("true"))
            return msg;   //探测消息，原样返回
        
        // Admin messages skip conversion entirely; the management component receives the raw bytes
        // and headers.
        if(addHeaders.getProperty("MXSD_MSG_TYPE")!=null && addHeaders.getProperty("MXSD_MSG_TYPE").equalsIgnoreCase("ADMIN_MESSAGE")){
            // 管理消息交由管理组件处理
            IManageComponent comp = ManagerFactory.getManager();
            return comp.process(msg, addHeaders);
        }else{
            NewConvertUtil connUtil = new NewConvertUtil();
            CompositeData reqCD = new CompositeData();
            reqCD = (connUtil.unpack(msg));
    
            // The service's output must be CompositeData, otherwise this cast fails.
            reqCD = (CompositeData) doService(serviceName, reqCD);
            
            if (log.isDebugEnabled())
            {
                log.debug("the response is ["+reqCD+"]");
            }
            // A null output, including a null ServiceResult, gives a null reply instead of packed
            // bytes.
            if(reqCD != null)
            {
                return connUtil.pack(reqCD);
            }
            else
                return null;
        }
    }

    /**
     * 服务处理
     * 
     * @param serviceName：服务名
     * @param in：服务输入
     * @return：服务输出
     */
    private Object doService(String serviceName, Object in)
    {
        if (log.isDebugEnabled())
            log.debug("要请求的服务名字是[" + serviceName + "]");

        // getComponent throws instead of returning when the name is not registered, so execution
        // is reached only for known names.
        Service service = (Service) getComponent(serviceName);
        
        ServiceResult resp = service.execute((CompositeData) in);
        if (log.isDebugEnabled())
            log.debug("服务执行完毕");
        // A null result and a result with null output both end as a null return.
        if (resp == null)
        {
            if (log.isDebugEnabled())
                log.debug("服务[" + serviceName + "]执行结果为空");
            return null;
        }
        else
        return resp.getOutput();
    }

    /**
     * 通过提供的服务名获取对应服务处理实例
     * 
     * @param initParam：服务名
     * @return：服务处理实例
     */
    private Object getComponent(String initParam)
    {
        if (log.isDebugEnabled())
            log.debug("获取服务组件:[" + initParam + "]开始");
        ComponentManager componentManager = ComponentManagerGetter.getManager();
        boolean hasService = componentManager.containsComponent(initParam);
        if (!hasService)
        {
            if (log.isDebugEnabled())
                log.debug("服务组件" + initParam + "]不存在");
            // The exception carries the requested name as a scene entry. Since getComponent has no
            // throws clause, ServiceException must be unchecked, and it propagates out of
            // dispatch.
            ServiceException ext = new ServiceException("1","service_not_found");
            ext.addScene("service", initParam);
            throw ext;
        }

        return componentManager.getComponent(initParam);
    }
}
