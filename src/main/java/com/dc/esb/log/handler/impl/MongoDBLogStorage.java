/*
 * Moves the unread part of a log file into MongoDB in batches. It picks PlatformFileHelp or
 * BusinessFileOperateorHelp by type, fills the shared RecordBuffer until it is full or the file
 * ends, and inserts the batch through MongoDBOperationHadler, with up to 100 attempts. After a
 * successful batch it saves the read offset, and once the end is reached it deletes the log and
 * its index. The whole store call is synchronized on the buffer, so concurrent calls run one at a
 * time and never mix batches.
 */
package com.dc.esb.log.handler.impl;

import com.dc.esb.log.handler.interfaces.ILogStorage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MongoDBLogStorage implements ILogStorage {
	
	private MongoDBOperationHadler dbHadler = new MongoDBOperationHadler();

	
	private RecordBuffer buffer = new RecordBuffer();
	
	/**
	 * This is replaced on every store call and is only touched while holding the buffer lock.
	 */
	AbstractLogFileOperationHelp logHelp;
	
	/**
	 * 处理写入数据库的方法
	 * 此方法为公用方法
	 */
	@Override
	public boolean store(File file,String type) {
		//加锁
		synchronized (buffer) {
			
			boolean flag =false;
			boolean isEnd= false;
			
			/*********
			 * 对于 运维日志
			 *********/
			if("platform".equals(type)){
				
				boolean insertFlag = false;
				int realTry =0;
				int tryCount =100;
				logHelp = new PlatformFileHelp(file);
				
				try {
					// If the saved offset already equals the file length, the loop never runs:
					// flag stays false, yet isEnd is true, so the files are destroyed.
					isEnd = logHelp.getRaf().getFilePointer()==logHelp.getRaf().length();
					while(!isEnd){
						
						insertFlag=false;
						
						while(!buffer.isFull()){
							
							buffer.addBuffer(logHelp.readRecord());
							isEnd = logHelp.getRaf().getFilePointer()==logHelp.getRaf().length();
							if(isEnd){
								break;
							}
						}
						
						while(!insertFlag){
							
							try {
								insertFlag=dbHadler.insertList(buffer.getAllData(),"platform");
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							// realTry is not reset between batches, so the 100 attempts are shared
							// by all batches of one call.
							if(++realTry>=tryCount){
								break;
							}
						}
						// The offset is saved only after a successful insert. A failed batch is
						// therefore read again from the old offset on the next call.
						if(insertFlag){
							logHelp.updateIndex();
						}
						buffer.clearBuffer();
						// Leaving with isEnd false keeps the log and index files for a later
						// retry.
						if(!insertFlag){
							isEnd = false;
							break;
						}
					}
					flag = insertFlag;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{//业务日志
				
				boolean insertFlag = false;
				int realTry =0;
				int tryCount =100;
				logHelp = new BusinessFileOperateorHelp(file);
				try {
					isEnd = logHelp.getRaf().getFilePointer()==logHelp.getRaf().length();
					while(!isEnd){
						
						insertFlag=false;
						
						while(!buffer.isFull()){
							
							buffer.addBuffer(logHelp.readRecord());
							
							isEnd = logHelp.getRaf().getFilePointer()==logHelp.getRaf().length();
							if(isEnd){
								break;
							}
						}
						
						while(!insertFlag){
							
							try {
								//timestamp 格式 EEE MMM dd HH:mm:ss CST yyyy
								
								SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'CST' yyyy", Locale.US);
								
								List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
								for(Map<String, Object> map :buffer.getAllData()){
									
									Map<String, Object> temp= new HashMap<String,Object>();
									
									for(String key:map.keySet()){
										
										// Any key containing "timestamp", such as timestamp_begin
										// or timestamp_end, is converted to a Date; all other
										// values are copied unchanged.
										if(key.indexOf("timestamp")>=0){
											
											Date date = sdf.parse((String)map.get(key));
											temp.put(key, date);
										}else{
											
											temp.put(key, map.get(key));
										}
										
									}
									
									data.add(temp);
								}
								
								
								insertFlag=dbHadler.insertList(data,"business");
								
								if(insertFlag){
									logHelp.updateIndex();
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							if(++realTry>=tryCount){
								break;
							}
						}
						if(insertFlag){
							logHelp.updateIndex();
						}
						buffer.clearBuffer();
						if(!insertFlag){
							isEnd = false;
							break;
						}
					}
					flag = insertFlag;
				} catch (IOException e) {
					e.printStackTrace();
				}
		
			}
			
			// The files are only deleted when the end was reached and every batch was stored.
			if(isEnd){
				
				logHelp.destroy();
			}
			
			return flag;
		}
		
	}
	
	
	/**
	 * Stores a local file as business log and prints the elapsed milliseconds.
	 */
	public static void main(String[] args) throws IOException {
		MongoDBLogStorage m = new MongoDBLogStorage();
		File file = new File("c:/test/in.log");
		

		long begin = System.currentTimeMillis();
		m.store(file,"business");
		long end = System.currentTimeMillis();
		
		System.out.println("************************************\n总耗时："+(end-begin));	
		
	}

}
