/*
 * Packs and unpacks log archives with the Apache Ant zip classes. zip writes a fileIndex.txt entry
 * listing each slice as name=offset, then one entry per file holding only that slice. The
 * one-argument unzip reverses this: it joins every non-index entry into one .log file in a sibling
 * temp folder and deletes the archive if every entry copied. The two-argument unzip extracts into
 * a folder named after the archive, appending all file entries into one platform.log or
 * business.log. zipFolder archives a folder's contents recursively through zipFiles.
 */
package com.dc.esb.log.handler;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipFileUtil {
	private static MyLog log = MyLogHelper.getFactory().getLog(ZipFileUtil.class);
    private final static int BUFFER = 8192;
    /**
     * 解压文件
     *
     * @param file
     *            压缩文件
     * @param unzipDirectory
     *            解压后的文件存放路径
     * @return boolean
     */
    public static boolean unzip(File file, String unzipDirectory) {
        ZipFile zipFile = null;
        try {
            // 不能读取名字中带有中文的文件 , 需要 "utf-8"
            try {
                zipFile = new ZipFile(file,"utf-8");
            } catch (Exception e) {
            	log.error(e);
                return false;
            }
 
            // The folder is named after the archive without its last extension, so
            // "x_platform.zip" under "/logs" becomes "/logs/x_platform". A name with no dot makes
            // getSuffixName throw StringIndexOutOfBoundsException.
            File unzipFile = new File(unzipDirectory + "/" + getSuffixName(file.getName()));
            if (unzipFile.exists()) {
            	log.warn("zipFile name[" + file.getName() + "] already existed !, delete old file!");
            	// The old folder is removed so that mkdirs below returns true. On an existing
            	// folder mkdirs returns false and the method would return false.
            	delete(unzipFile);
            }
            boolean succeed = unzipFile.mkdirs();
            if (!succeed) {
            	log.error("create dir[" + unzipFile.getPath() + "] failed!");
                return false;
            }
 
            Enumeration zipEnum = zipFile.getEntries();
            InputStream input = null;
            OutputStream output = null;
            ZipEntry entry = null;
            while (zipEnum.hasMoreElements()) {
                entry = (ZipEntry) zipEnum.nextElement();
                String entryName = new String(entry.getName());
 
                //解决不生成空文件夹的问题
                String[] names = entryName.split("/");    
                int length = names.length;
                String path = unzipFile.getAbsolutePath();
 
                // Every path segment except the last is created as a nested directory, outermost
                // first, which is the order createDir's single-level mkdir needs.
                for (int v = 0; v < length; v++) {
                    if (v < length - 1) {
                        path += ("/" + names[v] + "/");
                        createDir(path);
                    } else {
                        // An entry ending in "/" is a directory. split drops the trailing empty
                        // string, so the directory is created here and no file is written.
                        if (entryName.endsWith("/")) {
                            createDir(unzipFile.getAbsolutePath() + "/" + entryName);
                            continue;
                        }
                        try{
                    	    input = zipFile.getInputStream(entry);
                            String parent = unzipFile.getAbsolutePath();   
                            String fileTemp = null;
                            // File entries are not written under their own names; all of them
                            // append into one file. If the extraction folder's absolute path
                            // contains "platform" after position 0, as in /logs/x_platform, that
                            // file is platform.log; otherwise it is business.log.
                            if(parent.indexOf("platform") > 0){
                                fileTemp = "platform.log";
                            }else{
                                fileTemp = "business.log";
                            }
                            output = new FileOutputStream(new File(unzipFile.getAbsolutePath()
                            		+ "/" + fileTemp), true);
                            byte[] buffer = new byte[BUFFER];
                            int readLen = 0;
                            while ((readLen = input.read(buffer, 0, BUFFER)) != -1) {
                                output.write(buffer, 0, readLen);
                            }
                        }catch (IOException e){
                        	log.error(e);    
                        	// An I/O error stops the extraction with false. The finally blocks
                        	// still close this entry's streams and the archive, and files already
                        	// written stay on disk.
                        	return false;
                        }finally{
                        	FileUtil.close(input);
                        	if (null != output) {
                        		try {
                        			output.flush();
                        		} catch (IOException e) {
                        			log.error(e);
                        		}
                        	}
                        	FileUtil.close(output);
                        }
                    }
                }
            }
            return true;
        } finally {
        	if(null != zipFile){
        		try {
    				zipFile.close();
    			} catch (IOException e) {
    				log.error("ZipFile close failed!");
    			}
        	}
        }
    }
    /**
     * 解压缩到当前目录下的temp目录
     * 
     * @param file
     * @return 合并后的日志文件
     */
    public static File unzip(File file){
	       ZipFile zipFile = null;
	       try {
			 // An open failure is only printed and null is returned.
			 zipFile = new ZipFile(file);
	       } catch (IOException e1) {
		        e1.printStackTrace();
		        return null;
	       }
	       // Output goes to a "temp" folder beside the archive, whatever the current directory is.
	       File temp = new File(file.getParent() + File.separator + "temp");
	       if(!temp.exists()){
	    	   temp.mkdirs();
	       }
	       Enumeration zipEnum = zipFile.getEntries();
	       InputStream input = null;
	       OutputStream output = null;
	       ZipEntry entry = null;
	       String fileName = null;
	       boolean copied = true;
	       int index = file.getName().lastIndexOf(".");
	       // "a_platform.zip" gives temp/a_platform.log. A name with no dot makes lastIndexOf
	       // return -1, and substring then throws.
	       fileName = file.getName().substring(0, index) + ".log";
	       File logFile = new File(temp + File.separator + fileName);
	       while (zipEnum.hasMoreElements()) {
	           entry = (ZipEntry) zipEnum.nextElement();
	           // Skips the index entry that zip writes, so only log content is merged.
	           if(entry.getName().indexOf("fileIndex")<0){
	               try {
	            	   	input = zipFile.getInputStream(entry);
	            	   	// Each entry reopens the file in append mode, so entries join in
	            	   	// enumeration order after any content left from an earlier run.
	            	   	output = new FileOutputStream(logFile, true);
	            	   	byte[] buffer = new byte[BUFFER];
	            	   	int readLen = 0;
	            	   	while ((readLen = input.read(buffer, 0, BUFFER)) != -1) {
	            	   		output.write(buffer, 0, readLen);
	            	   	}
	            	   	output.close();
	            	   	input.close();
	               } catch (IOException e) {
		               e.printStackTrace();
		               // One failed entry keeps the archive on disk, but the remaining entries are
		               // still processed.
		               copied = false;
	               } 
	           }
	       }
	       try {
	    	   zipFile.close();
	       } catch (IOException e) {
	    	   	e.printStackTrace();
	       }
	       // The source archive is removed after merging, only if every entry was copied.
	       if(copied){
	    	   delete(file);
	       }
	       // logFile is returned even when no entry was written, in which case the file may not
	       // exist.
	       return logFile;
    }
    
    /**
     * 删除文件
     * 
     * @param unzipFile
     */
	private static void delete(File unzipFile) {
		// Deletes depth-first so a directory is empty before its own delete is tried.
		if(unzipFile.isDirectory()){
			File[] files = unzipFile.listFiles();
			for(File file : files){
				delete(file);
			}
		}
		unzipFile.delete();
	}
	
	
 
    /**
     * 解压文件
     *
     * @param zipFilePath
     *            压缩文件路径
     * @param unzipDirectory
     *            解压后的文件存放路径
     * @return boolean
     */
    public static boolean unzip(String zipFilePath, String unzipDirectory) {
        return unzip(new File(zipFilePath), unzipDirectory);
    }
 
    private static void createDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdir creates only the last level, so the parent must already exist.
            dir.mkdir();
        }
    }
 
    /**
     * 获取 文件 最后一个 “.” 之前的字串
     *
     * @param name
     * @return
     */
    private static String getSuffixName(String name) {
        // Cuts at the last dot only, so "a.b.zip" gives "a.b".
        return name.substring(0, name.lastIndexOf("."));
    }
    
    
    /**
     * 压缩文件夹内的文件
     * 
     * @param folder
     *            待压缩的文件夹
     * @return File. 压缩后生产的文件
     */
    public static File zipFolder(String zipFileName,String folder) {
        return zipFolder(zipFileName, new File(folder));
    }
 
    /**
     * 压缩文件夹内的文件
     * 
     * @param folder
     *            待压缩的文件夹
     * @return File. 压缩后生产的文件
     */
    public static File zipFolder(String zipFileName,File folder) {
        // Only the folder's direct children are passed on. zipFiles recurses into subfolders, and
        // top-level files become entries at the archive root.
        File[] files = folder.listFiles();// 取得文件夹中的文件(单层)
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        File destFile = new File(zipFileName);
        try {
             dest = new FileOutputStream(destFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            // Entry names are written as UTF-8, the same encoding the two-argument unzip reads
            // them with.
            out.setEncoding("utf-8");
            BufferedInputStream origin = null;
            FileInputStream fi = null;
            byte data[] = new byte[BUFFER];
            try {
                for (File tempFile : files) {
                    zipFiles("", tempFile, out, fi, origin, data);
                }
 
            } catch (IOException e) {
                e.printStackTrace();
                // On a write error, null is returned; the finally blocks below still flush and
                // close the streams.
                return null;
            }finally{
            	try {
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	FileUtil.close(origin);
            	FileUtil.close(fi);
            }
 
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }finally{
        	FileUtil.close(out);
        	FileUtil.close(dest);
        }
        return destFile;
    }
 
    /**
     * 递归压缩文件夹或文件
     * 
     * @param base
     *            base用于上面进行递归的标识，折叠用的
     * @param file
     * @param out
     * @param fi
     * @param origin
     * @param data
     * @throws IOException
     */
    private static void zipFiles(String base, File file, ZipOutputStream out,
            FileInputStream fi, BufferedInputStream origin, byte[] data)
            throws IOException {
 
        if (file.isDirectory()) {
            File[] files = file.listFiles();// 取得这层目录下的文件记录在文件数组中
            out.putNextEntry(new ZipEntry((base + "/")));
            // p1/p2/
            base = (base.length() == 0 ? "" : base + "/");
 
            for (File tempFile : files) {
                // Entry paths build up folder by folder: folder/sub/inner/f.log is stored as
                // "sub/inner/f.log".
                zipFiles(base + file.getName(), tempFile, out, fi, origin, data);
                // 以递归的方式来解决文件夹问题
            }
        } else {
            fi = new FileInputStream(file);
            try {
                origin = new BufferedInputStream(fi, BUFFER);
                // A slash is added only when base is non-empty, so root-level entries have no
                // leading slash.
                base = (base.length() == 0 ? "" : base + "/");
                ZipEntry entry = new ZipEntry((base + file.getName()));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
            } finally {
                FileUtil.close(origin);
                FileUtil.close(fi);
            }
        }
    }
    

    public static File zip(String zipFileName,List<LogFileBean> inputFiles)  {
    	FileOutputStream dest = null;
        ZipOutputStream out = null;
        RandomAccessFile raf = null;
        File zipFile = new File(zipFileName);
    	BufferedOutputStream bufferedOutputStream = null;
        try {
            dest = new FileOutputStream(zipFile);
            bufferedOutputStream = new BufferedOutputStream(dest);
            out = new ZipOutputStream(bufferedOutputStream);
            //创建索引文件
            ZipEntry indexEntry = new ZipEntry("fileIndex.txt");
            out.putNextEntry(indexEntry);
            for(LogFileBean filebean : inputFiles){
            	String content = filebean.getFile().getName() + "=" + filebean.getIndex();
            	out.write(content.getBytes());
            	out.write(FileUtil.LINE_SEPARATOR.getBytes());
            }
            //依次写入日志文件
            for(LogFileBean filebean : inputFiles){
            	File file = filebean.getFile();
            	ZipEntry entry = new ZipEntry(file.getName());
           		out.putNextEntry(entry);
                try {
					raf = new RandomAccessFile(file, "r");
					raf.seek(filebean.getIndex());
					// The buffer is sized from incrementLength cast to int. Offset 2048 with
					// length 512 covers bytes 2048..2559 of the source.
					byte[] result = new byte[(int) filebean.getIncrementLength()];
					if(result.length == 0){
						// A zero-length slice still leaves an empty entry, since putNextEntry has
						// already run; the finally block still closes raf.
						continue;
					}
					raf.read(result);
					out.write(result);
					out.flush();
					bufferedOutputStream.flush();
				} catch (Exception e) {
					// A failure on one file is only printed. That entry keeps whatever was
					// written, and the archive is still returned.
					e.printStackTrace();
				}finally{
					FileUtil.close(raf);
				}
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure outside the per-file reads removes the partial archive, and the method
            // returns null.
            if(zipFile.exists()){
            	zipFile.delete();
            }
            zipFile = null;
        }finally{
        	// The zip stream is closed first so it can write its trailing data before the
        	// underlying streams are closed.
        	FileUtil.close(out);
        	FileUtil.close(bufferedOutputStream);
        	FileUtil.close(dest);
        }
        return zipFile;
    }
    

    /**
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
    	File file = new File("c:/test/log_query1_20151029171712156-17_platform.zip");
    	File logFile = ZipFileUtil.unzip(file);
    	System.out.println(logFile.getName());
	}
}
