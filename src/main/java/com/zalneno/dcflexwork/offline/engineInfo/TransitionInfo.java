/*
 * Serializable bean for one routing transition between two nodes of a named process definition,
 * identified by source and target node IDs and an integer condition code. Nothing is validated,
 * and a node ID that was never set reads as 0.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

import java.io.Serializable;

/**
 * 路由迁移信息
 */
public class TransitionInfo implements Serializable {
    private long idFrom = 0;
    private long idTo = 0;
    private int condition;
    private String processDefinitionName;
    
    public long getIdFrom(){
        return idFrom;
    }
    
    public void setIdFrom(long idfrom){
        this.idFrom = idfrom;
    }
    
    public long getIdTo(){
        return idTo;
    }
    
    public void setIdTo(long idto){
        this.idTo = idto;
    }
    
    public int getCondition(){
        return condition;
    }
    
    public void setCondition(int condition){
        this.condition = condition;
    }
    
    public String getProcessDefinitionName() {
        return processDefinitionName;
    }
    
    public void setProcessDefinitionName(String processDefinitionName) {
        this.processDefinitionName = processDefinitionName;
    }
    
}
