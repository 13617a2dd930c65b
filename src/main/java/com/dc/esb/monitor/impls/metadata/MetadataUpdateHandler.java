/*
 * Updates a service's metadata by replacing it. The handler looks up the current entry through
 * MetadataQueryHandler.queryService, deletes it through MetadataDeleteHandler, then adds the given
 * container through MetadataAddHandler. Each step's "state" property decides the next step and the
 * state on the returned Metadata. main runs this flow against a locally parsed XML file.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.dc.esb.monitor.interfaces.metadata.IMetadataAddHandler;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataDeleteHandler;
import com.dc.esb.monitor.interfaces.metadata.IMetadataQueryHandler;
import com.dc.esb.monitor.interfaces.metadata.IMetadataUpdateHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 元数据修改。用于修改指定元数据信息。
 * 
 */
public class MetadataUpdateHandler implements IMetadataUpdateHandler {
    /**
     * Only a lookup state of "success" followed by a successful delete and a successful add
     * returns "success". A failed delete or add gives "update_error". A lookup "conn_error" is
     * passed through, and "no_result" becomes "no_update_result". Any other lookup state gives
     * "update_error". An add failure after a successful delete returns "update_error" with the old
     * entries already removed.
     */
    public IMetadata updateService(IMetadataContainer metadata) {
        IMetadata metadata1 = new Metadata();
        // Only the serviceid property drives the lookup and the delete; the whole container is
        // handed to the add step.
        String serviceid = metadata.getProperty("serviceid");
        String state = "success";

        IMetadataQueryHandler query = new MetadataQueryHandler();

        IMetadataContainer serivce = query.queryService(serviceid);
        if (serivce.getProperty("state").equals("success")) {
            IMetadataDeleteHandler delH = new MetadataDeleteHandler();
            IMetadata del = delH.deleteService(serviceid);
            if (del.getProperty("state").equals("success")) {
                IMetadataAddHandler addH = new MetadataAddHandler();
                IMetadata reAddH = addH.addSerivce(metadata);
                if (reAddH.getProperty("state").equals("success")) {
                    state = "success";
                    metadata1.setProperty("state", state);
                    return metadata1;
                } else {
                    state = "update_error";
                    metadata1.setProperty("state", state);
                    return metadata1;
                }
            } else {
                state = "update_error";
                metadata1.setProperty("state", state);
                return metadata1;
            }
        } else if (serivce.getProperty("state").equals("conn_error")) {
            state = "conn_error";
            metadata1.setProperty("state", state);
            return metadata1;
        } else if (serivce.getProperty("state").equals("no_result")) {
            state = "no_update_result";
            metadata1.setProperty("state", state);
            return metadata1;
        } else {
            state = "update_error";
            metadata1.setProperty("state", state);
            return metadata1;
        }

    }

    /**
     * Parses the file into a fresh container and prints that container as XML. It then sets the
     * serviceid and runs updateService on it, printing the resulting state.
     */
    public static void main(String[] args) {

        File file = new File("e:/inservice1.xml");

        XmlMetadata par = new XmlMetadata();

        try {
            new FileInputStream(file)
                    .read(new byte[(int) file.length()]);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        IMetadataContainer met = new MetadataContainer();
        try {
            par.xmlToMetadata(new FileInputStream(file), met);
            String aa = par.getXml(met);
            System.out.println(aa);
        } catch (Exception e) {
            e.printStackTrace();
        }
        met.setProperty("serviceid", "01011000FINANCIAL");
        IMetadataUpdateHandler up = new MetadataUpdateHandler();
        IMetadata flag = up.updateService(met);
        System.out.println(flag.getProperty("state"));

    }

}
