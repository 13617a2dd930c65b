/*
 * Adds four string settings to a transition on top of TransitionInfo: the kind of condition, its
 * value, a referenced service id, and an index into that service's returned array. Each starts as
 * an empty string rather than null and is stored exactly as given by its setter, with no checks.
 * clone builds a separate instance carrying these settings plus the base condition, endpoints and
 * process definition name.
 */
package com.zalneno.dcflexwork.studio.transition;

import com.zalneno.dcflexwork.offline.engineInfo.TransitionInfo;

/**
 * 工作流设计器中，节点元素（迁移条件Transition）信息扩展类
 * 功能描述：
 *     	1)定义、获取、查询，工作流设计器中，迁移条件Transition对象扩展属性信息。
 * 注意与其他模块之间的耦合：
 *     	1)无
 * 异常描述：
 *     	1)无
 */
public class TransitionExtendInfo extends TransitionInfo{
    
    private String conditionType = "";     //迁移条件类型，可选值有 dataField,service
    private String conditionValue = "";    //迁移条件值，入口表达式近似值
    private String serviceID = "";        //如果迁移条件参照一个返回值接口，该接口ID
    private String paramIndex = "";    //如果迁移条件参照一个返回值接口，并且该接口的返回值是一个数组，则请在此填写要参照的数组数组下标,应该输入类似2的长度为1的整数
    
    /**
     * 获取迁移条件类型
     * @return String，迁移条件类型自描述
     */
    public String getConditionType() {
        return conditionType;
    }
    /**
     * 设置迁移条件的类型
     * @param m_type String，迁移条件类型自描述
     */
    public void setConditionType(String m_type) {
        conditionType = m_type;
    }
    /**
     * 获取迁移条件的取值
     * @return String，迁移条件值，由程序指定，自我描述
     */
    public String getConditionValue() {
        return conditionValue;
    }
    /**
     * 设置迁移条件的取值
     * @param m_value String，迁移条件值，由程序指定，自我描述
     */
    public void setConditionValue(String m_value) {
        conditionValue = m_value;
    }
    /**
     * 设置迁移条件所参照的返回值接口ID
     * @param m_serviceID String，如果迁移条件参照一个返回值接口，接口ID
     */
    public void setServiceID(String m_serviceID){
        serviceID=m_serviceID;
    }
    /**
     * 如果迁移条件参照一个返回值接口，并且该接口的返回值是一个数组，则请在此填写要参照的数组数组下标,应该输入类似2的长度为1的整数
     * @param m_paramIndex String，如果迁移条件参照一个返回值接口，并且该接口的返回值是一个数组，数组下标
     */
    public void setParamIndex(String m_paramIndex){
        // Stored as given. Nothing here parses the value or checks its length.
        this.paramIndex=m_paramIndex;
    }
    /**
     * Method getServiceID.获得服务接口ID号
     * @return String，服务接口ID号
     */
    public String getServiceID(){
        return serviceID;
    }
    /**
     * Method getParamIndex.获得参数的下标
     * @return String，参数下标
     */
    public String getParamIndex(){
        return paramIndex;
    }
    /**
     * 克隆当前扩展属性信息对象
     * @return TransitionExtendInfo扩展属性信息对象
     */
    public TransitionExtendInfo clone(){
    	// Builds a fresh instance instead of using Object.clone, so only the values set below are
    	// carried over.
    	TransitionExtendInfo newinfo=new TransitionExtendInfo();
    	newinfo.setCondition(this.getCondition());
    	newinfo.setConditionType(this.getConditionType());
    	newinfo.setConditionValue(this.getConditionValue());
    	// Endpoint ids are copied unchanged. TeamInfo.clone then overwrites them with the ids of
    	// the cloned nodes.
    	newinfo.setIdFrom(this.getIdFrom());
    	newinfo.setIdTo(this.getIdTo());
    	newinfo.setServiceID(this.getServiceID());
    	newinfo.setParamIndex(this.getParamIndex());
    	newinfo.setProcessDefinitionName(this.getProcessDefinitionName());
    	return newinfo;
    }
}
