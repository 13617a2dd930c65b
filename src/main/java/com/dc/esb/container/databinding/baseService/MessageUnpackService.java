/*
 * Unpacks the raw message in the context's "originalData" into a service data object, but only
 * when the license allows packing and unpacking. Like the packer service, it chooses its IParser
 * from the metadata parser manager while the configuration transformer is closed. When it is open,
 * it chooses the class named in the flow's "unpack.class.impl" attribute. A ChannelUnpacker also
 * gets a converter name and an Identify built from the partition marker and the transaction ID.
 * The message bytes are then handed to parse, and the result replaces the data that invoke
 * returns. Failures are recorded as ESB-E-000048, or ESB-E-000056 for the license, and are never
 * thrown.
 */
package com.dc.esb.container.databinding.baseService;

import com.bis.impls.license.core.LicenseChecker;
import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.databinding.channel.ChannelUnpacker;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.transform.ConfigTransformServlet;
import com.dc.esb.container.util.common.TimeUtil;
import com.dc.governance.metadata.impls.manager.ParserManagerBasedContainerLoader;
import com.dc.governance.metadata.interfaces.manager.IParserManager;
import com.dc.governance.metadata.interfaces.runtime.IParser;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageUnpackService implements IBaseService {
    private static MyLog log = MyLogHelper.getFactory().getLog(MessageUnpackService.class);
    private AtomicBoolean isStarted = new AtomicBoolean();
    //define the impl property of parser
    private static final String UNPACK_CLASS_IMPL = "unpack.class.impl";
    private static final String CONVERT_NAME = "convertName";

    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
        // When the license info is null or denies unpacking, the else branch reports ESB-E-000056.
        if (LicenseChecker.getLicenseInfo() != null && LicenseChecker.getLicenseInfo().isCanRunWithUnpack()) {
            try {
                TimeUtil tu = null;
                if (log.isInfoEnabled()) {
                    tu = new TimeUtil();
                    tu.startRec();
                }
                IParser parser = null;
                // Unlike the packer, this service does not reject null IDs up front; they go
                // straight to the parser manager.
                String sourceMetaNodeID = AdaptorHelper.getSourceID(context);
                String desMetaNodeID = AdaptorHelper.getTargetID(context);

                //根据配置工程转换开关，来选择使用元数据运行时框架还是渠道工程元数据运行时服务
                if (!ConfigTransformServlet.isOpen()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Transformer of configuration enginee is close,using metadata runtime.");
                    }
                    IParserManager parserManager = ParserManagerBasedContainerLoader.getInstance();
                    // A lookup failure is only logged, and the null-parser check after the
                    // branches reports it.
                    try {
                        parser = parserManager.getChannelParser(sourceMetaNodeID, desMetaNodeID);
                    } catch (Exception e1) {
                        if (log.isDebugEnabled()) {
                            log.debug("cannot use metadata,because of" + e1.getMessage());
                        }
                    }

                } else {
                    if(log.isDebugEnabled()){
                        log.debug("Transformer of configuration enginee is open,using channel runtime.");
                    }
                    // The base service ID and flow name locate the flow attributes that configure
                    // this service instance.
                    String baseServiceID = (String) context.getLocalizedValue("currentid");
                    String flowName = context.getDelocalizedValue("flowname");
                    IAdaptorFlow flow = AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(flowName);
                    //get the unpack class name
                    String unpack_impl = flow.getAttribute().getSpecificAttr(baseServiceID, UNPACK_CLASS_IMPL);
                    if (unpack_impl == null || unpack_impl.length() == 0) {
                        AdaptorHelper.setError(context, "ESB-E-000048", "attribute [unpack.class.impl] has no value!");
                        return data;
                    }
                    //use reflect to newInstance
                    try {
                        // Reflection needs a no-argument constructor; a class that is not an
                        // IParser fails the cast and is handled by the generic catch.
                        Class clazz = Class.forName(unpack_impl);
                        parser = (IParser) clazz.newInstance();
                    } catch (ClassNotFoundException e) {
                        AdaptorHelper.setError(context, "ESB-E-000048", "class " + unpack_impl + " has not been found!");
                        return data;
                    } catch (Exception e) {
                        AdaptorHelper.setError(context, "ESB-E-000048", "attribute [unpack.class.impl] has not implement IParser or can not be instanced !");
                        return data;
                    }

                    // Only a ChannelUnpacker needs the converter name and the Identify; other
                    // parsers are used as instantiated.
                    if (parser instanceof ChannelUnpacker) {
                        ChannelUnpacker unpacker = (ChannelUnpacker) parser;
                        //get getConvertName
                        unpacker.setConverterName(this.getConvertName(flowName, baseServiceID));
                        Identify identify = null;
                        String distrLogo = null;

                        //判断是否免疫接入方式中，需要根据节点类型生成相应的分区标识
                        if (ESBConfig.getConfig().getNodeType() == ContainerConstants.ESB_IN_NODE) {  // nodetype=1为免疫接入方式
                            distrLogo = context.getDelocalizedValue("immuneChannelid");
                        } else if (ESBConfig.getConfig().getNodeType() == ContainerConstants.ESB_OUT_NODE) { // nodetype=2为直接接入方式
                            distrLogo = context.getDelocalizedValue("logicSystem");
                        }

                        if (distrLogo == null) {
                            AdaptorHelper.setError(context, "ESB-E-000048", "渠道打包分区标识为空！");
                            return data;
                        }
                        if (log.isInfoEnabled()) {
                            log.info("渠道分区标识为" + distrLogo);
                        }
                        //get tran ID
                        String tranid = context.getDelocalizedValue("tranid");
                        if (tranid == null) {
                            AdaptorHelper.setError(context, "ESB-E-000048", "tranid has no value!");
                            return data;
                        }
                        //set the atribute for ChannelUnpacker
                        identify = IdentifyFactory.getInstance();
                        identify.setChannel(distrLogo);
                        identify.setTranID(tranid);
                        unpacker.setIdentify(identify);
                    }
                }

                // Reached only through the metadata branch, since each failure in the reflection
                // branch has already returned.
                if (parser == null) {
                    AdaptorHelper.setError(context, "ESB-E-000048", "instance of IParser is null!");
                    return data;
                }

                // A String message is encoded as UTF-8; any other type, or no value, passes null
                // bytes to the parser.
                Object attch = context.getLocalizedValue("originalData");
                byte[] msg = null;
                //if atch is byte
                if(attch instanceof byte[]){
                    msg = (byte[]) attch;
                }else if (attch instanceof String){
                    try{
                        msg = ((String) attch).getBytes("utf-8");
                    }catch (UnsupportedEncodingException e){
                        e.printStackTrace();
                        AdaptorHelper.setError(context,"ESB-E-000048","unsupport message type [" + attch.getClass().getName() + "]");
                        return data;
                    }
                }

                // The timer stops before parsing, so the logged time covers parser selection and
                // reading the message but not parse itself.
                if( log.isInfoEnabled()) {
                    tu.endRec();
                    log.info(tu.output("拆包服务 "));
                }

                //使用parser进行解析 获得sdo
                data = parser.parse(msg, context);
                // data now holds the parser's result; a null result is not logged and is returned
                // as is.
                if (log.isInfoEnabled() && data != null) {
                    log.info("unpack request to sdo following finish:-->\n" + data);
                }
            } catch (Exception e) {
                // Any exception, including one thrown inside parse, becomes ESB-E-000048 with the
                // full trace.
                e.printStackTrace();
                AdaptorHelper.setError(context, "ESB-E-000048", "Unpack failed, caused by:\n" + ExceptionHelper.fullPrintException(e));
            }
            return data;
        } else {
            AdaptorHelper.setError(context, "ESB-E-000056", "您的license不允许使用拆组包功能");
            System.out.println("您当前license拆组包功能不允许使用");
            return data;
        }
    }

    /**
     * Reads the "convertName" attribute configured for the service in the named flow; an unset
     * attribute is passed on as returned.
     */
    private String getConvertName(String flowName, String serviceid) {
        IAdaptorFlow flow = AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(flowName);
        return flow.getAttribute().getSpecificAttr(serviceid, CONVERT_NAME);
    }

    @Override
    public boolean isStarted() {
        return isStarted.get();
    }

    @Override
    public void start() throws ServiceMaintainException {
        // compareAndSet lets only the first of several start calls take effect and log.
        if (isStarted.compareAndSet(false, true)) {
            if (log.isDebugEnabled()) {
                log.debug("start base service with name [ServiceIdentifyService] finished...");
            }
        }
    }

    @Override
    public void stop() throws ServiceMaintainException {
        if (isStarted.compareAndSet(true, false)) {
            if (log.isDebugEnabled()) {
                log.debug("stop base service with name [ServiceIdentifyService] finished...");
            }
        }
    }
}
