/*
 * Holds the settings of one FTP protocol endpoint as FTPProtocolProcessor reads and writes them:
 * header values (side, name, id, data direction, processing classes, sizes, cycle), connection
 * details in an FTPBinding, and advanced key/value parameters inherited from AdvancedConfig.
 * Fields start with defaults ("default" processor classes, "ftp" transfer, ".xml" rule, sizes of
 * 1) that parsing overwrites only where an element is present. Mode is fixed at 0 whatever is set.
 */
package com.dc.esb.container.protocol.ftp;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;

import java.io.Serializable;

/**
 * Description: 处理FTP协议配置
 */
public class FTPProtocolConfig extends AdvancedConfig implements ProtocolConfig, Serializable {

	/**
	 * 常用配置
	 */
	private FTPBinding commonConfig = new FTPBinding();


	/**
	 * Taken from the headers "protocolName" element when present.
	 */
	private String protocolName;

	/**
	 * Server/client side
	 */
	private boolean isServerSide;

	private String id;


	/**
	 * 0 means DataIn/DataOut, 1 means DataIn and 2 means DataOut, following the mapping in
	 * FTPProtocolProcessor.
	 */
	private int ioDirection = 0;


	/**
	 * ********************FTP Parameters**************************
	 */

	private int threadPoolSize = 0;

	/**
	 * operation executed after a file was processed successfully
	 */
	private String endDo;

	/**
	 * File read process Class
	 */
	private String fileProcessorClass = "default";

	/**
	 * Pattern process Class
	 */
	private String matchProcessorClass = "default";

	/**
	 * Transfer Class
	 */
	private String fileTransferClass = "ftp";

	/**
	 * FileName pattern
	 */
	private String matchRule = ".xml";

	/**
	 * SyncMode cycle, scanner work period
	 */
	private long cycle;

	private String responseAdaprer = "default";

	private String requestAdapter = "default";

	/**
	 * The reader copies the headers "splitRule" value even when it is absent, so this can be null;
	 * the writer emits "" for null.
	 */
	private String splitString;

	/**
	 * Parsed with Integer.valueOf without a default, so the headers must supply it.
	 */
	private int maxAllowSize = 1;

	private int blockSize = 1;

	/*
      save file to local
    */
	private boolean saveToFile = false;

	public String getResponseAdaprer() {
		return responseAdaprer;
	}

	public void setResponseAdaprer(String responseAdaprer) {
		this.responseAdaprer = responseAdaprer;
	}

	public String getRequestAdapter() {
		return requestAdapter;
	}

	public void setRequestAdapter(String requestAdapter) {
		this.requestAdapter = requestAdapter;
	}

	public String getEndDo() {
		return endDo;
	}

	public void setEndDo(String endDo) {
		this.endDo = endDo;
	}


	public String getFileProcessorClass() {
		return fileProcessorClass;
	}

	public void setFileProcessorClass(String processClass) {
		this.fileProcessorClass = processClass;
	}


	/**
	 * Always 0, so the writer's mode != -1 check always passes.
	 */
	@Override
	public int getMode() {
		return 0;
	}

	/**
	 * The argument is ignored; getMode stays 0.
	 */
	@Override
	public void setMode(int mode) {
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public void setID(String id) {
		this.id = id;
	}

	@Override
	public void setProtocolName(String name) {
		this.protocolName = name;
	}

	@Override
	public String getProtocolName() {
		return protocolName;
	}

	@Override
	public void setServerSide(boolean isServerSide) {
		this.isServerSide = isServerSide;
	}

	@Override
	public boolean getServerSide() {
		return isServerSide;
	}

	@Override
	public int getIODirection() {
		return ioDirection;
	}

	@Override
	public void setIODirection(int ioDirection) {
		this.ioDirection = ioDirection;
	}


	/**
	 * Returns the live binding, which the processor fills in place rather than replacing.
	 */
	public FTPBinding getCommonConfig() {
		return commonConfig;
	}

	public void setCommonConfig(FTPBinding config) {
		this.commonConfig = config;
	}

	public int getThreadPoolSize() {
		return threadPoolSize;
	}

	/**
	 * Stores the parsed count as given, even 0 or a negative number; only the thread pool built
	 * from it is raised to at least one thread.
	 */
	public void setThreadPoolSize(int threadPoolSize) {
		this.threadPoolSize = threadPoolSize;
	}

	public String getMatchRule() {
		return matchRule;
	}

	/**
	 * The processor calls this only when a match class is given, and passes null if no rule
	 * accompanies it, replacing the ".xml" default.
	 */
	public void setMatchRule(String matchString) {
		this.matchRule = matchString;
	}

	public long getCycle() {
		return cycle;
	}

	/**
	 * Set from the headers "cycle" element via Long.valueOf; it stays 0 when that element is
	 * absent.
	 */
	public void setCycle(long cycle) {
		this.cycle = cycle;
	}

	public String getMatchProcessorClass() {
		return matchProcessorClass;
	}

	public String getFileTransferClass() {
		return fileTransferClass;
	}

	public void setMatchProcessorClass(String matchProcessorClass) {
		this.matchProcessorClass = matchProcessorClass;
	}

	public void setFileTransferClass(String fileTransferClass) {
		this.fileTransferClass = fileTransferClass;
	}

	public String getSplitString() {
		return splitString;
	}

	public void setSplitString(String splitString) {
		this.splitString = splitString;
	}

	public int getMaxAllowSize() {
		return maxAllowSize;
	}

	public void setMaxAllowSize(int maxAllowSize) {
		this.maxAllowSize = maxAllowSize;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public boolean isSaveToFile() {
		return saveToFile;
	}

	public void setSaveToFile(boolean saveToFile) {
		this.saveToFile = saveToFile;
	}
}
