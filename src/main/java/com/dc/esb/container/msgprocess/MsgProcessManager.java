/*
 * Keeps the container's message processing services: an in-memory map of settings by service id,
 * an XMLBeans document mirroring them, and rule files on disk, which add, update and remove keep
 * in step with services registered in the service manager. The single instance is created lazily
 * by getInstance. Its constructor reads the installed process.xml and copies it and the rules
 * directory into the autobak area; from then on every change is written only to the autobak
 * copies. registerConfig adds a new id or replaces an existing one, and a replacement puts the old
 * state back if removing or adding fails.
 */
package com.dc.esb.container.msgprocess;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ManagementException;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.deployment.helper.LscServiceHelper;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.IServiceManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.file.FileOperation;
import com.dc.esb.container.util.file.XMLPrintHelper;
import com.dc.esb.msgprocess.ServiceType;
import com.dc.esb.msgprocess.ServicesDocument;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class MsgProcessManager
{
    private static MsgProcessManager mgr = null;
    /**
     * A bean is present only after loadFromLocal parsed doc or registerConfig created it, so doc
     * is non-null whenever a bean is found.
     */
    private Map<String , MsgProcessBean> beans = null;
    /**
     * Source locations are under the install root; the autobak paths below receive what save and
     * addConfig write.
     */
    private String root = ESBConfig.getConfig().getInstallRoot();
    private String processPath = root + File.separator + "msgprocess";
    private String processXML = processPath + File.separator + "process.xml";
    private String rulePath = processPath + File.separator + "rules";
    private String processAutobakPath = processPath + File.separator + "autobak";
    private String processAutobakXML = processAutobakPath + File.separator + "process.xml";
    private String ruleAutobakPath = processAutobakPath + File.separator + "rules";
    private static IServiceManager serviceManager = null;

    private String fixPackage = "com.dc.esb.container.databinding.fixmsg.FIXPackageService";
    private String fixUnpackage = "com.dc.esb.container.databinding.fixmsg.FIXUnpackageService";
    private String iso8583Package = "com.dc.esb.container.databinding.iso8583.ISO8583PackageService";
    private String iso8583Unpackage = "com.dc.esb.container.databinding.iso8583.ISO8583UnpackageService";
    private String standard = "com.dc.esb.container.databinding.IDIdentifyService";

    private static final MyLog log = MyLogHelper.getFactory().getLog ( MsgProcessManager.class );

    private XmlOptions xmlop = null;
    /**
     * Null until process.xml parses or registerConfig first runs; if the file is missing or fails
     * to parse, the first registration creates an empty document and saving it replaces the
     * autobak process.xml with only the new entries.
     */
    private ServicesDocument doc = null;

    public static MsgProcessManager getInstance ()
    {
        if ( mgr == null )
        {
            mgr = new MsgProcessManager();
        }
        return mgr;
    }

    private MsgProcessManager ()
    {
        try
        {
            serviceManager = ServiceFactory.createDefaultServiceFactory().getServiceManager();
        }
        catch ( ManagementException e )
        {
            e.printStackTrace();
        }
        xmlop = new XmlOptions().setSavePrettyPrint().setUseDefaultNamespace();
        beans = new HashMap<String , MsgProcessBean>();
        loadFromLocal();
    }

    /**
     * A null or empty id is rejected after the document is created; a known id goes through
     * updateConfig and an unknown one through addConfig.
     */
    public void registerConfig ( String sid , String processType , String msgType , String msgRule , String cidExpression , String sidExpression ) throws ConfigException
    {
        if ( doc == null )
        {
            doc = ServicesDocument.Factory.newInstance();
            doc.addNewServices();
        }
        if ( sid == null || "".equals ( sid ) )
        {
            throw new ConfigException ( "消息处理服务id不能为空" );
        }
        if ( beans.containsKey ( sid ) )
        {
            updateConfig ( sid , processType , msgType , msgRule , cidExpression , sidExpression );
        }
        else
        {
            addConfig ( sid , processType , msgType , msgRule , cidExpression , sidExpression );
        }
    }

    private void addConfig ( String sid , String processType , String msgType , String msgRule , String cidExpression , String sidExpression ) throws ConfigException
    {
        if ( log.isDebugEnabled() )
        {
            log.debug ( "新增消息处理服务配置, serviceid = " + sid );
        }

        // The rule file name joins id, message type and process type, so S1, 8583 and UNPACK give
        // S1_8583_UNPACK_rule.xml; with no rule text the bean keeps an empty processRule and the
        // XML entry's rule is set with null.
        String rulename = ( msgRule == null || "".equals ( msgRule ) ? null : sid + "_" + msgType + "_" + processType + "_rule.xml" );
        // assemble new bean
        MsgProcessBean bean = assembleBean ( sid , processType , msgType , rulename , cidExpression , sidExpression );

        // get process implement
        Class _impl = getServiceImpl ( bean );
        // Rejecting an unresolvable type here means no service is registered for it.
        if ( _impl == null )
        {
            throw new ConfigException ( "找不到符合该服务的实现: [Serviceid=" + sid + "; msgType=" + msgType + "; processType=" + processType + "]" );
        }

        if ( log.isDebugEnabled() )
        {
            log.debug ( "服务实现: " + _impl );
        }

        // save to service container
        try
        {
            // Registration precedes writing the rule file, the XML entry and the map, so if it
            // fails nothing else is changed.
            this.registerProcessService ( _impl , sid );
        }
        catch ( Exception e )
        {
            throw new ConfigException ( e );
        }

        // save processRule to autobak path {installRoot}/msgprocess/autobak/rules
        if ( rulename != null )
        {
            // The bean and the XML entry keep the full autobak path, which the processing services
            // read and removeConfig deletes.
            rulename = ruleAutobakPath + File.separator + rulename;
            bean.setProcessRule ( rulename );
            XMLPrintHelper.prettyPrint ( msgRule.trim() , rulename );
            if ( log.isDebugEnabled() )
            {
                log.debug ( "保存消息处理规则到文件: " + rulename );
            }
        }

        // save config
        ServiceType service = doc.getServices().addNewService();
        service.setServiceid ( sid );
        service.setMsgType ( msgType );
        service.setMsgProcessType ( processType );
        service.setProcessRule ( rulename );
        service.setCidExpression ( cidExpression );
        service.setSidExpression ( sidExpression );

        // The document is saved before the bean enters the map; save swallows IO errors, so a
        // failed write still leaves the bean in memory.
        save();

        beans.put ( sid , bean );
    }

    private void updateConfig ( String sid , String processType , String msgType , String msgRule , String cidExpression , String sidExpression ) throws ConfigException
    {
        // A probe bean checks the new type first so that a config with no implementation is
        // rejected before the existing service is torn down.
        if ( getServiceImpl ( assembleBean ( sid , processType , msgType , null , cidExpression , sidExpression ) ) == null )
        {
            throw new ConfigException ( "找不到符合该服务的实现: [Serviceid=" + sid + "; msgType=" + msgType + "; processType=" + processType + "]" );
        }
        MsgProcessBean oldBean = beans.get ( sid );
        ServiceType oldService = null;
        for ( ServiceType service : doc.getServices().getServiceArray() )
        {
            if ( sid.equals ( service.getServiceid() ) )
            {
                // A copy is kept because removeConfig removes the original element from the
                // document; the copy is what gets re-added if the new config fails.
                oldService = ( ServiceType ) service.copy();
                break;
            }
        }
        File oldRule = ( oldBean.getProcessRule() == null || "".equals ( oldBean.getProcessRule() ) ) ? null : new File ( oldBean.getProcessRule() );
        File keptRule = oldRule == null ? null : new File ( oldRule.getPath() + ".bak" );
        // Renaming the old rule, for example S1_8583_UNPACK_rule.xml to
        // S1_8583_UNPACK_rule.xml.bak, hides it from the delete in removeConfig so it can be
        // restored on failure; kept is false when there was no rule or the rename failed.
        boolean kept = oldRule != null && oldRule.renameTo ( keptRule );
        try
        {
            removeConfig ( sid );
        }
        catch ( ConfigException e )
        {
            // removeConfig fails only while removing the service, after putting the bean back, so
            // only the rule file needs renaming back.
            if ( kept )
            {
                keptRule.renameTo ( oldRule );
            }
            throw e;
        }
        try
        {
            addConfig ( sid , processType , msgType , msgRule , cidExpression , sidExpression );
        }
        catch ( ConfigException e )
        {
            if ( kept )
            {
                keptRule.renameTo ( oldRule );
            }
            // Rollback: the old implementation is registered again, the saved XML entry re-added
            // and saved, and the old bean restored; a failed re-registration is only logged so the
            // original error still reaches the caller.
            try
            {
                this.registerProcessService ( getServiceImpl ( oldBean ) , sid );
            }
            catch ( Exception ex )
            {
                log.error ( "恢复原消息处理服务失败, serviceid = " + sid );
            }
            if ( oldService != null )
            {
                doc.getServices().addNewService().set ( oldService );
                save();
            }
            beans.put ( sid , oldBean );
            throw e;
        }
        if ( kept )
        {
            keptRule.delete();
        }
    }

    /**
     * Returns false when the id is unknown. The bean leaves the map first and goes back in if the
     * service manager refuses the removal; after that the rule file at the stored path is deleted
     * if present and the first matching XML entry is removed and saved.
     */
    public boolean removeConfig ( String sid ) throws ConfigException
    {
        if ( log.isDebugEnabled() )
        {
            log.debug ( "删除消息处理服务配置, serviceid = " + sid );
        }
        MsgProcessBean bean = beans.remove ( sid );
        if ( bean == null )
        {
            log.error ( "找不到消息处理服务的配值, serviceid = " + sid + "，删除失败" );
            return false;
        }

        // remove process service
        try
        {
            this.removeProcessService ( bean.getSid() );
        }
        catch ( ManagementException e )
        {
            beans.put ( sid , bean );
            throw new ConfigException ( e );
        }

        // remove processRule file
        String rulename = bean.getProcessRule();
        if ( rulename != null )
        {
            File ruleFile = new File ( rulename );
            if ( ruleFile.exists() )
            {
                if ( log.isDebugEnabled() )
                {
                    log.debug ( "删除消息处理规则文件: " + ruleFile );
                }
                ruleFile.delete();
            }
        }
        ServiceType[] services = doc.getServices().getServiceArray();
        for ( int i = 0; i < services.length; i++ )
        {
            if ( sid.equals ( services[i].getServiceid() ) )
            {
                doc.getServices().removeService ( i );
                save();
                break;
            }
        }
        return true;
    }

    public MsgProcessBean getBean ( String sid )
    {
        return beans.get ( sid );
    }

    public String getRulePath ()
    {
        return ruleAutobakPath;
    }

    /**
     * Writes only the autobak copy of process.xml; IO errors are printed and swallowed, so callers
     * cannot tell whether the write succeeded.
     */
    private void save ()
    {
        if ( doc != null )
        {
            try
            {
                doc.save ( new File ( processAutobakXML ) , xmlop );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces each null argument with an empty string, so the six fields set here are never null;
     * processImpl is left unset.
     */
    private MsgProcessBean assembleBean ( String sid , String processType , String msgType , String msgRule , String cidExpression , String sidExpression )
    {
        MsgProcessBean bean = new MsgProcessBean();
        bean.setSid ( sid == null ? "" : sid );
        bean.setMsgType ( msgType == null ? "" : msgType );
        bean.setMsgProcessType ( processType == null ? "" : processType );
        bean.setProcessRule ( msgRule == null ? "" : msgRule );
        bean.setCidExpression ( cidExpression == null ? "" : cidExpression );
        bean.setSidExpression ( sidExpression == null ? "" : sidExpression );
        return bean;
    }

    // register process service
    private void registerProcessService ( Class clz , String serviceid ) throws Exception
    {
        // The cell binds the service id to the implementation class under the IBaseService
        // interface, passing "dynamic" and the BASE service type.
        IServiceCell cell = LscServiceHelper.createCell ( serviceid , clz.getName() , IBaseService.class.getName() , "dynamic" , null , com.dc.esb.container.service.ServiceType.BASE , null , null );
        serviceManager.registerService ( cell );
    }

    // remove process service
    private void removeProcessService ( String serviceid ) throws ManagementException
    {
        serviceManager.removeService ( serviceid );
    }

    // get process implement
    private Class getServiceImpl ( MsgProcessBean bean )
    {
        Class result = null;
        String msgType = bean.getMsgType();
        String msgProcessType = bean.getMsgProcessType();
        try
        {
            // 8583 must match exactly while FIX, STANDARD, PACK and UNPACK ignore case; STANDARD
            // ignores the process type, and a known message type with a process type other than
            // PACK or UNPACK yields null. For example fix with pack resolves FIXPackageService.
            if ( "8583".equals ( msgType ) )
            {
                if ( "UNPACK".equalsIgnoreCase ( msgProcessType ) )
                {
                    result = Class.forName ( iso8583Unpackage );
                }
                else if ( "PACK".equalsIgnoreCase ( msgProcessType ) )
                {
                    result = Class.forName ( iso8583Package );
                }
            }
            else if ( "FIX".equalsIgnoreCase ( msgType ) )
            {
                if ( "UNPACK".equalsIgnoreCase ( msgProcessType ) )
                {
                    result = Class.forName ( fixUnpackage );
                }
                else if ( "PACK".equalsIgnoreCase ( msgProcessType ) )
                {
                    result = Class.forName ( fixPackage );
                }
            }
            else if ( "STANDARD".equalsIgnoreCase ( msgType ) )
            {
                result = Class.forName ( standard );
            }
            else
            {
                // custom implementation class
                String processImpl = bean.getProcessImpl();
                if ( processImpl != null )
                {
                    result = Class.forName ( processImpl );
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the installed process.xml, not the autobak one, fills the map, then saves the document
     * to the autobak path and copies the rules directory there; rule paths come from the XML as
     * written. Parse and IO errors are printed and leave the map with whatever was added before
     * the failure.
     */
    private void loadFromLocal ()
    {
        File file = new File ( processXML );
        if ( log.isInfoEnabled() )
        {
            log.info ( "从本地配置文件 " + file + " 加载消息处理" );
        }
        try
        {
            if ( file.exists() )
            {
                doc = ServicesDocument.Factory.parse ( file );
                ServiceType[] services = doc.getServices().getServiceArray();
                if ( services != null && services.length > 0 )
                {
                    for ( ServiceType service : services )
                    {
                        MsgProcessBean bean = assembleBean ( service.getServiceid() , service.getMsgProcessType() , service.getMsgType() , service.getProcessRule() , service.getCidExpression() , service.getSidExpression() );
                        // An entry without serviceid is stored under the empty string because
                        // assembleBean maps null to it.
                        beans.put ( bean.getSid() , bean );
                    }
                }
                save();
                FileOperation.copyDir ( rulePath , ruleAutobakPath );
            }
            else
            {
                log.error ( "找不到配置文件 " + file );
            }
        }
        catch ( XmlException e )
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }
}
