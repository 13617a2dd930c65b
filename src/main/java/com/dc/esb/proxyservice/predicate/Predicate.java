/*
 * Used by the filter, choice, loop and conditional goto steps as their test on a message.
 */
package com.dc.esb.proxyservice.predicate;

/**
 * Command 模式,判断输入的对象是否满足条件
 */
public interface Predicate<E> {
    public Boolean matches(E input);
}
