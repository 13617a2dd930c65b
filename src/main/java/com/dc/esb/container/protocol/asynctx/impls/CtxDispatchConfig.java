/*
 * Loads the queue settings used for Context caching once, from protocol/context_dispatch.xml under
 * the install root. getConfig builds the single instance lazily under a class lock. If the file is
 * missing, the constructor logs an error and leaves the settings empty. Parsing reads the root's
 * sendSessionCount and recvSessionCount attributes. The <local> element becomes the put target,
 * using the send count, and also the first get target, using the receive count. Each <remote>
 * element is then appended as a further get target.
 */
package com.dc.esb.container.protocol.asynctx.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * context分发配置。
 * 来自安装目录下的protocol/context_dispatch.xml。
 */
public class CtxDispatchConfig
{
	/**
	 * Assigned only inside the synchronized block in getConfig.
	 */
	private static CtxDispatchConfig config = null;
	private static final MyLog log = MyLogHelper.getFactory().getLog(CtxDispatchConfig.class);
    
	private String filename = "context_dispatch.xml";
	private List<CtxDispatchInfo> gets = new ArrayList<CtxDispatchInfo>();
	/**
	 * Stays null when the file is missing or parsing stops before the local node is converted.
	 */
	private CtxDispatchInfo put = null;
	
	
	/**
	 * 获取配置
	 * 
	 * @return
	 */
	public static CtxDispatchConfig getConfig()
	{
		synchronized (CtxDispatchConfig.class)
		{
			if (config == null)
				config = new CtxDispatchConfig();
		}
		return config;
	}
	
	
	private CtxDispatchConfig()
	{
		File f = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "protocol/" + filename);
		if (!f.exists() || !f.isFile())
		{
			log.error("Can not find file: "+f);
			return;
		}
		parseFile(f);
	}
	
	/**
	 * 解析XML文件
	 * @param f
	 */
	private void parseFile(File f)
	{
		SAXReader sr = new SAXReader();
		//不解析外部实体
		sr.setEntityResolver(new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId)
			{
				// Returning an empty source for every entity stops the reader from fetching
				// external DTDs or entities.
				return new InputSource(new StringReader(""));
			}
		});
		try {
			Document doc = sr.read(f);
			Element root = doc.getRootElement();
			if(log.isDebugEnabled())
				log.debug("Parse context_dispatch.xml:\n" + doc.asXML());
			
			try
			{
				// A missing attribute or a non-numeric value throws here, so none of the targets
				// below are recorded.
				int sendSessionCount = Integer.parseInt(root.selectSingleNode("@sendSessionCount").getText());
				int recvSessionCount = Integer.parseInt(root.selectSingleNode("@recvSessionCount").getText());
				List<Node> remoteNodes = root.selectNodes("remote");
				Node localNode = root.selectSingleNode("local");
				
				this.put = parseNode(localNode, sendSessionCount);
				
				// The local queue is also the first get target, ahead of any remote ones.
				this.gets.add(parseNode(localNode, recvSessionCount));
				
				if(remoteNodes != null)
					for(Node n : remoteNodes)
						this.gets.add(parseNode(n, recvSessionCount));
			}
			catch(Exception e)
			{
			}
            
		} catch (Exception e) {
			if(log.isWarnEnabled())
				log.warn(e);
		}
	}
	
	/**
	 * 将一个<local>或<remote>标签的配置转成CtxDispatchInfo对象。
	 * @param n
	 * @return
	 */
	private CtxDispatchInfo parseNode(Node n, int scount)
	{
		// Each node must have ProviderURL and QueueName children; the session count comes from
		// whichever root attribute the caller chose.
		String providerURL = n.selectSingleNode("ProviderURL").getText();
		String queueName = n.selectSingleNode("QueueName").getText();
		return new CtxDispatchInfo(providerURL, queueName, scount);
	}


	/**
	 * 获取哪些地方需要获取Context。
	 * @return
	 */
	public List<CtxDispatchInfo> getGetInfo()
	{
		return this.gets;
	}


	/**
	 * 获取把Context存到哪取。
	 * @return
	 */
	public CtxDispatchInfo getPutInfo()
	{
		return this.put;
	}
}
