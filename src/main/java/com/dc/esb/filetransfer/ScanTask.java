/*
 * Periodically polls a remote directory through a pluggable transfer implementation and hands
 * files that have stopped growing to the file transfer task queue. The constructor picks the file
 * matcher and the transfer implementation from the AutoTransferConfig, then tries a first
 * connection. start() schedules this task on its own Timer using the TimePolicy, and stop()
 * cancels it. Each run compares the listing with the sizes kept from the previous run in
 * filesSize, renames stable matching files with a cluster suffix, and queues a service data object
 * for each. A failing run blocks in a reconnect loop until the FTP client initialises again or
 * stop() is called.
 */
package com.dc.esb.filetransfer;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.bigfileprocess.ftp.provider.impl.PathFile;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.filetransfer.config.AutoTransferConfig;
import com.dc.esb.filetransfer.config.FileServerConfig;
import com.dc.esb.filetransfer.config.FileTransferXpath;
import com.dc.esb.filetransfer.impl.DCFtpTransfer;
import com.dc.esb.filetransfer.impl.FilePostfixMatchImpl;
import com.dc.esb.filetransfer.interfaces.IFileMatchProcessor;
import com.dc.esb.filetransfer.interfaces.IFileTransfer;
import com.dc.esb.filetransfer.task.FileTransferTaskQueue;
import com.renribex.impls.esb.ESBConfig;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTPFile;

public class ScanTask extends TimerTask {
    private static final MyLog log = MyLogHelper.getFactory().getLog(ScanTask.class);
    /**
     * Read from the ESB property cluster.identify and appended as "_" + value to each file that
     * checkFile renames before queueing; for example, a.txt becomes a.txt_node1 when the property
     * is node1.
     */
    private String loop =  ESBConfig.getConfig().getProperty("cluster.identify");
    private String taskName;
    private String remotePath;
    private TimePolicy timePolicy;
    private IFileMatchProcessor fileMatchImpl;
    private IFileTransfer fileTranImpl;
    private FTPBinding ftpConfig;
    private boolean isStarted;
    /**
     * Guards the reconnect loop in _reloadFtpImpl; stop() clears it so that a run stuck
     * reconnecting can leave the loop.
     */
    private boolean reloadStarted = true;
    private String status;
    private Timer timer;
    private AutoTransferConfig transferConfig;
    /**
     * Path-to-size snapshot from the previous run; it stays null until the first run completes, so
     * the first run only records sizes and queues nothing.
     */
    private Map<String, Long> filesSize = null;

    public ScanTask(String taskName, AutoTransferConfig transferConfig) {
        this.taskName = taskName;
        this.transferConfig = transferConfig;
        remotePath = transferConfig.getRemotePath();
        timePolicy = transferConfig.getTimePolicy();
        // An empty or missing matcher class name falls back to postfix matching, and the chosen
        // matcher is initialised with the configured match rule either way.
        String match = transferConfig.getFileMatchImpl();
        if (match != null && match.length() > 0) {
            fileMatchImpl = loadMatchImpl(match);
        } else
            fileMatchImpl = new FilePostfixMatchImpl();
        fileMatchImpl.init(transferConfig.getMatchRule());
        // Runs after the matcher is set; it also makes the first connection attempt, which fills
        // ftpConfig when it succeeds.
        fileTranImpl = loadTransferImpl(transferConfig);
    }

    public String getTaskName() {
        return taskName;
    }

    /**
     * On the first start, creates a fresh Timer and schedules this task at the policy's first
     * time, then every period; a second call while started does not schedule it again.
     */
    public void start() {
        if (!isStarted) {
            this.timer = new Timer();
            timer.schedule(this, timePolicy.getFirstTime(), timePolicy.getPeriod());
            isStarted = true;
            reloadStarted = true;

        }
        log.info("ScanTask [" + taskName + "]  already started !");
    }

    /**
     * Cancels the Timer and this TimerTask, then clears reloadStarted so that a run looping in
     * _reloadFtpImpl stops retrying after its current sleep.
     */
    public void stop() {
    	if (isStarted) {
    		if(timer != null)
    			timer.cancel();
			this.cancel();
		}
    	isStarted = false;
        reloadStarted = false;
        log.info("ScanTask [" + taskName + "]  already stopped !");
    }

