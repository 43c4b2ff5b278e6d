/*
 * Embeds a PluginPanel in a native window handle and starts loading its applet during
 * construction.
 */
package opera;

import sun.awt.windows.WEmbeddedFrame;

public class PluginFrame extends WEmbeddedFrame
{
  private PluginPanel panel;

  public PluginFrame(int instance, int handle, PluginPanel p)
  {
    super(handle);
    panel = p;
    add(panel);
    panel.loadApplet();
  }
}
