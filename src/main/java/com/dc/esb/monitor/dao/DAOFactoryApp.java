/*
 * Builds the MyBatis session factory from Configuration.xml in the ESB install root's
 * conf/ibatisConfigrations folder, then swaps in a pooled JDBC data source built from the
 * db.jdbc.* entries of the ConnectionConfig properties. The XML is parsed once into a
 * Configuration whose environment is replaced before a second build, so the file's own environment
 * settings do not decide the connection. One lazily created instance hands out new sessions and a
 * per-thread uncached session.
 */
package com.dc.esb.monitor.dao;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.BundlesFactory;
import com.dc.esb.monitor.impls.util.VarResourceBundle;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.util.Properties;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

public class DAOFactoryApp {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DAOFactoryApp.class);
    private static DAOFactoryApp instance;
    private VarResourceBundle bundle;
    private SqlSessionFactory sqlMapper;
    private SqlSession sqlSession;
    public static final String DEFAULT_ENV_DERBY_NAME = "development";
    
    private ConnectionConfig dbconn;
    private SqlSession unCachesqlSession;
    /**
     * The ThreadLocal drives closing per thread; unCachesqlSession only records the latest session
     * handed out to any thread.
     */
    private final ThreadLocal<SqlSession> threadUnCachesqlSession = new ThreadLocal<SqlSession>();

    private DAOFactoryApp() {
        _init();
    }

    private void _init() {
    	String instroot = ESBConfig.getConfig().getInstallRoot();
    	// For example, install root /opt/esb gives
    	// /opt/esb/conf/ibatisConfigrations/Configuration.xml with a Unix separator.
    	File templateFile = new File(instroot+File.separator+"conf"+File.separator+"ibatisConfigrations", "Configuration.xml");
       	bundle = BundlesFactory.getInstance().getSysBundle();
        dbconn = ConnectionConfig.getConfig();
        String resource = templateFile.getAbsolutePath();
        try {
            Reader reader = new FileReader(new File(resource));
            SqlSessionFactoryBuilder builder = new SqlSessionFactoryBuilder();
            if(log.isInfoEnabled())
            	log.info(bundle.getString("daoFactory.bootstrap.info",this.getDefualtEnvName()));
            // This local factory only parses the XML and its mappers into a Configuration; it
            // shadows the field of the same name.
            SqlSessionFactory sqlMapper = new SqlSessionFactoryBuilder().build(reader);
            Configuration configuration = sqlMapper.getConfiguration();
            // ConnectionConfig properties must be set before the first getInstance, since
            // getProperty is called on them directly here; JdbcTransactionFactory leaves commit
            // and rollback to the session.
            configuration.setEnvironment(new Environment(DEFAULT_ENV_DERBY_NAME,
                    new JdbcTransactionFactory(), new PooledDataSource(
                    getConfigs().getProperty("db.jdbc.driver"),
                    getConfigs().getProperty("db.jdbc.url"),
                    getConfigs().getProperty("db.jdbc.user"),
                    getConfigs().getProperty("db.jdbc.password"))));
            // Rebuilding from the altered Configuration makes the new factory open its sessions on
            // the pooled data source.
            sqlMapper = new SqlSessionFactoryBuilder().build(configuration);
            setSqlMapper(sqlMapper);
            setSqlSession(getSqlMapper().openSession());
        } catch (IOException e) {
        	if(log.isErrorEnabled())
        		log.error(bundle.getString("daoFactory.bootstrap.error",this.getDefualtEnvName(),this.getConfigs().toString()), e);
        }
    }

    private String getDefualtEnvName() {
    	return DEFAULT_ENV_DERBY_NAME;
    }

    private Properties getConfigs() {
    	if(dbconn.getProperties()==null && log.isErrorEnabled())
    		log.error(bundle.getString("daoFactory.bootstrap.nullprop"));
        return dbconn.getProperties();
    }

    public static DAOFactoryApp getInstance() {
        if (instance == null) {
            instance = new DAOFactoryApp();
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
    	return getSqlSession().getConnection();
    }

    public void setSqlSession(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    public SqlSession getSqlSession() {
        // Each call opens a new session with autoCommit false, so callers have to commit their
        // changes themselves.
        return newSqlSession(false);
    }
    
    /**
     * Closes and replaces the calling thread's previous uncached session on each call.
     */
    public SqlSession getNocacheSqlSession(){
    	// Any failure while closing the old session is ignored, so a fresh session is still
    	// returned.
    	SqlSession previous = this.threadUnCachesqlSession.get();
    	if (previous != null){
			try{
				previous.close();
			} catch(Throwable e){
			}
		}
		SqlSession session = newSqlSession();
		// Clearing the local cache before handing the session out makes its first queries read the
		// database.
		session.clearCache();
		this.threadUnCachesqlSession.set(session);
		this.unCachesqlSession = session;
		return session;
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
