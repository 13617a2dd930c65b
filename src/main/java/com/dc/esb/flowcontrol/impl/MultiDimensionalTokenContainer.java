/*
 * Acquires one token per available dimension, in the token manager's priority order, for a request
 * described by a Properties map, and returns the token IDs joined with '&'. Client mode (property
 * "isclient" equal to "isclient") reads the priority list and dimensions from the manager's local
 * set; any other value uses the shared set. If a matched list fails its service-period check or
 * has no free token, the loop stops, the tokens already taken are handed back through the matching
 * restore method, and null is returned. Restoring rebuilds each token from its ID with
 * TokenBeanImp, so IDs must keep the format that constructor parses.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.flowcontrol.interfaces.ITokenBean;

import java.util.Date;
import java.util.Properties;

/**
 * <li>文件名称: MultiDimensionalTokenContainer.java
 * <li>文件描述: 令牌容器
 */
public class MultiDimensionalTokenContainer {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			MultiDimensionalTokenContainer.class);

	// 令牌管理器
	private TokenManager tokenManager;

	public MultiDimensionalTokenContainer(TokenManager tokenManager) {
		this.tokenManager = tokenManager;
	}

	/**
	 * 
	 * <li>方法名称：getFreeToken
	 * <li>方法描述：按维度优先级逐个申请令牌，任一维度失败则归还已申请的令牌
	 * <li>参数： @param prop
	 * <li>参数： @return 以&拼接的令牌ID，失败时为null
	 * <li>返回类型 String
	 */
	public String getFreeToken(Properties prop) {
		// Starts true, so a request where no dimension applies (null priority, none available, no
		// matching list) succeeds and returns an empty string.
		boolean success = true;
		String cluster = prop.getProperty("Cluster");
		String isclient=prop.getProperty("isclient");
		DimensionBean[] priority = null;
		if (isclient != null && "isclient".equals(isclient)) {
			priority = tokenManager.getLocalTokenPriority();
		} else {
			priority = tokenManager.getTokenPriority();
		}
		
		StringBuilder builder = new StringBuilder();
		if(priority != null){
			for (DimensionBean dimensionBean : priority) {
				
				if (dimensionBean.isAvailable()) {
					
					String dimensionName = dimensionBean.getName();
					
					TokenDimension dimension = null;
					if (isclient != null && "isclient".equals(isclient)) {
						dimension = tokenManager.getLocalTokenDimension(dimensionName);
					} else {
						dimension = tokenManager.getTokenDimension(dimensionName);
					}
					
					if (dimension == null) {
						log.warn(" Can not find TokenDimension : " + dimensionBean);
					} else {
						//取业务下面的例如服务配置endsys(下面的real name 等配置)
						String key = prop.getProperty(dimensionName);
						// The request's value for the dimension name selects the list; when it is
						// missing or unknown (getTokenList returns null for null or empty keys)
						// the dimension's catch-all list is tried, e.g. dimension "ip" falls back
						// to key "#all#ip".
						DimensionalTokenList tokenList = dimension.getTokenList(key);
						if (tokenList == null) {
							tokenList=dimension.getTokenList("#all#"+dimensionName);
						} 
						// A dimension with no matching list is only warned about and skipped; it
						// does not fail the request.
						if (tokenList == null) {
							log.warn("TokenDimension "
									+ dimension.getDimensionType() + " : Can not find TokenList by keywords [" + key + "]");
						}else{// 获取令牌
							ServicePeriod period=tokenList.getPeriod();
							
							// A period that does not validate at the current time fails the whole
							// request, just like running out of tokens.
							if(period!=null && !period.validate(new Date())){
								log.error("服务["+key+"]有效期验证失败！");
								success=false;
								break;
							}
							
							ITokenBean token = tokenList.getFreeToken(cluster);
							if(token == null){// 没有获取成功，退出循环
								log.error("TokenDimension ["+dimension.getDimensionType()
										+"] TokenList [" + key + "]: No tokens !");
								success = false;
								break;
							}else {
								// 将令牌保存，最后拼接
								log.debug("获取到的令牌: " + token.toString() + " " + tokenList);
								builder.append(token.getTokenID()).append("&");
							}
						}
					}
					
				}
			}
		}
		
		
		// Drops the trailing separator, e.g. "a&b&" becomes "a&b".
		if (builder.length() > 0){
			builder.deleteCharAt(builder.length()-1);
		}
		
		String tokens = builder.toString();
		
		if (success) {
			log.debug("获取令牌成功! tokenId = " + tokens);
			return tokens;
		} else {
			log.debug("获取令牌失败,归还已经申请到的令牌! tokenId = " + tokens);
			
			// Empty when the very first matched dimension failed, so there is nothing to give
			// back.
			if (tokens.length() > 0){
				// Restored through the local dimensions in client mode, otherwise through the
				// shared ones.
				if (isclient != null && "isclient".equals(isclient)) {
					restoreLocalTokens(tokens);
				} else {
					restoreTokens(tokens);
				}
			}
		}
		// Reached only on failure.
		return null;
	}

	/**
	 * <li>方法名称：restoreTokens
	 * <li>方法描述：归还令牌
	 * <li> @param tokensID 所有需要归还的令牌ID
	 * <li>返回类型 void
	 */
	public void restoreTokens(String tokensID) {
		// Empty pieces from split, e.g. "a&&b" giving "a", "" and "b", are skipped by the length
		// check below.
		String[] tokenIdArr = tokensID.split("&");
		for (String tokenid : tokenIdArr) {
			if (null != tokenid && tokenid.length() > 0) {
				// The bean is rebuilt from the ID alone; dimension and keyword names come from the
				// alias lookup in its constructor and pick the list the token is returned to.
				ITokenBean tokenBean = new TokenBeanImp(tokenid);
				String dimension = tokenBean.getDimensionName();
				String key = tokenBean.getKeyWords();
				TokenDimension tokenDimension = null;
				if(dimension != null){
					tokenDimension=tokenManager.getTokenDimension(dimension);
				}
				if (tokenDimension != null) {
					DimensionalTokenList tokenList = tokenDimension.getTokenList(key);
                    log.debug("开始归还令牌 : " +tokenList);
					tokenList.restoreToken(tokenBean);
					log.debug("令牌归还完毕 : " +tokenList);
				} else {
					log.warn("Can not find dimension :" + dimension);
				}
			}
		}
	}
	
	/**
	 * <li>方法名称：restoreLocalTokens
	 * <li>方法描述：本机模式归还令牌
	 * <li> @param tokensID 所有需要归还的令牌ID
	 * <li>返回类型 void
	 */
	public void restoreLocalTokens(String tokensID) {
		// Same steps as restoreTokens, but the dimension is resolved among the manager's local
		// dimensions.
		String[] tokenIdArr = tokensID.split("&");
		for (String tokenid : tokenIdArr) {
			if (null != tokenid && tokenid.length() > 0) {
				ITokenBean tokenBean = new TokenBeanImp(tokenid);
				String dimension = tokenBean.getDimensionName();
				String key = tokenBean.getKeyWords();
				TokenDimension tokenDimension = tokenManager.getLocalTokenDimension(dimension);
				if (tokenDimension != null) {
					DimensionalTokenList tokenList = tokenDimension.getTokenList(key);
                    log.debug("开始归还令牌 : " +tokenList);
					tokenList.restoreToken(tokenBean);
					log.debug("令牌归还完毕 : " +tokenList);
				} else {
					log.warn("Can not find dimension :" + dimension);
				}
			}
		}
	}


	public TokenManager getTokenManager() {
		return tokenManager;
	}

}
