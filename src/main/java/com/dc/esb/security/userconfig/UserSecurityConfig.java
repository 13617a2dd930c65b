/*
 * Loads the user security entries from security/UserConfig.xml under the ESB install root into a
 * name-keyed map when getInstance is first called, and keeps that map, the parsed XML document and
 * the file in step. Adding or removing a user changes the map, edits the document and saves it to
 * the file. It then sends a one-way SecurityService admin message carrying the changed bean to
 * each server registered with EsbSecurityCenter2. Parse and read failures are only logged, leaving
 * the map empty and the document null.
 */
package com.dc.esb.security.userconfig;

import com.dc.esb.channelconfig.User;
import com.dc.esb.channelconfig.UsersDocument;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.security.EsbSecurityCenter2;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.IESBConfig;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * 用户安全信息的注册管理类.
 */
public class UserSecurityConfig {
	
	static MyLog logger = MyLogHelper.getFactory().getLog(UserSecurityConfig.class); 
	
	/**
	 * 单例实例.
	 */
	private static UserSecurityConfig instance = null;
	
	/**
	 * 获得实例.
	 * @return 返回实例
	 */
	public static UserSecurityConfig getInstance() {
		if(instance == null) {
			instance = new UserSecurityConfig();
		}
		return instance;
	}

	/**
	 * 用来存放用户安全信息的MAP
	 */
	private Map<String, UserSecurityBean> beans = null;
	
	/**
	 * Kept after loading so add and remove can edit single entries and then rewrite the whole
	 * document to xmlFile.
	 */
	private UsersDocument document = null;
	
	private File xmlFile;

