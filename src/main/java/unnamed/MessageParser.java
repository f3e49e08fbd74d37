/*
 * Converts PropertyStore objects to and from XML of the form <req type id service><at
 * n="name">text</at>...</req>. serialize escapes <, > and & in attribute values, so "a<b" becomes
 * "a&lt;b". parse reads the same shape back through one static KXmlParser shared by all calls. A
 * parse error stops filling in fields and returns the packet as read so far. A service value that
 * is not a number becomes -1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;
import java.io.InputStreamReader;
import java.util.Enumeration;

public final class MessageParser
{
  private static KXmlParser parser = new KXmlParser();

  private static String escapeXml(String input)
  {
    String result = "";
    int last;
    char[] buf = input.toCharArray();
    last = buf.length;
    for (int i = 0; i < last; ++i)
    {
      if (buf[i] == '<')
        result = result + "&lt;";
      else if (buf[i] == '>')
        result = result + "&gt;";
      else if (buf[i] == '&')
        result = result + "&amp;";
      else
        result = result + buf[i];
    }
    return result;
  }

  public static String serialize(PropertyStore p)
  {
    String result = "<req type=\"" + p.type + "\" id=\"" + p.id + "\" service=\"";
    result += Integer.toString(p.service) + "\">";
    for (Enumeration names = p.keys();names.hasMoreElements();)
    {
      String name = (String) names.nextElement();
      result += "<at n=\"" + name + "\">";
      result += escapeXml(p.getString(name));
      result += "</at>";
    }
    result += "</req>";
    return result;
  }

  public static PropertyStore parse(String input)
  {
    PropertyStore p = new PropertyStore();
    try
    {
      ByteArrayInputStream input_stream = new ByteArrayInputStream(input.getBytes("UTF-8"));
      parser.setInput(new InputStreamReader(input_stream, "UTF-8"));
      // peekTag checks the opening tag without entering it, so its attributes can be read first;
      // enterTag then moves inside to reach the at children.
      boolean good = XmlTagUtil.peekTag(parser, "req");
      if (!good)
        return p;
      p.type = XmlTagUtil.readTagValue(parser, "type");
      p.id = XmlTagUtil.readTagValue(parser, "id");
      try
      {
        p.service = Integer.parseInt(XmlTagUtil.readTagValue(parser, "service"));
      }
      catch (NumberFormatException ex)
      {
        p.service = -1;
      }
      good &= XmlTagUtil.enterTag(parser, "req");
      if (!good)
        return p;
      while (XmlTagUtil.seekTag(parser, "at"))
      {
        // After seekTag finds an at element, peekTag positions on it so its n attribute can be
        // read before the element text.
        XmlTagUtil.peekTag(parser, "at");
        String name = XmlTagUtil.readTagValue(parser, "n");
        String value = XmlTagUtil.readTagText(parser, "at");
        p.setString(name, value);
      }
    }
    catch (XmlPullParserException ex)
    {
    }
    catch (IOException ex)
    {
    }
    return p;
  }
}
