package com.dc.esb.filetransfer.sdk.interfaces;

import com.dc.esb.filetransfer.sdk.AdditionalInfo;

import java.io.File;

public interface IFileSender {
    /**
     * 同步发送文件
     * @param file 源文件
     * @param remotePath 目标路径
     * @param additionalInfo 附加信息
     */
    byte[] synSendFile(File file, String remotePath,AdditionalInfo additionalInfo);

    /**
     * Returns true only when both connection and login succeed; relativePath is the working path
     * after login.
     */
    boolean connectAndLogin(String host, int port, String user, String password,String relativePath);

    /**
     * Ends the session opened by connectAndLogin.
     */
    void disconnect();

}
