/*
 * Copies a source file's bytes into a file of the same name under a target directory, starting at
 * a given byte offset in the target, and can delete the source afterwards. fileCopy builds the
 * target path and parses the offset, then hands off to copy, which writes through a
 * RandomAccessFile. A failed copy reaches fileCopy as a RuntimeException, which it catches and
 * returns on, so the source is kept.
 */
package com.dc.esb.log.handler;

import com.dc.esb.util.StringConverterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

public class FileCopyUtil {

    /**
     * 文件复制方法
     * 
     * @param fromFile
     *            源文件
     * @param dscDirStr
     *            目标目录路径
     * @param append
     *            未使用
     * @param deleteFile
     *            复制后是否删除源文件
     * @param index
     *            写入目标文件的起始偏移量
     */
    public static void fileCopy(File fromFile,String dscDirStr,boolean append,boolean deleteFile,String index) {
        //获取源文件名
    	String fileName = fromFile.getName();
    	File dscDir = new File(dscDirStr);
    	//判断目标路径是否是目录 
    	if(!dscDir.exists()){ //不存在时，创建 
    		dscDir.mkdirs(); 
    	}else if(!dscDir.isDirectory()){
    		dscDir.mkdirs(); 
    	} 
    	
        String dscFilePath = dscDirStr + File.separator + fileName;
        File dscFile = new File(dscFilePath);
        try {
            // The offset string is converted with StringConverterUtil.string2Long, passing 0L as
            // its second argument.
            copy(fromFile,dscFile,StringConverterUtil.string2Long(index, 0L));
        } catch (RuntimeException e) {
            return;
        }
        
        if(deleteFile){
            // The source is deleted only after copy completed without an exception.
            fromFile.delete();
        }
    }
    
    private static void copy(File fromFile, File dscFile,long index){
        FileInputStream in = null;
        RandomAccessFile raf = null;
        try {
            byte[] buffer = new byte[1024];
            in = new FileInputStream(fromFile);
            // Mode "rw" creates the target if it is absent and does not truncate it.
            raf = new RandomAccessFile(dscFile, "rw");
            // Bytes before the offset are left as they are. With offset 100 and a 50-byte source,
            // bytes 100..149 are overwritten and anything after 149 is kept.
            raf.seek(index);
            int length = 0;
            while ((length = in.read(buffer)) != -1) {
                raf.write(buffer, 0, length);
            }
        } catch (Exception e) {
        	e.printStackTrace();
			// The wrap lets fileCopy tell a failure from success; the finally block still closes
			// both streams.
			throw new RuntimeException(e);
        } finally{
        	FileUtil.close(in);
        	FileUtil.close(raf);
        }
	}

    /**
     * @param args
     */
    public static void main(String[] args) {
    	String sourcePath = "D:\test\test";
    	File file = new File(sourcePath);
       }
}
