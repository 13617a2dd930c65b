/*
 * Runs an endless worker loop that takes InnerMessage objects from a HalfConcurrentQueue and reads
 * the target service from the "MXSD_TO" application header. When priority scheduling is on and
 * ServicePriorityConfig lists that service, the loop looks up the service's group name. Each
 * message is then handed to the MessageProcessor together with that group name, which stays null
 * when no group applies.
 */
package com.renribex.impls.esb.client;

import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.renribex.interfaces.esb.client.MessageProcessor;

import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * 消息处理任务
 */
public class MessageHandlerTask implements Runnable
{
    private MessageProcessor processor = null; // 消息处理器
    HalfConcurrentQueue recievedMessage = null; // 待处理消息
    //描述是否使用优先级功能，true为使用，false不适用
    private boolean useSP = true;

    /**
     * 构造函数<br>
     * 构造待处理消息队列和消息处理器
     * 
     * @param recievedMessage
     *            待处理消息队列
     * @param processor
     *            消息处理器
     */
    public MessageHandlerTask(HalfConcurrentQueue recievedMessage,
            MessageProcessor processor, Executor executor)
    {
        // Priority scheduling is on by default.
        this(recievedMessage, processor, executor, true);
    }

    public MessageHandlerTask(HalfConcurrentQueue recievedMessage,
            MessageProcessor processor, Executor executor,
            boolean useSP)
    {
        this.recievedMessage = recievedMessage;
        this.processor = processor;
        this.useSP = useSP;
    }

    public void setUseSP(boolean useSP)
    {
        this.useSP = useSP;
    }

    public void run()
    {
        while (true)
        {
            try {
                // The queue holds plain objects; anything that is not an InnerMessage throws here
                // and is caught below.
                InnerMessage msg = (InnerMessage) recievedMessage.remove();
                Properties appHeaders = msg.getAppHeaders();
                // Both names are reset for every message, so a group found for an earlier message
                // never carries over.
                String serviceName = null;
                String groupName = null;
                if (appHeaders != null)
                {
                    serviceName = appHeaders.getProperty("MXSD_TO");
                }

                if (useSP)
                {
                    //当useSP为true，根据优先级策略进行调度，否则使用传输器调度线程池进行处理
                    ServicePriorityConfig priorityInstance = ServicePriorityConfig.getInstance();
                    // A missing config instance or an unlisted service leaves groupName null,
                    // which the processor receives as-is.
                    if (priorityInstance != null)
                    {
                        //如果存在优先级配置，就使用优先级处理机制处理消息，否则使用传输器线程池进行处理
                        if (priorityInstance.containsService(serviceName))
                        {
                            //获取服务所在分组名
                            groupName = priorityInstance.getServiceGroupName(serviceName);
                        }
                    }
                }
                processor.normalProcess(msg, groupName);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
