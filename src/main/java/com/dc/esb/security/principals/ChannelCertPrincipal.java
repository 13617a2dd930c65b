/*
 * Carries a user name, signed original data, its signature, the algorithm name and a certificate
 * together as one serializable Principal.
 */
package com.dc.esb.security.principals;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.Serializable;
import java.security.Principal;
import java.security.cert.Certificate;

/**
 * 认证中心数字证书验证消息
 */
public class ChannelCertPrincipal implements Principal, Serializable{

	private static final long serialVersionUID = -236322168423698430L;

	static MyLog log = MyLogHelper.getFactory().getLog(ChannelCertPrincipal.class);
	
	//用户名
	private String name;
	
	//原数据
	private byte[] originalData;
	
	//数字签名
	private byte[] signatureData;
	
	//数字证书
	private Certificate cert;
	
	//数字证书加密算法
	private String algorithm;
	
	/**
	 * The arrays and certificate are stored as given, not copied, so later changes made by the
	 * caller show through the getters.
	 */
	public ChannelCertPrincipal(String name,byte[] originalData,String algorithm,byte[] signatureData,Certificate cert){
		
		this.name = name;
		this.originalData = originalData;
		this.algorithm = algorithm;
		this.signatureData = signatureData;
		this.cert = cert;
	}
	
	public String getName() {
		
		return name;
	}

	public String getAlgorithm(){
		
		return algorithm;
	}
	
	public byte[] getOriginalData() {
		
		return originalData;
	}

	public void setOriginalData(byte[] originalData) {
		
		this.originalData = originalData;
	}

	public byte[] getSignatureData() {
		
		return signatureData;
	}

	public void setSignatureData(byte[] signatureData) {
		
		this.signatureData = signatureData;
	}

	public Certificate getCertificate() {
		
		return cert;
	}

	public void setCertificate(Certificate cert) {
		
		this.cert = cert;
	}
	
	public String toString(){
		
		// signatureData and cert must be non-null here, since toString is called on each.
		// originalData is concatenated directly, so it prints the array's type and hash code
		// rather than its bytes.
		return  "name:" + name + "/r/n"+
				"algorithm:" + algorithm + "/r/n"+
				"originalData:" + originalData + "/r/n"+
				"signatureData:" + signatureData.toString() + "/r/n"+
				"cert:" + cert.toString() + "/r/n"
				;
	}
}
