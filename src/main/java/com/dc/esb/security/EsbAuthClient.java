/*
 * Authenticates this node against a remote authentication center and passes encryption and
 * decryption requests through it. The constructor reads the host, three ports, keystore paths
 * under the install root's security folder, and credentials from ESBConfig. connect() sends a
 * serialized subject to the plain or SSL auth port and keeps the returned subject in esbSubject as
 * the session. encrypt and decrypt need that session and send a DataSerializable request to the
 * separate data port, while disconnect() sends only the session id. Call connect() first: until it
 * succeeds, encrypt and decrypt return null.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.security.interfaces.EsbSubject;
import com.dc.esb.security.interfaces.IAuthClient;
import com.dc.esb.security.principals.ChannelBasicPrincipal;
import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class EsbAuthClient implements IAuthClient
{
    /**
     * Shared by all instances; used for socket, keystore and reply-reading errors.
     */
    static MyLog logger = MyLogHelper.getFactory().getLog(EsbAuthClient.class); 

    /**
     * Chunk size for receiveReply; it caps only each read, not the total reply length.
     */
    private static final int MAX_SIZE = 8192;
	private String address = "";
	private int port = 0;
	private int sslport = 0;
	private int dataport = 0;
	private String clientFilename = "";
	private String clientPassword = "";
	private String trustFilename = "";
	private String trustPassword = "";
	private String userName = "";
	private String userPassword = "";
    private boolean useSsl = false;
	/**
	 * Session subject returned by the auth center; null means not authenticated.
	 */
	private EsbSubject esbSubject = null;
	
	public EsbAuthClient()
	{
		String rootpath = ESBConfig.getConfig().getInstallRoot();
		
		address = ESBConfig.getConfig().getProperty("esb.authentication.ip");
		// Integer.parseInt throws NumberFormatException for a missing or non-numeric port
		// property, so construction fails rather than leaving a zero port.
		port = Integer.parseInt(ESBConfig.getConfig().getProperty("esb.authentication.authport"));
		dataport = Integer.parseInt(ESBConfig.getConfig().getProperty("esb.authentication.data.port"));
		sslport = Integer.parseInt(ESBConfig.getConfig().getProperty("esb.authentication.ssl.authport"));
		
		clientFilename = rootpath+"/security/"+ESBConfig.getConfig().getProperty("esb.authentication.cert.clientfilename");
		clientPassword = ESBConfig.getConfig().getProperty("esb.authentication.cert.clientpassword");
		trustFilename = rootpath+"/security/"+ESBConfig.getConfig().getProperty("esb.authentication.cert.trustfilename");
		trustPassword = ESBConfig.getConfig().getProperty("esb.authentication.cert.trustpassword");
		
		// The client location doubles as the login name and as the EncryptUserName sent in decrypt
		// requests.
		userName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.location");
		userPassword = ESBConfig.getConfig().getProperty("esb.authentication.user.password");
		// Chooses between the SSL and plain auth ports for both connect and disconnect.
		useSsl = ESBConfig.getConfig().getProperty("esb.authentication.user.ssl").equalsIgnoreCase("true");
	}
	
	private EsbSubject connect(EsbSubject subject, boolean ssl)
	{
	    // Stays null when the socket cannot be opened, any exception occurs, or the reply is not a
	    // serialized EsbSubject.
	    EsbSubject result = null;
	
	    Socket  socket = null;
	
	    //创建连接
	    if(ssl)
	    {
	        socket = createSSLSocket();
	    }
	    else
	    {
	        socket = createSocket();
	    }
	
	    if(socket==null)
	    {
	        return result;
	    }
	
	    try{
	        OutputStream out = socket.getOutputStream();
	        InputStream in = socket.getInputStream();
	
	        //发送用户密码认证信息
	        byte[] data = ObjectHelper.objectToByteArray(subject);
	        out.write(data);
	        out.flush();
	        // Half-closing tells the server the request is complete, since it has no length
	        // prefix. SSL sockets do not support half-close, so the SSL path skips it.
	        if(!ssl)
	        	socket.shutdownOutput();
	
	        //接收服务器端响应数据
	        data=receiveReply(in);
            if(ObjectHelper.isSerializableByte(data))
            {
                Object object = EsbSecurityCenterListener.readRequestObject(data);
                if(object instanceof EsbSubject)
                {
                    result = (EsbSubject)object;
                }
            }
	    
	    }catch(IOException e){
	     e.printStackTrace();
	    }catch(Throwable e2){
	        e2.printStackTrace();
	    }finally{
	        // A new socket is opened for every call, so it is always closed here whatever the
	        // outcome.
	        if(socket!=null&&!socket.isClosed()){
	            try{
	                socket.close();
	            }catch(IOException e){
	                e.printStackTrace();
	            }
	            
	            socket=null;
	        }
	    }
	    
	    return result;
	}
	
	/**
	 * Logs the session out by sending its id. No reply is read, and nothing is sent when the
	 * subject has no session id.
	 */
	private void disconnect(EsbSubject subject, boolean ssl)
	{
	    Socket  socket = null;
	
	    String sessionId = subject.getSessionId();
	
	    if(sessionId==null||"".equals(sessionId))
	    {
	        return;
	    }
	
	    //创建连接
	    if(ssl){
	        socket = createSSLSocket();
	    }else{
	        socket = createSocket();
	    }
	
	    if(socket==null){
	        return;
	    }
	
	    try{
	        OutputStream out = socket.getOutputStream();
	
	        //发送会话ID
	        byte[] data = ObjectHelper.objectToByte(sessionId);
	        out.write(data);
	        
	    }catch(IOException e){
	     e.printStackTrace();
	    }finally{
	        if(socket!=null&&!socket.isClosed()){
	        	try {
	        		// Flushes the session id before closing so the write is pushed out even when
	        		// the try block failed midway.
	        		socket.getOutputStream().flush();
	                socket.close();
                } catch (IOException e) {
                	logger.error(e);
                }
	            socket=null;
	        }
	    }
	}	
	
	/**
	 * Builds a client-authenticated TLS socket: the client JKS keystore supplies this node's
	 * certificate, and one password unlocks both the store and its keys.
	 */
	private Socket createSSLSocket()
	{
	    Socket result = null;
	    
	    try{
			SSLContext ctx = SSLContext.getInstance("SSL");
	
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			
			KeyStore ks = KeyStore.getInstance("JKS");
			KeyStore tks = KeyStore.getInstance("JKS");
	
			//读取客户端证书
			ks.load(new FileInputStream(clientFilename), clientPassword.toCharArray());
			kmf.init(ks, clientPassword.toCharArray());
			
			//读取信任的服务器端证书库
			if(trustFilename!=null&&!"".equals(trustFilename)){
				tks.load(new FileInputStream(trustFilename), trustPassword.toCharArray());
				tmf.init(tks);
			}else{
				tks = null;
				tmf = null;
			}
			
			//将证书管理库放入SSL上下文中
			if(tmf==null){
				ctx.init(kmf.getKeyManagers(), null, null);
			}else{
				ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			}
			
			result = ctx.getSocketFactory().createSocket(address,sslport);
        } catch (NoSuchAlgorithmException e) {
        	logger.error(e);
        } catch (KeyStoreException e) {
        	logger.error(e);
        } catch (CertificateException e) {
        	logger.error(e);
        } catch (FileNotFoundException e) {
        	logger.error(e);
        } catch (IOException e) {
        	logger.error(e);
        } catch (UnrecoverableKeyException e) {
        	logger.error(e);
        } catch (KeyManagementException e) {
        	logger.error(e);
        }
	    
	    return result;
	}
	
	/**
	 * Plain socket to the auth port, used for login and logout when SSL is off.
	 */
	private Socket createSocket()
	{
	    Socket result = null;
	    
	    try {
			result = new Socket(address,port);
        } catch (UnknownHostException e) {
        	logger.error(e);
        } catch (IOException e) {
        	logger.error(e);
        }
	    
	    return result;
	}
	
	/**
	 * Socket to the data port, which serves encrypt and decrypt requests.
	 */
	private Socket createDataSocket()
	{
	    Socket result = null;
	    
	    try {
			result = new Socket(address,dataport);
        } catch (UnknownHostException e) {
        	logger.error(e);
        } catch (IOException e) {
        	logger.error(e);
        }
	    
	    return result;
	}

	/**
	 * Collects the whole stream into one array. A short read is copied into an exact-size array so
	 * no stale bytes are written. For example, a reply arriving as 8192 and then 1808 bytes yields
	 * 10000 bytes. Returns an empty array for an empty stream and null on IOException.
	 */
	private byte[] receiveReply(InputStream responseStream){
	    byte[] receiveReply=null;
	    ByteArrayOutputStream          byteArrayOutputStream;
	    byte[] tmp=new byte[MAX_SIZE];
	    byte[] temp;
	    int byteRead=0;
	    try{
	    	byteArrayOutputStream=new ByteArrayOutputStream();
	        while((byteRead=responseStream.read(tmp))!=-1){
	            if(byteRead<tmp.length){
	                temp=new byte[byteRead];
	                System.arraycopy(tmp,0,temp,0,byteRead);
	                byteArrayOutputStream.write(temp);
	                continue;
	            }
	            byteArrayOutputStream.write(tmp);
	            // The full buffer was written as is, so a fresh one is allocated before the next
	            // read.
	            tmp=new byte[MAX_SIZE];
	        }
	        receiveReply=byteArrayOutputStream.toByteArray();
	    }catch(IOException e){
	    	logger.error(e);
	    }
	    return receiveReply;
	}	
	
	
	@Override
	public boolean connect()
	{
		boolean result = false;
		
		// Logs in with the configured name and password; on success the returned subject becomes
		// the session.
		Principal principal = new ChannelBasicPrincipal(userName, userPassword);
		EsbSubject subject = new DefaultEsbSubject(principal);
		esbSubject = connect(subject, useSsl);
		if(esbSubject == null)
		result = false;
		else
		result = true;
		
		return result;
	}

	/**
	 * Asks the center to re-encrypt channelName's data for this node, then decrypts each returned
	 * item locally with the session subject. Returns null when not connected or when no reply
	 * arrives.
	 */
	@Override
	public Object[] decrypt(String channelName, Object[] cipherDatas) throws Exception
	{
		Object[] result = null;
		DataSerializable ds=null;
		
		if(esbSubject == null)
			return result;
		
		//发送密文数据请求
		ds = new DataSerializable();
		ds.setProperty("RequestName", "ProcessCipherDatas");
		ds.setProperty("EncryptSessionId", esbSubject.getSessionId());
		ds.setProperty("EncryptUserName", userName);
		ds.setProperty("DecryptUserName", channelName);
		ds.addToList(cipherDatas);
		ds = sendAuthRequest(ds);
		
		//根据返回结果
		if(ds!=null){
			// Reply layout: MESSAGE is "success" or an error text, list index 0 holds a Result
			// whose code becomes the exception message, and index 1 holds the data array.
			String success=ds.getProperty("MESSAGE");
			Result respResult = (Result)ds.getFromList(0);
			if(!success.equals("success")){
				logger.info("解密失败，message="+success+" result.getCode="+respResult.getCode());
				throw new Exception(respResult.getCode());
			}else{
			    Object[] datas = (Object[])ds.getFromList(1);
			    result = new Object[datas.length];
			    for(int i=0; i<result.length; i++)
			    {
			        // The output keeps the input order, one decrypted object per returned item.
			        result[i] = JACUtil.getInstance(null).createDecryptObject(esbSubject, datas[i]);
			    }
			}
		}	
		
		return result;
	}

	/**
	 * Encrypts plainDatas locally with this node's session, then has the center convert them for
	 * the caller identified by sessionId and userName. This node's principal is sent as the
	 * decrypting side.
	 */
	@Override
	public Object[] encrypt(String sessionId, String userName, Object[] plainDatas) throws Exception
	{
		Object[] result=null;
		DataSerializable ds=null;
		Object[] cipherDatas = null;
		
		if(logger.isDebugEnabled()){
			logger.debug("加密报文传输给认证中心，sessionId="+sessionId
					+" userName="+userName);
			logger.debug("明文数据：");
			if(plainDatas==null)
			{
				logger.debug("无明文数据");
			}
			else
			{
				//只记录条数，不记录明文内容
				logger.debug("共"+plainDatas.length+"条");
			}
		}
		
		if(plainDatas==null)
		{
			return result;
		}
		
		//未认证时不加密
		if(esbSubject == null)
			return result;
		
		// A null result here means local encryption failed; the request is not sent and null is
		// returned.
		cipherDatas = JACUtil.getInstance(null).createEncryptArray(esbSubject, plainDatas);
		if(cipherDatas == null)
		{
			logger.info("加密明文失败！");
			return result;
		}
		
		ds = new DataSerializable();
		ds.setProperty("RequestName", "ProcessCipherDatas");
		ds.setProperty("EncryptSessionId", sessionId);
		ds.setProperty("EncryptUserName", userName);
		ds.setProperty("DecryptUserName", esbSubject.getPrincipal().getName());
		ds.addToList(cipherDatas);
		ds = sendAuthRequest(ds);
		
		//根据返回结果
		if(ds!=null){
			String success=ds.getProperty("MESSAGE");
			Result respResult = (Result)ds.getFromList(0);
			if(!success.equals("success")){
				logger.info("解密失败，message="+success+" result.getCode="+respResult.getCode());
				throw new Exception(respResult.getCode());
			}else{
			    // The element at index 1 is returned as received, without local processing.
			    result = (Object[])ds.getFromList(1);
			}
		}
		
		return result;
	}

	@Override
	public void disconnect()
	{
		// Without a session there is nothing to log out.
		if(esbSubject != null)
			disconnect(esbSubject, useSsl);
	}

	@Override
	public boolean isAuth()
	{
		// True once connect() has stored a subject; disconnect() leaves esbSubject set.
		if(esbSubject!=null)
			return true;
		
		return false;
	}

	/**
	 * One data-port connection per request: serialize, write, half-close to mark the end, then
	 * read until the server closes. Returns null if the socket cannot be opened or any step
	 * throws; errors are only logged.
	 */
	private DataSerializable sendAuthRequest(DataSerializable ds){
	    DataSerializable result=null;
	    Socket           socket=null;
	
	    socket=createDataSocket();
	    
	    if(socket==null){
	        return result;
	    }
	
	    try{
	        OutputStream out=socket.getOutputStream();
	        InputStream  in=socket.getInputStream();
	        byte[]       data;
	
	        //发送请求
	        data=DataSerializable.toBytes(ds);
	        out.write(data);
	        out.flush();
	        socket.shutdownOutput();

	        data=receiveReply(in);
	        result=DataSerializable.toObject(data);
	
	    }catch(IOException e){
	     logger.error(e);
	    }catch(Throwable e2){
	        logger.error(e2);
	    }finally{
	        if(socket!=null&&!socket.isClosed()){
	            try{
	                socket.close();
	            }catch(IOException e){
	            	logger.error(e);
	            }
	            socket=null;
	        }
	    }
	    
	    return result;
	}
}
