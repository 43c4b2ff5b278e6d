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
    Files.writeString(site.newFile("index.html").toPath(), "<applet code=Hello.class archive=applet.jar>");

    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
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
  private static PluginPanel embed(PluginContext ctx, String code) throws Exception
  {
    int instance = ctx.newPanel(new String[] { "CODE", "archive" }, new String[] { code, "applet.jar" },
      new String[] { "Name" }, new String[] { "Greeter" }, page, 1);
    PluginPanel panel = ctx.getPanel(instance);
    new PluginFrame(instance, 1, panel);
    panel.resizeEmbedBox(100, 50);
    for (int i = 0; (i < 100) && !panel.isActive(); i++)
      Thread.sleep(100);
    return panel;
  }

  @Test public void appletFromHttpRunsAndIsFoundByName() throws Exception
  {
    PluginContext ctx = PluginContextManager.getContext(11);
    PluginPanel panel = embed(ctx, "Hello.class");
    assertTrue(panel.isActive());
    assertEquals("Hello", panel.getApplet().getClass().getName());
    assertSame(panel.getApplet(), ctx.getApplet("GREETER"));
  }

  @Test public void codeWithoutClassSuffixRuns() throws Exception
  {
    assertTrue(embed(PluginContextManager.getContext(14), "Hello").isActive());
  }

  @Test public void getAppletsListsOnlyTheAppletsThereAre() throws Exception
  {
    PluginContext ctx = PluginContextManager.getContext(15);
    PluginPanel panel = embed(ctx, "Hello.class");
    ctx.newPanel(new String[] { "code" }, new String[] { "Hello.class" }, new String[0], new String[0], page, 2);
    Enumeration applets = ctx.getApplets();
    assertSame(panel.getApplet(), applets.nextElement());
    assertFalse(applets.hasMoreElements());
  }

  @Test public void stopAndStartToggleTheApplet() throws Exception
  {
    PluginPanel panel = embed(PluginContextManager.getContext(12), "Hello.class");
    panel.stopApplet();
    assertFalse(panel.isActive());
    panel.startApplet();
    assertTrue(panel.isActive());
  }

  @Test public void destroyPanelLeavesNoAppletAndDropsTheContext() throws Exception
  {
    PluginContext ctx = PluginContextManager.getContext(13);
    PluginPanel panel = embed(ctx, "Hello.class");
    ctx.destroyPanel(0);
    for (int i = 0; (i < 100) && (panel.getApplet() != null); i++)
      Thread.sleep(100);
    assertNull(panel.getApplet());
    assertNull(ctx.getPanel(0));
    assertNotSame(ctx, PluginContextManager.getContext(13));
  }
}
