/*
 * Holds the admin console's SQL statements as public string constants, with #name# markers where
 * named parameter values go. getSQLText looks a statement up by its constant name through
 * reflection. Channels have no table of their own: the channel statements read and write the
 * services table, keyed by location and service name.
 */
package com.renribex.impls.esb.admin.dbprocess;

/**
 * function : sql 语句管理
 */

public class SqlText
{
	/******************************************************
	 * front-end <-> back-end : sql statement
	 ******************************************************/
	//CRUD
	
	public static final String paddress__add = "insert into paddress (url,queuename,locationdepend) values(#url#,#queuename#,#locationdepend#)";
	/**
	 * Links a router to its address and to an optional default proxy address and proxy.
	 */
	public static final String routers__add = "insert into routers (routername,addressid,defaultproxyaddressid,proxyid) values(#routername#,#addressid#,#defaultproxyaddressid#,#proxyid#)";
	/**
	 * The caller supplies the mailbox id, whereas paddress__add leaves addressid out of its column
	 * list.
	 */
	public static final String mailbox__add = "insert into mailbox (id,routername,addressid,deliverymode,sessioncount) values(#id#,#routername#,#addressid#,#deliverymode#,#sessioncount#)";
	/**
	 * Sets nodeid along with the address; the channel statements use the same table without
	 * nodeid.
	 */
	public static final String services__add = "insert into services (name,addressid,sessioncount,deliverymode,nodeid) values(#name#,#addressid#,#sessioncount#,#deliverymode#,#nodeid#)";
	public static final String proxy__add = "insert into proxy (proxyid,addressid) values(#proxyid#,#addressid#)";
	public static final String proxyaddress__add = "insert into proxyaddress (id,addressid,proxyid,sessioncount,deliverymode) values(#id#,#addressid#,#proxyid#,#sessioncount#,#deliverymode#)";
	/**
	 * A client location carries separate outbound and inbound address IDs, as channels do.
	 */
	public static final String clientlocation__add = "insert into clientlocation (location,outaddressid,inaddressid,sessioncount,deliverymode) values(#location#,#outaddressid#,#inaddressid#,#sessioncount#,#deliverymode#)";
	/**
	 * A channel insert is a services row with a location and separate outbound and inbound
	 * addresses; #servicename# fills the name column.
	 */
	public static final String channel__add = "insert into services (name,location,outaddressid,inaddressid,sessioncount,deliverymode) values(#servicename#,#location#,#outaddressid#,#inaddressid#,#sessioncount#,#deliverymode#)";
									
	/**
	 * The only paddress statement that sets addressname; paddress__add does not insert it.
	 */
	public static final String paddress__edit = "update paddress set url=#url#,queuename=#queuename#,addressname=#addressname#,locationdepend=#locationdepend# where addressid=#addressid#";
	/**
	 * Also writes sessioncount and deliverymode, which routers__add never sets.
	 */
	public static final String routers__edit = "update routers set addressid=#addressid#,defaultproxyaddressid=#defaultproxyaddressid#,proxyid=#proxyid#,sessioncount=#sessioncount#,deliverymode=#deliverymode# where routername=#routername#";
	public static final String mailbox__edit = "update mailbox set addressid=#addressid#,routername=#routername#,sessioncount=#sessioncount#,deliverymode=#deliverymode# where id=#id#";
	public static final String services__edit = "update services set addressid=#addressid#,nodeid=#nodeid#,sessioncount=#sessioncount#,deliverymode=#deliverymode# where name=#name#";
	public static final String proxy__edit = "update proxy set addressid=#addressid# where proxyid=#proxyid#";
	public static final String proxyaddress__edit = "update proxyaddress set addressid=#addressid#,proxyid=#proxyid#,sessioncount=#sessioncount#,deliverymode=#deliverymode# where id=#id#";
	public static final String clientlocation__edit ="update clientlocation set outaddressid=#outaddressid#,inaddressid=#inaddressid#,sessioncount=#sessioncount#,deliverymode=#deliverymode#  where location=#location#";
	/**
	 * Updates every services row that matches both location and servicename.
	 */
	public static final String channel__edit ="update services set outaddressid=#outaddressid#,inaddressid=#inaddressid#,sessioncount=#sessioncount#,deliverymode=#deliverymode# where location=#location# and servicename=#servicename#";
	
	// update routertable for proxy
	public static final String updRouterforproxy = "update routers set defaultproxyaddressid='',proxyid=''  where routername=#routername#";
		
	/**
	 * Each delete uses the same key as its matching __edit statement.
	 */
	public static final String paddress__delete = "delete from paddress where addressid=#addressid#";
	public static final String routers__delete = "delete from routers where routername=#routername#";
	public static final String mailbox__delete = "delete from mailbox where id=#id#";
	public static final String services__delete = "delete from services where name=#name#";
	public static final String proxy__delete = "delete from proxy where proxyid=#proxyid#";
	public static final String proxyaddress__delete = "delete from proxyaddress where id=#id#";
	public static final String clientlocation__delete = "delete from clientlocation where location=#location#";
	/**
	 * Removes rows from the same table as services__delete, but selects them by location and
	 * servicename rather than name.
	 */
	public static final String channel__delete = "delete from services where location=#location# and servicename=#servicename#";
	
	//查询paddress表信息
	public static final String paddress__query = "select addressid,url,queuename,locationdepend from paddress";
	//根据addressid 取paddress里面的信息
	public static final String paddresswithid__query = "select addressid,addressname,url,queuename,locationdepend from paddress where addressid=#addressid#";
	
