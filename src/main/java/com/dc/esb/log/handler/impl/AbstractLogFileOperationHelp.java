/*
 * Keeps the read position of a log file in a sibling index file so that reading can resume where
 * the last run stopped. The constructor builds the index path from the log name, creates the index
 * if it is missing, reads the saved offset and opens the log read-only at that offset. Subclasses
 * supply readRecord, which advances the shared RandomAccessFile. Callers then call updateIndex to
 * persist the new pointer, or destroy once everything has been stored.
 */
package com.dc.esb.log.handler.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

/**
 *
 * 此为工具类，用于记录文件读取的状态读写-----记录最后一次读取的位置
 * 此类为抽象类，内部实现了读取文件的几个通用方法。其中的业务方法定义成抽象方法，供继承它的子类实现
 */
public abstract class AbstractLogFileOperationHelp {
	/**
	 * 暂存文件句柄
	 * 暂存随机读取文件
	 */
	private File logFile;
	private File index;
	private RandomAccessFile raf;
	
	
	private RandomAccessFile rafIndex;
	private FileWriter fw;

	public File getLogFile() {
		return logFile;
	}

	

	public RandomAccessFile getRaf() {
		return raf;
	}

	public void setRaf(RandomAccessFile raf) {
		this.raf = raf;
	}



	/**
	 * 初始化相关文件句柄
	 */
	public AbstractLogFileOperationHelp(File file) {
		
		logFile = file;
		
		String parent = file.getParent();
		// The name must contain a dot, because lastIndexOf returns -1 otherwise and substring then
		// throws. For example, a log named app.log gets the index appIndex.txt in the same
		// directory.
		int dotIndex = file.getName().lastIndexOf(".");
		String fileName = file.getName().substring(0, dotIndex);
		index = new File(parent+File.separator+fileName+"Index.txt");
		try {
			
			if (!index.exists() ) {
				index.createNewFile();
				FileOutputStream fos = new FileOutputStream(index);
				// This writes a single byte of value 0, not a digit. When it is read back,
				// Long.valueOf fails and the NumberFormatException branch below turns it into
				// offset 0.
				fos.write(0);
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
		try {
			rafIndex = new RandomAccessFile(index, "rw");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		String indexString = null;
		long currentIndex;
		try {
			indexString = rafIndex.readLine();
			
			// A missing, empty or non-numeric first line all mean "start from the beginning",
			// which is offset 0.
			if(null == indexString || indexString.length() <= 0){
				currentIndex= 0l;
			}else{
				try {
					currentIndex = Long.valueOf(indexString);
				} catch (NumberFormatException e) {
					currentIndex= 0l;
				}
			}
			
			raf = new RandomAccessFile(logFile, "r");
			raf.seek(currentIndex); // 指针指向索引文件中记录的上次读取位置
		} catch (IOException e) {
			e.printStackTrace();
		} 

	}

	
	/**
	 * 读取记录
	 * @return Map<String,Object> k-字段名称 v-字段值
	 * 此方法由业务提供
	 */
	public abstract Map<String,Object> readRecord();
	
	public void updateIndex(){
		try {
			// Opening with append=false overwrites the file, so the index always holds just the
			// latest pointer as decimal text.
			fw = new FileWriter(index, false);
			fw.write(Long.toString(raf.getFilePointer()));
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Closes both handles and deletes the index and the log itself. It must only be called after
	 * every record has been stored.
	 */
	public void destroy(){
		try {
			rafIndex.close();
			raf.close();
			index.delete();
			logFile.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 单个记录读取方法
	 * @param raf 读取的文件
	 * @return 读取到的一行，文件末尾且无内容时返回null
	 * @throws IOException
	 */
	public static String readLine(RandomAccessFile raf) throws IOException {
		
		// Reads one byte per char, so multi-byte encodings are not decoded. The '\n' is consumed
		// and dropped, while a preceding '\r' stays in the result. The method returns null only at
		// end of file when nothing was read.
		StringBuffer input = new StringBuffer();
		int c = -1;
		boolean eol = false;

		while (!eol) {
			switch (c = raf.read()) {
			case -1:
			case '\n':
				eol = true;
				break;
			default:
				input.append((char) c);
				break;
			}
		}

		if ((c == -1) && (input.length() == 0)) {
			return null;
		}
		return input.toString();
	}
	
}
