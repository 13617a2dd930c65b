/*
 * Exposes a fixed build time and build number as constants through static getters, so changing
 * either needs a recompile.
 */
package com.dc.esb.product.version;

/**
 * 构建号
 */
public class BuildVersion {

	private static final long buildTime = 1395655363656L;

	private static final int BUILD_NUMBER = 20110624;

	/**
	 * 取得构建时间
	 * 
	 * @return 构建时间
	 */
	public final static long getBuildTime() {
		return buildTime;
	}

	/**
	 * 取得构建号
	 * 
	 * @return 构建号
	 */
	public final static int getBuildNumber() {
		return BUILD_NUMBER;
	}
	
}
