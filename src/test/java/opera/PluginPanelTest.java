/*
 * Runs applets end to end over HTTP: serve compiles Hello into applet.jar, Packed into
 * lib/packed.jar and a loose Slow class into a temporary site, then serves that folder from a
 * local HttpServer. Each test takes a PluginContext from PluginContextManager under a number no
 * other test uses, and embed makes a panel in it, hosts the panel in a PluginFrame and polls until
 * the applet is active. The plug-in is started once, before any class is compiled or served.
 */
package opera;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Enumeration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginPanelTest
{
  @ClassRule public static TemporaryFolder site = new TemporaryFolder();
  private static HttpServer server;
  private static String page;

  @BeforeClass public static void serve() throws Exception
  {
    Classes.startPlugin();
    Classes.jar(site.newFile("applet.jar"), "Hello", "public class Hello extends java.applet.Applet {}");
    // newPanel receives this page's URL as its document base; the applet's attributes come from
    // embed, not from this file.
    Files.writeString(site.newFile("index.html").toPath(), "<applet code=Hello.class archive=applet.jar>");
    Classes.jar(new File(site.newFolder("lib"), "packed.jar"), "Packed", "public class Packed {}");
    // Slow's static initializer spins for 1.5 seconds, so loading the class takes that long; its
    // destroy sets slow.destroyed so a test can see that destroy ran.
    Classes.compile(site.getRoot(), "Slow", "public class Slow extends java.applet.Applet { static { long t = System.currentTimeMillis() + 1500;"
      + " while (System.currentTimeMillis() < t); } public void destroy() { System.setProperty(\"slow.destroyed\", \"yes\"); } }");

    // Port 0 lets the system pick a free port; page is built from the chosen one afterwards.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      // Maps the request path onto the site folder; a missing file gets 404, and a length of -1
      // sends no body at all.
      File file = new File(site.getRoot(), x.getRequestURI().getPath());
      byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
      x.sendResponseHeaders((body == null) ? 404 : 200, (body == null) ? -1 : body.length);
      if (body != null)
        x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    page = "http://127.0.0.1:" + server.getAddress().getPort() + "/index.html";
  }

  @AfterClass public static void stop()
  {
    server.stop(0);
  }

  // An applet tag of the page, embedded as the browser embeds it; waits for its applet to run.
  private static PluginPanel embed(PluginContext ctx, String code, String width) throws Exception
  {
    // Attribute names come in mixed case, CODE and archive, and the param Name=Greeter lets a test
    // find the applet by name; the last argument is the element number.
    int instance = ctx.newPanel(new String[] { "CODE", "archive", "width" }, new String[] { code, "applet.jar", width },
      new String[] { "Name" }, new String[] { "Greeter" }, page, 1);
    PluginPanel panel = ctx.getPanel(instance);
    new PluginFrame(instance, 1, panel);
    // Polls up to 100 times 100 ms, ten seconds at most; a timeout is not reported here but shows
    // when the caller asserts isActive.
    for (int i = 0; (i < 100) && !panel.isActive(); i++)
      Thread.sleep(100);
    panel.resizeEmbedBox(100, 50);
    return panel;
  }

  @Test public void appletFromHttpRunsAndIsFoundByName() throws Exception
  {
    PluginContext ctx = PluginContextManager.getContext(11);
    PluginPanel panel = embed(ctx, "Hello.class", "100");
    assertTrue(panel.isActive());
    assertEquals("Hello", panel.getApplet().getClass().getName());
    // The param said Greeter and the lookup says GREETER, so names are expected to match
    // regardless of case.
    assertSame(panel.getApplet(), ctx.getApplet("GREETER"));
  }

  @Test public void codeWithoutClassSuffixAndWidthInPercentRun() throws Exception
  {
    assertTrue(embed(PluginContextManager.getContext(14), "Hello", "100").isActive());
    assertTrue(embed(PluginContextManager.getContext(16), "Hello.class", "50%").isActive());
  }

  @Test public void findClassLooksInTheJarItself()
  {
    // String.valueOf turns a null result into "null", so a missing class fails the comparison
    // instead of throwing.
    assertEquals("class Packed", String.valueOf(PluginPanel.findClass("Packed", page.replace("index.html", "lib/packed.jar"))));
  }

  @Test public void getAppletsListsOnlyTheAppletsThereAre() throws Exception
  {
    PluginContext ctx = PluginContextManager.getContext(15);
    PluginPanel panel = embed(ctx, "Hello.class", "100");
    // This second panel is made but never hosted in a PluginFrame or waited for; getApplets is
    // expected to leave it out and list only the first.
    ctx.newPanel(new String[] { "code" }, new String[] { "Hello.class" }, new String[0], new String[0], page, 2);
    Enumeration applets = ctx.getApplets();
    assertSame(panel.getApplet(), applets.nextElement());
    assertFalse(applets.hasMoreElements());
  }

  @Test public void stopAndStartToggleTheApplet() throws Exception
  {
    PluginPanel panel = embed(PluginContextManager.getContext(12), "Hello.class", "100");
    panel.stopApplet();
    assertFalse(panel.isActive());
    panel.startApplet();
    assertTrue(panel.isActive());
  }

  @Test public void destroyPanelLeavesNoAppletAndDropsTheContext() throws Exception
  {
    PluginContext ctx = PluginContextManager.getContext(13);
    PluginPanel panel = embed(ctx, "Hello.class", "100");
    // Index 0 is taken to be embed's panel, the first one made in this context.
    ctx.destroyPanel(0);
    // The applet reference may clear only later, so the test polls up to ten seconds for it.
    for (int i = 0; (i < 100) && (panel.getApplet() != null); i++)
      Thread.sleep(100);
    assertNull(panel.getApplet());
    assertNull(ctx.getPanel(0));
    // Once its last panel is destroyed, asking for number 13 again is expected to give a new
    // context.
    assertNotSame(ctx, PluginContextManager.getContext(13));

    // destroyed while its class is still loading
    ctx = PluginContextManager.getContext(17);
    int instance = ctx.newPanel(new String[] { "code" }, new String[] { "Slow.class" }, new String[0], new String[0], page, 1);
    new PluginFrame(instance, 1, ctx.getPanel(instance));
    // 500 ms falls inside Slow's 1.5-second static initializer, so the panel is destroyed while
    // its class is still loading.
    Thread.sleep(500);
    ctx.destroyPanel(instance);
    // Waits up to five seconds, well past the remaining second of loading, for Slow's destroy to
    // run.
    for (int i = 0; (i < 50) && (System.getProperty("slow.destroyed") == null); i++)
      Thread.sleep(100);
    assertEquals("yes", System.getProperty("slow.destroyed"));
  }
}
