/*
 * Holds one source-to-target path pair for MappingEngine. The constructor runs
 * MappingEngine.doInit on any path that contains a function expression, so its classes are
 * registered when the item is built. Index setters fill "?" placeholders, and a metadata id loads
 * a Properties object.
 */
package com.dc.esb.mapping.newmapping;

import java.util.Properties;

public class MappingItem
{
    private String sourcePath;
    private String targetPath;
    
    private String metadataId;
    private Properties ps;

    public MappingItem(String sourcePath, String targetPath)
    {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        // A null or empty path skips the check; only paths with '(' are scanned.
        if(sourcePath != null && !"".equals(sourcePath))
        {
            if(sourcePath.indexOf("(") != -1)
                MappingEngine.doInit(sourcePath);
        }
        if(targetPath != null && !"".equals(targetPath))
        {
            if(targetPath.indexOf("(") != -1)
                MappingEngine.doInit(targetPath);
        }
    }

    public String getSourcePath()
    {
        return sourcePath;
    }

    public String getTargetPath()
    {
        return targetPath;
    }

    public void setSourcePathIndex(int index)
    {
        // Replaces every "?" only when the first one is not at position 0: /list[?]/name with 3
        // becomes /list[3]/name.
        if(sourcePath.indexOf("?") > 0)
            sourcePath = sourcePath.replaceAll("\\?", String.valueOf(index));
    }

    public void setTargetPathIndex(int index)
    {
        if(targetPath.indexOf("?") > 0)
            targetPath = targetPath.replaceAll("\\?", String.valueOf(index));
    }
    
    public String getMetadataId()
    {
        return metadataId;
    }

    public void setMetadataId(String metadataId)
    {
        this.metadataId = metadataId;
        // The Properties returned for this id are stored with it and read back through getPs.
        this.ps=MeatedataHelper.getMetadataById(metadataId);
    }

    public Properties getPs()
    {
        return ps;
    }

    /**
     * Prints as source=target.
     */
    public String toString()
    {
        return getSourcePath() + "=" + getTargetPath();
    }
}
