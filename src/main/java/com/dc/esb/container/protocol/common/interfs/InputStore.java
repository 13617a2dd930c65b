package com.dc.esb.container.protocol.common.interfs;

import java.io.InputStream;

public interface InputStore {
    /**
     * 创建返回ID的参数
     */
    public static final String INPUTSTOREREF = "inputReferenceID";
    
    /**
     * Key name under which the InputStore object itself is passed along.
     */
    public static final String INPUTSTOREOBJ = "inputStore";
    
    /**
     * 创建一个唯一的ID
     * @return
     */
    public String createReference();
    
    /**
     * 将in的内容存储到id相应的位置
     * 
     * @param id
     * @param in
     * @return 是否存储成功
     */
    public boolean write(String id, InputStream in) throws InputStoreException;
    
    /**
     * 根据id将内容读取出来
     * 
     * @param id
     * @return
     */
    public InputStream read(String id) throws InputStoreException;
    
    /**
     * 根据id删除内容
     * 
     * @param id
     * @return
     */
    public boolean deleteRecerence(String id) throws InputStoreException;
    
    /**
     * 关闭存储器
     * 
     * @throws InputStoreException
     */
    public void close() throws InputStoreException;
}
