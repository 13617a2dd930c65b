/*
 * Answers log queries by running collect triggers over the log backup library. Loading the class
 * builds the singleton. Its constructor reads the library path from the database, creates the
 * directory if needed and registers four CollectTriggers by query kind, each with its own analysis
 * mode. Each query method fetches its trigger and rescans the library for that kind's directories.
 * For two kinds it also drops and recreates a SQLite result table, then returns the trigger's
 * result cast to the expected type. The trigger map is static, so calls of the same kind share one
 * trigger.
 */
package com.dc.esb.log.analysis;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.collector.CollectTrigger;
import com.dc.esb.log.collector.enu.AnalysisMode;
import com.dc.esb.log.collector.enu.CollectMode;
import com.dc.esb.log.collector.sqlite.SQLiteHelp;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.monitor.log.logSysConfig.BakLibConfigDBUtil;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * @description 本地日志分析，作用对象为本地分析端；
 * 调用CollectTrigger在指定目录下分析日志；
 * 采用条件池的方式，存放不同的分析，现阶段共有四种分析；
 * 
 */
public class LocalLogAnalyst implements ILogAnalyst{

	private static final MyLog log = MyLogHelper.getFactory().getLog(LocalLogAnalyst.class);
	
	/**
	 * Keys are "business", "platform", "relaseQuery" and "keywords"; each query method looks up
	 * its own key.
	 */
	private static Map<String, CollectTrigger> triggers = new ConcurrentHashMap<String, CollectTrigger>();
	
	/**
	 * Created eagerly while the class loads, so the database read and the directory scan run at
	 * that point.
	 */
	private static LocalLogAnalyst instance = new LocalLogAnalyst();

	private File lib ;
	
	private LocalLogAnalyst() {
		super();
		// init must run first, because getAllLogPaths returns an empty list until lib is set.
		init();
		CollectTrigger triggerBusiness = new CollectTrigger(getAllLogPaths("business"), CollectMode.COMPLETE, AnalysisMode.STRUCTURE);
		triggers.put("business", triggerBusiness);

		CollectTrigger triggerPlatform = new CollectTrigger(getAllLogPaths("platform"), CollectMode.COMPLETE, AnalysisMode.JOURNAL);
		triggers.put("platform", triggerPlatform);
		
		// Reads the same platform directories as the platform trigger, but in LINE mode.
		CollectTrigger triggerRelaseQuery = new CollectTrigger(getAllLogPaths("platform"), CollectMode.COMPLETE, AnalysisMode.LINE);
		triggers.put("relaseQuery", triggerRelaseQuery);

		// Built over "keywords" directories, although queryUniqueFlowNo resets it to the platform
		// directories before each run.
		CollectTrigger keywords = new CollectTrigger(getAllLogPaths("keywords"), CollectMode.COMPLETE, AnalysisMode.KEYWORDS);
		triggers.put("keywords", keywords);
	}

	/**
	 * 初始化备份库路径
	 */
	public void init(){
		String path =  getBackLibraryAddr();
		
		// If the decoded path is null or empty, lib stays null and every trigger gets an empty
		// directory list.
		path  = BakLibConfigDBUtil.decode(path);
		if(StringUtils.isNotEmpty(path)){
			lib = new File(path);
			if(!lib.exists()){
				lib.mkdirs();
			}
		}else{
			log.warn("log backLibrary address is empty !");
		}
		
	}
	
	public static LocalLogAnalyst getInstance() {
		return instance;
	}

	/**
	 * 查询业务链日志.
	 */
	@Override
	public int queryBussLog(Map<String, Object> conditions) {
		
		if (log.isDebugEnabled()) {
			log.debug("begin to query bussiness log with journal ["+ conditions +"]");
		}
		
		CollectTrigger trigger = triggers.get("business");
		// Rescanning before each run picks up location folders added after startup.
		trigger.setDirPath(this.getAllLogPaths("business"));
		// 创建表
		this.createTable(conditions.get("tablename").toString(), 1);

		// The business table named by the "tablename" entry is dropped and recreated just before
		// this run; a missing entry throws NullPointerException.
		return (Integer) trigger.execute(conditions, true);
	}

