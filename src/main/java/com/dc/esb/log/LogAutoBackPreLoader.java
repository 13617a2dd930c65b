/*
 * Collects the growth of .log files under the configured business and platform directories, zips
 * it in batches, hands the zips to a pluggable sender and deletes old log files. A Scanner thread
 * walks each directory every scannPeriod seconds and compares each file's length with the length
 * saved in that directory's Properties, which are persisted under ./indexs. It splits the new
 * bytes into groups of about max_send_size and submits one LogFileZipTask per group to a fixed
 * pool. Each finished zip joins the bounded zipFileSendQueue, which a ZipFileSender thread drains.
 * A DeleteLogThread removes old files, either on a timer or when a zip is made. init, reached
 * through preload, must run before start, because the Scanner reads busDir, plaDir and the pool
 * that init sets up.
 */
package com.dc.esb.log;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.preload.impl.AbstractPreLoader;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.concurrent.DirectlyRunExecutionHandler;
import com.dc.esb.log.collector.CollectTrigger;
import com.dc.esb.log.collector.CollectorFactory;
import com.dc.esb.log.handler.LogFileBean;
import com.dc.esb.log.handler.ZipFileBean;
import com.dc.esb.log.handler.ZipFileUtil;
import com.dc.esb.log.handler.interfaces.ILogSender;
import com.dc.esb.util.StringConverterUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.client.ClientConfigException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;

import org.apache.commons.lang.StringUtils;

public class LogAutoBackPreLoader extends AbstractPreLoader {
	private static MyLog log = MyLogHelper.getFactory().getLog(LogAutoBackPreLoader.class);

	/**
	 * Milliseconds per minute; turns deleteCycle and logFileLimit into sleep and age values, e.g.
	 * the default limit of 48 minutes becomes 2,880,000 ms.
	 */
	private static final long ONE_MINUTE = 60 * 1000;

	/**
	 * Bytes per mebibyte, so the default max_send_size of 10 * ONE_M is 10,485,760 bytes.
	 */
	private static final long ONE_M = 1024 * 1024;

	/**
	 * Key of the business trigger in CollectorFactory's map; also the type written into zip names
	 * and ZipFileBean.
	 */
	private static final String TYPE_BUSINESS = "business";

	private static final String TYPE_PLATFORM = "platform";

	/**
	 * Property whose value is the class name of the ILogSender to instantiate by reflection.
	 */
	private static final String SENDRE_IMPL = "com.renribex.logSender.impl";

	/**
	 * Zipped log files per collected directory, keyed by absolute file path.
	 */
	private static Map<String, Map<String, String>> allSendCountListMap = new ConcurrentHashMap<String, Map<String, String>>();
	
	/**
	 * Already sent length of each log file, per collected directory.
	 */
	private static Map<String, Properties> allSendIndexListMap = new ConcurrentHashMap<String, Properties>();

	/**
	 * Zip tasks made and not yet finished, per collected directory.
	 */
	private static Map<String, AtomicInteger> pendingZipCount = new ConcurrentHashMap<String, AtomicInteger>();

	/**
	 * Zips handed to DeleteLogThread; created once with capacity 20000, so put blocks when it is
	 * full and queued entries survive reLoad.
	 */
	private static BlockingQueue<ZipFileBean> zipDeleteQueue = null;

	/**
	 * Static, so each init run through reLoad replaces the pool that new zip tasks go to.
	 */
	private static ExecutorService zipFileThreadPool = null;
	
	/**
	 * Sequence in zip names, read and changed only under lock; it runs 1 to 1000000 and then
	 * restarts at 1, because 1000000 fails the reset test once and the next call resets it to 0
	 * and increments.
	 */
	private int seq = 0;

	/**
	 * Stays null when getSenderImpl fails; ZipFileSender calls it for every zip.
	 */
	private ILogSender sender = null;

	/**
	 * Loop flag of the Scanner; stop clears it, and the loop ends only after the current pass and
	 * its sleep.
	 */
	private boolean scannerRuning = false;

	/**
	 * Keeps init from starting a second delete thread; the "no_del" strategy clears it, which ends
	 * a running DeleteLogThread at its next loop check.
	 */
	private boolean deleteRunning = false;

