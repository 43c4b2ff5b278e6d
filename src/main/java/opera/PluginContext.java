/*
 * Serves as the applet context for one host document. It holds that document's PluginPanel objects
 * under integer instance numbers from newPanel, and a key-to-stream table for applet streams.
 * getApplet and getApplets search the panel table, while showDocument, showStatus and
 * loading-finished notices go to native code. When destroyPanel empties the panel table, the
 * context asks PluginContextManager to delete it, and that calls cleanup.
 */
package opera;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AllPermission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import sun.applet.AppletAudioClip;
import sun.awt.image.URLImageSource;

public class PluginContext implements AppletContext
{
  /**
   * Static, so one lock serializes the native showDocument calls of every context.
   */
  protected static Object opera_mutex = new Object();

  private Hashtable panels = new Hashtable();
  private Hashtable streams = new Hashtable();
  /**
   * Native document handle; 0 means there is none, as after documentDeleted.
   */
  public int      document_ptr = 0;
  /**
   * Last document handle, kept by documentDeleted so setLoadingFinished can still report to it.
   */
  public int      lf_document_ptr = 0;
  /**
   * Only ever increases, so a context never hands out the same instance number twice.
   */
  private int     nextInstance = 0;
  private PluginClassLoader loader = null;

  public PluginContext(int ptr)
  {
    document_ptr = ptr;
  }

  /**
   * Compares names case-insensitively. A panel without a name never matches, since equals(null) is
   * false. Returns the first match in table order, or null.
   */
  public Applet getApplet(String name)
  {
    String n = name.toLowerCase();
    Applet  applet = null;
    Enumeration e;
    
    synchronized (panels)
    {
      e = panels.elements();
    }
    for (;;)
    {
      if (!e.hasMoreElements())
        break;
      
      PluginPanel p = (PluginPanel)e.nextElement();
      
      String pn = p.getParameter("name");
      
      if (pn != null)
        pn = pn.toLowerCase();
      
      if (n.equals(pn))
      {
        applet = p.getApplet();
        break;
      }
    }
    return applet;
  }

  public Enumeration getApplets()
  {
    Vector vector = new Vector();
    Enumeration e;
    synchronized (panels)
    {
      e = panels.elements();
    }
    while (e.hasMoreElements())
    {
      PluginPanel p = (PluginPanel)e.nextElement();
      // A panel whose applet is not loaded yet, or has been destroyed, adds nothing.
      Applet applet = p.getApplet();
      if (applet != null)
        vector.addElement(applet);
    }
    return vector.elements();
  }

  public AudioClip getAudioClip(URL url)
  {
    checkConnect(url);
    return new AppletAudioClip(url);
  }

  public Image getImage(URL url)
  {
    return Toolkit.getDefaultToolkit().createImage(new URLImageSource(url));
  }

  public void setStream(String key, InputStream stream)
    throws IOException
  {
    // A null stream removes the key instead of storing it, since Hashtable does not accept null
    // values.
    if (stream == null)
      streams.remove(key);
    else
      streams.put(key, stream);
  }

  public InputStream getStream(String key)
  {
    return (InputStream)streams.get(key);
  }

  public Iterator getStreamKeys()
  {
    return streams.keySet().iterator();
  }

  public void showDocument(URL url)
  {
    showDocument(url, "_top");
  }

  public void showDocument(URL url, String s)
  {
    synchronized (opera_mutex)
    {
      showDocument(url.toString(), s);
    }
  }

  private native void showDocument(String url, String s);

  public native void showStatus(String s);

  public static void init(String[] args)
    throws SecurityException
  {
    // throws an exception if a security manager exists and
    // does not allow the permission below.
    SecurityManager securitymanager = System.getSecurityManager();
    if (securitymanager != null)
      securitymanager.checkPermission(new AllPermission());

    System.setProperty("java.library.path", System.getProperty("java.library.path") + ";" + args[0]); // add dll path

    // With five args, (5 - 1) / 2 gives two pairs, args[1]=args[2] and args[3]=args[4]; with four
    // args only one pair is set and args[3] is ignored.
    int i;

    // set the remaining properties from name/value pairs
    for (i = 0; i < (args.length - 1) / 2; i++)
      System.setProperty(args[i*2+1], args[i*2+2]);

    // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
    // second call, so init can run only once.
    URL.setURLStreamHandlerFactory(new StreamHandlerFactory());
  }

