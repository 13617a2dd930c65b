package com.dc.esb.monitor.impls.metadata.manager;

/**
 * The importer chosen for a zip upload: each service description read from the zip
 * (CreateMetadataDesc) is handed to it, and it imports it as MoreFileImport does.
 */
public class ZipFileMetadataImport extends MoreFileImport {
}
