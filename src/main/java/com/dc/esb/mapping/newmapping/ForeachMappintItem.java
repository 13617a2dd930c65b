/*
 * Maps one list in the source to a list in the target. Its sub-mappings are applied once per list
 * element by MappingEngine.doMapping, which puts the indexed paths of this item before each
 * sub-mapping's paths.
 */
package com.dc.esb.mapping.newmapping;

import java.util.ArrayList;
import java.util.List;

public class ForeachMappintItem extends MappingItem
{
    private List<MappingItem> subMappings = new ArrayList<MappingItem>();

    public ForeachMappintItem(String sourcePath, String targetPath)
    {
        super(sourcePath, targetPath);
    }

    public void addMapping(MappingItem mappingItem)
    {
        subMappings.add(mappingItem);
    }

    public int size()
    {
        return subMappings.size();
    }

    public List<MappingItem> getMappings()
    {
        // Returns the live list, so changes made by callers affect this item.
        return subMappings;
    }

    public void setMappings(List<MappingItem> mappings)
    {
        // A null argument is ignored, so subMappings is never null.
        if(mappings!=null)
            subMappings=mappings;
    }

}
