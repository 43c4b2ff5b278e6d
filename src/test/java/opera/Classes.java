package opera;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

/**
 * Classes made for a test in its own folders, on no class path of the test's, and the plug-in
 * started once in the test JVM as the browser starts it.
 */
class Classes
{
  private static boolean started = false;

  static synchronized void startPlugin()
  {
    // Once per JVM, so test classes that each call this share one started plug-in.
    if (!started)
    {
      System.loadLibrary("browser");
      // The first string is the library folder, then name and value pairs set as system
      // properties.
      PluginContext.init(new String[] { "target", "plugin.test.a", "1", "plugin.test.b", "2" });
      started = true;
    }
  }

  static void compile(File dir, String name, String source) throws Exception
  {
    File file = new File(dir, name + ".java");
    Files.writeString(file.toPath(), source);
    // javac returns 0 on success; a source with no package compiles to dir/name.class.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-Xlint:none", "-d", dir.getPath(), file.getPath()));
    file.delete();
  }

  static void jar(File jar, String name, String source) throws Exception
  {
    // Where compile leaves the class of a source with no package.
    File file = new File(jar.getParentFile(), name + ".class");
    compile(jar.getParentFile(), name, source);
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    // Entry at the root of the jar, so the class is found by its simple name.
    out.putNextEntry(new JarEntry(file.getName()));
    out.write(Files.readAllBytes(file.toPath()));
    out.close();
    file.delete();
  }
}
