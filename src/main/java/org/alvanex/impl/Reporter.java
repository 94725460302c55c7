/*
 * Static helpers that find a caller's class from the security manager's class stack and print
 * messages to standard error.
 */
package org.alvanex.impl;

public final class Reporter
{
  private static final org.alvanex.impl.Reporter.CallerSecurityManager securityManager = new org.alvanex.impl.Reporter.CallerSecurityManager();

  private Reporter()
  {
  }

  public static Class<?> getCallerClass()
  {
    // Each element is the class of one stack frame, innermost first, so the first Reporter entry
    // is getCallerClass itself.
    Class[] stack = securityManager.getClassContext();
    String loggerBinderName = Reporter.class.getName();

    int i = 0;
    while (i < stack.length) {
      if (loggerBinderName.equals(stack[i].getName()))
        break;
      i++;
    }

    if (i < stack.length) {
      // the class two frames above this one
      int j = i + 2;
      // Example: the stack [CallerSecurityManager, Reporter, A, B] gives i = 1 and returns B, the
      // class that called A; with fewer frames the code falls through to the exception.
      if (j < stack.length) {
        return stack[j];
      }
    }

    throw new IllegalStateException("Failed to find org.slf4j.helpers.Util or its caller in the stack; this should not happen");
  }

  public static final void report(String msg)
  {
    System.err.println("SLF4J: " + msg);
  }

  public static final void report(String msg, Throwable t) {
    System.err.println(msg);
    System.err.println("Reported exception:");
    t.printStackTrace();
  }

  private static final class CallerSecurityManager extends SecurityManager
  {
    @Override
    protected Class<?>[] getClassContext()
    {
      return super.getClassContext();
    }
  }
}
