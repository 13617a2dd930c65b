package com.dc.esb.container.core.frame;

/**
 * 与Filter类似，但仅限于读取Schit上下文的缓存数据进行拦截前或拦截后的逻辑处理<br>
 * 不处理Schit上下文的变化，意味着Schit的变化全部由Container完成
 *
 */
public interface IProxyServiceInterceptor extends IInterceptor{

}
