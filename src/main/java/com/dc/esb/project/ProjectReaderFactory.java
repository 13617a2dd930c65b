package com.dc.esb.project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Opens a deployed project: a folder as it is, or a sar (zip) file unpacked beside it into a
 * folder of the same name without the extension.
 */
public class ProjectReaderFactory {

    public static ProjectReader getProjectReader(File file) throws ReadResourceException {
        if (file.isDirectory()) {
            return new ProjectReader(file);
        }
        if (!file.isFile()) {
            throw new ReadResourceException("project not found: " + file);
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        File dir = new File(file.getParentFile(), dot > 0 ? name.substring(0, dot) : name + "_sar");
        try {
            unzip(file, dir);
        } catch (IOException e) {
            throw new ReadResourceException("can not unpack " + file, e);
        }
        return new ProjectReader(dir);
    }

    private static void unzip(File file, File dir) throws IOException {
        ZipFile zip = new ZipFile(file);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            String base = dir.getCanonicalPath();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                String path = target.getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
    }
}
