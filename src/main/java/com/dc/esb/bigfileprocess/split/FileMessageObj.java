/*
 * Holds one package of a split file and converts it to and from a byte message. The message has a
 * 24-byte fixed header (file size, package count, start offset, path length), then the UTF-8 path
 * bytes, then the body. The byte-array constructor parses a received message. The field
 * constructor builds a package for sending, and getMessage assembles its bytes on the first call
 * and caches them.
 */
package com.dc.esb.bigfileprocess.split;

import com.dc.esb.container.util.common.BitConverter;

public class FileMessageObj {
	
	private byte[] message = null;
	private long fileSize;				//文件总大小
	private int packageCount;			//文件分包总数
	private long position;				//该包开始位置
	private byte[] body;				//文件字节数组
	/**
	 * Header offsets: size at 0, count at 8, position at 12, path length at 20, and path bytes
	 * from 24.
	 */
	private int fixed_length = 8 + 4 + 8 + 4; //固定所占的字节长度
	private int fileNameLength;			//文件名长度
	private byte[] filepathBs;
	private String filePath;
	private int headLength; 			//头部的长度
	
	public FileMessageObj (byte message[]) {
		this.message = message;
		parseHead();
		// The body starts after the path; e.g. a 7-byte path gives headLength 31, so a 131-byte
		// message yields a 100-byte body.
		headLength = fixed_length + fileNameLength;
		int bodyLength = message.length - headLength;
		body = new byte[bodyLength];
		System.arraycopy(message, headLength, body, 0, body.length);
	}
	
	public FileMessageObj (String filePath, long fileSize, 
			int packageCount, long position, byte[] body) {
		this.filePath = filePath;
		filepathBs = BitConverter.string2Bytes(filePath,"utf-8");
		this.fileNameLength = filepathBs.length;
		this.headLength = fixed_length + fileNameLength;
		this.fileSize = fileSize;
		this.packageCount = packageCount;
		this.position = position;
		this.body = body;
	}
	
	public byte[] getBody() {
		return body;
	}
	
	public long getFileSize() {
		return fileSize;
	}

	public int getPackageCount() {
		return packageCount;
	}
	
	public long getPosition() {
		return position;
	}

	private byte[] packageHead(){
		byte[] head = new byte[headLength];
		byte[] fileSizeBs = BitConverter.long2Bytes(fileSize);
		byte[] pkgCountBs = BitConverter.int2Bytes(packageCount);
		byte[] positionBs = BitConverter.long2Bytes(position);
		byte[] fileNameLengthBs = BitConverter.int2Bytes(fileNameLength); 
		
		System.arraycopy(fileSizeBs, 0, head, 0, 8);
		System.arraycopy(pkgCountBs, 0, head, 8, 4);
		System.arraycopy(positionBs, 0, head, 12, 8);
		System.arraycopy(fileNameLengthBs, 0, head, 20, 4);
		System.arraycopy(filepathBs, 0, head, 24, filepathBs.length);
		return head;
	}
	
	private void parseHead() {
		fileSize = BitConverter.bytes2Long(message, 0);
		packageCount = BitConverter.bytes2Int(message, 8);
		position = BitConverter.bytes2Long(message, 12);
		fileNameLength = BitConverter.bytes2Int(message, 20);
		// The length field counts UTF-8 bytes, not characters, so the slice uses it directly.
		byte[] filepathBs = new byte[fileNameLength];
		System.arraycopy(message, 24, filepathBs, 0, fileNameLength);
		filePath = BitConverter.byts2String(filepathBs, "utf-8");
	}
	
	public byte[] getMessage(){
		// Built only once; a message passed to the constructor is returned as it was received.
		if(this.message == null){
			int size = body.length + headLength;
			message = new byte[size];
			System.arraycopy(packageHead(), 0, message, 0, headLength);
			System.arraycopy(body, 0, message, headLength, body.length);
		}
		return message;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public static void main(String[] args){
		// Prints the character count next to the encoded byte counts to show why the path length
		// is stored in bytes.
		System.out.println("是/ee/d.xml".length());
		System.out.println("是/ee/d.xml".getBytes().length);
		System.out.println(BitConverter.string2Bytes("是/ee/d.xml", "utf-8").length);
	}
}
