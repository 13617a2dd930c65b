package com.dc.esb.log.analysis.binarysearch.interfaces;

/**
 * @see 检索条件标识
 *      只有可比较条件才可以作为检索条件
 * */
public interface ICompareable {
    /**
     * 标识唯一场标识类型
     * */
    public String getName();
    
    /**
     * 比较函数
     * */
    public int compare(Object object);
    
    /**
     * 包含函数
     * */
    public boolean contains(String key);
    
    /**
     * 获取时间
     * */
    public long getJournalTime();
}
