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
    p.defaultValue = "42";
    String xml = MessageParser.serialize(p);
    assertTrue(xml, xml.indexOf("a&lt;b&gt; &amp; c") > 0);
    PropertyStore q = MessageParser.parse(xml);
    assertEquals("chat-message", q.label);
    assertEquals("42", q.defaultValue);
    assertEquals(3, q.flags);
    assertEquals("a<b> & c", q.getString("text"));
    assertEquals("", q.getString("target"));
    assertTrue(q.hasKey("target"));
    assertEquals(7, q.getInt("chat"));
  }

  @Test
  public void serviceNotANumber()
  {
    PropertyStore q = MessageParser.parse("<req type=\"ok\" id=\"5\" service=\"none\"><at n=\"type\">login</at></req>");
    assertEquals(-1, q.flags);
    assertEquals("5", q.defaultValue);
    assertEquals("login", q.getString("type"));
  }
}
