/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the parser manager. It hands out the parsers registered for a pair of metadata ids; a
 * precompiled parser is the class com.dc.governance.metadata.impls.runtime.Parser_<a>_<b> loaded
 * from the given class loader. Generating parser code from metadata is the library's own engine
 * and is not rebuilt: its generator produces nothing.
 */
package com.dc.governance.metadata.impls.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.generator.IGenerator;
import com.dc.governance.metadata.interfaces.manager.IParserManager;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.runtime.IParser;

public class ParserManagerImpl implements IParserManager {

	static final ParserManagerImpl INSTANCE = new ParserManagerImpl();

	private static final Map<String, IParser> parsers = new ConcurrentHashMap<String, IParser>();

	public static IParserManager getInstance() {
		return INSTANCE;
	}

	public IParser getChannelParser(String channelId, String serviceId) throws LoadException {
		IParser found = parsers.get(channelId + "/" + serviceId);
		if (found == null) {
			throw new LoadException("no parser for " + channelId + "/" + serviceId);
		}
		return found;
	}

	public void addPreParser(String channelId, String serviceId, ClassLoader loader) throws ClassNotFoundException {
		Class<?> c = Class.forName("com.dc.governance.metadata.impls.runtime." + "Parser_" + channelId + "_" + serviceId, true, loader);
		try {
			parsers.put(channelId + "/" + serviceId, (IParser) c.newInstance());
		} catch (Exception e) {
			throw new ClassNotFoundException(c.getName() + " cannot be created", e);
		}
	}

	public void reGenerateChannelParser(String channelId, String serviceId) throws LoadException, GenerationException, JavaCompilerException {
		throw new GenerationException("parser code generation is not available");
	}

	public IGenerator getParserGenerator(IMetaNode source, IMetaNode target, String format, String javaFileName) {
		return new IGenerator() {
			public boolean generator() {
				return false;
			}
		};
	}
}
