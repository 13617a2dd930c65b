package com.dc.esb.container.core.frame;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;

import java.util.HashMap;

/**
 * 每一个流/框架(即发布服务器)有一个实例 :启动,中止
 *
 */
public interface IAdaptorFrame {

    /**
     * 设置框架线程数目
     */
    void setThreadCount(int threadCount);

    /**
     * 返回设置框架线程数目
     */
    int getThreadCount();


    /**
     * 启动adaptor框架
     */
    void startFrame();

    /**
     * 停止adaptor框架
     */
    void stopFrame();

    /**
     * 由每一个协议生成一个初始数据，需要子线程把该数据的所有流程走完
     */
    IBaseContext createContext();

    /**
     * 生成一个带缓存的初始数据，需要子线程把该数据的所有流程走完
     */
    IBaseContext createCachedContext();

    /**
     * 从缓存中恢复出context的数据(存储是异步完成的)
     *
     * @param contextId serviceName_serialname
     */
    IBaseContext recoverContext(String contextId);

    /**
     * 接收context及流程编号，拿到服务处理引擎请求处理.
     *
     * @param ctx
     * @param dataObj :输入参数SDO
     * @param ie
     * @return :处理结果
     */
    boolean incomming(IBaseContext ctx, IServiceDataObject dataObj, int ie);

    /**
     * 设置适配流程, key -> 流程
     */
    void setAdaptorFlow(String fname, IAdaptorFlow flow);

    /**
     * Exposes the flows keyed by name, as set through setAdaptorFlow.
     */
    HashMap<String, IAdaptorFlow> getAdaptorFlow();

    /**
     * 过滤器的作用: 1)过滤掉安全性检查用错的数据(rest 与 SOAP头的方式) 2)过滤掉序列化,反序列化 3)过滤掉Request,Response的身份转换 4)过滤掉身份转换中的数据类型转换
     * 5)过滤掉上下文缓存对传送数据的影响（如超时等） 6)对错误信息需进行过滤
     */
    void setErrorInterceptor(IInterceptor errorExamer);

    /**
     * Returns the interceptor set by setErrorInterceptor.
     */
    IInterceptor getErrorInterceptor();

    void setBeforeInterceptor(IInterceptor filter);

    /**
     * Returns the filter set by setBeforeInterceptor.
     */
    IInterceptor getBeforeInterceptor();

    void setAfterInterceptor(IInterceptor afterExamer);

    /**
     * Returns the interceptor set by setAfterInterceptor.
     */
    IInterceptor getAfterInterceptor();
}
