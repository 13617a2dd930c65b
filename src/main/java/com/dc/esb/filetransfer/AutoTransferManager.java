/*
 * Keeps named scan tasks for automatic file transfer in one eagerly created shared instance. Tasks
 * are built from a Properties set whose string values become an AutoTransferConfig and a
 * TimePolicy. They are stored in a map keyed by task name through the private addScanTask. Adding
 * or updating a name that already exists first removes and stops the old task. Stopping leaves a
 * task in the map, and starting a stopped one replaces it with a fresh ScanTask built from the
 * same name and config.
 */
package com.dc.esb.filetransfer;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.filetransfer.config.AutoTransferConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AutoTransferManager {
    private static final MyLog log = MyLogHelper.getFactory().getLog(
            AutoTransferManager.class);
    private static AutoTransferManager instance = new AutoTransferManager();

    public static AutoTransferManager getInstance() {
        return instance;
    }

    /**
     * Stopped tasks stay here too, because stopTask does not remove them.
     */
    private Map<String, ScanTask> taskList = new HashMap<String, ScanTask>();

    public void addScanTask(Properties taskConf) {
        ScanTask task = createTask(taskConf);
        String taskName = task.getTaskName();
        if (taskList.containsKey(taskName)) {
            if (log.isDebugEnabled()) {
                log.debug(taskName + "已经存在，准备更新任务。");
            }
            deleteTask(taskName);
        }
        addScanTask(task);
    }

    private void addScanTask(ScanTask task) {
        taskList.put(task.getTaskName(), task);
        String status = task.getStatus();
        // 状态为"1"时立即启动任务
        if ("1".equals(status)) {
            task.start();
        }
    }

    public void deleteTask(String name) {
        ScanTask task = taskList.remove(name);
        if (task != null) {
            task.stop();
        }
    }

    /**
     * Follows the same replace-then-add path as addScanTask(Properties) but without the existence
     * check; deleteTask does nothing for an unknown name.
     */
    public void updataTask(Properties taskConf) {
        ScanTask task = createTask(taskConf);
        deleteTask(task.getTaskName());
        addScanTask(task);
    }

    public void startTask(String taskName) {
        ScanTask task = taskList.get(taskName);
        // A task that is already started is left alone. Otherwise a new ScanTask is built instead
        // of restarting the old one, and its status is not copied, since setStatus is never called
        // on it.
        if (!task.isStarted()) {
            ScanTask newTask = new ScanTask(task.getTaskName(),
                    task.getTransferConfig());
            taskList.put(taskName, newTask);
            newTask.start();
        }
    }

    public void stopTask(String taskName) {
        ScanTask task = taskList.get(taskName);
        if (task == null) {
            if (log.isWarnEnabled()) {
                log.warn("文件自动传输任务[" + taskName
                        + "]已经失效，请在Console的相关配置界面上重新编辑任务。");
            }
            return;
        }
        task.stop();
    }

    private ScanTask createTask(Properties conf) {
        String name = conf.getProperty("name");
        String status = conf.getProperty("status");
        String firstTime = conf.getProperty("firstTime");
        String period = conf.getProperty("period");
        String encoding = conf.getProperty("encoding");
        String hostName = conf.getProperty("hostName");
        String portTemp = conf.getProperty("port");
        String userName = conf.getProperty("userName");
        String password = conf.getProperty("password");
        String destPath = conf.getProperty("destPath");
        String localPath = conf.getProperty("localPath");
        String remotePath = conf.getProperty("remotePath");
        String split = conf.getProperty("split");
        String splitProcessor = conf.getProperty("splitProcessor");
        String splitTag = conf.getProperty("splitTag");
        String matchRule = conf.getProperty("matchRule");
        String fileMatchImpl = conf.getProperty("fileMatchImpl");
        String transfer = conf.getProperty("transfer");
        String channelId = conf.getProperty("channelId");
        String serverId = conf.getProperty("serverId");
        String notifySys = conf.getProperty("notifySys");
        String systemId = conf.getProperty("systemId");
        String endDo = conf.getProperty("endDo");
        String saveToFile = conf.getProperty("saveToFile");

        // firstTime is read as milliseconds since the epoch; a missing or non-numeric firstTime or
        // period makes Long.valueOf throw NumberFormatException before any config is built.
        Date date = new Date(Long.valueOf(firstTime).longValue());
        TimePolicy timePolicy = new TimePolicy(date, Long.valueOf(period));

        AutoTransferConfig transferConfig = new AutoTransferConfig();
        transferConfig.setEncoding(encoding);
        transferConfig.setHostName(hostName);
        // The port stays a string here and is handed to the config unparsed.
        transferConfig.setPort(portTemp);
        transferConfig.setUserName(userName);
        transferConfig.setPassword(password);
        transferConfig.setDestPath(destPath);
        transferConfig.setTimePolicy(timePolicy);
        transferConfig.setChannelId(channelId);
        transferConfig.setEndDo(endDo);
        transferConfig.setFileMatchImpl(fileMatchImpl);
        transferConfig.setMatchRule(matchRule);
        transferConfig.setNotifySys(notifySys);
        transferConfig.setSaveToFile(saveToFile);
        transferConfig.setServerId(serverId);
        transferConfig.setSplit(split);
        transferConfig.setSplitProcessor(splitProcessor);
        transferConfig.setSplitTag(splitTag);
        transferConfig.setSystemId(systemId);
        transferConfig.setTransfer(transfer);
        transferConfig.setRemotePath(remotePath);
        // localPath reaches the config only when saveToFile is "true" in any letter case, for
        // example "TRUE"; for "false" or a missing value it is never set.
        if ("true".equalsIgnoreCase(saveToFile)) {
            transferConfig.setLocalPath(localPath);
        }

        ScanTask task = new ScanTask(name, transferConfig);
        task.setStatus(status);

        return task;
    }
}