	/**
	 * 读取用户安全信息配置文件，生成内存数据。
	 */
	private UserSecurityConfig() {
		IESBConfig esbcfg = ESBConfig.getConfig();
		
		String fileSeparator = System.getProperty("file.separator");		
		// For example, an install root of /opt/esb on Unix gives /opt/esb/security/UserConfig.xml.
		String userFilename = esbcfg.getInstallRoot() + fileSeparator +
		"security" + fileSeparator + "UserConfig.xml";
		
		xmlFile = new File(userFilename);
		UserSecurityBean bean = null;
		this.beans = new HashMap<String, UserSecurityBean>();
		try {
			InputStream in = new FileInputStream(userFilename);
			document = UsersDocument.Factory.parse(in);
			for (User item : document.getUsers().getUserArray()) {
				String name = item.getName();
				String authtype = item.getAuthtype();
				boolean ssl = item.getSsl();
				// Encryption is not read from the file, so every loaded bean is marked encrypted,
				// whereas addUserSecurityBean writes the bean's own flag into the XML.
				boolean encrypt = true;//默认都是加密的
				
				bean = new UserSecurityBean(name, authtype, ssl, encrypt);
				// Only basic reads a password and only custom reads a class name; any other auth
				// type leaves timeout 0 and both fields null.
				if (authtype.equals("anonymous")) {
					bean.setTimeout(item.getTimeout());
				} else if (authtype.equals("basic")) {
					bean.setTimeout(item.getTimeout());
					bean.setPassword(item.getPassword());
				} else if (authtype.equals("custom")) {
					bean.setTimeout(item.getTimeout());
					bean.setClassname(item.getClassname());
				}
				// NORMAL is set first, so an unrecognised role text such as "guest" keeps NORMAL,
				// and a missing or empty role is treated as "normal"; the match ignores case.
				bean.setRole(UserSecurityBean.AuthRole.NORMAL);
				String rolename = item.getRole();
				if( rolename == null || "".equals(rolename)) {
					rolename = "normal";
				} 
				if ( rolename.equalsIgnoreCase("normal")) {
				    bean.setRole(UserSecurityBean.AuthRole.NORMAL);
				} else if (rolename.equalsIgnoreCase("admin")) {
				    bean.setRole(UserSecurityBean.AuthRole.ADMIN);
				}
				
				// A later entry with the same name replaces the earlier one in the map.
				this.beans.put(name, bean);
			}
		} catch (XmlException e) {
			logger.error(e);
		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * @param name 用户名.
	 * @return 返回 UserSecurityBean.
	 */
	public UserSecurityBean getUserSecurityBean(String name) {
		// Returns null for a name that was not loaded or added.
		return this.beans.get(name);
	}
	
	/**
	 * @return 返回用户名到用户安全bean的映射
	 */
	public Map<String, UserSecurityBean> getAllUserSecurityBeans()
	{
		return this.beans;
	}
	
	/**
	 * 在内存中和文件中加入用户信息.
	 * @param bean
	 *            要加入的用户安全bean.
	 */
	public void addUserSecurityBean(UserSecurityBean bean) {
		if (bean != null) {
			beans.put(bean.getName(), bean);
		}
		
		// An existing entry with the same name is reused, so adding twice leaves one entry in the
		// file.
		User user = null;
		for (User item : document.getUsers().getUserArray()) {
			if (bean.getName().equals(item.getName())) {
				user = item;
				break;
			}
		}
		// No entry has exactly this name, so a new User element is appended to the document.
		if (user == null) {
			user = document.getUsers().addNewUser();
		}
		String authtype = bean.getAuthType();
		UserSecurityBean.AuthRole role = bean.getRole();
		// Only ADMIN is written as "admin"; NORMAL and a null role both become "normal", which the
		// loader reads back as NORMAL.
		String rolename="normal";
		if (role != null && role == UserSecurityBean.AuthRole.ADMIN) {
			    rolename = "admin";
		}
		
		user.setName(bean.getName());
		user.setAuthtype(authtype);
		user.setSsl(bean.getSSL());
		user.setEncrypt(bean.getEncrypt());
		user.setTimeout(bean.getTimeout());
		user.setRole(rolename);
		
		// Password or class name is written only for basic or custom, compared ignoring case; on a
		// reused entry, any other stored password or class name is left as it was.
		if ("basic".equalsIgnoreCase(authtype)) {
			user.setPassword(bean.getPassword());
		} else if ("custom".equalsIgnoreCase(authtype)) {
			user.setClassname(bean.getClassname());
		}

		try {
			XmlOptions xmlOptions = new XmlOptions();
			xmlOptions.setSavePrettyPrint();
			// The whole document is rewritten to the file with indentation.
			document.save(xmlFile, xmlOptions);
		} catch (IOException e) {
			logger.error(e);
		}
		
		//通知集群中已注册的节点
		DataSerializable ds = new DataSerializable();
		// Receivers learn which configuration changed and that this is an insert; the bean itself
		// travels in the payload list.
		ds.setProperty("NotifyName", "ConfigUserSecurityBean");
		ds.setProperty("guidtype", "insert");
		ds.addToList(bean);
		
		for(String item: EsbSecurityCenter2.getInstance().getRegedServers())
		{
			this.sendAuthNotify(item, ds);
		}
		
	}

	/**
	 * 在内存以及文件中删除用户安全信息.
	 * @param name
	 *            用户名.
	 */
	public void removeUserSecurityBean(String name) {
		UserSecurityBean removedBean = null ;
		removedBean = beans.get(name); 
		beans.remove(name);		
	
		User[]  users= document.getUsers().getUserArray();
		for (int i = 0; i < users.length; i++) 
		{
			// The file entry is matched ignoring case, while the map removal above uses the exact
			// name. Only the first match is removed, and the file is saved only when a match is
			// found.
			if (name.equalsIgnoreCase(users[i].getName())) 
			{
				try 
				{
					document.getUsers().removeUser(i);
					document.save(xmlFile);					
				} 
				catch (IOException e) 
				{
					logger.error(e);
				} 
				break;
			}
		}
		
		
		//通知集群中已注册的节点
		DataSerializable ds = new DataSerializable();
		ds.setProperty("NotifyName", "ConfigUserSecurityBean");
		ds.setProperty("guidtype", "delete");
		// removedBean is null when the name was not in the map, and the delete notice is still
		// sent.
		ds.addToList(removedBean);
		
		for(String item: EsbSecurityCenter2.getInstance().getRegedServers())
		{
			this.sendAuthNotify(item, ds);
		}
	}
	
	/**
	 * clear the beans
	 */
	public void clear() {
		// Empties only the in-memory map; the document and the file keep their entries.
		beans.clear();
	}
	
	/**
	 * 发送更改通知信息
	 * @param locationId 目标节点
	 * @param ds 通知内容
	 */
	private void sendAuthNotify(String locationId, DataSerializable ds){
		// These headers route the message as a security admin notice to the single node
		// locationId, sent one way so no reply is awaited.
		Properties header = new Properties();
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_ADMIN_SUB_TYPE", "SECURITY_NOTIFY_INVOKER");
		header.setProperty("MXSD_DISTINCT_TO", locationId);
		header.setProperty("MXSD_SENDONEWAY", "true");
		
		ConsumerClient client = ConsumerClient.getInstance();
		byte[] respBytes = DataSerializable.toBytes(ds);
		try {
			// A send failure is logged and the caller goes on to the next server without retrying.
			client.sendOneWay("SecurityService", respBytes, 0L, header);
		} catch (JMSException e1) {
			logger.error(e1);
		} catch (UnknowServiceException e) {
			logger.error(e);
		} catch (NamingException e) {
			logger.error(e);
		} catch (IllegalAppHeaderException e) {
			logger.error(e);
		}
	}
	
	/**
	 * Loads the configuration and removes user "Channel_5", which rewrites the file and notifies
	 * the registered servers.
	 */
	public static void main(String[] args) {
        UserSecurityConfig instance = UserSecurityConfig.getInstance();
        instance.removeUserSecurityBean("Channel_5");
	}

}
