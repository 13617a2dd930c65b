/*
 * Reads whole streams and files into byte arrays and writes a stream as one entry of a zip output
 * stream. saveIntoZip loads all the data through readBytesFromStream before it writes the entry.
 * main reads a zip file from disk with readFile and extracts it with FileZipUtils.
 */
package com.dc.esb.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.FileZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ZipUtil.class);
	
	public static void saveIntoZip(InputStream is, ZipOutputStream zos, String entryName) throws IOException{
		// A null stream writes nothing. Read and write failures are logged, not thrown. The input
		// stream is closed in every case, while zos stays open for the caller.
		if(is != null){
			try {
				byte[] data = readBytesFromStream(is);
				
				ZipEntry e = new ZipEntry(entryName);
				// The entry is not closed here; ZipOutputStream closes it on the next putNextEntry
				// call or when the stream is finished.
				zos.putNextEntry(e);
				zos.write(data); 
				zos.flush();
			} catch (Exception e) {
				log.error("write zip failed"+e.getMessage());
			} finally{
				if(is != null){
					try{
						is.close();
					}catch(Exception e){
						
					}
				}
			}
			
		}
	}
	
	public static  byte[] readBytesFromStream(InputStream is) throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
		byte[] buff = new byte[1024*10];
		byte[] b = null;
		int len = -1;
		try { 
			// Reads in 10 KB chunks. A full chunk is written directly, and a shorter read is
			// copied into an array of exactly len bytes so that no leftover buffer bytes are
			// written. The input stream is left open.
			while ((len = is.read(buff)) != -1) {
				if(len==1024*10){
					bos.write(buff);		
				}else{
					b = new byte[len];
					System.arraycopy(buff, 0, b, 0, len);
					bos.write(b);
				}
			}
				bos.flush(); 
				return bos.toByteArray(); 
		} finally { 
			if(null != bos){
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	public static byte[] readFile(String filePath) throws IOException {
		FileInputStream fis = null;
		FileChannel fc = null;
		try {
			fis = new FileInputStream(filePath);
			fc = fis.getChannel();
			// The buffer is sized from available() and filled by a single channel read. Its whole
			// backing array is returned, whatever count the read reported.
			ByteBuffer bb = ByteBuffer.allocate(fis.available());
			fc.read(bb);
			return bb.array();
		} catch (FileNotFoundException e) {
			log.error("没有改文件：" + filePath, e);
			throw e;
		} catch (IOException e) {
			log.warn("读取文件失败：" + filePath, e);
			throw e;
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
					log.error("关闭file channel失败:" + filePath, e);
				}
			}

			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					log.error("关闭FileInputStream失败:" + filePath, e);
				}
			}
		}
	}
	
	public static void main(String[] args) {
		try {
			byte[] readFile = ZipUtil.readFile("c://aa.zip");
			FileZipUtils.unzip(readFile, "c://a//");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
