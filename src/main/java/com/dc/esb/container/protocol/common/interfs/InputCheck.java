/*
 * Lets a caller ask whether a read input passed the limit named by THRESHOLD and get that input
 * back as a stream.
 */
package com.dc.esb.container.protocol.common.interfs;

import java.io.InputStream;

public interface InputCheck {
    /**
     * 阈值参数名，读取内容超过这个阈值即视为溢出
     */
    public static final String THRESHOLD = "threshold";
    
    public static final String INPUTCHECKOBJ = "inputCheck";
    /**
     * 是否超过阈值
     * 
     * @return
     */
    public boolean overflow() throws InputCheckException;
    
    /**
     * 返回InputStream
     * 
     * @return
     */
    public InputStream getInput() throws InputCheckException;
}
