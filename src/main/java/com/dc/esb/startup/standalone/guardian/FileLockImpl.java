/*
 * Implements Lock with an OS file lock. The constructor creates the file if it is missing, obtain
 * makes a non-blocking attempt to lock it, and release unlocks, closes and deletes it. Every
 * method synchronizes on the class object, so calls are serialized across all instances in this
 * JVM.
 */
package com.dc.esb.startup.standalone.guardian;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileLockImpl implements Lock {
	protected File lockedFile = null;

	protected RandomAccessFile raf = null;

	protected FileLock fl = null;

	public FileLockImpl(String filepath) throws IOException {
		synchronized (FileLockImpl.class) {
			// 初始化
			lockedFile = new File(filepath);
			if (!lockedFile.exists()) {
				// 文件不存在，创建之
				createNewFile(lockedFile);
			}
		}

	}

	private void createNewFile(File lockedFile2) throws IOException {
		lockedFile2.createNewFile();
	}

	public boolean obtain() throws IOException {
		synchronized (FileLockImpl.class) {
			RandomAccessFile raf = new RandomAccessFile(lockedFile
					.getAbsolutePath(), "rw");
			FileChannel fc = raf.getChannel();
			// tryLock does not wait; it returns null when another process holds the lock.
			FileLock fl = fc.tryLock();
			this.fl = fl;
			this.raf = raf;
			if (fl == null) {
				raf.close();
				raf = null;
			}
			return fl != null;
		}
	}

	public boolean release() throws IOException {
		synchronized (FileLockImpl.class) {
			if (fl != null) {
				fl.release();
				raf.close();
				// The file is deleted only after the lock is released and the file is closed.
				lockedFile.delete();
				fl = null;
				raf = null;
				return true;
			} else {
				return true;
			}
		}
	}
}