	/**
	 * Absolute business directories with forward slashes; the same strings key
	 * allSendIndexListMap, pendingZipCount and allSendCountListMap.
	 */
	private List<String> busDir;
	
	private List<String> plaDir;

	/**
	 * Compared ignoring case against "no_del", "Limited" and "immediately"; any other value,
	 * "keep" included, starts a delete thread that waits on zipDeleteQueue, which only
	 * "immediately" fills.
	 */
	private String deleLogStrategy = "keep";

	private String sendImpl = null;

	/**
	 * Scan period in seconds.
	 */
	private long scannPeriod = 60;

	/**
	 * Delete cycle in minutes.
	 */
	private long deleteCycle = 1;

	/**
	 * Age in minutes after which a log file may be deleted.
	 */
	private long logFileLimit = 48;

	private int zipThreadPoolSize;

	/**
	 * Shared between zip tasks that add to it and the sender thread that takes from it, always
	 * under the list's own monitor; its size is capped by hand at zipFileQueueSize.
	 */
	private static LinkedList<ZipFileBean> zipFileSendQueue;

	/**
	 * Read in initZip, 1000 when the property is missing.
	 */
	private int zipFileQueueSize;

	/**
	 * Maximum amount of log data packed into one zip file, in bytes.
	 */
	private long max_send_size;

	private long max_send_size_default = 10 * ONE_M;

	private String zipFileDir;

	/**
	 * Client location placed at the start of every zip file name.
	 */
	private String location;

	/**
	 * Millisecond timestamp for zip names; used only inside the lock block, since SimpleDateFormat
	 * keeps mutable state.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	private long maxFileSize_platform = 10264576L;

	private long maxFileSize_business = ONE_M;

	/**
	 * Monitor for createZipFileName; static, so all instances share one counter lock.
	 */
	private static byte[] lock = new byte[0];
	
	/**
	 * initZip must run before initSender, because the sender thread it starts synchronizes on
	 * zipFileSendQueue, which initZip creates; initIndex then restores saved offsets so already
	 * collected bytes are not sent again after a restart.
	 */
	public void init() {
		initScann();
		initZip();
		initDeleteStrategy();
		initSender();
		initIndex();
	}

	private void initScann() {
		// The value is in seconds and falls back to the current scannPeriod when missing or
		// unparsable.
		String periodStr = ESBConfig.getConfig().getProperty("scanTime");
		scannPeriod = StringConverterUtil.string2Long(periodStr, scannPeriod);
		refreshCollectTrigger();
	}

