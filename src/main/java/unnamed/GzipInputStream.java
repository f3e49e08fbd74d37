/*
 * Inflates the server's gzip stream as it arrives. The server flushes after each packet, so every
 * byte of a packet comes out as soon as its compressed bytes are in: input is fed one byte at a
 * time, never waiting for more than the stream has sent.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

public final class GzipInputStream extends InputStream
{
  private InputStream in;
  private Inflater inflater = new Inflater();
  private byte[] input = new byte[1];
  private byte[] output = new byte[1];

  public GzipInputStream(InputStream in)
  {
    this.in = in;
    inflater.init(15 + 16); // a gzip header and trailer around the deflate data
    inflater.setInput(input, 0, 0, false); // inflate refuses to start without an input array
  }

  public final int read() throws IOException
  {
    while (true)
    {
      inflater.setOutput(output, 0, 1);
      int err = inflater.inflate(JZlib.Z_SYNC_FLUSH);
      if (inflater.next_out_index == 1)
        return output[0] & 0xff;
      if (err == JZlib.Z_STREAM_END)
        return -1;
      if ((err != JZlib.Z_OK) && (err != JZlib.Z_BUF_ERROR))
        throw new IOException("Bad compressed data: " + inflater.msg);
      int b = in.read();
      if (b == -1)
        return -1;
      input[0] = (byte) b;
      inflater.setInput(input, 0, 1, false);
    }
  }
}
