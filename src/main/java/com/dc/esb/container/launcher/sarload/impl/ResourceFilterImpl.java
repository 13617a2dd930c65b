/*
 * Finds which resource IDs in a source map also appear, under the same resource type, in any of
 * several destination maps. resourceCompare walks every type and ID in the source, asks compare
 * whether some destination holds it, and collects the hits by type. main runs this on maps loaded
 * from a deploy-info file and prints the result as JSON.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.launcher.sarload.IResourceFilter;
import com.dc.esb.container.project.InnerProjectInfo;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceFilterImpl implements IResourceFilter {

    @Override
    public Map<String, List<String>> resourceCompare(
            Map<String, List<String>> source,
            Map<String, Map<String, List<String>>> dest) {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        // A null or empty dest or source gives an empty map, never null.
        if(dest==null||dest.isEmpty()){
            return result;
        }
        if(source==null||source.isEmpty()){
            return result;
        }
        Set<String> resourceTypes = source.keySet();
        for(String resourceType : resourceTypes){
            List<String> resourceList = source.get(resourceType);
            for(String resourceID : resourceList){
                boolean compare = compare(resourceType, resourceID, dest);
                // Types with no matching ID are left out of the result rather than mapped to an
                // empty list, e.g. source {service:[A,B], sys:[C]} against dest {p1:{service:[B]}}
                // gives {service:[B]}.
                if(compare){
                    List<String> resultList = result.get(resourceType);
                    if(resultList==null){
                        resultList=new ArrayList<String>();
                        result.put(resourceType, resultList);
                    }
                    // An ID listed twice in the source is added twice.
                    resultList.add(resourceID);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns true at the first destination whose list for this type contains the ID; destinations
     * without that type are skipped, and no match gives false.
     */
    public boolean compare(String resourceType,String resourceID,Map<String, Map<String, List<String>>> dest){
        Set<String> keySet = dest.keySet();
        for(String destName : keySet){
            Map<String, List<String>> destResourcesMap = dest.get(destName);
            List<String> destList = destResourcesMap.get(resourceType);
            if(destList==null){
                continue;
            }else{
             boolean result=   destList.contains(resourceID);
             if(result){
                 return true;
             }
            }
        }
        return false;
    }
    
    public static void main(String[] args) {
        Map<String, Map<String, List<String>>> dest = InnerProjectInfo
                .load(new File("F:\\deploy_info1.xml"), "AdminProject_GCP");
        Map<String, List<String>> source = InnerProjectInfo.load(new File(
                "F:\\deploy_info1.xml"));
        ResourceFilterImpl rfi = new ResourceFilterImpl();
        Map<String, List<String>> resourceCompare = rfi.resourceCompare(source,
                dest);
        System.out.println(new Gson().toJson(resourceCompare));
    }
}
