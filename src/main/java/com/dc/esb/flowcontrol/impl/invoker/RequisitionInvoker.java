/*
 * Hands out a free token unless the requested service is flagged as faulty. If the service has a
 * fault flag other than "0", the reply is MESSAGE "service trouble" and the token container is not
 * touched. Otherwise the result of getFreeToken goes back as TOKENID. When that result is null,
 * the reply is MESSAGE "don't have free token".
 */
package com.dc.esb.flowcontrol.impl.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.ESBFaultProvInfos;
import com.dc.esb.flowcontrol.impl.MultiDimensionalTokenContainer;
import com.dc.esb.flowcontrol.impl.TokenServerContainerFactory;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.ITokenDispatchInvoker;

import java.util.Properties;

public class RequisitionInvoker implements ITokenDispatchInvoker {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			RestoreInvoker.class);

	@Override
	public Properties invoke(Properties properties) {
		if (log.isDebugEnabled()) {
			log.debug("the quest value is : " + properties);
		}
		MultiDimensionalTokenContainer container = TokenServerContainerFactory
				.getInstance().getTokenServerContainer();
		String serviceID = properties.getProperty("immuneServiceid");
		
		if(ESBFaultProvInfos.containsKey(serviceID)) {
		    String value = ESBFaultProvInfos.getFaultFlag(serviceID);
		    if(!"0".equals(value)) {
		        return errorMsgToProp("service trouble", null);
		    }
		}
		String tokenID = container.getFreeToken(properties);
		Properties prop = new Properties();
		if (tokenID == null) {
			prop.setProperty(TokenKeywords.MESSAGE,
					"don't have free token");
			return prop;
		} else {
			prop.setProperty(TokenKeywords.TOKENID, tokenID);
		}
		return prop;
	}
	
	
/**
 * Sets only the arguments that are not null, so a null errorMsg leaves ERRORMESSAGE absent rather
 * than empty.
 */
private Properties errorMsgToProp(String msg, String errorMsg) {
        
        Properties prop = new Properties();
        if(msg != null) {
            prop.setProperty(TokenKeywords.MESSAGE, msg);
        }
        
        if(errorMsg != null) {
            prop.setProperty(TokenKeywords.ERRORMESSAGE, errorMsg);
        }
        
        return prop;
    }
}
