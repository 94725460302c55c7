/*
 * Named logger that forwards each logging call to a swappable target, or to the no-op logger while
 * none is set; equality uses only the name.
 */
package org.alvanex.impl;

public class DelegatingLogger
        implements org.alvanex.Logger
{
  /**
   * Volatile so that a target set on one thread is seen by logging calls on other threads.
   */
  private volatile org.alvanex.Logger delegate;
  private final String name;

  public DelegatingLogger(String name)
  {
    this.name = name;
  }

  @Override
  public String getName()
  {
    return this.name;
  }

  @Override
  public void info(String msg)
  {
    getDelegate().info(msg);
  }

  @Override
  public void info(String msg, Object arg)
  {
    getDelegate().info(msg, arg);
  }

  @Override
  public void info(String msg, Object arg1, Object arg2)
  {
    getDelegate().info(msg, arg1, arg2);
  }

  @Override
  public void error(String msg, Throwable t)
  {
    getDelegate().error(msg, t);
  }

  @Override
  public void info(String msg, Object... arguments)
  {
    getDelegate().info(msg, arguments);
  }

  public void setDelegate(org.alvanex.Logger delegate)
  {
    this.delegate = delegate;
  }

  /**
   * Calls made before setDelegate, or after setDelegate(null), reach NopLogger.INSTANCE, so their
   * messages are dropped rather than failing.
   */
  org.alvanex.Logger getDelegate()
  {
    return this.delegate != null ? this.delegate : NopLogger.INSTANCE;
  }

  @Override
  public void debug(String message)
  {
    getDelegate().debug(message);
  }

  /**
   * Same-named instances are equal whatever their targets; name must be non-null for this and for
   * hashCode.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if ((o == null) || (getClass() != o.getClass()))
      return false;

    DelegatingLogger that = (DelegatingLogger)o;
    if (!this.name.equals(that.name)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode()
  {
    return this.name.hashCode();
  }
}
