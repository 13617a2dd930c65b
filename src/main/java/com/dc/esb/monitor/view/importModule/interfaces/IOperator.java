package com.dc.esb.monitor.view.importModule.interfaces;

/**
 * Esb相关的管理
 */
public interface IOperator<T>{
    //对管理类型的操作,包括新增、更新、删除
    public String operate(T t);
}
