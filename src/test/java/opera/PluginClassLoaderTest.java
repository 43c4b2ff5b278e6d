/*
 * Checks plug-in class loading: PluginPanel keeps one loader per codebase URL, a PluginClassLoader
 * reads both loose classes and added archives without listing a URL twice, and
 * PluginPanel.findClass searches the folder that holds a named archive.
 */
package opera;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginClassLoaderTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void oneLoaderForOneCodebase() throws Exception
  {
    PluginClassLoader a = PluginPanel.getClassLoader(new URL("file:/one/"));
    assertSame(a, PluginPanel.getClassLoader(new URL("file:/one/")));
    assertNotSame(a, PluginPanel.getClassLoader(new URL("file:/two/")));
  }

  @Test public void loadsFromCodebaseFolderAndArchive() throws Exception
  {
    File codebase = tmp.newFolder();
    Classes.compile(codebase, "Loose", "public class Loose {}");
    Classes.jar(new File(codebase, "lib.jar"), "Packed", "public class Packed {}");

    URL url = codebase.toURI().toURL();
    // The constructor ignores its URL argument, so the loader searches nothing until addJar is
    // called.
    PluginClassLoader loader = new PluginClassLoader(url);
    loader.addJar(new URL(url, "lib.jar"));
    // Adding the folder twice leaves one entry, since addJar skips a URL equal to one already
    // listed: lib.jar plus the folder makes 2.
    loader.addJar(url);
    loader.addJar(url);
    assertEquals(2, loader.getURLs().length);
    // Neither class is on the test class path, so each must come from this loader, not its parent.
    assertSame(loader, loader.loadClass("Loose").getClassLoader());
    assertSame(loader, loader.loadClass("Packed").getClassLoader());
  }

  @Test public void findClassLooksInTheFolderOfTheJar() throws Exception
  {
    File codebase = tmp.newFolder();
    Classes.compile(codebase, "Found", "public class Found {}");
    // any.jar does not exist; only its folder, where Found was compiled, can supply the class.
    String jar = new URL(codebase.toURI().toURL(), "any.jar").toString();

    assertEquals("Found", PluginPanel.findClass("Found", jar).getName());
    // A class found nowhere gives null rather than an exception.
    assertNull(PluginPanel.findClass("Missing", jar));
  }
}
