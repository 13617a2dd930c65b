/*
 * Queues business-log file beans and, on a background thread started by start(), reads each
 * referenced temp file, deletes it, splits its bytes into length-prefixed messages and appends
 * each decoded message as a text line to a per-service log under the configured directory. save
 * only enqueues, and stop only clears the flag the worker loop checks. A per-service file is
 * renamed aside once it exceeds the configured size, so the next write starts a new one.
 */
package com.dc.esb.log.handler.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.ContentTransfer;
import com.dc.esb.log.handler.BusinessLogFileBean;
import com.dc.esb.log.handler.FileUtil;
import com.dc.esb.log.interfaces.IBusinessSaver;
import com.dc.esb.util.StringConverterUtil;
import com.dc.messageclient.impl.jms.util.ByteArrayInputStream;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang.StringUtils;

/**
 * 保存临时文件到指定目录
 */
public class BusinessSaverImpl implements IBusinessSaver {

    private static MyLog log = MyLogHelper.getFactory().getLog(
            BusinessSaverImpl.class);

    /**
     * The queue is static, so all instances share it. It holds at most 20000 beans and is fair,
     * giving FIFO order to waiting threads.
     */
    private static BlockingQueue<BusinessLogFileBean> queue = new ArrayBlockingQueue<BusinessLogFileBean>(
            20000, true);

    private static String LINE_SEPARATOR = System
            .getProperty("line.separator"); // 分隔符



    private static long ONE_M = 1024 * 1024L;
    private long CAPACITY_LIMIT = ONE_M * 10;// 1M = 1048576 bytes 默认10M

    private String path; // 指定存放文件的目录

    private boolean isStart = false;

    public BusinessSaverImpl() {
        path = ESBConfig.getConfig().getProperty("esb.businessLog.file.path");

        String fileMaxSize = ESBConfig.getConfig().getProperty(
                "esb.businessLog.file.capacityLimit");
        // The configured value is taken as megabytes. For example, "5" gives 5 * 1048576 = 5242880
        // bytes.
        CAPACITY_LIMIT = StringConverterUtil.string2Int(fileMaxSize, 10)
                * ONE_M;// 1M = 1048576 bytes
    }

    /**
     * 启动后台线程，从队列中取出请求并写入文件
     */
    @Override
    public void start() {
        isStart = true;
        new Thread(new Runnable() {

            @Override
            public void run() {

                // take blocks, so after stop() the loop only exits once the next bean arrives and
                // has been processed.
                while (isStart) {
                    BusinessLogFileBean bean = null;
                    try {
                        bean = queue.take();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        writeFile(readFile(bean));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, "DC-Deamon-BusinessSaverThread").start();
    }

    public boolean isStart() {
        return isStart;
    }

    /**
     * 写入请求放入队列，队列已满时丢弃
     * @param businessLog
     */
    @Override
    public void save(BusinessLogFileBean businessLog) {
        log.info("businesslog to file.");
        // offer never blocks; when all 20000 slots are taken, the bean is dropped and only a
        // warning is logged.
        if (!queue.offer(businessLog)) {
            log.warn("businesslog queue is full !");
        }
    }

    private void writeFile(byte[] businessLog) throws IOException {

        if (null == businessLog || businessLog.length == 0) {
            return;
        }

        // 转换成master的业务日志格式
        ByteArrayInputStream inputStream = new ByteArrayInputStream(businessLog);

        byte[] lenBytes = new byte[4];
        int n = 0;
        Map<String, Object> content = null;

        while ((n = inputStream.read(lenBytes)) != -1) {
            ByteBuffer buffer = ByteBuffer.wrap(lenBytes);
            int len = buffer.getInt();
            // A zero or negative length skips just the 4-byte prefix and continues with the next 4
            // bytes.
            if (len <= 0) {
                // 跳过空消息
                continue;
            }
            byte[] msgBytes = new byte[len];
            // A body shorter than its declared length is skipped instead of being decoded.
            if ((n = inputStream.read(msgBytes)) == -1 || n != len) {
                continue;
            }
            content = ContentTransfer.decode(msgBytes);

            if (content == null || content.isEmpty()) {
                continue;
            }

            Object object = content.get("immuneServiceid");
            if (object == null) {
                // A message without "immuneServiceid" is skipped; the rest of the buffer is still
                // processed.
                continue;
            }
            String serviceid = object.toString();

            if (StringUtils.isNotEmpty(serviceid)
                    && StringUtils.isNotEmpty(path)) {
                // The target is path/serviceid/serviceid.log. For example, path /logs and
                // serviceid S01 give /logs/S01/S01.log.
                File file = new File(path + File.separator + serviceid
                        + File.separator + serviceid + ".log");
                // Comparing canonical paths rejects a serviceid that resolves outside the base
                // directory, for example one containing "..".
                if (!isInsideDirectory(new File(path), file)) {
                    log.warn("businesslog serviceid is not a valid directory name: " + serviceid);
                    continue;
                }
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                // The size is checked before writing, so a file can grow past the limit by one
                // line. The old file gets a suffix of the current milliseconds, and FileWriter
                // below then creates a fresh file.
                if (file.length() > CAPACITY_LIMIT) {
                    File newFile = new File(file.getPath() + "."
                            + System.currentTimeMillis());
                    file.renameTo(newFile);
                }

                FileWriter writer = null;
                try {
                    writer = new FileWriter(file, true);
                    writer.write(content.toString() + LINE_SEPARATOR);
                    writer.flush();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                } finally {
                    FileUtil.close(writer);
                }
            }
        }

    }

    @Override
    public void stop() {
        isStart = false;
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator stops a sibling such as /logs2 from passing as inside /logs.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Reads the whole temp file into one array; the length is cast to int. Afterwards it deletes
     * the file and tries to delete its parent directory, which only succeeds if that directory is
     * now empty.
     */
    private byte[] readFile(BusinessLogFileBean bean) {
        String filePath = bean.getFilePath();

        File file = new File(filePath);
        RandomAccessFile raf = null;
        byte[] result = null;
        try {
            raf = new RandomAccessFile(file, "r");
            int length = (int) raf.length();
            raf.seek(0);
            result = new byte[length];
            raf.read(result);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.close(raf);
        }

        file.delete();
        File parentDir = file.getParentFile();
        if (parentDir != null) {
            parentDir.delete();
        }

        return result;
    }

    /**
     * Runs the same read, delete and write steps for a single bean as the worker loop does.
     */
    class task implements Runnable {
        private BusinessLogFileBean bean;

        public task(BusinessLogFileBean bean) {
            this.bean = bean;
        }

        @Override
        public void run() {
            try {
                writeFile(readFile(bean));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
