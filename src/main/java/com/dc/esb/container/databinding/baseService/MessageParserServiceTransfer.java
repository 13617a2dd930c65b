/*
 * Parses the raw message held in the context's "originalData" into a service data object with a
 * channel parser from the metadata parser manager. It then overwrites "originalData" with the
 * value at "/sdoroot/testTuxe" in the parsed result. Before the lookup, the source ID gets the
 * suffix "123". There is no license check and no configuration-transformer branch, and every
 * failure is recorded as ESB-E-000048 rather than thrown.
 */
package com.dc.esb.container.databinding.baseService;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.TimeUtil;
import com.dc.governance.metadata.impls.manager.ParserManagerBasedContainerLoader;
import com.dc.governance.metadata.interfaces.manager.IParserManager;
import com.dc.governance.metadata.interfaces.runtime.IParser;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageParserServiceTransfer implements IBaseService {
    private static MyLog log = MyLogHelper.getFactory().getLog(MessageUnpackService.class);
    private AtomicBoolean isStarted = new AtomicBoolean();
    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
        try{
            TimeUtil tu = null;
            if(log.isInfoEnabled()){
                tu = new TimeUtil();
                tu.startRec();
            }
            String sourceMetaNodeID = AdaptorHelper.getSourceID(context);
            String desMetaNodeID = AdaptorHelper.getTargetID(context);
            // The suffix is added only to a non-null ID; for example, a source "S01" is looked up
            // as "S01123".
            if(sourceMetaNodeID != null){
                sourceMetaNodeID = sourceMetaNodeID +"123";
            }
            IParser parser = null;
            IParserManager parserManager = ParserManagerBasedContainerLoader.getInstance();
            // A failed lookup is only logged at debug level and leaves parser null, so the parse
            // call below throws and the outer handler reports an unpack failure.
            try{
                parser = parserManager.getChannelParser(sourceMetaNodeID, desMetaNodeID);
            }  catch(Exception e1) {
                if(log.isDebugEnabled()){
                    log.debug("cannot use metadata,because of" + e1.getMessage());
                }
            }
            // The raw message may be a byte array or a String; a String is encoded as UTF-8, and
            // any other type, or no value at all, leaves msg null.
            Object attch = context.getLocalizedValue("originalData");
            byte[] msg = null;
            if (attch instanceof byte[]){
                msg = (byte[])attch;
            }else if (attch instanceof String){
                try {
                    msg = ((String)attch).getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    AdaptorHelper.setError(context, "ESB-E-000048", "unsupport message type [" + attch.getClass().getName() + "]");
                    return data;
                }
            }
            // The parser's result replaces the incoming data, and that result is what invoke
            // returns.
            data = parser.parse(msg,context);
            if( log.isDebugEnabled()) {
                System.out.println("报文转化生成的SDD:"+data);
            }
            // Later stages that read "originalData" get this SDO node value instead of the
            // original bytes.
            context.setLocalizedValue("originalData",data.get("/sdoroot/testTuxe"));
            if(log.isInfoEnabled()){
                tu.endRec();
                log.info(tu.output("拆包服务 "));
            }
        } catch (Exception e){
            // Any exception is turned into ESB-E-000048 with the full trace, and the current data
            // is returned.
            e.printStackTrace();
            AdaptorHelper.setError(context,"ESB-E-000048","Unpack failed, caused by:\n"+ExceptionHelper.fullPrintException(e));
        }
        return data;
    }
    @Override
    public boolean isStarted() {
        return isStarted.get();
    }
    @Override
    public void start() throws ServiceMaintainException {
        if(isStarted.compareAndSet(false,true)){
            if(log.isDebugEnabled()){
                log.debug("start base service with name [ServiceIdentifyService] finished...");
            }
        }
    }
    @Override
    public void stop() throws ServiceMaintainException {
        if(isStarted.compareAndSet(true,false)){
            if(log.isDebugEnabled()){
                log.debug("stop base service with name [ServiceIdentifyService] finished...");
            }
        }
    }
}
