/*
 * Holds file-transfer tasks in one shared bounded queue and drains them on a background worker
 * thread. Producers call putTask, which blocks while 20000 tasks are already waiting. start
 * launches a thread that takes tasks one at a time and hands each to the current listener. That
 * listener is a DefaultTaskListener unless setTaskListener replaced it. The isStart flag is shared
 * between start, stop and the worker loop.
 */
package com.dc.esb.filetransfer.task;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.filetransfer.task.impl.DefaultTaskListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 文件传输任务队列
 */
public class FileTransferTaskQueue{

    private static FileTransferTaskQueue instance = new FileTransferTaskQueue();

    private BlockingQueue<IServiceDataObject> fTaskQ = new LinkedBlockingQueue<IServiceDataObject>(20000); //保存文件Task队列

    private IFileTaskListener listener;     //队列任务监听器
    private boolean isStart = false;

    private FileTransferTaskQueue() {
        listener = new DefaultTaskListener();
    }

    /**
     * A null argument is ignored, so the listener is never null; a replacement applies from the
     * next task the worker hands over.
     */
    public void setTaskListener(IFileTaskListener listener){
        if(null != listener){
            this.listener = listener;    
        }
    }

    public static FileTransferTaskQueue getInstance() {
        return instance;
    }

    public void putTask(IServiceDataObject task){

        try {
            this.fTaskQ.put(task);
        } catch (InterruptedException e) {
            // An interrupt while waiting for queue space is only printed, and the task is then not
            // queued.
            e.printStackTrace();
        }
    }

    class Process implements Runnable{

        @Override
        public void run() {
            // The flag is checked only between tasks, so after stop the worker stays blocked in
            // take, handles one more task, and only then exits.
            while (isStart) {
                IServiceDataObject task = null;
                try {
                    task = fTaskQ.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // Exceptions from the listener are caught so that one failing task does not
                    // end the worker loop.
                    listener.dealTask(task);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void start() {
        if (!isStart) {
            // The flag is set before the thread starts, so the worker sees it; two concurrent start
            // calls can still each launch a worker.
            this.isStart = true;
            Thread dealThread = new Thread(new Process(), "DC-FileTransferTask-ProcessThread");
            dealThread.start();
        }
    }

    public void stop() {
        this.isStart = false;
    }
}
