/*
 * Loads the mapping1.xml resource of this package into MappingManager through MappingLoader,
 * printing the stack trace on failure.
 */
package com.dc.esb.mapping.newmapping;

public class NewTestMapping {

    public static void main(String... strings) {
        try {
            MappingLoader lfs = new MappingLoader();
            lfs.LoadFromStream(NewTestMapping.class.getResourceAsStream("mapping1.xml"));

            System.out.println();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
