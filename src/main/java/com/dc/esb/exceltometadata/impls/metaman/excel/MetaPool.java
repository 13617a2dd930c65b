package com.dc.esb.exceltometadata.impls.metaman.excel;

import com.dc.esb.exceltometadata.interfaces.metaman.excel.IColumnMap;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IRecord;
import com.dc.esb.exceltometadata.interfaces.metaman.metaio.IMetaPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The metadata met during one import, in memory, named by their SYS_NODE_NAME column.
 */
class MetaPool implements IMetaPool
{
	/**
	 * Kept in arrival order; appendMeta allows duplicates, so find can return several records for
	 * one name.
	 */
	private List<IRecord> metas = new ArrayList<IRecord>();

	public boolean hasMeta(String metaName)
	{
		// The scene is ignored by find, so null is passed.
		return !find(metaName, null).isEmpty();
	}

	public void appendMeta(IRecord meta)
	{
		metas.add(meta);
	}

	/**
	 * An import hands its files back to the caller; this pool keeps nothing on disk.
	 */
	public void save(String s_tpg_id, String s_tpg_scene, String path_tpg, String job,
			String s_svr_id, String s_svr_scene, String path_svr, String type) throws IOException
	{
		throw new IOException("the import pool does not save metadata files");
	}

	public List<IRecord> list()
	{
		// The live list, not a copy: changes the caller makes show in the pool.
		return metas;
	}

	/**
	 * Records keep no scene, so only the name is matched.
	 */
	public List<IRecord> find(String meta_id, String meta_scene)
	{
		List<IRecord> found = new ArrayList<IRecord>();
		for (IRecord r : metas)
		{
			// A record whose model has no node-name column never matches.
			int idx = r.getRecordModel().indexOf(IColumnMap.NODE_NAME);
			if (idx != -1 && r.getColumn(idx).getValue().equals(meta_id))
			{
				found.add(r);
			}
		}
		return found;
	}
}
