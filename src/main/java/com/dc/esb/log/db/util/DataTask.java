/*
 * Runs as a Callable that keeps appending a fixed JSON string to a buffer while the shared
 * DataBean's start does not exceed its end, calling plus() after each append. Whenever 200 entries
 * have built up, a copy goes to MongoOperateImpl.thread and the buffer is emptied. The call
 * returns null.
 */
package com.dc.esb.log.db.util;

import com.dc.esb.log.db.impls.database.MongoOperateImpl;
import com.dc.esb.log.db.interfaces.database.IMongoOperate;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class DataTask implements Callable<Object> {
	private DataBean dataBean;
	
	private String taskName;
	private List<DBObject> list;
	private String collections;
	
	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public List<DBObject> getList() {
		return list;
	}

	public void setList(List<DBObject> list) {
		this.list = list;
	}

	public DataBean getDataBean() {
		return dataBean;
	}

	public void setDataBean(DataBean db) {
		this.dataBean = db;
	}
	
	@Override
	public Object call()  {
		IMongoOperate mongo = new MongoOperateImpl();
		Boolean flag=true;
		List<String> data = new LinkedList<>();
		// start and end are reread on each pass, so the loop stops only once plus() or another
		// holder of the same DataBean moves start past end.
		while (flag) {
			int start = getDataBean().getStart();
			int end = getDataBean().getEnd();
			new LinkedList<>();
			if (start <= end) {
				// The list is kept across passes and emptied once a batch has been handed on.

				String json = "{unqiueflowno:'bb',in:[{adaptor_nodename:'s',timestamp_end:'a',timestamp_begin:'s',keywords:[{key:'1',msg:'a'}],out:[{adaptor_nodename:'s',timestamp_end:'a',timestamp_begin:'s',keywords:[{key:'1',msg:'a'}],]}";
								
				data.add(json);
				getDataBean().plus();
				
				if (data.size() >= 200) {
					List<String> list = new ArrayList<String>();
					list.addAll(data);
					// A failed hand-off is only printed; the batch is still cleared and the loop
					// goes on.
					try {
						mongo.thread(list);
					} catch (MongoExceptions e) {
						e.printStackTrace();
					}
					list.clear();
					data.clear();
				}
			} else {
				flag=false;
			}
		}
		return null;
	}

	public String getCollections() {
		return collections;
	}

	public void setCollections(String collections) {
		this.collections = collections;
	}

}
