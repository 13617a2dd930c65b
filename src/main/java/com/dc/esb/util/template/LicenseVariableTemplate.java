/*
 * Exposes license and install data through plain getters so they can be used as macro values in
 * key definitions. Each method reads LicenseChecker.getLicenseInfo() or
 * DataFactory.getInstallInfo() at call time, so nothing is cached here and every call sees the
 * current license. Only versionForVariable and getDayNum derive a value; the other methods pass
 * data through unchanged.
 */
package com.dc.esb.util.template;

import com.bis.impls.license.DataFactory;
import com.bis.impls.license.core.LicenseChecker;

import java.util.Date;

/**
 * 许可文件可用于键值的宏定义
 */
public class LicenseVariableTemplate {    	

	/**
	 * 将变量中的第一个'*'替换为许可类型
	 */
	public String versionForVariable(String variable){ 
		int licenseType=LicenseChecker.getLicenseInfo().getLicenseType();
		StringBuffer bf=new StringBuffer();
		// Only the first '*' is replaced. For example, "key*.x*" with license type 2 becomes
		// "key2.x*". Input without '*' is returned unchanged, and a null variable throws
		// NullPointerException.
		int index=variable.indexOf('*');
		if(index>=0){
			bf.append(variable.substring(0, index));
			bf.append(licenseType);
			bf.append(variable.substring(index+1));
			return bf.toString();
		}
		return variable;
	}
	
	/**
	 * 是否允许使用交易流程
	 */
	public boolean isFlow(){
		return LicenseChecker.getLicenseInfo().isCanRunWithFlow();
	}
	
	/**
	 * 是否允许使用日志流水
	 */
	public boolean isJournal(){
		return LicenseChecker.getLicenseInfo().isCanRunWithJournal();	
	}
	
	/**
	 * 是否允许使用代理服务
	 */
	public boolean isProxyService(){
		return LicenseChecker.getLicenseInfo().isCanRunWithProxyService();
	}
	
	/**
	 * 是否允许使用交易冲正
	 */
	public boolean isReversal(){
		return LicenseChecker.getLicenseInfo().isCanRunWithReversal();
	}
	
	/**
	 * 是否允许使用存储转发
	 */
	public boolean isStoreForward(){
		return LicenseChecker.getLicenseInfo().isCanRunWithStoreForward();
	}
	
	/**
	 * 是否允许使用解包打包
	 */
	public boolean isUnpack(){
		return LicenseChecker.getLicenseInfo().isCanRunWithUnpack();	
	}
	
	/**
	 * 获得节点数
	 * @return -1代表无限制
	 */
	public int getNodeNum(){
		return LicenseChecker.getLicenseInfo().getNodeNum();		
	}
	
	/**
	 * 获得总线接入的路数
	 * @return -1代表无限制
	 * 
	 */
	public int getRoadNum(){
		return LicenseChecker.getLicenseInfo().getRoad();
		
	}
	
	/**
	 * 获得协议数
	 * @return -1代表无限制
	 */
	public int getProtocolNum(){
		return LicenseChecker.getLicenseInfo().getProtocolNum();
	}
	
	/**
	 * 获得流量
	 * @return -1代表无限制
	 */
	public int getFlux(){
		return LicenseChecker.getLicenseInfo().getFlux();
		
	}	
	
	/**
	 * 获得用户ID
	 */
	public String getUserID(){
		return DataFactory.getInstallInfo().getUserID();		
	}
	
	/**
	 * 获得公司名称
	 */
	public String getCompanyName(){
		return DataFactory.getInstallInfo().getCompanyName();
	}
	
	/**
	 * 获得产品版本号
	 */
	public int getVersion(){
		return LicenseChecker.getLicenseInfo().getVersion();		
	}
	
	/**
	 * 获得许可类型
	 */
	public int getType(){
		return LicenseChecker.getLicenseInfo().getType();
	}
	
	/**
	 * 获得许可剩余有效期
	 */
	@SuppressWarnings("deprecation")
	public int getDayNum(){
		Date evalExpDate = LicenseChecker.getLicenseInfo().getEvalExpDate();
		Date now = new Date();
		// Subtracts the millisecond times and divides by 86,400,000, truncating toward zero. For
		// example, 36 hours left gives 1 and 12 hours past expiry gives 0. Expiry more than a day
		// ago gives a negative count.
		return (int)((evalExpDate.getTime() - now.getTime()) / (24 * 3600 * 1000l));
	}
}
