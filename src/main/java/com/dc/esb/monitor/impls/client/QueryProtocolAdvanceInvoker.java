/*
 * Replaces the protocol advanced-parameter store with the contents of a UTF-8 JSON body shaped
 * like {"protocols":[{"protocolid":...,"content":...}]}. autoRun calls clearAll first, then puts
 * each id with its content. Any failure is logged only at debug level and leaves the store as far
 * as it got. The method returns null in every case.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolAdvanceManager;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.google.gson.Gson;

import java.util.List;
import java.util.Properties;

public class QueryProtocolAdvanceInvoker extends AbstractAutoRunInvoker{

    private static final MyLog log = MyLogHelper.getFactory().getLog(QueryProtocolAdvanceInvoker.class);

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        // An empty or null body is only logged here; processing still continues into the try block
        // below.
        if((body==null || body.length==0) && log.isDebugEnabled()){
            log.debug("容器="+ESBConfig.getConfig().getNodeType()+"获取协议高级参数失败");
        }
        try{
            ProtocolAdvanceManager instance = ProtocolAdvanceManager.getInstance();
            // Clearing happens before parsing, so a body that fails to parse leaves the store
            // empty.
            instance.clearAll();
            ProtocolAdvance advance = new Gson().fromJson(new String(body, "utf-8"), ProtocolAdvance.class);
            List<ProtocolAdvance.Advance> protocols = advance.getProtocols();
            if(protocols!=null && protocols.size() > 0){
                for(ProtocolAdvance.Advance protocol : protocols){
                    String protocolid = protocol.getProtocolid();
                    String content = protocol.getContent();
                    if(protocolid!=null && content!=null){
                    	// Entity-escaped angle brackets are restored, so "&lt;a&gt;" is stored as
                    	// "<a>". Entries missing an id or content are skipped.
                    	content=content.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
                        instance.putAdvance(protocolid, content);
                        if(log.isDebugEnabled()){
                            log.debug("添加协议："+protocolid+",对应的高级参数为:["+content+"]");
                        }
                    }
                }
            }
        }catch(Exception e) {
            if(log.isDebugEnabled()){
                log.debug("容器="+ESBConfig.getConfig().getNodeType()+"解析协议高级参数失败", e);
            }
        }

        return null;
    }

    /**
     * Gson target for the body; the field names must match the JSON keys protocols, protocolid and
     * content.
     */
    public static class ProtocolAdvance {

        private List<Advance> protocols;

        public List<Advance> getProtocols() {
            return protocols;
        }

        public void setProtocols(List<Advance> protocols) {
            this.protocols = protocols;
        }

        public static class Advance {
            private String protocolid;
            private String content;
            public String getProtocolid() {
                return protocolid;
            }
            public void setProtocolid(String protocolid) {
                this.protocolid = protocolid;
            }
            public String getContent() {
                return content;
            }
            public void setContent(String content) {
                this.content = content;
            }

        }

    }

}
