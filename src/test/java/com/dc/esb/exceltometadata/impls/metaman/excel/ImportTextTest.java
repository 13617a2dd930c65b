package com.dc.esb.exceltometadata.impls.metaman.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The Excel-to-metadata import as the console's metadata transformer calls it: a sheet pasted as
 * tab-separated text (six provider columns, then the service's; the ids, the scenes, a skipped
 * line, the column heads, then the 输入/输出 sections) becomes metadata.xml, the service struct and
 * the provider's two FIX structs.
 */
public class ImportTextTest {
	private static final String SHEET = "交易码\tT001:开户交易\t-\t-\t-\t-\t服务码\tS001:开户服务\n"
			+ "交易场景\t01:柜面开户\t-\t-\t-\t-\t服务场景\t01:开户\n"
			+ "字段元数据\n"
			+ "SYS_NODE_NAME\tname_cn\tdatatype\tlength\trequired\tremark\tSYS_NODE_NAME\tdatatype\tname_cn\trequired\tremark\n"
			+ "输入\n"
			+ "CustName\t客户名\tstring\t60\t★\t无\tCustomerName\tstring(60)\t客户名称\t★\t无\n"
			+ "Amount\t金额\tdouble\t(12,2)\t★\t无\tAmt\tdouble(12,2)\t金额\t★\t无\n"
			+ "输出\n"
			+ "RetCode\t返回码\tstring\t6\t★\t无\tReturnCode\tstring(6)\t返回码\t★\t无\n";

	@Test
	public void aSheetBecomesMetadataAndStructFiles() {
		List<AllMetaData> files = new ImportText().getMetaData(SHEET, "grp", "in", "CH1", "S001", "CORE", "UTF-8", "XML");
		assertEquals("[metadata.xml, service_S001.xml, channel_CH1_service_S001.xml, service_S001_system_CH1.xml]", names(files));
		String meta = files.get(0).getFileContent();
		assertTrue(meta, meta.contains("<Amt type=\"double\" length=\"12\" scale=\"2\" groupname=\"grp\"/>"));
		assertTrue(meta, meta.contains("<CustName type=\"string\" length=\"60\" groupname=\"grp\"/>"));
		String service = files.get(1).getFileContent();
		assertTrue(service, service.matches("(?s).*<request>\\s*<CustomerName  metadataid=\"CustomerName\"/>\\s*<Amt  metadataid=\"Amt\"/>\\s*</request>"
				+ "\\s*<response>\\s*<ReturnCode  metadataid=\"ReturnCode\"/>\\s*</response>.*"));
		// The provider's fields carry the service field each one maps to, row by row.
		String request = files.get(2).getFileContent();
		assertTrue(request, request.contains("<fixmap disc=\"String\" length=\"72\">"));
		assertTrue(request, request.contains("<CustName length=\"60\" required=\"true\"") && request.contains("metadataid=\"CustomerName\"/>"));
		assertTrue(files.get(3).getFileContent(), files.get(3).getFileContent().contains("metadataid=\"ReturnCode\"/>"));

		// The consumer side names the provider's files after the system, not the channel.
		assertEquals("[metadata.xml, service_S001.xml, service_S001_system_CORE.xml, channel_CORE_service_S001.xml]",
				names(new ImportText().getMetaData(SHEET, "grp", "out", "CH1", "S001", "CORE", "UTF-8", "XML")));
	}

	/** An empty cell and a cell in quotes on one line keep the row's columns and the rows after it. */
	@Test
	public void anEmptyCellAndAQuotedCellKeepTheColumns() {
		String sheet = SHEET.replace("CustName\t客户名\tstring\t60\t★\t无", "CustName\t\tstring\t60\t★\t\"无\"");
		List<AllMetaData> files = new ImportText().getMetaData(sheet, "grp", "in", "CH1", "S001", "CORE", "UTF-8", "XML");
		String request = files.get(2).getFileContent();
		assertTrue(request, request.contains("<CustName length=\"60\" required=\"true\"") && request.contains("metadataid=\"Amt\"/>"));
		assertTrue(files.get(3).getFileContent(), files.get(3).getFileContent().contains("metadataid=\"ReturnCode\"/>"));
	}

	private static String names(List<AllMetaData> files) {
		List<String> names = new ArrayList<String>();
		for (AllMetaData f : files) {
			names.add(f.getFileName());
		}
		return names.toString();
	}
}
