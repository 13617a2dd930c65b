/*
 * Manual runner that creates a FileSenderClient, logs in, and fills AdditionalInfo with target
 * server, channel, system and transfer options. It then sends one local file synchronously to a
 * remote directory and prints the returned bytes as text.
 */
package com.dc.esb.filetransfer.sdk.test;

import com.dc.esb.filetransfer.sdk.AdditionalInfo;
import com.dc.esb.filetransfer.sdk.FileSenderClient;

import java.io.File;

public class TestFileTransger {
    public static void main(String[] args) {
        FileSenderClient client = new FileSenderClient("127.0.0.1", 4545, "10.126.252.32", 21);
        try {
            client.login("ftpuser", "<password>");
        } catch (Exception e) {
            // A failed login is only printed; the send below still runs.
            e.printStackTrace();
        }
        AdditionalInfo info = new AdditionalInfo("10.126.252.31", 21, "ftpuser", "<password>", "Channel_1",
                "S_business_001", "sys");
        info.setSaveToFile(true);
        info.setTransferClass("default");
        info.setSplit(false);
        info.setNotifySys(false);
        info.setDestFilePath("/home/ftpuser/ftptest/target");
        File file = new File("E:\\esb\\20150302\\test\\ftp.xml");
        byte[] result = client.synSendFile(file, "/home/ftpuser/ftptest", info);
        System.out.println(new String(result));
    }
}
