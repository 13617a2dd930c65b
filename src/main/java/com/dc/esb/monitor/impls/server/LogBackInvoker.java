/*
 * Receives log archives from client nodes over the admin channel, either as one message or as a
 * series of chunks. Each archive is written into a temp folder under the backup library path and
 * handed to a fixed-size pool, which unzips it and stores the result through MongoDBLogStorage.
 * For chunked transfers, an append stream per file name is kept in a shared static cache, and a
 * background thread closes and evicts entries that have been idle too long. When the invoker is
 * built, archives already in the temp folder (whose path comes from a database query) are unzipped
 * on a separate thread and copied into dated library folders; business logs are also passed to a
 * configurable IBusinessSaver.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.concurrent.DirectlyRunExecutionHandler;
import com.dc.esb.log.handler.BusinessLogFileBean;
import com.dc.esb.log.handler.FileCopyUtil;
import com.dc.esb.log.handler.FileUtil;
import com.dc.esb.log.handler.ZipFileUtil;
import com.dc.esb.log.handler.impl.MongoDBLogStorage;
import com.dc.esb.log.handler.interfaces.ILogStorage;
import com.dc.esb.log.interfaces.IBusinessSaver;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.StartJSFServer;
import com.dc.esb.util.StringConverterUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

public class LogBackInvoker implements ICompInvoker {
  private static MyLog log = MyLogHelper.getFactory().getLog(LogBackInvoker.class);
  /**
   * Open chunk streams keyed by file name alone; shared by all instances and by the ageing thread,
   * hence the concurrent map.
   */
  private static ConcurrentHashMap<String, ZipFileHandle> zipFileHandleCach = new ConcurrentHashMap<String, ZipFileHandle>();
  /**
   * Idle limit for a cached chunk stream: 1,800,000 ms, that is 30 minutes since its last write.
   */
  private static long AGEING_TIME = 1800000l;
  /**
   * Pause between ageing sweeps: 60,000 ms, so an idle stream is closed between 30 and 31 minutes
   * after its last write.
   */
  private static long SLEEP_TIEM = 60000l;
  /**
   * Config key whose value is the class name of the business-log saver.
   */
  private static final String SAVE_IMPL = "com.renribex.buslogsave.impl";
  /**
   * Null when that key is empty or the class cannot be instantiated; start is then skipped, and
   * business archives in temp go through the ordinary copy path.
   */
  private IBusinessSaver saver;

  private int unZipThreadPoolSize;
  private ILogStorage mongoDBLogStorage;
  private ThreadPoolExecutor unZipFileThreadPool;

  /**
   * Order matters: saver is assigned before dealWithOldZip starts its thread, which reads saver to
   * choose the business branch.
   */
  public LogBackInvoker() {
    String saverImp = ESBConfig.getConfig().getProperty(SAVE_IMPL);
    saver = getBusLogSaveImpl(saverImp);
    if (saver != null) {
      saver.start();
    }
    dealWithOldZip();
    zipCacheMonitor();
    createThreadPool();
    mongoDBLogStorage = new MongoDBLogStorage();
  }

  /**
   * Handles whatever archives already sit in <library>/temp when the invoker is built: each is
   * unzipped in place and deleted, and its files are moved into the dated folder for its location
   * and type.
   */
  private void dealWithOldZip() {
    // 备份库目录位置从数据库读取
    final String backLibraryAddress = this.getBackLibraryAddr();
    final String tempDir = backLibraryAddress + File.separator + "temp";
    File zipTmp = new File(tempDir);
    // listFiles returns null when the directory is missing, which is handled below; the filter
    // keeps regular files whose text from the last dot is exactly ".zip" (case-sensitive), since a
    // dot-led tail of ".zip" can only be ".zip" itself.
    final File[] allZip = zipTmp.listFiles(new FileFilter() {
      public boolean accept(File file) {
        if (file != null && file.isFile()) {
          String fileName = file.getName();
          int index = fileName.lastIndexOf(".");
          if (index < 0) {
            return false;
          }
          String suffix = fileName.substring(index);
          if (".zip".endsWith(suffix)) {
            return true;
          }
        }
        return false;
      }
    });
    if (allZip == null || allZip.length == 0) {
      return;
    }
    // Runs on its own thread so the constructor returns without waiting for unzip and copy work.
    new Thread(new Runnable() {
      public void run() {
        for (File zipFile : allZip) {
          String fileName = zipFile.getName();
          boolean success = ZipFileUtil.unzip(zipFile, tempDir);
          if (!success) {
            log.error("ZIP File[" + fileName + "] unzip failed!");
            // A failed unzip ends the whole loop, leaving the remaining archives in temp
            // unprocessed.
            return;
          }
          zipFile.delete();
          // zip文件名形如: log_<location>_<timestamp>_<type>.zip
          String dscPath = getDscPath(fileName, backLibraryAddress, getZipLocation(fileName));
          String type = getLogFileType(fileName);
          int endIndex = fileName.indexOf(".zip");
          // The unzipped content is expected in a folder named like the archive without .zip.
          String srcDir = tempDir + File.separatorChar + fileName.substring(0, endIndex);
          // Reading the index also deletes fileIndex.txt, so it is not copied into the library
          // along with the log files.
          HashMap<String, String> fileList = loadFileIndexs(srcDir);
          if (fileList == null) {
            log.error("non-existent fileIndex.properties in zipfile[" + fileName + "]!!");
            return;
          }
          // Business archives take the saver path only when a saver was configured; otherwise they
          // are copied like platform logs.
          if ("business".equals(type) && saver != null) {
            copyFileToLibrary_business(srcDir, dscPath, fileList);
          } else {
            copyFileToLibrary(srcDir, dscPath, fileList);
          }
        }
      }
    }, "DC-Deamon-dealWith-OldZip").start();
  }

  /**
   * Pool size comes from esb.log.unZipThreadPool.size with 10 as the fallback; core and maximum
   * are equal, and up to 10,000 tasks wait in the queue before DirectlyRunExecutionHandler
   * receives rejected ones.
   */
  private void createThreadPool() {
    String zipPollSizeS = ESBConfig.getConfig().getProperty("esb.log.unZipThreadPool.size");
    this.unZipThreadPoolSize = StringConverterUtil.string2Int(zipPollSizeS, 10);
    unZipFileThreadPool = new ThreadPoolExecutor(this.unZipThreadPoolSize, this.unZipThreadPoolSize,
        0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(10000),
        new ThreadFactory() {
          // Numbers threads 1, 2, 3 and so on within one named group.
          final AtomicInteger threadNumber = new AtomicInteger(1);
          ThreadGroup tg = new ThreadGroup("pool-UnZipThreadPool");

          public Thread newThread(Runnable r) {
            return new Thread(tg, r, "pool-UnZipThreadPool-" + threadNumber.getAndIncrement());
          }
        }, new DirectlyRunExecutionHandler(0));
  }

  /**
   * Once a minute, closes and evicts cached chunk streams whose last write is older than
   * AGEING_TIME; the partial zip file itself stays on disk.
   */
  private void zipCacheMonitor() {
    new Thread(new Runnable() {
      public void run() {
        while (true) {
          try {
            Thread.sleep(SLEEP_TIEM);
          } catch (InterruptedException e) {
            // An interrupt is only printed; the loop keeps running.
            e.printStackTrace();
          }
          // Removing entries while iterating is allowed on ConcurrentHashMap, whose iterators do
          // not throw ConcurrentModificationException.
          for (Map.Entry<String, ZipFileHandle> entry : zipFileHandleCach.entrySet()) {
            ZipFileHandle handle = entry.getValue();
            if ((System.currentTimeMillis() - handle.getTime()) > AGEING_TIME) {
              handle.destroy();
              zipFileHandleCach.remove(entry.getKey());
            }
          }
        }
      }
    }, "DC-Deamon-LogFilePackageAgeingThread").start();
  }

  /**
   * Returns SUCCESS once data is written (and, for a single or final part, queued), FAILED on path
   * or I/O problems, and null for messages older than the server start.
   */
  public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
    String timeStamp = headers.getProperty("MXSD_ADMINMESSAGE_TIMESTAMP");
    long time = StringConverterUtil.string2Long(timeStamp, 0l);
    // Messages whose timestamp is earlier than StartJSFServer.startTime get a null reply and
    // nothing is written.
    if (time < StartJSFServer.startTime) {
      return null;
    }
    String client = headers.getProperty("MXSD_CLIENT_LOCATION");
    String fileName = headers.getProperty("MXSD_FILENAME");
    String backLibraryAddress = headers.getProperty("MXSD_BACK_LIBRARY_ADDRESS");
    // Here the library path comes from the header, not from the database as in dealWithOldZip.
    String tempDir = backLibraryAddress + File.separator + "temp";
    File dirTemp = new File(tempDir);
    File zipFile = new File(tempDir, fileName);
    // Rejects names such as ../x.zip that would resolve outside the temp folder.
    if (!isInsideDir(dirTemp, zipFile)) {
      log.error("zipfile[" + fileName + "] is outside of directory[" + tempDir + "]!");
      return ICompInvoker.FAILED;
    }
    if (!dirTemp.exists()) {
      dirTemp.mkdirs();
    }
    if (!zipFile.exists()) {
      try {
        if (zipFile.createNewFile()) {
          log.info("create zipfile[" + fileName + "] success !");
        } else {
          log.warn("create zipfile[" + fileName + "] failed !");
        }
      } catch (IOException e) {
        // The caller waits 5 seconds before getting FAILED.
        log.error("未配置日志备份库！");
        try {
          Thread.sleep(5000l);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }
        return ICompInvoker.FAILED;
      }
    }
    String unpack = headers.getProperty("MXSD_LOGFILE_UNPACK");
    // Single-message mode: the body is the whole archive and overwrites any existing file of that
    // name.
    if (!"true".equalsIgnoreCase(unpack)) {
      FileOutputStream outputStream = null;
      // write to zipFile
      try {
        outputStream = new FileOutputStream(zipFile);
        outputStream.write(body);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        zipFile.delete();
        return ICompInvoker.FAILED;
      } finally {
        FileUtil.close(outputStream);
      }
      // Processing is asynchronous; SUCCESS only means the archive was saved and queued.
      unZipFileThreadPool.execute(new ZipFileProcessor(client, backLibraryAddress, tempDir, zipFile));
    } else {
      // Chunked mode: each message appends its body to the file through a handle reused across
      // calls for the same file name.
      ZipFileHandle handle = zipFileHandleCach.get(fileName);
      if (handle == null) {
        try {
          handle = new ZipFileHandle(zipFile);
        } catch (FileNotFoundException e) {
          log.error(e.getMessage(), e);
          if (null != zipFile) {
            zipFile.delete();
          }
          return ICompInvoker.FAILED;
        }
        zipFileHandleCach.put(fileName, handle);
      } else {
        handle = zipFileHandleCach.get(fileName);
      }
      try {
        handle.writeData(body);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        handle.destroy();
        zipFile.delete();
        return ICompInvoker.FAILED;
      }

      // if this is last package
      String unpackEnd = headers.getProperty("MXSD_LOGFILE_UNPACK_END");
      if ("true".equalsIgnoreCase(unpackEnd)) {
        handle.destroy();
        zipFileHandleCach.remove(fileName);
        unZipFileThreadPool.execute(new ZipFileProcessor(client, backLibraryAddress, tempDir,
            zipFile));
      }
    }

    return ICompInvoker.SUCCESS;
  }

  /**
   * Compares canonical paths, so ../ segments and symbolic links are resolved first; the trailing
   * separator keeps /lib/temp2/a.zip from matching base /lib/temp. Any IOException counts as
   * outside.
   */
  private static boolean isInsideDir(File dir, File file) {
    try {
      String base = dir.getCanonicalPath();
      if (!base.endsWith(File.separator)) {
        base = base + File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Builds <library>/<client>/<type>/yyyyMMdd from the current date; Calendar.MONTH is 0-based, so
   * month 2 is written as 03, and day 5 as 05.
   */
  private String getDscPath(String fileName, String backLibraryAddress, String client) {
    StringBuilder builder = new StringBuilder();
    String type = getLogFileType(fileName);
    int year = Calendar.getInstance().get(Calendar.YEAR);
    int month = Calendar.getInstance().get(Calendar.MONTH);
    int date = Calendar.getInstance().get(Calendar.DATE);
    builder.delete(0, builder.length());
    builder.append(backLibraryAddress).append(File.separatorChar).append(client).append(File.separatorChar)
        .append(type).append(File.separatorChar).append(year).append(
            String.format("%02d", month + 1)).append(String.format("%02d", date));
    return builder.toString();
  }

  private String getLogFileType(String fileName) {
    // Text between the last underscore and the first ".zip": log_nodeA_123_business.zip gives
    // business; a name without ".zip" makes substring throw.
    String type = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.indexOf(".zip"));
    return type;
  }

  private String getZipLocation(String fileName) {
    // Searching from one before the last underscore finds the second-to-last one, so
    // log_nodeA_123_business.zip yields log_nodeA.
    int last = fileName.lastIndexOf("_") - 1;
    String type = fileName.substring(0, fileName.lastIndexOf("_", last));
    return type;
  }

  /**
   * Copies each extracted file into dscPath with its index value from fileIndex.txt (null if
   * absent), deletes each source after copying, then removes the emptied folder.
   */
  private void copyFileToLibrary(String srcDir, String dscPath, HashMap<String, String> indexs) {
    File dir = new File(srcDir);
    File[] files = dir.listFiles();
    for (File file : files) {
      String index = indexs.get(file.getName());
      FileCopyUtil.fileCopy(file, dscPath, true, true, index);
      file.delete();
    }
    dir.delete();
  }

  /**
   * Like copyFileToLibrary but passes false as the fourth copy flag and hands the saver a bean
   * holding the source path and "0"; sources are not deleted here, so dir.delete() removes the
   * folder only if it is already empty.
   */
  private void copyFileToLibrary_business(String srcDir, String dscPath, HashMap<String, String> indexs) {
    File dir = new File(srcDir);
    File[] files = dir.listFiles();
    for (File file : files) {
      String index = indexs.get(file.getName());
      FileCopyUtil.fileCopy(file, dscPath, true, false, index);
      BusinessLogFileBean bean = new BusinessLogFileBean(file.getAbsolutePath(), "0");
      saver.save(bean);
    }
    dir.delete();
  }

  /**
   * 对于同一zip包文件内循环
   */
  class ZipFileHandle {
    /**
     * Time of creation or last write, read by the ageing thread.
     */
    private long time;
    private FileOutputStream outputStream;

    public ZipFileHandle(File file) throws FileNotFoundException {
      // Append mode, so successive chunks accumulate in the same file.
      this.outputStream = new FileOutputStream(file, true);
      this.time = System.currentTimeMillis();
    }

    public void writeData(byte[] data) throws IOException {
      outputStream.write(data);
      time = System.currentTimeMillis();
    }

    /**
     * After this the stream is closed, and further writes through this handle throw IOException.
     */
    public void destroy() {
      try {
        outputStream.flush();
      } catch (IOException e) {
        e.printStackTrace();
      }
      FileUtil.close(outputStream);
    }

    public long getTime() {
      return time;
    }
  }

  /**
   * Instantiates the named class through its public no-arg constructor; any failure, including a
   * class that is not an IBusinessSaver, is logged and yields null.
   */
  private IBusinessSaver getBusLogSaveImpl(String property) {
    IBusinessSaver sender = null;
    if (StringUtils.isNotEmpty(property)) {
      try {
        if (log.isDebugEnabled()) {
          log.debug("value of [" + SAVE_IMPL + "] is " + property);
        }
        sender = (IBusinessSaver) Class.forName(property).newInstance();
      } catch (Exception e) {
        log.error(e.getMessage());
      }
    }
    if (sender == null) {
      String errorDetail = "Config attribute [" + SAVE_IMPL
          + "] in mxsd_process.properties error";
      log.error(errorDetail);
    }
    return sender;
  }

  /**
   * 对于多个zip包文件间循环
   */
  class ZipFileProcessor implements Runnable {
    private String client;
    private String backLibraryAddress;
    private String tempDir;

    private File zipFile;

    public ZipFileProcessor(String client, String backLibraryAddress, String tempDir, File zipFile) {
      this.client = client;
      this.backLibraryAddress = backLibraryAddress;
      this.tempDir = tempDir;
      this.zipFile = zipFile;
    }

    /**
     * Stores the unzipped result only if it exists, as business when "business" appears in the
     * archive name after its first character, otherwise as platform.
     */
    public void run() {
      File tempLog = ZipFileUtil.unzip(zipFile);
      String type=null;
      if (zipFile.getName().indexOf("business")>0){
        type="business";
      } else{
        type="platform";  
      }

      if (tempLog != null && tempLog.exists()) {
        mongoDBLogStorage.store(tempLog, type);
      }
    }
  }

  /**
   * Reads srcDir/fileIndex.txt as name=value lines, skipping with a warning any line that does not
   * split into exactly two parts on '='. Returns null when the file is missing, and whatever was
   * read so far if reading fails; an existing index file is deleted afterwards.
   */
  private HashMap<String, String> loadFileIndexs(String srcDir) {
    HashMap<String, String> indexs = new HashMap<String, String>();
    File file = new File(srcDir + "/fileIndex.txt");
    InputStream inputStream = null;
    FileReader reader = null;
    try {
      if (!file.exists()) {
        return null;
      }
      reader = new FileReader(file);
      BufferedReader buffered = new BufferedReader(reader, 20480);
      String line;
      while ((line = buffered.readLine()) != null) {
        String[] key_value = line.split("=");
        if (key_value.length == 2) {
          indexs.put(key_value[0], key_value[1]);
        } else {
          log.warn("fileIndex.txt content is error !  line [" + line + "]");
        }
      }
    } catch (IOException e) {
      log.error(e);
    } finally {
      FileUtil.close(inputStream);
      FileUtil.close(reader);
    }
    file.delete();
    return indexs;
  }

  /**
   * Takes paramvalue from the getBakLibConfig row whose paramname is bak_log_save_path, a later
   * match overriding an earlier one; on DBException the result is "", so the temp path becomes
   * just the separator plus temp.
   */
  private String getBackLibraryAddr() {
    String libraryAddr = "";
    String sql = "getBakLibConfig";
    List<Map<String, String>> result = null;
    try {
      result = DBProcessHelper.execute(new DBGhost(sql, new HashMap<String, Object>()));
      for (Map<String, String> item : result) {
        if (item.get("paramname").equals("bak_log_save_path")) {
          libraryAddr = item.get("paramvalue");
        }
      }
    } catch (DBException e) {
      e.printStackTrace();
    }
    return libraryAddr;
  }

  /**
   * Applies the same parsing as getLogFileType and getZipLocation to a sample name, printing
   * business and log_query1.
   */
  public static void main(String[] args) {
    String fileName = "log_query1_20130225163800-687_business.zip";
    int beginIndex = fileName.lastIndexOf("_");
    int endIndex = fileName.indexOf(".zip");
    String type = fileName.substring(beginIndex + 1, endIndex);
    System.out.println(type);
    int last = fileName.lastIndexOf("_");
    String location = fileName.substring(0, fileName.lastIndexOf("_", last - 1));
    System.out.println(location);
  }
}