	/**
	 * 查询平台日志
	 */
	@Override
	public int queryAppLog(Map<String, String> conditions) {
		if (log.isDebugEnabled()) {
			log.debug("begin to query platform log with keywords ["+ conditions +"]");
		}
		
		CollectTrigger trigger = triggers.get("platform");
		trigger.setDirPath(this.getAllLogPaths("platform"));
		
		return (Integer) trigger.execute(conditions, true);
	}
	
	/**
	 * 按行查询平台日志
	 */
	@Override
	public List<String> relaseQuery(Map<String, String> conditions) {
		if (log.isDebugEnabled()) {
			log.debug("begin to query platform log with keywords ["+ conditions +"]");
		}
		
		CollectTrigger trigger = triggers.get("relaseQuery");
		trigger.setDirPath(this.getAllLogPaths("platform"));
		
		return (List<String>) trigger.execute(conditions, true);
	}

	/**
	 * 流水查询
	 */
	@Override
	public int queryUniqueFlowNo(Map<String, String> conditions) {

		if (log.isDebugEnabled()) {
			log.debug("begin to query platform log with keywords ["+ conditions +"]");
		}
		
		CollectTrigger trigger = triggers.get("keywords");
		trigger.setDirPath(this.getAllLogPaths("platform"));
		// 创建表
		this.createTable(conditions.get("tablename"), 2);

		// Before this run, the table was recreated with the flow-number layout (type 2).
		return (Integer) trigger.execute(conditions, true);
	}

	/**
	 * 获取备份库下每个location目录中名字为type的日志目录全路径
	 */
	private List<String> getAllLogPaths(final String type) {
		// Adds one path per location folder that holds a sub-directory named exactly type. For
		// example, lib/A/platform and lib/B/platform give two paths, and a location without that
		// sub-directory adds none. Plain files at the top of lib return null from listFiles and
		// are skipped.
		List<String> platformDirPath = new ArrayList<String>();
		if(lib == null){
			return platformDirPath;
		}
		
		File[] files = lib.listFiles();
		if(files == null||files.length==0){
			return platformDirPath;
		}
			 
		for (File locationDir : files) {
			File[] dirs = locationDir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory()&&pathname.getName().equals(type)) {
						return true;
					}
					return false;
				}
			});
			if(dirs!=null&&dirs.length>0){
				platformDirPath.add(dirs[0].getAbsolutePath());
			}
		}

		return platformDirPath;
	}

	/**
	 * Returns the paramvalue of the bak_log_save_path row from the getBakLibConfig query. If there
	 * are several such rows the last one wins; on DBException the trace is printed and the empty
	 * string is returned.
	 */
	private String getBackLibraryAddr(){
		String libraryAddr = "";
		String sql = "getBakLibConfig";
		try {
			List<Map<String, String>> result = DBProcessHelper.execute(new DBGhost(sql, new HashMap<String, Object>()));
			for(Map<String, String> item : result){
				if(item.get("paramname").equals("bak_log_save_path")){
					libraryAddr = item.get("paramvalue");
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		
		
		return libraryAddr;
	}
	
	/**
	 * 创建数据表
	 */
	private boolean createTable(String table, int type) {
		// Any type other than 1 or 2 only drops the table and returns true.
		boolean flag = true;
		SQLiteHelp liteHelp = SQLiteHelp.getInstance();
		// Dropping first means each query fills a fresh, empty table.
		liteHelp.dropTable(table);
		
		switch (type) {
		case 1:
			flag = liteHelp.createBusinessTable(table);
			break;
		case 2:
			flag = liteHelp.createFlowNoTable(table);
			break;
		default:
			break;
		}
		

		return flag;
	}
	
	public static void main(String[] args) throws Exception {
	}
}