	/**
	 * A sender that cannot be created is only logged, and the sender thread still starts.
	 */
	private void initSender() {
		sendImpl = ESBConfig.getConfig().getProperty(SENDRE_IMPL);
		try {
			sender = getSenderImpl(sendImpl);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		new Thread(new ZipFileSender(), "DC-Deamon-Thread-LogBackSender").start();
	}

	/**
	 * Sets the zip directory (default ./logZip), the send queue limit, the zip pool and the batch
	 * size max_send_size.
	 */
	private void initZip() {
		location = ESBConfig.getConfig().getProperty("com.renribex.esb.client.location");

		zipFileDir = ESBConfig.getConfig().getProperty("esb.log.zip.dir");
		if (zipFileDir == null || zipFileDir.length() == 0) {
			zipFileDir = "./logZip";
		}
		File zipDir = new File(zipFileDir);
		if (!zipDir.exists()) {
			zipDir.mkdirs();
		} else {
			if (!zipDir.isDirectory()) {
				zipDir.mkdirs();
			} 
		}
		String zipFileQueueSizeS = ESBConfig.getConfig().getProperty("esb.log.zipFile.queue.size");
		zipFileQueueSize = StringConverterUtil.string2Int(zipFileQueueSizeS, 1000);
		createThreadPool();
		zipFileSendQueue = new LinkedList<ZipFileBean>();
		String maxSendSize = ESBConfig.getConfig().getProperty("esb.log.maxSendSize");
		max_send_size = StringConverterUtil.string2Long(maxSendSize, max_send_size_default);
	}

	private void initDeleteStrategy() {
		String deleteCycleStr = ESBConfig.getConfig().getProperty("esb.log.deleteCycle");
		deleteCycle = StringConverterUtil.string2Long(deleteCycleStr, deleteCycle);

		String logFileLimitStr = ESBConfig.getConfig().getProperty("esb.log.logFileLimit.time");
		logFileLimit = StringConverterUtil.string2Long(logFileLimitStr, logFileLimit);

		// defaultString turns a missing property into "keep".
		deleLogStrategy = StringUtils.defaultString(ESBConfig.getConfig().getProperty("esb.log.deleteStrategyStype"), "keep");

		String max_business = ESBConfig.getConfig().getProperty("esb.log.business.logfile.max");
		String max_platform = ESBConfig.getConfig().getProperty("esb.log.platform.logfile.max");
		maxFileSize_business = StringConverterUtil.string2Long(max_business, maxFileSize_business);
		maxFileSize_platform = StringConverterUtil.string2Long(max_platform, maxFileSize_platform);

		if (zipDeleteQueue == null) {
			zipDeleteQueue = new LinkedBlockingQueue<ZipFileBean>(20000);
		}

		// deleLogStrategy falls back to "keep" when the property is missing.
		if (deleLogStrategy.equalsIgnoreCase("no_del")) {
			deleteRunning = false;
		} else {
			// Starts the delete thread only when none runs yet, so reLoad does not add another.
			if (!deleteRunning) {
				new Thread(new DeleteLogThread(), "DC-Deamon-AutoDelete").start();
				deleteRunning = true;
			}
		}
	}
	
	public void updateDeleteStrategy(String deleLogStrategyStr, String logLimitTimeStr){
	}
	
	/**
	 * Loads each file in ./indexs as Properties; its "dirName" entry names the collected
	 * directory, and the remaining entries map log file names to the length already collected. A
	 * file that cannot be read is logged and skipped.
	 */
	private void initIndex(){
		String indexDirStr = "./indexs";
		File indexDir = new File(indexDirStr);
		if(!indexDir.exists()){
			indexDir.mkdirs();
		}
		
		File[] indexsList = indexDir.listFiles();
		for(File indexFile : indexsList){
			try {
				Properties indexs = new Properties();
				InputStream in = new FileInputStream(indexFile);
				indexs.load(in);
				String dirName = (String)indexs.get("dirName");
				allSendIndexListMap.put(dirName, indexs);
			} catch (Exception e) {
				log.error(e);
			}
		}
	}
	
	/**
	 * Writes each non-empty index to ./indexs/<last segment of the directory>.properties,
	 * overwriting it, e.g. <install>/bin/log/in goes to in.properties; the dirName entry is added
	 * so initIndex can map it back.
	 */
	public static void refreshIndexFile(){
		String indexDirStr = "./indexs";
		File indexDir = new File(indexDirStr);
		
		for(String key: allSendIndexListMap.keySet()){
			try {
				Properties p = allSendIndexListMap.get(key);
				if(null != p && p.size() > 0){
					File temp = new File(key);
					File file = new File(indexDir.getAbsolutePath() + File.separator + temp.getName() + ".properties");
					if(!file.exists()){
						file.createNewFile();
					}
					p.put("dirName", key);
					OutputStream out = new FileOutputStream(file, false);
			        p.store(out, null);
			        out.close();
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	/**
	 * Fixed pool with as many core as maximum threads (default 5) and a task queue of 10000; a
	 * task that does not fit is passed to DirectlyRunExecutionHandler.
	 */
	private void createThreadPool() {
		String zipPollSizeS = ESBConfig.getConfig().getProperty("esb.log.zipThreadPool.size");
		zipThreadPoolSize = StringConverterUtil.string2Int(zipPollSizeS, 5);

		zipFileThreadPool = new ThreadPoolExecutor(zipThreadPoolSize, zipThreadPoolSize, 0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(10000), new ThreadFactory() {
					final AtomicInteger threadNumber = new AtomicInteger(1);
					ThreadGroup tg = new ThreadGroup("pool-ZipLogFileThreadPool");
					@Override
					public Thread newThread(Runnable r) {
						return new Thread(tg, r, 
			                    "pool-ZipLogFileThreadPool" + "-" + threadNumber.getAndIncrement());

					}
				}, new DirectlyRunExecutionHandler(0));
	}

	/**
	 * Rebuilds busDir and plaDir from the two collector triggers, each relative path prefixed with
	 * the install path and /bin/log/. For example "C:\esb" and "in" give "C:\esb/bin/log/in", then
	 * "C:/esb/bin/log/in". Both triggers must exist, or getDirPath throws NullPointerException.
	 */
	public void refreshCollectTrigger() {
		Map<String, CollectTrigger> config = CollectorFactory.getInstance().getTriggers();
		
		CollectTrigger busTrigger = config.get(TYPE_BUSINESS);
		String esbInstallPath = ESBConfig.getConfig().getProperty("ESB_INSTALL_PATH");
		List<String> busPaths = busTrigger.getDirPath();
		busDir = new LinkedList<String>();
		for(String path: busPaths){
			String abPath = esbInstallPath + "/bin/log/" + path;
			// The regex "\\\\" matches one backslash, so Windows separators become forward
			// slashes.
			abPath = abPath.replaceAll("\\\\", "/");
			busDir.add(abPath);
		}
		
		CollectTrigger plaTrigger = config.get(TYPE_PLATFORM);
		List<String> plaPaths = plaTrigger.getDirPath();
		plaDir = new LinkedList<String>();
		for(String path: plaPaths){
			String abPath = esbInstallPath + "/bin/log/" + path;
			abPath = abPath.replaceAll("\\\\", "/");
			plaDir.add(abPath);
		}
	}

	/**
	 * Needs init to have run; the Scanner reads busDir, plaDir, the pool and the zip settings that
	 * init sets.
	 */
	public void start() {
		scannerRuning = true;
		new Thread(new Scanner(), "DC-Deamon-LogBack").start();
		log.debug("LogAPP开始扫描采集日志.");
	}

	public void stop() {
		scannerRuning = false;
		log.debug("LogAPP停止扫描采集日志.");
	}

	public boolean isScannerRunning() {
		return scannerRuning;
	}

	/**
	 * One pass handles every business directory, then every platform directory, and then sleeps.
	 */
	class Scanner implements Runnable {

		@Override
		public void run() {
			
			while (scannerRuning) {
			
			for (String busdir : busDir) {

				File folder = new File(busdir);
				if (!folder.exists()) {
					continue;
				}
				// Already normalized by refreshCollectTrigger; repeating it keeps the map keys in
				// one form.
				busdir = busdir.replaceAll("\\\\", "/");
				Properties indexs = allSendIndexListMap.get(busdir);
				if(indexs == null){
					indexs = new Properties();
					allSendIndexListMap.put(busdir, indexs);
				}
				List<LogFileBean> allFile = new LinkedList<LogFileBean>();
				searchSendFiles(folder, indexs, allFile);
				// Saves the new offsets before the zip tasks for this directory run.
				refreshIndexFile();
				List<List<LogFileBean>> allSendLogList = splitAllLogFile(allFile);
				for (List<LogFileBean> logList : allSendLogList) {
					// splitAllLogFile can return empty groups, for instance when nothing changed
					// or the last file closed a group.
					if (logList.size() == 0) {
						continue;
					}
					String fileName = createZipFileName(zipFileDir, TYPE_BUSINESS, location);
					// The zip task's constructor counts itself as pending for busdir before it is
					// queued, so an immediate delete of that directory waits for it.
					zipFileThreadPool.execute(new LogFileZipTask(fileName, logList, busdir, TYPE_BUSINESS));
				}
			}

			for (String busdir : plaDir) {
				File folder = new File(busdir);
				if (!folder.exists()) {
					continue;
				}
				busdir = busdir.replaceAll("\\\\", "/");
				Properties indexs = allSendIndexListMap.get(busdir);
				if(indexs == null){
					indexs = new Properties();
					allSendIndexListMap.put(busdir, indexs);
				}
				List<LogFileBean> allFile = new LinkedList<LogFileBean>();
				searchSendFiles(folder, indexs, allFile);
				refreshIndexFile();
				List<List<LogFileBean>> allSendLogList = splitAllLogFile(allFile);
				
				for (List<LogFileBean> logList : allSendLogList) {
					if(logList.size() == 0){
						continue;
					}
					String fileName = createZipFileName(zipFileDir, TYPE_PLATFORM, location);
					zipFileThreadPool.execute(new LogFileZipTask(fileName, logList, busdir, TYPE_PLATFORM));
				}
			}

			try {
				// The wait comes after the whole pass, so passes start scannPeriod seconds plus
				// scan time apart.
				Thread.sleep(scannPeriod * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			}
		}

		/**
		 * Splits the files into groups whose increments add up to about max_send_size each.
		 */
		private List<List<LogFileBean>> splitAllLogFile(List<LogFileBean> allFile) {
			// A group is closed right after the file that brings it to max_send_size, so groups
			// may exceed the limit. For example, with a 10 MiB limit and increments of 6, 5 and 3
			// MiB, the groups are [6, 5] and [3].
			List<List<LogFileBean>> result = new LinkedList<List<LogFileBean>>();
			long listLength = 0;
			List<LogFileBean> fileBeans = new LinkedList<LogFileBean>();
			result.add(fileBeans);
			for (LogFileBean file : allFile) {

				result.get(result.size() - 1).add(file);
				listLength += file.getIncrementLength();
				if (listLength >= max_send_size) {
					List<LogFileBean> nextFileBeans = new LinkedList<LogFileBean>();
					result.add(nextFileBeans);
					listLength = 0;
				}
			}
			return result;
		}
	}
		
	/**
	 * Walks the tree depth first; listFiles returns null for a path it cannot list, which ends
	 * that branch.
	 */
	private void searchSendFiles(File dir, Properties indexs, List<LogFileBean> allFile) {
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}

		for (File file : files) {
			if (file.isFile()) {
				logFileFilter(file, indexs, allFile);
			} else {
				searchSendFiles(file, indexs, allFile);
			}
		}
		return;
	}
	
	/**
	 * Empty files and files not ending in .log are skipped and leave the index untouched.
	 */
	public void logFileFilter(File file, Properties indexs, List<LogFileBean> allFile){
		String fileName = file.getName();
		if (file.length() == 0 || !fileName.endsWith(".log")) {
			return;
		}

		long currentLength = file.length();
		// The index is keyed by bare file name, so equal names in different subdirectories of one
		// directory share one entry; e.g. stored 1000 and current 1500 gives a bean from offset
		// 1000 for 500 bytes.
		String fileLength = (String)indexs.get(fileName);
		if (fileLength == null) {
			LogFileBean temp = new LogFileBean(file, 0, currentLength);
			allFile.add(temp);
		} else {
			long length = Long.valueOf(fileLength);
			// Growth is collected, starting at the stored offset. A file that shrank is collected
			// again from the start, and one that kept its size adds nothing. The stored length is
			// overwritten with the current length below.
			if (currentLength < length) {
				LogFileBean temp = new LogFileBean(file, 0, currentLength);
				allFile.add(temp);
			} else if (currentLength > length) {
				LogFileBean temp = new LogFileBean(file, length, currentLength - length);
				allFile.add(temp);
			}
		}
		// Written even when the length did not change, so the next pass compares against this
		// value.
		indexs.put(fileName, "" + currentLength);
	}

	/**
	 * Instantiates the configured log sender.
	 */
	private ILogSender getSenderImpl(String property) throws JMSException {
		// An empty property or any reflection failure leaves sender null, which ends in
		// ClientConfigException; a no-argument constructor is needed.
		ILogSender sender = null;
		if(StringUtils.isNotEmpty(property)){		
			try {
				if(log.isDebugEnabled()){
					log.debug("value of [com.renribex.logSender.impl] is " + property);
				}
				sender = (ILogSender)(Class.forName(property)).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (sender == null) { // 配置文件中配置错误
			String errorDetail = "Config attribute [com.renribex.logSender.impl] in mxsd_process.properties error";
			log.error(errorDetail);
			throw new ClientConfigException(errorDetail);
		}
		return sender;
	}

	class LogFileZipTask implements Runnable {

		private String zipFileName;
		private List<LogFileBean> logList;
		private String dir;
		private String type;

		public LogFileZipTask(String zipFileName, List<LogFileBean> logList, String dir, String type) {
			this.zipFileName = zipFileName;
			this.logList = logList;
			this.dir = dir;
			this.type = type;
			// putIfAbsent then get keeps one counter per directory even when tasks are made
			// concurrently.
			pendingZipCount.putIfAbsent(dir, new AtomicInteger());
			pendingZipCount.get(dir).incrementAndGet();
		}

		@Override
		public void run() {
			ZipFileBean zipFileBean = createZipFile(zipFileName, logList, dir, type);
			// Decremented once the zip attempt ends, also when it failed and returned null.
			pendingZipCount.get(dir).decrementAndGet();
			if (null != zipFileBean) {
				synchronized (zipFileSendQueue) {
					// queue full: drop the oldest zip file
					if (zipFileSendQueue.size() == zipFileQueueSize) {
						ZipFileBean fileBean = zipFileSendQueue.remove();
						log.error("ZipFileQueue is full! delete old zipFile [" + fileBean.getZipFile().getName() + "]");
						deleteZipFile(fileBean);
					}
					zipFileSendQueue.addLast(zipFileBean);
					// With the "immediately" strategy, each new zip also wakes the delete thread,
					// which scans that zip's source directory with a zero age limit once no other
					// zip of that directory is still to be made.
					if (deleLogStrategy.equalsIgnoreCase("immediately")) {
						try {
							zipDeleteQueue.put(zipFileBean);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Wakes one waiting sender thread.
					zipFileSendQueue.notify();

				}
			}
		}

		/**
		 * Returns null when ZipFileUtil yields no file or an empty one. Otherwise it records each
		 * zipped file's absolute path for the directory, and this record is what lets
		 * searchAndDeleteFiles work on that directory at all.
		 */
		private ZipFileBean createZipFile(String zipFileName, List<LogFileBean> tempList, String dir, String type) {

			File zipFile = ZipFileUtil.zip(zipFileName, tempList);
			if (zipFile == null || zipFile.length() <= 0) {
				log.error("zip file[" + (zipFile == null ? zipFileName : zipFile.getName()) + "] exception ! ");
				return null;
			}

			ZipFileBean zipFileBean = new ZipFileBean(zipFile, dir, tempList,type);

			Map<String, String> counts = allSendCountListMap.get(dir);
			if (counts == null) {
				counts = new ConcurrentHashMap<String, String>();
				allSendCountListMap.put(dir, counts);
			}

			Iterator<LogFileBean> iter = tempList.iterator();
			while (iter.hasNext()) {
				LogFileBean file = iter.next();
				File log = file.getFile();
				counts.put(log.getAbsolutePath(), "0");
			}

			return zipFileBean;
		}

		private void deleteZipFile(ZipFileBean zipFileBean) {

			File zip = zipFileBean.getZipFile();
			if (zip.delete()) {
				log.warn("zipFile [" + zip.getName() + "] delete successful !!");
			} else {
				log.warn("zipFile [" + zip.getName() + "] delete failed !!");
			}
		}
	}

	/**
	 * Takes zips from the queue one at a time and sends each one outside the lock, so zip tasks
	 * are not blocked while a send runs.
	 */
	class ZipFileSender implements Runnable {

		@Override
		public void run() {
			while (true) {
				ZipFileBean zipFileBean = null;
				try {
					synchronized (zipFileSendQueue){
						if (zipFileSendQueue.size() == 0) {
							// Waits until a zip task or a requeue adds an entry and calls notify.
							zipFileSendQueue.wait();
						}
						zipFileBean = zipFileSendQueue.remove();
					}
					log.info("send zipFile [" + zipFileBean.getZipFile().getName() + "] to console !");
					senderLogFile(zipFileBean);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
		}

		/**
		 * On success the zip is deleted. On failure a zip that no longer exists is dropped;
		 * otherwise the thread waits one second and puts the zip at the tail so others get a turn.
		 * When the queue is full, the zip is not requeued and stays on disk.
		 */
		private void senderLogFile(ZipFileBean zipFileBean) {

			File zipFile = zipFileBean.getZipFile();
			boolean succeed = sender.sender(zipFile);
			if (succeed) {
				log.info("send increment logfile succeed!");
				boolean delete = zipFile.delete();
				if (delete) {
					log.info("delete zip file[" + zipFile.getName() + "] succeed!");
				} else {
					log.warn("delete zip file[" + zipFile.getName() + "] failed!");
				}
			} else {
				if(!zipFile.exists()){
					log.error("文件" + zipFile.getPath() + "不存在，无法进行发送");
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				log.error("send increment logfile failed![" + zipFile.getName() + "], add to ZipFileQueue !");
				synchronized (zipFileSendQueue) {
					if (zipFileSendQueue.size() == zipFileQueueSize) {
						log.error("ZipFileQueue is full ! add zipFile[" + zipFile.getName() + "] failed!");
					} else {
						zipFileSendQueue.addLast(zipFileBean);
						zipFileSendQueue.notify();
					}
				}
			}
		}
	}

	/**
	 * Decides only by whether the file's name is among the newest per-label names in usingfile.
	 */
	private boolean allowDelete(File file, Map<String, String> counts, List<String> usingfile, String type) {
		String fileName = file.getName();
		if (!usingfile.contains(fileName)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads cluster.identify from the process properties file under the install path; returns ""
	 * when reading fails and null when the key is absent.
	 */
	public static String getESBCluster() {
		String cluster = "";
		try {
			String esbInstallPath = ESBConfig.getConfig().getProperty("ESB_INSTALL_PATH");
			String esbConfigFilePath = esbInstallPath + "/configs/in_conf/conf/mxsd_process.properties";
			File file = new File(esbConfigFilePath);
			Properties prop = new Properties();
			InputStream in = new FileInputStream(file);
			prop.load(in);
			cluster = prop.getProperty("cluster.identify");
			in.close();
		} catch (Exception e) {
			log.error(e);
		}
		return cluster;
	}

	@Override
	public void preload() throws ConfigException {
		init();
	}

	/**
	 * In "Limited" mode it deletes on a timer; in every other mode it deletes after each zip taken
	 * from zipDeleteQueue.
	 */
	class DeleteLogThread implements Runnable {

		@Override
		public void run() {
			while (deleteRunning) {
				if (deleLogStrategy.equalsIgnoreCase("Limited")) {
					try {
						Thread.sleep(deleteCycle * ONE_MINUTE);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// With the defaults it runs every minute and deletes files modified more than
					// 2,880,000 ms (48 minutes) ago.
					deleteLogByTime(logFileLimit * ONE_MINUTE);

				} else {
					ZipFileBean delZip = null;
					try {
						// Blocks until LogFileZipTask puts a zip, which only the "immediately"
						// strategy does.
						delZip = zipDeleteQueue.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					immediatelyDelete(delZip);
				}

			}
		}

		private void deleteLogByTime(long logFileLimit) {
			for (String busdir : busDir) {
				searchAndDeleteFiles(logFileLimit, busdir, TYPE_BUSINESS);
			}

			for (String busdir : plaDir) {
				searchAndDeleteFiles(logFileLimit, busdir, TYPE_PLATFORM);
			}
		}

		private void immediatelyDelete(ZipFileBean delZip) {
			// An age limit of 0 means any file not in use, whose modification time is in the past,
			// is deleted: only when the directory's other zip tasks have read their files.
			if (pendingZipCount.get(delZip.getDir()).get() > 0) {
				return;
			}
			searchAndDeleteFiles(0, delZip.getDir(), delZip.getType());
		}
	}

	/**
	 * Collects every .log file below dir recursively; directories pass the filter only so they can
	 * be descended.
	 */
	private void getFileListForDir(File dir, List<File> result) {
		File[] files = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				if (pathname.getName().endsWith(".log") || pathname.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});
		if (files == null || files.length == 0) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				getFileListForDir(files[i], result);
			} else {
				result.add(files[i]);
			}
		}

		return;
	}

	/**
	 * Directories with no recorded zip are skipped. Otherwise every .log file that is not the
	 * newest of its label and is older than the limit is deleted; e.g. with a 2,880,000 ms limit,
	 * a file last modified 3,000,000 ms ago goes.
	 */
	private void searchAndDeleteFiles(long logFileLimit, String path, String type) {
		Map<String, String> counts = allSendCountListMap.get(path);
		if (null == counts) { // nothing zipped from this directory yet
			return;
		}

		File dir = new File(path);

		List<File> list = new ArrayList<File>();
		getFileListForDir(dir, list);
		
		// Computed once per call, before any deletion, over the same tree.
		List<String> using = getUsingLogFile(dir);
		
		for (File file : list) {
			if (allowDelete(file, counts, using, type)) {
				String name = file.getName();
				long time = System.currentTimeMillis() - file.lastModified();
				if (time > logFileLimit) {
					if (file.delete()) {
						counts.remove(name);
						log.info("autoDeleteThread: delete log file [" + file.getPath() + "] success!");
					} else {
						log.warn("autoDeleteThread: delete log file [" + file.getPath() + "] failed!");
					}
				}
			}
		}
	}

	/**
	 * Returns, for each log label, the name of its newest file, which is the one still being written.
	 */
	private List<String> getUsingLogFile(File dir) {
		// Sorts each group by longer name first, then by name descending, and keeps the first. Of
		// "app[2].log" and "app[10].log", the longer "app[10].log" is kept as in use; of
		// "app[1].log" and "app[2].log", "app[2].log" is kept.
		List<String> result = new ArrayList<String>();
		Map<String, List<File>> temp = new HashMap<String, List<File>>();
		classifyLogFile(dir, temp);

		for (Map.Entry<String, List<File>> entry : temp.entrySet()) {
			List<File> fileList = entry.getValue();
			if (null == fileList || fileList.size() == 0) {
				return null;
			}
			File[] fileArray = new File[fileList.size()];
			fileList.toArray(fileArray);
			Arrays.sort(fileArray, new Comparator<File>() {

				@Override
				public int compare(File file1, File file2) {
					String name1 = file1.getName();
					String name2 = file2.getName();
					if (name1.length() < name2.length()) {
						return 1;
					} else if (name1.length() > name2.length()) {
						return -1;
					} else {
						return name2.compareTo(name1);
					}
				}

			});
			result.add(fileArray[0].getName());
		}
		return result;
	}

	/**
	 * Groups the .log files below dir by the name part before the first "[".
	 */
	private void classifyLogFile(File dir, Map<String, List<File>> map) {
		// For "app[3].log" the label is "app". A .log name without "[" is only warned about, so it
		// is in no group and never counted as in use.
		File[] files = dir.listFiles();
		if (null == files || files.length == 0) {
			return;
		}
		for (File file : files) {
			if (file.isFile()) {
				String name = file.getName();
				if (name.endsWith(".log")) {
					int index = name.indexOf("[");
					if (-1 == index) {
						log.warn("log file name format error! [" + file.getPath() + "]");
					} else {
						String label = name.substring(0, index);
						List<File> list = map.get(label);
						if (null == list) {
							list = new ArrayList<File>();
							list.add(file);
							map.put(label, list);
						} else {
							list.add(file);
						}
					}
				} else {
					continue;
				}
			} else {
				classifyLogFile(file, map);
			}
		}

		return;
	}

	/**
	 * Reloads the collector configuration and then runs init again, which rereads all settings,
	 * rebuilds the directory lists and the pool and starts another sender thread; a failed reload
	 * is logged and init still runs.
	 */
	public void reLoad() {
		try {
			CollectorFactory.getInstance().reInit();
		} catch (Exception e) {
			log.error("collectors.xml reLoad failed!");
			log.error(e);
		}
		init();
	}
	
	/**
	 * Builds <dir>/<location>_<yyyyMMddHHmmssSSS>-<seq>_<type>.zip under lock, so two zips made in
	 * the same millisecond still differ by seq, e.g. seq 7 of type business ends in
	 * "-7_business.zip".
	 */
	private String createZipFileName(String dir, String type, String location) {
		synchronized (lock) {
			String time = dateFormat.format(new Date());
			if(seq > 999999)
				seq = 0;
			seq++;
			StringBuilder builder = new StringBuilder();
			builder.delete(0, builder.length());
			builder.append(dir).append("/")
					.append(location).append("_")
					.append(time).append("-")
					.append(seq).append("_")
					.append(type).append(".zip");
			return builder.toString();
		}
	}

	/**
	 * Prints the names getUsingLogFile treats as in use for one fixed directory.
	 */
	public static void main(String[] args) throws Exception {
		LogAutoBackPreLoader autoBack = new LogAutoBackPreLoader();
		List<String> list = autoBack.getUsingLogFile(new File("D:\\727\\SmartESB\\bin\\log\\in"));
		for(String fileName: list){
			System.out.println(fileName);
		}
	}


}
