/*
 * Saves one file; AsynFileSaver compares getPath values to skip a queued save that is followed by
 * one for the same path.
 */
package com.dc.esb.container.util.file;

import java.io.IOException;

public interface FileStoreHandler {
	
	/**
	 * 保存文件
	 * @throws IOException
	 */
	public void save() throws IOException;
	
	/**
	 * 获取文件路径
	 */
	public String getPath();

}
