package com.dc.esb.project;

import com.dc.esb.project.bean.Resources;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the resource list of a deployed project (sar): resources.json at the project's root.
 */
public class ResourceFactory {

    public static final String RESOURCES_FILE = "resources.json";

    /**
     * A project without resources.json, or one that cannot be read, has no resources: the
     * answer is an empty list of each kind, named after the project.
     */
    public static Resources getResource(File file) {
        Resources resources = null;
        try {
            File dir = ProjectReaderFactory.getProjectReader(file).getRoot();
            File json = new File(dir, RESOURCES_FILE);
            if (json.isFile()) {
                // resources.json is read as UTF-8 regardless of the platform default charset.
                Reader in = new InputStreamReader(new FileInputStream(json), "UTF-8");
                try {
                    resources = new Gson().fromJson(in, Resources.class);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resources == null) {
            // Quotes are stripped from the file name so it cannot break the JSON text. The full
            // name is used, so order.sar gives resourceName order.sar.
            resources = new Gson().fromJson("{\"resourceName\":\"" + file.getName().replace("\"", "")
                    + "\",\"opt\":{\"project\":\"" + file.getName().replace("\"", "") + "\"}}", Resources.class);
        }
        return resources;
    }
}
