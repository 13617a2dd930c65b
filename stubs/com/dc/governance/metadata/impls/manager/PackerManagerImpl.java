/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the packer manager. It hands out the packers registered for a pair of metadata ids; a
 * precompiled packer is the class com.dc.governance.metadata.impls.runtime.Packer_<a>_<b> loaded
 * from the given class loader. Generating packer code from metadata is the library's own engine
 * and is not rebuilt: its generator produces nothing.
 */
package com.dc.governance.metadata.impls.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.generator.IGenerator;
import com.dc.governance.metadata.interfaces.manager.IPackerManager;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.runtime.IPacker;

public class PackerManagerImpl implements IPackerManager {

	static final PackerManagerImpl INSTANCE = new PackerManagerImpl();

	private static final Map<String, IPacker> packers = new ConcurrentHashMap<String, IPacker>();

	public static IPackerManager getInstance() {
		return INSTANCE;
	}

	public IPacker getServiceSystemPacker(String serviceId, String systemId) throws LoadException {
		IPacker found = packers.get(serviceId + "/" + systemId);
		if (found == null) {
			throw new LoadException("no packer for " + serviceId + "/" + systemId);
		}
		return found;
	}

	public void addPrePacker(String serviceId, String systemId, ClassLoader loader) throws ClassNotFoundException {
		Class<?> c = Class.forName("com.dc.governance.metadata.impls.runtime." + "Packer_" + serviceId + "_" + systemId, true, loader);
		try {
			packers.put(serviceId + "/" + systemId, (IPacker) c.newInstance());
		} catch (Exception e) {
			throw new ClassNotFoundException(c.getName() + " cannot be created", e);
		}
	}

	public void reGenerateServicePacker(String serviceId, String systemId) throws LoadException, GenerationException, JavaCompilerException {
		throw new GenerationException("packer code generation is not available");
	}

	public IGenerator getPackerGenerator(IMetaNode source, IMetaNode target, String format, String javaFileName) {
		return new IGenerator() {
			public boolean generator() {
				return false;
			}
		};
	}
}
