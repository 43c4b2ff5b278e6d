/*
 * Checks PluginContext: init turns its arguments after the first into system properties, and a
 * context's stream table stores, lists and drops streams by key.
 */
package opera;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import org.junit.Test;

public class PluginContextTest
{
  @Test public void initSetsEveryPairAfterTheLibraryFolder()
  {
    // startPlugin passes "target" first and then the pairs plugin.test.a=1 and plugin.test.b=2;
    // the test expects the pairs to become properties.
    Classes.startPlugin();
    assertEquals("1", System.getProperty("plugin.test.a"));
    assertEquals("2", System.getProperty("plugin.test.b"));
  }

  @Test public void streamsAreSetListedReadAndRemoved() throws Exception
  {
    PluginContext ctx = new PluginContext(0);
    InputStream in = new ByteArrayInputStream(new byte[1]);
    ctx.setStream("key", in);
    assertSame(in, ctx.getStream("key"));
    Iterator keys = ctx.getStreamKeys();
    assertEquals("key", keys.next());
    assertFalse(keys.hasNext());

    // Setting null removes the key, so it no longer appears among the stream keys either.
    ctx.setStream("key", null);
    assertNull(ctx.getStream("key"));
    assertFalse(ctx.getStreamKeys().hasNext());
  }
}
