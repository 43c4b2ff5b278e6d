// Stand-in for the browser that hosts the plug-in: it loads libbrowser, the browser's side of
// PluginContext's native methods, starts the plug-in and drives it with commands read from
// standard input, one a line, as the browser's pages and its user would.
package opera;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class Browser
{
  private static int element = 1;
  private static int window = 1;

  public static void main(String[] args)
    throws Exception
  {
    System.loadLibrary("browser");

    String[] a = new String[1 + args.length * 2];
    a[0] = System.getProperty("java.library.path");
    for (int i = 0; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      a[1 + i*2] = args[i].substring(0, eq);
      a[2 + i*2] = args[i].substring(eq + 1);
    }
    PluginContext.init(a);

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while (((line = in.readLine()) != null) && !line.trim().equals("quit"))
    {
      try
      {
        command(new StringTokenizer(line));
      }
      catch (Exception e) { System.out.println("cannot read \"" + line + "\": " + e); }
    }
    System.exit(0);
  }

  private static void command(StringTokenizer st)
  {
    if (!st.hasMoreTokens())
      return;

    String cmd = st.nextToken();
    if (cmd.equals("find"))
    {
      System.out.println(PluginPanel.findClass(st.nextToken(), st.nextToken()));
      return;
    }

    PluginContext ctx = PluginContextManager.getContext(Integer.parseInt(st.nextToken()));
    if (cmd.equals("applet"))
    {
      String docbase = st.nextToken();
      Vector anames = new Vector(), avalues = new Vector(), pnames = new Vector(), pvalues = new Vector();
      Vector names = anames, values = avalues;
      while (st.hasMoreTokens())
      {
        String t = st.nextToken();
        int eq = t.indexOf('=');
        if (t.equals("--"))
        {
          names = pnames;
          values = pvalues;
        }
        else if (eq < 0)
          throw new IllegalArgumentException("not name=value: " + t);
        else
        {
          names.addElement(t.substring(0, eq));
          values.addElement(t.substring(eq + 1));
        }
      }

      int instance = ctx.newPanel(strings(anames), strings(avalues), strings(pnames), strings(pvalues), docbase, element++);
      System.out.println("instance " + instance);
      if (instance != -1)
      {
        PluginPanel panel = ctx.getPanel(instance);
        new PluginFrame(instance, window++, panel);
        panel.resizeEmbedBox(panel.getWidthParam(), panel.getHeightParam());
      }
      return;
    }

    int instance = Integer.parseInt(st.nextToken());
    if (cmd.equals("destroy"))
      ctx.destroyPanel(instance);
    else if (cmd.equals("resize"))
      ctx.getPanel(instance).resizeEmbedBox(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
    else if (cmd.equals("stop"))
      ctx.getPanel(instance).stopApplet();
    else if (cmd.equals("start"))
      ctx.getPanel(instance).startApplet();
    else
      throw new IllegalArgumentException("unknown command " + cmd);
  }

  private static String[] strings(Vector v)
  {
    String[] s = new String[v.size()];
    v.copyInto(s);
    return s;
  }
}
