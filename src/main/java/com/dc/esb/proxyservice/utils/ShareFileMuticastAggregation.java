/*
 * Collects the replies of a multicast's branches through a shared file on disk, then merges them
 * and resumes the flow. The constructor picks the file from the last segment of the MAINID header.
 * Each run call either passes a single-branch message straight on or, under a class-wide monitor
 * plus a file lock, appends its message to the file and bumps a counter stored at the file's
 * start. The call that sees the counter reach the branch count minus one reads every stored
 * message back and adds its own. It then strips one MAINID level from each, sorts and aggregates
 * them into the original message, and hands that on.
 */
package com.dc.esb.proxyservice.utils;

import com.dc.esb.proxyservice.ProcessManager;
import com.dc.esb.proxyservice.ProcessStack;
import com.dc.esb.proxyservice.aggregation.Aggregation;
import com.dc.esb.proxyservice.impl.ProxyServiceEngin;
import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.process.impl.MulticastProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareFileMuticastAggregation implements MuticastAggregation{
	
	private Aggregation aggregation;
	private MulticastProcess mp;
	private ExchangeMessage oldExchangeMessage;
	private String filePath;
	
	/**
	 * Number of branches, taken from the multicast process; the counter in the file is compared
	 * against it.
	 */
	int size = 0;
	/**
	 * On a fresh instance this is 0, so the first record written to an empty file stores a counter
	 * of 1.
	 */
	int curr = 0;	

	Object obj = new Object();
	
	/**
	 * Filled only by the call that completes the gather, with the deserialized stored replies
	 * followed by its own message.
	 */
	List<ExchangeMessage> newems = new ArrayList<ExchangeMessage>();
	
	File f;
	
	public ShareFileMuticastAggregation(Aggregation aggregation, MulticastProcess mp,
			ExchangeMessage oldExchangeMessage){
		this.aggregation = aggregation;
		this.mp = mp;
		this.oldExchangeMessage = oldExchangeMessage;
		
		size = mp.getBranchNames().length;
		// MAINID is a ';'-separated key path such as "a;b;c"; its last segment, "c", names the
		// shared file, so branches carrying the same last segment use one file.
		String currentkey = (String) oldExchangeMessage.getHeader(Constant.MAINID);
		String[] keys = currentkey.split(";");
		String mainId = keys[keys.length - 1];
		// Rejects null, empty, "." and "..", any '/', '\' or ':', and any name that File.getName
		// would alter, so the segment stays a single name directly under the drive root.
		if(!isPlainFileName(mainId)){
			throw new IllegalArgumentException("invalid " + Constant.MAINID + ": " + mainId);
		}
		
		filePath ="c:\\"+mainId;
		f = new File(filePath);
		// A createNewFile failure is only printed; run later opens the same path in "rw" mode
		// either way.
		if(!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			} 		
		}
	}

	@Override
	public int run(ExchangeMessage exchangeMessage)
			throws Exception {
		// With one branch there is nothing to gather: the message continues at once, either by
		// returning the next step count when the service stack has no parent, or by processing it
		// on a new thread through the engine and returning the stack size.
		if(size == 1){
			exchangeMessage.setFirstMulticast(true);
			String serviceId = exchangeMessage.getServiceId();			
			ProcessStack<com.dc.esb.proxyservice.process.Process> currStack = ProcessManager.getProxyService(serviceId);
			String pName = currStack.getParentName();
			if(pName == null){
				return mp.getNextCount();
			}else{
				final ExchangeMessage queuedMessage = exchangeMessage;
				Thread t = new Thread(new Runnable() {
					public void run() {															
						ProxyServiceEngin.getInstance().process(queuedMessage);
					}
				});
				t.start();
				return currStack.size();
			}
		}else{
			boolean finish = false;
			// The class monitor serializes threads in this JVM and the FileLock excludes other
			// processes; together they make the read, increment and append of the counter one
			// step.
			synchronized(ShareFileMuticastAggregation.class){
				// file layout: int counter, then per message a long length followed by the serialized message
				final RandomAccessFile fos = new RandomAccessFile(f, "rw");
		        FileChannel fc = fos.getChannel();
		        FileLock fl = fc.lock();
		        if(fl != null){
					// An empty file means the first arrival: it writes the 4-byte counter, then an
					// 8-byte length and the serialized message.
					if(f.length() == 0){
						fc.write(ByteBuffer.wrap(ByteUtils.writeInt(++curr)));
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						ObjectOutputStream oos = new ObjectOutputStream(bos);
						oos.writeObject(exchangeMessage);
				   		oos.flush();
				   		byte[] bs = bos.toByteArray();
				   		oos.close();
				   		bos.close();
				   		fc.write(ByteBuffer.wrap(ByteUtils.writeLong(bs.length)));
				   		fc.write(ByteBuffer.wrap(bs));
					}else{
						fc.position(0);
				   		final ByteBuffer bf = ByteBuffer.allocate(4);
				   		fc.read(bf);
				   		final int currentIndex = ByteUtils.readInt(bf.array());
				   		// Trace with size 3: the first call writes 1, the second reads 1, which is
				   		// below 2, and writes 2, and the third reads 2, which is not below 2, so
				   		// it completes the gather.
				   		if(currentIndex < size-1){
							fc.position(0);
							fc.write(ByteBuffer.wrap(ByteUtils.writeInt(currentIndex + 1)));
							// The counter was overwritten in place at offset 0, so the new record
							// is appended at the current end to keep earlier records intact.
							fc.position(f.length());
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							ObjectOutputStream oos = new ObjectOutputStream(bos);
							oos.writeObject(exchangeMessage);
					   		oos.flush();
					   		byte[] bs = bos.toByteArray();
					   		oos.close();
					   		bos.close();
					   		fc.write(ByteBuffer.wrap(ByteUtils.writeLong(bs.length)));
					   		fc.write(ByteBuffer.wrap(bs));
				   		}else{
				   			// Records start after the 4-byte counter; currentIndex equals the
				   			// number of stored records, each read as an 8-byte length followed by
				   			// that many bytes.
				   			fc.position(4);
				   			for(int i = 0; i < currentIndex; i++){
					   			ByteBuffer subbf = ByteBuffer.allocate(8);
					   			fc.read(subbf);
					   			long length = ByteUtils.readLong(subbf.array());
					   			subbf = ByteBuffer.allocate((int)length);
					   			fc.read(subbf);
					   			byte[] data = subbf.array();
					   			ByteArrayInputStream bais = new ByteArrayInputStream(data);
					    		ObjectInputStream ois = new ObjectInputStream(bais);
					    		newems.add((ExchangeMessage)ois.readObject());
					    		ois.close();
					    		bais.close();					    				    	
					    	}		
				   			newems.add(exchangeMessage);
				   			finish = true;
				   		}
					}			
		        }
		        
				fl.release();
				fc.close();
				fl = null;
				fc = null;
			}
		// Only the completing call goes on to aggregate; every other call returns -1.
		if (finish) {
			String parentKey = (String) oldExchangeMessage.getHeader(Constant.MAINID);
			for (int i = 0; i < newems.size(); i++) {				
				String currkey = (String) newems.get(i)
						.getHeader(Constant.MAINID);
				String[] keys = currkey.split(";");
				// For each gathered reply, its last MAINID key is dropped from that reply's
				// headers, and MAINID is cut back by one level, or removed at the top level.
				newems.get(i).getHeaders().remove(keys[keys.length - 1]);
				if(keys.length > 1){
					String lastkey = currkey.substring(0,currkey.lastIndexOf(";"));
					newems.get(i).setHeader(Constant.MAINID, lastkey);
				}else{
					newems.get(i).getHeaders().remove(Constant.MAINID);
				}
			}
			
			// Sorting uses ExchangeMessage's natural ordering, so aggregation sees the replies in
			// that order rather than in arrival order.
			Collections.sort(newems);
			oldExchangeMessage = aggregation.aggregationList(
					newems, oldExchangeMessage);
			oldExchangeMessage.setFirstMulticast(true);
			String serviceId = oldExchangeMessage.getServiceId();
			ProcessStack currStack = ProcessManager
					.getProxyService(serviceId);
			String pName = currStack.getParentName();
			if (pName == null) {
				return mp.getNextCount();
			} else {
				// Before resuming in the parent, the original message gets the same one-level
				// MAINID strip as the replies, using the key read before aggregation replaced the
				// message.
				String[] parentKeys = parentKey.split(";");
				oldExchangeMessage.getHeaders().remove(parentKeys[parentKeys.length - 1]);
				if(parentKeys.length > 1){
					oldExchangeMessage.setHeader(Constant.MAINID, parentKey.substring(0, parentKey.lastIndexOf(";")));
				}else{
					oldExchangeMessage.getHeaders().remove(Constant.MAINID);
				}
				final ExchangeMessage resumedMessage = oldExchangeMessage;
				Thread t = new Thread(new Runnable() {
					public void run() {					
						ProxyServiceEngin.getInstance().process(resumedMessage);
					}
				});
				t.start();
				return currStack.size();
			}
		}else{
			return -1;
		}
		}
	}

	private static boolean isPlainFileName(String name) {
		if(name == null || name.length() == 0 || name.equals(".") || name.equals("..")){
			return false;
		}
		if(name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0){
			return false;
		}
		return new File(name).getName().equals(name);
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}	
}
