package com.dc.esb.log.handler;

/**
 * A business log file handed to the saver: its path and the offset its records start at.
 */
public class BusinessLogFileBean {
	private String filePath;
	/**
	 * The offset is kept as text; whoever reads it parses it.
	 */
	private String index;

	public BusinessLogFileBean(String filePath, String index) {
		this.filePath = filePath;
		this.index = index;
	}
	public String getFilePath() {
		return filePath;
	}
	public String getIndex() {
		return index;
	}
}
