/*
 * Accepts plain TCP connections on a configured port and hands each to a SocketHandler, run on the
 * pool from ESBConfig.createThreadPool or on a new thread when that gives null. A handler reads
 * the request up to end of stream and deserializes it through a class filter. It then calls
 * EsbSecurityCenter2 login for an EsbSubject, writing back the returned bytes, or logout for a
 * String session id, with ssl false. startListener keeps its caller in the accept loop until
 * stopListener, from another thread, clears the flag and closes the server socket.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.security.interfaces.EsbSubject;
import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;

/**
 * 安全中心通讯（普通socket监听）
 */
public class EsbSecurityCenterListener2 {
    /* 定义Logger */
    static MyLog logger = MyLogHelper.getFactory().getLog(EsbSecurityCenterListener2.class);

    /**
     * Size of each read in readByDefault, 8192 bytes; it does not bound the request, whose running
     * total goes to refuseLargerThan with EsbSecurityCenterListener.MAX_REQUEST_SIZE.
     */
    private static final int MAX_SIZE = 8 * 1024;

    /** Milliseconds a read waits for the client, read at start (EsbSecurityCenterListener.readTimeout()). */
    private int readTimeout;

    private boolean isRuning = false;
    private ServerSocket serverSocket = null;

    private Executor executor;

    /**
     * 开启非安全监听通道
     */
    public void startListener() {
        logger.debug("开始启动认证中心非安全监听通道 ...");

        int port = Integer.parseInt(ESBConfig.getConfig().getProperty("esb.authentication.authport"));
        // num is the backlog of new ServerSocket(port, num): how many connections may wait to be
        // accepted, not how many handlers run at once. A non-numeric value here or in the port
        // throws NumberFormatException out of this method.
        int num = Integer.parseInt(ESBConfig.getConfig().getProperty("esb.authentication.maxconnectnum"));
        // Read before any handler exists, because each SocketHandler passes it to setSoTimeout; 0
        // there would let reads wait forever.
        readTimeout = EsbSecurityCenterListener.readTimeout();
        try {
            serverSocket = new ServerSocket(port, num);
        } catch (IOException e) {
            logger.error("启动认证中心非安全监听通道失败！");
            logger.error(e);
            return;
        }

        executor = ESBConfig.createThreadPool(
                "pool-EsbSecurityCenterListener2");
        logger.debug("启动认证中心非安全监听通道完成！");
        isRuning = true;
        while (isRuning) {
            try {
                // When stopListener closes the socket, this blocked accept throws; the catch logs
                // it and the loop then exits on the cleared flag. Other accept errors are logged
                // and accepting goes on.
                Socket socket = this.serverSocket.accept();
                if (executor != null) {
                    executor.execute(new SocketHandler(socket));
                } else {
                    new Thread(new SocketHandler(socket)).start();
                }
            } catch (IOException e) {
                logger.error("非安全监听失败！");
                logger.error(e);
            }
        }
    }

    /**
     * 停止非安全监听通道
     */
    public void stopListener() {
        isRuning = false;
        if (serverSocket != null && serverSocket.isBound() && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
                logger.error("关闭ServerSocket失败！");
            }
        }
    }

    /**
     * 非安全监听通道是否启动
     *
     * @return true/false
     */
    public boolean isRunning() {
        return isRuning;
    }

    class SocketHandler implements Runnable {

        private Socket socket = null;

        public SocketHandler(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            logger.debug("SocketHandler run");
            byte[] readBuffer = null;
            byte[] writeBuffer = null;

            EsbSubject subject = null;

            InputStream in = null;
            OutputStream out = null;

            try {
                // 获得输入输出流
                this.socket.setSoTimeout(readTimeout);
                in = this.socket.getInputStream();
                out = this.socket.getOutputStream();

                // Null means readByDefault caught an IOException, such as the read timeout; a
                // client that sends nothing gives an empty array instead.
                readBuffer = readByDefault(in);

                if (readBuffer == null) {
                    logger.debug("读取认证字节流失败！");
                } else {
                    if (ObjectHelper.isSerializableByte(readBuffer)) {
                        // readAllowedObject returns null on failure, which no instanceof matches,
                        // so that case lands in the last else.
                        Object obj = readAllowedObject(readBuffer);
                        if (obj instanceof EsbSubject) {
                            subject = (EsbSubject) obj;
                            boolean ssl = false;
                            // Only a login sets writeBuffer; logout and every failed case send no
                            // bytes back.
                            writeBuffer = EsbSecurityCenter2.getInstance().login(subject,ssl);
                        } else if (obj instanceof String) {
                            String sessionId = (String) obj;
                            boolean ssl = false;
                            EsbSecurityCenter2.getInstance().logout(sessionId,ssl);
                        } else {
                            logger.error("认证字节流转化EsbSubject对象失败！");
                        }
                    } else {
                        logger.error("认证字节流转化对象失败！");
                    }
                }

                if (writeBuffer != null) {
                    out.write(writeBuffer);
                }
                // The loop below discards input until the client closes its side, so the socket is
                // closed only after the client is done with the reply; the read timeout still ends
                // this wait with an IOException.
                socket.getOutputStream().flush();
                // 等待对方关闭连接
                while (socket.getInputStream().read() != -1) {

                }
            } catch (IOException e) {
                logger.error(e);
            } finally {
                if (!this.socket.isClosed()) {
                    try {
                        this.socket.close();
                    } catch (IOException e) {
                        logger.error("关闭 server socket fault. " + e);
                    }
                }
            }
        }

    }

    /**
     * Collects every byte up to end of stream; short reads do not stop it. Example: 20000 bytes
     * read as 8192, 8192 and 3616 give 20000 bytes once read returns -1.
     */
    private byte[] readByDefault(InputStream inputStream) throws IOException {
        int byteRead = 0;
        byte[] receiveReply = null;
        byte[] tmp = new byte[MAX_SIZE];
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while ((byteRead = inputStream.read(tmp)) != -1) {
                // Before a chunk is stored, the total it would bring, e.g. 16384 held plus 3616
                // read = 20000, is passed with the limit and the stream to refuseLargerThan.
                EsbSecurityCenterListener.refuseLargerThan(EsbSecurityCenterListener.MAX_REQUEST_SIZE, byteArrayOutputStream.size() + byteRead, inputStream);
                // A short read is copied into an exact-size array so stale buffer bytes are not
                // written; a full read is written whole and a fresh buffer is used.
                if (byteRead < tmp.length) {
                    byte[] temp = new byte[byteRead];
                    System.arraycopy(tmp, 0, temp, 0, byteRead);
                    byteArrayOutputStream.write(temp);
                } else {
                    byteArrayOutputStream.write(tmp);
                    tmp = new byte[MAX_SIZE];
                }
            }
            receiveReply = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receiveReply;
    }

    /**
     * Each class descriptor is resolved normally and then passed through
     * EsbSecurityCenterListener.allowedRequestClass, whose returned class is used; IOException and
     * ClassNotFoundException are logged and give null.
     */
    private Object readAllowedObject(byte[] data) {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(data)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    return EsbSecurityCenterListener.allowedRequestClass(super.resolveClass(desc));
                }
            };
            return ois.readObject();
        } catch (IOException e) {
            logger.error(e);
        } catch (ClassNotFoundException e) {
            logger.error(e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
        return null;
    }
}
