/*
 * Answers a status query with this loop's health, encoded as bytes by IntByteConvertor. It returns
 * 0 when every detected status is true or none is recorded, and 1 when any status is false. The
 * incoming body is ignored.
 */
package com.dc.esb.container.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.util.IntByteConvertor;
import com.renribex.consumer.detection.HealthDetectImpl;
import com.renribex.consumer.detection.IComposite;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class QueryLoopDIInvoker implements ICompInvoker{

    private static MyLog log = MyLogHelper.getFactory().getLog(QueryLoopDIInvoker.class);

    private int NORMAL = 0 ;
    private int ABNORMAL = 1 ;

    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        int status =  getLoopStatus() ;
        if(log.isInfoEnabled()){
            if(status == NORMAL){
                log.info("This loop is normal.");
            }else
            if(status == ABNORMAL){
                log.info("This loop is abnormal.");
            }
        }
		body = IntByteConvertor.int2Byte(status);
		return body;
	}

    /**
     * For example, {a=true,b=false} returns 1, and an empty map returns 0, so nothing detected
     * counts as normal. Here one false status is enough, whereas the self-detect loop needs all of
     * them false.
     */
    private int getLoopStatus() {
        HashMap<IComposite,Boolean> status = HealthDetectImpl.getInstance().getAllStatus();
        Iterator<Boolean> values = status.values().iterator();
        if(status.size() == 0){
            return 0 ;
        }
        while(values.hasNext()){
            if(!values.next().booleanValue()){
                return 1 ;
            }
        }
        return 0 ;
    }
}
