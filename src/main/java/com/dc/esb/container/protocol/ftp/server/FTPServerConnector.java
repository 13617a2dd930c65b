/*
 * Polls a remote FTP directory and feeds settled files to a processing pipeline. start loads
 * pluggable processor, transfer and matcher classes, initialises them, gets the task queue for
 * this host and port, and launches two threads. AddTask lists the directory every cycle and queues
 * files whose size has stayed the same. DealTask takes queued items, downloads them through the
 * transfer and passes the data to the processor. stop halts the poller first, then sends an end
 * marker to the worker, and finally drops the queue registration and releases the transfer.
 */
package com.dc.esb.container.protocol.ftp.server;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.bigfileprocess.ftp.provider.impl.PathFile;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ftp.FTPConstants;
import com.dc.esb.container.protocol.ftp.FTPProtocolConfig;
import com.dc.esb.container.protocol.ftp.fileProcess.impl.DefaultFileProcessor;
import com.dc.esb.container.protocol.ftp.fileProcess.impl.FileNameMatchProcessor;
import com.dc.esb.container.protocol.ftp.fileProcess.impl.transfer.DCFtpTransfer;
import com.dc.esb.container.protocol.ftp.fileProcess.interfaces.IFileMatchProcessor;
import com.dc.esb.container.protocol.ftp.fileProcess.interfaces.IFileProcessor;
import com.dc.esb.container.protocol.ftp.fileProcess.interfaces.IFileTransfer;
import com.dc.esb.container.protocol.ftp.task.FtpTaskQueue;
import com.dc.esb.container.protocol.ftp.task.FtpTaskQueueManager;
import com.dc.esb.container.protocol.ftp.task.QData;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPFile;

/**
 * ftp服务端连接对象
 *
 */
public class FTPServerConnector implements IServerConnector {
	private static final MyLog log = MyLogHelper.getFactory().getLog(FTPServerConnector.class);
	// 配置信息
	private FTPProtocolConfig config = null;
	// 协议执行模式
	private int mode = 0;
	// 状态信息
	private boolean isStarted = false;
	// ftp远程服务配置
	private FTPBinding ftpc;
	// 队列添加线程
	private AddTask add;
	// 队列处理线程
	private DealTask deal;
	// 线程对象
	private Thread addT;
	private Thread dealT = null;
	// 文件自定义编排机制
	private IFileMatchProcessor matchPro;
	private IFileProcessor filePro;
	private IFileTransfer fileTran;

	private FtpTaskQueue<QData> taskQueue = null;
	/**
	 * The cluster node identifier is read once, when the connector is built. A file renamed with
	 * this suffix is marked as claimed by this node.
	 */
	private String loop = ESBConfig.getConfig().getProperty("cluster.identify");


	public void setConfig(ProtocolConfig config) {
		this.config = (FTPProtocolConfig) config;
		this.ftpc = this.config.getCommonConfig();
	}

	public ProtocolConfig getConfig() {
		return config;
	}

	/**
	 * isStarted is set before loading. If transfer init fails it is reset, no threads start and
	 * the connector stays idle.
	 */
	public void start() throws ConnectException {
		isStarted = true;
		// 初始化拆分处理配置
		filePro = loadFileProcessor();
		// 初始化其他实现
		fileTran = loadFtileTransfer();
		matchPro = loadMatchProcessor();

		filePro.init(this);
		// 初始化客户端动作
		try {
			fileTran.init(this.config);
		} catch (Exception e) {
			log.error("初始化传输实现失败!", e);
			isStarted = false;
			return;
		}
		matchPro.init(this.config);

		taskQueue = FtpTaskQueueManager.getInstance().getTaskQueue(this.config.getID(), ftpc.getHostName(),
				ftpc.getPort());

		addT = new Thread(add = new AddTask());
		addT.start();
		dealT = new Thread(deal = new DealTask());
		dealT.start();
	}

