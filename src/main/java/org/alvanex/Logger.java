/*
 * Logging contract: a name, debug and error output, and info with zero to many arguments.
 */
package org.alvanex;

public interface Logger
{
  String getName();

  void info(String msg);

  void info(String msg, Object arg);

  void info(String msg, Object arg1, Object arg2);

  void error(String msg, Throwable e);

  void info(String msg, Object... arguments);

  void debug(String message);
}
