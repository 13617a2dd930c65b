/*
 * Produces paired SQL scripts that create and remove ESB configuration rows for proxy services,
 * channels and business services, and separately uploads jar files into the deployments table.
 * Each save method builds one INSERT per table and sends it to ConfigDBScript.appendScript, while
 * the matching DELETE goes to appendDelScript, so both scripts on the shared singleton grow block
 * by block in the same order. saveProxyService, saveChannel and saveBusiness each write a header
 * comment line, call saveServiceInfo, saveServices and saveDataadapter, and end with an empty line
 * in both scripts. saveJars does not write scripts; it talks to the database directly and batches
 * updates of deployments rows matched by jar name.
 */
package com.dc.esb.monitor.configImport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ChannelBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.serviceMng.proxySvcMng.ProxyConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ConfigSaveSvc {
    private static final MyLog log = MyLogHelper.getFactory().getLog(ConfigSaveSvc.class);
    public ConfigSaveSvc(){

    }
    /**
     * Builds an outbound channel named after the proxy's service id and appends its insert and
     * delete SQL to the shared scripts. Any exception is logged as an error and rethrown
     * unchecked, so the caller learns that the proxy was not saved.
     */
    public static void saveProxyService(ProxyConfig conf) {
        //生成代理服务
        ChannelBean channel = new ChannelBean();
        // The service id names both the channel and its single Service, and the channel name is
        // the first DataAdapterBean argument, so the serviceinfo and services rows below all key
        // on it.
        channel.setName(conf.getServiceId());
        // This location is written into serviceinfo and services, and their delete statements
        // match on name plus location, so it must equal the value used when the rows are removed.
        channel.setLocation(ImportConfig.getInstance().getLocalOut());
        channel.setSessioncount(1);
        // Stored as the text '2' in services.deliverymode, since saveServices quotes every value.
        channel.setDeliveryMode("2");
        channel.setIn(ImportConfig.getInstance().getServiceAddressIn());
        channel.setOut(ImportConfig.getInstance().getServiceAddressOut());
        // The list holding this one Service is also set on it through setAdaptor and handed to
        // DataAdapterBean with direction OUT.
        List<Service> adapters = new ArrayList<Service>();
        Service service = new Service();
        service.setName(conf.getServiceId());
        service.setAdapterType("OTHER");
        adapters.add(service);
        service.setAdaptor(adapters);
        channel.setDataAdapterBean(new DataAdapterBean(channel.getName(), adapters, "OUT"));

        //保存
        try{
            //保存脚本
            ConfigDBScript.getInstance().appendScript("--新建代理服务：" + conf.getServiceId());
            // The engine configuration XML goes into proxyservices.contents; literal doubles any
            // single quote in it, so an attribute such as a='x' becomes a=''x'' inside the SQL
            // string.
            StringBuffer proxy = new StringBuffer();
            proxy.append("insert into proxyservices (serviceid, contents, proxytype)");
            proxy.append(" values(");
            proxy.append(" '" + literal(conf.getServiceId()) + "',");
            proxy.append(" '" + literal(conf.getEngineConfig()) + "',");
            proxy.append(" '" + literal(conf.getProxyType()) + "'");
            proxy.append(" );");
            ConfigDBScript.getInstance().appendScript(proxy.toString());

            // The delete script gets its own header and statement for the same id, so removing the
            // proxy mirrors the inserts written above.
            ConfigDBScript.getInstance().appendDelScript("--删除代理服务：" + conf.getServiceId());
            ConfigDBScript.getInstance().appendDelScript("delete proxyservices where serviceid='" + literal(conf.getServiceId()) + "';");

            //保存serviceinfo
            saveServiceInfo(channel, "PROXY");
            //保存services
            saveServices(channel, "SERVICE");

            //保存dataadapter
            saveDataadapter(channel.getDataAdapterBean());
            // The empty lines separate this proxy's block from the next one in both scripts.
            ConfigDBScript.getInstance().appendScript("");
            ConfigDBScript.getInstance().appendDelScript("");
        } catch (Exception e) {
            // Catches IOExceptions from the script writer as well as runtime errors, and rethrows
            // them unchecked so a caller looping over proxies stops at the first failure.
            log.error(e, e);
            throw new RuntimeException("saving proxy service " + conf.getServiceId() + " failed", e);
        }
    }
    /**
     * Writes a channel as a serviceinfo row and a services row, both typed CHANNEL, followed by
     * its data adapter; unlike saveProxyService it adds no proxyservices row and lets IOException
     * reach the caller.
     */
    public static void saveChannel(ChannelBean channel) throws IOException {
        ConfigDBScript.getInstance().appendScript("--新建渠道：" + channel.getName());
        ConfigDBScript.getInstance().appendDelScript("--删除渠道：" + channel.getName());
        //保存serviceinfo
        saveServiceInfo(channel, "CHANNEL");
        //保存service
        saveServices(channel, "CHANNEL");

        //保存dataadapter
        saveDataadapter(channel.getDataAdapterBean());

        ConfigDBScript.getInstance().appendScript("");
        ConfigDBScript.getInstance().appendDelScript("");
    }
    /**
     * Writes a business service as a deployments row, then its services row typed SERVICE, its
     * serviceinfo row typed BUSS and its data adapter, with each delete statement added in the
     * same order.
     */
    public static void saveBusiness(ChannelBean service) throws IOException {
        ConfigDBScript.getInstance().appendScript("--新建业务服务：" + service.getName());
        ConfigDBScript.getInstance().appendDelScript("--删除业务服务：" + service.getName());

        //保存deployments
        StringBuffer deployment = new StringBuffer();
        deployment.append("insert into deployments (location, filepath, name, filecontent, version)");
        deployment.append(" values(");
        deployment.append(" '" + literal(service.getLocation()) + "',");
        deployment.append(" '',");
        deployment.append(" '" + literal(service.getName()) + "',");
        // EMPTY_CLOB() stores an empty CLOB and filepath starts empty; saveJars later fills
        // filecontent and sets filepath for rows whose name matches a jar file.
        deployment.append(" EMPTY_CLOB(),");
        deployment.append(" '0'");
        deployment.append(" );");
        ConfigDBScript.getInstance().appendScript(deployment.toString());

        // The delete matches on both name and location, so a same-named deployment at another
        // location is kept.
        ConfigDBScript.getInstance().appendDelScript("delete deployments where name='" 
        		+ literal(service.getName()) + "' and location ='" + literal(service.getLocation()) +"';");

        //保存service
        saveServices(service, "SERVICE");
        saveServiceInfo(service, "BUSS");
        //保存adapter
        saveDataadapter(service.getDataAdapterBean());
        ConfigDBScript.getInstance().appendScript("");
        ConfigDBScript.getInstance().appendDelScript("");
    }
    /**
     * Inserts one serviceinfo row in which serviceid and contribution both take the channel name
     * and prepared is always 'false'; a null description is written as the text 'null' because
     * literal uses String.valueOf.
     */
    public static void saveServiceInfo(ChannelBean channel, String type) throws IOException {
        //保存serviceinfo
        StringBuffer serviceInfo = new StringBuffer();
        serviceInfo.append("insert into serviceinfo(serviceid,servicetype,contribution,prepared,location, description)");
        serviceInfo.append(" values(");
        serviceInfo.append(" '" + literal(channel.getName()) + "',");
        serviceInfo.append(" '" + literal(type) + "',");
        serviceInfo.append(" '" + literal(channel.getName()) + "',");
        serviceInfo.append(" 'false',");
        serviceInfo.append(" '" + literal(channel.getLocation()) + "',");
        serviceInfo.append(" '" + literal(channel.getDesc()) + "'");
        serviceInfo.append(" );");
        ConfigDBScript.getInstance().appendScript(serviceInfo.toString());
        //写入删除脚本
        ConfigDBScript.getInstance().appendDelScript("delete serviceinfo where serviceid='" + literal(channel.getName()) + "' and location='" + literal(channel.getLocation()) +"';");
    }
    /**
     * Inserts one services row in which every column, sessioncount included, is a quoted string; a
     * session count of 1 is written as '1'.
     */
    public static void saveServices(ChannelBean service, String type) throws IOException {
        //保存services
        StringBuffer deployment = new StringBuffer();
        deployment.append("insert into services(name,inaddressid,outaddressid,sessioncount,deliverymode,type,location)");
        deployment.append(" values(");
        deployment.append(" '" + literal(service.getName()) + "',");
        deployment.append(" '" + literal(service.getIn())  + "',");
        deployment.append(" '" + literal(service.getOut()) + "',");
        deployment.append(" '" + literal(service.getSessioncount()) + "',");
        deployment.append(" '" + literal(service.getDeliveryMode()) + "',");
        deployment.append(" '" + literal(type) + "',");
        deployment.append(" '" + literal(service.getLocation()) + "'");
        deployment.append(" );");
        ConfigDBScript.getInstance().appendScript(deployment.toString());

        ConfigDBScript.getInstance().appendDelScript("delete services where name='" + literal(service.getName()) + "' and location='" + literal(service.getLocation())+"';");
    }

    /**
     * Turns any value into text with String.valueOf, so null becomes "null", and doubles each
     * single quote so the text stays inside the surrounding quotes; for example it's becomes
     * it''s.
     */
    private static String literal(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * The adapter contents are taken without the protocol part, and the delete statement removes
     * the row by adapter id alone.
     */
    public static void saveDataadapter(DataAdapterBean adapter) throws IOException {
        //保存dataadapter
        // 写入保存脚本
        StringBuffer dataadapter = new StringBuffer();
        dataadapter.append("insert into dataadapter(dataadapterid,dataadapter,adaptertype)");
        dataadapter.append(" values(");
        dataadapter.append(" '" + literal(adapter.getDataAdapterID()) + "',");
        dataadapter.append(" '" + literal(adapter.getDataAdapterContentsWithoutProtocol()) + "',");
        dataadapter.append(" '" + literal(adapter.getAdapterType()) + "'");
        dataadapter.append(" );");
        ConfigDBScript.getInstance().appendScript(dataadapter.toString());
        // 写入删除脚本
        ConfigDBScript.getInstance().appendDelScript("delete dataadapter where dataadapterid='" + literal(adapter.getDataAdapterID()) + "';");
    }
    /**
     * Stores each matching jar file in dir into deployments.filecontent of the row whose name is
     * the file name without ".jar", committing every 100 added jars. A missing path, a plain file
     * or a directory with no matching jars returns without opening a connection.
     */
    public void saveJars(String dir){
        File jarDir = new File(dir);
        if (jarDir.exists() && jarDir.isDirectory()){
            File[] jars = jarDir.listFiles(new FilenameFilter(){
                // matches() must cover the whole name and \w allows only letters, digits and
                // underscores, so "acct_1.jar" is taken while "my-svc.jar" or "a.b.jar" is
                // skipped.
                private Pattern pattern = Pattern.compile("\\w+\\.jar");
                public boolean accept(File arg0, String arg1) {
                    if (pattern.matcher(arg1).matches()){
                        return true;
                    }
                    return false;
                }

            });
            // listFiles returns null when the directory cannot be read, which is handled like an
            // empty result.
            if (jars == null || jars.length <=0){
                return;
            }
            Connection con = null;
            try {
                con= DBProcessHelper.getInstance().getConnection();
                // The batches below are committed or rolled back by hand.
                con.setAutoCommit(false);
                PreparedStatement st = null;
                st = con.prepareStatement("update deployments set filecontent=?, filepath= 'system import', version='0' where name = ? ");
                int i = 0;
                for (File jar : jars){
                    String serviceId = jar.getName();
                    log.debug("beginning to import jar: " + serviceId);
                    // A jar that cannot be read yields null and is skipped without counting toward
                    // the batch size.
                    byte[] fileContent = getFileContent(jar);
                    if (fileContent != null){
                        try {
                            st.setBytes(1, fileContent);
                            // Because the pattern allows no dots before the suffix, the first
                            // ".jar" is the suffix, so "acct.jar" updates the row named "acct".
                            st.setString(2, serviceId.substring(0, serviceId.indexOf(".jar")));
                            st.addBatch();
                            log.debug("file " + serviceId + " add batch excute successfully");
                            // i counts only jars whose parameters were bound and added, so a
                            // failed addBatch does not count toward the next commit.
                            i ++;
                        } catch (Exception e) {
                            log.error("file " + serviceId + " add batch excute failed", e);
                        }
                        try {
                            // Each time the count reaches a multiple of 100 the batch is executed
                            // and committed; a failure rolls back only that uncommitted batch and
                            // the loop goes on with later jars.
                            if(i % 100 == 0) {
                                st.executeBatch();
                                con.commit();
                                log.debug("**************commit!************");
                            }
                        } catch (Exception e) {
                            log.error("**************commit failed**************", e);
                            try {
                                con.rollback();
                            } catch (Exception e1) {
                                log.error("**************rollback failed**************", e1);
                            }
                        }
                    }
                }
                try{
                    // Flushes what remains after the last full batch; with 250 jars commits happen
                    // at 100 and 200 and the last 50 are committed here, while with exactly 200
                    // nothing remains.
                    if(i % 100 != 0) {
                        st.executeBatch();
                        con.commit();
                    }
                } catch (Exception e) {
                    log.error("**************commit failed**************", e);
                    try {
                        con.rollback();
                    } catch (Exception e1) {
                        log.error("**************rollback failed**************", e1);
                    }
                }
            } catch (Exception e) {
                log.error(e, e);
            } finally {
               // The connection is closed in finally so it is released whether the batches
               // succeeded, failed or threw earlier.
               if(con != null) {
                   try {
                       con.close();
                   } catch (Exception e) {
                       log.error("**************close connection failed**************", e);
                   }
               }
            }
        }
    }

    /**
     * Reads the whole jar into memory one byte at a time through a buffered stream and returns the
     * bytes, or null if opening or reading fails so that saveJars skips the file.
     */
    private byte[] getFileContent(File jar){
        String serviceId = jar.getName();
        byte[] fileContent = null;
        //read jars from volume
        ByteArrayOutputStream outStream = null;
        BufferedInputStream input = null;
        try {
            outStream = new ByteArrayOutputStream();
            input = new BufferedInputStream(new FileInputStream(jar));
            int c = -1;
            while ((c = input.read()) != -1) {
                outStream.write(c);
            }
            fileContent = outStream.toByteArray();
        } catch (Exception e1) {
            log.error("reading jar:" + serviceId + "error ", e1);
        } finally {
            // The input stream is closed before the byte buffer, and a close failure is only
            // logged so the bytes already read are still returned.
            if (outStream != null){
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        log.error("closeing file error :" + serviceId + ".jar", e);
                    }
                }
                try {
                    outStream.close();
                } catch (IOException e) {
                    log.error(e, e);
                }
            }
        }
        return fileContent;
    }

    /**
     * Runs the jar import on a fixed local directory.
     */
    public static void main (String[] t){
        new ConfigSaveSvc().saveJars("D:/newcontainer/jars");
    }
}
