package com.dc.esb.bigfileprocess;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.bigfileprocess.ftp.provider.impl.MyFTPClient;
import com.dc.esb.monitor.view.datasourceMng.DataSourceFileHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FTPManager {

    /**
     * Shared pool of 100 named threads handed to every binding built below.
     */
    private static ExecutorService service = Executors.newFixedThreadPool(100,new ThreadFactory() {
        ThreadGroup tg = new ThreadGroup("pool-FTPManager");
        // The counter is not synchronized; thread names may repeat if threads are created
        // concurrently.
        int count = 0;
                    public Thread newThread(Runnable r) {
                        return new Thread(tg,r, new StringBuilder("pool-FTPManager-").append(count++).toString());
                    }
        });
    
    private static Properties conf = new Properties();
    
    /**
     * Must run before getFTPBinding, otherwise every setting read there is null; load failures are
     * only printed.
     */
    public static void init(){
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(ESBConfig.getConfig().getInstallRoot()+File.separator+"conf"+File.separator+"ftp_config.properties");
            conf.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(fis!=null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Encoding is fixed to GBK; the port is set only when configured and non-empty, and a
     * non-numeric value throws NumberFormatException.
     */
    public static FTPBinding getFTPBinding(){
        FTPBinding ftpc = new FTPBinding();
        
        ftpc.setEncoding("GBK");
        String port = conf.getProperty("port");
        if(port!=null && !"".equals(port)){
            ftpc.setPort(Integer.valueOf(port));
        }
        ftpc.setHostName(conf.getProperty("ip"));
        ftpc.setLocalPath(conf.getProperty("localPath"));
        ftpc.setRemotePath(conf.getProperty("remotePath"));
        ftpc.setUserName(conf.getProperty("userId"));
        ftpc.setCover(Boolean.valueOf(conf.getProperty("iscover")));
        // The decode branch is chosen from the userId value, not from a separate flag; the
        // password is decoded only when userId is "true".
        String jm = conf.getProperty("userId");
        if(jm!=null && "true".equals(jm)){
            try {
                ftpc.setPassword(DataSourceFileHelper.DencodePasswd(conf.getProperty("password")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            ftpc.setPassword(conf.getProperty("password"));
        }
        ftpc.setUseMultcast(true);
        ftpc.setServices(service); //如果不使用多线程则不设该项
        return ftpc;
    }
    
    /**
     * Returns null when login fails or throws, so callers must check for null.
     */
    public static MyFTPClient getMyFTPClient(FTPBinding ftpc){
        MyFTPClient client = new MyFTPClient(ftpc);
        try {
            if(!client.connectAndLogin())
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return client;
    }
}
