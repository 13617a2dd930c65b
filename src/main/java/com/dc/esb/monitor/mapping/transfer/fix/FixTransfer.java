package com.dc.esb.monitor.mapping.transfer.fix;

import com.dc.esb.monitor.mapping.transfer.MetaDataMerger;
import com.dc.esb.monitor.mapping.transfer.MetaDataParser;

import java.io.StringReader;

/**
 * The mapping configuration between a fixed-format (type="fix") request or response and its
 * counterpart: the fields of the same metadata id are paired, as for any other message; the fixed
 * layout itself (offsets, lengths) is the packer's and not part of the mapping.
 */
public class FixTransfer {

	public String parse(String source, String target) throws Exception {
		MetaDataParser srcParser = new MetaDataParser();
		MetaDataParser tgtParser = new MetaDataParser();
		// Both sides are parsed before merging. A failure in either one throws out of parse, and
		// nothing is merged.
		srcParser.parse(new StringReader(source));
		tgtParser.parse(new StringReader(target));
		// Source first, target second; swapping them reverses the direction of the mapping.
		return MetaDataMerger.merge(srcParser, tgtParser);
	}
}
