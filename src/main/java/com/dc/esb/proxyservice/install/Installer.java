/*
 * Contract for installers that load a definition from an XML string, a byte stream or a character
 * reader.
 */
package com.dc.esb.proxyservice.install;

import java.io.InputStream;
import java.io.Reader;

public interface Installer {
    public  void LoadFromString(String xmlString) throws Exception;
	public  void LoadFromStream(InputStream input) throws Exception;
	public  void LoadFromStream(Reader reader) throws Exception;

}
