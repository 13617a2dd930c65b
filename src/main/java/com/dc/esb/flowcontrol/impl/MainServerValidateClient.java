/*
 * Timer task that decides whether this flow-control server is primary or backup. Each run opens a
 * socket client to the configured remote peer and sends a validation request carrying this
 * server's admin flag and startup time. The peer's answer is recorded in TokenServerConfig; a
 * connection failure or a read timeout makes this server primary. The result is then combined with
 * the isAdminServer ESB property to set TokenKeywords.ISDEFAULTMAINSERVER. As primary, the server
 * also refreshes the AdminServ client config unless esb.management turns that off.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.client.SocketClientConfig;
import com.dc.esb.flowcontrol.impl.client.SocketClientImp;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.ITokenSocketClient;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IESBConfig;

import java.util.Properties;
import java.util.TimerTask;

/**
 * <p>
 * Description:<br>
 *  流控服务器主备确认
 * <p>
 */

public class MainServerValidateClient extends TimerTask{
    private MyLog log = MyLogHelper.getFactory().getLog(MainServerValidateClient.class);
    private ITokenSocketClient client = null;
    
    public MainServerValidateClient() {
    	
    }  
    
    public void run() {
    	// A new client is built on every run, so each run connects afresh and closes the
    	// connection at the end.
    	client = new SocketClientImp(
                new SocketClientConfig(TokenServerConfig.getConfig().getremoteIP(),
                    TokenServerConfig.getConfig().getRemotePort()));
        //1:主备校验
        Properties props=new Properties();
        props.put(TokenKeywords.PROCESSTYPE, TokenKeywords.MAINSERVERVALIDATEPRO);        
        props.put(TokenKeywords.ISADMINSERVER, 
        		String.valueOf(TokenServerConfig.getConfig().isAdminServer()));
        String startTime = TokenServerConfig.getConfig().getStartupTime();
        props.put(TokenKeywords.STARTUPTIME, startTime);
        Properties responseProps = null; 
        
        // In single-server mode nothing is sent, responseProps stays null, and the current admin
        // flag is kept.
        if (TokenServerConfig.getConfig().useRemoteHost()) {
        	if (log.isDebugEnabled()) {
            	log.debug("开始主备流控服务器确认...");
            }
        	try {
                if (client.isConnected()) {
                	responseProps = client.send(props);
                } else {
                	// Closing before reconnecting drops any stale connection.
                	client.close();
                	client.getConnection();
                	responseProps = client.send(props);
                }
			} catch (Throwable t) {
				if (log.isErrorEnabled()) {
					log.error("主备确认Socket链接失败 java.net.ConnectException:拒接链接");
				}
				client.close();
				TokenServerConfig.getConfig().setIsAdminServer(true);
			}
        } else {
        	if (log.isDebugEnabled()) {
            	log.debug("配置为单流控服务器模式，不需进行主备确认操作！")
        	;}
        }
		
        if (responseProps != null) {
        	// A timeout reply counts as no reachable peer, so this server takes the primary role.
        	if ("client socket read timeout".equals(responseProps.getProperty("MESSAGE"))){
        		TokenServerConfig.getConfig().setIsAdminServer(true);
        	}else {
	        	String isAdminServer = responseProps.getProperty(TokenKeywords.ISADMINSERVER);
	        	// A missing header parses to false, which makes this server the backup.
	        	TokenServerConfig.getConfig().setIsAdminServer(Boolean.parseBoolean(isAdminServer));
        	}
        }
        // 主备确认后，根据esb.management决定是否回调AdminServ更新服务名称
		IESBConfig esbconfig = ESBConfig.getConfig();
		String isAdmin = esbconfig.getProperty("isAdminServer");
		
		// Outcome: primary with isAdminServer=true gives ISMAIN, and primary with any other value
		// gives NOTMAIN; as backup both cases are reversed.
		if (TokenServerConfig.getConfig().isAdminServer()) {

			if ("true".equalsIgnoreCase(isAdmin)) {
				TokenKeywords.ISDEFAULTMAINSERVER = TokenKeywords.ISMAIN;
			} else {
				TokenKeywords.ISDEFAULTMAINSERVER = TokenKeywords.NOTMAIN;
			}

			if (log.isDebugEnabled()) {
				log.debug("主备流控控制器确认后，更新AdminServ的服务名称开始");
			}
			String esbmanagement = ESBConfig.getConfig().getProperty(
					"esb.management");
			// An unset or empty esb.management counts as true, so the update runs unless the
			// property holds some other value.
			if (esbmanagement == null || "".equals(esbmanagement)) {
				esbmanagement = "true";
			}
			if (esbmanagement.equalsIgnoreCase("true")) {
				FlowControlServNameUpdate.updateTokenServName();
			}

			if (log.isDebugEnabled()) {
				log.debug("主备流控控制器确认后，更新AdminServ的服务名称结束");
			}
		} else {
			if ("true".equalsIgnoreCase(isAdmin)) {
				TokenKeywords.ISDEFAULTMAINSERVER = TokenKeywords.NOTMAIN;
			} else {
				TokenKeywords.ISDEFAULTMAINSERVER = TokenKeywords.ISMAIN;
			}
		}
        client.close();
    }
      
    /**
     * Closes the client from the latest run; any failure, including a client never created, is
     * only logged.
     */
    public void close(){
    	try {
			client.close();
		} catch (Throwable t) {
			if (log.isErrorEnabled()) {
				log.error("MainServerValidateClient close exception", t);
			}
		}
    }
}
