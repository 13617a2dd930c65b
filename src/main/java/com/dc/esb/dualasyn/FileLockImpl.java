/*
 * Guards a cross-process critical section with an exclusive lock on a file. The constructor makes
 * sure the file exists, obtain opens it read-write and tries a non-blocking channel lock, and
 * release drops the lock, closes the file and deletes it. Every step synchronizes on the class
 * object, so calls from all instances in one JVM run one at a time.
 */
package com.dc.esb.dualasyn;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * @简述 同步文件锁实现
 *
 */
public class FileLockImpl {
	/**
	 * 锁定的文件
	 */
	protected File lockedFile = null;
	
	/**
	 * 锁定文件的随机文件
	 */
	protected RandomAccessFile raf = null;
	
	/**
	 * 文件锁
	 */
	protected FileLock fl = null;
	
	/**
	 * 构造方法-获取路径为filepath的文件锁
	 * @param filepath
	 * @throws IOException
	 */
	public FileLockImpl(String filepath) throws IOException{
		synchronized(FileLockImpl.class)
		{
			lockedFile = new File(filepath);
			if ( !lockedFile.exists())
			{
				createNewFile(lockedFile);
			}
		}
	}
	
	/**
	 * 创建新文件
	 */
	private void createNewFile(File file) throws IOException{
		file.createNewFile();}
	
	/**
	 * 获得锁
	 * @return boolean
	 * @throws IOException
	 */
	public boolean obtain() throws IOException{
		boolean bis = false;
		synchronized(FileLockImpl.class)
		{
			// 以读写方式打开锁定文件
			RandomAccessFile raf = new RandomAccessFile(lockedFile.getAbsolutePath(),"rw");
			FileChannel fc = raf.getChannel();
			// 试着获得锁
			FileLock fl = fc.tryLock();
			this.fl = fl;
			this.raf = raf;
			if(fl==null){
				raf.close();
				raf = null;
			}
			bis = fl != null;
		}
		return bis;
	}	
	
	/**
	 * 释放锁 ，删除锁定文件
	 * @return boolean
	 * @throws IOException
	 */
	public boolean release() throws IOException{
		synchronized(FileLockImpl.class)
		{
			if ( fl!=null ){
				fl.release();
				raf.close();
				lockedFile.delete();
				fl = null;
				raf = null;
			}
			return true;
		}
	}
	
}
