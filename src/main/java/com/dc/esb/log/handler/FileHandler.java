/*
 * Keeps one shared, appending log file for forwarded business messages and moves to a new
 * time-named file once the current one grows past 1 MiB. getInstance creates the instance lazily
 * and runs init. init reads the log folder and node type from configuration, reuses the newest
 * matching file or names a new one, and opens an appending stream. write and changeLogPath are
 * synchronized on the instance and share file, outputStream, logPath and builder. Each change of
 * file is followed by reInitOutputStream, so the stream always points at the current file.
 */
package com.dc.esb.log.handler;

import com.dc.esb.log.JoranConfigurator;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;

public class FileHandler {
    //日志文件最大值为1M
    public static final long CAPACITY_LIMIT = 1024 * 1024;
    private static FileHandler instance;
    private String logPath;
    private File file;
    private FileOutputStream outputStream;
    /**
     * This prefix is used both for new file names and for the filter in getLastFile; while it is
     * empty, every ".log" file in the folder matches.
     */
    private String nodeTypeStr = "";
    private StringBuilder builder = new StringBuilder();
    
    private FileHandler(){};
    
    private void init(){
    	//获取日志根目录
    	File dir = new File(JoranConfigurator.getInstance().getConfiguration().getFolder());
    	//检验目录是否存在
    	if(!dir.exists()){
    		dir.mkdirs();
    	}
    	logPath = dir.getPath();
    	
    	//添加业务转发落盘文件类型（out/in）
    	int nodeType = ESBConfig.getConfig().getNodeType();
    	// Node types other than 1 and 2 leave the prefix empty.
    	switch(nodeType){
			case 1:
				nodeTypeStr = "in";
				break;
			case 2:
				nodeTypeStr = "out";
				break;
    	}
    	
    	//查找已存在的日志文件最后修改的一个
    	File lastFile = getLastFile(dir);
    	if(null == lastFile){
    		file = createNewFile();
    	}else{
    		file = lastFile;
    	}
    	try {
			// If opening fails, the error is only printed and outputStream stays null.
			reInitOutputStream();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    private File createNewFile(){
    	// The builder is cleared on each call so the previous name does not carry over.
    	builder.delete(0, builder.length());
    	//存放业务转发日志的文件，按系统时间命名
    	builder.append(logPath).append(File.separator).append(nodeTypeStr)
    	       .append("[").append(System.currentTimeMillis()).append("]").append(".log");
    	// With prefix "out", this gives <logPath>/out[<currentTimeMillis>].log. Two calls in the
    	// same millisecond produce the same name.
    	return new File(builder.toString());
    }
    
    public static FileHandler getInstance(){
    	synchronized (FileHandler.class) {
        	if(instance == null){
        		instance = new FileHandler();
        		//初始化工作（从配置文件读取日志文件位置，初始化日志文件名和FileOutputStream）
        		instance.init();
        	}
		}
    	return instance;
    }
    
    public synchronized void write(byte[] msg) throws IOException{
        //判断当前日志文件是否达到容量上限
    	long curCapacity = file.length();
        // The check is strict and made before writing. A file of exactly 1048576 bytes still takes
        // the next message, so a file can end up past the limit by one message.
        if(curCapacity > CAPACITY_LIMIT){
    		file = createNewFile();
    		reInitOutputStream();
    	}
        
    	try {
    		outputStream.write(msg);
		} catch (IOException e) {
			// After a failed write the stream is closed and reopened so later writes can proceed.
			try {
				reInitOutputStream();
			} catch (FileNotFoundException reopenError) {
				e.addSuppressed(reopenError);
			}
			//重新抛出让调用方处理
			throw e;
		}
    }
    /**
     * Moves the channel to the current end of the file before writing, so the buffer is appended
     * even if the file grew past the channel's position. The output must be a FileOutputStream, or
     * the cast throws ClassCastException.
     */
    protected void safeWrite(OutputStream output, ByteBuffer buffer) throws IOException{
    	FileOutputStream fileOutput = (FileOutputStream)output;
    	FileChannel outChannel= fileOutput.getChannel();
    	long position = outChannel.position();
    	long size = outChannel.size();
    	if(size != position){
    		outChannel.position(size);
    	}
    	outChannel.write(buffer);
    }
    
    
    public synchronized void changeLogPath() throws FileNotFoundException{
    	//获取部署目录下的log目录
		StringBuilder realAbsolutePath = new StringBuilder(System.getProperty("com.dc.esb.deploy_path") + "bin/log/");
		String userDir = JoranConfigurator.getInstance().getConfiguration().getFolder();
		if(null != userDir && userDir.trim().length() > 0){
			realAbsolutePath.append(userDir);
		}else{
			realAbsolutePath.append("businesslog");
		}
		
		File dir = new File(realAbsolutePath.toString());
		//检验目录是否存在
    	if(!dir.exists()){
    		dir.mkdirs();
    	}
    	logPath = dir.getPath();
    	// Unlike init, this always starts a new file and never reuses the newest one.
    	file = createNewFile();
    	reInitOutputStream();
    }
    
    private void reInitOutputStream() throws FileNotFoundException{
    	// The previous stream is closed first. Append mode keeps whatever the file already holds.
    	FileUtil.close(outputStream);
		outputStream = new FileOutputStream(file, true);
    }
    
    private File getLastFile(File dir){
    	File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String fileName = pathname.getName();
				if(fileName.startsWith(nodeTypeStr) && fileName.endsWith(".log")){
					return true;
				}
				return false;
			}
		});
    	
    	if(null == files || files.length == 0){
    		return null;
    	}
    	
    	// Sorts newest-first by lastModified so files[0] is the latest. Arrays.sort on objects is
    	// stable, so ties keep their listing order.
    	Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				if(file1.lastModified() < file2.lastModified()){
					return 1;
				}else if(file1.lastModified() > file2.lastModified()){
					return -1;
				}else{
					return 0;
				}
			}
		});
    	
    	return files[0];
    }
}