    @Override
    public void run() {
        try {
            List<PathFile> allFiles = new LinkedList<PathFile>();
            // Fills allFiles with the entries under remotePath as reported by the transfer
            // implementation.
            fileTranImpl.listFiles(remotePath, false, allFiles);
            // A file is queued only after it was seen in an earlier run, so it needs two scans
            // with the same non-zero size: seen at 100 bytes, then 200, then 200 again, it is
            // queued on the third run.
            if (filesSize != null) {
                List<PathFile> oklist = checkFile(filesSize, allFiles);
                for (PathFile pathFile : oklist) {
                    String path = pathFile.getPath();
                    // Directory part of the renamed path, passed as the remote path in the service
                    // data object; for example, /in/a.txt_node1 gives /in.
                    String fDir = path.substring(0, path.lastIndexOf("/"));
                    FileTransferTaskQueue.getInstance().putTask(crateSDO(fDir, pathFile));
                    // Pauses between queued files for transferDelay seconds from the FTP binding,
                    // which may be fractional: "1" waits 1000 ms and "0.5" waits 500 ms. ftpConfig
                    // must have been set by a successful initFtpClient.
                    Thread.sleep((long)(Double.parseDouble(ftpConfig.getTransferDelay())*1000));
                }
            }
            // Rebuilds the snapshot from the whole listing, matching or not; files renamed in this
            // run were updated in place, so they are recorded under their suffixed path.
            filesSize = new HashMap<String, Long>();
            for (PathFile pathFile : allFiles) {
                filesSize.put(pathFile.getPath(), pathFile.getF().getSize());
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("ScanTask [" + taskName + "]  encounters an error!", e);
            }
            // Any failure, including a listing error, ends in a blocking reconnect, and the Timer
            // starts the next scheduled run only after this returns.
            _reloadFtpImpl();
        }


    }

    /**
     * Returns the matching entries whose size equals the size recorded last run and is non-zero,
     * after renaming each on the server to path + "_" + loop. A file whose rename fails is left
     * out and can pass on a later run.
     */
    private List<PathFile> checkFile(Map<String, Long> filesSize, List<PathFile> newFiles) {
        List<PathFile> oklist = new LinkedList<PathFile>();
        for (PathFile newfile : newFiles) {
            String path = newfile.getPath();
            FTPFile fFile = newfile.getF();

            if (path == null)
                continue;
            if (!fileMatchImpl.matching(path)) {
                continue;
            }
            // A file missing from the previous snapshot counts as size 0, which never passes the
            // stability test, so a new file waits at least one more run.
            long oldSize = 0;
            if (filesSize.containsKey(path)) {
                oldSize = filesSize.get(path);
            } else {
                filesSize.put(path, new Long(0));
            }
            long newSize = fFile.getSize();
            // The original name is captured before the FTPFile is renamed below; it travels as the
            // original file name, while the FTPFile carries the suffixed one.
            String fileName = newfile.getF().getName();
            // Zero-length files are never queued, even if they stay empty across runs.
            if (oldSize == newSize && oldSize != 0) {
                if (fileTranImpl.reName(path, path+"_"+loop)) {
                    FTPFile temp = newfile.getF();
                    String newName = new String(temp.getName() + "_" + loop);
                    temp.setName(newName);
                    newfile.setPath(path + "_" + loop);
                    newfile.setFileName(fileName);
                    oklist.add(newfile);
                    filesSize.remove(path);
                }
            }
        }
        return oklist;
    }

