/*
 * Walks a path depth-first and returns the matching files as a flat list; directories themselves
 * are never added. A missing path throws FileNotFoundException, and a single file is included only
 * if the filter accepts it.
 */
package com.dc.esb.log.collector.traveler.impl;

import com.dc.esb.log.collector.traveler.Traveled;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

public class FileTraveler implements Traveled {

    @Override
    public List<File> travel(String path, FileFilter filter) throws Exception {

        File curFile = new File(path);
        List<File> result = new LinkedList<File>();

        if (curFile.exists()) {
            // The starting directory is entered without consulting the filter.
            if (curFile.isDirectory()) {
                dirTravel(curFile, filter, result);
            } else if (filter.accept(curFile)){
                fileTravel(curFile, result);
            }
            return result;
        } else {
            throw new FileNotFoundException("Can not found file [" + path + "]");
        }
    }

    private void dirTravel(File file, FileFilter filter, List<File> result) {
        // The filter also screens subdirectories, so a directory it rejects is not descended into;
        // a null result from an unreadable directory is skipped.
        File[] children = file.listFiles(filter);
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    dirTravel(child, filter, result);
                } else  {
                    fileTravel(child, result);
                }
            }
        }
    }

    private void fileTravel(File file, List<File> result) {
        result.add(file);
    }
}
