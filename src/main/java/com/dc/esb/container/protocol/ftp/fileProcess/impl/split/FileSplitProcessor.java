/*
 * Server-side processor that cuts a received file or byte array into records at a configured split
 * string. Each record goes to the adaptor frame as its own request. process checks the split
 * string, opens the input and calls split. split drives FileSplit through init, next and destroy,
 * and records whether an IOException stopped it. process deletes the source file only if splitting
 * completed.
 */
package com.dc.esb.container.protocol.ftp.fileProcess.impl.split;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ftp.FTPProtocolConfig;
import com.dc.esb.container.protocol.ftp.fileProcess.interfaces.IFileProcessor;
import com.dc.esb.container.protocol.ftp.fileProcess.util.FileSplit;
import com.dc.esb.container.protocol.ftp.server.FTPServerConnector;
import com.dc.esb.container.protocol.ftp.task.QData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * For the split processor
 * 
 * 
 */
public class FileSplitProcessor implements IFileProcessor {

	private static final MyLog log = MyLogHelper.getFactory().getLog(FileSplitProcessor.class);
	/**
	 * One FileSplit per processor, reinitialised by each split call, so calls on one instance must
	 * not overlap.
	 */
	private FileSplit split = new FileSplit();
	private FTPServerConnector connector;
	private QData qd;
	/**
	 * Written by split and read by process right after split returns.
	 */
	private boolean splitFailed;

	@Override
	public void init(FTPServerConnector connector) {
		this.connector = connector;
	}

	@Override
	public void process(Object data, QData qd) {
		log.debug("current FileSplitProcessor");
		this.qd = qd;
		String splitString = null;
		FTPProtocolConfig config = (FTPProtocolConfig) connector.getConfig();
		splitString = config.getSplitString();
		// A null split string aborts before any input is opened; an empty string is not rejected
		// here.
		if (splitString == null) {
			log.error("split sign is null! " + config.getCommonConfig());
			return;
		}
		if (data instanceof File) {
			File file = (File) data;
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			// If the file cannot be opened, nothing is sent and the file stays in place.
			if(inputStream == null){
				return;
			}
			split(inputStream, splitString);
			log.debug("Split file [" + file.getName() + "] finish!");
			// The source file is kept if splitting stopped early on an IOException.
			if (!splitFailed) {
				file.delete();// 完成分包处理之后删除源文件
			}
		} else if (data instanceof byte[]) {
			byte[] bys = (byte[]) data;
			// A byte array has no source file to delete, so splitFailed is not checked for it.
			InputStream inputStream = new ByteArrayInputStream(bys);
			split(inputStream, splitString);
		} else {
			log.error("The data format is incorrect!");
		}
	}

	/**
	 * 具体分包操作
	 * 
	 * @param inputStream
	 * @param splitString
	 */
	private void split(InputStream inputStream, String splitString) {
		this.split.init(inputStream, splitString);
		this.splitFailed = false;
		byte[] content = null;
		try {
			// next returns null at end of input; records reach the frame in the order they are
			// read.
			while ((content = this.split.next()) != null) {
				if(log.isDebugEnabled()){
					log.debug("split data: [" + new String(content) + "]");
				}
				
				if (content != null) {
					enterFrame(content);
				}
			}
		} catch (IOException e) {
			this.splitFailed = true;
			e.printStackTrace();
		}
		// Reached after the last record and also after an IOException, because the catch block
		// does not return.
		this.split.destroy();
	}

	private void enterFrame(Object data) {
		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		ITransferableContext context = (ITransferableContext) frame.createContext();
		context.setLocalizedValue("connector", connector);
		context.setLocalizedValue("isReply", false);
		context.setLocalizedValue("originalData", data);

		//服务ID设定
		if (qd.getServerId() != null && qd.getServerId().length() > 0) {
			context.setDelocalizedValue("immuneServiceid", qd.getServerId(), PropertyType.CONSTANT);
		}
		// Unlike DefaultFileProcessor, no file name or split flag is set on this context.
		frame.incomming(context, null, 0);
	}
}
