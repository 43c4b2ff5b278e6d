/*
 * Supplies this package's handlers for http, https and ftp URLs; for any other protocol it returns
 * null, so the JVM uses its default handler.
 */
package opera;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class StreamHandlerFactory implements URLStreamHandlerFactory
{
  public URLStreamHandler createURLStreamHandler(String protocol)
  {
    if (protocol.compareTo("http") == 0)
      return new HttpStreamHandler();
    else if (protocol.compareTo("https") == 0)
      return new HttpsStreamHandler();
    else if (protocol.compareTo("ftp") == 0)
      return new FtpStreamHandler();
    
    return null;
  }
}