	/**
	 * This statement and the four below find which channels or client locations use a given
	 * address as inbound or outbound address.
	 */
	public static final String channelwithlocandinaddr__query = "select location from services where inaddressid=#inaddressid#";
	public static final String clientlocationwithinaddr__query = "select location from clientlocation where inaddressid=#inaddressid#";
	public static final String channelwithoutaddr__query = "select location from services where outaddressid=#outaddressid#";
	public static final String channelwithlocandoutaddr__query = "select name from services where outaddressid=#outaddressid# and location=#location#";
	public static final String clientlocationwithoutaddr__query = "select location from clientlocation where outaddressid=#outaddressid#";
	
	
	//查询routers 与 mailbox 表信息
	public static final String routers__query = "select routername,location,defaultproxyaddressid,proxyid from routers";
	/**
	 * Joins paddress to add each mailbox's address name, for one router.
	 */
	public static final String mailbox__query = "select a.mailboxid,a.routername,a.addressid,b.addressname,a.deliverymode,a.sessioncount from mailbox a,paddress b where a.routername=#routername# and b.addressid=a.addressid";
	
	//查询services 表信息
	
	public static final String services__query = "select a.name,a.addressid,a.sessioncount,a.deliverymode,a.nodeid from services a,paddress b where b.addressid=a.addressid";
	
	//查询proxy、proxyaddress 与 clientlocation 表信息
	
	public static final String proxy__query = "select a.proxyid,a.addressid,b.addressname from proxy a,paddress b where b.addressid=a.addressid";
	/**
	 * Like proxy__query above, the inner join on paddress drops rows whose addressid has no
	 * paddress match.
	 */
	public static final String proxyaddress__query = "select a.id,a.addressid,b.addressname,a.proxyid,a.sessioncount,a.deliverymode from proxyaddress a,paddress b where b.addressid=a.addressid";	
	/**
	 * Joins paddress twice, under aliases b and c, so one row carries both the outbound and the
	 * inbound address names.
	 */
	public static final String clientlocation__query = "select a.location,a.outaddressid,b.addressname as outaddressname,a.inaddressid,c.addressname as inaddressname,a.sessioncount,a.deliverymode from clientlocation a,paddress b,paddress c where b.addressid=a.outaddressid and c.addressid=a.inaddressid";	
	
	//查询channel 与services 表信息
	
	public static final String channel__query = "select a.name,a.location,a.outaddressid,b.addressname as outaddressname,a.inaddressid,c.addressname as inaddressname,a.sessioncount,a.deliverymode from services a,paddress b,paddress c where a.location=#location# and b.addressid=a.outaddressid and c.addressid=a.inaddressid";
	/**
	 * The querySingle statements look for rows tied to a given key, such as services at a location
	 * or proxy addresses of a proxy.
	 */
	public static final String querySingleService = "select location from services where name =#servicename#";
	public static final String querySingleRouter = "select mailboxid from mailbox where routername=#routername#";
	public static final String querySingleLocation = "select name from services where location=#location#";
	/**
	 * Lists routers using a proxy, while querySingleProxy lists that proxy's proxy addresses.
	 */
	public static final String querySingleProxyaddress = "select routername from routers where proxyid=#proxyid#";
	public static final String querySingleProxy = "select id from proxyaddress where proxyid=#proxyid#";
	
	// query for basic services
	public static final String queryServiceforPAddress = "select name from services where addressid=#addressid#";
	/**
	 * #addressid# appears twice here and in the next statement; both occurrences take the same
	 * value.
	 */
	public static final String queryChannelforPAddress = "select location,name from services where outaddressid=#addressid# or inaddressid=#addressid#";
	public static final String queryLocationforPAddress = "select location from clientlocation where outaddressid=#addressid# or inaddressid=#addressid#";
	public static final String queryProxyforPAddress = "select proxyid from proxy where addressid=#addressid#";
	public static final String queryProxyaddressforPAddress = "select id from proxyaddress where addressid=#addressid#";
	public static final String queryMailboxforPAddress = "select mailboxid from mailbox where addressid=#addressid#";
	
	/**
	 * Returns one router by name, unlike routers__query, which lists all of them.
	 */
	public static final String router__query = "select routerName,location,DefaultProxyAddressID,proxyID from routers where routerName=#routername# ";
	/*
	 * 部署管理
	 */
	public static final String deployments__add = "insert into deployments(location,name,filepath,deploydate,description)" +
			" values(#location#,#name#,#filepath#,#deploydate#,#description#)";
	
	/**
	 * Looks up an address by the same three values that paddress__add inserts.
	 */
	public static final String paddress2__query = "select addressid from paddress where url=#url# and queuename=#queuename# and locationdepend=#locationdepend#";
	/**
	 * Differs from services__query by one underscore; getSQLText needs the exact name.
	 */
	public static final String services_query = "select location from services where outaddressid=#addressid#";
    /******************************************************
     * function : 通过字段名取得sql文本
     * return :  String
     ******************************************************/
	public String getSQLText(String processDesc)
	throws IllegalArgumentException, SecurityException, 
			IllegalAccessException, NoSuchFieldException
  {
		// getField finds only public fields, and every constant here is one; the argument to get
		// is ignored because the fields are static. getSQLText("proxy__query") returns the proxy
		// select, while an unknown name such as "proxy_query" throws NoSuchFieldException.
		return (String)getClass().getField(processDesc).get(processDesc);
   	 }

}
