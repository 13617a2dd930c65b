/*
 * Chooses how an incoming buffered servlet request is read. A single shared factory instance looks
 * at the FILEUPLOAD header and the HTTP method of the wrapped request. It returns a file, GET or
 * POST reader built over the same request wrapper.
 */
package com.dc.esb.container.protocol.http;

import com.dc.esb.container.protocol.http.reader.FileMethodReader;
import com.dc.esb.container.protocol.http.reader.GetMethodReader;
import com.dc.esb.container.protocol.http.reader.HttpReader;
import com.dc.esb.container.protocol.http.reader.PostMethodReader;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * 请求方法读取器工厂类
 * 
 *
 */
public class RequestReaderSimpleFactory {

    private static RequestReaderSimpleFactory instance;
    
    private RequestReaderSimpleFactory(){
        
    }
    
    /**
     * Creates the instance lazily on the first call, and checks for null again inside the class
     * lock before creating it.
     */
    public static RequestReaderSimpleFactory getInstance(){
        if(instance == null  ) {
            synchronized(RequestReaderSimpleFactory.class) {
                if(instance == null) {
                    instance = new RequestReaderSimpleFactory();
                }
            }
        }
        return instance;
    }
    
    /**
     * The upload header wins over the method. A header of " true " trims to "true" and gives a
     * FileMethodReader, even on GET. Otherwise "get" in any case gives a GetMethodReader. PUT,
     * DELETE and every other method fall through to PostMethodReader.
     */
    public HttpReader createReader(BufferServletRequest request) {
        HttpReader reader = null;
        HttpServletRequest httpRequest = request.getRequest();
        String fileUpload = httpRequest.getHeader("FILEUPLOAD");
        if(null != fileUpload && fileUpload.trim().equals("true")) {
            reader = new FileMethodReader(request);
        } else {
            if(httpRequest.getMethod().equalsIgnoreCase(HttpMethods.GET.name())){
                reader = new GetMethodReader(request);
            } else {
                reader = new PostMethodReader(request);
            }
        }
        return reader;
    }
    
    
}
