/*
 * Lazily creates one shared factory that picks an IKeyStore implementation on first use and
 * forwards node-ID lookups to it. The implementation class name comes from the key keystoryfacotry
 * in keystorefactory.properties. Any failure while reading that file or instantiating the class
 * falls back to the nested default.
 */
package com.dc.esb.security.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.Properties;

public class KeyStoreFactory 
{

	private static final MyLog log = MyLogHelper.getFactory().getLog(KeyStoreFactory.class);

	/**
	 * 实现
	 */
	private IKeyStore impls;
	/**
	 * 配置文件中实现类名的属性键
	 */
	public  static final String KEY_STORE_FACTORY = "keystoryfacotry";
	/** 
	 * 实例
	 */
	private static KeyStoreFactory instance;
	
	/**
	 * 私有实例化
	 */
	private KeyStoreFactory()
	{
		if(impls==null)
		{
			impls=loadImpls();
		}
	}
	
	/**
	 * 获取本地结点编号
	 */
	public String getLocalNodeID()
	{
		return impls.getLocalNodeID();
	}
	
	/**
	 * 单实例
	 */
	public static KeyStoreFactory getInstance()
	{
		if(instance==null)
		{
			instance=new KeyStoreFactory();
		}
		return instance;
	}
	
	/**
	 * 加载实现
	 */
	private IKeyStore loadImpls()
	{
		try
		{
			Properties pro = new Properties();
			// With no leading slash, the resource name resolves relative to this class's package.
			// A missing file gives a null stream, so load throws and control reaches the default
			// branch.
			pro.load(getClass().getResourceAsStream("keystorefactory.properties"));
			if (pro.getProperty(KEY_STORE_FACTORY) != null)
			{
				impls = (IKeyStore)Class.forName(pro.getProperty(KEY_STORE_FACTORY)).newInstance();
			}

		} catch (Throwable th)
		{
			if(log.isInfoEnabled()){
				log.info("Use Defaul KeyStore Facory!");
			}
			impls=new KeyStore();
		}
		return impls;
	}
	
	/**
	 *  默认实现,节点号为空串
	 *
	 */
	class KeyStore implements IKeyStore{
		public String getLocalNodeID() {
			return "";
		}
		
	}
	
}
