/*
 * Describes one slice of a log file: the file, the byte offset where the slice starts and its
 * length, plus a flag set through setBacked. ZipFileUtil.zip reads exactly incrementLength bytes
 * from index for each bean. incrementLength is set only by the constructor.
 */
package com.dc.esb.log.handler;

import java.io.File;

public class LogFileBean {
	private File file;	//文件对象
	private long index;//	起始位置偏移量
	private long incrementLength;//	增量的大小
	private boolean isBacked;

	public LogFileBean(File file, long index, long incrementLength) {
		super();
		this.setFile(file);
		this.index = index;
		this.incrementLength = incrementLength;
	}
	public long getIndex() {
		return index;
	}
	public void setIndex(long index) {
		this.index = index;
	}
	public long getIncrementLength() {
		return incrementLength;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public File getFile() {
		return file;
	}
	public void setBacked(boolean isBacked) {
		this.isBacked = isBacked;
	}
	public boolean isBacked() {
		return isBacked;
	}
}
