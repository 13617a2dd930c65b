/*
 * Wraps an AdapterTypeDao with list-level operations on adapter types: replacing the whole stored
 * set, deleting a batch, and querying all, by example, or by page. Each instance builds its own
 * DAO in the constructor, and every method delegates to it.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.components.IbatisPaginatorList;
import com.dc.esb.monitor.dao.impl.AdapterTypeDao;
import com.dc.esb.monitor.impls.beans.AdapterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AdapterTypeSvc {
    
    private static final MyLog log = MyLogHelper.getFactory().getLog(AdapterTypeSvc.class);

    private AdapterTypeDao adapterDao ;
    
    public AdapterTypeSvc(){
        adapterDao = new AdapterTypeDao();
    }
    /**
     * Replaces rather than appends: all stored types are deleted first, then each item is added in
     * list order. It always returns true, so the result carries no failure information.
     */
    public boolean add(List<AdapterType> typeList){
        adapterDao.deleteAll();
        Iterator<AdapterType> it  = typeList.iterator();
        while (it.hasNext()) {
            adapterDao.add(it.next());
        }
        return true;
    }
    public boolean delete(List<AdapterType> typeList){
        
        Iterator<AdapterType> it  = typeList.iterator();
        while (it.hasNext()) {
            adapterDao.delete(it.next());
        }
        return true;
    }
    
    /**
     * A null from the DAO is turned into an empty list, so callers can iterate without a null
     * check.
     */
    public List<AdapterType> queryAll(){
        List<AdapterType> result = null;
        result = adapterDao.queryAll(null);
        if(result == null)  result = new ArrayList();
        return result;
    }
    /**
     * Matches by the properties set on the given example; a null result becomes an empty list, as
     * in queryAll.
     */
    public List<AdapterType> query(AdapterType type){
        List<AdapterType> result = null;
        result = adapterDao.queryByProperties(type);
        if(result == null)  result = new ArrayList();
        return result;
    }
    public IbatisPaginatorList queryForPage(HashMap parameter){
        return adapterDao.queryForPage(parameter);
    }
}
