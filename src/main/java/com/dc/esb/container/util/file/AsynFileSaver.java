/*
 * Saves files on one background thread: save queues a FileStoreHandler and returns, and the
 * thread, started when getInstance first builds the singleton, takes handlers in order and calls
 * save on each.
 */
package com.dc.esb.container.util.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class AsynFileSaver {
	private final LinkedBlockingQueue<FileStoreHandler> bqueue = new LinkedBlockingQueue<FileStoreHandler>();
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(AsynFileSaver.class);
	
	private static AsynFileSaver instance = null;
	
	private AsynFileSaver() {
		if (log.isDebugEnabled()) log.debug("Start new thread to store file asynchronizedly!");
		new Thread(new Runnable() {
			public void run() {
				while(true) {
					try {
						boolean skip = true;
						while (skip) {
							FileStoreHandler handler = bqueue.take();

							// skip this handler if the next one saves the same file
							FileStoreHandler p = bqueue.peek();
							if (p != null) {
								if (handler.getPath().equals(p.getPath())) {
									continue;
								}
							}
							handler.save();
							skip = false;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}, "thread-AsynFileSaver").start();
	}
	
	public static synchronized AsynFileSaver getInstance() {
		if (instance == null) {
			instance = new AsynFileSaver();
		}
		return instance;
	}
	
	public void save(FileStoreHandler handler) {
		bqueue.add(handler);
	}
	
	
}
