package com.dc.esb.bigfileprocess.ftp.provider.impl;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class MySFTPClient {
    
    private Session session;
    private ChannelSftp cs;
    
    /**
     * Loads the user's known_hosts when present; returns true only once an SFTP channel is open,
     * and the encoding argument is unused.
     */
    public boolean connectAndLogin(String hostname,int port, String userName,String password,String encoding){
        boolean flag = false;
        JSch jsch=new JSch();
        try {
            File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
            if (knownHosts.isFile()) {
                jsch.setKnownHosts(knownHosts.getAbsolutePath());
            }
            session = jsch.getSession(userName, hostname, port);
            session.setPassword(password);
            session.connect();
        } catch (JSchException e) {
            e.printStackTrace();
        }
        // The session field is non-null even if connect failed, so a channel open is still
        // attempted and its failure is only printed.
        if(session!=null){
            try {
                Channel channel=session.openChannel("sftp");
                channel.connect();
                cs = (ChannelSftp)channel;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(cs!=null){
            flag = true;
        }
        return flag;
    }
    
    /**
     * Closes the channel before the session, since the channel lives on it.
     */
    public void disconnect(){
        if(cs!=null){
            cs.disconnect();
        }
        if(session!=null){
            session.disconnect();
        }
    }
    
    /**
     * RESUME mode continues a partially written local file instead of overwriting it; failures are
     * only printed.
     */
    public void downLoadFile(String remotePath,String loacalPath){
        try {
            this.cs.get(remotePath, loacalPath,null,ChannelSftp.RESUME);
        } catch (SftpException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * On error returns whatever bytes were received, possibly an empty array, without signalling
     * failure.
     */
    public byte[] downFileToMemory(String remotePath){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            cs.get(remotePath, out);
        } catch (SftpException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
    
    /**
     * Null data is silently ignored; SFTP errors are rethrown as IOException.
     */
    public void upLoadBytes(byte[] data,String remoteFilePath) throws IOException{
        if(data==null){
            return ;
        }
        InputStream is = new ByteArrayInputStream(data);
        try {
            cs.put(is, remoteFilePath);
        } catch (SftpException e) {
            throw new IOException(e);
        }
    }
    
    public boolean deleteFTPFile(String remotePath) {
        boolean flag = false;
        try {
            cs.rm(remotePath);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
    
    public boolean reNameFTPFile(String oldFile, String newFile) {
        boolean isSuccess = false;
        try {
            cs.rename(oldFile, newFile);
            isSuccess = true;
        } catch (SftpException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }
    
    /**
     * Changes the channel's working directory and only prints names matching "*xml"; depth and
     * result are not used.
     */
    public void listFile(String dir,boolean depth, List<PathFile> result){
        try {
            this.cs.cd(dir);
            Vector<?> v = cs.ls("*xml");
            for (Object obj : v) {
                if (obj instanceof ChannelSftp.LsEntry) {
                    String fileName = ((ChannelSftp.LsEntry) obj).getFilename();
                    System.out.println(fileName);
                }
            }
        } catch (SftpException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true only when the put completes; RESUME appends onto an existing partial remote
     * file.
     */
    public boolean uploadFile(String src, String dst) throws IOException {
        boolean flag = false;
        try {
            cs.put(src, dst,ChannelSftp.RESUME);
            flag = true;
        } catch (SftpException e) {
            e.printStackTrace();
        }
        return flag;
    }
    
    
}
