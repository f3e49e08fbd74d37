/*
 * The hooks HttpOutputThread runs on each POST: QueryTheUrl gives the URL to open and Request
 * prepares the connection before the packet is written.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class HandlerUI
{
  public static String QueryTheUrl(String url)
  {
    return url;
  }

  public static void Request(HttpConnection connection) throws IOException
  {
    connection.setRequestProperty("Content-Type", "application/octet-stream");
  }
}