    //读取用户自定义的MatchClass。
    private IFileMatchProcessor loadMatchImpl(String match) {
        // Loads the class named directly by the config value with this class's loader and creates
        // it through its no-argument constructor; on any of the three caught failures the trace is
        // printed and null is returned.
        Class<?> matchClass = null;
        IFileMatchProcessor matchProcessor = null;
        try {
            matchClass = getClass().getClassLoader().loadClass(match);
            matchProcessor = (IFileMatchProcessor) matchClass.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return matchProcessor;
    }

    public AutoTransferConfig getTransferConfig() {
        return transferConfig;
    }

    public void setTransferConfig(AutoTransferConfig transferConfig) {
        this.transferConfig = transferConfig;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Copies the task's connection and processing settings into a new service data object, then
     * adds this file's suffixed name, original name and directory.
     */
    private IServiceDataObject crateSDO(String fDir, PathFile pathFile) {
        IServiceDataObject sdo = DataFactory.newServiceDataObject();
        sdo.set(FileTransferXpath.HOST, transferConfig.getHostName());
        sdo.set(FileTransferXpath.PORT, transferConfig.getPort());
        sdo.set(FileTransferXpath.DEST_PATH, transferConfig.getDestPath());
        String encode = transferConfig.getEncoding();
        // Encoding defaults to utf-8 when none is configured.
        sdo.set(FileTransferXpath.ENCODING, encode == null ? "utf-8" : encode);
        sdo.set(FileTransferXpath.USER_NAME, transferConfig.getUserName());
        sdo.set(FileTransferXpath.PASSWORD, transferConfig.getPassword());
        sdo.set(FileTransferXpath.FILE_NAME, pathFile.getF().getName());
        sdo.set(FileTransferXpath.ORIGINAL_FILE_NAME, pathFile.getFileName());
        sdo.set(FileTransferXpath.REMOTE_PATH, fDir);
        sdo.set(FileTransferXpath.CHANNLEID, transferConfig.getChannelId());
        sdo.set(FileTransferXpath.SERVERID, transferConfig.getServerId());
        sdo.set(FileTransferXpath.SYSTEMID, transferConfig.getSystemId());
        sdo.set(FileTransferXpath.IS_SPLIT, transferConfig.isSplit());
        sdo.set(FileTransferXpath.IS_NOTIFY_SYS, transferConfig.getNotifySys());
        sdo.set(FileTransferXpath.TRANSFER_CLASS, transferConfig.getTransfer());
        sdo.set(FileTransferXpath.SPLIT_CLASS, transferConfig.getSplitProcessor());
        sdo.set(FileTransferXpath.SPLIT_TAG, transferConfig.getSplitTag());
        sdo.set(FileTransferXpath.END_DO, transferConfig.getEndDo());
        sdo.set(FileTransferXpath.MODE, transferConfig.getMode());
        sdo.set(FileTransferXpath.SAVE_FILE, transferConfig.getSaveToFile());
        sdo.set(FileTransferXpath.LOCAL_PATH, transferConfig.getLocalPath());
        return sdo;
    }

    /**
     * 根据AutoTransfer中配置的transfer属性加载对应的实现类。
     */
    private IFileTransfer loadTransferImpl(AutoTransferConfig config) {
        // A null transfer name selects DCFtpTransfer. Otherwise the name is resolved through
        // FileServerConfig, which returns the mapped class name or the name itself, and any load
        // or cast failure also falls back to DCFtpTransfer.
        IFileTransfer impl = null;
        String transferName = config.getTransfer();
        if (transferName == null) {
            impl = new DCFtpTransfer();
        } else {
            String transfer = FileServerConfig.instance().getTransferImpl(transferName);
            if (transfer != null) {
                Class<?> implClass = null;
                try {
                    implClass = getClass().getClassLoader().loadClass(transfer);
                    impl = (IFileTransfer) implClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (impl == null) {
                impl = new DCFtpTransfer();
            }
        }
        // A failed first connection is only logged at debug level; the first run that then fails
        // enters _reloadFtpImpl to retry.
        try {
            initFtpClient(impl);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Connecting to ESB FTP Server failed, time to wait reconnect...");
            }
        }
        return impl;
    }

    /**
     * 每隔指定的重连时间来重新连接ESB的FTP服务器。
     */
    private void _reloadFtpImpl() {
        // Retries initFtpClient until it succeeds, sleeping reconnectPeriod seconds between
        // attempts; with the default "3", the log reads 3000 milliseconds and the wait is 3000 ms.
        while (reloadStarted) {
            try {
                initFtpClient(fileTranImpl);
            } catch (Exception e) {
                try {
                    if (log.isErrorEnabled()) {
                        log.error("Try to reconnect the ESB FTP Server in " + ftpConfig.getReconnectPeriod() + "000 milliseconds" + " whose ip is " + ftpConfig.getHostName() + ":" + ftpConfig.getPort());
                    }
                    Thread.sleep(Long.parseLong(ftpConfig.getReconnectPeriod()) * 1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }
            break;
        }
    }

    /**
     * 初始化FTP连接。
     */
    private void initFtpClient(IFileTransfer impl) throws Exception {
        // Each call rereads ftpConfig.properties through FileServerConfig.getFtpBinding, so a
        // reconnect picks up edited FTP settings and replaces ftpConfig, which run() reads for the
        // transfer delay.
        ftpConfig = FileServerConfig.instance().getFtpBinding();
        impl.init(ftpConfig);
        if (log.isDebugEnabled()) {
            log.debug(ftpConfig.getHostName() + " : " + ftpConfig.getPort() + " 初始化FTPClient成功!");
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
