package com.renribex.impls.esb.admin.dbprocess;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Wraps a JDBC Connection in a dynamic proxy whose createStatement hands out statements wrapped by
 * StatementProxyHandler, so that the SQL they run reaches the database log.
 */
public class ConnectionProxyHandler implements InvocationHandler {
	private final Connection connection;

	private ConnectionProxyHandler(Connection connection) {
		this.connection = connection;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object result;
		try {
			result = method.invoke(connection, args);
		} catch (InvocationTargetException e) {
			// Rethrows the driver's own exception instead of the reflection wrapper, so callers
			// see the SQLException itself.
			throw e.getTargetException();
		}
		// Only createStatement results are wrapped. prepareStatement and prepareCall return the
		// driver's objects unchanged.
		if ("createStatement".equals(method.getName()) && result instanceof Statement) {
			return StatementProxyHandler.newInstance((Statement) result);
		}
		return result;
	}

	public static Connection newInstance(Connection conn) {
		// A null connection gives null, not a proxy.
		if (conn == null)
			return null;
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class[] { Connection.class }, new ConnectionProxyHandler(conn));
	}
}
