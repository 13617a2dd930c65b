/*
 * Starts one listener thread for each memory queue in a shared queue set: the attachment queue set
 * on node type 1, and the set named OUTMEMORYQUEUE on any other node type. Each listener takes
 * messages from its queue. If a message's delocalized map has localClear set to "true", the
 * listener first undeploys projects. It then reads the payload as a '|'-separated list of file
 * names and resolves each name under rootPath. Names that resolve outside that directory are
 * skipped, and the rest are parsed as SAR packages on a new thread.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.sarload.impl.AttachMentSarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.UndeployProject;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class AttachMentListenerPreloader extends AbstractPreLoader {
	private static final MyLog log = MyLogHelper.getFactory().getLog(AttachMentListenerPreloader.class);
	private CircleLinked<BlockingQueueAgent<InnerMessage>> attchMQ;
	private	QueueListener[] listenerThreads;
	/**
	 * rootPath is fixed when the class loads. It is the com.dc.esb.deploy_path system property
	 * followed by configs and common_conf.
	 */
	private static final String rootPath = System.getProperty("com.dc.esb.deploy_path") + File.separatorChar + "configs" + 
			File.separatorChar + "common_conf"; 
	private static final String OUTMEMORYQUEUE = "OUTMEMORYQUEUE";
	/* (non-Javadoc)
	 * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
	 */
	public void preload() throws ConfigException {
		startMemoryQueueListener();
		
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The trailing separator keeps a sibling such as common_conf2 from matching. Any IOException
	 * counts as outside the root. For example, "../x.sar" resolves into configs and is rejected.
	 */
	private static boolean isUnderRootPath(File file) {
		try {
			String base = new File(rootPath).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void startMemoryQueueListener(){
		int nodeType = ESBConfig.getConfig().getNodeType();
		if(nodeType == 1 ){
			attchMQ = SharedQueueManager.getInstance().getAttachmentMQ();
		}else{
			attchMQ = SharedQueueManager.getInstance().getMemoryQSetWithName(OUTMEMORYQUEUE);
		}		
		// A null or empty set starts no listeners. Otherwise next() is called once for each
		// counted queue, and each call gets its own thread.
		if(attchMQ !=null && attchMQ.getSize() > 0){
			int qCount = attchMQ.getSize();
			listenerThreads = new QueueListener[qCount];
			for(int i=0; i<qCount; i++){
				BlockingQueueAgent<InnerMessage> queue = attchMQ.next();
		    	listenerThreads[i] = new QueueListener(queue);
		    	new Thread(listenerThreads[i]).start();
		    }
		}
	}
	
	class QueueListener implements Runnable{
		private boolean started = true;
		private BlockingQueueAgent<InnerMessage> queue;
	    public QueueListener(BlockingQueueAgent<InnerMessage> queue){
	    	this.queue = queue;
	    }
	    public void run() {	
	        while (started) {
	            InnerMessage innerMsg;
	            // Any exception in a pass is printed and the loop moves on to the next message;
	            // nothing in this class ever clears started.
	            try {
	                innerMsg = (InnerMessage) queue.getQueue().remove();
	                Object msg = innerMsg.getMsg();
	                Map map = innerMsg.getDelocalized();
                    if (map != null) {
                        String localClear = (String) map.get("localClear");
                        // The undeploy runs on this listener thread before the loader thread for
                        // the same message is started.
                        if (localClear != null && localClear.equalsIgnoreCase("true")) {
                            new UndeployProject().undeploy();
                        }
                    }
	                //加载Sar包
	                if(msg != null)	{
	                	// The payload must be a String; any other type throws ClassCastException,
	                	// which the catch below handles.
	                	final String fileNames = (String) msg;
	                	// Each message is parsed on its own new thread, so the listener returns to
	                	// its queue at once. Files within one message are parsed one after
	                	// another, in list order.
	                	Thread loader =  new Thread(){
	                		@Override
	            	    	public void run() {
	                			// file names are separated by '|'
	                			String[] fileNameList = fileNames.split("\\|");
	                			if(fileNameList!=null&&fileNameList.length>0)
	                			{
	                				for (String fileName:fileNameList)
	                				{
	                					File localFile = new File(rootPath,
				                				fileName);
				                		if (!isUnderRootPath(localFile)) {
				                			if(log.isWarnEnabled()) log.warn("附件路径不在目录" + rootPath + "内:" + fileName);
				                			continue;
				                		}
				                		if(log.isDebugEnabled()) log.debug("开始加载附件:"+localFile);
				                		new AttachMentSarParser().parse(localFile);
				                		if(log.isDebugEnabled()) log.debug("加载附件:"+localFile+"完成");
	                				}
	                			}
	                		}
	                	};
	                	loader.start();
	                }else{
	                    if(log.isDebugEnabled()) log.debug("无效的消息类型");
	                }  
	                
	            } catch (Exception e) {
					e.printStackTrace();
				}              
	        }		
		}
	}
}
