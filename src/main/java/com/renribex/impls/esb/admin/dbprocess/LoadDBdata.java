/*
 * Loads ESB routing configuration from a database into an in-memory IDataStruct, and builds
 * per-router and per-location views on request. Construction loads physical addresses first, then
 * proxies, then proxy addresses, because each later loader resolves its ids against the maps
 * already stored. Service, mailbox, channel, router and client-location getters run a fresh query
 * on every call and resolve ids against the cached maps. Most queries use plain JDBC; router and
 * location lookups use MyBatis SqlSessions. Two group-leader maps keyed "location@group" keep
 * their entries across calls until reload empties them.
 */
package com.renribex.impls.esb.admin.dbprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.view.Util;
import com.renribex.impls.esb.admin.config.beans.Channel;
import com.renribex.impls.esb.admin.config.beans.ClientLocation;
import com.renribex.impls.esb.admin.config.beans.DataStruct;
import com.renribex.impls.esb.admin.config.beans.Mailbox;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.config.beans.Proxy;
import com.renribex.impls.esb.admin.config.beans.ProxyAddress;
import com.renribex.impls.esb.admin.config.beans.Router;
import com.renribex.impls.esb.admin.config.beans.Service;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IDataStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class LoadDBdata {
	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadDBdata.class);


	private IDataStruct datastruct = new DataStruct();
	/**
	 * Marks each "location@group" pair whose service group already has a leader; the first grouped
	 * service seen at a location keeps its session count and later members get zero, across all
	 * getServiceMap calls until reload.
	 */
	private Map<String, String> svcHasRegMap = new HashMap<String,String>();
	/**
	 * The same leader bookkeeping as svcHasRegMap, but for channel partitions loaded by
	 * _loadChannel.
	 */
	private Map<String, String> chHasRegMap = new HashMap<String,String>();
	
	/**
	 * Holds only the most recently built instance; nothing reads it back to reuse an instance.
	 */
	private static LoadDBdata dbData;

	/**
	 * A SQLException from loadAll is logged and not rethrown, so the object is still created with
	 * whatever maps were stored.
	 */
	private LoadDBdata() {

		try {
			// 加载所有配置信息
			loadAll();
		} catch (SQLException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}

	}

	/**
	 * Every call builds a new instance and reruns the full load; earlier instances and their
	 * group-leader maps are not shared.
	 */
	public static LoadDBdata getInstance() {
		dbData = new LoadDBdata();
		return dbData;
	}

	/**
	 * Any failure from DBConnection is logged at debug level and null is returned instead of an
	 * exception, so callers get null on failure.
	 */
	private Connection getConnection() throws SQLException {
		Connection conn = null;
		try {
			conn = DBConnection.getConnection();
		} catch (Exception e) {
			e.printStackTrace();
			if (log.isDebugEnabled())
				log.debug("loadservice获取数据库连接时出错！");
		}
		return conn;
	}

	// 配置信息加载
	private void loadAll() throws SQLException {
		// 加载Paddress列表
		Map<String, PAddress> pAddressMap = loadPAddressMap();
		// The address map has to be stored before proxies load, because loadProxyMap looks up each
		// proxy's address through datastruct.getAddress().
		datastruct.setAddress(pAddressMap);
		if(log.isDebugEnabled()){
		     log.debug("PAddressMap : "+datastruct.getAddress().toString());
		}


		// 加载Proxy列表
		Map<String, Proxy> proxyMap = loadProxyMap();
		// Proxies are stored before proxy addresses, because loadProxyAddressMap resolves both the
		// address id and the proxy id against the cached maps.
		datastruct.setProxy(proxyMap);
		if(log.isDebugEnabled()){
		     log.debug("ProxyMap : "+datastruct.getProxy().toString());
		}


		// 加载ProxyAddress列表
		Map<String, ProxyAddress> proxyAddressMap = loadProxyAddressMap();
		datastruct.setProxyAddress(proxyAddressMap);
		if(log.isDebugEnabled()){
		     log.debug("ProxyAddressMap : "+datastruct.getProxyAddress().toString());
		}
	}
	/**
	 * 清空缓存数据
	 * @throws SQLException
	 */
	public void reload() throws SQLException{
		// Nothing is queried again here. Emptying both leader maps means the next service or
		// channel load picks group leaders afresh.
		this.datastruct.clear();
		this.svcHasRegMap.clear();
		this.chHasRegMap.clear();
	}

	// 从数据库加载地址列表
	private Map<String, PAddress> loadPAddressMap() {
		// Keyed by addressid, so when two rows share an id the later one replaces the earlier.
		Map<String, PAddress> paddressMap = new HashMap<String, PAddress>();

		String sql = "select addressid,url,queuename,locationdepend,batchmessage from paddress";
		
		ResultSet set = null;
		Connection conn = null;
		Statement st = null;
		try {
			conn = getConnection();
			st = conn.createStatement();
			set = st.executeQuery(sql);
			while (set.next()) {
				String id = set.getString("addressid");
				String url = set.getString("url");
				String queuename = set.getString("queuename");
				String locationdepend = set.getString("locationdepend");
				PAddress address = new PAddress(queuename, url, locationdepend);
				// Boolean.parseBoolean gives true only for "true" in any letter case, so a null,
				// "1" or "Y" column value all mean false.
				address.setBatchMessage(Boolean.parseBoolean(set.getString("batchmessage")));
				paddressMap.put(id, address);
			}

		} catch (SQLException e) {
			// Query errors are swallowed, and the rows read before the failure are still returned.
			e.printStackTrace();
			if (log.isDebugEnabled())
				log.debug("loadservice获取 PAddressMap 时出错！");
		} finally {
			// Each close sits in its own try, so a failure closing the result set does not stop
			// the statement and connection from being closed.
			try {
				if (set != null)
					set.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				if (st != null)
					st.close();
			} catch (SQLException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
		}

		return paddressMap;
	}

	// 从数据库加载指定节点的服务列表

	private Map<String, Service> loadServiceMap(String routerName) {
		// Built fresh on each call from the router's locations, so services are not cached in
		// datastruct.
		Map<String, Service> serviceMap = new HashMap<String, Service>();

		PreparedStatement st = null;
		Connection conn = null;
		try {
			conn = getConnection();

			// Services are left-joined to serviceinfo so a missing group only makes groupname
			// null. They are inner-joined to paddressext (filtered by router name), paddress and
			// clientlocation on location. defaultinaddress is the location's inbound address,
			// which _loadService compares with each service's address.
			StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append("   services.NAME,");
            sql.append("   services.TYPE,");
            sql.append("   services.LOCATION,");
            sql.append("   paddress.addressid,");
            sql.append("   services.sessioncount,");
            sql.append("   services.deliverymode,");
            sql.append("   services.nodeid,");
            sql.append("   services.routerable,");
            sql.append("   services.projectid,");
            sql.append("   serviceinfo.groupname,");
            sql.append("   clientlocation.inaddressid as defaultinaddress");
            sql.append(" FROM services");
            sql.append(" left join serviceinfo");
            sql.append(" on services.name = serviceinfo.serviceid,");
            sql.append(" paddressext, paddress, clientlocation  ");
            sql.append(" WHERE paddressext.routername = ?");
            sql.append("   and services.location = clientlocation.location");
            sql.append("   AND services.inaddressid = paddress.addressid");
            sql.append("   AND services.LOCATION = paddressext.LOCATION");
			

			st = conn.prepareStatement(sql.toString());
			st.setString(1, routerName);
			serviceMap.putAll(_loadService(sql.toString(), st));
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} finally {
			if(st != null){
				try {
					st.close();
				} catch (SQLException e) {
					if (log.isErrorEnabled()) {
						log.error(e, e);
					}
				}
			}
			if(conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
					if (log.isErrorEnabled()) {
						log.error(e, e);
					}
				}
			}
		}

		return serviceMap;
	}

	/**
	 * Runs the given SQL on a plain Statement and builds services with a fixed session count of
	 * zero, taking no part in group leader selection.
	 */
	private Map<String, Service> _loadDefaultService(String sql, Statement st) {
		ResultSet set = null;
		Map<String, Service> serviceMap = new HashMap<String, Service>();
		try {
			set = st.executeQuery(sql);

			int sessionCount = 0;
			while (set.next()) {
				String name = set.getString("name");
				String addressid = set.getString("addressid");
				String nodeId = set.getString("nodeid");
				String location = set.getString("location");
				String projectid = set.getString("projectid");
				if (serviceMap.get(location + ":" + name) != null) {
					continue;
				}
				// Reset on every row; default services never carry a session count.
				sessionCount = 0;
                if (log.isInfoEnabled()) {
                    log.info("Default Config Service :[" + name + "]@["+location+"]");
                }
				String deliveryMode = set.getString("deliverymode");
				PAddress address = datastruct.getAddress().get(addressid);
				// A row whose address id is not in the cached address map is skipped and produces
				// no service.
				if (address == null){
					continue;
				}
				Service service = new Service(name, address, sessionCount,
						deliveryMode, nodeId, projectid);
				service.setLocation(location);
				serviceMap.put(name, service);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("loadservice获取 ServiceMap2 时出错！", e);
			}
		} finally {
			try {
				set.close();
			} catch (SQLException e) {
				e.printStackTrace();
				if (log.isDebugEnabled())
					log.debug("loadservice获取 ServiceMap 关闭set时出错！");
			}
		}
		return serviceMap;
	}

	/**
	 * Runs the prepared service query and decides each service's session count. Grouped services
	 * share one leader per location, and services on the location's default inbound address get
	 * zero.
	 */
	private Map<String, Service> _loadService(String sql, PreparedStatement st) {
		ResultSet set = null;
		Map<String, Service> serviceMap = new HashMap<String, Service>();
		try {
			set = st.executeQuery();

			int sessionCount = 0;
			while (set.next()) {
				// A null, empty or "1" routerable column counts as routable; any other value
				// counts as not routable.
				String temp = (set.getString("routerable") == null || "".equals(set.getString("routerable")) || "1".equals(set.getString("routerable"))) ?"1":"0";
				boolean routerable = "1".equals(temp);
				String name = set.getString("name");
				String addressid = set.getString("addressid");
				String defaultInAddress = set.getString("defaultinaddress");
				String defaultService = set.getString("type");
				String nodeId = set.getString("nodeid");
				String projectid = set.getString("projectid");
				String location = set.getString("location");
				if (serviceMap.get(location + ":" + name) != null) {
					continue;
				}
				// Starts from the stored count; the branches below may force it to zero.
				sessionCount = set.getInt("sessioncount");
				String gb = set.getString("groupname");
				
				// Only rows whose type value passes the Util.isNull check go through leader
				// selection and default-address zeroing; other rows keep the stored count.
				if(!Util.isNull(defaultService)){
				
					// Example: services A then B in group G at location L. For A, "L@G" is absent,
					// so A keeps its count unless its address equals defaultinaddress. For B,
					// "L@G" is present, so B gets 0. The marker outlives this call.
					if (gb != null) {
						if (!isNewGuy(gb, location) ) {
							sessionCount = 0;
						} else {
							if (addressid.equals(defaultInAddress)){
								sessionCount = 0;
							}
							if (log.isInfoEnabled()) {
								log.info("Group Leader :[" + name + "]@[" + gb + "]");
							}
						}
						// Set before the address check below, so a row later skipped for an
						// unknown address can still have taken its group's leader slot.
						svcHasRegMap.put(location + "@" + gb, "true");
					}else{
						// An ungrouped service bound to its location's default inbound address
						// gets no sessions.
						if (addressid.equals(defaultInAddress)){
							sessionCount = 0;
						}
					}
				}
				String deliveryMode = set.getString("deliverymode");
				PAddress address = datastruct.getAddress().get(addressid);
				if (address == null){
					continue;
				}
				Service service = new Service(name, address, sessionCount,
						deliveryMode, nodeId, projectid);
				service.setLocation(location);
				// Keyed by name only, so a service with the same name at a second location
				// replaces the first entry.
				serviceMap.put(name, service);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			if (log.isDebugEnabled())
				log.debug("loadservice获取 ServiceMap 时出错！");
		} finally {
			try {
				set.close();
			} catch (SQLException e) {
				e.printStackTrace();
				if (log.isDebugEnabled())
					log.debug("loadservice获取 ServiceMap 关闭set时出错！");
			}
		}
		return serviceMap;
	}

	/**
	 * True only when no service in this group at this location has been recorded since the last
	 * reload.
	 */
	private boolean isNewGuy(String groupName, String location) {
		if (svcHasRegMap.get(location+"@"+groupName) == null) {
			return true;
		} else {
			return  false;
		}
	}

	// 加载节点代理列表
	private Map<String, Proxy> loadProxyMap() {
		// Must run after the address map is stored in datastruct; an unknown addressid gives a
		// Proxy with a null address rather than skipping the row.
		String sql = "select proxyid,addressid from proxy";
		Map<String, Proxy> proxyMap = new HashMap<String, Proxy>();

		ResultSet set = null;
		Connection conn = null;
		Statement st = null;
		try {
			conn = getConnection();
			st = conn.createStatement();
			set = st.executeQuery(sql);
			while (set.next()) {
				String proxyid = set.getString("proxyid");
				String addressid = set.getString("addressid");
				PAddress address = datastruct.getAddress().get(addressid);
				Proxy proxy = new Proxy(proxyid, address);
				proxyMap.put(proxyid, proxy);

			}
		} catch (SQLException e) {
			if (log.isDebugEnabled())
				log.debug("loadservice获取 ProxyMap 时出错！");
			e.printStackTrace();
		} finally {
			try {
				if (set != null)
					set.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				if (st != null)
					st.close();
			} catch (SQLException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
		}
		return proxyMap;
	}

	// 加载代理地址列表
	private Map<String, ProxyAddress> loadProxyAddressMap() {
		// Rows are kept even when the address or proxy lookup finds nothing; those fields are then
		// null in the ProxyAddress.
		String sql = "select id,addressid,proxyid,sessioncount,"
				+ "deliverymode from proxyaddress";
		Map<String, ProxyAddress> proxyAddressMap = new HashMap<String, ProxyAddress>();

		ResultSet set = null;
		Connection conn = null;
		Statement st = null;
		try {
			conn = getConnection();
			st = conn.createStatement();
			set = st.executeQuery(sql);
			int sessionCount = 0;
			while (set.next()) {
				String id = set.getString("id");
				String addressid = set.getString("addressid");
				String proxyid = set.getString("proxyid");
				sessionCount = set.getInt("sessioncount");
				String deliveryMode = set.getString("deliverymode");
				// Depends on loadAll having stored both the address and proxy maps first.
				PAddress address = datastruct.getAddress().get(addressid);
				Proxy proxy = datastruct.getProxy().get(proxyid);
				ProxyAddress proxyaddress = new ProxyAddress(id, address,
						proxy, deliveryMode, sessionCount);
				proxyAddressMap.put(id, proxyaddress);

			}
		} catch (SQLException e) {
			if (log.isDebugEnabled())
				log.debug("loadservice获取 ProxyAddressMap 时出错！");
			e.printStackTrace();
		} finally {
			try {
				if (set != null)
					set.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				if (st != null)
					st.close();
			} catch (SQLException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
		}
		return proxyAddressMap;
	}

	
	/**
	 * Runs the MyBatis mapped statement "selectRouter" with the router name. The result is taken
	 * before the finally block closes the session.
	 */
	private Router _getRouter(String routerName) {
		SqlSession session = null;
        try {
        	session = DAOFactory.getInstance().newSqlSession();
            return session.selectOne("selectRouter",routerName);
        } finally {
        	if(session != null){
        		session.close();
        	}
        	
        }
	}
	
	public List<Router> getRouters() {
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().newSqlSession();
			// Clearing the session's local cache makes selectList query the database instead of
			// reusing cached rows.
			if(session != null){
				session.clearCache();
			}
			return session.selectList("selectRouters");
		} finally {
			if(session != null){
        		session.close();
        	}
		}
	}
	/**
	 * Reads every router row through a Statement the caller supplies and must close afterwards.
	 */
	private Map<String, Router> loadRouterMap(Statement st) {
		String sql = "select routername,location,defaultproxyaddressid,proxyid from routers";
		ResultSet set = null;
		Map<String, Router> routerMap = new HashMap<String, Router>();
		try {
			set = st.executeQuery(sql);
			while (set.next()) {
				String routername = set.getString("routername");
				// The location column, not an address id, is the key used to find the
				// ClientLocation below.
				String addressid = set.getString("location");
				String proxyid = set.getString("proxyid");
				String defaultproxyaddressid = set
						.getString("defaultproxyaddressid");
				Proxy proxy = datastruct.getProxy().get(proxyid);
				ProxyAddress defaultProxyAddress = datastruct.getProxyAddress()
						.get(defaultproxyaddressid);
				// An unknown proxy, default proxy address or location gives null fields in the
				// Router instead of a skipped row.
				ClientLocation location = datastruct.getClientLocation().get(addressid);
				Router router = new Router(routername, location, proxy,
						defaultProxyAddress);
				routerMap.put(routername, router);

			}
		} catch (SQLException e) {
			if (log.isDebugEnabled())
				log.debug("loadservice获取 RouterMap 时出错！");
			e.printStackTrace();
		} finally {
			try {
				set.close();
			} catch (SQLException e) {
				e.printStackTrace();
				if (log.isDebugEnabled())
					log.debug("loadservice获取 RouterMap 关闭set时出错！");
			}
		}
		return routerMap;
	} 

	/**
	 * Loads the mailboxes of one router joined with their physical address. It calls DBConnection
	 * directly, so its DBException is caught separately from SQL errors.
	 */
	private Map<String, Mailbox> loadMailboxMap(String routerName) {
		String sql = "select mailbox.mailboxid, mailbox.sessioncount,mailbox.deliverymode,paddress.addressid from mailbox,paddress where  mailbox.addressid = paddress.addressid and mailbox.routerName=? ";
		ResultSet set = null;

		Map<String, Mailbox> mailBoxMap = new HashMap<String, Mailbox>();
		PreparedStatement st = null;
		Connection conn = null;
		try {
			conn = DBConnection.getConnection();
			st = conn.prepareStatement(sql);
			st.setString(1, routerName);
			set = st.executeQuery();
			int sessionCount = 0;
			while (set.next()) {
				String id = set.getString("mailboxid");
				String addressid = set.getString("addressid");
				sessionCount = set.getInt("sessioncount");
				String deliveryMode = set.getString("deliverymode");
				PAddress address = datastruct.getAddress().get(addressid);
				// Looked up once per row, and each lookup opens and closes its own SqlSession,
				// although every row asks for the same router.
				Router router = getRouter(routerName);
				Mailbox mailbox = new Mailbox(id, router, address, deliveryMode,
						sessionCount);
				mailBoxMap.put(id, mailbox);
			}
		} catch (SQLException e) {
			if (log.isDebugEnabled())
				log.debug("loadservice获取 MailboxMap 时出错！");
			e.printStackTrace();
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		} finally {
			try {
				if (set != null)
					set.close();
			} catch (SQLException e) {
				e.printStackTrace();
				if (log.isDebugEnabled())
					log.debug("loadservice获取 MailboxMap 关闭set时出错！");
			}
			// The statement and connection are closed in separate guarded blocks so one failing
			// close does not skip the other.
			if (st != null)
				try {
					st.close();
				} catch (SQLException e) {
					if (log.isErrorEnabled()) {
						log.error(e, e);
					}
				}
				if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
					if (log.isErrorEnabled()) {
						log.error(e, e);
					}
				}
		}
		return mailBoxMap;
	}

	/**
	 * Returns the single ClientLocation that the "selectLocation" mapping finds for the given
	 * location, clearing the session's local cache first.
	 */
	private ClientLocation loadClientLocationMap(String loc) {
			SqlSession session = null;
	        try {
	        	session = DAOFactory.getInstance().newSqlSession();
	        	if(session != null){
	        		session.clearCache();
	        	}
	            return session.selectOne("selectLocation",loc);
	        } finally {
	        	if(session != null){
	        		session.close();
	        	}
	        }
	}

	/**
	 * Finds partition-type services at one location that also have a serviceinfo row at that
	 * location. An inner join, so services without serviceinfo are left out. Any exception yields
	 * null instead of a list.
	 */
	private List<Channel> loadChannelList(String location) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			String sql = "select services.name,services.location,services.outaddressid,services.inaddressid,services.sessioncount," +
					"services.type,services.deliverymode ," +
					"serviceinfo.groupname from services ,serviceinfo where  services.location=? and (services.type='SERVICE_PARTITION' or services.type='CHANNEL_PARTITION') and services.name<>?  and services.name =serviceinfo.serviceid and services.location  = serviceinfo.location   ";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1,location);
			// The location is bound again as the second parameter, so a service whose name equals
			// the location is excluded.
			stmt.setString(2,location);
			return _loadChannel(sql,stmt);
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
			return null;
		}finally{
			if(stmt != null){
				try {
					stmt.close();
				} catch (SQLException e) {
					if(log.isErrorEnabled()){
						log.error(e,e);
					}
				}
			}
			if(conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
					if(log.isErrorEnabled()){
						log.error(e,e);
					}
				}
			}
		}
	}
	
	/**
	 * Builds one Channel per row and applies the same leader rule as services, using chHasRegMap.
	 * A SQLException makes it return null instead of a partial list.
	 */
	private List<Channel> _loadChannel(String sql,PreparedStatement st){
		ResultSet set = null;
		try {
			set = st.executeQuery();
			int sessionCount = 0;
			List<Channel> list = new ArrayList<Channel>();

			while (set.next()) {
				String servicename = set.getString("name");
				String location = set.getString("location");
				String outaddressid = set.getString("outaddressid");
				String inaddressid = set.getString("inaddressid");
				sessionCount = set.getInt("sessioncount");
				String type = set.getString("type");
				// A row with no type is logged and skipped.
				if (type == null) {
					if(log.isErrorEnabled()){
						log.error("未指定Type:" + servicename);
					}
					continue;
				} else {

					// The query already limits type to the two _PARTITION values, so every row it
					// returns takes the partition branch.
					boolean isPartition = type.endsWith("_PARTITION");
					if (!isPartition) {
						sessionCount = 0;
					} else {
						String gb = set.getString("groupname");
						if (gb != null) {
							// Example: channels C1 then C2 in group G at location L. C1 finds
							// "L@G" absent and keeps its count; C2 finds it present and gets 0.
							if (!isNewGuy2(gb, location)) {
								sessionCount = 0;

							} else {
								if (log.isInfoEnabled()) {
									log.info("Group Leader (ChannelMAP) :["
											+ servicename + "]@[" + gb + "]");
								}
							}
							chHasRegMap.put(location+"@"+gb, "true");
						}
					}
				}
				String deliveryMode = set.getString("deliverymode");
				PAddress outaddress = datastruct.getAddress().get(
						outaddressid);
				PAddress inaddress = datastruct.getAddress()
						.get(inaddressid);
				// Resolved from the cached client-location map; a missing entry gives a null
				// location in the Channel.
				ClientLocation clientlocation = datastruct.getClientLocation().get(location);
				Channel channel = new Channel(servicename, inaddress,
						outaddress, clientlocation, sessionCount, deliveryMode);
				list.add(channel);

				if (log.isDebugEnabled()) {
					log.debug(location + ":" + servicename
							+ ":" + sessionCount);
				}

			}
			return list;
		} catch (SQLException e) {
			if (log.isDebugEnabled())
				log.debug("loadservice获取 ChannelMap 时出错！" + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				set.close();
			} catch (SQLException e) {
				e.printStackTrace();
				if (log.isDebugEnabled())
					log.debug("loadservice获取 ChannelMap 关闭set时出错！"
							+ e.getMessage());
			}
		}
		// Reached only after a SQLException, so null means the query failed, while an empty list
		// means no rows.
		return null;
	}
	
	
	
	/**
	 * True only when no channel in this group at this location has been recorded since the last
	 * reload.
	 */
	private boolean isNewGuy2(String groupName, String location){
   if (this.chHasRegMap.get(location+"@"+groupName) == null) {
            return true;
        } else {
            return  false;
        }
   }

	/**
	 * Gives the address map stored in datastruct by loadAll, or whatever datastruct returns after
	 * reload has cleared it.
	 */
	public Map<String,PAddress>getPAddressMap(){
		return this.datastruct.getAddress();
	}

	/**
	 * Queries again on every call, and shares the service leader state, so repeated calls at the
	 * same location give grouped services zero sessions.
	 */
	public Map<String, Service> getServiceMap(String routerName) {
		return this.loadServiceMap(routerName);
	}
	public Router getRouter(String routerName) {
		return this._getRouter(routerName);
	}

	public Map<String, Mailbox> getMailboxMap(String routerName) {
		return this.loadMailboxMap(routerName);
	}
	
	
	public ClientLocation getClientLocationMap(String location) {
		return this.loadClientLocationMap(location);
	}
	
	/**
	 * Returns null when the query or its setup fails.
	 */
	public List<Channel> getChannelMap(String location) {
		return this.loadChannelList(location);
	}
}
