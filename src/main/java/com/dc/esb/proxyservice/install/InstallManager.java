/*
 * Creates Installer objects by reflection, taking their class names from proxy/install.properties
 * under the ESB install root. Each getter reads the file only while its own cached class name is
 * still null, then keeps the property value in a static field. It builds a new instance on every
 * call with the no-argument constructor. A failure while reading or instantiating is printed and
 * the getter returns null, so callers must check the result.
 */
package com.dc.esb.proxyservice.install;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class InstallManager {

	public static final String installer = "installer";
    public static final String otherInstaller = "otherInstaller";
    /**
     * Cached class name for the "installer" key; it stays null after a failed read, so the next
     * call reads the file again.
     */
    private static String className = null;
    private static String otherClassName = null;

    public static Installer getInstaller() {
        if (className == null) {
            Properties p = new Properties();
            try {
                String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "proxy" + File.separator + "install.properties";

                FileInputStream fis = new FileInputStream(path);
                p.load(fis);
                fis.close();
                className = p.getProperty(installer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Only the class name is cached, not the object, so each call returns a fresh
            // Installer.
            return (Installer) Class.forName(className).newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same flow as getInstaller but for the "otherInstaller" key, with its own cache, so the two
     * names are loaded separately from the same file.
     */
    public static Installer getOtherInstaller() {
        if (otherClassName == null) {
            Properties p = new Properties();
            try {
                String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "proxy" + File.separator + "install.properties";

                FileInputStream fis = new FileInputStream(path);
                p.load(fis);
                fis.close();
                otherClassName = p.getProperty(otherInstaller);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            return (Installer) Class.forName(otherClassName).newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prints the class chosen by the "installer" property, as a quick check of the configuration.
     */
    public static void main(String... strings) {
        System.out.println(InstallManager.getInstaller().getClass().getName());
    }
		
}
