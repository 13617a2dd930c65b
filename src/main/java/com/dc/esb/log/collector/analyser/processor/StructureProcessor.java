/*
 * Reads a binary file of length-prefixed records, decodes each record with ContentTransfer, and
 * keeps the records whose fields equal every remaining condition. It groups the raw bytes of the
 * kept records by their UniqueFlowNo value and adds the groups to the caller's result list.
 * convertBytes and storeData flatten each group into [flowNo, bytes] rows: convertBytes serializes
 * them into one byte array, and storeData inserts them through SQLiteHelp. sort orders decoded
 * maps by the text of nano_time, and getDataSize counts the distinct flow numbers in the stored
 * table.
 */
package com.dc.esb.log.collector.analyser.processor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.ContentTransfer;
import com.dc.esb.log.collector.sqlite.SQLiteHelp;
import com.dc.esb.log.handler.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StructureProcessor extends AbstractProcessor {
	/** 日志记录者对象 */
	private static MyLog LOG = MyLogHelper.getFactory().getLog(StructureProcessor.class);
	
	public StructureProcessor() {
		super(true, false);
	}
	
	@Override
	protected void process(File file, Map conditions, List result) throws Exception {
		FileInputStream fis = new FileInputStream(file);
		// 业务后的内容，Map<String, List>结构，key为流水号；value为流水号对应的消息纪录列表；
		Map<String, List> map = new HashMap<String, List>();
		byte[] lenBytes = new byte[4];
		int n = 0;
		Map<String, Object> content = null;
		
		/**
		 * FIXME 需要仔细分析一下startdate和enddate的意义
		 */
		conditions.remove("startdate");
		// Together with startdate, this key is removed from the caller's own map, so neither takes
		// part in the field match below.
		conditions.remove("enddate");
		
		try {
			// Each record is a 4-byte big-endian length (ByteBuffer's default order) followed by
			// that many bytes; for example, the bytes 00 00 00 2A announce a 42-byte body.
			while ((n = fis.read(lenBytes)) != -1) {
				ByteBuffer buffer = ByteBuffer.wrap(lenBytes);
				int len = buffer.getInt();
				// A negative length skips straight to the next 4-byte header without reading any
				// body.
				if (len <= -1) {
					continue;
				}
				byte[] msgBytes = new byte[len];
				// A single read may return fewer than len bytes; that case is logged as a count
				// mismatch further down and the record is dropped.
				if ((n = fis.read(msgBytes)) == -1) {
					continue;
				}
				// Reading into an empty array returns 0, so a zero-length record ends the whole
				// scan.
				if (n == 0) {
					break;
				}
				if (n == len) {
					content = ContentTransfer.decode(msgBytes);
					if (content == null || content.isEmpty()) {
						continue;
					}
					// A record matches only if it has every condition key with an equal value; an
					// empty conditions map lets every decoded record through.
					Iterator<Map.Entry<String, Object>> iter = conditions.entrySet().iterator();
					boolean isMatch = true;
					while (iter.hasNext()) {
						Map.Entry<String, Object> entry = iter.next();
						if (!content.containsKey(entry.getKey())) {
							isMatch = false;
							break;
						}
						isMatch = content.get(entry.getKey()).equals(entry.getValue());
						if(!isMatch) {
							isMatch = false;
							break;
						} 
					}
					if (isMatch) {
						// A HashMap accepts a null key, so matching records without UniqueFlowNo
						// are grouped together under null.
						String uniqueFlowNo = (String) content.get("UniqueFlowNo");
						if (map.containsKey(uniqueFlowNo)) {
							List lis = map.get(uniqueFlowNo);
							lis.add(msgBytes);
						} else {
							List lis = new LinkedList();
							lis.add(msgBytes);
							map.put(uniqueFlowNo, lis);
						}
					}
				} else {
					LOG.error("LOG plugin message : The count is not match.");
				}
			}
		} finally {
			fis.close();
		}
		
		// The result receives Map.Entry objects of flowNo to a list of raw byte arrays, not
		// decoded maps.
		result.addAll(map.entrySet());
	}
	
	@Override
	protected void sort(Object[] array) {
		// Timestamps are compared as strings, so the order is numeric only when the values have
		// the same number of digits; for example, "900" sorts after "1000".
		Arrays.sort(array, new Comparator() {
			@Override
			public int compare(Object first, Object second) {
				Map<String, Object> content = (Map<String, Object>) first;
				Map<String, Object> tempCnt = (Map<String, Object>) second;
				String stamp_1 = content.get("nano_time").toString();
				String stamp_2 = tempCnt.get("nano_time").toString();
				return stamp_1.compareTo(stamp_2);
			}
		});
		
	}
	
	@Override
	protected byte[] convertBytes(Set contents) {
		// Each entry expands into one row per record; for example, F1 -> [b1, b2] becomes the rows
		// [F1, b1] and [F1, b2].
		List<List> data = new ArrayList<List>();
		for (Object element : contents) {
			Map.Entry entry = (Map.Entry) element;
			String key = (String) entry.getKey();
			List value = (List) entry.getValue();
			for (Object item : value) {
				List column = new ArrayList();
				column.add(key);
				column.add(item);
				data.add(column);
			}
		}
		
		ByteArrayOutputStream output = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			output = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(output);
			objectOutputStream.writeObject(data);
		} catch (Exception e) {
			// The error is only logged, and the method then returns whatever the buffer already
			// holds.
			LOG.error("数据流化异常：" + e.getMessage(), e);
		} finally {
			FileUtil.close(objectOutputStream);
			FileUtil.close(output);
		}
		return output.toByteArray();
	}
	
	/**
	 * 业务分析的报文保存到DB
	 * 
	 * @param result Set<Map.Entry<String, List>>，key为流水号，value为对应的消息纪录列表
	 * @param tableName 表名
	 */
	@Override
	protected void storeData(Set result, String tableName) {
		// Builds the same [flowNo, bytes] rows as convertBytes and passes them to SQLiteHelp in
		// one call.
		List<List> data = new ArrayList<List>();
		for (Object element : result) {
			Map.Entry entry = (Map.Entry) element;
			String key = (String) entry.getKey();
			List value = (List) entry.getValue();
			for (Object item : value) {
				List column = new ArrayList();
				column.add(key);
				column.add(item);
				data.add(column);
			}
		}
		SQLiteHelp.getInstance().insertBusinessAll(tableName, data);
	}
	
	/**
	 * 业务分析，数据库表，保存的数据总个数
	 * 
	 * @param tableName 表名
	 * @return int 数据库表，保存的数据总个数
	 */
	@Override
	protected int getDataSize(String tableName) {
		String sql = "select count(distinct flowNo) from " + tableName;
		List<List> res = SQLiteHelp.getInstance().queue(sql);
		// The count query yields one row with one column, and that value is cast to Integer.
		return (Integer) res.get(0).get(0);
	}

}
