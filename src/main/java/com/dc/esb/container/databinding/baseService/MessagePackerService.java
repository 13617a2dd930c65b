/*
 * Turns a service data object into a packed message, but only when the license allows packing and
 * unpacking. invoke picks an IPacker in one of two ways. When the configuration transformer is
 * closed, it asks the metadata packer manager, keyed by the source and target IDs. When it is
 * open, it instantiates the class named in the flow's "pack.class.impl" attribute for the current
 * base service. A ChannelPacker also receives a convert name, an error code and an Identify, which
 * is built from the transaction ID and a partition marker chosen by node type. Every failure is
 * recorded with AdaptorHelper.setError instead of being thrown, and invoke then returns the input
 * data unchanged.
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
import com.dc.esb.container.databinding.channel.ChannelPacker;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.transform.ConfigTransformServlet;
import com.dc.esb.container.util.common.TimeUtil;
import com.dc.governance.metadata.impls.manager.PackerManagerBasedContainerdLoader;
import com.dc.governance.metadata.interfaces.manager.IPackerManager;
import com.dc.governance.metadata.interfaces.runtime.IPacker;
import com.dc.governance.metadata.interfaces.runtime.IPackerExtends;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.integrator.channel.platform.identify.Identify;
import com.renribex.integrator.channel.platform.identify.impl.IdentifyFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public class MessagePackerService implements IBaseService {
    private static MyLog log = MyLogHelper.getFactory().getLog(MessagePackerService.class);
    /**
     * Started flag shared by start, stop and isStarted; it begins false and plays no part in
     * invoke.
     */
    private AtomicBoolean isStarted = new AtomicBoolean();

    private static final String PACK_CLASS_IMPL = "pack.class.impl";
    private static final String CONVERT_NAME = "convertName";

    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
        // A missing license info, or one that denies unpacking, goes to the else branch and is
        // reported as ESB-E-000056 instead of ESB-E-000047.
        if (LicenseChecker.getLicenseInfo() != null && LicenseChecker.getLicenseInfo().isCanRunWithUnpack()) {
            try {
                // The timer exists only when info logging is on, and the timing output near the
                // end is guarded by the same check.
                TimeUtil tu = null;
                if (log.isInfoEnabled()) {
                    tu = new TimeUtil();
                    tu.startRec();
                }
                IPacker packer = null;
                // Both IDs are checked below before either lookup branch runs, even though only
                // the metadata branch passes them on.
                String sourceMetaNodeID = AdaptorHelper.getSourceID(context);
                String desMetaNodeID = AdaptorHelper.getTargetID(context);

                // Check source and target validation
                if (sourceMetaNodeID == null || desMetaNodeID == null) {
                    String errorMessage = "Pack failed, caused by: serviceID:" + sourceMetaNodeID + " systemID:" + desMetaNodeID;
                    log.error(errorMessage);
                    AdaptorHelper.setError(context, "ESB-E-000047", errorMessage);
                    // The error is left in the context for later stages, and the data goes back
                    // untouched, so callers must inspect the context rather than catch an
                    // exception.
                    return data;
                }

                // 从服务元数据管理平台获得IPacker实例
                if (!ConfigTransformServlet.isOpen()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Transformer of configuration enginee is close,using metadata runtime.");
                    }
                    // The manager may return null for an unknown source and target pair; the null
                    // check after the branches reports that case.
                    IPackerManager packerManager = PackerManagerBasedContainerdLoader.getInstance();
                    packer = packerManager.getServiceSystemPacker(sourceMetaNodeID, desMetaNodeID);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Transformer of configuration enginee is open,using channel runtime.");
                    }

                    // The base service ID is a localized value, while the flow name, transaction
                    // ID and partition values are delocalized values.
                    String baseServiceID = (String) context.getLocalizedValue("currentid");
                    String flowName = context.getDelocalizedValue("flowname");
                    // Any exception raised by the flow lookup or by the attribute reads below is
                    // caught by the outer handler and reported as a pack failure.
                    IAdaptorFlow flow = AdaptorFactory.getAdaptorFrame().getAdaptorFlow().get(flowName);

                    String pack_impl = flow.getAttribute().getSpecificAttr(baseServiceID, PACK_CLASS_IMPL);
                    if (pack_impl == null || pack_impl.length() == 0) {
                        AdaptorHelper.setError(context, "ESB-E-000047", "attribute [pack.class.impl] has no value!");
                        return data;
                    }

                    try {
                        // Reflection needs a no-argument constructor; a class that is not an
                        // IPacker fails the cast and is handled by the generic catch below.
                        Class clazz = Class.forName(pack_impl);
                        packer = (IPacker) clazz.newInstance();
                    } catch (ClassNotFoundException e) {
                        AdaptorHelper.setError(context, "ESB-E-000047", "class " + pack_impl + " has not been found!");
                        return data;
                    } catch (Exception e) {
                        AdaptorHelper.setError(context, "ESB-E-000047", "attribute [pack.class.impl] has not implement IParser or can not be instanced !");
                        return data;
                    }

                    if (packer instanceof ChannelPacker) {
                        ChannelPacker channelpacker = (ChannelPacker) packer;
                        // getConvertName looks the flow up again by the same name and reads the
                        // "convertName" attribute for the same base service.
                        channelpacker.setConvertName(this.getConvertName(flowName, baseServiceID));
                        String tranid = context.getDelocalizedValue("tranid");
                        Identify identify = null;
                        // The transaction ID is checked before an Identify is obtained, so a
                        // missing tranid leaves the factory untouched.
                        if (tranid == null) {
                            AdaptorHelper.setError(context, "ESB-E-000047", "tranid has no value!");
                            return data;
                        }
                        identify = IdentifyFactory.getInstance();
                        identify.setTranID(tranid);

                        String distrLogo = null;

                        //判断是否免疫接入方式中，需要根据节点类型生成相应的分区标识
                        if (ESBConfig.getConfig().getNodeType() == ContainerConstants.ESB_IN_NODE) {  // nodetype=1为免疫接入方式
                            distrLogo = context.getDelocalizedValue("immuneChannelid");
                        } else if (ESBConfig.getConfig().getNodeType() == ContainerConstants.ESB_OUT_NODE) { // nodetype=2为直接接入方式
                            distrLogo = context.getDelocalizedValue("logicSystem");
                        }
                        // Any node type other than the two handled above leaves the marker null,
                        // so it ends here with an error.
                        if (distrLogo == null) {
                            AdaptorHelper.setError(context, "ESB-E-000047", "渠道打包分区标识为空！");
                            return data;
                        }
                        if (log.isInfoEnabled()) {
                            log.info("渠道分区标识为" + distrLogo);
                        }
                        identify.setChannel(distrLogo);
                        // The error code is copied from the context's "code" value as is,
                        // including when it is null.
                        channelpacker.setErrorCode(context.getDelocalizedValue("code"));
                        channelpacker.setIdentify(identify);
                    }
                }

                // Reached only when the metadata manager gave no packer, because every failed path
                // in the reflection branch has already returned.
                if (packer == null) {
                    AdaptorHelper.setError(context, "ESB-E-000047", "instance of IPacker is null!");
                    return data;
                }
                byte[] message = null;
                //按照包装器不同，采用不同的调用方式返回message
                if (packer instanceof IPackerExtends) {
                    IPackerExtends extenPacker = (IPackerExtends) packer;
                    extenPacker.pack(data, context);
                } else {
                    message = packer.pack(data);
                    context.setLocalizedValue("originalData", message);
                }

                if (log.isInfoEnabled()) {
                    tu.endRec();
                    log.info(tu.output("组包服务 "));
                }
            } catch (Exception e) {
                // Any exception, including one from the packer itself, becomes ESB-E-000047 with
                // the full stack trace in the message, and the data is still returned.
                e.printStackTrace();
                AdaptorHelper.setError(context, "ESB-E-000047", "Pack failed, caused by:\n" + ExceptionHelper.fullPrintException(e));
            }
            return data;
        } else {
            AdaptorHelper.setError(context, "ESB-E-000056", "您的license不允许使用拆组包功能");
            System.out.println("您当前license限制拆组包功能不允许使用");
            return data;
        }
    }

    /**
     * Returns the "convertName" attribute configured for the service in the named flow; no
     * fallback value is applied.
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
        // compareAndSet makes a repeated start a no-op, so only the first transition logs.
        if (isStarted.compareAndSet(false, true)) {
            if (log.isDebugEnabled()) {
                log.debug("start base service with name [ServiceIdentifyService] finished...");
            }
        }
    }

    @Override
    public void stop() throws ServiceMaintainException {
        // Only a started service moves back to stopped, so calling stop twice logs once.
        if (isStarted.compareAndSet(true, false)) {
            if (log.isDebugEnabled()) {
                log.debug("stop base service with name [ServiceIdentifyService] finished...");
            }
        }
    }
}
