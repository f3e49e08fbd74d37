/*
 * Checks that MessageParser serializes and parses a packet back unchanged, escaping XML characters
 * in text, keeping empty attributes and turning a non-numeric service into -1.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessageParserTest
{
  @Test
  public void roundTrip()
  {
    PropertyStore p = Peer.packet("chat-message", 3, new String[] { "text", "a<b> & c", "target", "", "chat", "7" });
    p.id = "42";
    String xml = MessageParser.serialize(p);
    assertTrue(xml, xml.indexOf("a&lt;b&gt; &amp; c") > 0);
    PropertyStore q = MessageParser.parse(xml);
    assertEquals("chat-message", q.type);
    assertEquals("42", q.id);
    assertEquals(3, q.service);
    assertEquals("a<b> & c", q.getString("text"));
    assertEquals("", q.getString("target"));
    assertTrue(q.hasKey("target"));
    assertEquals(7, q.getInt("chat"));
  }

  @Test
  public void serviceNotANumber()
  {
    // The attribute named "type" is separate from the packet's own type "ok".
    PropertyStore q = MessageParser.parse("<req type=\"ok\" id=\"5\" service=\"none\"><at n=\"type\">login</at></req>");
    assertEquals(-1, q.service);
    assertEquals("5", q.id);
    assertEquals("login", q.getString("type"));
  }
}
