package com.dc.esb.flowcontrol.tcp.langconnect.pool.command.process;

import com.dc.esb.flowcontrol.tcp.langconnect.pool.CallBackService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.SendService;

import java.util.List;

/**
 * Dispatch target for a decoded command; params holds the raw byte[] frames, with the command name
 * itself as element 0.
 */
public interface CommandProcessor
{
    /**
     * 同步方法
     * @param sendService 
     * @param command
     * @param params
     * @return
     */
    Object executeService(SendService sendService, String command, List params);
    /**
     * 异步方法
     * @param sendService 
     * @param command
     * @param params
     * @param callBackService
     */
    void asynExecuteService(SendService sendService, String command, List params, CallBackService callBackService);
}
