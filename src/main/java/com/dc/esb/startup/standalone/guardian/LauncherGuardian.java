/*
 * Singleton that registers one JVM shutdown hook when it is created. The hook runs every
 * registered HookTask, newest first, because registerTask inserts at index 0. getFileLock pairs a
 * FileLockImpl with a ReleaseLockTask so that a lock it obtains is released at shutdown.
 */
package com.dc.esb.startup.standalone.guardian;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 救护ESB启动器进程（也就是当前主进程）免受天灾人祸的“守护神”
 * 
 */
public class LauncherGuardian {
	private static LauncherGuardian instance = new LauncherGuardian();

	private final List<HookTask> hookTasks = new ArrayList<HookTask>();

	public static LauncherGuardian getInstance() {
		return instance;
	}

	private LauncherGuardian() {
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				// An exception from one task is printed and the remaining tasks are skipped.
				try {
					for (HookTask task : hookTasks) {
						task.run();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}

	public boolean getFileLock(String filepath) {
		boolean accessable = false;
		try {
			FileLockImpl lock = new FileLockImpl(filepath);
			accessable = lock.obtain();
			// A release task is registered only when the lock was obtained.
			if (accessable) {
				registerTask(new ReleaseLockTask(lock));
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return accessable;
	}

	public void registerTask(HookTask task) {
		hookTasks.add(0, task);
	}

	public HookTask getTask(int i) {
		return hookTasks.get(i);
	}

	public boolean removeTask(HookTask task) {
		return hookTasks.remove(task);
	}
	
	public static void main(String[]args){
		getInstance().getFileLock("E:\\devuser\\lock.txt");
	}
}
