/*
 * Rebuilds one file from packages that may arrive in any order. The constructor truncates the
 * target and starts a dispatcher thread. That thread takes packages from a bounded queue and hands
 * each one to a pool of ten writer tasks, and each task writes its body at the package's own
 * offset. When the number of written packages reaches packageCount, the handle destroys itself and
 * notifies the callback.
 */
package com.dc.esb.bigfileprocess.split;

import com.dc.messageserver.util.BoundedExecutors;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class FileWriterHandle {

	private File file;
	private int packageCount;
	private AtomicInteger count = new AtomicInteger(0);
	private RandomAccessFile af;
	private IFileWriterCallBack callBack;
	private String fileID;
	/**
	 * Holds up to 20000 pending packages; write blocks the sender while the queue is full.
	 */
	private BlockingQueue<FileMessageObj> queue = new ArrayBlockingQueue<FileMessageObj>(20000, false);
	private ExecutorService threadPool;
	private Thread thread;
	public FileWriterHandle(String path,String name, final String fileID,int packageCount, IFileWriterCallBack callBack) throws FileNotFoundException{
		File dir = new File(path);
		if(!dir.exists()){
			dir.mkdirs();
		}
		file = new File(dir, name);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		af  = new RandomAccessFile(file, "rw");
		try {
			// Clears any earlier content of an existing file so no stale bytes remain past the new
			// data.
			af.setLength(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.packageCount = packageCount;
		this.callBack = callBack;
		this.fileID = fileID;
		threadPool = BoundedExecutors.newFixedThreadPool(
                10, 20000, false);
		thread = new Thread(new Runnable (){

			@Override
			public void run() {
				FileMessageObj packageData = null;
				while(true){
					try {
						packageData = queue.take();
					} catch (Exception e) {
						
						e.printStackTrace();
						// destroy interrupts this thread, so take throws and the dispatch loop
						// ends here.
						return;
					}
					//异步写文件
					threadPool.execute(new WriterTask(packageData));
				}
			}
			
		});
		thread.start();
		
	}
	
	public void write(FileMessageObj packageData){
		try {
			queue.put(packageData);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
    public void destroy(){
		
		if (thread != null){
			thread.interrupt();
		}
		if (threadPool != null){
			threadPool.shutdown();
		}
		if (af != null){
			try {
				af.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			af = null;
		}
	}
    
    public File getFile(){
		return file;
	}
    
    public String getFileID(){
    	return fileID;
    }
    
    class WriterTask implements Runnable {

		FileMessageObj packageData;
		public WriterTask(FileMessageObj packageData){
			this.packageData = packageData;
		}
		@Override
		public void run() {
			long offset = packageData.getPosition();
			byte[] body = packageData.getBody();
			try {
				//seek与write须成对执行，避免多线程交错
				synchronized (FileWriterHandle.this) {
					af.seek(offset);
					af.write(body);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// incrementAndGet gives each task a distinct count, so only the task that reaches
			// packageCount runs destroy and the callback.
			if(count.incrementAndGet() == packageCount){
				destroy();
				if(callBack != null){
					callBack.callBack(FileWriterHandle.this);
				}
			}
		}
    }
}
