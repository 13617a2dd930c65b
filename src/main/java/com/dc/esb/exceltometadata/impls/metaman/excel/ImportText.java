package com.dc.esb.exceltometadata.impls.metaman.excel;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Imports a service's fields pasted from the Excel sheet as tab-separated text (the layout that
 * TextStructReader reads) and generates metadata.xml with the service and provider struct files.
 */
public class ImportText
{
	public ArrayList<AllMetaData> getMetaData(String text, String groupName, String in_or_out,
			String channel, String serviceName, String core, String encoding, String SDOType)
	{
		try
		{
			TextStructReader reader = new TextStructReader();
			// The text is turned into bytes in the given encoding and read back with that same
			// one, so no characters shift.
			reader.read(new ByteArrayInputStream(text.getBytes(encoding)), encoding);
			MetaDataGenerator generator = new MetaDataGenerator(new MetaPool(), new ColumnMap());
			return generator.genMetaData(reader.getTradeStruct(), reader.getServiceStruct(),
					groupName, in_or_out, channel, serviceName, core, SDOType);
		}
		catch (Exception e)
		{
			// Any failure, including a null text or an unknown encoding, becomes an unchecked
			// error that keeps its cause.
			throw new IllegalArgumentException("metadata import failed: " + e.getMessage(), e);
		}
	}
}
