/*
 * Builds a packed reply holding metadata for one service or for many. invoke decodes the body as
 * UTF-8 and, when a single-load header is present, treats it as one service id; otherwise it
 * queries metadata_manager for ids with no description. Each id goes to loadSingle, which appends
 * one struct with the main WSDL and its extra documents to a shared Array. A failure for one id is
 * logged and the rest continue. The filled array is packed under "serviceMetas" through
 * NewConvertUtil.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.metadata.manager.MetadataEntity;
import com.dc.esb.monitor.impls.metadata.model.CompositeMetadataElement;
import com.dc.esb.monitor.impls.metadata.parse.FixMetadataParse;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServiceMetadatasInvoker implements ICompInvoker
{
	private final MyLog log = MyLogHelper.getFactory().getLog(
			ServiceMetadatasInvoker.class);

	@Override
	public byte[] invoke(byte[] body, java.util.Properties headers)
			throws AdminServiceException
	{

		CompositeData cd = new CompositeData();
		Array array = new Array();
		List<String> metadatas = new ArrayList<String>();
		try
		{
			// Either header selects single mode; only presence is checked, not the value.
			if (headers.getProperty("MXSD_LOAD_SINGLE") != null
					|| headers.getProperty("MXSD_CB_LOAD_SINGLE") != null)
			{
				metadatas.add(new String(body, "utf-8"));
			} else
			{
				// The decoded body is passed in, but the list comes only from the database query.
				metadatas = getServiceMetadataList(new String(body, "utf-8"));
			}
		} catch (UnsupportedEncodingException e)
		{
			// On an encoding failure nothing is added, so the loop below does nothing and an empty
			// "serviceMetas" array is returned.
			if (log.isErrorEnabled())
			{
				log.error(e, e);
			}
		}
		for (String tran : metadatas)
		{
			// Catching Throwable means even unchecked errors for one id are logged and skipped, so
			// the others still reach the reply.
			try
			{
				loadSingle(tran, array);
			} catch (Throwable th)
			{
				if (log.isErrorEnabled())
					log.error("\u5143\u6570\u636e\u52a0\u8f7d\u5f02\u5e38:" + th.getMessage(), th);
			}
		}
		cd.addArray("serviceMetas", array);
		return new NewConvertUtil().pack(cd);
	}

	/**
	 * Returns service ids whose description is null or blank after trim; rows with text are
	 * skipped. DISTINCT applies to the id and description pair, so rows (A, null), (A, "") and (B,
	 * "x") yield [A, A]. On a database error the list gathered so far, usually empty, is returned.
	 */
	private List<String> getServiceMetadataList(String string)
	{
		String sql = "select  distinct(service_id) ,description from metadata_manager";
		List<String> list = new ArrayList<String>();
		try
		{
			List<Map<String, String>> rest = DBProcessHelper.doQuery(sql, null);
			for (Map<String, String> item : rest)
			{
				if (item.get("description") == null
						|| item.get("description").trim().equals(""))
				{
					list.add(item.get("service_id"));
				}
			}
		} catch (DBException e)
		{
			if (log.isErrorEnabled())
			{
				log.error(e, e);
			}
		}
		return list;
	}

	/**
	 * Returns the text after the last dot: "main.wsdl" gives "wsdl". With no dot, lastIndexOf
	 * gives -1, so the whole name is returned.
	 */
	public static String getFileFix(String fileName)
	{
		return fileName.substring(fileName.lastIndexOf(".") + 1);
	}

	/**
	 * Appends one struct for the service to the caller's array. A null or empty main element map
	 * means nothing is appended at all. The struct holds the service id, the main WSDL name and
	 * URL-encoded content, an optional operation name, and "extendsArray" with instance elements
	 * first, then imported files.
	 */
	public void loadSingle(String serviceid, Array array)
	{
		CompositeMetadataElement der = MetadataEntity.getInstanc().getEntity(
				serviceid);
		IMetadataElement[] elements = der.getElements();
		Map<String, String> importElement = der.getImportElement();
		Map<String, String> mainElement = der.getMainElement();
		String operationName = der.getOperation();
		if (mainElement == null || mainElement.isEmpty())
		{
			if (log.isDebugEnabled())
			{
				log.debug("Metadata is null[" + serviceid + "]");
			}
			return;
		}
		if (importElement == null)
		{

			if (log.isDebugEnabled())
			{
				log.debug("import [0]");
			}
		}
		Iterator<String> keys = mainElement.keySet().iterator();
		CompositeData cd = new CompositeData();
		// mainElement is non-empty here, so this always holds; only its first key is used as the
		// main WSDL, and any further entries are ignored.
		if (keys.hasNext())
		{
			Field idField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			idField.setValue(serviceid);

			Field mainWsdlNameField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			String key = keys.next();
			mainWsdlNameField.setValue(key);

			String content = mainElement.get(key);
			Field metadataContentField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			try
			{
				// If encoding fails the raw content is kept and the error logged.
				content = URLEncoder.encode(content, "utf8");
			} catch (UnsupportedEncodingException e)
			{
				if (log.isErrorEnabled())
				{
					log.error("serviceid:" + serviceid, e);
				}
			}
			metadataContentField.setValue(content);
			
			//服务操作名称
			if(operationName != null && !"".equals(operationName)){
				Field opField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				opField.setValue(operationName);
				cd.addField("operationName", opField);
			}
			
			cd.addField("serviceid", idField);
			cd.addField("mainWsdlFileName", mainWsdlNameField);
			cd.addField("mainWsdlContent", metadataContentField);

		}

		Array extendsArray = new Array();
		if (elements != null && elements.length > 0)
		{
			FixMetadataParse parse = new FixMetadataParse();
			int len = elements.length;
			for (int i = 0; i < len; i++)
			{
				CompositeData extRq = new CompositeData();
				String key = elements[i].getName();
				String content = (String) parse.conversion(elements[i]);
				try
				{
					content = URLEncoder.encode(content, "utf8");
				} catch (Throwable th)
				{
					if (log.isErrorEnabled())
					{
						log.error("[instance]Serviceid:" + serviceid
								+ " \tItem:" + key, th);
					}
				}

				Field fnField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				Field contentField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				Field typeField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				fnField.setValue(key);
				typeField.setValue(elements[i].getType());
				contentField.setValue(content);
				extRq.addField("importedFileName", fnField);
				extRq.addField("importedContent", contentField);
				extRq.addField("instanceType", typeField);

				extendsArray.addStruct(extRq);
			}

		}
		if (importElement != null && !importElement.isEmpty())
		{
			Iterator<String> impkeys = importElement.keySet().iterator();
			while (impkeys.hasNext())
			{
				String key = impkeys.next();
				// Imports with a null value are skipped and add no entry.
				if (importElement.get(key) == null)
					continue;

				CompositeData extRq = new CompositeData();

				String content = importElement.get(key);
				try
				{
					content = URLEncoder.encode(content, "utf8");
				} catch (UnsupportedEncodingException e)
				{
					if (log.isErrorEnabled())
					{
						log.error("[imported]Serviceid:" + serviceid, e);
					}
				}
				Field fnField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				Field contentField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				fnField.setValue(key);
				contentField.setValue(content);
				extRq.addField("importedFileName", fnField);
				extRq.addField("importedContent", contentField);
				extendsArray.addStruct(extRq);

			}

		}

		// extendsArray is added even when empty, so receivers always find the key.
		cd.addArray("extendsArray", extendsArray);
		array.addStruct(cd);
	}

	/**
	 * True when the element's data type is "xml", ignoring case.
	 */
	private boolean isInstance(IMetadataElement metadataElement)
	{
		return "xml".equalsIgnoreCase(metadataElement.getDataType());
	}

}
