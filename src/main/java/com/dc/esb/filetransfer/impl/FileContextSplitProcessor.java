/*
 * Splits an input stream into chunks that each end with a separator byte sequence, holding only
 * unconsumed bytes in a growable buffer. init sets the separator and reads the first block, then
 * each next call searches the buffered bytes from currentIndex and reads more data when no
 * separator is found. At end of stream the bytes left without a separator come back as one final
 * chunk, after which next returns null. The caller must call releaseResource to close the stream.
 */
package com.dc.esb.filetransfer.impl;

import com.dc.esb.container.protocol.ftp.fileProcess.util.FileSplit;
import com.dc.esb.filetransfer.interfaces.IFileSplitProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringEscapeUtils;

public class FileContextSplitProcessor implements IFileSplitProcessor {

	
	/**
	 * Both the starting buffer size and the amount expandBuffer adds each time the buffer fills
	 * without a separator.
	 */
	private int bufferSize = 1024;
	private byte[] buffer =  new byte[bufferSize];
	/**
	 * Count of meaningful bytes at the start of buffer; bytes from currentIndex up to this count
	 * are not yet consumed.
	 */
	private int validCount ;
	private InputStream in;
	private byte[] sign;
	private int currentIndex = 0;
	private boolean readEnd = false;

	/**
	 * 返回下一段以分隔符结尾的内容，读完时返回 null
	 */
	public byte[] next() throws IOException{
		byte[] content = null ;
		int index = -1;
		index = indexOf(buffer, validCount ,sign, currentIndex);
		if(index != -1){
			// The chunk includes the separator; e.g. buffered "a</X>b" with a 4-byte "</X>" found
			// at 1 gives size 1-0+4=5, "a</X>", and currentIndex moves to 5.
			int size = index - currentIndex + sign.length;
			content = new byte[size];
			System.arraycopy(buffer, currentIndex, content, 0, size);
			currentIndex = index + sign.length;
			return content;
		}
		// 没有找到继续read文件
		int length = readBuffer();
		if(length == 0){
			return null;
		}
		index = indexOf(buffer, validCount ,sign, currentIndex);
		// No separator is left and the stream is done, so the compacted leftover at the start of
		// the buffer is returned as the last chunk.
		if(index == -1 && readEnd){
			if(length > 0){
				content = new byte[length];
				System.arraycopy(buffer, 0, content, 0, length);
				return content;
			}
		}
		// More data was read but the loop continues through a recursive call, so it repeats until
		// a separator appears or the stream ends.
		return next();
	}
	private int readBuffer() throws IOException{
		int remainLength = reset();
		// A buffer full of unconsumed bytes means one chunk is longer than the buffer, so it grows
		// by bufferSize before reading again.
		if(remainLength == buffer.length){
			expandBuffer();
		}
		int length = in.read(buffer, remainLength, buffer.length-remainLength);
		if(length != -1){
			validCount += length;
		}else{
			readEnd = true;
			// Clearing the count while returning the leftover length lets next() hand the leftover
			// bytes out once as the final chunk; the call after that sees length 0 and returns null.
			validCount = 0;
			return remainLength;
		}
		// Returns the total buffered count, not just the bytes read in this call.
		return validCount ;
	}
	/**
	 * 重新设置数组，把没有读过的数据先放到前面
	 * @return 剩下的没有被处理过数据的长度
	 */
	private int reset(){
		if(currentIndex == 0){
			return validCount;
		}
		// Moves the unconsumed tail to the front so later reads append after it; e.g. validCount
		// 10 and currentIndex 6 leave 4 bytes at 0..3.
		int remainLength = validCount - currentIndex;
		for(int i = 0 ; i<remainLength ; i++){
			buffer[i] = buffer[currentIndex++];
		}
		currentIndex = 0 ;
		validCount = remainLength; 
		return remainLength;
	}
	
	/**
	 * Searches only the first sourceCount bytes, never stale bytes beyond the valid data; an empty
	 * target matches at fromIndex.
	 */
	private int indexOf(byte[] source, int sourceCount, byte[] target, int fromIndex) {
        int targetCount = target.length;
        if (fromIndex >= sourceCount) {
        	return (targetCount == 0 ? sourceCount : -1);
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (targetCount == 0) {
            return fromIndex;
        }
        byte first = target[0];
        // The last start position where the whole target still fits inside the valid bytes.
        int max = sourceCount - targetCount;

        for (int i = fromIndex; i <= max; i++) {
            /* Look for first byte. */
            if (source[i] != first) {
                while (++i <= max && source[i] != first);
            }

            /* Found first byte, now look at the rest of target */
            if (i <= max) {
                int j = i + 1;
                int end = j + targetCount - 1;
                // Compares the remaining target bytes one by one; j reaches end only if all of
                // them matched.
                for (int k = 1; j < end && source[j] == target[k]; j++, k++);

                if (j == end) {
                    /* Found whole sequence. */
                    return i;
                }
            }
        }
        return -1;
    }

	public void releaseResource() {
        if(in != null){
        	try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }	
	}
	/**
	 * Copies buffer.length bytes from currentIndex; it is only called after reset has set
	 * currentIndex to 0, so the whole full buffer is kept.
	 */
	private void expandBuffer(){
		int size = buffer.length + bufferSize;
		byte[] bs = new byte[size];
		System.arraycopy(buffer, currentIndex, bs, 0, buffer.length);
		buffer = bs;
	}
	public void init(InputStream in , String target){
		this.in = in;
		// The separator may arrive XML-escaped, for example "&lt;/Invoice&gt;", and is unescaped
		// before being matched.
		target = StringEscapeUtils.unescapeXml(target);
		// Turned into bytes with the platform default charset, so the input must use the same
		// encoding for a match.
		sign = target.getBytes();
		readEnd = false;
		currentIndex = 0;
		validCount = 0;
		try {
			// Fills the buffer with the first block; if that read fails the stream is closed.
			readBuffer();
		} catch (IOException e) {
			e.printStackTrace();
			this.releaseResource();
		}
	}

	/**
	 * Reads a file through FileSplit with "</Invoice>" as the separator, then prints each chunk,
	 * the elapsed milliseconds and the chunk count.
	 */
	public static void main(String[] args) throws Exception {
		FileSplit processor  = new FileSplit();
		InputStream inputStream =new FileInputStream(new File("C:\\test.xml"));
		processor.init(inputStream, "</Invoice>");
        byte[] content = null;
        int count =0;
        
        long start = System.currentTimeMillis();
		while ((content = processor.next()) != null) {
			count++;
			try {
				System.out.println(new String(content));
			} catch (Exception e) {
			}
		}
		
		System.out.println("user time = " + (System.currentTimeMillis() - start));
		
		System.out.println(count);

	}

}
