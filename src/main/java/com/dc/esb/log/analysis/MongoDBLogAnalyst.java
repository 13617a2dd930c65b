/*
 * Builds MongoDB query filters as nested maps and lists from string condition maps, runs them
 * through one shared IMongoOperate, and flattens the returned documents into beans, string lists
 * or maps. Platform log documents in the platform collection are filtered by time, text search and
 * UniqueFlowNo. Business documents in the business collection carry in and out arrays of adaptor
 * entries, and they are searched by those entries' begin timestamps. The methods share no state
 * beyond the Mongo field. Parse and Mongo errors are printed, and the method goes on with the
 * values it already had.
 */
package com.dc.esb.log.analysis;

import com.dc.esb.log.db.impls.config.Pagination;
import com.dc.esb.log.db.impls.database.MongoOperateImpl;
import com.dc.esb.log.db.interfaces.database.IMongoOperate;
import com.dc.esb.log.db.interfaces.database.IPagination;
import com.dc.esb.log.db.util.MongoExceptions;
import com.mongodb.DBObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MongoDBLogAnalyst {
	/**
	 * The single Mongo access object, created with the analyst and used by every query method; all
	 * reads go through getPagination or findList with a collection name.
	 */
	private IMongoOperate mongo = new MongoOperateImpl() ;

	// 获取平台流水集合
	public AppDataBean getAppFlowNoList(Map<String, String> conditions) {
		// param: startTime ; endTime ; currentIndex ; keywords ; UniqueFlowNo

		long start2 = System.currentTimeMillis();
		long methodBegin = start2;
		
		AppDataBean adb = new AppDataBean();
		long start = System.currentTimeMillis();
		
		// Expects the form Date.toString prints: weekday, month, day, time, the literal CST, then
		// the year. CST is matched as text, not as a zone, so the time is read in the JVM default
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"EEE MMM dd HH:mm:ss 'CST' yyyy", Locale.US);
		Date startTime = null;
		Date endTime = null;
		// If a value is malformed, the stack trace is printed and that date stays null, so the
		// time range below is built with a null bound.
		try {
			startTime = sdf.parse(conditions.get("startTime"));
			endTime = sdf.parse(conditions.get("endTime"));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		List li2 = new ArrayList();

		Map<String, Object> map1 = new HashMap<String, Object>();// $and
		Map<String, Object> map3 = new HashMap<String, Object>();// UniqueFlowNo:{$ne:""}
		Map<String, Object> map = new HashMap<String, Object>();// $text
		Map<String, Object> maps = new HashMap<String, Object>();// $search
		Map<String, Object> maps2 = new HashMap<String, Object>();
		Map<String, Object> maps5 = new HashMap<String, Object>();
		Map<String, Object> maps3 = new HashMap<String, Object>(); // time
		Map<String, Object> maps4 = new HashMap<String, Object>(); // $gte / $lte
		maps4.put("$gte", startTime);
		maps4.put("$lte", endTime);
		String ss = "aaa";
		maps3.put("time", maps4);
		
		// Quoting the keywords makes the $text search a phrase match rather than a match on any
		// single word.
		if (null != conditions.get("keywords")) {
			maps.put("$search", "\"" + conditions.get("keywords") + "\"");
			map.put("$text", maps);
			li2.add(map);
		}
		
		
		// 唯一流水
		if (null != conditions.get("UniqueFlowNo")) {
			// A given flow number is matched exactly; otherwise {$ne: ""} keeps only documents
			// whose UniqueFlowNo is not an empty string.
			maps5.put("UniqueFlowNo", conditions.get("UniqueFlowNo"));
		} else {
			map3.put("$ne", "");
			maps5.put("UniqueFlowNo", map3);
		}
		li2.add(maps3);
		li2.add(maps5);
		// Resulting filter: {$and: [optional $text, {time: {$gte, $lte}}, {UniqueFlowNo: ...}]};
		// every clause must hold.
		map1.put("$and", li2);
		
		
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

		IPagination page = new Pagination();
		
		long begin = 0;
		long end = 0;
		
		try {
		
		long start3 = System.currentTimeMillis();
			 // Fetches the page numbered by currentIndex with 9 documents per page; if
			 // currentIndex is not numeric, the exception is caught and page keeps the Pagination
			 // created above.
			 page =
		mongo.getPagination("platform",map1, null, Integer.parseInt(conditions.get("currentIndex")),9);			
			 long end3 = System.currentTimeMillis();
			 System.out.println("查询耗时："+(end3-start3));
		} catch (MongoExceptions e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Each document must have UniqueFlowNo, loop and msg fields; only those three are copied,
		// as strings, into one map per row.
		for (DBObject obj : page.getList()) {
			Map<String, String> lineMap = new HashMap<String, String>();
			lineMap.put("UniqueFlowNo", obj.get("UniqueFlowNo").toString());
			lineMap.put("loop", obj.get("loop").toString());
			lineMap.put("msg", obj.get("msg").toString());

			resultList.add(lineMap);
		}
		adb.setDataList(resultList);
		// The count handed back is whatever getPageSize reports for this page query.
		adb.setCount(page.getPageSize());
		
		long methodEnd = System.currentTimeMillis();
		System.out.println("方法总耗时："+(methodEnd-methodBegin));
		return adb;
	}

	// 根据公用流水号查询log
	public DataBean queryAppLog(Map<String, String> conditions) {
		// param [UniqueFlowNo, currentIndex]
		DataBean db = new DataBean();
		Map<String, Object> map1 = new HashMap<String, Object>();// UniqueFlowNo
		map1.put("UniqueFlowNo", conditions.get("UniqueFlowNo"));
		IPagination page = new Pagination();
		int count = 0;
		try {
			// Same page lookup as the platform list, but with an exact UniqueFlowNo filter and 50
			// log lines per page; only each document's msg text is returned.
			page = mongo.getPagination("platform",map1, null, Integer.parseInt(conditions.get("currentIndex")),50);
		} catch (MongoExceptions e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		count = page.getPageSize();
		db.setCount(count);
		List<DBObject> objList = page.getList();
		List<String> data = new ArrayList<String>();
		for (DBObject obj : objList) {
			data.add(obj.get("msg").toString());
		}
		db.setCount(page.getPageSize());
		db.setDataList(data);
		return db;
	}

	// 获取业务数据流水 数目
	public int getBussCount(Map<String, String> conditions) {

		int count = 0;
		// Uses "HH", the 24-hour field, so "2015-10-14 13:00:00" is parsed as 1 pm.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date startTime = null;
		Date endTime = null;
		try {
			startTime = sdf.parse(conditions.get("startTime"));
			endTime = sdf.parse(conditions.get("endTime"));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		List li = new ArrayList();
		List li2 = new ArrayList();
		Map<String, Object> map1 = new HashMap<String, Object>();// $and
		Map<String, Object> map2 = new HashMap<String, Object>();// $text
		Map<String, Object> map2_1 = new HashMap<String, Object>();// $search
		Map<String, Object> map3 = new HashMap<String, Object>(); // UniqueFlowNo
		Map<String, Object> map = new HashMap<String, Object>();// $or
		Map<String, Object> maps = new HashMap<String, Object>(); // in.timestamp_begin
		Map<String, Object> maps2 = new HashMap<String, Object>(); // $gte / $lte
		Map<String, Object> maps3 = new HashMap<String, Object>(); // out.time_begin
		Map<String, Object> maps4 = new HashMap<String, Object>(); // $gte / $lte
		maps4.put("$gte", startTime);
		maps4.put("$lte", endTime);
		maps3.put("out.time_begin", maps4);
		maps2.put("$gte", startTime);
		maps2.put("$lte", endTime);
		maps.put("in.timestamp_begin", maps2);

		li.add(maps);
		li.add(maps3);
		// Both range clauses use the same bounds in separate maps. Under $or, a document qualifies
		// when an in entry's timestamp_begin or an out entry's time_begin falls in the range.
		map.put("$or", li);

		if (null != conditions.get("originalData")) {
			// Unlike the list queries, the search text is not quoted, so $text matches documents
			// containing any of its words.
			map2_1.put("$search", conditions.get("originalData").toString());
			map2.put("$text", map2_1);
			li2.add(map2);
		}

		// An empty UniqueFlowNo is treated like a missing one and adds no clause.
		if (null != conditions.get("UniqueFlowNo")
				&& conditions.get("UniqueFlowNo").length() > 0) {
			map3.put("UniqueFlowNo", conditions.get("UniqueFlowNo").toString());
			li2.add(map3);
		}
		li2.add(map);

		map1.put("$and", li2);
		IPagination page = null;

		try {
			// Always asks for page 1 with size 10 and returns getPageSize of that result; if the
			// query throws, 0 is returned.
			page = mongo.getPagination("business", map1, null, 1,10);
			count = page.getPageSize();
		} catch (MongoExceptions e) {
			e.printStackTrace();
		}

		return count;
	}

	// 获取业务数据唯一流水号集合
	public List<BussDS> getBussFlowNoList(Map<String, String> conditions) {

		// param: startTime ; endTime ; currentIndex ; originalData ; UniqueFlowNo
		List<BussDS> resultList = new ArrayList<BussDS>();
		IPagination page = new Pagination();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date startTime = null;
		Date endTime = null;
		try {
			startTime = sdf.parse(conditions.get("startTime"));
			endTime = sdf.parse(conditions.get("endTime"));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		List li = new ArrayList();
		List li2 = new ArrayList();
		Map<String, Object> map1 = new HashMap<String, Object>();// $and
		Map<String, Object> map2 = new HashMap<String, Object>();// $text
		Map<String, Object> map2_1 = new HashMap<String, Object>();// $search
		Map<String, Object> map3 = new HashMap<String, Object>(); // UniqueFlowNo
		Map<String, Object> map = new HashMap<String, Object>();// $or
		Map<String, Object> maps = new HashMap<String, Object>(); // in.timestamp_begin
		Map<String, Object> maps2 = new HashMap<String, Object>(); // $gte / $lte
		Map<String, Object> maps3 = new HashMap<String, Object>(); // out.time_begin
		Map<String, Object> maps4 = new HashMap<String, Object>(); // $gte / $lte
		maps4.put("$gte", startTime);
		maps4.put("$lte", endTime);
		maps3.put("out.time_begin", maps4);
		maps2.put("$gte", startTime);
		maps2.put("$lte", endTime);
		maps.put("in.timestamp_begin", maps2);

		li.add(maps);
		li.add(maps3);
		map.put("$or", li);

		// The $text clause is always built but is added only when originalData is present;
		// otherwise an empty $search would be sent.
		map2.put("$text", map2_1);
		if (null != conditions.get("originalData")) {
			map2_1.put("$search", "\"" + conditions.get("originalData").toString() + "\"");
		}

		if (null != conditions.get("UniqueFlowNo")
				&& conditions.get("UniqueFlowNo").length() > 0) {
			map3.put("UniqueFlowNo", conditions.get("UniqueFlowNo").toString());
		}
		li2.add(map);
		
		if(null != conditions.get("originalData")){
			li2.add(map2);
		}
		// map3 is added even when no UniqueFlowNo was given; the empty document {} then matches
		// everything, so it adds no restriction.
		li2.add(map3);
		

		map1.put("$and", li2);

		try {
			// Only MongoExceptions is caught here, so a non-numeric currentIndex throws
			// NumberFormatException to the caller.
			page = mongo.getPagination("business",map1, null, Integer.parseInt(conditions.get("currentIndex")),10);
		} catch (MongoExceptions e) {
			e.printStackTrace();
		}

		for (DBObject dbObj : page.getList()) {
			BussDS ds = new BussDS();
			ds.setFlowNo(dbObj.get("UniqueFlowNo").toString());
			// The in and out arrays are read as lists of maps; each entry is rendered as
			// nodename@begin time, keeping array order.
			for (Map m : (List<Map>) dbObj.get("in")) {
				ds.getInList().add(
						m.get("adaptor_nodename").toString() + "@"
								+ m.get("timestamp_begin").toString());
			}

			for (Map m : (List<Map>) dbObj.get("out")) {
				ds.getOutList().add(
						m.get("adaptor_nodename").toString() + "@"
								+ m.get("timestamp_begin").toString());
			}

			resultList.add(ds);
		}

		// Prints the first document, its flow number, its first in entry and that entry's node
		// name to standard output.
		if (!page.getList().isEmpty()) {
		 System.out.println(page.getList().get(0));
		 System.out.println(page.getList().get(0).get("UniqueFlowNo"));
		 System.out.println(((List<Map>) (page.getList().get(0).get("in"))).get(0));
		 System.out.println(((List<Map>) (page.getList().get(0).get("in"))).get(0).get("adaptor_nodename"));
		}
		return resultList;
	}

	public Map<String, String> getBussLog(Map<String, String> conditions) {
	
		// param: containerType ,serviceName ,UniqueFlowNo , time[点击in ，out集合中的业务名称时间标签]
		Map<String, String> resultMap = new HashMap<String, String>();
		IPagination page = new Pagination();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		// time must be in the Date.toString-style form; it is compared for equality with the
		// stored timestamp_begin.
		SimpleDateFormat sdf2 = new SimpleDateFormat(
				"EEE MMM dd HH:mm:ss 'CST' yyyy", Locale.US);
		String time = conditions.get("time");
		Date date = null;
		try {
			date = sdf2.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		

		List li2 = new ArrayList();
		Map<String, Object> map1 = new HashMap<String, Object>();// $and
		Map<String, Object> map3 = new HashMap<String, Object>(); // UniqueFlowNo
		Map<String, Object> map = new HashMap<String, Object>();// in.adaptor_nodename | out.adaptor_nodename
		Map<String, Object> maps = new HashMap<String, Object>(); // in.timestamp_begin | out.timestamp_begin

		
		// containerType "in", in any case, selects the in array; any other value, including null,
		// selects out.
		if ("in".equalsIgnoreCase(conditions.get("containerType"))) {
			maps.put("in.timestamp_begin", date);
			map.put("in.adaptor_nodename", conditions.get("serviceName"));
		} else {
			maps.put("out.timestamp_begin", date);
			map.put("out.adaptor_nodename", conditions.get("serviceName"));
		}
		map3.put("UniqueFlowNo", conditions.get("UniqueFlowNo"));

		// Node name, begin time and flow number are separate $and clauses on array paths, so
		// different entries of the same array can satisfy them; the loop below picks the entry by
		// name from the first document.
		li2.add(map);
		li2.add(maps);
		li2.add(map3);
		
		map1.put("$and", li2);
		
		try {
			page = mongo.getPagination("business",map1, null, 1,10);
		} catch (MongoExceptions e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Only the first document of the page is used, and containerType is used verbatim as the
		// name of the field to read.
		List<Map> serviceList = (List<Map>) page.getList().get(0)
				.get(conditions.get("containerType"));

		Map<String, Object> serviceMap = new HashMap<String, Object>();
		// 找到指定的serviceName 节点
		for (Map m : serviceList) {
			if (m.get("adaptor_nodename").toString().equalsIgnoreCase(conditions.get("serviceName"))) {
				serviceMap = m;
				break;
			}
		}

		resultMap.put("UniqueFlowNo", conditions.get("UniqueFlowNo"));

		String timestap_end = serviceMap.get("timestamp_end").toString();
		resultMap.put("timestamp_end", timestap_end);

		String timestamp_begin = serviceMap.get("timestamp_begin").toString();
		resultMap.put("timestamp_begin", timestamp_begin);

		String adaptor_nodename = serviceMap.get("adaptor_nodename")
				.toString();
		resultMap.put("adaptor_nodename", adaptor_nodename);

		String nano_time = serviceMap.get("nano_time").toString();
		resultMap.put("nano_time", nano_time);

		// Each keyword entry adds its key mapped to its msg; these puts come last, so a keyword
		// key equal to one of the fixed names above overwrites that value.
		List<Map> keywordList = (List<Map>) serviceMap.get("keywords");
		for (Object obj : keywordList) {
			Map<String, String> m = (Map<String, String>)obj;
			resultMap.put(m.get("key"),
					m.get("msg"));
		}
		return resultMap;
	}

	
	// 根据公用流水号查询平台log
	public List<String> queryAllAppLogWithUniqueFlowNo(Map<String, String> conditions) {
		// param [UniqueFlowNo]
		Map<String, Object> map1 = new HashMap<String, Object>();// UniqueFlowNo
		map1.put("UniqueFlowNo", conditions.get("UniqueFlowNo"));
		
		List<DBObject> objList = null;
		try {
			HashMap map = new HashMap<String, Object>();
			map.put("UniqueFlowNo", conditions.get("UniqueFlowNo"));
			// Loads all platform documents with this UniqueFlowNo without paging, then keeps only
			// their msg text in the order returned.
			objList = mongo.findList("platform", map, null, null);
			
		} catch (MongoExceptions e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		
		List<String> data = new ArrayList<String>();
		for (DBObject obj : objList) {
			data.add(obj.get("msg").toString());
		}
		
		return data;
	}

	
	

	/**
	 * Runs queryAppLog for one flow number on page 3 and prints the count followed by each msg
	 * line.
	 */
	public static void main(String[] args) {

		MongoDBLogAnalyst md = new MongoDBLogAnalyst();

		Map<String, String> conditions = new HashMap<String, String>();
		conditions
				.put("UniqueFlowNo", "cluster1-local_in-20151014112341-000000");
		conditions.put("currentIndex", "3");
		DataBean db = md.queryAppLog(conditions);
		System.out.println(db.getCount());
		for (String temp : db.getDataList()) {
			System.out.println(temp);
		}
	}

}
