/*
 * Pushes a log file to "SystemAdminService" through ConsumerClient with admin headers. It reports
 * success only when the reply equals ICompInvoker.SUCCESS. A file of up to 3 MiB goes in one
 * message. Larger files are cut into 3 MiB chunks, read in order from one RandomAccessFile; every
 * chunk is flagged as unpacked and the last one also as the end.
 */
package com.dc.esb.log.handler.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.handler.FileUtil;
import com.dc.esb.log.handler.interfaces.ILogSender;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Properties;

/**
 * 通过消息中间件推送日志文件，超过包长上限时分包发送
 */
public class MomLogSenderImpl implements ILogSender {

    private static MyLog log = MyLogHelper.getFactory().getLog(MomLogSenderImpl.class);
    private final int PACKAGE_MAX_LENGTH = 3*1024*1024;  //3M
    private String backLibraryAddress;
    
    public MomLogSenderImpl() {
    	backLibraryAddress = ESBConfig.getConfig().getProperty("backLibraryAddress");
    }
    
    @Override
    public boolean sender(File zipFile) {
        String fileName = zipFile.getName();
        byte[] ret = ICompInvoker.SUCCESS;
        long time = 0;
        // The configured sleep time is used when positive, otherwise 20000; either way it is
        // passed to send.
        if (ESBConfig.getConfig().getSleepTime() > 0) {
            time = ESBConfig.getConfig().getSleepTime();
        } else {
            time = 20000;
        }

        RandomAccessFile af = null;
        long length = 0;
        try {
            af = new RandomAccessFile(zipFile, "r");
            af.seek(0);
            length = af.length();
        } catch (IOException e) {
            FileUtil.close(af);
            log.error(e.getMessage());
            return false;
        }

        // A file of exactly 3145728 bytes still takes the single-message path.
        if (length > PACKAGE_MAX_LENGTH) {
            byte[] msg = null;
            // For example, 7340032 bytes (7 MiB) gives a = 2 with a remainder, so 3 chunks are
            // sent: 3145728, 3145728 and 1048576 bytes.
            int count = computePackage(length);
            for (int i = 0; i < count; i++) {
                try {
                    // readMsg starts at the current file pointer, so successive calls return
                    // consecutive chunks without an explicit seek.
                    msg = readMsg(af, length);
                } catch (IOException e) {
                    FileUtil.close(af);
                    log.error(e.getMessage());

                    ret = ICompInvoker.FAILED;
                    break;
                }

                Properties header = createHeaders(fileName);

                header.put("MXSD_LOGFILE_UNPACK", "true");
                // Only the final chunk carries the end flag, which marks the point at which the
                // receiver has the whole file.
                if (i == count - 1) {

                    header.put("MXSD_LOGFILE_UNPACK_END", "true");
                }

                try {
                    ret = senderMessage(msg, time, header);
                } catch (Exception e) {
                    FileUtil.close(af);
                    log.error(e.getMessage());

                    ret = ICompInvoker.FAILED;
                    break;
                }
                // The first FAILED reply stops the loop, so the remaining chunks are not sent.
                if (Arrays.equals(ret, ICompInvoker.FAILED)) {
                    ret = ICompInvoker.FAILED;
                    break;
                }

            }

            FileUtil.close(af);

        } else {
        	
            Properties header = createHeaders(fileName);
            
            try {
            	
                ret = senderMessage(readMsg(af,length), time, header);
            } catch (Exception e) {
                log.error(e.getMessage());
                ret = ICompInvoker.FAILED;
            } finally {
                FileUtil.close(af);
            }
        }
        // Any reply whose bytes differ from SUCCESS counts as a failure, not just FAILED.
        if (Arrays.equals(ret, ICompInvoker.SUCCESS)) {
            return true;
        } else {
            log.error("推送日志收到错误返回消息"+ret);
            return false;

        }
    }

    private byte[] senderMessage(byte[] fileBytes, long time, Properties header)
            throws Exception {
        ConsumerClient client = ConsumerClient.getInstance();
        return client.send("SystemAdminService", fileBytes, time, header);

    }

    /**
     * A fresh Properties object is built for every message, because each chunk later receives its
     * own unpack flags.
     */
    private Properties createHeaders(String fileName) {
        Properties headers = new Properties();

        headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        headers.setProperty("MXSD_DISTINCT_TO", "adminSrv");
        headers.setProperty("MXSD_ADMIN_SUB_TYPE", "LOG_BACK");
        headers.setProperty("MXSD_CLIENT_LOCATION", ESBConfig.getConfig().getProperty(
                "com.renribex.esb.client.location"));
        headers.setProperty("MXSD_FILENAME", fileName);
        headers.setProperty("MXSD_BACK_LIBRARY_ADDRESS", backLibraryAddress);
        headers.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY","false");
        return headers;
    }

    /**
     * The chunk size is the smaller of the bytes left and PACKAGE_MAX_LENGTH. The int cast only
     * applies when fewer than 3145728 bytes remain.
     */
    private byte[] readMsg(RandomAccessFile af, long length)
            throws IOException {
        byte[] msg = null;
        long curPonit = af.getFilePointer();
        long remainder = length - curPonit;
        if (remainder >= PACKAGE_MAX_LENGTH) {
            msg = new byte[PACKAGE_MAX_LENGTH];
        } else {
            msg = new byte[(int) remainder];
        }
        af.read(msg);
        return msg;
    }

    /**
     * This is ceiling division with a minimum of one. For example, 6291456 bytes gives 2, 6291457
     * gives 3, and 0 gives 1.
     */
    private int computePackage(long length) {
        int a = (int) (length / PACKAGE_MAX_LENGTH);
        if (a == 0) {
            return 1;
        } else if (length % PACKAGE_MAX_LENGTH == 0) {
            return a;
        } else {
            return 1 + a;
        }
    }


}
