package com.dc.esb.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.esb.project.bean.Location;
import com.dc.esb.project.bean.Resources;
import com.dc.esb.project.bean.ServiceResource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading a project from a .sar archive or a folder, and refusing a path that does not exist.
 */
public class ProjectReaderFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sarFileIsUnpackedAndItsResourcesRead() throws Exception {
        File sar = new File(tmp.getRoot(), "demo.sar");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(sar));
        zip.putNextEntry(new ZipEntry("resources.json"));
        // resources.json holds an opt object with the project name and one service.
        zip.write(("{\"opt\":{\"project\":\"demo\",\"serviceResources\":[{\"resourceName\":\"s1\","
                + "\"serviceType\":\"business\",\"location\":\"OUT\",\"serviceProtocol\":\"a|b\"}]}}").getBytes("UTF-8"));
        // The relation file is read back by its name without the relation/ folder.
        zip.putNextEntry(new ZipEntry("relation/system_service_relation.xml"));
        zip.write("<relations/>".getBytes("UTF-8"));
        // Closing writes the zip's central directory; the archive cannot be read before that.
        zip.close();

        ProjectReader reader = ProjectReaderFactory.getProjectReader(sar);
        assertEquals("demo", reader.getProjectID());
        assertTrue(reader.getRelation().get("system_service_relation.xml").isFile());
        // An archive without common jars gives an empty list, not null.
        assertTrue(reader.getCommonJar().isEmpty());

        Resources resources = ResourceFactory.getResource(sar);
        ServiceResource service = resources.getOpt().getServiceResources().get(0);
        assertEquals("s1", service.getResourceName());
        assertEquals(Location.OUT, service.getLocation());
        // Flow resources absent from the JSON give an empty list.
        assertTrue(resources.getOpt().getFlowResources().isEmpty());
    }

    @Test
    public void projectWithoutResourcesListHasNone() throws Exception {
        // A folder without resources.json yields the folder's name as project and no services.
        File dir = tmp.newFolder("empty");
        Resources resources = ResourceFactory.getResource(dir);
        assertEquals("empty", resources.getOpt().getProject());
        assertTrue(resources.getOpt().getServiceResources().isEmpty());
    }

    @Test(expected = ReadResourceException.class)
    public void missingProjectIsRefused() throws Exception {
        // A path that does not exist is refused with ReadResourceException.
        ProjectReaderFactory.getProjectReader(new File(tmp.getRoot(), "nothing"));
    }
}
