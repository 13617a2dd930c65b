/*
 * Implements the receiver callback by logging each message as text at debug level. Two private
 * helpers form an FTP path: connectFtpServer builds an FTPClient from host, port, user, password
 * and encoding properties, logs in and switches to binary mode. downLoadFile then streams one
 * remote file into a local file and finishes the transfer with completePendingCommand. The
 * encoding that connectFtpServer reads is kept in a field and reused by downLoadFile.
 */
package com.dc.esb.filetransfer.sdk.impl.listener;

import com.dc.esb.bigfileprocess.ftp.provider.impl.FileUtils;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.filetransfer.config.FileTransferConstants;
import com.dc.esb.filetransfer.sdk.interfaces.IReceiverListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FileReceiverListener implements IReceiverListener {
    private static MyLog log = MyLogHelper.getFactory().getLog(FileReceiverListener.class);
    /**
     * Copy buffer size: 50 * 1024 = 51200 bytes per read.
     */
    private static int defaultBufferSize = 50 * 1024;
    private String localPath;
    /**
     * Defaults to utf-8 and is replaced by the ENCODING property in connectFtpServer. It is used
     * for the FTP control channel and for re-encoding remote paths.
     */
    private String encoding = "utf-8";

    public FileReceiverListener(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public void onMessage(byte[] msg) throws Exception {
        if(log.isDebugEnabled()){
            // new String(msg) decodes with the platform default charset.
            log.debug("receive message is " + new String(msg));
        }
    }
    /**
     * Returns null when the host is missing, the port is 0 or less, or the user or password is
     * missing. Otherwise it connects, and it attempts login only if the connect reply is a
     * positive completion.
     */
    private FTPClient connectFtpServer(Properties properties) throws IOException {
        String encoding = properties.getProperty(FileTransferConstants.ENCODING);
        if (encoding != null) {
            this.encoding = encoding;
        }
        FTPClient ftpClient = new FTPClient();
        String hostname = properties.getProperty(FileTransferConstants.HOST);
        String portStr = properties.getProperty(FileTransferConstants.PORT);
        String userName = properties.getProperty(FileTransferConstants.USER_NAME);
        String password = properties.getProperty(FileTransferConstants.PASSWORD);
        // Integer.valueOf throws NumberFormatException for a missing or non-numeric port, before
        // the null checks below.
        int port = Integer.valueOf(portStr);
        if (hostname == null || port <= 0) {
            return null;
        } else {
            if (userName == null || password == null) {
                return null;
            }
        }
        // The control encoding is set before connect so that commands and replies use it from the
        // first exchange.
        ftpClient.setControlEncoding(encoding);
        ftpClient.connect(hostname, port);
        if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
            if (ftpClient.login(userName, password)) {
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            } else {
                log.error("login failed with userName [" + userName + "]");
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.logout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ftpClient.disconnect();
                    }
                }
            }
        }
        return ftpClient;
    }
    /**
     * Returns the local File after a full copy, or null when the server opens no data stream for
     * the path. Copy errors are printed, and control still reaches completePendingCommand.
     */
    private File downLoadFile(FTPClient ftpClient, String remotePath, String localPath) throws IOException {
        File f = new File(localPath);
        FileOutputStream fos = null;
        InputStream in = null;
        FileUtils.createNewFile1(f, false);
        try {
            fos = new FileOutputStream(f);
            in = ftpClient.retrieveFileStream(new String(remotePath.getBytes(encoding), "iso-8859-1"));
            if (in == null) {
                log.error("can not find remoteFile [" + remotePath + "] !");
                // The finally block still closes fos. completePendingCommand is skipped because no
                // transfer started.
                return null;
            }
            byte[] buffer = new byte[defaultBufferSize];
            int readLength = -1;
            while ((readLength = in.read(buffer)) != -1) {
                fos.write(buffer, 0, readLength);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                // Resets the resume offset to 0 so the next transfer starts at the first byte.
                ftpClient.setRestartOffset(0);
                in.close();
            }
            if (fos != null) {
                fos.close();
            }

        }
        // completePendingCommand reads the server's final reply for the transfer opened by
        // retrieveFileStream. It must run after the stream is closed and before any further
        // command.
        if (!ftpClient.completePendingCommand()) {
            throw new IOException("next time the method:" + "retrieveFileStream" + " will rentrns null");
        }
        if(log.isDebugEnabled()){
            log.debug("file ["+remotePath + "] downLoad to " + localPath+" finish !");
        }
        return f;
    }
}
