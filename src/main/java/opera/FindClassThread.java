package opera;

/**
 * Loads one class through a plug-in class loader on a thread of the loader's group, and wakes the
 * caller that waits on syncObject.
 */
class FindClassThread extends Thread
{
  /**
   * Taken by run() while it loads, so a caller must already be waiting on this lock before run()
   * starts or the notify is lost.
   */
  Object syncObject = new Object();
  Class found_class = null;
  private PluginClassLoader loader;
  private String className;

  FindClassThread(ThreadGroup tg, PluginClassLoader l, String name)
  {
    super(tg, "FindClassThread");
    loader = l;
    className = name;
  }

  public void run()
  {
    synchronized (syncObject)
    {
      try
      {
        found_class = loader.loadClass(className);
      }
      catch (ClassNotFoundException e) { }
      catch (Throwable e) { e.printStackTrace(System.err); }
      // Notifies even when loading failed; found_class then stays null.
      syncObject.notify();
    }
  }
}
