/*
 * Returns a previously issued token to the shared token container and always replies MESSAGE
 * "success". The token named by TOKENID is restored among the local tokens when the request's
 * ISCLIENT value equals the ISCLIENT key name itself. Otherwise, including when ISCLIENT is
 * absent, it is restored among the server tokens.
 */
package com.dc.esb.flowcontrol.impl.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.MultiDimensionalTokenContainer;
import com.dc.esb.flowcontrol.impl.TokenServerContainerFactory;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.ITokenDispatchInvoker;

import java.util.Properties;

public class RestoreInvoker implements ITokenDispatchInvoker {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			RestoreInvoker.class);

	@Override
	public Properties invoke(Properties properties) {
		if (log.isDebugEnabled()) {
			log.debug("restore token the quest value is : " + properties);
		}
		MultiDimensionalTokenContainer container = TokenServerContainerFactory
				.getInstance().getTokenServerContainer();
		String tokenID = properties.getProperty(TokenKeywords.TOKENID);
		String isclient = properties.getProperty(TokenKeywords.ISCLIENT);
		if(isclient!=null&&TokenKeywords.ISCLIENT.equals(isclient)){
			container.restoreLocalTokens(tokenID);
		}else{
			container.restoreTokens(tokenID);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("restore token end");
		}
		Properties prop = new Properties();
		prop.put(TokenKeywords.MESSAGE, "success");
		return prop;
	}
}
