/*
 * The hooks HttpOutputThread runs on each POST: prepareUrl gives the URL to open and
 * prepareConnection prepares the connection before the packet is written.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class HandlerUI
{
  public static String prepareUrl(String url)
  {
    return url;
  }

  public static void prepareConnection(HttpConnection connection) throws IOException
  {
    connection.setRequestProperty("Content-Type", "application/octet-stream");
  }
}
