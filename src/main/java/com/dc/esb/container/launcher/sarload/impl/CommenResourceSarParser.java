/*
 * Deploys a project archive's shared resources. parse takes one ProjectReader and copies jars,
 * config, relations and metadata under <installRoot>/projects/<projectID> and
 * <installRoot>/metadata. It then builds and registers a ProjectBootStrap through the project
 * class loader, copies and loads service interface and cast-rule jars, and reads the relations
 * again. Relation XML also feeds the shared SGInterfaceContainer through the static parse and
 * undeploy helpers. The class monitor serializes writes to metadata.xml and the relation file
 * across instances.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.project.ProjectConfigManager;
import com.dc.esb.container.project.interfaces.IBootStrap;
import com.dc.esb.container.sclite.classloader.ClassLoaderFactory;
import com.dc.esb.container.util.file.XMLMergeUtil;
import com.dc.esb.monitor.impls.client.sg.SGInterfaceContainer;
import com.dc.esb.monitor.impls.client.sg.SgInterfaceReflect;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.monitor.impls.util.JarLoadUtils;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.ReadResourceException;
import com.dc.esb.project.bean.Resources;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class CommenResourceSarParser implements ISarParser {

    /**
     * Resolves to <installRoot>/projects once per instance, when the parser is created.
     */
    private String rootPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "projects";
    private static final MyLog log = MyLogHelper.getFactory().getLog(
            CommenResourceSarParser.class);

    @Override
    public void parse(Resources resource, ProjectReader reader) {
        String projectID = reader.getProjectID();
        // Common jars, config, relations and metadata are on disk before the bootstrap class is
        // looked up.
        copyCommLib(reader, projectID);
        copyCommConfig(reader, projectID);
        copyRelation(reader, projectID);
        copyPackUnpackResource(reader, projectID);

        IBootStrap config = null;
        try {
            // Resolves the class by name through the project's own class loader and calls its
            // String constructor with the project ID; setAccessible lets a non-public constructor
            // work too.
            Class cls = ClassLoaderFactory.getProjectClassLoader(projectID).loadClass(
                    "com.dc.esb.container.project.ProjectBootStrap");
            Constructor cons = cls.getDeclaredConstructor(String.class);
            cons.setAccessible(true);
            config = (IBootStrap) cons.newInstance(projectID);
        } catch (ClassNotFoundException e) {
            if (log.isWarnEnabled()) {
                log.warn("此工程没有工程配置,跳过此步");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With a null config, only bootstrapping is skipped; the remaining copy steps still run.
        if (config != null) {
            config.bootStrap();
            ProjectConfigManager.setPorjectConfig(projectID, config);
        }
        // copyRelation runs a second time here, registering every relation entry again and
        // rewriting the relation file.
        copyServiceInterfaces(reader, projectID);
        copyServiceCast(reader, projectID);
        copyRelation(reader, projectID);
    }

    /**
     * Node type 1 copies the XML files of the MdtIN directories, node type 2 those of MdtOUT, and
     * any other type neither. Every metadata dictionary entry is then folded into one
     * metadata.xml, and service definitions are copied beside it. Any exception is printed and
     * skips the later steps.
     */
    private void copyPackUnpackResource(ProjectReader reader, String project) {
        String metadataPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "metadata";
        File metaFile = new File(metadataPath);
        if (!metaFile.exists()) {
            metaFile.mkdirs();
        }
        int nodeType = ESBConfig.getConfig().getNodeType();
        try {
            if (nodeType == 1) {
                copySingleFile(metadataPath, reader.getMdtIN());
            } else if (nodeType == 2) {
                copySingleFile(metadataPath, reader.getMdtOUT());
            }
            Map<String, File> metadatadict = reader.getMetadatadict();
            if (metadatadict != null && !metadatadict.isEmpty()) {
                Set<Entry<String, File>> entrySet = metadatadict.entrySet();
                for (Entry<String, File> entry : entrySet) {
                    // Every entry targets the same file. With entries A and B, A is written raw if
                    // metadata.xml is absent, and B is then merged into it.
                    File file = new File(metadataPath, "metadata.xml");
                    File value = entry.getValue();
                    // Holds the same monitor as save, so concurrent deployments do not interleave
                    // writes to the shared file.
                    synchronized (CommenResourceSarParser.class) {
                        if (!file.exists()) {
                            FileOutputStream writer = new FileOutputStream(file);
                            writer.write(FileUtil.readFile(value.getAbsolutePath()));
                            writer.close();
                        } else {
                            try {
                                // The read only checks that the existing file is well-formed. If
                                // it is not, it is overwritten with this entry and the merge is
                                // skipped.
                                new SAXReader().read(file);
                            } catch (Exception e) {
                                // existing file is not valid XML: overwrite it instead of merging
                                FileOutputStream writer = new FileOutputStream(file);
                                writer.write(FileUtil.readFile(value.getAbsolutePath()));
                                writer.close();
                                continue;
                            }
                            XMLMergeUtil.isMerging(file, new FileInputStream(value));
                        }
                    }
                }
            }

            Map<String, File> serviceDefinition = reader.getServiceDefinition();
            copyFiles(metaFile, serviceDefinition);
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies only the top-level .xml files of each directory in the map, keeping their names. A
	 * non-directory entry gives null from listFiles and is skipped. A null or empty map copies
	 * nothing.
	 */
	private void copySingleFile(String metadataPath,
			Map<String, File> mdtIN) {
		if (mdtIN != null && !mdtIN.isEmpty()) {
				Set<Entry<String, File>> entrySet = mdtIN.entrySet();
				for (Entry<String, File> entry : entrySet) {
					File value = entry.getValue();
					File[] listFiles = value.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.endsWith(".xml");
						}
					});
					if (listFiles != null && listFiles.length>0) {
						for (File file : listFiles) {
							FileUtil.copyFile(file,new File(metadataPath,file.getName()));
						}
					}
				}
		}

	}
		/**
		 * Registers each relation document in SGInterfaceContainer and writes it to
		 * metadata/system_service_relation.xml. The stream truncates the file per entry, so with
		 * several relation files only the last one stays on disk, although all of them stay
		 * registered. A read failure leaves relations null and does nothing.
		 */
		private void copyRelation(ProjectReader reader, String projectID) {
		String relationFile = rootPath + File.separatorChar + projectID ;
		File file1 = new File(relationFile,"metadata");
		if (!file1.exists()) {
			file1.mkdirs();
		}
		String filePath = rootPath + File.separatorChar + projectID + File.separatorChar+"metadata"+File.separatorChar
				+ "system_service_relation.xml";
		File reflectFile = new File(filePath);
		Map<String, File> relations = null;
		try {
			relations = reader.getRelation();
		} catch (ReadResourceException e1) {
			e1.printStackTrace();
		}
		Iterator it;
		if (relations != null) {
			it = relations.entrySet().iterator();
			SAXReader saxReader = new SAXReader();
			try {
				// Turns off external general and parameter entities before any relation file is
				// read. If the parser rejects a feature, the error is printed and reading
				// proceeds.
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			while (it.hasNext()) {
				Entry<String, File> entry = (Entry) it.next();
				try {
					Document doc = saxReader.read(entry.getValue());
					// If a child lacks an attribute, parse throws partway and save is skipped for
					// that document. Children read before it stay registered.
					parse(doc);
					if (!reflectFile.exists()) {
						try {
							reflectFile.createNewFile();
						} catch (IOException e) {

							e.printStackTrace();
						}
					}
					save(doc, new FileOutputStream(reflectFile));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

    /**
     * Builds an SgInterfaceReflect from the serviceid, sysid and interfacetype of each direct
     * child of the root, and adds it under interfaceid. dom4j gives null for a missing attribute,
     * so such a child throws NullPointerException and stops the loop.
     */
    public static void parse(Document doc) {
        SGInterfaceContainer container = SGInterfaceContainer.getInstance();
        Element rootElm = doc.getRootElement();
        Iterator it = rootElm.elementIterator();
        while (it.hasNext()) {
            Element element = (Element) it.next();
            String interfaceID = element.attribute("interfaceid").getText();
            String sysID = element.attribute("sysid").getText();
            String svcID = element.attribute("serviceid").getText();
            String interfaceType = element.attribute("interfacetype").getText();
            SgInterfaceReflect reflectObj = new SgInterfaceReflect(svcID, sysID, interfaceType);
            container.addReflect(reflectObj, interfaceID);
        }
    }

    /**
     * Rebuilds the same reflect object per child and removes it from the container; interfaceid is
     * not read here.
     */
    public static void undeploy(Document doc) {
        SGInterfaceContainer container = SGInterfaceContainer.getInstance();
        Element rootElm = doc.getRootElement();
        Iterator it = rootElm.elementIterator();
        while (it.hasNext()) {
            Element element = (Element) it.next();
            String sysID = element.attribute("sysid").getText();
            String svcID = element.attribute("serviceid").getText();
            String interfaceType = element.attribute("interfacetype").getText();
            SgInterfaceReflect reflectObj = new SgInterfaceReflect(svcID, sysID, interfaceType);
            container.removeReflect(reflectObj);
        }
    }

    /**
     * Writes UTF-8 with newlines and four-space indent.
     */
    public static void save(Document doc, FileOutputStream fileWriter) throws IOException {
        synchronized (CommenResourceSarParser.class) {
            StringWriter strWriter = new StringWriter();
            OutputFormat xmlFormat = new OutputFormat();
            xmlFormat.setEncoding("UTF-8");
            xmlFormat.setNewlines(true);
            xmlFormat.setIndent(true);
            xmlFormat.setIndent("    ");
            XMLWriter xmlWriter = new XMLWriter(fileWriter, xmlFormat);
            xmlWriter.write(doc);
            xmlWriter.close();
        }
    }

    /**
     * Copies cast-rule resources into resource/lib/castRules, then loads that directory for the
     * project, so the load sees this archive's files. A read failure is printed and skips both the
     * copy and the load.
     */
    private void copyServiceCast(ProjectReader reader, String projectID) {
        String interfaceLibPath = rootPath + File.separatorChar + projectID + File.separatorChar + "resource" + File.separatorChar + "lib" + File.separatorChar + "castRules";
        File interfaceLib = new File(interfaceLibPath);
        if (!interfaceLib.exists())
            interfaceLib.mkdirs();
        try {
            Map<String, File> commenJars = reader.getServiceCast();
            copyFiles(interfaceLib, commenJars);
            JarLoadUtils.loadServiceInterface(projectID, interfaceLibPath);
        } catch (ReadResourceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same copy-then-load sequence as copyServiceCast, for the serviceInterfaces directory.
     */
    private void copyServiceInterfaces(ProjectReader reader, String projectID) {
        String interfaceLibPath = rootPath + File.separatorChar + projectID + File.separatorChar + "resource" + File.separatorChar + "lib" + File.separatorChar + "serviceInterfaces";
        File interfaceLib = new File(interfaceLibPath);
        if (!interfaceLib.exists())
            interfaceLib.mkdirs();
        try {
            Map<String, File> commenJars = reader.getServiceInterfaces();
            copyFiles(interfaceLib, commenJars);
            JarLoadUtils.loadServiceInterface(projectID, interfaceLibPath);
        } catch (ReadResourceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses copyCommFiles, so jars already in resource/lib are left as they are.
     */
    private void copyCommLib(ProjectReader reader, String projectID) {
        String commenLibPath = rootPath + File.separatorChar + projectID + File.separatorChar + "resource" + File.separatorChar + "lib";
        File commenLib = new File(commenLibPath);
        if (!commenLib.exists())
            commenLib.mkdirs();
        try {
            Map<String, File> commenJars = reader.getCommonJar();
            copyCommFiles(commenLib, commenJars);

        } catch (ReadResourceException e) {
            e.printStackTrace();
        }
    }

    /**
     * A plain file is copied only when destDir lacks that name; directories always go to
     * copyDirectory. Keys resolving outside destDir are logged and skipped.
     */
    private void copyCommFiles(File destDir, Map<String, File> commenJars) {
        if (commenJars != null) {
            Iterator it = commenJars.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, File> entry = (Entry) it.next();
                String fileName = entry.getKey();
                File sourceFile = entry.getValue();
                if (!isInsideDir(destDir, new File(destDir, fileName))) {
                    log.warn("skip resource outside target directory: " + fileName);
                    continue;
                }
                if (sourceFile.isFile()) {
                    // existing jars are kept, only missing ones are copied
                    File file = new File(destDir, fileName);
                    if (!file.exists()) {
                        FileUtil.copyFile(sourceFile,
                                new File(destDir, fileName));
                    }
                } else {
                    FileUtil.copyDirectory(sourceFile,
                            new File(destDir, fileName));
                }
            }
        }

    }

    /**
     * Uses copyFiles, which, unlike copyCommFiles, copies whether or not the target exists.
     */
    private void copyCommConfig(ProjectReader reader, String projectID) {
        String commenConfigPath = rootPath + File.separatorChar + projectID + File.separatorChar + "resource" + File.separatorChar + "config";
        File commenConfig = new File(commenConfigPath);
        if (!commenConfig.exists())
            commenConfig.mkdirs();
        try {
            Map<String, File> commenJars = reader.getCommonConfig();
            copyFiles(commenConfig, commenJars);
        } catch (ReadResourceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolve "..". With destDir /opt/p/lib, key ../x.jar becomes
     * /opt/p/x.jar and fails. /opt/p/lib2/x also fails, because a separator is appended to the
     * base before the prefix test. An IOException counts as outside.
     */
    private static boolean isInsideDir(File destDir, File target) {
        try {
            String base = destDir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies each entry to destDir under its key, plain files by copyFile and anything else by
     * copyDirectory. A null map copies nothing.
     */
    private void copyFiles(File destDir, Map<String, File> commenJars) {
        if (commenJars != null) {
            Iterator it = commenJars.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, File> entry = (Entry) it.next();
                String fileName = entry.getKey();
                File sourceFile = entry.getValue();
                if (!isInsideDir(destDir, new File(destDir, fileName))) {
                    log.warn("skip resource outside target directory: " + fileName);
                    continue;
                }
                if (sourceFile.isFile()) {
                    FileUtil.copyFile(sourceFile,
                            new File(destDir, fileName));
                } else {
                    FileUtil.copyDirectory(sourceFile,
                            new File(destDir, fileName));
                }
            }
        }

    }
}
