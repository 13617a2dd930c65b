/*
 * Builds a navigation tree from the directory `root` under the working directory: each
 * subdirectory becomes a folder node and each file a process-definition leaf filled with fixed
 * placeholder values. The recursive helper adds children to the node passed in, and the public
 * method returns a one-element list holding the root node.
 */
package com.zalneno.dcflexwork.offline;

import com.zalneno.dcflexwork.offline.engineInfo.ProcessDefinitionInfoPotence;
import com.zalneno.dcflexwork.offline.engineInfo.TreeDataInfoPotence;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class TreeGenerate {

	public static Collection generateTree() {
		String root = "root";
		File file = new File(root);
		
		/**生成根节点对象*/
		TreeDataInfoPotence treeRoot = new TreeDataInfoPotence();
		treeRoot.setID(file.getPath());/**ID*/
		treeRoot.setName(file.getName());/**名称*/
		// Every folder node, nested ones included, gets type 50 and depth 0.
		treeRoot.setType(50);/**类型:会当作根节点处理*/
		treeRoot.setDepth(0);/**层次*/
		treeRoot.setForSubGroup(1);
		treeRoot.setForDefinition(1);
		treeRoot.setIsValid(1);
		
		generateTree(treeRoot, file);
		ArrayList list = new ArrayList();
		list.add(treeRoot);
		return list;
	}
	
	private static void generateTree(TreeDataInfoPotence node, File file) {
		File f = new File("temp");
		String aaa = f.getParent();
		// `listFiles` returns null when the path is not a readable directory, so a missing `root`
		// gives a root node with no children.
		File[] fn = file.listFiles();
		if(fn == null || fn.length == 0)
			return;
		// Children are added in the order `listFiles` returns them, which the platform does not
		// fix.
		for(int i = 0; i < fn.length; i++){

			File tempFile = fn[i];
			if(tempFile.isDirectory()){
				TreeDataInfoPotence treeRoot = new TreeDataInfoPotence();
				treeRoot.setID(tempFile.getPath());/**ID*/
				treeRoot.setName(tempFile.getName());/**名称*/
				treeRoot.setType(50);/**类型:会当作根节点处理*/
				treeRoot.setDepth(0);/**层次*/
				treeRoot.setForSubGroup(1);
				treeRoot.setForDefinition(1);
				treeRoot.setIsValid(1);
				
				
				node.addNext(treeRoot);
				generateTree(treeRoot, tempFile);
			}else{
				ProcessDefinitionInfoPotence proc = new ProcessDefinitionInfoPotence();
				proc.setAuthor("00000000000"); /**流程作者*/
				proc.setAuthororgid("00000000000"); /**单位ID*/
				proc.setCarlanderID("carlanderID"); /**日历ID*/
				String name = tempFile.getName();
				// A three-letter file extension, dot included, is cut from the name; other names are
				// kept whole.
				int end = name.length() >= 4 && name.charAt(name.length() - 4) == '.' ? name.length() - 4 : name.length();
				proc.setPdName(name.substring(0,end)); /**名称*/
				// The file path serves as the definition's ID, so it stays unique within one tree.
				proc.setID(tempFile.getPath());
				proc.setCondition("0"); /**启动条件*/
				proc.setPriority(1); /**优先级*/
				proc.setState(0L); /**流程状态*/
				proc.setVersion("0");
				node.addNext(proc);
			}
		}
	}
	
	public static void main(String[] args) {
		// The returned tree is discarded; running this only walks the directory.
		generateTree();
	}

}
