/*
 * Performs one synchronous LDAP operation per send call through JNDI. send takes the request Map
 * from the context and builds an environment from the common config, the optional username and
 * password, and every advanced parameter. It then either only binds, for an authentic request, or
 * opens a context and hands it to the handler that operateType selects. The isStarted flag, set by
 * start and cleared by stop, gates send; receive always returns null.
 */
package com.dc.esb.container.protocol.ldap.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ldap.LDAPBaseConfig;
import com.dc.esb.container.protocol.ldap.LDAPProtocolConfig;
import com.dc.esb.container.protocol.ldap.writer.ILDAPDataHandler;
import com.dc.esb.container.protocol.ldap.writer.LDAPDataHandlerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * 同步
 */
public class SynLDAPConsumerProxy implements ConnectorProxy {

	private static final MyLog log = MyLogHelper.getFactory().getLog(SynLDAPConsumerProxy.class);
	
	private LDAPProtocolConfig config;
	
	private boolean isStarted = false;
	
	public SynLDAPConsumerProxy(IClientConnector ldapClientConnector)
	{
		// The config is captured once here, so later setConfig calls on the connector do not reach
		// this proxy.
		this.config = (LDAPProtocolConfig) ldapClientConnector.getConfig();
	}
	
	@Override
    public boolean isStarted() {
		return this.isStarted;
	}

	@Override
    public Object receive(IBaseContext context) throws IOException {
		return null;
	}

	@Override
    public Object send(IBaseContext context) throws IOException {
		if (!this.isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			// The error code is recorded on the context before throwing, so the caller can report
			// it.
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		Object obj = ContextDataHelper.drawOriginalObject(context);
		if(obj instanceof Map)
		{
			Map request = (Map)obj;
			
			// authentic performs only a bind; any other value, null included, goes to
			// LDAPDataHandlerFactory.
			String operateType = (String)request.get("operateType");
			
			LDAPBaseConfig commonConfig = config.getCommonConfig();
			// Hashtable rejects null values, so a null factory, uri or authentication, as left
			// when asynchronous mode skipped the common section, throws NullPointerException here.
			Hashtable env = new Hashtable<>();
			env.put("java.naming.factory.initial", commonConfig.getFactory());
			env.put("java.naming.provider.url", commonConfig.getUri());
			env.put("java.naming.security.authentication", commonConfig.getAuthentication());
			if (request.get("username") != null) {
				env.put("java.naming.security.principal", request.get("username"));
			}
			if (request.get("password") != null) {
				env.put("java.naming.security.credentials", request.get("password"));
			}
			
			// Advanced parameters are added last, so they override same-named entries set above,
			// such as the provider URL or credentials.
			Properties prop = config.getAdvanced();
			Iterator<Map.Entry<Object, Object>> it = prop.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<Object, Object> entry = it.next();
				env.put(entry.getKey(), entry.getValue());
				if(log.isDebugEnabled()){
					log.debug("增加高级参数"+entry.getKey() + "=" + entry.getValue() + "完成");
				}
			}
			InitialDirContext ctx = null;
			Map<String, Object> response;
			if("authentic".equalsIgnoreCase(operateType))
			{
				// Turns off pooling for this context, so the bind runs on its own connection
				// rather than a pooled one.
				env.put("com.sun.jndi.ldap.connect.pool", "false");//关闭连接池
				response = new HashMap<>();
				// An empty password is refused before connecting, because an LDAP simple bind with
				// an empty password is treated as an unauthenticated bind and can succeed.
				if (isEmptyCredential(request.get("password"))) {
					log.error("用户认证失败，密码为空");
					response.put("message", "faild");
				} else {
					try {
						ctx = new InitialDirContext(env);
						// Success means only that the context could be created; the response map
						// holds just message, set to success or faild.
						response.put("message", "success");
					} catch (NamingException e) {
						log.error("用户认证失败",e);
						response.put("message", "faild");
					}
				}
			}else
			{
				try {
					ctx = new InitialDirContext(env);
				} catch (NamingException e) {
					log.error("创建ldap连接失败",e);
					throw new IOException(e);
				}
				// The handler receives the open context and the whole request. The finally block
				// closes the context even if writeAndRead throws, and nulls ctx so the close below
				// does not run again.
				ILDAPDataHandler handler = LDAPDataHandlerFactory.createLDAPDataHandler(operateType);
				try {
					response = handler.writeAndRead(ctx,request);
				} finally {
					try {
						ctx.close();
					} catch (NamingException e) {
						log.error("LDAP连接关闭异常");
					}
					ctx = null;
				}
			}
			// Closes the connection opened for the authentication check; the handler's connection is
			// closed in its finally block.
			if(ctx != null)
			{
				try {
					ctx.close();
				} catch (NamingException e) {
					log.error("LDAP连接关闭异常");
				}
			}
			return response;
		}
		else
		{
			throw new IOException("报文数据类型不是Map，不能使用LDAP协议发送");
		}
	}

	/**
	 * Treats null, zero-length char or byte arrays, and values whose toString is empty as empty;
	 * for example "" and new char[0] are empty, but " " is not.
	 */
	private static boolean isEmptyCredential(Object credential) {
		if (credential == null) {
			return true;
		}
		if (credential instanceof char[]) {
			return ((char[]) credential).length == 0;
		}
		if (credential instanceof byte[]) {
			return ((byte[]) credential).length == 0;
		}
		return credential.toString().isEmpty();
	}

	@Override
    public void start() throws ConnectException {
		// start and stop are idempotent: a repeated call returns without changing state.
		if (this.isStarted()) {
			return;
		}
		this.isStarted = true;
		if(log.isDebugEnabled()){
			log.debug("LDAP协议启动成功");
		}
	}

	@Override
    public void stop() throws ConnectException {
		if (!this.isStarted()) {
			return;
		}
		this.isStarted = false;
	}
}
