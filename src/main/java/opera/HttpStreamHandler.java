/*
 * Exposes the JDK's internal HTTP URL handler, unchanged, as a class of package opera.
 */
package opera;

public class HttpStreamHandler extends sun.net.www.protocol.http.Handler
{
}
