/*
 * Builds one MyBatis SqlSessionFactory from the classpath file
 * esbconsole/ibatis/Configuration.xml, selecting its development environment and passing in the
 * properties held by ConnectionConfig. getInstance creates the single factory on first use, so
 * connection properties must be stored in ConnectionConfig before then. Callers then obtain
 * sessions, either new transactional ones from getSqlSession and newSqlSession, or a per-thread
 * uncached one that replaces the thread's previous one.
 */
package com.dc.esb.monitor.dao;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.BundlesFactory;
import com.dc.esb.monitor.impls.util.VarResourceBundle;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.util.Properties;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

public class DAOFactory {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DAOFactory.class);
    private static DAOFactory instance;
    private VarResourceBundle bundle;
    private SqlSessionFactory sqlMapper;
    private SqlSession sqlSession;
    public static final String DEFAULT_ENV_DS_NAME = "datasource";
    public static final String DEFAULT_ENV_SIMPLE_NAME = "simple";
    public static final String DEFAULT_ENV_POOL_NAME = "pool";
    public static final String DEFAULT_ENV_DERBY_NAME = "development";
    
    private ConnectionConfig dbconn;
    /**
     * Per-thread slot, so threads do not close each other's uncached sessions.
     */
    private final ThreadLocal<SqlSession> unCachesqlSession = new ThreadLocal<SqlSession>();

    private DAOFactory() {
        _init();
    }

    private void _init() {
    	bundle = BundlesFactory.getInstance().getSysBundle();
        dbconn = ConnectionConfig.getConfig();
        String resource = "esbconsole/ibatis/Configuration.xml";
        try {
            Reader reader = Resources.getResourceAsReader(resource);
            SqlSessionFactoryBuilder builder = new SqlSessionFactoryBuilder();
            if(log.isInfoEnabled())
            	log.info(bundle.getString("daoFactory.bootstrap.info",this.getDefualtEnvName()));
            // The properties fill ${...} placeholders in the XML, and the environment name picks
            // which environment block supplies the data source and transaction handling.
            setSqlMapper(builder.build(reader, this.getDefualtEnvName(), getConfigs()));
            setSqlSession(getSqlMapper().openSession());
        } catch (IOException e) {
        	if(log.isErrorEnabled())
        		log.error(bundle.getString("daoFactory.bootstrap.error",this.getDefualtEnvName(),this.getConfigs().toString()), e);
        }
    }

    private String getDefualtEnvName() {
    	// The returned name does not depend on the ConnectionConfig flags.
    	return DEFAULT_ENV_DERBY_NAME;
    }

    private Properties getConfigs() {
    	// Missing properties are only logged; null is still handed on to the builder.
    	if(dbconn.getProperties()==null && log.isErrorEnabled())
    		log.error(bundle.getString("daoFactory.bootstrap.nullprop"));
        return dbconn.getProperties();
    }

    public static DAOFactory getInstance() {
        if (instance == null) {
            instance = new DAOFactory();
        }
        return instance;
    }

    public void setSqlMapper(SqlSessionFactory sqlMapper) {
        this.sqlMapper = sqlMapper;
    }

    public SqlSessionFactory getSqlMapper() {
        return sqlMapper;
    }
    
    public Connection getConnection(){
    	// Opens a new session with autoCommit false on each call and returns that session's JDBC
    	// connection.
    	return getSqlSession().getConnection();
    }

    public void setSqlSession(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    public SqlSession getSqlSession() {
        // Returns a fresh session on every call rather than the one opened during initialisation;
        // with autoCommit false, changes need an explicit commit.
        return newSqlSession(false);
    }
    
    /**
     * Closes the calling thread's previous uncached session and swallows any error, so each thread
     * has one such session live. The returned session becomes invalid on that thread's next call.
     */
    public SqlSession getNocacheSqlSession(){
    	if (this.unCachesqlSession.get() != null){
			try{
				this.unCachesqlSession.get().close();
			} catch(Throwable e){
			}
		}
		this.unCachesqlSession.set(newSqlSession());
		// Empties the new session's local cache so its first queries read the database.
		this.unCachesqlSession.get().clearCache();
		return this.unCachesqlSession.get();
    }
    
    public SqlSession newSqlSession(){
    	return getSqlMapper().openSession();
    }
    
    public SqlSession newSqlSession(boolean autoCommit){
    	return getSqlMapper().openSession(autoCommit);
    }
    
    public SqlSession newSqlSession(Connection conn){
    	return getSqlMapper().openSession(conn);
    }
    
}
