/*
 * Serializable logger base that keeps a name in a field and returns it from getName.
 */
package org.alvanex.impl;

import java.io.Serializable;

import org.alvanex.Logger;

abstract class AbstractLogger
        implements Serializable, Logger
{
  protected String name;

  @Override
  public String getName()
  {
    return this.name;
  }
}
