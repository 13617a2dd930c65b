package com.dc.esb.bigfileprocess.ftp.provider.impl;

public class FTPUpErrorContext {
    /**
     * Records where an upload stopped so it could be resumed.
     */
    private String initPath; //开始的目录
    private int depth; //  出现异常时的深度
    private int currentIndex; //  出现异常时的文件编号
    
}