  /**
   * Names are lowercased so getParameter finds them in any case, and a repeated name keeps its
   * last value. Returns the new instance number, or -1 if anything throws, such as a malformed
   * docbase.
   */
  public int newPanel(String[] anames, String[] avalues, String[] pnames, String[] pvalues, String docbase, int inline_elm)
  {
    try
    {
      Hashtable params = new Hashtable();
      Hashtable attr = new Hashtable();
  
      int i;
  
      for (i = 0; i < pnames.length; i++)
        params.put(pnames[i].toLowerCase(), pvalues[i]);
  
      for (i = 0; i < anames.length; i++)
        attr.put(anames[i].toLowerCase(), avalues[i]);
  
      PluginPanel panel = new PluginPanel(this, attr, params, new URL(docbase), inline_elm);
  
      synchronized (panels)
      {
        // Storing and incrementing under one lock gives concurrent callers distinct numbers.
        panels.put(new Integer(nextInstance), panel);
        return nextInstance++;
      }
    }
    catch (Exception e) { e.printStackTrace(System.err); return -1; }
  }

  /**
   * Hides and disposes the frame, starts the applet's teardown and drops the entry. An unknown
   * instance goes straight to the empty check.
   */
  void destroyPanel(int instance)
  {
    try
    {
      PluginPanel panel = (PluginPanel)panels.get(new Integer(instance));
      if (panel != null)
      {
        PluginFrame frame = (PluginFrame)panel.getParent();
        if (frame != null)
        {
          frame.hide();
          frame.dispose();
        }
        panel.destroyApplet();
        panels.remove(new Integer(instance));
      }
      if (panels.size() == 0)
        PluginContextManager.deleteContext(this);
    }
    catch (Exception e) { e.printStackTrace(System.err); }
  }

  public PluginPanel getPanel(int instance)
  {
    return (PluginPanel)panels.get(new Integer(instance));
  }

  public native int getJSWindow();
  public native int getESRuntime();

  /**
   * Prefers the permission the URL's connection reports; when that is null or opening fails, it
   * checks host and port instead.
   */
  private static void checkConnect(URL url)
  {
    SecurityManager securitymanager = System.getSecurityManager();
    if (securitymanager != null)
    {
      try
      {
        java.security.Permission perm = url.openConnection().getPermission();
        if (perm != null)
          securitymanager.checkPermission(perm);
        else
          securitymanager.checkConnect(url.getHost(), url.getPort());
      }
      catch (IOException ioe)
      {
        securitymanager.checkConnect(url.getHost(), url.getPort());
      }
    }
  }  

  protected void setClassLoader(PluginClassLoader ploader)
  {
  	if (loader==null)
  	  loader = ploader;
  }

  protected void cleanup()
  {
    if (loader != null)
    {
      loader.getThreadGroup();
      loader = null;
    }
  }
  
  public int getDocumentPtr()
  { return document_ptr; }

  private void documentDeleted()
  {
    lf_document_ptr = document_ptr;
    document_ptr = 0;
  }

  protected void setDocumentPtr(int doc)
  {
    document_ptr = doc;
  }

  /**
   * Does nothing without a document or an element. Prefers the current handle and falls back to
   * the saved one, e.g. document_ptr 0 and lf_document_ptr 7 report to 7.
   */
  protected void setLoadingFinished(int inline_elm)
  {
    if ((document_ptr==0) && (lf_document_ptr==0))
      return;

    if (inline_elm==0)
      return;

    nativeSetLoadingFinished((document_ptr==0)?lf_document_ptr:document_ptr, inline_elm);
  }

  private native void nativeSetLoadingFinished(int document_ptr, int inline_elm);
}
