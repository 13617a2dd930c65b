/*
 * Reads and writes the flow-control, fault-provision, transaction-control and dimension tables
 * over JDBC, using the statements held in SQLText. Most public methods open a connection from
 * DBConnection, run one or two statements, turn rows into string maps through resultSetToList,
 * then close the statement and connection. Failures are printed rather than thrown, and callers
 * get an empty collection, false, or (in selectFlowCtrolPriority) null instead. The only state
 * shared between calls is the static logger, so each call stands alone.
 */
package com.dc.esb.monitor.view.monitor.beans.flowserver.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitor.beans.flowserver.interfaces.ITokenDBPro;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TokenDBProImp implements ITokenDBPro
{
	private static MyLog log = MyLogHelper.getFactory().getLog(
			TokenDBProImp.class);

	public List<Map<String, String>> selectAllESBFlowCtrl()
	{
		try
		{
			Connection conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBFlowCtrl__query);
			ResultSet rs = prepment.executeQuery();

			// Names are matched to the first ten columns of "select *" by position, not by column
			// name. If the table has fewer columns, only that many keys appear in each map, and
			// any columns beyond ten are dropped.
			String[] strings = new String[] { "dimension", "keyword", "max",
					"inMultiDate", "inDate", "inWeek", "inMonth", "inYear",
					"controlId", "nodeid" };
			List<Map<String, String>> list = resultSetToList(rs, strings);

			prepment.close();

			conn.close();
			return list;
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (DBException e)
		{
			e.printStackTrace();
		}
		// Reached only after an SQLException or DBException, so callers never see null from this
		// method.
		return new ArrayList<Map<String, String>>();
	}

	public List selectAllESBFaultProvList()
	{
		// Always an empty list, and no database access is made.
		return new ArrayList();
	}

	public Properties selectAllESBTransCtrl()
	{
		// Outer map keyed by row index as a string, starting at "0"; each value is a nested
		// Properties for one row.
		Properties props = new Properties();
		Properties prop = null;
		int i = 0;
		try
		{
			Connection conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBTransCtrl__query);

			ResultSet rs = prepment.executeQuery();
			try
			{
				ResultSetMetaData rsmd = rs.getMetaData();
				int numberOfColumns = rsmd.getColumnCount();

				while (rs.next())
				{
					prop = new Properties();
					// Properties.setProperty goes through Hashtable.put, which rejects null, so
					// SQL nulls are stored as "".
					prop.setProperty("FlowType", nullToEmpty(rs.getString("FlowType")));
					prop.setProperty("ChannelId", nullToEmpty(rs.getString("ChannelId")));
					prop.setProperty("ServiceId", nullToEmpty(rs.getString("ServiceId")));
					prop.setProperty("FlowLevel", nullToEmpty(rs.getString("FlowLevel")));
					prop.setProperty("FlowLocation",
							nullToEmpty(rs.getString("FlowLocation")));

					// Properties.put is used because the value is not a String, so getProperty on
					// these keys returns null and callers must use get. Post-increment gives the
					// first row the key "0".
					props.put(String.valueOf(i++), prop);
				}
			} catch (SQLException e)
			{
				e.printStackTrace();
				if (this.log.isDebugEnabled())
				{
					this.log.debug("数据库操作异常:" + e.getMessage());
				}

				// The rethrown DBException is caught by the outer handler below, so the method
				// still returns the rows gathered before the failure rather than an empty result.
				throw new DBException("数据库操作异常:" + e.getMessage(), e);
			}
			prepment.close();
			conn.close();
			return props;
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (DBException e)
		{
			e.printStackTrace();
		}
		return props;
	}

	/**
	 * Builds a map from service id to fault flag in two passes. FaultType '1' rows name services
	 * directly; FaultType '2' rows name a service system whose member services are then listed
	 * through ServiceSystemMap. A direct entry wins over a system entry: if S1 has flag "0"
	 * directly and belongs to a system flagged "1", the result holds S1 -> "0".
	 */
	public Map selectAllESBFaultProvMap()
	{
		List<String> services = new ArrayList<String>();
		Connection conn = null;
		try
		{
			conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBFaultProv__query_service);
			ResultSet rs = prepment.executeQuery();

			// The query returns ServiceId then FaultFlag, so they map positionally to these two
			// keys; the same names are reused for the second query, which has the same column
			// order.
			String[] strings = new String[] { "serviceID", "fault_flag" };
			List list = resultSetToList(rs, strings);

			Map returnMap = new HashMap();
			for (int i = 0; i < list.size(); i++)
			{
				Map map = (Map) list.get(i);
				String serviceID = (String) map.get("serviceID");
				String fault_flag = (String) map.get("fault_flag");

				// Within the first pass a repeated service id overwrites the earlier flag, so the
				// last row returned wins.
				returnMap.put(serviceID, fault_flag);
				// Records the keys taken in the first pass so the second pass can skip them;
				// contains on a list is a linear scan.
				services.add(serviceID);
			}
			prepment.close();
			
			prepment = conn
					.prepareStatement(SQLText.ESBFaultProv__query_servicesystem);
			rs = prepment.executeQuery();

			list = resultSetToList(rs, strings);
			for (int i = 0; i < list.size(); i++)
			{
				Map map = (Map) list.get(i);
				String serviceID = (String) map.get("serviceID");
				String fault_flag = (String) map.get("fault_flag");
				
				//只取服务方式
				if (!services.contains(serviceID))
				{
					returnMap.put(serviceID, fault_flag);
					services.add(serviceID);
				}
			}
			prepment.close();
			
			conn.close();
			return returnMap;
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (DBException e)
		{
			e.printStackTrace();
		} finally
		{
			// Runs after the close above as well; closing an already closed JDBC connection has no
			// effect.
			closeConnection(conn);
		}
		return new HashMap();
	}

	public List<Map<String, String>> getFaultServicesFromServiceSystem(String serviceSystemName)
	{
		// Uses FaultType 1 as the default.
		return getFaultServicesFromServiceSystem(serviceSystemName, 1);
	}
	
	/**
	 * Lists the services in the named system that have no ESB2_FAULT_PROV row of the given
	 * FaultType. Parameter 1 is the system name and parameter 2 the type, in the order the query
	 * expects.
	 */
	public List<Map<String, String>> getFaultServicesFromServiceSystem(String serviceSystemName, int type)
	{
		try
		{
			Connection conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBFaultProv__query_servicesystem_condition_delete);
			prepment.setString(1, serviceSystemName);
			prepment.setInt(2, type);
			
			ResultSet rs = prepment.executeQuery();

			String[] strings = new String[] { "ServiceId" };
			List<Map<String, String>> list = resultSetToList(rs, strings);
			rs.close();
			prepment.close();
			conn.close();
			
			return list;
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (DBException e)
		{
			e.printStackTrace();
		}
		return new ArrayList<Map<String, String>>();
	}
	
	public boolean containServiceInServiceSystem(String serviceId)
	{
		// Uses FaultType 2 as the default.
		return containServiceInServiceSystem(serviceId, 2);
	}
	
	/**
	 * Returns true when the service belongs to at least one service system that has a
	 * fault-provision row of the given type. The type is bound before the service id because of
	 * the placeholder order in the query.
	 */
	public boolean containServiceInServiceSystem(String serviceId, int type)
	{
		boolean result = false;
		
		try
		{
			Connection conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBFaultProv__query_service_in_servicesystem);
			prepment.setInt(1, type);
			prepment.setString(2, serviceId);
			ResultSet rs = prepment.executeQuery();
			// The result of next is not checked because a count query without GROUP BY returns
			// exactly one row.
			rs.next();
			int ct = rs.getInt("ct");
			if (ct > 0)
				result = true;
			prepment.close();
			
			conn.close();
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (DBException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true when the insert affects at least one row, and false when it affects none or
	 * when any SQL or DBException occurs.
	 */
	public boolean insertESBFlowCtrl(String consumerID, String serviceID,
			String max)
	{
		try
		{
			Connection conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBFlowCtrl__insert);
			prepment.setString(1, consumerID);
			prepment.setString(2, serviceID);
			prepment.setString(3, max);

			int i = prepment.executeUpdate();
			prepment.close();

			conn.close();
			return i > 0;
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (DBException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean updateESBFlowCtrl(String consumerID, String serviceID,
			String max)
	{
		try
		{
			Connection conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBFlowCtrl__update);
			// The binding order differs from the insert: the new max comes first to fill the SET
			// placeholder, then the two WHERE keys.
			prepment.setString(1, max);
			prepment.setString(2, consumerID);
			prepment.setString(3, serviceID);

			int i = prepment.executeUpdate();
			prepment.close();

			conn.close();
			return i > 0;
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (DBException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean delESBFlowCtrl(String consumerID, String serviceID)
	{
		try
		{
			Connection conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBFlowCtrl__delete);
			prepment.setString(1, consumerID);
			prepment.setString(2, serviceID);

			int i = prepment.executeUpdate();
			prepment.close();

			conn.close();
			return i > 0;
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (DBException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean insertESBFaultProv(String faultType, String serviceID,
			String fault_flag)
	{
		try
		{
			Connection conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBFaultProv__insert);
			prepment.setString(1, faultType);
			prepment.setString(2, serviceID);
			prepment.setString(3, fault_flag);

			int i = prepment.executeUpdate();
			prepment.close();

			conn.close();
			return i > 0;
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (DBException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean updateESBFaultProv(String faultType, String serviceID,
			String fault_flag)
	{
		try
		{
			Connection conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBFaultProv__update);
			prepment.setString(1, fault_flag);
			prepment.setString(2, faultType);
			prepment.setString(3, serviceID);

			int i = prepment.executeUpdate();
			prepment.close();

			conn.close();
			return i > 0;
		} catch (Throwable t)
		{
			log.debug("updateESBFaultProv fault");
			t.printStackTrace();
		}
		return false;

	}

	public boolean delESBFaultProv(String faultType, String serviceID)
	{
		try
		{
			Connection conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBFaultProv__delete);
			prepment.setString(1, faultType);
			prepment.setString(2, serviceID);

			int i = prepment.executeUpdate();
			prepment.close();

			conn.close();
			return i > 0;
		} catch (Throwable t)
		{
			log.debug("delESBFaultProv fault");
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Flow-control rows are keyed by cons_sys_code plus service_id, and fault rows by FaultType
	 * plus ServiceId. FaultType '2' rows hold a service system name in ServiceId, as the joins on
	 * b.name show.
	 */
	class SQLText
	{
		public static final String ESBFlowCtrl__insert = "insert into ESB2_FLOW_CTRL (cons_sys_code,service_id,max_num) values(?,?,?)";
		public static final String ESBFlowCtrl__update = "update ESB2_FLOW_CTRL set max_num=? where cons_sys_code=? and service_id=?";
		public static final String ESBFlowCtrl__delete = "delete from ESB2_FLOW_CTRL where cons_sys_code=? and service_id=?";
		public static final String ESBFlowCtrl__query = "select * from ESB2_FLOW_CTRL";

		public static final String ESBFaultProv__insert = "insert into ESB2_FAULT_PROV (FaultType,ServiceId,FaultFlag) values(?,?,?)";
		public static final String ESBFaultProv__update = "update ESB2_FAULT_PROV set FaultFlag=? where FaultType=? and ServiceId=?";
		public static final String ESBFaultProv__delete = "delete from ESB2_FAULT_PROV where FaultType=? and ServiceId=?";
		public static final String ESBFaultProv__query_service = "select ServiceId, FaultFlag from ESB2_FAULT_PROV where FaultType='1'";
		public static final String ESBFaultProv__query_servicesystem = "select c.ServiceId, a.FaultFlag from ESB2_FAULT_PROV a, ServiceSystem b, ServiceSystemMap c where a.FaultType='2' and a.ServiceId=b.name and b.name=c.name";
		public static final String ESBFaultProv__query_servicesystem_condition = "select c.ServiceId from ServiceSystem b, ServiceSystemMap c where b.name=c.name and b.name=?";
		public static final String ESBFaultProv__query_servicesystem_condition_delete = "select c.ServiceId from ServiceSystem b, ServiceSystemMap c where b.name=c.name and b.name=? and not exists(select ServiceId from esb2_fault_prov where FaultType=? and c.Serviceid=ServiceId)";
		public static final String ESBFaultProv__query_service_in_servicesystem = "select count(c.ServiceId) ct from ESB2_FAULT_PROV a, ServiceSystem b, ServiceSystemMap c where a.FaultType=? and a.ServiceId=b.name and b.name=c.name and c.ServiceId=?";
		
		public static final String ESBTransCtrl__query = "select FlowType,ChannelId,ServiceId,FlowLevel,FlowLocation from ESB2_TRANS_CTRL";

		public static final String ESBFlowCtrl_Dimension_query = "select * from ESB2_FLOW_CTRL_DIMENSION";
		public static final String ESBFlowCtrl_Dimension_insert = "insert into ESB2_FLOW_CTRL_DIMENSION (DIMENSIONNAME, PRIORITY, TPYE) values(?,?,?)";
	}

	/**
	 * Copies each row into a map, storing column i under strings[i-1] and reading the value by its
	 * metadata column name. Null values become "". Any SQLException is logged and rethrown as
	 * DBException. The result set itself is not closed here.
	 */
	private static List<Map<String, String>> resultSetToList(ResultSet set,
			String[] strings) throws DBException
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try
		{
			ResultSetMetaData rsmd = set.getMetaData();
			int numberOfColumns = rsmd.getColumnCount();

			while (set.next())
			{
				Map<String, String> imap = new HashMap<String, String>();
				// Stops at whichever runs out first: a 12-column row with 10 names keeps columns 1
				// to 10, and a 2-column row with 5 names gives a map with 2 entries.
				for (int i = 1; i <= numberOfColumns && i <= strings.length; i++)
				{
					String value = set.getString(rsmd.getColumnName(i));
					imap.put(strings[i - 1], (value == null) ? "" : value);
				}
				list.add(imap);
			}
			return list;
		} catch (SQLException e)
		{
			e.printStackTrace();
			if (log.isDebugEnabled())
			{
				log.debug("数据库操作异常:" + e.getMessage());
			}
			throw new DBException("数据库操作异常:" + e.getMessage(), e);
		}
	}

	/**
	 * Returns null, not an empty list, when the query fails. The connection is closed before
	 * returning.
	 */
	public List<Map<String, String>> selectFlowCtrolPriority()
	{
		// Stays null if an exception occurs before the assignment below, which is why failure
		// returns null.
		List<Map<String, String>> list = null;
		Connection conn = null;
		try
		{
			conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBFlowCtrl_Dimension_query);
			ResultSet rs = prepment.executeQuery();

			// Five positional names, the table's first five columns.
			String[] strings = new String[] { "DIMENSION", "PRIORITY", "TPYE",
					"USED" ,"NODEID"};
			list = resultSetToList(rs, strings);
			prepment.close();

		} catch (DBException e)
		{
			e.printStackTrace();
		} catch (SQLException e)
		{
			e.printStackTrace();
		} finally
		{
			closeConnection(conn);
		}

		return list;
	}

	/**
	 * Parameters bind positionally to DIMENSIONNAME, PRIORITY and TPYE; returns true only if a row
	 * is inserted.
	 */
	public boolean insertDimension(String dimensionName, String priority,
			String type)
	{
		try
		{
			Connection conn = DBConnection.getConnection();
			PreparedStatement prepment = conn
					.prepareStatement(SQLText.ESBFlowCtrl_Dimension_insert);
			prepment.setString(1, dimensionName);
			prepment.setString(2, priority);
			prepment.setString(3, type);

			int i = prepment.executeUpdate();
			prepment.close();

			conn.close();
			return i > 0;
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (DBException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private static String nullToEmpty(String value)
	{
		return (value == null) ? "" : value;
	}

	/**
	 * Accepts null, and a failure to close is printed rather than thrown.
	 */
	private static void closeConnection(Connection conn)
	{
		if (conn != null)
		{
			try
			{
				conn.close();
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the Oracle thin driver by class name and opens a connection through DriverManager
	 * instead of DBConnection. Any failure is logged at error level and gives null.
	 */
	private static Connection getConnectionDirect()
	{
		try
		{
			Class.forName("oracle.jdbc.driver.OracleDriver");

			return DriverManager.getConnection(
					"jdbc:oracle:thin:@203.0.113.10:1521:esb", "esbuser", "<PASSWORD>");
		} catch (Exception e)
		{
			if (log.isErrorEnabled())
			{
				log.error("获取数据库连接失败", e);
			}
		}
		return null;
	}
}
