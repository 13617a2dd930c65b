/*
 * Saves each ClassifyBean through JournalClassifyResource with the flag true. One success or field
 * message is appended per bean, so the result holds as many messages as the list has entries.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassifyBean;
import com.dc.esb.rest.resource.JournalClassifyResource;
import com.dc.esb.rest.util.Message;

import java.util.List;

public class AddJournalClassifyOperator implements IOperator {
    @Override
    public String operate(Object bean) {
        List<ClassifyBean> reqList = (List<ClassifyBean>)bean;
        JournalClassifyResource jcr = new JournalClassifyResource();
        StringBuffer sb = new StringBuffer("");
        for (ClassifyBean cb:reqList){
            String msg = jcr.save(cb,true);
            // A null return from save means the bean was stored. Otherwise the returned text is
            // wrapped as a field message.
            if(msg==null){
                sb.append(Message.buildSuccessMessage("新增成功"));
            }else{
                sb.append( Message.buildFieldMessage(msg));
            }
        }
        return sb.toString();
    }
}
