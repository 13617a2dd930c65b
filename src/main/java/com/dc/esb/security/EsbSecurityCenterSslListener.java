/*
 * Accepts TLS connections on a configured port, with a context built from key and trust stores
 * under the install root, and hands each to a SocketHandler on a pool thread, or a new thread when
 * no pool is given. A handler reads one request and deserializes it through a class filter. It
 * calls EsbSecurityCenter.getManager() to log in an EsbSubject, writing back the returned bytes,
 * or log out a String session id, with ssl true, and closes the socket right after flushing.
 * startListener holds its caller in the accept loop until stopListener, from another thread,
 * clears the flag and closes the server socket.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.security.interfaces.EsbSubject;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IESBConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class EsbSecurityCenterSslListener {
    /* 定义Logger */
    static MyLog logger = MyLogHelper.getFactory().getLog(EsbSecurityCenterSslListener.class);
    /**
     * Size of each read, 8192 bytes; in readByDefault a read returning fewer bytes ends the
     * request.
     */
    private static final int MAX_SIZE = 8 * 1024;

    /** Milliseconds a read waits for the client, read at start (EsbSecurityCenterListener.readTimeout()). */
    private int readTimeout;

    private boolean isRuning = false;
    private SSLServerSocket serverSocket = null;

    private Executor executor;

    /**
     * 开启安全监听通道
     */
    public void startListener() {
        logger.debug("开始启动认证中心安全监听通道 ...");
        // Besides the socket this sets readTimeout, so it must run before any handler starts; on
        // failure it gives null, the listener never starts and isRunning stays false.
        serverSocket = createSSLServerSocket();
        if(serverSocket == null){
        	logger.error("安全监听启动失败！");
        	return;
        }
        executor = ESBConfig.createThreadPool(
                "pool-EsbSecurityCenterSslListener");
        logger.debug("启动认证中心安全监听通道完成！");
        isRuning = true;
        while (isRuning) {
            try {
                // The TLS handshake is not done by accept; it runs on the handler thread at its
                // first read, under the read timeout. Closing the socket in stopListener makes
                // accept throw, and the loop exits on the cleared flag.
                SSLSocket socket = (SSLSocket) serverSocket.accept();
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
     * 停止安全监听通道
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
     * 安全监听通道是否启动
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

                // Null means readByDefault caught an IOException, which includes a failed
                // handshake or the read timeout.
                readBuffer = readByDefault(in);

                if (readBuffer == null) {
                    logger.debug("读取认证字节流失败！");
                } else {
                    if (ObjectHelper.isSerializableByte(readBuffer)) {
                        Object obj = readAllowedObject(readBuffer);
                        if (obj instanceof EsbSubject) {
                            subject = (EsbSubject) obj;
                            boolean ssl = true;
                            writeBuffer = EsbSecurityCenter.getManager().login(subject,ssl);
                        } else if (obj instanceof String) {
                            String sessionId = (String) obj;
                            boolean ssl = true;
                            EsbSecurityCenter.getManager().logout(sessionId,ssl);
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
                // The finally closes the socket right after this flush, without waiting for the
                // client to close first.
                socket.getOutputStream().flush();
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
     * Reads until a read returns fewer than 8192 bytes or end of stream. Example: 10000 bytes read
     * as 8192 then 1808 stop after the second read with 10000 bytes.
     */
    private byte[] readByDefault(InputStream inputStream) throws IOException {
        int byteRead = 0;
        byte[] receiveReply = null;
        byte[] tmp = new byte[MAX_SIZE];
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while ((byteRead = inputStream.read(tmp)) != -1) {
                // Before a chunk is stored, the total it would bring, e.g. 8192 held plus 1808
                // read = 10000, is passed with the limit and the stream to refuseLargerThan.
                EsbSecurityCenterListener.refuseLargerThan(EsbSecurityCenterListener.MAX_REQUEST_SIZE, byteArrayOutputStream.size() + byteRead, inputStream);
                if (byteRead < tmp.length) {
                    byte[] temp = new byte[byteRead];
                    System.arraycopy(tmp, 0, temp, 0, byteRead);
                    byteArrayOutputStream.write(temp);
                    // Only what arrived up to the first short read is kept. If the last read fills
                    // the buffer exactly, as with a 16384-byte request, the loop reads again and
                    // stops only at end of stream or when the timeout throws, which yields null.
                    break;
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

    /**
     * Builds the listening socket from two JKS files under <installRoot>/security/:
     * kserver.keystore, opened with the server password, supplies this side's key, and
     * tserver.keystore, opened with the trust password, decides which peer certificates are
     * trusted. Each caught checked exception is logged and gives null; a NumberFormatException
     * from the port values is not caught.
     */
    private SSLServerSocket createSSLServerSocket() {

        SSLServerSocket result = null;
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance("SSL");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509"); // kmf接口，生成密匙使用的最主要接口。
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509"); // tmf试图提供验证密匙的信任管理器source的根类，信任管理器是决定是否信任对方密匙。
            KeyStore ks = KeyStore.getInstance("JKS"); // ks是管理安全证书的密匙仓库，tks是信任仓库。
            KeyStore tks = KeyStore.getInstance("JKS");

            IESBConfig esbcfg = ESBConfig.getConfig();
            String path =esbcfg.getInstallRoot()+"/security/";
            ks.load(new FileInputStream(path+"kserver.keystore"),
                    esbcfg.getProperty("esb.authentication.ssl.serverpassword").toCharArray());
            tks.load(new FileInputStream(path+"tserver.keystore"),
                    esbcfg.getProperty("esb.authentication.ssl.trustpassword").toCharArray());
            // Private keys are recovered with the same server password that opened the key store,
            // so the keys and the store must share it.
            kmf.init(ks, esbcfg.getProperty("esb.authentication.ssl.serverpassword").toCharArray()); // kmf初始化密匙仓库
            tmf.init(tks);
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            int port = Integer.parseInt(ESBConfig.getConfig().getProperty("esb.authentication.ssl.authport"));
            // Backlog of connections waiting for accept, not a limit on running handlers.
            int num = Integer.parseInt(ESBConfig.getConfig().getProperty("esb.authentication.ssl.maxconnectnum"));
            // Reached only if every step above succeeded; otherwise readTimeout stays 0, but the
            // listener then does not start.
            readTimeout = EsbSecurityCenterListener.readTimeout();
            // Boolean.parseBoolean is true only for "true" in any letter case; null or any other
            // value leaves client authentication off.
            boolean needcliientauth = Boolean.parseBoolean(ESBConfig.getConfig().getProperty("esb.authentication.ssl.needclientauth"));
            result = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, num);
            // When on, a client that presents no certificate trusted by tserver.keystore fails the
            // handshake.
            result.setNeedClientAuth(needcliientauth);
        } catch (NoSuchAlgorithmException e) {
            logger.error(e);
        } catch (KeyStoreException e) {
            logger.error(e);
        } catch (CertificateException e) {
            logger.error(e);
        } catch (FileNotFoundException e) {
            logger.error(e);
        } catch (IOException e) {
            logger.error(e);
        } catch (UnrecoverableKeyException e) {
            logger.error(e);
        } catch (KeyManagementException e) {
            logger.error(e);
        }
        return result;

    }

}
