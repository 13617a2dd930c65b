/*
 * Holds the token lists of one dimension type, keyed by keyword in a ConcurrentHashMap.
 * createTokenList replaces any list already stored under the same keyword and returns the new one.
 * getTokenList returns null for a null, empty or unknown keyword, which the container takes as the
 * cue to try its catch-all list. Removing a list or clearing all of them also asks KeyWordAliasMng
 * to delete the matching keyword aliases for this dimension type.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.util.KeyWordAliasMng;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * 功能描述 : 令牌维度<br/>
 */
public class TokenDimension {

	private static MyLog log = MyLogHelper.getFactory().getLog(TokenDimension.class);
	
	private String dimensionType;
	
	private Map<String, DimensionalTokenList> dimensionTokensMap = new ConcurrentHashMap<String, DimensionalTokenList>();
	
	public TokenDimension(String dimensionType){
		this.dimensionType = dimensionType;
	}
	
	public synchronized DimensionalTokenList createTokenList(String dimension,String keyWords,int maxNum,long callback,TokenPeriod period) {
		DimensionalTokenList tokenList = new DimensionalTokenList(dimension,keyWords,maxNum,callback,period);
		dimensionTokensMap.put(keyWords, tokenList);
		return tokenList;
	}

	/**
	 * <li>方法名称：getTokenList
	 * <li>方法描述：请求令牌时，根据维度名称获取该维度对应的keywords
	 * <li> @param keywords
	 * <li>参数： @return
	 * <li>返回类型 DimensionalTokenList
	 */
	public synchronized DimensionalTokenList getTokenList(String keyWords) {
		log.info("根据维度名称获取该维度对应的keywords : "+keyWords);
		// StringUtils.isEmpty is true for null and "", and ConcurrentHashMap.get(null) would throw
		// a NullPointerException, so this check also guards the lookup.
		if(StringUtils.isEmpty(keyWords)){
			return null;
		}
		return dimensionTokensMap.get(keyWords);
	}

	/**
	 * <li>方法名称：removeTokenList
	 * <li>方法描述：删除
	 * <li>参数： @param keywords
	 * <li>参数： @return
	 * <li>返回类型 boolean
	 */
	public boolean removeTokenList(String keyWords) {
		// 删除容器缓存
		DimensionalTokenList tokenList = dimensionTokensMap.remove(keyWords);
		// 别名逻辑删除
		if (tokenList != null){
			// Aliases are deleted only when a list was actually removed; the method then returns
			// true.
			KeyWordAliasMng.deleteName(dimensionType, keyWords);
			return true;
		}
		return false;
	}

	public String getDimensionType() {
		return dimensionType;
	}

	public Map<String, DimensionalTokenList> getAllTokenDimension() {
		// Returns the live map itself, so changes made by callers affect this dimension.
		return dimensionTokensMap;
	}

	public void clearTokens(){
		dimensionTokensMap.clear();
		
		KeyWordAliasMng.deletedDimensional(dimensionType);
	}
}
