/*
 * Holds the settings of one TCP endpoint: host, a port or port list, encoding, timeouts, thread
 * count, connect mode, return action, and the class names of the length codecs. Defaults come from
 * TCPConstants. getHost passes the host through HostMappingManager. Each codec getter builds a new
 * instance by reflection from its stored class name on every call.
 */
package com.dc.esb.container.protocol.tcp;

import com.dc.esb.container.hostmapping.HostMappingManager;

import java.io.Serializable;

/**
 * 
 * 运行参数对象
 * 
 */
public class TCPBaseConfig implements Serializable {

	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = -7530028603295765657L;

	// 目标服务器的ip或机器名,如www.baidu.com
	private String host = TCPConstants.DEFAULT_HOST;

	// 目标服务器端口
	private int port;
	
	// 报文头格式
	private String policy;

	// 连接读取编码
	private String encoding = TCPConstants.DEFAULT_ENCODING;
	
	//读取超时
	private int readTimeout  = TCPConstants.DEFAULT_READTIMEOUT;

	//连接超时
	private int connectTimeout  = TCPConstants.DEFAULT_CONNTIMEOUT;
	
	//每个连接提供的CONTAINER线程数
	private int nThreads = TCPConstants.DEFAULT_NTHREADS;
	
	// 连接模式
	private String connectMode = TCPConstants.DEFAULT_SHORT_MODE;
	
	/**
	 * Defaults to 3, the byte-array return mode in TCPConstants.
	 */
	private int action = TCPConstants.DEFAULT_ACTION_TOBYTES;
	
	private String multiPorts = "";
	
	private String lengthDecodeClass = "";
	
	private String lengthEncodeClass = "";
	
	public String getHost() {
		// The mapped name overwrites the stored host, so a later call maps the already-mapped
		// value, and toString shows the mapped name only after a first call.
		host = HostMappingManager.getInstance().mapping(host);
		return host;
	}


	public void setHost(String host) {
		this.host = host;
	}

	
	public int getPort() {
		return port;
	}

	
	public void setPort(int port) {
		// Keeping multiPorts in step lets getMultiPort report a single port set here, e.g. 8080
		// gives "8080".
		this.multiPorts = port+"";
		this.port = port;
	}


	/**
	 * Null or blank input is ignored. Text without a comma is parsed as one port, and non-numeric
	 * text throws NumberFormatException. A list such as "7001,7002" is stored as it is and leaves
	 * port unchanged.
	 */
	public void setMultiPort(String ports) {
		if (ports==null || "".equals(ports.trim()) )
			return;
		else if ( ports.indexOf(",")==-1 )
			setPort( Integer.parseInt(ports) );	
		else
			this.multiPorts = ports;
	}
	
	public String getMultiPort() {
		// This is empty only when no port was ever set, in which case port is still 0 and "0" is
		// returned.
		if(multiPorts.equals("")) {
			return port+"";
		} 
		return multiPorts;
	}
	public int getReadTimeout() {
		return readTimeout;
	}
	
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
	
	public String getPolicy() {
		return policy;
	}
	
	public void setPolicy(String policy) {
		this.policy = policy;
	}

	
	public String getEncoding() {
		return encoding;
	}

	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}


	public int getConnectTimeout() {
		return connectTimeout;
	}


	public void setConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
	}


	public int getNThreads(){
		return nThreads;
	}
	
	public void setNThreads(int threads) {
		this.nThreads = threads;
	}


  public String getConnectMode() {
    return connectMode;
  }


  public void setConnectMode( String connectModule ) {
    this.connectMode = connectModule;
  }
  
	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public ILengthDecode getLengthDecode(){
		ILengthDecode lengthDecodeImpl = null;
		if(lengthDecodeClass != null && lengthDecodeClass.trim().length() > 0) {
			try {
				// Needs a public no-argument constructor. Any failure, including a class that is
				// not an ILengthDecode, is printed and returns null, as a blank name does.
				lengthDecodeImpl = (ILengthDecode)Class.forName(lengthDecodeClass.trim()).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lengthDecodeImpl;
	}

	public ILengthEncode getLengthEncode(){
		ILengthEncode lengthEncode = null;
		if(lengthEncodeClass != null && lengthEncodeClass.trim().length() > 0) {
			try {
				lengthEncode = (ILengthEncode)Class.forName(lengthEncodeClass.trim()).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lengthEncode;
	}
	
	public void setLengthDecodeClass(String lengthDecodeClass) {
		this.lengthDecodeClass = lengthDecodeClass;
	}

	public void setLengthEncodeClass(String lengthEncodeClass) {
		this.lengthEncodeClass = lengthEncodeClass;
	}
	
	public String getLengthDecodeClass(){
		return this.lengthDecodeClass;
	}

	
	public String getLengthEncodeClass(){
		return this.lengthEncodeClass;
	}
	
	@Override
	public String toString() {
		return "[host:" + host + ",port:" + port + ",readtimeout:" + readTimeout + ",encode:" + encoding + "]";
	}
	


}
