/*
 * Shared logger named "NOP" that discards every message; DelegatingLogger uses INSTANCE whenever
 * it has no target.
 */
package org.alvanex.impl;

public class NopLogger
  extends AbstractLogger
{
  public static final NopLogger INSTANCE = new NopLogger();

  /**
   * Protected, so code outside this package and its subclasses cannot construct it, and subclasses
   * cannot change the final logging methods.
   */
  protected NopLogger()
  {
  }

  @Override
  public String getName()
  {
    return "NOP";
  }

  @Override
  public final void info(String msg)
  {
  }

  @Override
  public final void info(String msg, Object arg)
  {
  }

  @Override
  public final void info(String msg, Object arg1, Object arg2)
  {
  }

  @Override
  public final void error(String msg, Throwable t)
  {
  }

  @Override
  public final void info(String msg, Object... arguments)
  {
  }

  @Override
  public final void debug(String message)
  {
  }
}
