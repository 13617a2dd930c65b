/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the loader of the generated runtime classes. The jars are the ones under the generators'
 * JAR_PATH folders; classes are loaded from them, or from the program's own class path.
 */
package com.dc.governance.metadata.impls.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;

public class JavaCompiler {

	public static URL[] geturls() throws MalformedURLException {
		List<URL> urls = new ArrayList<URL>();
		for (String dir : new String[] { IPackerGenerator.JAR_PATH, IParserGenerator.JAR_PATH }) {
			File[] jars = new File(dir).listFiles();
			if (jars != null) {
				for (File jar : jars) {
					if (jar.getName().endsWith(".jar")) {
						urls.add(jar.toURI().toURL());
					}
				}
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}

	public static Class loadClass(String name) throws JavaCompilerException {
		try {
			return Class.forName(name, true, new URLClassLoader(geturls(), JavaCompiler.class.getClassLoader()));
		} catch (Exception e) {
			throw new JavaCompilerException("cannot load " + name + ": " + e);
		}
	}
}
