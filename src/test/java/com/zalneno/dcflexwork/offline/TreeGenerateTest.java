package com.zalneno.dcflexwork.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import com.zalneno.dcflexwork.offline.engineInfo.ProcessDefinitionInfoPotence;
import com.zalneno.dcflexwork.offline.engineInfo.TreeDataInfoPotence;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;

import org.junit.Test;

/**
 * The offline tree: the folder "root" under the working directory, where the designer saves its
 * definitions, becomes a tree of groups (folders) and definitions (files named after them).
 */
public class TreeGenerateTest {

	/**
	 * Children go first, since a folder must be empty to delete. listFiles gives null for a plain
	 * file.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	@Test
	public void foldersAndDefinitionFilesBecomeTree() throws Exception {
		// generateTree always reads "root" under the working directory. The test is skipped if
		// that exists, so a real folder is neither read nor deleted.
		File root = new File("root");
		assumeFalse(root.exists());
		try {
			File group = new File(root, "orders");
			group.mkdirs();
			// An empty file is enough: its name without ".xml" becomes the definition's name and
			// its path the ID.
			new FileOutputStream(new File(group, "order.xml")).close();

			Collection tree = TreeGenerate.generateTree();
			assertEquals(1, tree.size());
			TreeDataInfoPotence top = (TreeDataInfoPotence) tree.iterator().next();
			assertEquals("root", top.getName());
			assertEquals(1, top.getNext().size());
			TreeDataInfoPotence folder = (TreeDataInfoPotence) top.getNext(0);
			assertEquals("orders", folder.getName());
			assertEquals(50, folder.getType());
			ProcessDefinitionInfoPotence def = (ProcessDefinitionInfoPotence) folder.getNext().iterator().next();
			assertEquals("order", def.getPdName());
			assertEquals(new File(group, "order.xml").getPath(), def.getID());
		} finally {
			// Deleted even when an assert fails, so later runs do not find a "root" folder.
			delete(root);
		}
	}
}
