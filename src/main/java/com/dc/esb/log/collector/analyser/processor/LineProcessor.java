/*
 * Pulls every line tagged with a given flow number out of a named set of log files. process keeps
 * only the files whose names appear in the logfileList condition, scans each as UTF-8 for the text
 * [UniqueFlowNo], and collects the matching lines. In local mode each file's matches are written
 * to an SQLite table as soon as that file is read, and the table's row count is returned.
 * Otherwise all matches are returned as UTF-8 bytes.
 */
package com.dc.esb.log.collector.analyser.processor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.collector.analyser.Processible;
import com.dc.esb.log.collector.sqlite.SQLiteHelp;
import com.dc.esb.log.handler.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class LineProcessor implements Processible {
	private static MyLog LOG = MyLogHelper.getFactory().getLog(LineProcessor.class);
	/**
	 * False by default, so the byte form is returned unless setLocal(true) is called.
	 */
	private boolean isLocal = false;

	@Override
	public Object process(List<File> files, Map conditions) {
		List<String> logs = new LinkedList<String>();
		List<String> fileList = (List<String>) conditions.get("logfileList");
		String seriolNo = (String) conditions.get("UniqueFlowNo");
		String tableName = (String) conditions.get("tablename");
		// Example: flow number F123 gives the search text [F123], so only lines holding that exact
		// bracketed value match.
		String queueCondition = "[" + seriolNo + "]";

		List<File> logFiles = fileFilter(files, fileList);
		// Empties the caller's list once the wanted files have been picked out.
		files.clear();
		for (File file : logFiles) {
			FileInputStream fis = null;
			BufferedReader reader = null;
			String line;
			try {
				fis = new FileInputStream(file);
				reader = new BufferedReader(new InputStreamReader(fis, "utf-8"));
				while ((line = reader.readLine()) != null) {
					if (line.contains(queueCondition)) {
						logs.add(line);
					}
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			} finally {
				FileUtil.close(reader);
				FileUtil.close(fis);
			}
			if (isLocal) {
				// Storing and clearing after each file keeps the in-memory list down to one file's
				// matches at a time.
				storeData(logs, tableName);
				logs.clear();
			}
		}
		if (!isLocal) {
			return toBytes(logs);
		} else {
			// The count covers the whole table, including rows stored before this call.
			return getDataSize(tableName);
		}
	}

	protected void storeData(List result, String tableName) {
		if (StringUtils.isNotEmpty(tableName)) {
			SQLiteHelp help = SQLiteHelp.getInstance();
			// The TreeSet sorts the lines and drops duplicates within this batch before insertion.
			Set data = new TreeSet(result);
			help.insertPlatformAll(tableName, data);
		} else {
			LOG.error("tableName is " + tableName);
		}
	}

	/**
	 * Same layout as JournalProcessor.toBytes: each line in UTF-8 plus a line separator, or null
	 * on an error.
	 */
	private Object toBytes(List<String> logs) {
		byte[] result = null;
		if (logs != null) {
			try {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				for (Object obj : logs) {
					output.write(obj.toString().getBytes("utf-8"));
					output.write(FileUtil.LINE_SEPARATOR.getBytes());
				}
				result = output.toByteArray();
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return result;
	}

	// Keeps only the files whose names are in the requested list.
	private List<File> fileFilter(List<File> files, List<String> fileList) {
		List<File> logFile = new LinkedList<File>();
		for (File file : files) {
			if (fileList.contains(file.getName())) {
				logFile.add(file);
			}
		}
		return logFile;
	}

	@Override
	public void setLocal(boolean flag) {
		this.isLocal = flag;
	}

	protected int getDataSize(String tableName) {
		// Quotes the identifier as in KeywordsProcessor: the table name is wrapped in double
		// quotes, with any inner double quote doubled.
		String sql = "select count(*) from " + quoteIdentifier(tableName);
		List<List> res = SQLiteHelp.getInstance().queue(sql);
		return (Integer) res.get(0).get(0);
	}

	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

}
