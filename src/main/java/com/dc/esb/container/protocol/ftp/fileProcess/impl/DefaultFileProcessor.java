/*
 * Server-side processor that turns a received file or byte array into adaptor-frame requests. init
 * converts the configured limits into bytes. For a file, process first strips a
 * cluster-identifying suffix from its name. A file larger than the limit is cut into blocks with
 * FileUnPackage, and each block goes through enterFrame. A byte array goes through as one message.
 * enterFrame builds a fresh context for each call and reads the qd field, which process must set
 * first.
 */
package com.dc.esb.container.protocol.ftp.fileProcess.impl;

import com.dc.esb.bigfileprocess.split.FileMessageObj;
import com.dc.esb.bigfileprocess.split.FileUnPackage;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ftp.FTPProtocolConfig;
import com.dc.esb.container.protocol.ftp.fileProcess.interfaces.IFileProcessor;
import com.dc.esb.container.protocol.ftp.server.FTPServerConnector;
import com.dc.esb.container.protocol.ftp.task.QData;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 默认的文件处理器
 * 
 */
public class DefaultFileProcessor implements IFileProcessor {

	private static final MyLog log = MyLogHelper.getFactory().getLog(DefaultFileProcessor.class);
	private FTPServerConnector connector;
	private FTPProtocolConfig config;
	private long maxSize;
	private int blockSize;
	private QData qd;
	/**
	 * Read once per instance from the "cluster.identify" ESB property; fileReName looks for it
	 * inside incoming file names.
	 */
	private String loop = ESBConfig.getConfig().getProperty("cluster.identify");

	@Override
	public void init(FTPServerConnector connector) {
		this.connector = connector;
		this.config = (FTPProtocolConfig) connector.getConfig();
		int allowSize = config.getMaxAllowSize();
		// The limit is in megabytes; the 1024L keeps the multiplication in long, e.g. 10 gives
		// 10485760 bytes.
		this.maxSize = allowSize * 1024L * 1024;
		// The block size is in kilobytes, e.g. 64 gives 65536 bytes.
		this.blockSize = config.getBlockSize() * 1024;

	}

	public void process(Object obj, QData qd) {
		log.warn("current DefaultFileProcessor");
		this.qd = qd;
		if (obj instanceof File) {
			File file = (File) obj;
			file = fileReName(file);
			long length = file.length();
			System.out.println();
			FileUnPackage fileUnPackage = new FileUnPackage();
			boolean flag = true;
			long block = 0;
			// Only files strictly larger than maxSize are cut into blockSize pieces. With a 10 MB
			// limit, a 5 MB file becomes one block of 5242880 bytes.
			if(maxSize < length){
				block = blockSize;
			}else{
				block = length;
			}
			try {
				fileUnPackage.init(file, block);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// If the file cannot be opened, nothing is sent for it.
				flag = false;
			}
			if (flag) {
				while (fileUnPackage.hasNext()) {
					FileMessageObj message = fileUnPackage.next();
					// Every block, including a single whole-file block, is sent with the split
					// flag "true", the flag FTPClientConnector.send checks.
					enterFrame(message.getMessage(), file.getName(), true);
				}
				fileUnPackage.destroyResource();
			}
		} else if (obj instanceof byte[]) {
			byte[] fileData = (byte[]) obj;
			// Byte arrays take the queue entry's file name and are never marked as split.
			enterFrame(fileData, qd.getFileName(), false);
		} else {
			log.error("The data format is incorrect!");
		}
	}

	/**
	 * 单个数据包处理
	 *
	 * 
	 * @param data
	 *            数据包
	 * @param fileName
	 *            文件名
	 * @param isSplit
	 *            是否进行分包处理
	 */
	private void enterFrame(Object data, String fileName, boolean isSplit) {
		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		ITransferableContext context = (ITransferableContext) frame.createContext();
		context.setLocalizedValue("connector", connector);
		context.setLocalizedValue("isReply", false);
		context.setLocalizedValue("originalData", data);
		context.setDelocalizedValue("ESB_SEND_FILE_NAME", fileName, PropertyType.CONSTANT);
		if (isSplit) {
			context.setDelocalizedValue("ESB_SEND_FILE_SPLIT", "true", PropertyType.CONSTANT);
		} else {
			context.setDelocalizedValue("ESB_SEND_FILE_SPLIT", "false", PropertyType.CONSTANT);
		}

		//服务ID设定
		if (qd.getServerId() != null && qd.getServerId().length() > 0) {
			context.setDelocalizedValue("immuneServiceid", qd.getServerId(), PropertyType.CONSTANT);
		}
		frame.incomming(context, null, 0);
	}
	
	/**
	 * 判断文件是否需要重命名
	 * 
	 * @param file
	 * @return
	 */
	private File fileReName(File file) {
		File newFile = null;
		String filePath = file.getParent();
		String name = file.getName();
		// Drops the cluster identifier and the one character before it. With loop "node1",
		// "a.xml_node1" gives indexOf 6, index 5, and the name becomes "a.xml". If the identifier
		// is absent (index -2) or at position 0 or 1, the file is kept as is.
		int index = name.indexOf(loop)-1;
		if(index > 0){
			name = name.substring(0, index);
			newFile = new File(filePath, name);
			file.renameTo(newFile);
			return newFile;
		}else {
			return file;
		}
	}
}
