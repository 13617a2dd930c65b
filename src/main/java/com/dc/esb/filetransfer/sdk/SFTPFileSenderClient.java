/*
 * Sends a file over SFTP with JSch, then notifies the platform over TCP with the AdditionalInfo as
 * XML and waits for its reply. connectAndLogin opens the session and the SFTP channel that
 * uploadFile and synSendFile rely on, and disconnect closes both. The platform address comes from
 * the hostName and port fields, which main assigns directly.
 */
package com.dc.esb.filetransfer.sdk;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.filetransfer.sdk.impl.connector.SynTCPClient;
import com.dc.esb.filetransfer.sdk.interfaces.IClientConnector;
import com.dc.esb.filetransfer.sdk.interfaces.IFileSender;
import com.dc.esb.filetransfer.sdk.util.MsgPackageTool;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class SFTPFileSenderClient implements IFileSender{
	/**
	 * Logs under the FileSenderClient category.
	 */
	private static MyLog log = MyLogHelper.getFactory().getLog(
			FileSenderClient.class);
	String remoteIP;
	int remotePort;
	String remoteUserName;
	String remotePassword;
	String remotePath;
	String fileName;
	Session session;
	ChannelSftp cs ;
	/**
	 * Kept from the constructor; synSendFile works on the AdditionalInfo passed to it instead.
	 */
	AdditionalInfo addition;
	String hostName;
	int port;
	
	public SFTPFileSenderClient(AdditionalInfo addition){
		this.addition=addition;
	}
      

    /**
     * 登录与SFTP服务器连接
     * @param hostname 远端SFTP服务器IP地址
     * @param port 远端SFTP服务器的端口号
     * @param userName 登录SFTPServer的用户名
     * @param password 登录SFTPServer的密码
     * @param encoding 编码
     */
    @Override
    public boolean connectAndLogin(String hostname,int port,String userName,String password,String encoding){
		boolean flag=false;
		JSch jsch = new JSch();
		try {
			// Host keys are checked strictly against the user's known_hosts file, so a server not
			// listed there makes connect fail.
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator
					+ ".ssh" + File.separator + "known_hosts");
			session = jsch.getSession(userName, hostname,port);
			session.setPassword(password);
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "yes");
			session.setConfig(config);
			session.connect();
		} catch (JSchException e) {
			e.printStackTrace();
		}
		// Connection errors are only printed, so success is judged solely by whether an SFTP
		// channel is obtained below.
		if(session!=null){
		Channel channel;
		try {
			channel = session.openChannel("sftp");
			channel.connect();
			 cs = (ChannelSftp) channel;
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		if(cs!=null){flag=true;}
		   return flag;
	}
      

    /**
     * 与SFTPServer远端计算机断开连接
     */
    @Override
    public void disconnect() {
    	// Closes the channel first, then the session it runs on; either may be null if login
    	// failed part way.
    	if(cs!=null){
    		cs.disconnect();
    	}
        if (session != null) {
            session.disconnect();
        }

    }
    
    public boolean uploadFile(String src, String dst) throws IOException
    {
      boolean flag=false;
      try {
         	// RESUME mode continues an existing partial remote file instead of rewriting it; any
         	// SftpException yields false.
         	cs.put(src, dst,ChannelSftp.RESUME);
         	flag=true;
    	} catch (SftpException e) {
			e.printStackTrace();
	    }
    	return flag;
    }
    @Override
    public byte[] synSendFile(File srcFile, String remoteFilePath,
			AdditionalInfo additionalInfo){
    	boolean isSuccess = false;
			try {
				isSuccess = uploadFile(srcFile.getPath(),remoteFilePath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		// These keys are set whether or not the upload succeeded; the TCP notification goes out
		// only on success.
		additionalInfo.setFileName(srcFile.getName());
		additionalInfo.setFilePath(remoteFilePath);
		additionalInfo.setTransferClass("default"); 
		if (isSuccess) {
			// hostName and port have no setter or constructor argument here, so they must be
			// assigned before sending, as main does.
			IClientConnector client = new SynTCPClient(hostName, port);
			if (additionalInfo != null) {
				String xml = MsgPackageTool.propertiesToXML(additionalInfo
						.getAllConfigInfo());
				return client.send(xml.getBytes(StandardCharsets.UTF_8));
			}
		} else {
			log.error("Failed to send the file to the FTP server");
		}
    	return null;
    }
      
    public static void main(String args[]){
    	AdditionalInfo addition = new AdditionalInfo("10.126.252.16", 22,
				"ftpuser", "password", "Channel_1", "S_business_001", "core");
    	SFTPFileSenderClient client = new SFTPFileSenderClient(addition);
        client.remoteIP = "10.126.252.31";
		client.remotePort = 22;
		client.remoteUserName = "ftpuser";
		client.remotePassword = "password";
		client.remotePath = "/home/ftpuser/remote";
		client.fileName = "a1.xml";
		client.hostName="127.0.0.1";
		client.port=4545;
		
		// Shows the required order: connect, send only after a successful login, then always
		// disconnect.
		boolean loginFlag = client.connectAndLogin(client.remoteIP, client.remotePort, client.remoteUserName,client.remotePassword,"utf-8");
			if(loginFlag){
				client.synSendFile(new File("c:/test/a1.xml"), client.remotePath, addition);
			}else{
				System.out.println("登录远程SFTP Server失败。");
			}
			client.disconnect();
   }
}
