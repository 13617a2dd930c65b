/*
 * gen builds metadata from a trade struct and a service struct, given several path arguments. The
 * getters return provider input, provider output and service struct strings for an ID and level.
 * The separators are the ASCII and the full-width colon.
 */
package com.dc.esb.exceltometadata.interfaces.metaman.excel;

import java.io.IOException;

public interface IMetaStructGenerator {

	final static char EN_VALUEPAR_SEPR = ':';
	final static char CH_VALUEPAR_SEPR = '：';

	/**
	 * 由交易结构与服务结构产生元数据信息
	 * @param tpg 交易结构
	 * @param svr 服务结构
	 * @throws IOException 当元数据生成异常时抛出该异常
	 */
	void gen( IStruct tpg, IStruct svr, String basePath, String appPath, String msgPath,
			 String pipInPath, String pipOutPath, String metaPath) throws IOException;

	String getProviderInputMetaStruct(String Id, String level);

	String getProviderOutputMetaStruct(String Id, String level);

	String getServiceMetaStruct(String Id, String level);

}
