/*
 * Chooses the writer that sends an outbound request through the given HttpClient and protocol
 * config. GET gets its own writer and every other method is sent through the POST writer.
 */
package com.dc.esb.container.protocol.http;

import com.dc.esb.container.protocol.http.writer.GetMethodWriter;
import com.dc.esb.container.protocol.http.writer.HttpRequestWriter;
import com.dc.esb.container.protocol.http.writer.PostMethodWriter;

import org.apache.http.client.HttpClient;

/**
 * 
 * 请求方法写入器工厂类
 * 
 *
 */
public class RequestWriterSimpleFactory {

    private static RequestWriterSimpleFactory instance;
    
    private RequestWriterSimpleFactory(){
        
    }
    
    /**
     * Takes the class lock on every call, not only when the instance is still null.
     */
    public static RequestWriterSimpleFactory getInstance(){
        synchronized(RequestWriterSimpleFactory.class) {
            if(instance == null) {
                instance = new RequestWriterSimpleFactory();
            }
        }
        return instance;
    }
    
    /**
     * The method must be non-null. A value of "get" in any case gives a GetMethodWriter, and any
     * other value, such as "PUT", gives a PostMethodWriter.
     */
    public HttpRequestWriter createWriter(String method,HttpClient client,HTTPProtocolConfig config) {
        HttpRequestWriter writer = null;
        if(method.equalsIgnoreCase(HttpMethods.GET.name())){
            writer = new GetMethodWriter(client,config);
        } else {
            writer = new PostMethodWriter(client,config);
        }
        return writer;
    }
    
    
}
