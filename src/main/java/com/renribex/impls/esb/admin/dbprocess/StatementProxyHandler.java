/*
 * Wraps a JDBC Statement in a dynamic proxy that passes every call to the real statement and
 * writes a debug audit line for data-changing SQL. invoke sorts calls by method name using two
 * name sets from the base class. For one set the SQL is logged unless it begins with SELECT; for
 * the other, only when it begins with UPDATE, DELETE or INSERT. Each log line carries the SQL with
 * breaking whitespace removed and the user name from FrameUtil. The constructor is private, so
 * newInstance is the only way to build a handler.
 */
package com.renribex.impls.esb.admin.dbprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.FrameUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;

public class StatementProxyHandler extends BaseStatementProxyHandler implements InvocationHandler {

    private static final MyLog logger = MyLogHelper.getFactory().getLog("esb.dbprocessor.log");
    private Statement statement = null;

    private StatementProxyHandler(Statement statement) {
        this.statement = statement;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            Object result = null;

            // Methods in this set are taken to have the SQL string as their first argument. The
            // log line is written only after the call returns normally, so a statement whose call
            // throws is never logged.
            if (NOPRE_EXECUTE_METHODS.contains(method.getName())) {

                String clearSql = removeBreakingWhitespace((String) args[0]);

                result = method.invoke(statement, args);

                if (!clearSql.trim().toUpperCase().startsWith("SELECT")) {

                    logger.debug("ESBDBLOG:" + clearSql + ", ESBDBPARAM:" + ", ESBUSER:" + FrameUtil.getUserName());
                }

                return result;
            } else if (NOPRE_SUBMIT_METHODS.contains(method.getName())) {

                result = method.invoke(statement, args);

                // Methods in this set may be called with no arguments, in which case the call
                // still runs but nothing is logged.
                if (args != null && args.length > 0) {

                    String clearSql = removeBreakingWhitespace((String) args[0]);

                    if (clearSql.trim().toUpperCase().startsWith("UPDATE") || clearSql.trim().toUpperCase().startsWith("DELETE")
                            || clearSql.trim().toUpperCase().startsWith("INSERT")) {

                        logger.debug("ESBDBLOG:" + clearSql + ", ESBDBPARAM:" + ", ESBUSER:" + FrameUtil.getUserName());
                    }
                }

                return result;
            } else {

                return method.invoke(statement, args);
            }
        } catch (InvocationTargetException e) {

            // Rethrows the statement's own exception, so callers see the SQLException rather than
            // the reflection wrapper.
            throw e.getTargetException();
        }
    }

    public static Statement newInstance(Statement realStatement) {
        InvocationHandler handler = new StatementProxyHandler(realStatement);
        ClassLoader cl = Statement.class.getClassLoader();
        // The proxy implements Statement only, so it cannot be cast to PreparedStatement or
        // CallableStatement.
        return (Statement) Proxy.newProxyInstance(cl, new Class[] { Statement.class }, handler);
    }
}