	/**
	 * 检查所有文件是否符合条件
	 * 
	 * @param newFiles
	 * @return
	 */
	private List<PathFile> checkFile(Map<String, Long> filesSize, List<PathFile> newFiles){
		List<PathFile> oklist = new LinkedList<PathFile>();

		for (PathFile newfile : newFiles) {
			String path = newfile.getPath();
			FTPFile fFile = newfile.getF();
			
			// Files with no path, or that the matcher rejects, are skipped and never get a size
			// entry here.
			if (path == null || !matchPro.matching(path)) {
				continue;
			}
			
			long oldSize = 0;
			
			if (filesSize.containsKey(path)) {
				oldSize = filesSize.get(path);
			} else {
				filesSize.put(path, new Long(0L));
			}
			
			long newSize = fFile.getSize();
			// A file counts as finished when two consecutive polls show the same nonzero size,
			// such as 100 then 100 bytes. A file at 0 then 0 never qualifies, and a path seen for
			// the first time starts at 0.
			if (oldSize == newSize && oldSize != 0) {
				// 如果文件大小没有变化且不为0,则说明文件已经传输结束,则将文件改名
				if (fileTran.reName(path, path + "_" + loop)) {
					FTPFile temp = newfile.getF();
					String newName = temp.getName() + "_" + loop;
					temp.setName(newName);
					newfile.setPath(path + "_" + loop);

					oklist.add(newfile);
				}
			}
		}

		return oklist;
	}

	public void stop() throws ConnectException {
		// The poller is stopped and joined before the end marker is queued, so no new task can
		// land behind the marker that makes DealTask exit.
		isStarted = false;
		if (add != null)
			add.stop();
		// The interrupt ends the poll's sleep, so stop need not wait a whole cycle.
		if (addT != null)
			addT.interrupt();
		joinThread(addT);
		if (taskQueue != null)
			taskQueue.putTask(new QData(true));
		if (deal != null)
			deal.stop(); // 将dealT终止
		joinThread(dealT);
		// 取消注册
		FtpTaskQueueManager.getInstance().removeQueue(ftpc.getHostName(), ftpc.getPort());

		if (fileTran != null) {
			fileTran.releaseResource();
		}
	}

	private void joinThread(Thread t) {
		// A thread cannot join itself, so a stop issued from one of the two worker threads skips
		// that join.
		if (t == null || t == Thread.currentThread())
			return;
		try {
			t.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the interrupted join cleared, so the caller can
			// still see it.
			Thread.currentThread().interrupt();
		}
	}

	public boolean isStarted() {
		return this.isStarted;
	}

	public int getProtocolMode() {
		return this.mode;
	}

	public Object receive(IBaseContext context) throws IOException {
		return null;
	}

	public Object send(IBaseContext context) throws IOException {
		return null;
	}

	/**
	 * 加载文件拆分处理类
	 * 
	 * @return
	 */
	private IFileProcessor loadFileProcessor() {
		String splitClass = config.getFileProcessorClass();
		IFileProcessor processor = null;
		if (StringUtils.isNotEmpty(splitClass)) {
			try {
				if (log.isDebugEnabled()) {
					log.debug("value of [" + FTPConstants.FILE_PROC_CLASS + "] is " + splitClass);
				}
				// A configured class name is instantiated reflectively through its no-arg
				// constructor. An empty name or any failure falls back to the default
				// implementation; the matcher and transfer loaders below follow the same rule.
				processor = (IFileProcessor) Class.forName(splitClass).newInstance();
			} catch (Exception e) {
				log.warn("没有找到拆分处理实现，将使用默认实现 ");
			}
		}
		if (processor == null) {
			processor = new DefaultFileProcessor();
		}
		return processor;
	}

