/*
 * Keeps one shared MongoDB client and database handle built from environment properties.
 * getInstance creates the singleton once under a class lock, and the constructor opens the
 * connection at once by calling getDb. getDb builds the client on first use and stores the
 * database in a static field that getColl reads, so getColl depends on getDb having run first.
 */
package com.dc.esb.log.db.util;

import com.dc.esb.log.db.impls.config.EnvConfiguration;
import com.dc.esb.log.db.interfaces.config.IEnvConfiguration;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

public class MongoManager {
	private static  IEnvConfiguration ieconfig= EnvConfiguration.getInstance();
	private  MongoClient mongo;
	private static DBCollection coll;
	private static DB db;
	private static MongoManager mongoDbServer = null;
	 public static MongoManager getInstance() {
		if (mongoDbServer == null) {
			synchronized (MongoManager.class) {
				if (mongoDbServer == null) {
					mongoDbServer = new MongoManager();
				}
			}
		}
		return mongoDbServer;
	}
	private MongoManager() {
		try {
			getDb();
		} catch (MongoExceptions e) {
			e.printStackTrace();
		}
	}
	/**
	 * 数据库连接信息配置
	 * 
	 * @throws MongoExceptions
	 */
	public DB getDb() throws MongoExceptions {
		String dbname=(String)ieconfig.getEnvProperties(ieconfig.ENV_DB_DBNAME);	
			if (mongo == null) {			
				intializeMongoClient();
			}
			// The database name is reread and db reassigned on every call, while the client, once
			// built, is reused.
			db = mongo.getDB(dbname);
			return db;
	}

	/**
	 * @param tablename
	 *            表名
	 * @return Java中表对象
	 *  @throws MongoExceptions
	 */
	public DBCollection getColl(String tablename)
			throws MongoExceptions {
		if(db==null){
			System.out.println("db为空");
		}
		return db.getCollection(tablename);
	}
	/**
	 * 数据库连接的参数配置
	 */
	private void intializeMongoClient(){
		String url=(String)ieconfig.getEnvProperties(ieconfig.ENV_DB_DRIVERURL);
		List<ServerAddress> serverAddressList = new ArrayList<ServerAddress>(url.length());
		// The URL is a comma-separated host:port list, e.g. hostA:27017,hostB:27018 gives two
		// addresses; a node without a numeric port fails while being split or parsed.
		String[] nodelist = url.split(",");
		for (String node : nodelist) {
			String[] nodeInfo = node.split(":");
			String ip = nodeInfo[0];
			int port = Integer.parseInt(nodeInfo[1]);
			ServerAddress address = new ServerAddress(ip,port);
			serverAddressList.add(address);
		}
		
		// Each pool setting must be a numeric string, or parseInt throws NumberFormatException.
		int connectporhost =Integer.parseInt((String)ieconfig.getEnvProperties(ieconfig.ENV_DB_CONNECTIONSPERHOST));
		int thread=Integer.parseInt((String)ieconfig.getEnvProperties(ieconfig.ENV_DB_THREADSAllOWEDTOBlOCKFORCCONNECTIONMULTIPLIER));
		int maxWaitTime=Integer.parseInt((String)ieconfig.getEnvProperties(ieconfig.ENV_DB_MAXWAITTIME1));
		int connectTimeout=Integer.parseInt((String)ieconfig.getEnvProperties(ieconfig.ENV_DB_CONNECTTIMEOUT));
			
		if (mongo == null) {	
	        MongoClientOptions.Builder build = new MongoClientOptions.Builder();
	        build.connectionsPerHost(connectporhost);
	        build.threadsAllowedToBlockForConnectionMultiplier(thread);
	        build.maxWaitTime(maxWaitTime);
	        build.connectTimeout(connectTimeout);
	        MongoClientOptions myOptions = build.build();
	        build.readPreference(ReadPreference.secondary());
	        // Only the first parsed address is passed to the client.
	        mongo = new MongoClient(serverAddressList.get(0), myOptions);
		}
	}
	/**
	 * 释放数据库连接
	 */
	public void close() {
		if (mongo != null) {
			mongo.close();
		}
	}
}
