/*
 * A preload step whose only work is to fetch the file-transfer task queue through its static
 * getInstance accessor and call start on it.
 */
package com.dc.esb.filetransfer;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.preload.impl.AbstractPreLoader;
import com.dc.esb.filetransfer.task.FileTransferTaskQueue;

public class FileTransferPreLoader extends AbstractPreLoader {
    public void preload() throws ConfigException {
        // 初始化文件传输受理的线程服务
        FileTransferTaskQueue queue = FileTransferTaskQueue.getInstance();
        queue.start();
    }
}
