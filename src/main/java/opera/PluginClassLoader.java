package opera;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader shared by the panels of one codebase. grab and release count its users; the thread
 * group of its applet threads lives until the last of them lets go.
 */
public class PluginClassLoader extends URLClassLoader
{
  private ThreadGroup threadGroup = null;
  private int users = 0;

  public PluginClassLoader(URL codebase)
  {
    // The codebase is not put on the path; classes come only from URLs given to addJar.
    super(new URL[0], PluginClassLoader.class.getClassLoader());
  }

  public synchronized void addJar(URL url)
  {
    // A URL already on the path is skipped, so adding the codebase twice keeps one entry.
    URL[] urls = getURLs();
    for (int i = 0; i < urls.length; i++)
      if (urls[i].equals(url))
        return;
    addURL(url);
  }

  public synchronized ThreadGroup getThreadGroup()
  {
    if (threadGroup == null)
      threadGroup = new ThreadGroup("applet");
    return threadGroup;
  }

  public synchronized void grab()
  {
    users++;
  }

  public synchronized void release()
  {
    // Only the last release drops the group; the next getThreadGroup then makes a new one.
    if (--users == 0)
      threadGroup = null;
  }
}
