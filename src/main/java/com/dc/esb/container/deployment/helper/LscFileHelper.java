/*
 * Wraps Apache Ant's Delete, Copy and Expand tasks to remove, copy and unpack deployment files,
 * giving each task a fresh Project before it runs. Before unpacking, every archive entry is
 * resolved against the target directory, and the whole extraction is refused if any entry would
 * land outside it. Also writes uploaded archive bytes to a new file and registers a file or a
 * whole directory tree for deletion when the JVM exits.
 */
package com.dc.esb.container.deployment.helper;

import com.dc.esb.container.ManagementException;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * File operations.
 */
public class LscFileHelper {

  /**
   * @param filepath
   */
  public static void deleteFile(String filepath) {
    // Null paths and paths that do not exist are ignored; a directory is removed together with its
    // contents.
    if (filepath == null)
      return;
    File file = new File(filepath);
    Delete delete = new Delete();
    delete.setProject(new Project());
    if (file.exists()) {
    	if (file.isDirectory()) {
    		delete.setDir(file);
    	} else {
    		delete.setFile(file);
    	}
    	delete.execute();
    }
  }

  /**
   *
   * To copy the file.
   *
   * @param srcPath        source file path.
   * @param targetPath     target file path.
   */
  public static void copyFile(String srcPath, String targetPath) {
    File src = new File(srcPath);
    File dec = new File(targetPath);
    Project p = new Project();
    Copy copy = new Copy();
    // Existing targets are overwritten.
    copy.setOverwrite(true);
    copy.setProject(p);
    // A single file is copied to the exact target path; for a directory, its contents are copied
    // into the target directory.
    if (!src.isDirectory()) {
      copy.setFile(src);
      copy.setTofile(dec);
    } else {
      copy.setTodir(dec);
      FileSet fs = new FileSet();
      fs.setDir(src);
      fs.setupDirectoryScanner(new DirectoryScanner(), p);
      copy.addFileset(fs);
    }

    copy.execute();
  }

  /**
   *
   * Extract contribution file to home directory.
   *
   * @param jarPath        jar file path.
   * @param targetPath     target directory path.
   */
  public static void extract(String jarPath, String targetPath) {
    Expand unzip = new Expand();
    File targetFile = new File(targetPath);
    // The target directory is created even when the archive is missing; in that case nothing else
    // happens.
    targetFile.mkdirs();
    File jarFile = new File(jarPath);
    if(jarFile.exists()){
      // The check runs before Expand, so an archive with an escaping entry leaves nothing
      // extracted.
      checkEntries(jarFile, targetFile);
      unzip.setProject(new Project());
      unzip.setDest(targetFile);
      unzip.setSrc(jarFile);
      unzip.execute();
    }
  }

  private static void checkEntries(File jarFile, File targetFile) {
    ZipFile zip = null;
    try {
      // A separator is appended to both sides so that a sibling such as /out2 does not pass as
      // inside /out. With base /out/, entry ../x resolves to /x/ and is rejected, while entry a/b
      // gives /out/a/b/ and passes.
      String base = targetFile.getCanonicalPath() + File.separator;
      // Entry names are decoded as UTF-8.
      zip = new ZipFile(jarFile, "UTF8");
      Enumeration<?> entries = zip.getEntries();
      while (entries.hasMoreElements()) {
        String name = ((ZipEntry) entries.nextElement()).getName();
        String path = new File(targetFile, name).getCanonicalPath() + File.separator;
        if (!path.startsWith(base)) {
          throw new BuildException("Archive entry " + name + " is outside of " + targetFile);
        }
      }
    } catch (IOException e) {
      // I/O errors are rethrown as BuildException, the same type as a rejected entry.
      throw new BuildException(e);
    } finally {
      if (zip != null) {
        try {
          zip.close();
        } catch (IOException e) {
          // IGNORE
        }
      }
    }
  }

  /**
   * To save jar files into local file system for Upload Servlet.
   *
   * @param bytes       File content.
   * @param filepath    File path.
   * @throws ManagementException if the file already exists or cannot be written
   */

  public void saveJarFile(byte[] bytes, String filepath)
      throws ManagementException {
    	String fileHome = ESBConfig.getConfig().getProperty("deploy.home");
    	File file = null;
    	if (fileHome == null || "".equals(fileHome)) {
    		fileHome = ESBConfig.getConfig().getInstallRoot()
    		+ File.separator + "upload";
    	}
    	FileOutputStream fos = null;
	    try {
	      file = new File(filepath);
	      // Never overwrites: an existing path raises ManagementException, and IOExceptions during
	      // writing are wrapped in the same type.
	      if (file.exists()) {
	    	 throw new ManagementException("Deployment file already exists, " +
	    			 "filepath = " + filepath);
	      } else {
	    	 fos = new FileOutputStream(file);
	         fos.write(bytes);
	         fos.flush();
	      }
	    } catch (IOException e) {
	      throw new ManagementException(e);
	    } finally {
	      if (fos != null){
	        try {
				fos.close();
			} catch (IOException e) {
				// IGNORE
			}
	      }
	    }
	  }

	  public static void deleteFileOnExit(File file) {
	    if (!file.exists()) {
	      return;
	    }

	    // File.deleteOnExit deletes in reverse order of registration, so registering the directory
	    // before its children lets the children go first and the then-empty directory last.
	    if (file.isDirectory()) {
	      file.deleteOnExit();
	      File[] listFiles = file.listFiles();
	      for (File f : listFiles) {
	        deleteFileOnExit(f);
	      }
	    } else {
	      file.deleteOnExit();
	    }

	  }
}
