/*
 * Holds flow-control tokens in two concurrent maps keyed by dimension name. Each map points to a
 * TokenDimension that holds one DimensionalTokenList per keyword: allToken is filled from
 * configuration properties or LocalFlowCtrl beans, and allLocalToken only from the local-token
 * methods. initAllToken reads a priority map and a token-info map, stores the priority array and
 * then creates a list for each info entry through addTokens. The add, update and delete methods
 * create a dimension on first use and drop it when its last list is removed. As a TimerTask, run
 * calls checkRecover on every list in both maps, so the task must be scheduled for tokens to be
 * recovered.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.util.DimensionUtil;
import com.dc.esb.flowcontrol.impl.util.DimensionalAliasMng;
import com.dc.esb.flowcontrol.impl.util.KeyWordAliasMng;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.monitor.impls.beans.LocalFlowCtrl;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class TokenManager extends TimerTask{

    private static MyLog log = MyLogHelper.getFactory().getLog(TokenManager.class);

    //令牌的优先级
    private DimensionBean[] priority;
    /**
     * Filled only through setLocalTokenPriority; initAllToken sets priority but leaves this field
     * null.
     */
    private DimensionBean[] localpriority;

    // 所有令牌信息
    private Map<String, TokenDimension> allToken = new ConcurrentHashMap<String, TokenDimension>();

    //所有本地令牌信息
    private Map<String, TokenDimension> allLocalToken = new ConcurrentHashMap<String, TokenDimension>();

    /** 
     * 初始化令牌信息 
     * @param tokenConifg 
     * @param tokenCallbackTime 
	 */
     public void initAllToken(Map tokenConifg, long tokenCallbackTime) {
        //初始化令牌信息
    	if(tokenConifg==null){
			// A null config leaves the priority array and both token maps as they were.
			return ;
		}
        //初始化令牌优先级
        Map tokenPriority=(Map)tokenConifg.get(TokenKeywords.TOKEN_PRIORITY);
        // Only the values of the TOKEN_PRIORITY map are used, not its keys; the config must hold
        // that map, or the values() call throws.
        priority=DimensionUtil.cretaDimensionPriority(tokenPriority.values());
    	// The token info is cast to Properties and passed on as a Map; each of its values must
    	// itself be a Properties entry.
    	Properties tokenInfo=(Properties)tokenConifg.get(TokenKeywords.TOKEN_INFO);
        createToken(tokenInfo, tokenCallbackTime);
    }

    /** 
     * 设置令牌的优先级 
     * @param priority 
	 */
    public void setTokenPriority(DimensionBean[] priority) {
        this.priority=priority;
    }

    /** 
     * 设置本地令牌的优先级 
     * @param localpriority 
	 */
    public void setLocalTokenPriority(DimensionBean[] localpriority) {
        this.localpriority=localpriority;
    }

    /** 
     * 创建所有令牌
     * @param tokenInfo 
     * @param tokenCallbackTime 
	 */
    private void createToken(Map tokenInfo, long tokenCallbackTime) {
        // Each key names one token and is used only to look up that token's own Properties, which
        // must carry KEYWORD, DIMENSION and MAX.
        Iterator iterator = tokenInfo.keySet().iterator();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            Properties inProp=(Properties)tokenInfo.get(name);
            addTokens(tokenCallbackTime,inProp);
        }
    }

    /** 
     * 创建某个令牌 
     * @param tokenCallbackTime 
     * @param inProp 
	 */
    public synchronized void addTokens(long tokenCallbackTime, Properties inProp) {
    	// Synchronized so that the check-then-put on allToken for a new dimension cannot run
    	// alongside updateTokens or another addTokens call on this manager.
    	String keyword = inProp.getProperty(TokenKeywords.KEYWORD);
    	String dimension = inProp.getProperty(TokenKeywords.DIMENSION);
    	String max = inProp.getProperty("MAX");
    	int maxNum = 0;
    	// MAX must be an integer string: "50" gives maxNum 50, while a missing or non-numeric
    	// value throws NumberFormatException before anything is stored.
    	maxNum = Integer.parseInt(max);
    	TokenDimension dimensionMap = allToken.get(dimension);
    	if (dimensionMap == null) {
    		dimensionMap = new TokenDimension(dimension);
    		allToken.put(dimension, dimensionMap);
    	}
        // The period is built with empty-string defaults for any date fields that are missing.
        TokenPeriod period = createTokenPeriod(inProp);
    	dimensionMap.createTokenList(dimension, keyword, maxNum, tokenCallbackTime, period);
    }
    
    /**
     * Unlike addTokens, this does not create the dimension, so the dimension must already be in
     * allToken before the call.
     */
    public synchronized void updateTokens(long tokenCallbackTime, Properties inProp) {
    	String keyword = inProp.getProperty(TokenKeywords.KEYWORD);
    	String dimension = inProp.getProperty(TokenKeywords.DIMENSION);
        String max = inProp.getProperty("MAX");
    	int maxNum = 0;
    		maxNum = Integer.parseInt(max);
    	TokenDimension dimensionMap = allToken.get(dimension);
    	TokenPeriod period = createTokenPeriod(inProp);
    	dimensionMap.createTokenList(dimension, keyword, maxNum, tokenCallbackTime, period);
    }

    /** 
     * 创建某个令牌
     * @param localFlowCtrl 
     * @param tokenCallbackTime 
	 */
    public void addTokens(LocalFlowCtrl localFlowCtrl, long tokenCallbackTime) {
    	// Not synchronized, and it writes to allToken rather than allLocalToken, even though the
    	// bean is a local flow-control entry.
    	String dimension = localFlowCtrl.getDimension();
        TokenDimension dimensionMap = allToken.get(dimension);
        if (dimensionMap == null) {
            dimensionMap = new TokenDimension(dimension);
            allToken.put(dimension, dimensionMap);
        }
        // The period fields are copied straight from the bean, without the empty-string defaults
        // that createTokenPeriod applies.
        TokenPeriod period = new TokenPeriod();
        period.setMultiDate(localFlowCtrl.getInMultiDate());
        period.setDate(localFlowCtrl.getInDate());
        period.setWeek(localFlowCtrl.getInWeek());
        period.setMonth(localFlowCtrl.getInMonth());
        period.setYear(localFlowCtrl.getInYear());
        String total = localFlowCtrl.getTokenTotalQuantity();
        // The total quantity must be a numeric string; Integer.valueOf parses it, and the result
        // is unboxed to the int limit.
        dimensionMap.createTokenList(dimension, localFlowCtrl.getKeyword(), Integer.valueOf(total), 
        		tokenCallbackTime, period);
    }
    
    //修改本地令牌
    public synchronized void updateLocalTokens(LocalFlowCtrl localFlowCtrl, long tokenCallbackTime) {
    	// Both the dimension and the keyword must already exist in allLocalToken, because nothing
    	// is created here.
    	String dimension = localFlowCtrl.getDimension();
        TokenDimension dimensionMap = allLocalToken.get(dimension);
        DimensionalTokenList tokenList = dimensionMap.getTokenList(localFlowCtrl.getKeyword());
        // The list's existing TokenPeriod object is changed in place, so the new dates apply to it
        // even before createTokenList runs.
        TokenPeriod period = tokenList.getTokenPeriod();
        period.setMultiDate(localFlowCtrl.getInMultiDate());
        period.setDate(localFlowCtrl.getInDate());
        period.setWeek(localFlowCtrl.getInWeek());
        period.setMonth(localFlowCtrl.getInMonth());
        period.setYear(localFlowCtrl.getInYear());
        String total = localFlowCtrl.getTokenTotalQuantity();
        dimensionMap.createTokenList(dimension, localFlowCtrl.getKeyword(), Integer.valueOf(total), 
        		tokenCallbackTime, period);
    }
    
    //新增加本地令牌
    public void addLocalTokens(LocalFlowCtrl localFlowCtrl, long tokenCallbackTime) {
    	// This is the local counterpart of addTokens(LocalFlowCtrl): it targets allLocalToken and
    	// creates the dimension on first use.
    	String dimension = localFlowCtrl.getDimension();
    	TokenDimension dimensionMap = allLocalToken.get(dimension);
        if (dimensionMap == null) {
            dimensionMap = new TokenDimension(dimension);
            allLocalToken.put(dimension, dimensionMap);
        }
        TokenPeriod period = new TokenPeriod();
        period.setMultiDate(localFlowCtrl.getInMultiDate());
        period.setDate(localFlowCtrl.getInDate());
        period.setWeek(localFlowCtrl.getInWeek());
        period.setMonth(localFlowCtrl.getInMonth());
        period.setYear(localFlowCtrl.getInYear());
        String total = localFlowCtrl.getTokenTotalQuantity();
        dimensionMap.createTokenList(dimension, localFlowCtrl.getKeyword(), Integer.valueOf(total), tokenCallbackTime, period);
    }

    /** 
     * 删除某个令牌 
     * @param inProp 
	 */
    public void deleteTokens(Properties inProp) {
        // Removes one keyword's list, then drops the dimension once it holds no lists, so that
        // empty dimensions do not stay in the map.
        String dimension = inProp.getProperty(TokenKeywords.DIMENSION);
        String keyword = inProp.getProperty(TokenKeywords.KEYWORD);
        TokenDimension dimensionMap = allToken.get(dimension);
        if(dimensionMap!=null){
            dimensionMap.removeTokenList(keyword);
            if (dimensionMap.getAllTokenDimension().size() == 0) {
                allToken.remove(dimension);
            }
        }
    }

    /**
     * Drops the whole dimension from allToken. Unlike deleteDimension and clearToken, it does not
     * touch the alias managers; the lookup before the remove only checks that the dimension is
     * present.
     */
    public void deleteAllTokens(Properties inProp) {
        String dimension = inProp.getProperty(TokenKeywords.DIMENSION);
        TokenDimension dimensionMap=allToken.get(dimension);
        if(dimensionMap!=null){
            allToken.remove(dimension);
            
        }
    }  

    /** 
     * 清除所有令牌维度信息
	 */
    public void clearToken(){
        // For each dimension, first removes its aliases from DimensionalAliasMng and
        // KeyWordAliasMng and empties its lists, then clears allToken. allLocalToken is left
        // untouched.
        Set<Map.Entry<String, TokenDimension>> entrySet = allToken.entrySet();
        for (Map.Entry<String, TokenDimension> entry : entrySet) {
            TokenDimension dimension = entry.getValue();
            DimensionalAliasMng.deleteName(dimension.getDimensionType());
            KeyWordAliasMng.deletedDimensional(dimension.getDimensionType());
            Map<String, DimensionalTokenList> allDimensional = dimension.getAllTokenDimension();
            allDimensional.clear();
        }
        allToken.clear();
    }
    
    /**
     * Has the same effect as deleteTokens(Properties), but takes the dimension and keyword
     * directly.
     */
    public void deleteTokens(String dimension, String keyword) {
        TokenDimension dimensionMap = allToken.get(dimension);
    	if(dimensionMap!=null){
    		dimensionMap.removeTokenList(keyword);
    		//维度下已无令牌时删除该维度
    		if (dimensionMap.getAllTokenDimension().size() == 0) {
                allToken.remove(dimension);
            }
    	}
    }
    
    /**
     * Applies the same empty-dimension cleanup as deleteTokens, but to allLocalToken.
     */
    public void deleteLocalTokens(String dimension, String keyword) {
        TokenDimension dimensionMap = allLocalToken.get(dimension);
    	if(dimensionMap!=null){
    		dimensionMap.removeTokenList(keyword);
    		//维度下已无令牌时删除该维度
    		if (dimensionMap.getAllTokenDimension().size() == 0) {
    			allLocalToken.remove(dimension);
            }
    	}
    }

    /** 
     * 删除某个维度的所有令牌
     * @param dimension 
	 */
    public void deleteDimension(String dimension){
        // The dimension must be present: remove returns null for an unknown name, and the next
        // line then throws. Only DimensionalAliasMng is updated here, not KeyWordAliasMng.
        TokenDimension tokenDimension = allToken.remove(dimension);
        DimensionalAliasMng.deleteName(tokenDimension.getDimensionType());
        tokenDimension.clearTokens();
        log.info("下发删除关联令牌的维度："+dimension);
    }

    /** 
     * 创建令牌周期 
     * @param inProp 
     * @return 
	 */
    private TokenPeriod createTokenPeriod(Properties inProp) {
        // A missing key becomes "", so a period built by this method never holds null. For
        // example, a token with only WEEK set gets "" for its date, month, year and multi-date
        // fields.
        String inMultiDate = inProp.getProperty(TokenKeywords.MULTI_DATE)==null? "" : inProp.getProperty(TokenKeywords.MULTI_DATE);
        String inDate = inProp.getProperty(TokenKeywords.DATE)==null?"":inProp.getProperty(TokenKeywords.DATE);
        String inWeek = inProp.getProperty(TokenKeywords.WEEK)==null?"":inProp.getProperty(TokenKeywords.WEEK);
        String inMonth = inProp.getProperty(TokenKeywords.MONTH)==null?"":inProp.getProperty(TokenKeywords.MONTH);
        String inYear = inProp.getProperty(TokenKeywords.YEAR)==null?"":inProp.getProperty(TokenKeywords.YEAR);
        TokenPeriod tokenPeriod = new TokenPeriod();
        tokenPeriod.setMultiDate(inMultiDate);
        tokenPeriod.setDate(inDate);
        tokenPeriod.setWeek(inWeek);
        tokenPeriod.setMonth(inMonth);
        tokenPeriod.setYear(inYear);
        return tokenPeriod;
    }
    /** 
     * 得到令牌的优先级 
     * @return 
	 */
    public DimensionBean[] getTokenPriority() {
        return priority;
    }

    /** 
     * 获得本地令牌的优先级 
     * @return 
	 */
    public DimensionBean[] getLocalTokenPriority() {
        return localpriority;
    }

    /**
     * Reads allToken without locking, while getLocalTokenDimension below is synchronized.
     */
    public TokenDimension getTokenDimension(String dimensionName) {
        return allToken.get(dimensionName);
    }
    
    public synchronized TokenDimension getLocalTokenDimension(String dimensionName) {
    	return allLocalToken.get(dimensionName);
    }

	/** 
	 * 定时检查并恢复令牌
	 */
	@Override
	public void run() {
		// Iterating a ConcurrentHashMap entry set is weakly consistent, so dimensions added or
		// removed during a run do not stop the outer loop.
		Set<Map.Entry<String, TokenDimension>> entrySet = allToken.entrySet();
        for (Map.Entry<String, TokenDimension> entry : entrySet) {
        	TokenDimension dimension = entry.getValue();
        	Map<String, DimensionalTokenList> allDimensional = dimension.getAllTokenDimension();
        	Set<Map.Entry<String, DimensionalTokenList>> dimenSet = allDimensional.entrySet();
        	for(Map.Entry<String, DimensionalTokenList> dimenEntry : dimenSet) {
        		DimensionalTokenList dimenList = dimenEntry.getValue();
        		dimenList.checkRecover();
        	}
        }
        
        // Local tokens are recovered on the same tick, after the configured ones.
        Set<Map.Entry<String, TokenDimension>> entrySet1 = allLocalToken.entrySet();
		 for (Map.Entry<String, TokenDimension> entry : entrySet1) {
	        	TokenDimension dimension = entry.getValue();
	        	Map<String, DimensionalTokenList> allDimensional = dimension.getAllTokenDimension();
	        	Set<Map.Entry<String, DimensionalTokenList>> dimenSet = allDimensional.entrySet();
	        	for(Map.Entry<String, DimensionalTokenList> dimenEntry : dimenSet) {
	        		DimensionalTokenList dimenList = dimenEntry.getValue();
	        		dimenList.checkRecover();
	        	}
	        }
	}

	/**
	 * Returns the live map rather than a copy, so callers' changes act directly on this manager's
	 * tokens.
	 */
	public Map<String, TokenDimension> getAllTokens() {
	    return allToken;
    }
	
	public Map<String, TokenDimension> getAllLocalTokens() {
	    return allLocalToken;
    }
}
