/*
 * Stands in for the real server at ss.messenger.example: one protocol packet as the stand-in reads
 * and writes it. XML <req type="" id="" service=""><at n="name">value</at>...</req> (values with
 * &lt; &gt; &amp; escaped), framed on the wire as "type:length:" + length bytes of UTF-8 XML.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class Packet {
  public String type;
  public String id;
  public int service;
  private Vector names = new Vector();
  private Hashtable values = new Hashtable();

  public Packet(String type, String id, int service) {
    this.type = type;
    this.id = id;
    this.service = service;
  }

  public Packet set(String name, String value) {
    if (!values.containsKey(name))
      names.addElement(name);
    values.put(name, value == null ? "" : value);
    return this;
  }

  public Packet set(String name, int value) {
    return set(name, Integer.toString(value));
  }

  public Packet set(String name, boolean value) {
    return set(name, value ? "1" : "0");
  }

  public boolean has(String name) {
    return values.containsKey(name);
  }

  public String get(String name) {
    String value = (String) values.get(name);
    return value == null ? "" : value;
  }

  public int getInt(String name) {
    try {
      return Integer.parseInt(get(name).trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public boolean getFlag(String name) {
    String value = get(name).trim();
    return value.equals("1") || value.equals("true");
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("<req type=\"" + escape(type) + "\" id=\"" + escape(id) + "\" service=\"" + service + "\">");
    for (int i = 0; i < names.size(); i++)
      sb.append("<at n=\"" + escape((String) names.elementAt(i)) + "\">" + escape(get((String) names.elementAt(i))) + "</at>");
    return sb.append("</req>").toString();
  }

  /** The packet as it goes on the wire: "type:length:" and the XML's UTF-8 bytes. */
  public byte[] frame() throws IOException {
    byte[] xml = toString().getBytes("UTF-8");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write((type + ":" + xml.length + ":").getBytes("UTF-8"));
    out.write(xml);
    return out.toByteArray();
  }

  /** Reads one framed packet; null at the end of the stream. */
  public static Packet read(InputStream in) throws IOException {
    int c = in.read();
    while (c == '\r' || c == '\n' || c == ' ')
      c = in.read();
    if (c == -1)
      return null;
    StringBuffer type = new StringBuffer();
    for (; c != ':'; c = in.read()) {
      if (c == -1)
        throw new IOException("End of stream inside a packet header");
      type.append((char) c);
    }
    int length = 0;
    for (c = in.read(); c != ':'; c = in.read()) {
      if (c < '0' || c > '9')
        throw new IOException("Bad packet length after " + type);
      length = length * 10 + (c - '0');
    }
    byte[] data = new byte[length];
    new DataInputStream(in).readFully(data);
    Packet p = parse(new String(data, "UTF-8"));
    if (p.type.length() == 0)
      p.type = type.toString();
    return p;
  }

  public static Packet parse(String xml) {
    int start = xml.indexOf("<req"), end = start < 0 ? -1 : xml.indexOf('>', start);
    if (end < 0)
      return new Packet("", "", -1);
    String tag = xml.substring(start, end);
    Packet p = new Packet(attribute(tag, "type"), attribute(tag, "id"), -1);
    try {
      p.service = Integer.parseInt(attribute(tag, "service").trim());
    } catch (NumberFormatException e) {
    }
    for (int close = end; (start = xml.indexOf("<at", close)) >= 0; close += 5) {
      end = xml.indexOf('>', start);
      close = xml.indexOf("</at>", end);
      if (end < 0 || close < 0)
        break;
      p.set(attribute(xml.substring(start, end), "n"), unescape(xml.substring(end + 1, close)));
    }
    return p;
  }

  private static String attribute(String tag, String name) {
    int i = tag.indexOf(" " + name + "=\"") + name.length() + 3, j = tag.indexOf('"', i);
    return i < name.length() + 3 || j < 0 ? "" : unescape(tag.substring(i, j));
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String unescape(String s) {
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
  }
}
