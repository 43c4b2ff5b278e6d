/*
 * Exposes the JDK's internal FTP URL handler, unchanged, as a class of package opera.
 */
package opera;

public class FtpStreamHandler extends sun.net.www.protocol.ftp.Handler
{
}
