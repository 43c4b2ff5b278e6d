/*
 * Keeps one PluginContext per native document pointer in a static table; getContext returns the
 * stored context or creates one, and deleteContext runs cleanup and removes the entry under the
 * same lock.
 */
package opera;

import java.util.Hashtable;

public class PluginContextManager
{
  private static Hashtable contexts = new Hashtable();

  public static PluginContext getContext(int document_ptr)
  {
    PluginContext ctx;
    
    synchronized (contexts)
    {
      ctx = (PluginContext)contexts.get(new Integer(document_ptr));
      if (ctx == null)
      {
        ctx = new PluginContext(document_ptr);
        contexts.put(new Integer(document_ptr), ctx);
      }
      else
        ctx.setDocumentPtr(document_ptr);
    }
    return ctx;
  }

  public static void deleteContext(PluginContext ctx)
  {
    synchronized (contexts)
    {
      ctx.cleanup();
      contexts.remove(new Integer(ctx.document_ptr));
    }
  }
}
