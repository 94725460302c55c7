/*
 * Supplies a Logger for a given name, chosen by each implementation.
 */
package org.alvanex;

public interface LoggerProvider
{
  Logger getLogger(String name);
}
