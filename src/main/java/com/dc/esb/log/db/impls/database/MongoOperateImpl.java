/*
 * Reads and writes MongoDB collections through the legacy Java driver: inserts, updates, deletes,
 * counts, lists, paged queries, distinct values and a grouped, paged aggregation. Each method
 * fetches its DBCollection by name from the MongoManager singleton. Plain Maps become query, sort,
 * projection or document objects through the MapToObject singleton. Lists of IConditionBean are
 * turned into clauses by MongoConditionBuilder and wrapped in a single "$and". Several methods
 * reject a null collection name by throwing MongoExceptions.
 */
package com.dc.esb.log.db.impls.database;

import com.dc.esb.log.db.impls.config.Pagination;
import com.dc.esb.log.db.interfaces.database.IMongoOperate;
import com.dc.esb.log.db.interfaces.database.IPagination;
import com.dc.esb.log.db.util.MapToObject;
import com.dc.esb.log.db.util.MongoConditionBuilder;
import com.dc.esb.log.db.util.MongoExceptions;
import com.dc.esb.log.db.util.MongoManager;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.ReadPreference;
import com.mongodb.util.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MongoOperateImpl implements IMongoOperate {

	private DBObject object;
	/**
	 * Shared singleton that resolves collection names to DBCollection handles and exposes the
	 * database for FindCollection.
	 */
	MongoManager mongoManager = MongoManager.getInstance();

	/**
	 * Singleton converter used throughout to turn a Map into the DBObject the driver expects.
	 */
	MapToObject map2obj = MapToObject.getInstance();

	
	@Override
	public void delete(String collection, List<IConditionBean> conditions) throws MongoExceptions {
		BasicDBObject dbobject = null;
		if(collection!=null){
			DBCollection cur =mongoManager.getColl(collection); 
		if(conditions !=null && conditions.size()>0){
			List<BasicDBObject> builderCondition = MongoConditionBuilder.builderCondition(conditions);
			 dbobject = new BasicDBObject("$and",builderCondition);
			 mongoManager.getColl(collection).remove(dbobject);
		}else{
			this.deleteAll(collection);
		}}else{
			String msg="查询的集合不存在";
			throw new MongoExceptions(msg);
		}
		
	}

	@Override
	public DBObject getUniqueValue(String collection,   List<IConditionBean> conditions) throws MongoExceptions {
		BasicDBObject dbobject = null;
			if(collection!=null){
				DBCollection cur =  mongoManager.getColl(collection);	
			if(conditions!=null && conditions.size()>0){
				List<BasicDBObject> builderCondition = MongoConditionBuilder.builderCondition( conditions);
				dbobject = new BasicDBObject("$and",builderCondition);
				return mongoManager.getColl(collection).findOne(dbobject) ;
			}else{
				String msg="没有找到查询条件";
				throw new MongoExceptions(msg);
			}
		}else{
			String msg="查询的集合不存在";
			throw new MongoExceptions(msg);
		}
	}

	@Override
	public void insert(final String tablename, final Map<String, Object> map) throws MongoExceptions {
		DBCollection cu = mongoManager.getColl(tablename);
		DBObject dbObject = map2obj.getObject(map);
		cu.insert(dbObject);

	}

	@Override
	public void insert(final String tablename, final List<Map<String, Object>> list) throws MongoExceptions {
		DBCollection cur = mongoManager.getColl(tablename);		
		DBObject object;
		if(list==null||list.isEmpty()){
			return;
		}else{
		List<DBObject> li = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			object = map2obj.getObject(map);
		     li.add(object);		
	}

		cur.insert(li);
}
	}

	@Override
	public void update(final String tablename, final Map<String, Object> whereFields,
			final Map<String, Object> setFields) throws MongoExceptions {
		DBObject query1 = map2obj.getObject(setFields);
		DBObject query2 = map2obj.getObject(whereFields);
		DBObject upsertValue = new BasicDBObject("$set", query1);
		mongoManager.getColl(tablename).update(query2, upsertValue, false, true);
	}

	@Override
	public void deleteAll(String collection) throws MongoExceptions {
		DBObject contion;
		List<DBObject>list = findList(collection,null,null,null);
		for(int i=0;i<list.size();i++){
			Map map = (Map)list.get(i);
			contion = map2obj.getObject(map);
			mongoManager.getColl(collection).remove(contion);
		}	
	}

	@Override
	public int getCount( String collection, List<IConditionBean> conditions)
			throws MongoExceptions {
		DBObject dbobject = null;
	
		if(collection!=null){
				DBCollection cur = mongoManager.getColl(collection);
				cur.setReadPreference(ReadPreference.secondaryPreferred());
			if(conditions!=null && conditions.size() >0 ){
				List<BasicDBObject> builderCondition = MongoConditionBuilder.builderCondition(conditions);
				dbobject = new BasicDBObject("$and",builderCondition);
				dbobject = new BasicDBObject("$and",builderCondition);
				return cur.find(dbobject).count();
			}else{
				return cur.find().count();
			}
		}else{
			String msg="查询的集合不存在";
			throw new MongoExceptions(msg);
		}
	}

	@Override
	public List<DBObject> findList( String collection, Map<String, Object> map, Map<String, Object> sort,
			Map<String, Object> colname) throws MongoExceptions {
		
		DBObject dbobject = null;
		DBCursor cur1;
		BasicDBObject ob = new BasicDBObject();
		BasicDBObject obs = new BasicDBObject();
		
		if(collection!=null){
			DBCollection cur =  mongoManager.getColl(collection);	
			
			// A non-null map becomes the filter; a null map means no filter at all in the branch
			// below.
			if(map!=null){
			//构造查询条件对象
				dbobject=	map2obj.getObject(map);

				if(sort==null&&colname==null){
					cur1 = cur.find(dbobject);
					return cur1.toArray();
				}else if(sort!=null&&colname ==null){
					DBObject contion = map2obj.getObject(sort);
					cur1 = cur.find(dbobject).sort(contion);
					return cur1.toArray();
				} else if(sort==null&&colname!=null){
				
					for(Map.Entry<String,Object> entry:colname.entrySet()){
						ob.append(entry.getKey(), entry.getValue());
					}
					cur1 = cur.find(dbobject, ob);	
             						
				return cur1.toArray();
				}else 
					{DBObject contion = map2obj.getObject(sort);
					for(Map.Entry<String,Object> entry:colname.entrySet()){
						ob.append(entry.getKey(), entry.getValue());
					}
					cur1 = cur.find(dbobject, ob).sort(contion);		
					return  cur1.toArray();
				}
			
			
			}else{
								
					// Without a filter, the projection-only cases query with the empty object obs,
					// which matches every document.
					if(sort==null&&colname==null){
						cur1 = cur.find();
						return cur1.toArray();
					}else if(sort!=null&&colname ==null){
						DBObject contion = map2obj.getObject(sort);
						cur1 = cur.find().sort(contion);
						return cur1.toArray();
					} else if(sort==null&&colname!=null){
						
						for(Map.Entry<String,Object> entry:colname.entrySet()){
							ob.append(entry.getKey(), entry.getValue());
						}
						cur1 = cur.find(obs, ob);	
	             						
					return cur1.toArray();
					}else 
						{
						for(Map.Entry<String,Object> entry:colname.entrySet()){
							ob.append(entry.getKey(), entry.getValue());
						}
						DBObject contion = map2obj.getObject(sort);
						cur1 = cur.find(obs, ob).sort(contion);		
						return  cur1.toArray();
					}	
				
			}
			}else{
			String msg="查询的集合不存在";
			throw new MongoExceptions(msg);
			}
		
	}

	@Override
	public IPagination getPagination(String collection, List<IConditionBean> conditions, Map<String, Object> sort,
			int curpage, int maxresult) throws MongoExceptions {
		
		BasicDBObject dbs = new BasicDBObject().append("_id", 0);
		BasicDBObject dbo = new BasicDBObject();
		if (curpage <= 0)
			curpage = 1;	
			DBCollection cur =   mongoManager.getColl(collection);	
			Pagination pages = new Pagination();
			pages.setPageNo(curpage);
			BasicDBObject dbobject = null;
			cur.setReadPreference(ReadPreference.secondaryPreferred());
			BasicDBObject de = new BasicDBObject();
			List<BasicDBObject> condition = new ArrayList();
			// With conditions, the same "$and" filter drives both the total count and the page
			// query.
			if (conditions != null && conditions.size() > 0) {
				List<BasicDBObject> builderCondition = MongoConditionBuilder.builderCondition(conditions);
				
				dbobject = new BasicDBObject("$and",builderCondition);	
					
				
				int total = cur.find(dbobject).count();
				// pageSize holds the number of pages, rounded up. Example: total 23, maxresult 10
				// gives 23 % 10 = 3 > 0, so 23 / 10 + 1 = 3 pages; curpage 3 skips (3 - 1) * 10 =
				// 20 and returns the last 3 documents.
				int pageSize = (total % maxresult > 0 ? 
						total / maxresult + 1 : total / maxresult);	
				pages.setTotal(total);
				pages.setPageSize(pageSize);
			if(sort==null){
				DBCursor cur1 =   cur.find(dbobject,dbs).skip((curpage - 1) * maxresult).limit(maxresult);
				List<DBObject>li = cur1.toArray();
				pages.setList(li);
			}else{
				DBObject contion = map2obj.getObject(sort);
			    // The sort is applied before skip and limit, so the page is cut from the fully
			    // ordered result.
			    DBCursor cur1 =cur.find(dbobject,dbs).sort(contion).skip((curpage - 1) * maxresult).limit(maxresult);
			    List<DBObject> li =  cur1.toArray();
				pages.setList(li);
			}
				

			}else {
				
				// In this branch dbobject is still null when counting, while the page query below
				// uses the empty dbo filter.
				int total = cur.find(dbobject).count();
				int pageSize = (total % maxresult > 0 ? 
						total / maxresult + 1 : total / maxresult);	
				pages.setTotal(total);
				pages.setPageSize(pageSize);
				if(sort==null){
					DBCursor cur1 =   cur.find(dbo,dbs).skip((curpage - 1) * maxresult).limit(maxresult);
					List<DBObject>li = cur1.toArray();
					pages.setList(li);
				}else{
					DBObject contion = map2obj.getObject(sort);
				    DBCursor cur1 =cur.find(dbo,dbs).sort(contion).skip((curpage - 1) * maxresult).limit(maxresult);
				    List<DBObject> li =  cur1.toArray();
					pages.setList(li);
				}
			}
	
			
			
		return pages;
	}

	@Override
	public int distinctinsertList( String collection, List<Map<String, Object>> list)
			throws MongoExceptions {
		DBObject  contion;
		DBCollection cu =   mongoManager.getColl(collection);
		if(list==null||list.isEmpty()){
			return 0;
		}else{
		int s = 0;
		List<DBObject>li = new ArrayList();
			for(int i=0;i<list.size();i++){
				Map <String,Object>map = list.get(i);
				contion = map2obj.getObject(map);
			s  = cu.find(contion).count();
			if(s>0){
			}else{
			   this.insert(collection, map);
			}
			

		}
			return cu.find().count();
	}
		
	}

	@Override
	public void deleteCollection( String collection) throws MongoExceptions {
		if(collection!=null){
			DBCollection cu =  mongoManager.getColl(collection);
			cu.drop();
		}else{
			String msg = "请指定删除的集合";
			throw new MongoExceptions(msg);
		}
	}

	@Override
	public Boolean FindCollection( String collection) throws MongoExceptions {
	    Set set = mongoManager.getInstance().getDb().getCollectionNames();  //获取所有的集合名
	    Iterator it = set.iterator();
	    if(!it.hasNext()) {
	    	return null;
	    }
	    while(it.hasNext()) {
	    	if(collection.equals(it.next())) { //判断所要查找是否在集合中   
	    		return true;
	    	}
	    }
	    return false;
	    
	    }
		

	@Override
	public IPagination getDistinctPagination( String collections, List<IConditionBean> conditions,
			Map<String, Object> sort, String colname, int curage, int maxresult) throws MongoExceptions {
		DBCollection cu =  mongoManager.getColl(collections);	
		StringBuilder fieldPathBuilder = new StringBuilder();
		Pagination pages =  new Pagination();
		fieldPathBuilder.append("$").append(colname);
		String fieldPath=fieldPathBuilder.toString();
		if (curage<=0)
		{curage = 1;}
		// total and pageSize come from the number of distinct values of the column under the
		// conditions.
		int total = getDistinct(collections, conditions, colname).size();
		// Same rounding as getPagination: 23 distinct values and maxresult 10 give 3 pages.
		int pageSize =total%maxresult >0?total/maxresult+1:total/maxresult;
		pages.setTotal(total);
		pages.setPageSize(pageSize);	
		DBObject groupFields = new BasicDBObject("_id", fieldPath);
		// The stages run in list order: $match, $group, $sort, $skip, $limit, so all groups are
		// sorted before the current page is taken.
		DBObject skip = new BasicDBObject("$skip",(curage-1)*maxresult);
		DBObject limit = new BasicDBObject("$limit",maxresult);
		DBObject group = new BasicDBObject("$group", groupFields);
		List<DBObject> ob = new ArrayList();
		BasicDBObject dbobject = null;
		DBObject fields = new BasicDBObject("unique_flow_no", 1);
		DBObject project = new BasicDBObject("$project", fields);
	
		// The condition list is copied into an array before being placed under "$and" in a
		// "$match" stage, which runs ahead of the grouping so only matching documents are grouped.
		if(conditions !=null&&conditions.size()>0){
			List<BasicDBObject> builderCondition = MongoConditionBuilder.builderCondition( conditions);
			BasicDBObject[] array1=new BasicDBObject[builderCondition.size()];
			BasicDBObject cond = new BasicDBObject();
			int index=0;
			for(BasicDBObject ods:builderCondition){ 
				array1[index]=ods;
				index++;
			}
		cond.put("$and", array1);  
		DBObject match = new BasicDBObject("$match",cond);	
			ob.add(match); 
			ob.add(group);	
		if(sort!=null){
			DBObject contion = map2obj.getObject(sort);	
			DBObject sort1 = new BasicDBObject("$sort",contion);			
			ob.add(sort1); 
		}
			ob.add(skip); 
			ob.add(limit); 
			// The aggregation output is copied element by element into a new list so the page
			// holds plain DBObjects.
			AggregationOutput cur = cu.aggregate(ob); 	
			Iterable<DBObject> ab = cur.results();
			Iterator<DBObject> it = ab.iterator();
			DBObject obd;
			List<DBObject>li = new ArrayList();
			while(it.hasNext()){
				obd= it.next();
				li.add(obd);
			}
			pages.setList(li);
		}else{
			
			// Without conditions the pipeline starts directly at "$group", grouping the whole
			// collection.
			ob.add(group);	
			if(sort!=null){
				DBObject contion = map2obj.getObject(sort);	
				DBObject sort1 = new BasicDBObject("$sort",contion);			
				ob.add(sort1); 
			}
			ob.add(skip); 
			ob.add(limit); 
				AggregationOutput cur = cu.aggregate(ob);
				Iterable<DBObject> ab = cur.results();
				Iterator<DBObject> it = ab.iterator();
				DBObject obd;
				List<DBObject>li = new ArrayList();
				while(it.hasNext()){
					obd= it.next();
					li.add(obd);
				}
				pages.setList(li);
		}
	return pages;
	}

	@Override
	public void thread(List<String> list) throws MongoExceptions {

		DBCollection cur =  mongoManager.getColl("me");
		
		List<DBObject>li = new LinkedList();
		  for(int i=0;i<list.size();i++){
	         DBObject push = (DBObject)JSON.parse(list.get(i));
	         li.add(push);
		}
		  cur.insert(li);
		
			
	}

	@Override
	public void threadlist( String collections, List<DBObject> list) throws MongoExceptions {
		DBCollection cur =  mongoManager.getColl(collections);
		cur.insert(list);
		
	}

	@Override
	public List getDistinct( String collections, List<IConditionBean> conditions, String colnum) throws MongoExceptions {
		BasicDBObject dbobject = null;
		List li = new ArrayList();
		DBCollection cur =  mongoManager.getColl(collections);
		if(conditions !=null&&conditions.size()>0){
			List<BasicDBObject> builderCondition = MongoConditionBuilder.builderCondition( conditions);
			dbobject = new BasicDBObject("$and",builderCondition);
		li =cur.distinct(colnum, dbobject);
		}else{
			 li = cur.distinct(colnum);
		}
		return  li;

	}

	@Override
	public void insertUpdate( String collections, Map<String, Object> conditions, Map<String, Object> map)
			throws MongoExceptions {
		BasicDBObject dbobject =null;
		DBCollection cur =  mongoManager.getColl(collections);
		DBObject ob = map2obj.getObject(conditions);
		DBObject object = map2obj.getObject(map);
		ArrayList lis = null;
		String arrayKey = null;
		for (Map.Entry<String, Object>entry:map.entrySet()){
		 arrayKey = entry.getKey();
		 lis = (ArrayList) entry.getValue();	
		}
		List<DBObject>lin = new ArrayList();
		// Each element map is converted separately, so the array receives one embedded document
		// per element.
		for(int i=0;i<lis.size();i++){
		Map<String,Object> maps =(Map<String, Object>) lis.get(i);
			object = map2obj.getObject(maps);
				lin.add(object);
				
			}
		BasicDBObject basic = new BasicDBObject();
		BasicDBObject basics = new BasicDBObject();
			 // $addToSet with $each appends only the elements not already in the array under key
			 // arrayKey.
			 basic.append("$addToSet", basics.append(arrayKey, new BasicDBObject().append("$each", lin)));
	    	 // upsert is true, so when no document matches the conditions a new one is created
	    	 // holding the array; multi is true, so every matching document is updated.
	    	 cur.update(ob, basic, true, true);
		
	}

	@Override
	public boolean findbymql(String collections, Map<String, Object> map) throws MongoExceptions {
		DBCollection cur = mongoManager.getColl(collections);
		DBObject db = map2obj.getObject(map);
		cur.find(db);
		DBCursor it  = cur.find(db);
			if(it.hasNext()){
				return true;	
			}
			return false;
		
	}


	@Override
	public IPagination getPagination(String collection, Map<String, Object> map, Map<String, Object> sort, int curpage,
			int maxresult) throws MongoExceptions {
		BasicDBObject dbs = new BasicDBObject().append("_id", 0);
		BasicDBObject dbo = new BasicDBObject();
		if (curpage <= 0)
			curpage = 1;	
			DBCollection cur =   mongoManager.getColl(collection);	
			Pagination pages = new Pagination();
			pages.setPageNo(curpage);
			DBObject dbobject = null;
	
			BasicDBObject de = new BasicDBObject();
			List<BasicDBObject> condition = new ArrayList();
			if (map != null) {
				dbobject	=	map2obj.getObject(map);
			
				int total = cur.find(dbobject).count();
				int pageSize = (total % maxresult > 0 ? 
						total / maxresult + 1 : total / maxresult);	
				pages.setTotal(total);
				pages.setPageSize(pageSize);
			if(sort==null){
				DBCursor cur1 =   cur.find(dbobject,dbs).skip((curpage - 1) * maxresult).limit(maxresult);
				List<DBObject>li = cur1.toArray();
				pages.setList(li);
			}else{
				DBObject contion = map2obj.getObject(sort);
			    DBCursor cur1 =cur.find(dbobject,dbs).sort(contion).skip((curpage - 1) * maxresult).limit(maxresult);
			    List<DBObject> li =  cur1.toArray();
				pages.setList(li);
			}
				

			}else {
				
				// Here dbobject is still null when counting, while the page query below uses the
				// empty dbo filter.
				int total = cur.find(dbobject).count();
				int pageSize = (total % maxresult > 0 ? 
						total / maxresult + 1 : total / maxresult);	
				pages.setTotal(total);
				pages.setPageSize(pageSize);
				if(sort==null){
					DBCursor cur1 =   cur.find(dbo,dbs).skip((curpage - 1) * maxresult).limit(maxresult);
					List<DBObject>li = cur1.toArray();
					pages.setList(li);
				}else{
					DBObject contion = map2obj.getObject(sort);
				    DBCursor cur1 =cur.find(dbo,dbs).sort(contion).skip((curpage - 1) * maxresult).limit(maxresult);
				    List<DBObject> li =  cur1.toArray();
					pages.setList(li);
				}
			}
				
		return pages;
	}
	
	
}
