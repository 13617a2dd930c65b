/*
 * Loads web service metadata bundles from local zip files and registers each one with the
 * ServiceMetaConfig passed in. loadFromLocal picks a root directory from the esb.management
 * setting and walks it recursively through load. Every zip found goes to loadZipFile, which splits
 * the archive into MetadataDesc entries via CreateMetadataDesc. loadMetaData turns each entry into
 * a main WSDL, its schemas and an instance, registers them under the service id, and bumps a
 * counter that is used only for the debug summary.
 */
package com.dc.esb.container.meta;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.MainWSDL;
import com.dc.esb.monitor.impls.metadata.MetadataInstance;
import com.dc.esb.monitor.impls.metadata.MetadataSchema;
import com.dc.esb.monitor.impls.metadata.description.CreateMetadataDesc;
import com.dc.esb.monitor.impls.metadata.description.MetadataDesc;
import com.dc.esb.monitor.impls.metadata.description.WSDLElement;
import com.dc.esb.monitor.impls.metadata.description.XSDElement;
import com.dc.esb.monitor.interfaces.IImportedWSDL;
import com.dc.esb.monitor.interfaces.IInstance;
import com.dc.esb.monitor.interfaces.IMainWSDL;
import com.dc.esb.monitor.interfaces.ISchema;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class WebServiceMetaLoaderHelper
{
    private static MyLog log = MyLogHelper.getFactory().getLog(WebServiceMetaLoaderHelper.class);

    private String metaPath;
    private String metaAutobakPath;
    private ServiceMetaConfig sconf = null;

    /**
     * Number of metadata entries registered by this helper; it is never reset, so calling
     * loadFromLocal twice on one instance reports the running total.
     */
    private int count;

    public WebServiceMetaLoaderHelper ( ServiceMetaConfig sconf )
    {
        this.metaPath = ContainerConfig.getInstance().getConfigRoot() + File.separator + "meta";
        this.metaAutobakPath = metaPath + File.separator + "autobak";
        this.sconf = sconf;
    }

    private boolean loadFromLocalEnable ()
    {
        return sconf.isLoad();
    }

    public void loadFromLocal () throws Exception
    {
        File rootDir = null;
        String esb_management = ESBConfig.getConfig().getProperty ( "esb.management" , "true" );
        boolean esb_manager_flag = false;
        // The property defaults to true when unset; only true and false, in any case, pick a root:
        // true reads the meta directory and leaves out its autobak child below, false reads
        // meta/autobak itself and loads everything in it.
        if ( esb_management != null && esb_management.equalsIgnoreCase ( "true" ) )
        {
            rootDir = new File ( metaPath );
        }
        else if ( esb_management != null && esb_management.equalsIgnoreCase ( "false" ) )
        {
            rootDir = new File ( metaAutobakPath );
            esb_manager_flag = true;
        }

        // The root is chosen before this check, but nothing is read unless the service meta
        // configuration allows local loading.
        if ( loadFromLocalEnable() )
        {
            // listFiles returns null when the directory is missing or unreadable, in which case
            // nothing is loaded.
            File[] files = rootDir.listFiles();
            if ( files == null )
            {
                files = new File[0];
            }
            if ( log.isDebugEnabled() )
            {
                log.debug ( "-->Be ready to load webservice metadata from local!" );
            }
            for ( File serviceDir : files )
            {
                if ( !esb_manager_flag )
                {
                    if ( !serviceDir.getName().equalsIgnoreCase ( "autobak" ) )
                    {
                        load ( serviceDir );
                    }
                }
                else
                {
                    load ( serviceDir );
                }
            }
            if ( log.isDebugEnabled() )
            {
                log.debug ( "-->Load [" + count + "] webservice metadata from local finish!" );
            }
        }
        else
        {
            log.info ( "It's not permitted to load webservice metadata from local!" );
        }
    }

    /**
     * Recurses into subdirectories and passes each file whose name ends with zip, such as
     * orders.zip, to loadZipFile; a non-directory handed in is ignored, so a zip placed directly
     * in the root is not loaded, only ones inside a subdirectory.
     */
    public void load ( File serviceDir ) throws Exception
    {
        if ( serviceDir.isDirectory() )
        {
            File[] children = serviceDir.listFiles();
            for ( File child : children )
            {
                if ( child.isDirectory() )
                {
                    load ( child );
                }
                else
                {
                    if ( child.getName().endsWith ( "zip" ) )
                    {
                        loadZipFile ( child );
                    }
                }
            }
        }
    }
    public void loadZipFile ( File serviceZip ) throws Exception
    {
        if ( log.isDebugEnabled() )
        {
            log.debug ( "-->Be ready to load [" + serviceZip + "]" );
        }
        // One archive can yield several descriptors, each registered separately and counted once.
        MetadataDesc[] desc = CreateMetadataDesc.getInstance().getConfigurations ( serviceZip );
        for ( MetadataDesc md : desc )
        {
            loadMetaData ( md );
        }
        if ( log.isDebugEnabled() )
        {
            log.debug ( "-->Load [" + serviceZip + "] finish!" );
        }
    }

    /**
     * Builds the registry objects for one descriptor: the WSDL element supplies name, operation
     * and content of the main WSDL, each XSD element becomes a MetadataSchema, and the result is
     * registered under the descriptor's service id with a fresh MetadataInstance.
     */
    private void loadMetaData ( MetadataDesc md )
    {
        WSDLElement wsdl = md.getWsdl();
        String operationName = wsdl.getOperation();
        String serviceID = md.getServiceID();
        String mainWsdlFileName = wsdl.getElementName();
        byte[] mainWsdlContent = wsdl.getContent();
        IImportedWSDL[] importedWSDLs = null;
        ISchema[] schemas = null;
        List<ISchema> schemaList = new ArrayList<ISchema>();
        IMainWSDL mainWsdl = new MainWSDL();
        IInstance instance = new MetadataInstance();

        Vector<XSDElement> xsds = md.getXsd();
        for ( XSDElement xsd : xsds )
        {
            ISchema schema = new MetadataSchema();
            schema.setName ( xsd.getElementName() );
            schema.setContent ( xsd.getContent() );

            schemaList.add ( schema );
        }
        // With no XSD elements schemas stays null, so registerMeta receives null rather than an
        // empty array.
        if ( schemaList.size() > 0 )
        {
            schemas = new ISchema[schemaList.size()];
            int len = schemaList.size();
            for ( int k = 0; k < len; k++ )
            {
                schemas[k] = schemaList.get ( k );
            }
            mainWsdl.setImportedWSDL ( importedWSDLs );
        }

        mainWsdl.setName ( mainWsdlFileName );
        mainWsdl.setOperation ( operationName );
        mainWsdl.setWSDLContent ( mainWsdlContent );

        sconf.registerMeta ( serviceID , mainWsdl , schemas , instance );
        count++;
    }
}
