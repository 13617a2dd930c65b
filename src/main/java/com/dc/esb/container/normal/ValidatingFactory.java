/*
 * Finds the XSD schema for a service by searching the install root's metadata directory tree for a
 * file named after the service, and can open that file as a stream.
 */
package com.dc.esb.container.normal;

import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ValidatingFactory {

	/**
	 * 查找Schema对应的输入流
	 * 
	 * @param serviceName
	 * @return
	 * @throws FileNotFoundException
	 */
	public static InputStream findSchema(String serviceName) throws FileNotFoundException {
		return new FileInputStream(findSchemaFile(serviceName));
	}

	/**
	 * 查找Schema文件
	 * 
	 * @param serviceName
	 * @return
	 */
	public static File findSchemaFile(String serviceName) {
		IESBConfig conf = ESBConfig.getConfig();
		String dir = conf.getInstallRoot() + File.separator + "metadata";

		File df = new File(dir);
		// The match ignores case, so service "Pay" finds pay.xsd or PAY.XSD; the result is null
		// when nothing matches.
		File schemaFile = findFile(df, serviceName + ".xsd");
		return schemaFile;
	}

	/**
	 * Depth-first search: a directory's entries are tried in listFiles order and the first match
	 * from any subtree wins, while a plain file matches only by its name.
	 */
	private static File findFile(File file, String fileName) {
		if (file.isDirectory()) {
			File[] lf = file.listFiles();
			for (File f : lf) {
				File temp = findFile(f, fileName);
				if (temp != null) {
					return temp;
				}
			}
		} else {
			String name = file.getName();
			if (name.equalsIgnoreCase(fileName)) {
				return file;
			}
		}
		return null;
	}

}
