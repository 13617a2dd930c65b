/*
 * Reads bytes from an XML stream up to a given end byte, dropping tabs and line breaks, and
 * decodes them with the configured encoding. Both reading methods copy bytes into a shared buffer
 * that grows as needed. When translation is on, an ampersand hands control to readESC, which tries
 * to match the entity for the end byte, writes unmatched bytes into the buffer itself, and sets
 * skipCount so the caller can advance its count. readToChar rewinds the stream on CDATA text and
 * returns a marker, while readAllToChar strips the CDATA wrapper with filter.
 */
package com.dc.esb.util.parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * 作为通用Xml解析器，其作为基类，供其他子类实现其解析器所用
 */

public class XmlReader {
	//编码
	protected String encoding = "UTF-8";
	
	private byte[] tempBytes = new byte[2048];
	protected boolean isTranslation = false;
	
	/**
	 * Set by readESC to the number of bytes it wrote into tempBytes starting at count.
	 */
	private int skipCount = 0;//为跳过部分字符，多次转义部分未后续计算好索引
	
	//扩大缓冲区
	private final void enlargeTempBytes() {
		byte[] newBytes = new byte[tempBytes.length << 1];
		System.arraycopy(tempBytes, 0, newBytes, 0, tempBytes.length);
		tempBytes = newBytes;
	}

	private final void ensureTempBytes(int size) {
		// Doubles until the length is strictly greater than size, so index size is writable; for
		// example, size 2048 with length 2048 gives 4096.
		while (tempBytes.length <= size) {
			enlargeTempBytes();
		}
	}

    /**
     * 读取xml字符空格,转义处理
     */
	protected String readToChar(InputStream in, byte endChar) throws IOException {
		// The mark limit comes from available(), so reset only works if the stream supports mark
		// and no more than that many bytes were read.
		int limit = in.available();
        // 支持CDATA字符解析
        in.mark(limit);
        int count = 0;
        boolean beEnded = false;
        String charsequenceStr = "";
        byte byteChar;
        while((byteChar = (byte)in.read()) != (-1)) {
            switch(byteChar) {
                case '\t':
                case '\n':
                case '\r':
                    continue;
                case '&':
                	// A true result ends the read as if endChar had been read, and any bytes
                	// readESC copied are still counted.
                	if(isTranslation && readESC(in,count,endChar)) {
                		byteChar = endChar;
                		beEnded = true;
                		count = count+skipCount;
                		break;
                	}
                	if(isTranslation) {
                		count = count+skipCount;
                		continue;
                	}
                	// fall through: without translation '&' is plain text
                default:
                    if(byteChar == endChar) {
                        beEnded = true;
                        break;
                    }
                    // Growing right after the write keeps a free slot for the next byte.
                    tempBytes[count++] = byteChar;
                    if(count == tempBytes.length)
                        enlargeTempBytes();
                    break;
            }

            if(beEnded)
                break;
            
        }

        charsequenceStr = new String(tempBytes, 0, count, encoding);
        if(charsequenceStr.startsWith("![CDATA")) {
            // The stream is rewound to the mark so the caller can read the raw CDATA section
            // again.
            in.reset();
            return "![CDATA]";
        }
        return charsequenceStr;
    }
    private boolean readESC(InputStream in,int count,byte endChar) throws IOException {
    	skipCount = 0;
    	byte[] sign = null;
		byte[] escBytes = new byte[4];
		escBytes[0] = '&';
		// Only the entity for the end byte is recognised: &lt; when reading to '<', &gt; when
		// reading to '>'.
		if(endChar == '<'){
			sign = SMALLER;
		}else if(endChar == '>'){
			sign = GREATER;
		}else{
			//如果数据中存在其他 &标签，不转换
			ensureTempBytes(count + 1);
			System.arraycopy(escBytes, 0, tempBytes, count, 1);
			skipCount = 1;
			return false;
		}

		int i = 1;
		char ch;
		while(i < 4){
			ch = (char)in.read();
			escBytes[i] = (byte)ch;
			// On a mismatch, '&' and the bytes read so far are copied; for example, "&lx" read to
			// '<' fails at i=2 and copies 3 bytes. If the mismatching byte is endChar, it is left
			// out and true ends the read.
			if(sign[i] != ch){
				ensureTempBytes(count + i + 1);
				System.arraycopy(escBytes, 0, tempBytes, count, i+1);
				skipCount = i+1;
				//&gt;
				if(endChar == ch){
					skipCount = i;
					return true;
				}
				return false;
			}
			i++;
		}
		// All four bytes matched, so nothing is written, skipCount stays 0, and the entity is
		// dropped.
		return true;
    }        

    private final static byte[] SMALLER = {'&','l','t',';'};
    private final static byte[] GREATER = {'&','g','t',';'};
    
	protected String readAllToChar(InputStream in, byte endChar) throws IOException{
        int count = 0;
        boolean beEnded = false;
        String charsequenceStr = "";
        byte byteChar;
        while((byteChar =(byte)in.read()) != (-1)) {
            switch(byteChar) {
                case '\t':
                case '\n':
                case '\r':
                    continue;
                // 增加&转义 byteChar为&时一般是转义字符
                case '&':
                	if(isTranslation && readESC(in,count,endChar)) {
                		byteChar = endChar;
                		beEnded = true;
                		count = count+skipCount;
                		break;
                	}
                	if(isTranslation) {
                		count = count+skipCount;
                		continue;
                	}
                	// fall through
                case ' ':
                default:
                    if(byteChar == endChar) {
                        beEnded = true;
                    } else {
                        tempBytes[count++] = byteChar;
                        if(count == tempBytes.length)
                            enlargeTempBytes();
                    }
                    break;
            }
            if(beEnded)
                break;
        }

        charsequenceStr = new String(tempBytes, 0, count, encoding);
        if(charsequenceStr.startsWith("![CDATA")) {
        	charsequenceStr = filter(charsequenceStr);
        }
        return charsequenceStr;
    }
    /**
     * Returns the text between the second '[' and the first ']', so "![CDATA[abc]]" gives "abc".
     * The text "null" in any case becomes empty, and null content gives "".
     */
    public static String filter(String content) {
		String result = "";
		if (content != null) {
			int firstBegin = content.indexOf('[');
			int secondBegin = content.indexOf('[', firstBegin + 1);
			int indexOf = content.indexOf(']');
			result = content.substring(secondBegin + 1, indexOf);
			result = result.equalsIgnoreCase("null") ? "" : result;
		}
		return result;
	}
}
