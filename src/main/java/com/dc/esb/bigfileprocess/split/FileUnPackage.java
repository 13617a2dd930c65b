/*
 * Splits a local file into FileMessageObj packages for sending. init opens the file read-only,
 * counts the packages and maps the first window of up to 100 MB. Callers then loop hasNext/next;
 * each next copies up to blockSize bytes from the current mapping and maps the next window when
 * the current one is used up. position tracks the byte offset where each package starts, and
 * destroyResource is called at the end to unmap and close.
 */
package com.dc.esb.bigfileprocess.split;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class FileUnPackage {
	
	private static final String FILE_MAP_SIZE = "ftp.protocol.fileMapped.size";
	private FileChannel channel = null;
	private RandomAccessFile af = null;
	private int mappBufferSize =  100 * 1024 * 1024;
	/**
	 * file_position is how far into the file has been mapped; map_position is how far into the
	 * current mapping has been read.
	 */
	private int file_position = 0;
	private int position = 0;
	private int map_position = 0;
	private int map_capacity = 0;
	private int blockSize = 0; 					//分包时每次的长度
	private int fileLength = 0;					//文件总长度
	private MappedByteBuffer map = null; 
	private int pkgCount;                       //包的总数
	private String filePath; 
	
	public void init(File file, long size) throws FileNotFoundException {
		blockSize = (int)size;
		af = new RandomAccessFile(file, "r");
		channel = af.getChannel();
		try {
			fileLength = (int)af.length();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		filePath = file.getPath();
		
		pkgCount = countPackage(fileLength);
		mappedFile();
	}
	/**
	 * Ceiling division with a floor of one: 25 MB in 10 MB blocks gives 3 packages, 20 MB gives 2,
	 * and an empty file still gives 1.
	 */
	private int countPackage(long length) {
		int a = (int)(length / blockSize);
		if (a == 0){
			return 1;
		}else {
			if (length % blockSize == 0){
				return a;
			}else {
				return 1+ a;
			}
		}
	}
	public boolean hasNext(){
		// Finished only when the last window is mapped and fully read.
		if(map_position == map_capacity && file_position == fileLength){
			return false;
		}else{
			return true;
		}
	}
	
	public FileMessageObj next(){
		byte[] blockData = null;
		int remaind = map_capacity - map_position;
		// Maps a new window only once the current window is empty and file bytes remain.
		if(remaind == 0 && file_position != fileLength){
			mappedFile();
			remaind = map_capacity;
		}
		if(remaind >= blockSize){
			blockData = new byte[blockSize];
			map.get(blockData);
			map_position += blockSize;
		}else if(blockSize > remaind){
			blockData = new byte[remaind];
			map.get(blockData);
			map_position = map_capacity;
		}
		FileMessageObj messageObj = new FileMessageObj(filePath,
				fileLength, pkgCount, position, blockData);
		// The next package starts where this one ended, which gives the writer its seek offset.
		position += blockData.length;
		return messageObj;
	}
	
	private void mappedFile(){
		int file_remain = fileLength - file_position;
		// Maps a full window, or the remainder as the final window; map_position resets to 0
		// either way.
		if(file_remain >= mappBufferSize){
			try {
				map = channel.map(FileChannel.MapMode.READ_ONLY, file_position, mappBufferSize);
				map_capacity = mappBufferSize;
				map_position = 0;
				file_position += mappBufferSize;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else {
			try {
				map = channel.map(FileChannel.MapMode.READ_ONLY, file_position, file_remain);
				map_capacity = file_remain;
				map_position = 0;
				file_position = fileLength;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void destroyResource(){
		if(map != null) {
			cleanerMap();
		}
		if(channel != null){
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(af != null){
			try {
				af.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	private void cleanerMap() {
		// Frees the mapping now through Unsafe.invokeCleaner, looked up by reflection, instead of
		// waiting for the buffer to be garbage-collected; any failure is only printed.
		AccessController.doPrivileged(new PrivilegedAction() {  
			@Override
			public Object run() {  
				try {  
					Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
					Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
					theUnsafe.setAccessible(true);
					unsafeClass.getMethod("invokeCleaner", java.nio.ByteBuffer.class).invoke(theUnsafe.get(null), map);
				} catch (Exception e) {
					e.printStackTrace();
				}  
				return null;  
			}
		});
	}
	
	//以下代码为测试代码
	public static void main(String[] args){
		final long s = System.currentTimeMillis();
		final FileUnPackage fileUnPackage = new FileUnPackage();
		final FilePackage filePackage = new FilePackage("E:\\ftp\\test\\aa",new IFileWriterCallBack(){
			@Override
			public void callBack(FileWriterHandle fileWriterHandle) {
				System.out.println("文件组包完毕     "+(System.currentTimeMillis() - s));
			}
			
		});
		try {
			fileUnPackage.init(new File("E:\\ftp\\test\\DMKB20130806001.rar"), 10 * 1024 * 1024);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		FileMessageObj obj = null;
		// Feeds each split package straight to the reassembler, whose callback fires when the copy
		// is complete.
		while(fileUnPackage.hasNext()){
			obj = fileUnPackage.next();
			filePackage.writeToFile(obj);
		}
		fileUnPackage.destroyResource();
	}
}
