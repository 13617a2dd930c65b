/*
 * Saves the request body as a file under <install root>/metadata, but only when the
 * MXSD_RESOURCE_TYPE header is "metadata", "service" or "interface" (compared ignoring case). Any
 * other type, or a file name that resolves outside that folder, answers FAILED without writing
 * anything. An existing regular file of the same name is deleted first and then recreated with the
 * body's bytes.
 */
package com.dc.esb.monitor.impls.client;

import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * Resource invoker
 * 
 */
public class AddLocalResource implements ICompInvoker {

	/**
	 * Read once when the class loads, so the paths below are fixed for the life of the class.
	 */
	private static String rootPath = ESBConfig.getConfig().getInstallRoot();
	private static final String TYPE_METADATA = "metadata";
	private static final String TYPE_METADATA_SERVICE = "service";
	private static final String TYPE_METADATA_INTERFACE = "interface";
	private static final String TYPE_JAR = "jar";

	private static final String METADATA_PATH = rootPath + File.separatorChar
			+ TYPE_METADATA;
	private static final String SERVICE_PATH = rootPath + File.separatorChar + "upload";
	
	/**
	 * 受控组件的调用入口,每次受控命令的调用都是一次调用这个方法,所以自定义受控组件的开发关键在于这个方法的实现.<br>
	 * 
	 * @param body 控制命令携带信息，请求的正文.
	 * @param headers 请求的报头，每一个具体命令都需要在这里设定一些属性，相当于命令的参数.
	 */
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		byte[] result = SUCCESS;
		String type = headers.getProperty("MXSD_RESOURCE_TYPE");
		String fileName = getFileName(headers);
		File file = null;
		if (TYPE_METADATA.equalsIgnoreCase(type) 
				|| TYPE_METADATA_SERVICE.equalsIgnoreCase(type) 
				|| TYPE_METADATA_INTERFACE.equalsIgnoreCase(type)) {
			file = new File(METADATA_PATH, fileName);
		 }
		// The canonical-path check rejects names like "../x" that would land outside the metadata
		// folder.
		if (file == null || !isInsideDirectory(new File(METADATA_PATH), file)) {
			return FAILED;
		}
		
		deleteFile(file);

		FileOutputStream outputStream = null;
		try {
			file.createNewFile();
			outputStream = new FileOutputStream(file);
			// A null body makes write throw; that is caught below and the call answers FAILED.
			outputStream.write(body);
			outputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
			result = FAILED;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private static boolean isInsideDirectory(File base, File file) {
		try {
			return file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void deleteFile(File file) {
		if (file.exists()&& file.isFile()) {
			file.delete();
		}
	}

	private String getFileName(Properties headers){
		if (headers.getProperty("MXSD_RESOURCE_FILENAME") != null) {
			return headers.getProperty("MXSD_RESOURCE_FILENAME");
		} else {
			// Without an explicit name, the file name is the current time in milliseconds plus the
			// file type. For example, 1700000000000 with type "xml" gives "1700000000000.xml"; a
			// missing MXSD_FILE_TYPE header yields a name ending in ".null".
			return String.valueOf(new Date().getTime())
					+ "." + headers.getProperty("MXSD_FILE_TYPE");
		}
	}
}
