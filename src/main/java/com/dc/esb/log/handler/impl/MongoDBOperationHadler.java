/*
 * Writes buffered log records to MongoDB through IMongoOperate, backed by MongoOperateImpl.
 * Platform records go in as one bulk insert. Business records are grouped per UniqueFlowNo into a
 * document holding "in" and "out" lists. The first record of a flow creates the document, and
 * later records are passed to insertUpdate under "in" or "out" depending on containertype. The
 * method returns true whenever it completes; failures only surface as exceptions.
 */
package com.dc.esb.log.handler.impl;

import com.dc.esb.log.db.impls.database.MongoOperateImpl;
import com.dc.esb.log.db.interfaces.database.IMongoOperate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MongoDBOperationHadler {
	
	private IMongoOperate mongo;
	
	/**
	 * 初始化对象
	 */
	public MongoDBOperationHadler(){
		
		mongo = new MongoOperateImpl();
	}
	
	/**
	 * 1.insert; 2.findbymql 跟update联合使用；
	 * 3.update 
	 */
	public boolean insertList(List<Map<String, Object>> recordList,String type) throws IOException{
		
		//运维日志整批插入
		if(type == "platform"){

			List<Map<String, Object>> flowNoMapList = new ArrayList<Map<String,Object>>();// map中仅仅包含一个key，就是UniqueFlowNo
			
			Map<String, Object> flowNoMap =null;
			
			for(Map<String, Object> map:recordList){
				
				flowNoMap = new HashMap<String, Object>();
				
				Object flowNo = map.get("UniqueFlowNo");
				
				//判断uniqueFLowNo是否为空值
				if(null!=flowNo){
					
					flowNoMap.put("UniqueFlowNo", flowNo);
					flowNoMapList.add(flowNoMap);
				}
			}
			
			long begin = System.currentTimeMillis();
			mongo.insert("platform", recordList);
			long end = System.currentTimeMillis();
			System.out.println("插入10000条记录耗时："+(end-begin)+"ms");
		}else{
			//先根据UniqueFlowNo判断此条记录是否存在，存在，update，不存在insert
			for(Map<String, Object> map :recordList){
				
				Map<String, Object> flowNoMap =new HashMap<String,Object>();
				
				// Without a UniqueFlowNo, an empty filter map is passed to findbymql.
				Object flowNo = map.get("UniqueFlowNo");
				
				//判断uniqueFLowNo是否为空值
				if(null!=flowNo){
					
					flowNoMap.put("UniqueFlowNo", flowNo);
				}
				//判断数据库是否存在该条记录
				boolean flowFlag = mongo.findbymql("business", flowNoMap);
				
				//若不存在则进行初始化插入
				if(!flowFlag){
					HashMap<String,Object> dataMap = new HashMap<String,Object>();
					Map<String,Object> contentMap = new HashMap<String,Object>();
					// Four metadata fields are lifted into the content entry. Every other key
					// except UniqueFlowNo becomes a keyword, containertype included.
					contentMap.put("adaptor_nodename", map.get("adaptor_nodename"));
					contentMap.put("timestamp_end", map.get("timestamp_end"));
					contentMap.put("timestamp_begin", map.get("timestamp_begin"));
					contentMap.put("nano_time", map.get("nano_time"));
					
					dataMap.put("UniqueFlowNo",flowNo);
					
					// containertype must be present, since toString is called on it directly.
					String continerType = map.get("containertype").toString();
					
					List<Object> inList = new ArrayList<Object>();
					List<Map<String, Object>> outList = new ArrayList<Map<String, Object>>();
					
					
					// When containertype is "1", keywords are a list of {key, msg} entries, "in"
					// holds the content and "out" is empty. For example, {UniqueFlowNo:F1,
					// containertype:"1", a:x} becomes {UniqueFlowNo:F1, out:[], in:[{...,
					// keywords:[{key:containertype,msg:"1"},{key:a,msg:x}]}]}.
					if("1".equalsIgnoreCase(continerType)){
						
						dataMap.put("out", outList);
						
						List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
						
						for(String key:map.keySet()){
							if(!key.equalsIgnoreCase("adaptor_nodename")&&
									!key.equalsIgnoreCase("timestamp_begin")&&
									!key.equalsIgnoreCase("timestamp_end")&&
									!key.equalsIgnoreCase("nano_time")&&
									!key.equalsIgnoreCase("UniqueFlowNo")				
																	){
								Map<String, Object> m = new HashMap<String, Object>();
								m.put("key", key);
								m.put("msg", map.get(key));
								list.add(m);
							}
						}
						contentMap.put("keywords", list);
						inList.add(contentMap);
						dataMap.put("in", inList);
					}else{
						// For any other containertype, "in" is empty and all keywords go into one
						// map inside a single-element list under "out".
						dataMap.put("in", outList);
						
						List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
						Map<String, Object> m = new HashMap<String, Object>();
						for(String key:map.keySet()){
							if(!key.equalsIgnoreCase("adaptor_nodename")&&
									!key.equalsIgnoreCase("timestamp_begin")&&
									!key.equalsIgnoreCase("timestamp_end")&&
									!key.equalsIgnoreCase("nano_time")&&
								!key.equalsIgnoreCase("UniqueFlowNo")		
																	){
								
									m.put(key, map.get(key));
							}
						}
						list.add(m);
						contentMap.put("keywords", list);
						inList.add(contentMap);
						dataMap.put("out", inList);
					}
					
					mongo.insert("business", dataMap);
				}else{
					//若存在，则进行update
					
					
					String containerType = map.get("containertype").toString();
					
					String container =null;
					
					// When the document exists, keywords always use the {key, msg} list form, and
					// only the container name depends on containertype.
					if(containerType.equalsIgnoreCase("1")){
						
						container ="in";
					}else{
						container ="out";
					}
					
					Map<String,Object> bodyMap =new HashMap<String,Object>();
					
					List<Object> insertList = new ArrayList<Object>();
					
					Map<String,Object> contentMap = new HashMap<String,Object>();
					contentMap.put("adaptor_nodename", map.get("adaptor_nodename"));
					contentMap.put("timestamp_end", map.get("timestamp_end"));
					contentMap.put("timestamp_begin", map.get("timestamp_begin"));
					contentMap.put("nano_time", map.get("nano_time"));
					
					List<Map<String,Object>> keywordsList = new ArrayList<Map<String,Object>>();
					
					Map<String,Object> keywordMap = null;
					
					for(String key:map.keySet()){
						
						if(!key.equalsIgnoreCase("adaptor_nodename")&&
								!key.equalsIgnoreCase("timestamp_begin")&&
								!key.equalsIgnoreCase("timestamp_end")&&
								!key.equalsIgnoreCase("nano_time")&&
								!key.equalsIgnoreCase("UniqueFlowNo")		
																){
							keywordMap  = new HashMap<String,Object>();
							keywordMap.put("key", key);
							keywordMap.put("msg", map.get(key));
							keywordsList.add(keywordMap);
						}
					}
					
					contentMap.put("keywords", keywordsList);
					
					insertList.add(contentMap);
					
					bodyMap.put(container, insertList);
					
					// The filter is the same UniqueFlowNo map used for the lookup, and the body
					// holds only the chosen container's new entry.
					mongo.insertUpdate("business", flowNoMap, bodyMap);
				}
			}
		}
		return true;
	}
}
