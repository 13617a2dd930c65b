/*
 * Thin service over SequenceDao that creates a new DAO for each call to fetch a sequence by name,
 * save an updated sequence, or list the sequences matching a template. A null list from the DAO is
 * replaced with an empty one.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.monitor.dao.impl.SequenceDao;
import com.dc.esb.monitor.impls.beans.Sequence;

import java.util.ArrayList;
import java.util.List;

public class SequenceSvc {

    public SequenceSvc() {

    }

    /**
     * 得到一个序列
     * 
     * @return Sequence
     */
    public Sequence getSequence(String name) {
        return new SequenceDao().queryById(name);
    }

    /**
     * 更新序列
     * 
     * @param sequence IN
     * @return Sequence
     */
    public Sequence updateSequence(Sequence sequence) {
        return new SequenceDao().update(sequence);
    }
    
    /**
     * 得到所有序列
     * @param sequence IN
     * @return List<Sequence>
     */
    public List<Sequence> getAllSequence(Sequence sequence) {
        List<Sequence> list = new SequenceDao().queryAll(sequence);
        if(list == null) {
            list = new ArrayList<Sequence>();
        }
        return list;
    }
}
