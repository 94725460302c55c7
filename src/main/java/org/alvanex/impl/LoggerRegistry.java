/*
 * Hands out one DelegatingLogger per name, creating it on first request, and can list the loggers
 * or forget them.
 */
package org.alvanex.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.alvanex.Logger;

public class LoggerRegistry
        implements org.alvanex.LoggerProvider
{
  final ConcurrentMap<String, DelegatingLogger> loggers = new ConcurrentHashMap<>();

  public List<DelegatingLogger> getLoggers()
  {
    return new ArrayList<>(this.loggers.values());
  }

  @Override
  public Logger getLogger(String name)
  {
    DelegatingLogger logger = this.loggers.get(name);

    if (logger == null)
    {
      logger = new DelegatingLogger(name);
      // If another thread stored a logger for this name first, putIfAbsent returns that one and
      // the new one is discarded, so all callers share one instance.
      DelegatingLogger previousLogger = this.loggers.putIfAbsent(name, logger);

      if (previousLogger != null)
      {
        logger = previousLogger;
      }
    }

    return logger;
  }

  public void clear()
  {
    this.loggers.clear();
  }
}
