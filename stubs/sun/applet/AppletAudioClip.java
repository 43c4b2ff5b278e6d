// Stand-in for the JDK's sun.applet.AppletAudioClip, which left the JDK after version 10: it hands
// on to the clip that java.applet.Applet.newAudioClip gives.
package sun.applet;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;

public class AppletAudioClip implements AudioClip
{
  private AudioClip clip;

  public AppletAudioClip(URL url)
  {
    clip = Applet.newAudioClip(url);
  }

  public void play()
  {
    clip.play();
  }

  public void loop()
  {
    clip.loop();
  }

  public void stop()
  {
    clip.stop();
  }
}
