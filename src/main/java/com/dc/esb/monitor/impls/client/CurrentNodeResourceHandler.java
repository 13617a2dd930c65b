/*
 * Receives one attachment package over a socket on its own thread and hands it to the container.
 * Each run first tidies the common_conf directory under the deploy path. It then reads a four-byte
 * name length, the name and the file body, and writes the file inside that directory. It checks
 * the package's resources against the loaded system resources and queues its name for the in
 * container before parsing it on another thread. Every path that replies goes through
 * sendResponse, which sends a code of 0 or 1 built by BuildResultHelper and closes the socket, so
 * each connection gets at most one reply.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.launcher.preload.impl.AttachListener;
import com.dc.esb.container.launcher.preload.impl.SarLoadPreloader;
import com.dc.esb.container.launcher.sarload.BuildResultHelper;
import com.dc.esb.container.launcher.sarload.IResourceFilter;
import com.dc.esb.container.launcher.sarload.impl.AttachMentSarParser;
import com.dc.esb.container.launcher.sarload.impl.ResourceFilterImpl;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.InnerProjectInfo;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.ProjectReaderFactory;
import com.renribex.impls.esb.ESBConfig;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.apache.commons.io.IOUtils;
import java.net.Socket;
import java.util.List;
import java.util.Map;

public class CurrentNodeResourceHandler extends Thread{
	/**
	 * Messages are written under the AttachListener logger, not under this class.
	 */
	private static final MyLog log = MyLogHelper.getFactory().getLog(AttachListener.class);
    /**
     * Reassigned by notifyInContainer on each call, according to the node type.
     */
    private CircleLinked<BlockingQueueAgent<InnerMessage>> attchMQ;
	//附件根目录
	private static final String rootPath = System.getProperty("com.dc.esb.deploy_path") + File.separatorChar + "configs" + File.separatorChar + "common_conf";
	/**
	 * Read once when the handler is built; isLauncherProject treats null as having no launcher
	 * projects.
	 */
	List<SarLoadPreloader.Launcher> launcherProjects = SarLoadPreloader.getLauncherProjects();
	private static final String OUTMEMORYQUEUE = "OUTMEMORYQUEUE";
	Socket socket = null;
	/**
	 * When false, resource conflicts found in the package are ignored and the upload goes on.
	 */
	boolean dealConflict = true;
	
	public CurrentNodeResourceHandler(Socket socket, boolean dealConflict){
		this.socket = socket;
		this.dealConflict = dealConflict;
	}

	@Override
	public void run() {
		InputStream in = null;
         
		try {
			// 检测本地的目录是否已经创建，不在就创建
			File rootFile = new File(rootPath);
			if (!rootFile.exists()) {
				rootFile.mkdirs();
			}
			//清除目录中遗留的非zip文件（保留launcher.xml和dbconfig.properties）
            File[] files = rootFile.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					// Keeps every .zip plus launcher.xml and dbconfig.properties; any other entry,
					// directories included, is passed to FileUtil.deleteAll.
					return !name.endsWith(".zip") && !name.equals("launcher.xml") && !name.equals("dbconfig.properties");
				}
			});
			for(File f : files){
				FileUtil.deleteAll(f);
			}
			
			files = rootFile.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					// Second pass over the zips: packages named attachVerify_* and those whose
					// whole file name equals a launcher project name stay, and any other zip is
					// deleted, e.g. old.zip goes unless a launcher is named exactly old.zip.
					return name.endsWith(".zip") && !name.startsWith("attachVerify_") && !isLauncherProject(name);
				}
			});
			for(File f : files){
				FileUtil.deleteAll(f);
			}

			in = socket.getInputStream();
			// Wire format: four bytes giving the name length, then the UTF-8 file name, then the
			// file content up to end of stream.
			byte[] fileLen = new byte[4];
			if(readBytes(in, fileLen, 4)){
				// The length is ASCII decimal text, not a binary int: the bytes "0012" give a
				// 12-byte name, and non-digit text makes parseInt throw NumberFormatException.
				int flen = Integer.parseInt(new String(fileLen));
				byte[] file = new byte[flen];
				if(readBytes(in, file, flen)){
					String fileName = new String(file, "utf-8");
					
					// 创建内容相同的附件包
					final File localFile = new File(rootFile, fileName);
					// Rejects names that resolve outside the root, such as ../x.zip, before
					// anything is written.
					if (!isInsideRoot(rootFile, localFile)) {
						if (log.isErrorEnabled()) {
							log.error("附件名称不合法:" + fileName);
						}
						sendResponse(socket, BuildResultHelper.buildResponse(1, "").getBytes("utf-8"));
						return;
					}
					FileOutputStream fOut = new FileOutputStream(localFile);
					byte[] buffer = new byte[1024];
					int len = -1;
					// Reads until the peer closes or shuts down its output, so the client must end
					// its stream after the content for this loop to finish.
					while ((len = in.read(buffer)) != -1) {
						fOut.write(buffer, 0, len);
					}
					fOut.flush();
					fOut.close();
					ProjectReader reader = null;
					try {
						 // A package the reader factory cannot open is answered with code 1; the
						 // written file stays in the directory until a later run's cleanup.
						 reader = ProjectReaderFactory.getProjectReader(localFile);
					} catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error("附件解析出错", e);
						}
						sendResponse(socket, BuildResultHelper.buildResponse(1, "").getBytes("utf-8"));
						return;
					}

					IResourceFilter filter = new ResourceFilterImpl();
					// Compares the package's deploy info with InnerProjectInfo.INFO; a non-empty
					// map means conflicting resources.
					Map<String, List<String>> resourceCompare = filter.resourceCompare(InnerProjectInfo.load(reader.getDeployInfo()), InnerProjectInfo.INFO);
                	if(dealConflict && !resourceCompare.isEmpty()){
            			if (log.isErrorEnabled()) {
            				log.error("发布包" + localFile + "中包含的资源与系统资源冲突，冲突列表如下:" + new Gson().toJson(resourceCompare));
            			}
            			// The conflict map is sent back to the client as JSON in a reply with code
            			// 1.
            			sendResponse(socket, BuildResultHelper.buildResponse(1, new Gson().toJson(resourceCompare)).getBytes("utf-8"));
            			return;
                	}
				   	boolean isSuccess = notifyInContainer(fileName);
				   	if(isSuccess){
				   		// Parsing runs on its own thread, so the success reply with code 0 goes
				   		// out without waiting for it.
				   		new Thread(){
		            		@Override
		            		public void run(){
		            			new AttachMentSarParser().parse(localFile);
		            		}
		            	}.start();
				   		sendResponse(socket, BuildResultHelper.buildResponse(0, null).getBytes("utf-8"));
				   	}else{
				   		sendResponse(socket, BuildResultHelper.buildResponse(1, null).getBytes("utf-8"));
				   		return;
				   	}
				}
				return;
			}
		}
		catch (IOException e) {
			// Only logged; no reply is written from here, and the finally block closes the input
			// stream.
			if (log.isErrorEnabled()) {
				log.error("附件下载失败",e);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    
	/**
	 * Adds a trailing separator before the prefix test, so a sibling such as common_conf2 does not
	 * count as inside common_conf; IOException from getCanonicalPath goes to run's handler.
	 */
	private static boolean isInsideRoot(File root, File file) throws IOException {
		String base = root.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Matches the full file name, extension included, against each launcher's name.
	 */
	private boolean isLauncherProject(String name){
		if(launcherProjects == null) return false;
		for(SarLoadPreloader.Launcher launcher : launcherProjects){
			if(name.equals(launcher.getName())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Node type 1 uses the memory queue set named OUTMEMORYQUEUE and any other type the attachment
	 * queue set; next() picks one queue from the circular set, and a Throwable from add is logged
	 * and reported as false.
	 */
	private boolean notifyInContainer(String fileName){
        int nodeType = ESBConfig.getConfig().getNodeType();
        if (nodeType == 1) {
            attchMQ = SharedQueueManager.getInstance().getMemoryQSetWithName(OUTMEMORYQUEUE);
        } else {
            attchMQ = SharedQueueManager.getInstance().getAttachmentMQ( );
        }

		// Only the file name is carried; the other fields are null.
		InnerMessage innerMessageReq = new InnerMessage(null, fileName, null, null);

		BlockingQueueAgent<InnerMessage> queue = attchMQ.next();
		try{
			queue.getQueue().add(innerMessageReq);
			return true;
		}catch(Throwable e){
			if(log.isErrorEnabled())
				log.error("通知in容器失败", e);
		}
		return false;
	}
	
	/**
	 * shutdownOutput marks the end of the reply for the client; the socket is closed in every
	 * case, so nothing may be written to it after this call.
	 */
	private void sendResponse(Socket socket, byte[] message){
		OutputStream out = null;
		try {
			out = socket.getOutputStream();
			out.write(message);
			socket.shutdownOutput();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{
				if(out != null){
					out.close();
				}
				socket.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	private boolean readBytes(InputStream in, byte[] fileSizeLen, int size) throws IOException {
		// IOUtils.read keeps reading until size bytes arrive or the stream ends, so a short count
		// means the peer closed early; the failure reply is already sent here and the caller only
		// has to return.
		if(IOUtils.read(in, fileSizeLen, 0, size) < size){
			if (log.isErrorEnabled()) {
				log.error("读取"+size+"报文失败");
			}
			sendResponse(socket, BuildResultHelper.buildResponse(1, "").getBytes("utf-8"));
			return false;
		}
		return true;
	}
}
