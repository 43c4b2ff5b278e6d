// Stand-in for sun.awt.windows.WEmbeddedFrame, which only Windows' JDK has: there is no browser
// window here to sit in, so it is a plain Frame that shows itself.
package sun.awt.windows;

import java.awt.Frame;

public class WEmbeddedFrame extends Frame
{
  /**
   * The handle is ignored here, unlike the JDK's WEmbeddedFrame, which sits in that native window.
   */
  public WEmbeddedFrame(int handle)
  {
    setVisible(true);
  }
}
