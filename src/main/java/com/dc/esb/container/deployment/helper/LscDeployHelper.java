/*
 * Builds an LscContribution from an uploaded deployment, which is either an unpacked directory or
 * a .jar or .zip archive. Both paths first read EsbDeployInfo.xml into an LscDeployInfo. They then
 * find one .composite file under META-INF/sca-deployables and pass its stream, together with that
 * info, to LscDocHelper.readConfig. The resulting contribution records the location it was read
 * from. A location that is missing, unreadable or of the wrong type surfaces from
 * createContribution as a ManagementException.
 */
package com.dc.esb.container.deployment.helper;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.impl.lsc.LscContribution;
import com.dc.esb.container.deployment.impl.lsc.LscDeployInfo;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * A helper for handling contribution files.
 */
public class LscDeployHelper {
    private static final Pattern pattern_uploadname = Pattern.compile("[a-zA-Z_0-9]+");
    private static final Pattern pattern_version = Pattern
            .compile("[a-zA-Z0-9][a-zA-Z.0-9]*");
    private static MyLog log = MyLogHelper.getFactory().getLog(LscDeployHelper.class);


    /**
     * Deployment descriptor name, expected at the top level of both a directory and an archive.
     */
    private static final String deployFilename = "EsbDeployInfo.xml";

    /**
     * 生成对象
     *
     * @param contributionLocation   The location of contribution file.
     * @return LscContribution
     * @throws ManagementException
     */
    public static LscContribution createContribution(String contributionLocation)
            throws ManagementException {
        File cFile = new File(contributionLocation);
        // Checks run in order: existence first, then directory, then file suffix; the suffix test
        // is case-sensitive, so a file named APP.JAR falls through to the invalid-type error.
        if (!cFile.exists()) // check the deploy file type
            throw new ManagementException("Can not find contribution location: "
                    + contributionLocation);
        else if (cFile.isDirectory()) {
            try {
                return createContributionFromDir(contributionLocation);
            } catch (IOException e) {
                // IOExceptions from the builders, including a missing descriptor or composite, are
                // wrapped so callers see one exception type.
                throw new ManagementException(e);
            }
        } else if (cFile.getName().endsWith(".jar") || cFile.getName().endsWith(".zip")) {
            try {
                return createContributionFromJar(contributionLocation);
            } catch (IOException e) {
                throw new ManagementException(e);
            }
        } else {
            throw new ManagementException(
                    "Invalid contribution type! Only a directory, a jar file or a zip file is supported");
        }
    }

    private static LscContribution createContributionFromDir(String contributionLocation) throws IOException {
        LscContribution result = null;
        InputStream in = null;
        File composite = null;
        //解析部署投产文件
        FileInputStream fis = new FileInputStream(contributionLocation + File.separator + deployFilename);
        // getDeployInfo closes fis itself when it is done reading.
        LscDeployInfo info = LscDocHelper.getDeployInfo(fis);
        //解析composite文件
        File deployableDir = new File(contributionLocation + "/META-INF/sca-deployables");
        if (deployableDir.exists() && deployableDir.isDirectory()) {
            // listFiles gives no guaranteed order, so when there are several .composite files the
            // one chosen depends on the file system; only the first match is read.
            File[] subFiles = deployableDir.listFiles();
            if (subFiles != null && subFiles.length > 0) {
                for (File f : subFiles) {
                    if (f.getName().endsWith(".composite")) {
                        composite = f;
                        break;
                    }
                }
            }
        }
        if (composite == null) {
            throw new IOException("Can not find any composite file in directory: " + contributionLocation
                    + "/META-INF/sca-deployables");
        }
        in = new FileInputStream(composite);
        // readConfig closes the composite stream itself.
        result = LscDocHelper.readConfig(in, info);
        // The location recorded is the directory path passed in.
        result.setDeployLocation(contributionLocation);
        return result;

    }

    private static LscContribution createContributionFromJar(String contributionLocation) throws IOException {
        ZipEntry entry = null;
        InputStream in = null;
        JarFile jarfile = null;
        LscContribution result = null;
        try {
            // Read data from the input stream
            jarfile = new JarFile(contributionLocation);
            // The descriptor must sit at the archive root under exactly this name.
            entry = jarfile.getEntry(deployFilename);
            in = jarfile.getInputStream(entry);
            LscDeployInfo info = LscDocHelper.getDeployInfo(in);
            Enumeration<JarEntry> enums = jarfile.entries();
            while (enums.hasMoreElements()) {
                entry = enums.nextElement();
                // Names are upper-cased and backslashes turned into slashes so the match ignores
                // case and separator style: for example meta-inf\sca-deployables\App.Composite
                // becomes META-INF/SCA-DEPLOYABLES/APP.COMPOSITE and matches both the prefix and
                // the suffix test.
                String itemFilename = entry.getName().toUpperCase();
                itemFilename = itemFilename.replaceAll("\\\\", "/");
                if (itemFilename.endsWith(".composite".toUpperCase()) && itemFilename.startsWith("META-INF/sca-deployables/".toUpperCase())) {
                    InputStream deployableIn = null;
                    deployableIn = jarfile.getInputStream(entry);
                    result = LscDocHelper.readConfig(deployableIn, info);
                    // Stops at the first composite in entry order; any later ones are ignored.
                    if (deployableIn != null) {
                        deployableIn.close();
                        break;
                    }
                }
            }
        } finally {
            if (in != null)
                in.close();
            if (jarfile != null)
                jarfile.close();
        }
        // Checked after the jar is closed; no matching entry leaves result null.
        if (result == null) {
            throw new IOException("Can not find any composite file in jar: " + contributionLocation
                    + "/META-INF/sca-deployables");
        }
        // The archive path itself, not an extracted directory, is recorded as the deploy location.
        result.setDeployLocation(contributionLocation);
        return result;
    }
}
