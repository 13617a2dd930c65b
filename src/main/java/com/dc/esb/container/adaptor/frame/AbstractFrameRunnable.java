/*
 * Base for frame runnables that run services. The constructor looks up the "ESB_LOG" service from
 * the ServiceContainer into logService, which stays null if the lookup fails, after the failure is
 * logged. processService runs one service and falls back to the input data when it cannot produce
 * a result.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceContainer;

/**
 * 框架抽象类，主要实现对服务执行链路的调用.
 */
public abstract class AbstractFrameRunnable extends FrameRunnablePLC {

    /**
     * log工具
     */
    private static MyLog log =
            MyLogHelper.getFactory().getLog(AbstractFrameRunnable.class);
    /**
     * 日志服务
     */
    protected IService logService;

    /**
     * 从服务容器中获取日志服务实例.
     */
    public AbstractFrameRunnable() {
        try {
            logService = ServiceContainer.getInstance().getService("ESB_LOG");
        } catch (ServiceMaintainException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * 执行一个服务对象.
     *
     * @param service 服务对象
     * @param data    服务的输入参数数据
     * @param context 输入参数携带的上下文
     * @return 输出的返回的数据
     */
    protected IServiceDataObject processService(IService service, IServiceDataObject data, ITransferableContext context) {
        // The result starts as the input, so a null service or a failed invoke returns the input
        // unchanged. For example, with service == null, data itself is returned.
        IServiceDataObject result = data;
        if (service != null) {
            try {
                result = service.invoke(data, context);
            } catch (InvokeException e) {
                log.error(e.getMessage(), e);
            } catch (Throwable t) {
                log.error(t.getMessage(), t);
            }
        }
        return result;
    }

}
