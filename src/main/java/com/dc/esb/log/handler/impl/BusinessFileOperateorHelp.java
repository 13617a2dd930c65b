/*
 * Reads one length-prefixed binary record from the current position of the inherited log handle,
 * decodes it with ContentTransfer and returns its entries with the values as strings. The file
 * pointer advances by the bytes consumed, which MongoDBLogStorage compares with the file length to
 * detect the end.
 */
package com.dc.esb.log.handler.impl;

import com.dc.esb.log.ContentTransfer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 此类需由业务提供，具备业务特性
 */
public class BusinessFileOperateorHelp extends AbstractLogFileOperationHelp{
	
	/**
	 * 初始化文件读取句柄和索引文件句柄
	 */
	public BusinessFileOperateorHelp(File file){
		super(file);
	}
	
	/**
	 * 读取记录
	 * @return Map<String,Object> k-关键字名 v-关键字对应的值
	 * 此方法由业务的具体特性决定
	 */
	@Override
	public Map<String, Object> readRecord() {
		
		Map<String, Object> record =new HashMap<String, Object>();
	
		byte[] lenBytes = new byte[4];
		int n =0;
		Map<String, Object> content =null;
		try {
			// The record layout is a 4-byte big-endian length, which is ByteBuffer's default
			// order, followed by that many bytes. At end of file, on a short body read or when
			// decode returns null, an empty map is returned.
			if((n=getRaf().read(lenBytes))!=-1){
				ByteBuffer buffer = ByteBuffer.wrap(lenBytes);
				int len=buffer.getInt();
				if(len>-1){
					byte[] msgBytes = new byte[len];
					if((n=getRaf().read(msgBytes))!=-1&&n==len){
						
						content = ContentTransfer.decode(msgBytes);
					}
				}
				
				if(content != null){
					//将读取到的一条信息转换成map
					List<String> keyList = new ArrayList<String>();
					List<String> valueList = new ArrayList<String>();
					
					for(String key:content.keySet()){
						
						keyList.add(key);
						// Each value is stored as its toString text, so the result holds only
						// strings.
						valueList.add(content.get(key).toString());
					}
					
					for(int i=0;i<content.size();i++){
						record.put(keyList.get(i), valueList.get(i));
					}
				}
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return record;
	}

}
