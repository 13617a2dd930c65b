package com.dc.esb.monitor.impls.metadata.parse;

import com.dc.esb.monitor.interfaces.metadata.parse.IMetadataParse;
import com.dc.esb.monitor.interfaces.metadata.parse.IParseFactory;

/**
 * Hands out a new parser for a parser class name. The importers name their parser with a package
 * of their own ("com.dc.esb.impls.metadata.parse.XSDMetadataParse"), so the simple class name
 * picks the parser of this package.
 */
public class ParseFactory implements IParseFactory {

	private static final ParseFactory instance = new ParseFactory();

	public static ParseFactory getInstance() {
		return instance;
	}

	/**
	 * Everything after the last dot is taken, and a name without a dot is used whole. A null name
	 * throws NullPointerException before the try.
	 */
	public IMetadataParse getParseFactory(String exampleType) {
		String simpleName = exampleType.substring(exampleType.lastIndexOf('.') + 1);
		try {
			return (IMetadataParse) Class.forName(ParseFactory.class.getPackage().getName() + "." + simpleName)
					.newInstance();
		} catch (Exception e) {
			// An unknown class, one without a public no-argument constructor, or one that is not
			// an IMetadataParse all end here as the same exception.
			throw new IllegalArgumentException("no metadata parser " + exampleType, e);
		}
	}
}
