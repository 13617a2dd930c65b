/*
 * Holds the process's journal-log settings in one shared instance. It has a main property table
 * read through required-value getters, three more tables for flow flags, flow locations and
 * registered log locations, and a file count. The required getters throw NullPointerException when
 * a key is missing or blank, so a setter or a loaded properties file must supply the value first.
 * The instance that getConfig builds starts with empty tables.
 */
package com.dc.esb.journallog.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.interfaces.IJournalLogConfig;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class JournalLogConfig
  implements IJournalLogConfig
{
  private static MyLog log = MyLogHelper.getFactory().getLog(JournalLogConfig.class);

  /**
   * Static fallback install root. It is consulted when com.dc.install_path is unset and is
   * overwritten with whichever root the file loader settles on.
   */
  public static String appRoot = null;

  public Properties props = new Properties();
  public Properties flow_flags = new Properties();
  public Properties flow_locs = new Properties();
  public Properties logLocations = new Properties();
  public int filecount = 0;

  private static final Object object = new Object();
  private static IJournalLogConfig config;

  public String getProperty(String name)
  {
    return this.props.getProperty(name);
  }

  /**
   * Lazy singleton created under a private lock object; every caller gets the same instance and
   * therefore the same tables.
   */
  public static IJournalLogConfig getConfig() {
    if (config == null) {
      synchronized (object) {
        if (config == null) {
          config = new JournalLogConfig();
        }
      }
    }
    return config;
  }

  private void loadConfigFromBytes(byte[] body)
  {
  }

  /**
   * Resolves the install root in this order: the com.dc.install_path system property, then
   * appRoot, then the ESBConfig install root. It then loads <root>/conf/journal_config.properties
   * into props, where values from the file overwrite keys already present.
   */
  private void loadConfigFromFile()
  {
    log.debug("load journal_config.properties");

    String instroot = System.getProperty("com.dc.install_path");

    FileInputStream fin = null;
    if (instroot == null) {
      instroot = appRoot;
      if (log.isDebugEnabled()) {
        log.debug("Undefine  the parameter [-Dcom.dc.install_path],using specifid:" + appRoot);
      }

    }

    if (instroot == null) {
      instroot = ESBConfig.getConfig().getInstallRoot();
    }

    // A missing or unreadable file is only logged, and props keeps what it had.
    try
    {
      fin = new FileInputStream(new File(instroot + File.separator + "conf", "journal_config.properties"));
      this.props.load(fin);
    }
    catch (Exception ex) {
      if (log.isErrorEnabled())
        log.error("Load system config error.", ex);
    }
    finally
    {
      // If the file could not be opened, fin is null and close throws; the empty catch absorbs
      // that.
      try {
        fin.close();
      }
      catch (Exception ex)
      {
      }
    }

    appRoot = instroot;
    log.debug("the root path is: " + appRoot);
  }

  public String getConversionPatter()
  {
    String conversionPatter = getProperty("com.renribex.esb.journallog.conversionpatter");
    if ((null == conversionPatter) || ("".equals(conversionPatter.trim())))
    {
      throw new NullPointerException("conversionPatter is null");
    }
    return conversionPatter;
  }

  /**
   * The final character is always treated as the unit: m or M means megabytes, anything else
   * kilobytes. So 10m gives 10 * 1024 * 1024 = 10485760, 512k gives 524288, and 10 with no unit
   * gives 1 * 1024. A non-numeric prefix throws NumberFormatException.
   */
  public long getMaxFileSize()
  {
    long maxSize = 0L;
    String maxFileSize = getProperty("com.renribex.esb.journallog.maxfilesize");
    if ((null == maxFileSize) || ("".equals(maxFileSize.trim())))
    {
      throw new NullPointerException("maxFileSize is null");
    }
    String maxFileSizeFirst = maxFileSize.substring(0, maxFileSize.length() - 1);
    if (String.valueOf(maxFileSize.charAt(maxFileSize.length() - 1)).toLowerCase().equals("m")) {
      maxSize = Integer.parseInt(maxFileSizeFirst) * 1024 * 1024;
    } else {
      maxSize = Integer.parseInt(maxFileSizeFirst) * 1024;
    }

    return maxSize;
  }

  public String getSavePath()
  {
    String savePath = getProperty("com.renribex.esb.journallog.savepath");
    if ((null == savePath) || ("".equals(savePath.trim())))
    {
      throw new NullPointerException("savePath is null");
    }
    return savePath;
  }

  public String getSaveType()
  {
    String saveType = getProperty("com.renribex.esb.journallog.savetype");
    if ((null == saveType) || ("".equals(saveType.trim())))
    {
      throw new NullPointerException("saveType is null");
    }
    return saveType;
  }

  public String getFileName()
  {
    String fileName = getProperty("com.renribex.esb.journallog.filename");
    if ((null == fileName) || ("".equals(fileName.trim())))
    {
      throw new NullPointerException("fileName is null");
    }
    return fileName;
  }

  public String getSql()
  {
    String sql = getProperty("com.renribex.esb.journallog.sql");
    if ((null == sql) || ("".equals(sql.trim())))
    {
      throw new NullPointerException("sql is null");
    }
    return sql;
  }

  /**
   * Returns the live table, not a copy, so changes made through it are seen by every user of the
   * singleton.
   */
  public Properties getFlowFlags()
  {
    return this.flow_flags;
  }

  public Properties getFlowLocs()
  {
    return this.flow_locs;
  }

  /**
   * The setters write into the same props table the required getters read, so a setter call is
   * what lets the matching getter return a value.
   */
  public void setConversionPatter(String value)
  {
    this.props.setProperty("com.renribex.esb.journallog.conversionpatter", value);
  }

  public void setFileName(String value)
  {
    this.props.setProperty("com.renribex.esb.journallog.filename", value);
  }

  public void setMaxFileSize(String value)
  {
    this.props.setProperty("com.renribex.esb.journallog.maxfilesize", value);
  }

  public void setSavePath(String value)
  {
    this.props.setProperty("com.renribex.esb.journallog.savepath", value);
  }

  public void setSaveType(String value)
  {
    this.props.setProperty("com.renribex.esb.journallog.savetype", value);
  }

  public void setSql(String value)
  {
    this.props.setProperty("com.renribex.esb.journallog.sql", value);
  }

  public void setFlowFlags(String key, String value)
  {
    this.flow_flags.setProperty(key, value);
  }

  public void setFlowLocs(String key, String value)
  {
    this.flow_locs.setProperty(key, value);
  }

  public int getFileCount()
  {
    return this.filecount;
  }

  public void setFileCount(int count)
  {
    this.filecount = count;
  }

  public Properties getlogLocations()
  {
    return this.logLocations;
  }

  public void setlogLocations(String key, String value)
  {
    this.logLocations.setProperty(key, value);
  }

  private JournalLogConfig()
  {
  }

  private JournalLogConfig(byte[] body)
  {
    loadConfigFromBytes(body);
  }
}
