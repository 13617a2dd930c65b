package com.zalneno.dcflexwork.offline.engineInfo;

import java.util.Collection;
import java.util.HashMap;

public class WorkflowServer {
    
    private static void init(String hostUrl,String account,String password) {
        
    }
    
    /**
     * Always returns null, so callers must handle a null server.
     */
    public static WorkflowServer getServer() throws WorkflowServerException{
        return null;
    }
    
    public WorkflowServer() {
        
    }
    
    /**
     * 建立与工作流服务器之间的连接
     *
     * @param   hostUrl         工作流服务器地址
     * @param   account         验证帐号
     * @param   password        密码
     *
     * @exception WorkflowServerException 发生错误
     */
    public WorkflowServer(String hostUrl,String account,String password) throws WorkflowServerException{
        
    }
    
    /**
     * 从工作流服务器获取可发起的流程模板
     *
     * @return Collection 存放流程模板信息 ProcessDefinitionBasicData类型
     *
     * @exception WorkflowServerException 发生错误
     */
    public Collection getStartableWorkflowsTemplates() throws WorkflowServerException {
        // Returns null rather than an empty collection.
        return null;
    }
    
    /**
     * 根据参数启动流程实例
     *
     * @param instanceID    流程实例ID
     * @param user          用户
     * @param map           流程的所有变量集合
     *
     * @exception WorkflowServerException 发生错误
     */
    public void startInstance(long instanceID,String user,HashMap map ) throws WorkflowServerException{
        
    }
    
}
