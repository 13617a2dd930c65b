/*
 * Base class for the startup preloaders. Each subclass supplies preload(), and this class keeps a
 * settable priority that defaults to 100. Loaders are ordered by that priority in ascending order,
 * so a loader with a lower priority compares as smaller.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.preload.IPreLoader;

public abstract class AbstractPreLoader implements IPreLoader {
  private int priority = 100;

  /* (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#getPriority()
   */
  public int getPriority() {
    return priority;
  }

  /* (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
   */
  public abstract void preload() throws ConfigException;

  /* (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#setPriority(int)
   */
  public void setPriority(int priority) {
    this.priority = priority;
  }

  /* (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#compareTo(com.dc.esb.container.launcher.preload.IPreLoader)
   */
  public int compareTo(IPreLoader loader) {
    // Explicit comparisons rather than subtraction cannot overflow. For example, 50 against 100
    // gives -1, and 100 against 100 gives 0.
    if (priority > loader.getPriority())
      return 1;
    if (priority == loader.getPriority())
      return 0;
    return -1;
  }

}
