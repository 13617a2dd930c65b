/*
 * Declares the MongoDB operations the log store offers, each addressed by collection name and
 * failing with MongoExceptions: inserts, deletes, updates, counts, lookups, distinct values and
 * paged queries. Filters arrive either as lists of condition beans, which MongoConditionBuilder
 * turns into filter documents, or as plain maps of field to value.
 */
package com.dc.esb.log.db.interfaces.database;

import com.dc.esb.log.db.impls.database.IConditionBean;
import com.dc.esb.log.db.util.MongoExceptions;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;

public interface IMongoOperate {
	
	void insert(String collections,Map<String, Object> map)throws MongoExceptions;
	void insert(String collections,List<Map<String, Object>> list)throws MongoExceptions;
	void delete(String collections,List<IConditionBean> condiBean)throws MongoExceptions;
	void update(String collections,Map<String,Object> map,Map<String, Object> map2)throws MongoExceptions; 
    DBObject getUniqueValue(String collections,List<IConditionBean> list)throws MongoExceptions;
    void deleteAll(String collections)throws MongoExceptions;
    int getCount(String collections,List<IConditionBean> list)throws MongoExceptions ;
    IPagination getPagination(String collections,List<IConditionBean> conditions,Map<String, Object> orderby,int pageNumber, int pageSize)throws MongoExceptions;
    /**
     * Takes the filter, the projection and the sort order as three separate maps rather than
     * condition beans.
     */
    public List<DBObject> findList(String collections,Map<String, Object> inmap,Map<String,Object> outmap,Map<String,Object> orderby)throws MongoExceptions;
	public int distinctinsertList(String collections,List<Map<String, Object>> map)throws MongoExceptions;
	public void deleteCollection(String collections)throws MongoExceptions;
	public Boolean FindCollection(String collections)throws MongoExceptions;
	/**
	 * DataTask passes this method batches of at least 200 JSON strings, copied out of its own
	 * buffer.
	 */
	public void thread(List<String> list)throws MongoExceptions;
	IPagination getDistinctPagination(String username,List<IConditionBean> conditions, Map<String, Object> orderby,
			String distinctinsertkeyname, int pageNumber, int pageSize)throws MongoExceptions;
	void threadlist(String collections,List<DBObject> DBlist)throws MongoExceptions;
	List getDistinct(String collections,List<IConditionBean> conditions,String distinctinsertkeyname)throws MongoExceptions;
	void insertUpdate(String collections,Map<String, Object> map,Map<String, Object> datamap)throws MongoExceptions;
	boolean findbymql(String collections,Map<String, Object> inmap)throws MongoExceptions;
	/**
	 * Overload of getPagination that takes a plain condition map and a projection map instead of
	 * condition beans and a sort map.
	 */
	IPagination getPagination(String collections,Map<String, Object> conditions,Map<String, Object> outmap,int pageNumber, int pageSize)throws MongoExceptions;
}
