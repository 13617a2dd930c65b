/*
 * Reads a stream of length-prefixed records and turns each one into a map. Each record is a 4-byte
 * header, converted to an int by IntByteConvertor, followed by that many bytes, which
 * FormatHeaderUtil decodes. Both parse overloads feed readContent, which loops until the stream
 * ends inside a header. allLogFill walks a FlowNode tree and joins the leaf log texts into one
 * buffer. main chains these steps on a file: read, parse, build a tree with DataProcessUtil, then
 * print.
 */
package com.dc.esb.monitor.view.logManager.bean;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.util.FormatHeaderUtil;
import com.dc.messageserver.util.IntByteConvertor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogInfoParse {
    private static MyLog log    = MyLogHelper.getFactory().getLog(LogInfoParse.class);
    /**
     * Size in bytes of the length header that comes before every record.
     */
    private final int    headLength = 4;
    
    public List<Map<String, String>> parse(byte[] bytes) throws IOException{
        InputStream in = new ByteArrayInputStream(bytes);
        return readContent(in);
    }
    
    public List<Map<String, String>> parse(InputStream in) throws IOException{
        
        return readContent(in);
    }
    
    private List<Map<String, String>> readContent(InputStream in) throws IOException{
        List<Map<String, String>> contentMap = new ArrayList<Map<String,String>>();
        while(true){
            // If the stream ends while reading a header, the loop stops and returns the records
            // read so far, so an empty stream gives an empty list.
            byte[] lengSeq = readByLength(in, headLength);
            if(lengSeq == null){
                return contentMap;
            }
            int length = decodeLength(lengSeq);
            byte[] content = readByLength(in, length);
            contentMap.add(decode(content));
        }
    }
    
    /**
     * Reads until exactly length bytes are collected, because one read call may return fewer bytes
     * than asked for. Returns null if the stream ends first, and any partial bytes are dropped.
     * For length 0 the loop never runs and an empty array is returned.
     */
    private byte[] readByLength(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] temp = new byte[length];
        int offset = 0;
        while (true && offset < length) {
            // Each chunk lands at index 0 of temp, which is fine because it is copied into out
            // before the next read overwrites it.
            int count = in.read(temp, 0, length - offset);
            if (count == -1) {
                return null;
            }
            out.write(temp, 0, count);
            offset += count;
        }
        out.flush();
        out.close();
        
        return out.toByteArray();
    }
    
    private int decodeLength(byte[] length){
        return IntByteConvertor.byte2Int(length);
    }
    
    /**
     * Only leaves add text, and children are visited in list order, so the output follows the
     * tree's leaf order. A node with no children adds nothing.
     */
    public void allLogFill(FlowNode node, StringBuffer buf){
        if(buf == null){
            buf = new StringBuffer();
        }
        if(node.hasChindren()){
            List<FlowNode> childNode = node.getChilds();
            for(FlowNode cNode : childNode){
                if(cNode.hasChindren()){
                    this.allLogFill(cNode, buf);
                }else{
                    buf.append(cNode.getBusinessLogContent());
                }
            }
        }
    }
    /**
     * Delegates the byte-to-map conversion to FormatHeaderUtil and logs the decoded map only when
     * debug logging is enabled.
     */
    public static Map decode(byte[] content) {
        Map context = null;
            
        context = FormatHeaderUtil.getInstance().bytes2map(content);

        if (log.isDebugEnabled()) {
            log.debug("decode context [" + context + "] finish.");
        }

        return context;
    }

    /**
     * Reads the whole file into memory in one read call, sized from file.length() narrowed to int.
     */
    public static void main(String[] args) throws IOException{
        File file = new File("c:\\test.log");
        FileInputStream in = new FileInputStream(file);
        int length = new Long(file.length()).intValue();
        
        byte[] bytes = new byte[length];
        in.read(bytes);
        in.close();
        LogInfoParse parse = new LogInfoParse();
        List<Map<String, String>> mapL = parse.parse(bytes);
        DataProcessUtil util = new DataProcessUtil();
        FlowNode node = util.conversionData(mapL);
        
        StringBuffer buf = new StringBuffer();
        parse.allLogFill(node, buf);
        
        System.out.println(buf.toString());
    }
}