	/**
	 * 加载文件匹配处理类
	 * 
	 * @return
	 */
	private IFileMatchProcessor loadMatchProcessor() {
		String splitClass = config.getMatchProcessorClass();
		IFileMatchProcessor processor = null;
		if (StringUtils.isNotEmpty(splitClass)) {
			try {
				if (log.isDebugEnabled()) {
					log.debug("value of [" + FTPConstants.FILE_MATCH_CLASS + "] is " + splitClass);
				}
				processor = (IFileMatchProcessor) Class.forName(splitClass).newInstance();
			} catch (Exception e) {
				log.warn("没有找到匹配处理实现，将使用默认实现");
			}
		}
		if (processor == null) {
			processor = new FileNameMatchProcessor();
		}
		return processor;
	}

	/**
	 * 加载文件传输实现类
	 * 
	 * @return
	 */
	private IFileTransfer loadFtileTransfer() {
		String transfer = config.getFileTransferClass();
		IFileTransfer processor = null;
		if (StringUtils.isNotEmpty(transfer)) {
			try {
				if (log.isDebugEnabled()) {
					log.debug("value of [" + FTPConstants.TRANSFER_CLASS + "] is " + transfer);
				}
				processor = (IFileTransfer) Class.forName(transfer).newInstance();
			} catch (Exception e) {
				log.warn("没有找到匹配处理实现，将使用默认实现");
			}
		}
		if (processor == null) {
			processor = new DCFtpTransfer();
		}
		return processor;
	}

	/**
	 * 查询队列添加线程 检查的过程： 检测到新文件 =》文件大小稳定后改名 =》加入队列
	 *
	 */
	class AddTask implements Runnable {
		/**
		 * Written by stop from another thread.
		 */
		private volatile boolean start = true;

		public void stop() {
			start = false;
		}

		public void run() {
			// filesSize holds the previous poll's sizes. It is null on the first pass, so the
			// first listing only records a snapshot and queues nothing.
			Map<String, Long> filesSize = null;
			while (start) {
				try {
					// 查询周期从配置文件中读取
					Thread.sleep(config.getCycle());
					if (start) {
						List<PathFile> allFiles = new LinkedList<PathFile>();
						fileTran.listFiles(ftpc.getRemotePath(), false, allFiles);
						if (filesSize != null) {
							List<PathFile> oklist = FTPServerConnector.this.checkFile(filesSize, allFiles);
							
							for (PathFile pathFile : oklist) {
								String path = pathFile.getPath();
								// The directory is everything before the last separator, and the
								// name comes from the renamed FTPFile. DCFtpTransfer joins the two
								// with "/" to rebuild the remote path.
								String fDir = path.substring(0, path.lastIndexOf(File.separator));
								FTPServerConnector.this.taskQueue.putTask(new QData(fDir, pathFile.getF().getName()));
							}
						}
						// The snapshot is rebuilt from the full listing every cycle, so files that
						// have vanished drop out of it.
						filesSize = new HashMap<String, Long>();
						for (PathFile pathFile : allFiles) {
							filesSize.put(pathFile.getPath(), pathFile.getF().getSize());
						}
					} else {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 处理任务线程
	 *
	 */
	class DealTask implements Runnable {
		private volatile boolean start = true;

		public void stop() {
			start = false;
		}

		public void run() {
			while (start) {
				try {
					// This single thread handles one item at a time. An exception is printed and
					// the loop moves on to the next item.
					QData data = FTPServerConnector.this.taskQueue.takeTask();
					if (!data.isEndTag()) {
						// 下载文件
						log.debug("FtpServerConnector: Start downloadFile " + data);
						Object fileData = fileTran.downLoadFile(data);
						log.debug("downloadFile " + data + " finished! Content is [" + fileData + "]");
						// A null result means the download failed or had no path, so nothing is
						// passed to the processor.
						if (fileData != null) {
							filePro.process(fileData, data);
						}
					} else {
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 循环出来的时候释放FTP资源
			fileTran.releaseResource();
		}
	}
}
