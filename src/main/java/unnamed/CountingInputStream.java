/*
 * Passes a stream through, reporting every byte read to AppController.addBytesReceived.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream
{
  private InputStream in;

  public CountingInputStream(InputStream in)
  {
    this.in = in;
  }

  public final int read() throws IOException
  {
    int b = in.read();
    if (b != -1)
      AppController.getInstance().addBytesReceived(1);
    return b;
  }
}
