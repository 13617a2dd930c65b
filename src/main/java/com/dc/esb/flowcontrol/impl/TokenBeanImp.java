/*
 * Token value object whose ID carries a dimension alias, a keyword alias and an index as
 * '#'-separated fields; the constructor splits them out and turns the aliases into names through
 * the alias managers. equals and hashCode use only tokenID, so beans built from the same ID string
 * are equal whatever their requisition time or cluster.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.flowcontrol.impl.util.DimensionalAliasMng;
import com.dc.esb.flowcontrol.impl.util.KeyWordAliasMng;
import com.dc.esb.flowcontrol.interfaces.ITokenBean;

/**
 * <li>文件名称: TokenBeanImp.java
 * <li>文件描述: 令牌实现类
 */
public class TokenBeanImp implements ITokenBean {
	
	// 申请时间
	private long requisitionTime;
	
	// 令牌id
	private String tokenID;
	
	// 令牌列表下标
	private String index;
	
	private String cluster;
	
	public String getCluster() {
		return cluster;
	}
	
	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	private String dimension;
	
	private String keyWords;
	
	/**
	 * 
	 * <li>方法名称：构造函数
	 * <li>方法描述：从令牌ID中解析维度、关键字及下标
	 * <li> @param tokenID //#ip#16#1
	 */
	public TokenBeanImp(String tokenID) {
		this.tokenID = tokenID;
		// Traced with the sample in main, "ddd#realChannel#ALL#16": i is 4 and dAlias is
		// "realChannel", the keyword field is "ALL", and the index is "16". With only two '#',
		// e.g. "a#b#c", the second search returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		int i = tokenID.indexOf("#")+1;
		String dAlias = tokenID.substring(i,tokenID.indexOf("#",i));
		dimension = DimensionalAliasMng.getNameByAlias(dAlias);
		
		int j = tokenID.indexOf("#",i)+1;
		String kid = tokenID.substring(j,tokenID.indexOf("#",j));
		// The keyword alias is resolved against the already resolved dimension name, not against
		// the raw alias.
		keyWords = KeyWordAliasMng.getNameByAlias(dimension,kid);
		
		// The index is whatever follows the last '#', so any extra middle fields are ignored.
		index = tokenID.substring(tokenID.lastIndexOf("#")+1);
	}
	
	public long getRequisitionTime() {
		return requisitionTime;
	}

	public String getTokenID() {
		return tokenID;
	}

	public void setRequisitionTime(long times) {
		this.requisitionTime = times;
	}
	
	public String toString(){
		return "the TokenID is:"+tokenID;
	}

	public String getDimensionName() {
		return dimension;
	}

	public String getKeyWords() {
		return keyWords;
	}
	
	public String getDimension() {
		return dimension;
	}
	public void setDimension(String dimension) {
		this.dimension = dimension;
	}
	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((tokenID == null) ? 0 : tokenID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TokenBeanImp other = (TokenBeanImp) obj;
		if (tokenID == null) {
			if (other.tokenID != null)
				return false;
		} else if (!tokenID.equals(other.tokenID))
			return false;
		return true;
	}
	
	public String getIndex(){
		return index;
	}
	
	
	/**
	 * Runs the same parsing on a sample ID and prints the three raw fields, without alias lookup.
	 */
	public static void main(String[] args){
		String id = "ddd#realChannel#ALL#16";
		
		int i = id.indexOf("#")+1;
		String dAlias  = id.substring(i,id.indexOf("#",i));
		System.out.println(dAlias);
		
		int j = id.indexOf("#",i)+1;
		String kid  = id.substring(j,id.indexOf("#",j));
		System.out.println(kid);
		
		String index = id.substring(id.lastIndexOf("#")+1);
		System.out.println(index);
	}

	
}
