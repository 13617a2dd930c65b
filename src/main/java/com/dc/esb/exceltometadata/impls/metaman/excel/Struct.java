/*
 * Holds one service or provider definition: an id, a scene text and three ordered lists of row
 * records for input, output and error. The add methods wrap column values in Record objects. The
 * getters return the live lists, so column types set on these records later are seen by every
 * reader.
 */
package com.dc.esb.exceltometadata.impls.metaman.excel;

import com.dc.esb.exceltometadata.interfaces.metaman.excel.IRecord;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IStruct;

import java.util.ArrayList;
import java.util.List;

class Struct implements IStruct
{
	private List<IRecord> inputs = new ArrayList<IRecord>();
	private List<IRecord> outputs = new ArrayList<IRecord>();
	private List<IRecord> errors = new ArrayList<IRecord>();
	private String id;
	private String scene;
	
	/**
	 * The id and scene may contain a colon-separated pair, which MetaDataGenerator splits.
	 */
	Struct(String id, String scene)
	{
		this.id = id;
		this.scene = scene;
	}
	void addInput(List<String> recordModel, List<String> cols)
	{
		// Each call appends one row; order of calls is the row order used when pairing service and
		// provider rows.
		inputs.add(new Record(recordModel, cols));
	}
	
	void addOutput(List<String> recordModel, List<String> cols)
	{
		outputs.add(new Record(recordModel, cols));
	}
	
	void addError(List<String> recordModel, List<String> cols)
	{
		errors.add(new Record(recordModel, cols));
	}
	
	public List<IRecord> getError()
	{
		return errors;
	}

	public String getID()
	{
		return id;
	}

	public List<IRecord> getInput()
	{
		return inputs;
	}

	public List<IRecord> getOutput()
	{
		return outputs;
	}

	public String getScene()
	{
		return scene;
	}
}
