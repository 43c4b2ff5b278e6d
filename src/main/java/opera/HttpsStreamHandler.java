/*
 * Exposes the JDK's internal HTTPS URL handler, unchanged, as a class of package opera.
 */
package opera;

public class HttpsStreamHandler extends sun.net.www.protocol.https.Handler
{
}
