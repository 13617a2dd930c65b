/*
 * Parses a tab-separated export into a trade Struct and a service Struct. read drives the steps in
 * a fixed order: readStructs takes each side's ID and scene from the first two lines, the third
 * line is skipped, and readModel splits the fourth line into each side's column names. Each later
 * line is cut at its sixth tab into a trade part and a service part. Marker rows choose the
 * section, and each data row is added to both structs under input, output or error, together with
 * that side's model.
 */
package com.dc.esb.exceltometadata.impls.metaman.excel;

import com.dc.esb.exceltometadata.interfaces.metaman.excel.ErrorStructException;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IStruct;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IStructReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class TextStructReader implements IStructReader {

	public static final String COLUMN_SPER = "\t";

	/**
	 * Built by readStructs, so both getters return null until read has run.
	 */
	private Struct tradeStruct;
	private Struct serviceStruct;
	/**
	 * Column names for each side, taken from the fourth line and passed along with every row added
	 * to the structs.
	 */
	private List<String> tradeModel;
	private List<String> serviceModel;

	public IStruct getServiceStruct() {
		return serviceStruct;
	}

	public IStruct getTradeStruct() {
		return tradeStruct;
	}

	public void read(InputStream in, String encode) throws IOException,
			ErrorStructException {
		InputStreamReader rin = new InputStreamReader(in, encode);
		BufferedReader reader = new BufferedReader(rin);
		// 读取前两行结构名称
		readStructs(reader);
		// 读取一行字段元数据
		reader.readLine();
		String line = reader.readLine();
		// 读取Model定义
		readModel(line);
		String id;
		int idx;
		// Starts at 0, which equals IStruct.TYPE_INPUT, so data rows that come before any marker
		// row are stored as input.
		int type = 0;
		// 读取原始数据行
		while ((line = reader.readLine()) != null) {
			// The first quote on the line is removed; if the closing quote is on the same line it
			// is removed too, otherwise the following lines are appended until one contains a quote.
			idx = line.indexOf('\"');
			if (idx != -1) {
				line = line.substring(0, idx) + line.substring(idx + 1);
				idx = line.indexOf('\"', idx);
				if (idx != -1)
					line = line.substring(0, idx) + line.substring(idx + 1);
				// 引号内的内容跨行时，合并到结束引号所在的行
				while (idx == -1) {
					id = reader.readLine();
					idx = id.indexOf('\"');
					if (idx != -1) {
						// A continuation line that is only the quote adds nothing; otherwise the
						// text on both sides of its first quote is appended.
						if (id.length() != 1)
							line = line + id.substring(0, idx) + id.substring(idx + 1);
						break;
					} else
						line = line + id;
				}
			}
			// 设置标志
			if (line.startsWith("输入")) {
				// Marker rows start with the same words as IStruct.STRING_INPUT, STRING_OUTPUT and
				// STRING_ERROR; they only switch the section and are never stored.
				type = IStruct.TYPE_INPUT;
				continue;
			} else if (line.startsWith("输出")) {
				type = IStruct.TYPE_OUTPUT;
				continue;
			} else if (line.startsWith("错误")) {
				type = IStruct.TYPE_ERROR;
				continue;
			}
			// 找到第6个列分隔符
			idx = -1;
			// Six passes leave idx on the sixth tab, so for cells a to g the trade part holds a to
			// f and the service part holds g.
			for (int i = 0; i <= 5; i++) {
				idx = line.indexOf(COLUMN_SPER, idx + 1);
			}
			String trade = line.substring(0, idx);
			String service = line.substring(idx + 1);
			// 设定二个结构的交易、服务字段的原始数据
			switch (type) {
			case IStruct.TYPE_INPUT:
				tradeStruct.addInput(tradeModel, createARecord(trade));
				serviceStruct.addInput(serviceModel, createARecord(service));
				break;
			case IStruct.TYPE_OUTPUT:
				tradeStruct.addOutput(tradeModel, createARecord(trade));
				serviceStruct.addOutput(serviceModel, createARecord(service));
				break;
			case IStruct.TYPE_ERROR:
				tradeStruct.addError(tradeModel, createARecord(trade));
				serviceStruct.addError(serviceModel, createARecord(service));
				break;
			default:
				break;
			}
		}
	}

	private void readModel(String line) {
		int idx = -1;
		for (int i = 0; i <= 5; i++) {
			idx = line.indexOf("\t", idx + 1);
		}
		String trade = line.substring(0, idx);
		String service = line.substring(idx + 1);
		tradeModel = createARecord(trade);
		serviceModel = createARecord(service);
	}

	/**
	 * Empty fields are kept, so an empty cell between two tabs keeps the later columns in
	 * place.
	 */
	private List<String> createARecord(String line) {
		// The -1 limit also keeps trailing empty cells: a followed by two tabs gives three cells,
		// a and two empty strings, and each cell is then trimmed.
		String[] cols = line.split(COLUMN_SPER, -1);
		String col = null;
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < cols.length; i++) {
			col = cols[i].trim();
			list.add(col);
		}
		return list;
	}

	private void readStructs(BufferedReader reader) throws IOException {
		// 读取第一行
		String line = reader.readLine();
		// 取第6个分隔符
		int idx = -1;
		for (int i = 0; i <= 5; i++) {
			idx = line.indexOf(COLUMN_SPER, idx + 1);
		}
		// 取得交易结构与服务结构的id
		String trade = line.substring(0, idx);
		String service = line.substring(idx + 1);
		// 再读取一行
		line = reader.readLine();
		idx = -1;
		for (int i = 0; i <= 5; i++) {
			idx = line.indexOf(COLUMN_SPER, idx + 1);
		}
		// 取得交易、服务名称
		String trade_scene = line.substring(0, idx).trim();
		String service_scene = line.substring(idx + 1).trim();
		// Each side's ID and scene are the second cell (index 1) of its part of the first and
		// second lines.
		tradeStruct = new Struct(createARecord(trade).get(1), createARecord(
				trade_scene).get(1));
		serviceStruct = new Struct(createARecord(service).get(1), createARecord(
				service_scene).get(1));
	}
}
