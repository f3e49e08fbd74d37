/*
 * A raw protocol peer (stubs/README.md): a second client on 127.0.0.1:2002, or, from a
 * ServerSocket, the server's end of the MIDlet's connection. Packets are "type:length:" + XML;
 * what the server sends goes inside one gzip stream, flushed after each write.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Peer
{
  private Socket socket;
  private InputStream in;
  private OutputStream out;
  private boolean gzipIn;

  private Peer(Socket s, boolean server) throws IOException
  {
    socket = s;
    s.setSoTimeout(10000);
    in = s.getInputStream();
    out = server ? new GZIPOutputStream(s.getOutputStream(), true) : s.getOutputStream();
    gzipIn = !server;
  }

  public static Peer connect() throws IOException
  {
    return new Peer(new Socket(System.getProperty("stubs.address", "127.0.0.1"), 2002), false);
  }

  public static Peer accept(ServerSocket ss) throws IOException
  {
    return new Peer(ss.accept(), true);
  }

  // a packet of this type and service with the attributes given as name, value, name, value...
  public static PropertyStore packet(String type, int service, String[] attributes)
  {
    PropertyStore p = new PropertyStore();
    p.type = type;
    p.id = "0";
    p.service = service;
    for (int i = 0; i < attributes.length; i += 2)
      p.setString(attributes[i], attributes[i + 1]);
    return p;
  }

  public static byte[] frame(PropertyStore p) throws IOException
  {
    byte[] xml = MessageParser.serialize(p).getBytes("UTF-8");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write((p.type + ":" + xml.length + ":").getBytes("UTF-8"));
    b.write(xml);
    return b.toByteArray();
  }

  public void write(byte[] bytes) throws IOException
  {
    out.write(bytes);
    out.flush();
  }

  public void send(PropertyStore p) throws IOException
  {
    write(frame(p));
  }

  public PropertyStore read() throws IOException
  {
    if (gzipIn)
    {
      gzipIn = false;
      in = new GZIPInputStream(in); // the server may start its stream only once the client has spoken
    }
    field();
    byte[] xml = new byte[Integer.parseInt(field())];
    for (int n = 0, r; n < xml.length; n += r)
      if ((r = in.read(xml, n, xml.length - n)) < 0)
        throw new IOException("closed");
    // parsed here: MessageParser's one static parser is the MIDlet's reader thread's too
    String s = new String(xml, "UTF-8");
    PropertyStore p = packet(attribute(s, "type"), Integer.parseInt(attribute(s, "service")), new String[0]);
    p.id = attribute(s, "id");
    for (Matcher m = AT.matcher(s); m.find();)
      p.setString(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
    return p;
  }

  private static final Pattern AT = Pattern.compile("<at n=\"([^\"]*)\">([^<]*)</at>");

  private static String attribute(String xml, String name)
  {
    int i = xml.indexOf(name + "=\"") + name.length() + 2;
    return xml.substring(i, xml.indexOf('"', i));
  }

  // skips packets up to the first of this type
  public PropertyStore read(String type) throws IOException
  {
    PropertyStore p;
    while (!type.equals((p = read()).type));
    return p;
  }

  private String field() throws IOException
  {
    StringBuffer s = new StringBuffer();
    for (int c; (c = in.read()) != ':'; s.append((char) c))
      if (c < 0)
        throw new IOException("closed");
    return s.toString();
  }

  public void close() throws IOException
  {
    socket.close();
  }
}
